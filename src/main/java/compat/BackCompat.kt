/*
 * API 33 back callbacks. Callbacks travel as Any so that older APIs never load the
 * OnBackInvokedCallback type.
 */
package compat

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object BackCompat {
	/** callback already is an OnBackInvokedCallback; this only checks it is one. */
	fun createCallback(callback: Any): Any = callback as OnBackInvokedCallback

	/** Overlay priority puts the editor's callback ahead of the activity's own back handling. */
	fun registerCallback(dispatcher: OnBackInvokedDispatcher, callback: Any) {
		dispatcher.registerOnBackInvokedCallback(
			OnBackInvokedDispatcher.PRIORITY_OVERLAY,
			callback as OnBackInvokedCallback
		)
	}
}
