/*
 * Stand-in for the Flutter engine's incoming method call (a host program, not rebuilt here):
 * method is the name, arguments a map for every call this app answers.
 */
package io.flutter.plugin.common

class MethodCall(
	@JvmField val method: String,
	@JvmField val arguments: Any? = null
) {
	/** One argument of the map; null when absent or when arguments is not a map. */
	@Suppress("UNCHECKED_CAST")
	fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
