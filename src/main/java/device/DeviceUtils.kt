/*
 * Answers two device questions: whether this process holds the Wi-Fi state permission, and whether
 * the device counts as a TV.
 */
package device

import android.Manifest
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Process

object DeviceUtils {
	/**
	 * The check uses this process's own pid and uid, so it asks about this app only.
	 */
	fun canReadWifiInfo(context: Context) = context.checkPermission(
		Manifest.permission.ACCESS_WIFI_STATE, Process.myPid(), Process.myUid()
	) == PackageManager.PERMISSION_GRANTED

	/** Some boxes report a normal UI mode but do declare leanback, so either counts. */
	fun isAndroidTv(context: Context): Boolean {
		val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
		return uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
			context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
	}
}
