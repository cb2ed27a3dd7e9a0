/*
 * The app's one activity, where the Flutter activity stood: it creates the two channel handlers,
 * keeps them for the host and holds the state they share.
 */
package com.example.asahubtv_app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import app.channel.ExitPrefs
import app.channel.MainChannelHandler
import app.channel.ReceiverHome
import app.channel.TvTextEditor
import bridge.MethodResult
import java.io.File
import java.util.concurrent.atomic.AtomicReference

class MainActivity : Activity() {
	// The holders only keep references, so they can be made before the activity has a context.
	val exitPrefs = AtomicReference(ExitPrefs(this))
	val receiverHome = AtomicReference(ReceiverHome(this))
	val tvTextEditor = AtomicReference(TvTextEditor(this))

	/** The configureReceiverHome call waiting for the home choice to come back. */
	var pendingHomeResult: MethodResult? = null

	val homeChooser = 4101

	lateinit var mainChannel: MainChannelHandler
	lateinit var updateChannel: MainChannelHandler

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		mainChannel = MainChannelHandler(this, 0)
		updateChannel = MainChannelHandler(this, 1)
	}

	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode != homeChooser) return
		// The chooser's own result code is not trusted; what counts is who holds HOME now.
		val result = pendingHomeResult ?: return
		pendingHomeResult = null
		result.success(receiverHome.get().isActiveHome())
	}

	private val activation get() = getSharedPreferences("activation", Context.MODE_PRIVATE)

	fun readToken(): String? = activation.getString("token", null)

	/** A null token removes the stored one; a commit that fails throws. */
	fun saveToken(token: String?) {
		check(activation.edit().putString("token", token).commit())
	}

	fun isBoxVersion() = packageName.endsWith(".receiver")

	// Below API 26 unknown sources are one system-wide switch, not a per-app permission.
	private fun installsAllowed() =
		Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()

	fun requestInstallPermission() {
		if (!installsAllowed()) {
			startActivity(
				Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
			)
		}
	}

	fun installApk(path: String) {
		val file = File(path)
		if (!file.isFile) throw IllegalArgumentException("apk_not_found")
		if (!installsAllowed()) {
			throw SecurityException("need_permission")
		}
		startActivity(
			Intent(Intent.ACTION_VIEW)
				.setDataAndType(ApkProvider.uriFor(this, file), ApkProvider.APK_TYPE)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
		)
	}
}
