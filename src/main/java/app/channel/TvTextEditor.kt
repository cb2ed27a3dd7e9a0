/*
 * The editor that editTvText lays over the content view. Every way of closing it ends in reset with
 * the same flag and holders, so the first close wins and answers once.
 */
package app.channel

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.window.OnBackInvokedCallback
import bridge.MethodResult
import com.example.asahubtv_app.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

class TvTextEditor(val activity: MainActivity) {
	/** The open editor's presenter; null when no editor is open. */
	var watcher: TvTextEditorPresenter? = null

	fun reset(
		closed: AtomicBoolean, keyboardListener: AtomicReference<OnGlobalLayoutListener?>,
		activeBackCallback: AtomicReference<Any?>, activeEditor: AtomicReference<EditText?>,
		inputMethods: InputMethodManager, content: FrameLayout, previousSoftMode: Int,
		previousFocus: View?, result: MethodResult, restoreFlags: Boolean, keepProposal: Boolean
	) {
		if (closed.getAndSet(true)) return
		keyboardListener.getAndSet(null)?.let {
			content.viewTreeObserver.removeOnGlobalLayoutListener(it)
		}
		val backCallback = activeBackCallback.getAndSet(null)
		if (backCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(
				backCallback as OnBackInvokedCallback
			)
		}
		val editText = activeEditor.getAndSet(null)
		// Read before the view goes, so the proposal is what was on screen.
		val text = editText?.text?.toString()
		if (editText != null) {
			inputMethods.hideSoftInputFromWindow(editText.windowToken, 0)
			content.removeView(editText)
		}
		if (restoreFlags) {
			activity.window.setSoftInputMode(previousSoftMode)
			previousFocus?.requestFocus()
		}
		watcher = null
		result.success(if (keepProposal) text else null)
	}
}

/** Closes its editor; the listeners below are presenters too, each closing on its own event. */
open class TvTextEditorPresenter(
	protected val closed: AtomicBoolean,
	private val editor: TvTextEditor,
	private val keyboardListener: AtomicReference<OnGlobalLayoutListener?>,
	private val activeBackCallback: AtomicReference<Any?>,
	protected val activeEditor: AtomicReference<EditText?>,
	private val inputMethods: InputMethodManager,
	protected val content: FrameLayout,
	private val previousSoftMode: Int,
	private val previousFocus: View?,
	private val result: MethodResult
) {
	fun close(keepProposal: Boolean) = editor.reset(
		closed, keyboardListener, activeBackCallback, activeEditor, inputMethods, content,
		previousSoftMode, previousFocus, result, restoreFlags = true, keepProposal = keepProposal
	)
}

/** Next or done on the keyboard confirms what was typed. */
class EditorActionListener(
	closed: AtomicBoolean, editor: TvTextEditor,
	keyboardListener: AtomicReference<OnGlobalLayoutListener?>,
	activeBackCallback: AtomicReference<Any?>, activeEditor: AtomicReference<EditText?>,
	inputMethods: InputMethodManager, content: FrameLayout, previousSoftMode: Int,
	previousFocus: View?, result: MethodResult
) : TvTextEditorPresenter(
	closed, editor, keyboardListener, activeBackCallback, activeEditor, inputMethods, content,
	previousSoftMode, previousFocus, result
), TextView.OnEditorActionListener {
	override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
		close(true)
		return true
	}
}

/** Back from API 33 on cancels the editor. */
class BackCallback(
	closed: AtomicBoolean, editor: TvTextEditor,
	keyboardListener: AtomicReference<OnGlobalLayoutListener?>,
	activeBackCallback: AtomicReference<Any?>, activeEditor: AtomicReference<EditText?>,
	inputMethods: InputMethodManager, content: FrameLayout, previousSoftMode: Int,
	previousFocus: View?, result: MethodResult
) : TvTextEditorPresenter(
	closed, editor, keyboardListener, activeBackCallback, activeEditor, inputMethods, content,
	previousSoftMode, previousFocus, result
), OnBackInvokedCallback {
	override fun onBackInvoked() = close(false)
}

/** The editor view. Back reaches it before the keyboard takes it, and cancels the editor. */
class InlineEditText(
	closed: AtomicBoolean, editor: TvTextEditor,
	keyboardListener: AtomicReference<OnGlobalLayoutListener?>,
	activeBackCallback: AtomicReference<Any?>, activeEditor: AtomicReference<EditText?>,
	inputMethods: InputMethodManager, content: FrameLayout, previousSoftMode: Int,
	previousFocus: View?, result: MethodResult,
	context: Context
) : EditText(context) {
	private val presenter = TvTextEditorPresenter(
		closed, editor, keyboardListener, activeBackCallback, activeEditor, inputMethods, content,
		previousSoftMode, previousFocus, result
	)

	override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
			presenter.close(false)
			return true
		}
		return super.onKeyPreIme(keyCode, event)
	}
}

/**
 * Watches for the keyboard: once shown, a covered editor is moved above it, once; when it hides
 * again the user dismissed it, which keeps what was typed.
 */
class KeyboardLayoutListener(
	closed: AtomicBoolean, private val keyboardVisible: AtomicBoolean, content: FrameLayout,
	private val density: Float, private val alignmentQueued: AtomicBoolean,
	private val editorTop: Int, private val editorHeight: Int,
	activeEditor: AtomicReference<EditText?>, editor: TvTextEditor,
	keyboardListener: AtomicReference<OnGlobalLayoutListener?>, activeBackCallback: AtomicReference<Any?>,
	inputMethods: InputMethodManager, previousSoftMode: Int, previousFocus: View?, result: MethodResult
) : TvTextEditorPresenter(
	closed, editor, keyboardListener, activeBackCallback, activeEditor, inputMethods, content,
	previousSoftMode, previousFocus, result
), OnGlobalLayoutListener {
	override fun onGlobalLayout() {
		if (closed.get()) return
		val visible = Rect()
		content.getWindowVisibleDisplayFrame(visible)
		val rootHeight = content.rootView.height
		// Less than 15% of the window hidden is a bar, not a keyboard.
		if (rootHeight - visible.bottom > rootHeight * 0.15) {
			keyboardVisible.set(true)
			val origin = IntArray(2).also { content.getLocationInWindow(it) }
			val margin = (8 * density).toInt()
			val visibleTop = visible.bottom - origin[1] - editorHeight - margin
			if (editorTop > visibleTop && alignmentQueued.compareAndSet(false, true)) {
				// Posted, since changing the layout from inside a layout pass is not seen until the next one.
				content.post {
					val editText = activeEditor.get() ?: return@post
					(editText.layoutParams as FrameLayout.LayoutParams).topMargin = max(0, visibleTop)
					editText.requestLayout()
				}
			}
		} else if (keyboardVisible.get()) {
			close(true)
		}
	}
}
