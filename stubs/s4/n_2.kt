/*
 * Stand-in for the Flutter engine's method call handler interface (the engine is a host program
 * that is not rebuilt here).
 */
package s4

import bridge.MethodResult
import r0.o_2

interface n_2 {
	fun k(call: o_2, result: MethodResult)
}
