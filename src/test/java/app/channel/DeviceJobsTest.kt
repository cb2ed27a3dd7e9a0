/*
 * Robolectric tests that send calls through the activity's channel handlers and check the answers
 * against shadowed system services. Each test changes one shadow, such as features, permissions,
 * codecs, memory info or UI mode. It then reads back a value, an error code or the not-implemented
 * flag. Calls answered from a worker thread are followed by await, which idles the main looper
 * until the answer lands.
 */
package app.channel

import android.Manifest
import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
	/**
	 * JUnit makes a new test instance for each test method, so each test starts from a freshly
	 * built activity.
	 */
	private val activity = startActivity()
	private val main = activity.mainChannel
	private val app = shadowOf(activity.application)
	private val packages = shadowOf(activity.packageManager)

	@Test
	fun enterPipNeedsTheFeature() {
		// Without the picture-in-picture feature, enterPip answers false. Once the shadow declares
		// the feature, entering succeeds and isInPip reports true.
		assertEquals(false, main.call("enterPip").value)
		packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
		assertEquals(true, main.call("enterPip").value)
		assertEquals(true, main.call("isInPip").value)
	}

	@Test
	fun fixedAndMissingAnswers() {
		assertEquals(false, main.call("setScreenAwake").value)
		// Each of these names, including an unknown one, must answer not implemented rather than a
		// value or an error.
		for (method in listOf("preparePip", "stopPip", "restoreInline", "setPlaybackDeadline", "downloadList", "unknown")) {
			assertTrue(method, main.call(method).notImplemented)
		}
	}

	@Test
	fun networkStatusAddsTheWifiSignalOnlyWhenAllowed() {
		val manager = activity.getSystemService(ConnectivityManager::class.java)!!
		shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
			shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
			shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
		})
		val wifi = activity.getSystemService(WifiManager::class.java)
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(-60) })
		// With the permission denied, the status holds only the three flags. Granting it adds the
		// raw RSSI and a level from calculateSignalLevel over 5 levels.
		app.denyPermissions(Manifest.permission.ACCESS_WIFI_STATE)
		assertEquals(mapOf("connected" to true, "ethernet" to false, "wifi" to true), main.call("networkStatus").value)
		app.grantPermissions(Manifest.permission.ACCESS_WIFI_STATE)
		val status = main.call("networkStatus").value as Map<*, *>
		assertEquals(-60, status["wifiRssi"])
		assertEquals(WifiManager.calculateSignalLevel(-60, 5), status["wifiLevel"])
	}

	@Test
	fun settingsScreens() {
		assertEquals(true, main.call("homeSettings").value)
		assertEquals(Settings.ACTION_HOME_SETTINGS, app.nextStartedActivity.action)
		assertEquals(true, main.call("openNetworkSettings").value)
		assertEquals(Settings.ACTION_WIFI_SETTINGS, app.nextStartedActivity.action)
		// With checkActivities(true), starting an activity that nothing resolves throws, so both
		// settings calls answer unavailable. Once a resolver for ACTION_SETTINGS exists,
		// networkSettings opens that screen.
		app.checkActivities(true)
		assertEquals("unavailable", main.call("networkSettings").code)
		assertEquals("unavailable", main.call("homeSettings").code)
		packages.addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), ResolveInfo().apply {
			activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Settings" }
		})
		assertEquals(true, main.call("networkSettings").value)
		assertEquals(Settings.ACTION_SETTINGS, app.nextStartedActivity.action)
	}

	@Test
	fun liveDecoderCapabilitiesListsVideoDecodersOnly() {
		// A decoder and an encoder share the AVC format, so getting back a single map shows that
		// encoders are left out.
		for ((name, encoder) in listOf("video.decoder" to false, "video.encoder" to true)) {
			val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
			ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
					.setMediaFormat(format).setIsEncoder(encoder).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
		}
		val decoders = main.call("liveDecoderCapabilities").await().value as List<*>
		val decoder = decoders.single() as Map<*, *>
		assertEquals("video.decoder", decoder["name"])
		assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, decoder["mime"])
		assertNotNull(decoder["maxWidth"])
		// hardwareAccelerated is added only from API 29, so this assertion holds only when
		// Robolectric runs at that level or higher.
		assertNotNull(decoder["hardwareAccelerated"])
	}

	@Test
	fun memoryJobsReportTheSystemAndHeap() {
		val manager = activity.getSystemService(ActivityManager::class.java)
		shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
			// Each size is a 20-bit shift, so 512L shl 20 is 512 MiB and must be reported as 512.
			availMem = 512L shl 20; totalMem = 2048L shl 20; threshold = 128L shl 20; lowMemory = true
		})
		shadowOf(manager).setMemoryClass(192)
		val memory = main.call("memoryDiagnostics").await().value as Map<*, *>
		assertEquals(listOf(512L, 2048L, 128L, true), listOf("systemAvailableMb", "systemTotalMb", "systemThresholdMb", "lowMemory").map { memory[it] })
		// The heap figures come from the test JVM itself, so only a positive maximum is checked.
		assertTrue(memory["heapMaxMb"] as Long > 0)
		// memoryClass is read without await, and it reports the shadow's memory class under
		// heapLimitMb.
		assertEquals(192, (main.call("memoryClass").value as Map<*, *>)["heapLimitMb"])
	}

	@Test
	fun memoryStageRecordsOnlyKnownStages() {
		// cachedVersion lives in a process-wide object, so it is cleared first. An unknown stage
		// still gets an answer but leaves it null, while a known stage fills it.
		MemoryStage.cachedVersion = null
		assertTrue(main.call("memoryStage", "stage" to "elsewhere").done)
		assertNull(MemoryStage.cachedVersion)
		main.call("memoryStage", "stage" to "player")
		assertNotNull(MemoryStage.cachedVersion)
	}

	@Test
	fun isAndroidTvByUiModeOrLeanback() {
		assertEquals(false, main.call("isAndroidTv").value)
		packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
		assertEquals(true, main.call("isAndroidTv").value)
		// Leanback is switched off again, so the last true can only come from the television UI
		// mode.
		packages.setSystemFeature(PackageManager.FEATURE_LEANBACK, false)
		shadowOf(activity.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
		assertEquals(true, main.call("isAndroidTv").value)
	}

	@Test
	fun cacheFilePaths() {
		// Both paths sit directly under the cache directory. The download path is asked of the
		// update channel, not the main one.
		assertEquals(File(activity.cacheDir, "catalog-artwork").absolutePath, main.call("artworkCacheDirectory").value)
		assertEquals(File(activity.cacheDir, "asahubtv_update.apk").absolutePath, activity.updateChannel.call("prepareUpdateDownload").value)
	}
}
