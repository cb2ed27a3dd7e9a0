/*
 * Serves content://<package>.apk/<absolute path> read only, since the framework has no public file
 * provider. Not exported: others read only the URI granted with the install intent.
 */
package com.example.asahubtv_app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class ApkProvider : ContentProvider() {
	companion object {
		const val APK_TYPE = "application/vnd.android.package-archive"

		fun uriFor(context: Context, file: File): Uri =
			Uri.Builder().scheme("content").authority("${context.packageName}.apk")
				.path(file.absolutePath).build()
	}

	override fun onCreate() = true

	/**
	 * Every URI reports the APK type, the same type that installApk sets on its intent.
	 */
	override fun getType(uri: Uri) = APK_TYPE

	/**
	 * A URI without a path throws at the !!. The file is always opened read-only, whatever mode is
	 * asked for.
	 */
	override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
		ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

	/**
	 * The provider only hands out files. Queries give no cursor, insert gives no URI, and delete
	 * and update report zero rows.
	 */
	override fun query(
		uri: Uri, projection: Array<out String>?, selection: String?,
		selectionArgs: Array<out String>?, sortOrder: String?
	): Cursor? = null

	override fun insert(uri: Uri, values: ContentValues?): Uri? = null

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

	override fun update(
		uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
	) = 0
}
