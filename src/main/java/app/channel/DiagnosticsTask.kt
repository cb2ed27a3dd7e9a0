/*
 * Collects either the device's video decoders or a memory report on whatever thread runs it, then
 * hands the answer to the channel result on the UI thread. run picks the job by mode, and each job
 * returns plain lists and maps.
 */
package app.channel

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecList
import android.os.Build
import bridge.MethodResult
import com.example.asahubtv_app.MainActivity

/** Runs on a worker thread and answers on the UI thread, where channel answers belong. */
class DiagnosticsTask(
	private val activity: MainActivity,
	private val result: MethodResult,
	private val mode: Int
) : Runnable {
	override fun run() {
		// Any mode other than 0, not only 1, gives the memory report.
		val answer: Any = if (mode == 0) videoDecoders() else memory()
		activity.runOnUiThread { result.success(answer) }
	}

	/**
	 * Each decoder gives one map per video MIME type it supports, so a decoder with two such types
	 * appears twice under the same name. Audio types are dropped by the prefix filter.
	 */
	private fun videoDecoders() = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
		.filter { !it.isEncoder }
		.flatMap { info ->
			info.supportedTypes.filter { it.startsWith("video/") }.map { mime ->
				val video = info.getCapabilitiesForType(mime).videoCapabilities
				// The width and height are the upper ends of the supported ranges. They stay null
				// when the type has no video capabilities.
				val decoder = mutableMapOf<String, Any?>(
					"name" to info.name,
					"mime" to mime,
					"maxWidth" to video?.supportedWidths?.upper,
					"maxHeight" to video?.supportedHeights?.upper
				)
				// The codec's hardware flag only exists from API 29.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					decoder["hardwareAccelerated"] = info.isHardwareAccelerated
				}
				decoder
			}
		}

	private fun memory(): Map<String, Any> {
		val info = ActivityManager.MemoryInfo()
		(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
		val runtime = Runtime.getRuntime()
		// Integer division rounds down to whole mebibytes, so 536870911 bytes reports 511.
		val mb = 1024L * 1024L
		return mapOf(
			"systemAvailableMb" to info.availMem / mb,
			"systemTotalMb" to info.totalMem / mb,
			"systemThresholdMb" to info.threshold / mb,
			"lowMemory" to info.lowMemory,
			"heapMaxMb" to runtime.maxMemory() / mb,
			"heapUsedMb" to (runtime.totalMemory() - runtime.freeMemory()) / mb
		)
	}
}
