/*
 * Stand-in for the Flutter engine's incoming method call (the engine is a host program that is
 * not rebuilt here): k is the method name, l its arguments, a map for every call this app answers.
 */
package r0

class o_2(
	@JvmField val k: String,
	@JvmField val l: Any? = null
) {
	/** One argument read from the arguments map; null when absent or when l is not a map. */
	@Suppress("UNCHECKED_CAST")
	fun <T> h(key: String): T? = (l as? Map<*, *>)?.get(key) as T?
}
