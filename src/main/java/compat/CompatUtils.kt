/*
 * API 26 picture-in-picture and autofill calls, kept out of the handler so that it only reaches
 * them behind its own version checks.
 */
package compat

import android.app.PictureInPictureParams
import android.view.View

object CompatUtils {
	private var pipBuilder: PictureInPictureParams.Builder? = null

	/** Starts a fresh builder, so no aspect ratio or action from an earlier request carries over. */
	fun preparePip() {
		pipBuilder = PictureInPictureParams.Builder()
	}

	fun builder(): PictureInPictureParams.Builder = pipBuilder!!

	fun disableAutofill(view: View) {
		view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
	}
}
