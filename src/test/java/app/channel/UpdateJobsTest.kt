/*
 * Checks the update channel's prepareUpdate and installApk calls under Robolectric. The shadow
 * package manager toggles whether the app may request package installs, and the shadow application
 * reports which activities were started. prepareUpdate answers with the cache path of the update
 * file in both cases, but opens the unknown-sources settings screen for this package only when the
 * permission is missing. installApk passes an existing file to the installer as a package-archive
 * intent with read permission granted on its URI.
 */
package app.channel

import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
	private val activity = startActivity()
	private val update = activity.updateChannel
	private val app = shadowOf(activity.application)
	private val apk = File(activity.cacheDir, "asahubtv_update.apk")

	private fun allowInstalls(allowed: Boolean) = shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)

	@Test
	fun prepareUpdateAsksForInstallPermissionOnlyWhenMissing() {
		allowInstalls(false)
		assertEquals(apk.absolutePath, update.call("prepareUpdate").value)
		val settings = app.nextStartedActivity
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
		assertEquals("package:${activity.packageName}", settings.dataString)
		allowInstalls(true)
		assertEquals(apk.absolutePath, update.call("prepareUpdate").value)
		assertNull(app.nextStartedActivity)
	}

	@Test
	fun installApkHandsTheFileToTheInstaller() {
		apk.writeText("apk bytes")
		allowInstalls(true)
		assertTrue(update.call("installApk", "path" to apk.absolutePath).done)
		val install = app.nextStartedActivity
		assertEquals("application/vnd.android.package-archive", install.type)
		assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
		// Reading the intent's URI back through the content resolver checks that it resolves to
		// the bytes just written.
		assertEquals("apk bytes", activity.contentResolver.openInputStream(install.data!!)!!.reader().readText())
	}

	@Test
	fun installApkErrors() {
		assertEquals("invalid_args", update.call("installApk", "path" to " ").code)
		assertEquals("apk_not_found", update.call("installApk", "path" to apk.absolutePath).code)
		apk.writeText("apk bytes")
		allowInstalls(false)
		// With the file present but installs disallowed, the call fails and no activity is
		// started.
		assertEquals("need_permission", update.call("installApk", "path" to apk.absolutePath).code)
		assertNull(app.nextStartedActivity)
	}
}
