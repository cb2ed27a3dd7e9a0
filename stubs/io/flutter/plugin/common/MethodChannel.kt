/* Stand-in for the Flutter engine's method channel (a host program, not rebuilt here): its handler. */
package io.flutter.plugin.common

import bridge.MethodResult

class MethodChannel {
	interface MethodCallHandler {
		fun onMethodCall(call: MethodCall, result: MethodResult)
	}
}
