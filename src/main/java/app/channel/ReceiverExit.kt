/* The receiver box's exit policy, synced from the server and checked here. */
package app.channel

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.example.asahubtv_app.MainActivity
import java.security.MessageDigest
import java.util.concurrent.Callable

/** Readers and writers synchronize on this object, so a sync and a check never interleave. */
class ExitPrefs(private val context: Context) {
	// Read lazily: the holder is made before the activity has a context.
	val preferences: SharedPreferences by lazy {
		context.getSharedPreferences("receiver_exit", Context.MODE_PRIVATE)
	}
}

/** Stores a synced policy; pin_verifier is the hex SHA-256 of "<device_id>:<pin>". */
class ExitPolicyTask(
	private val activity: MainActivity,
	private val deviceId: String,
	private val pinVerifier: String?,
	private val exitReleased: Boolean
) : Callable<Boolean> {
	override fun call(): Boolean {
		val exitPrefs = activity.exitPrefs.get()
		synchronized(exitPrefs) {
			check(
				exitPrefs.preferences.edit()
					.putBoolean("released", exitReleased)
					.putString("device_id", deviceId)
					.putString("pin_verifier", pinVerifier)
					.commit()
			)
		}
		return true
	}
}

/** True when the policy is released or pin matches the stored verifier. */
class ExitReceiverTask(
	private val activity: MainActivity,
	private val pin: String
) : Callable<Boolean> {
	override fun call(): Boolean {
		val exitPrefs = activity.exitPrefs.get()
		synchronized(exitPrefs) {
			val preferences = exitPrefs.preferences
			if (preferences.getBoolean("released", false)) return true
			// Without a synced verifier no PIN can open the box.
			val verifier = preferences.getString("pin_verifier", null) ?: return false
			val deviceId = preferences.getString("device_id", null).orEmpty()
			val digest = MessageDigest.getInstance("SHA-256")
				.digest("$deviceId:$pin".toByteArray(Charsets.UTF_8))
			return digest.joinToString("") { "%02x".format(it) } == verifier
		}
	}
}

/** A follow-up run on the UI thread; mode 2 leaves the box when the exit check gave true. */
class ActivityAction(
	private val activity: MainActivity,
	private val mode: Int
) : (Any?) -> Unit {
	override fun invoke(value: Any?) {
		if (mode == 2 && value == true) {
			// Without the alias the launcher's HOME goes back to the system's own home screen.
			activity.packageManager.setComponentEnabledSetting(
				ComponentName(activity, "com.example.asahubtv_app.ReceiverHome"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP
			)
			activity.finish()
		}
	}
}
