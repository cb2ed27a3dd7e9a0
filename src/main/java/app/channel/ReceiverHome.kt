package app.channel

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

/** Whether this app is the box's home screen, and the system's request to make it so. */
class ReceiverHome(private val activity: Activity) {
	fun isActiveHome(): Boolean {
		val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
		return activity.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
			?.activityInfo?.packageName == activity.packageName
	}

	/** Throws when the system has no HOME role to hand out. */
	fun requestSelection(requestCode: Int) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			val roles = activity.getSystemService(RoleManager::class.java)!!
			check(roles.isRoleAvailable(RoleManager.ROLE_HOME)) { "home role unavailable" }
			activity.startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_HOME), requestCode)
		} else {
			activity.startActivityForResult(Intent(Settings.ACTION_HOME_SETTINGS), requestCode)
		}
	}
}
