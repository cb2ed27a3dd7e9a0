/*
 * A shared boolean and a shared reference that several helpers receive, so that all of them see
 * one state. The atomic types already are exactly that.
 */
package refs

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

typealias Flag = AtomicBoolean

typealias ObjectHolder<T> = AtomicReference<T>
