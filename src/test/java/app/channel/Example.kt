/*
 * The start: builds MainActivity under Robolectric, sends a few calls on both channels through the
 * handlers it holds, as the Dart side would, and prints each answer.
 */
package app.channel

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Example {
	@Test
	fun run() {
		val activity = startActivity()
		val main = activity.mainChannel
		main.call("isAndroidTv", print = true)
		main.call("networkStatus", print = true)
		main.call("memoryClass", print = true)
		main.call("memoryDiagnostics", print = true).await()
		main.call("saveToken", "token" to "demo-token", print = true)
		main.call("readToken", print = true)
		main.call("isReceiverHome", print = true)
		main.call("preparePip", print = true)
		activity.updateChannel.call("prepareUpdateDownload", print = true)
	}
}
