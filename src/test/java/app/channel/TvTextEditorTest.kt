/*
 * Drives the main channel's editTvText and closeTvText calls under Robolectric and inspects the
 * InlineEditText that the call adds to the activity's content frame. Each test opens the editor
 * through the channel, looks at the view, then ends it with an editor action, a closeTvText call
 * or a back gesture. It then checks that the pending answer settled and that the view was removed.
 */
package app.channel

import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class TvTextEditorTest {
	// What android:enableOnBackInvokedCallback would do; the build's aapt predates that attribute.
	init { ShadowApplication.setEnableOnBackInvokedCallback(true) }

	private val activity = startActivity()
	private val main = activity.mainChannel
	private val content = activity.findViewById<FrameLayout>(android.R.id.content)!!

	/**
	 * Bounds are fractions of the content frame: 0.1 is the left margin, 0.3 the top margin and
	 * 0.5 the width, so a 1000-wide frame gives a left margin of 100 and a width of 500.
	 */
	private fun open() = main.call("editTvText", "text" to "abc", "label" to "Nome", "bounds" to listOf(0.1, 0.3, 0.5, 0.1))

	/**
	 * Yields null when no editor is attached or when several are, so the !! in the tests needs
	 * exactly one.
	 */
	private fun editor() = (0 until content.childCount).map(content::getChildAt).filterIsInstance<InlineEditText>().singleOrNull()

	@Test
	fun editorOpensWhereAskedAndAnActionKeepsTheText() {
		val answer = open()
		val view = editor()!!
		val params = view.layoutParams as FrameLayout.LayoutParams
		assertEquals(listOf("abc", "Nome", content.width / 10, (content.height * 0.3).toInt(), content.width / 2),
			listOf(view.text.toString(), view.hint, params.leftMargin, params.topMargin, params.width))
		assertFalse(answer.done)
		view.setText("typed")
		view.onEditorAction(EditorInfo.IME_ACTION_DONE)
		assertEquals("typed", answer.value)
		assertNull(editor())
	}

	@Test
	fun closeAndBackAnswerNullAndFreeTheEditor() {
		val first = open()
		// A second open while the first is still pending gets the editor_busy code and leaves the
		// first answer open.
		assertEquals("editor_busy", open().code)
		val close = main.call("closeTvText")
		assertTrue(close.done && first.done)
		assertEquals(listOf(null, null), listOf(close.value, first.value))
		assertNull(editor())
		val second = open()
		activity.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback.onBackInvoked()
		assertTrue(second.done)
		assertNull(second.value)
		assertNull(editor())
	}
}
