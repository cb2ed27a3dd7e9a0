/*
 * Plays the Dart side for the example and the tests: sends a call through a handler that
 * MainActivity holds and keeps the answer.
 */
package app.channel

import android.os.Looper
import bridge.MethodResult
import com.example.asahubtv_app.MainActivity
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class Answer(private val method: String, private val print: Boolean) : MethodResult {
	@Volatile var done = false
	var value: Any? = null
	var code: String? = null
	var notImplemented = false

	override fun success(value: Any?) = answer("$method -> $value") { this.value = value }
	override fun error(code: String, message: String?, details: Any?) =
		answer("$method -> error $code: $message") { this.code = code }
	override fun notImplemented() = answer("$method -> not implemented") { notImplemented = true }

	private fun answer(text: String, keep: () -> Unit) {
		keep()
		done = true
		if (print) println(text)
	}

	/** Worker threads answer through the main looper, so it is idled until the answer is in. */
	fun await(): Answer {
		val deadline = System.currentTimeMillis() + 5000
		while (!done && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle()
			Thread.sleep(5)
		}
		check(done) { "$method was not answered" }
		return this
	}
}

fun startActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainChannelHandler.call(method: String, vararg args: Pair<String, Any?>, print: Boolean = false) =
	Answer(method, print).also {
		onMethodCall(MethodCall(method, mapOf(*args)), it)
		shadowOf(Looper.getMainLooper()).idle()
	}
