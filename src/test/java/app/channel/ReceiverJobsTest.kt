/*
 * Robolectric tests of the box flows on the main channel: the stored token and exit policy, the
 * home screen alias, the home role request and the PIN exit. sync stores a policy whose verifier
 * is the hex SHA-256 of "box-7:2468". ExitReceiverTask recomputes the same form, so "2468" is the
 * one PIN that opens an unreleased box.
 */
package app.channel

import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.pm.PackageManager
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class ReceiverJobsTest {
	private val activity = startActivity()
	private val main = activity.mainChannel
	/**
	 * This is the alias that a successful exit disables, and the last checks read its enabled
	 * state.
	 */
	private val alias = ComponentName(activity, "com.example.asahubtv_app.ReceiverHome")

	private fun sync(released: Boolean) = main.call(
		"syncReceiverPolicy", "device_id" to "box-7", "exit_released" to released,
		"exit_pin_verifier" to MessageDigest.getInstance("SHA-256").digest("box-7:2468".toByteArray())
			.joinToString("") { "%02x".format(it) }
	).await().value

	@Test
	fun tokenIsKeptAndAChangeClearsTheExitPolicy() {
		assertNull(main.call("readToken").value)
		assertEquals(true, main.call("saveToken", "token" to "first").value)
		assertEquals(true, sync(released = true))
		// Saving the same token again keeps the released policy. Only a different token clears it,
		// as the next two checks show.
		main.call("saveToken", "token" to "first")
		assertEquals(true, main.call("receiverExitReleased").value)
		main.call("saveToken", "token" to "second")
		assertEquals("second", main.call("readToken").value)
		assertEquals(false, main.call("receiverExitReleased").value)
	}

	@Test
	fun enableHomeMakesTheBoxTheHomeScreen() {
		assertEquals(false, main.call("isReceiverHome").value)
		assertEquals(true, main.call("enableHome", "enabled" to true).value)
		assertEquals(true, main.call("isReceiverHome").value)
		// Once the app already holds HOME, configureReceiverHome answers true without waiting for
		// any chooser result.
		assertEquals(true, main.call("configureReceiverHome").value)
		main.call("enableHome", "enabled" to false)
		assertEquals(false, main.call("isReceiverHome").value)
	}

	@Test
	fun configureReceiverHomeWaitsForTheChoice() {
		// No HOME role is available at first, so the call answers unavailable. After the role is
		// added, the request goes out with homeChooser as its code, and a second call meanwhile
		// answers busy. The later result answers the first call with whether the app holds HOME,
		// which is false here.
		assertEquals("unavailable", main.call("configureReceiverHome").code)
		Shadow.extract<ShadowRoleManager>(activity.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
		val choice = main.call("configureReceiverHome")
		assertEquals(activity.homeChooser, shadowOf(activity).nextStartedActivityForResult.requestCode)
		assertEquals("busy", main.call("configureReceiverHome").code)
		shadowOf(activity).callOnActivityResult(activity.homeChooser, Activity.RESULT_OK, null)
		assertEquals(false, choice.value)
		assertNull(activity.pendingHomeResult)
	}

	@Test
	fun exitNeedsTheSyncedPin() {
		// Before any sync there is no verifier, so even the right PIN is refused.
		assertEquals(false, main.call("exitReceiverBox", "pin" to "2468").await().value)
		assertEquals(true, sync(released = false))
		assertEquals(false, main.call("receiverExitReleased").value)
		main.call("enableHome", "enabled" to true)
		// A wrong PIN and an empty one are both refused, and the activity keeps running.
		for (pin in listOf("1357", "")) assertEquals(false, main.call("exitReceiverBox", "pin" to pin).await().value)
		assertFalse(activity.isFinishing)
		assertEquals(true, main.call("exitReceiverBox", "pin" to "2468").await().value)
		assertTrue(activity.isFinishing)
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.packageManager.getComponentEnabledSetting(alias))
	}

	@Test
	fun aReleasedPolicyLetsAnyPinOut() {
		sync(released = true)
		assertEquals(true, main.call("receiverExitReleased").value)
		// A released policy returns true before any digest is computed, so any PIN leaves the box.
		assertEquals(true, main.call("exitReceiverBox", "pin" to "0000").await().value)
		assertTrue(activity.isFinishing)
	}
}
