/*
 * Stand-in for the Flutter engine's answer to one method call (the engine is a host program that
 * is not rebuilt here). Whoever plays the Dart side implements it.
 */
package bridge

interface MethodResult {
	fun success(value: Any?)
	fun error(code: String, message: String?, details: Any?)
	fun notImplemented()
}
