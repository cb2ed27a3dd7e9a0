/*
 * Mode 1 (task, activity, follow-up, result): runs the task here, then on the UI thread hands its
 * value to the follow-up and answers it, since channel answers belong on that thread.
 * Mode 2 (closed, keyboardVisible, inputMethods, activeEditor): asks for the editor's keyboard.
 */
package bridge

import android.app.Activity
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class TaskRunnable(
	private val a: Any?,
	private val b: Any?,
	private val c: Any?,
	private val d: Any?,
	private val mode: Int
) : Runnable {
	@Suppress("UNCHECKED_CAST")
	override fun run() {
		when (mode) {
			1 -> {
				val activity = b as Activity
				val followUp = c as (Any?) -> Unit
				val result = d as MethodResult
				val value = try {
					(a as Callable<*>).call()
				} catch (error: Exception) {
					activity.runOnUiThread { result.error("task_failed", error.message, null) }
					return
				}
				activity.runOnUiThread {
					followUp(value)
					result.success(value)
				}
			}
			2 -> {
				val editor = (d as AtomicReference<EditText?>).get()
				if (!(a as AtomicBoolean).get() && !(b as AtomicBoolean).get() && editor != null) {
					(c as InputMethodManager).showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
				}
			}
		}
	}
}
