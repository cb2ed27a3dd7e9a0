/*
 * Answers named requests arriving through a channel, choosing one of two request sets by kind.
 * Kind 0 covers picture-in-picture, network and memory status, settings screens, activation
 * tokens, receiver-home setup and an on-screen text editor; any other kind covers APK update
 * requests. Each branch answers through result, either directly or by handing result to a thread,
 * task or editor helper. Slow work runs on new threads so the calling thread returns at once. The
 * editor branch builds shared flags and holders that its listeners, back callback and reset all
 * receive, so every path sees the same closed state and the same listener and editor instances.
 */
package app.channel

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Rational
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import bridge.MethodResult
import bridge.TaskRunnable
import com.example.asahubtv_app.MainActivity
import compat.BackCompat
import compat.CompatUtils
import device.DeviceUtils
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import org.json.JSONObject
import unnamed.PrefsCleaner

/**
 * kind picks which request set onMethodCall serves: 0 is the main set and every other value is
 * the update set.
 */
class MainChannelHandler(
	val activity: MainActivity,
	val kind: Int
) : MethodChannel.MethodCallHandler {
	/**
	 * Several branches use return to leave onMethodCall early, and each does so only after result has been
	 * answered or handed off.
	 */
	override fun onMethodCall(call: MethodCall, result: MethodResult) {
		when (kind) {
			// Canal principal do app
			0 -> when (call.method) {
				"enterPip" -> {
					try {
						// Picture-in-picture needs API 26 and the device feature; without either,
						// the answer is false rather than an error.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
							activity.packageManager.hasSystemFeature(
								PackageManager.FEATURE_PICTURE_IN_PICTURE
							)
						) {
							CompatUtils.preparePip()
							// The aspect ratio is fixed at 16:9, and ok is the system's report of
							// whether the window entered picture-in-picture.
							val ok = activity.enterPictureInPictureMode(
								CompatUtils.builder()
									.setAspectRatio(
										Rational(16, 9)
									)
									.build()
							)
							result.success(ok)
						} else {
							result.success(false)
						}
					} catch (_: Exception) {
						// Any failure is answered as false, so the caller sees the same answer as
						// on an unsupported device.
						result.success(false)
					}
				}

				"isInPip" -> {
					// The API check short-circuits, so isInPictureInPictureMode is never read
					// below API 26.
					result.success(
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
							activity.isInPictureInPictureMode
					)
				}

				"preparePip", "stopPip", "restoreInline", "setPlaybackDeadline" -> result.notImplemented()

				"setScreenAwake" -> result.success(false)

				"networkStatus" -> {
					val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
					val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
					// connected needs a validated network, not just a transport; with no active
					// network, capabilities is null and all three flags are false. The map is
					// mutable so Wi-Fi signal fields can be added below.
					val status = mutableMapOf<String, Any>(
						"connected" to (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true),
						"ethernet" to (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true),
						"wifi" to (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)
					)
					// Signal fields are read only on Wi-Fi and only when DeviceUtils allows it;
					// any exception just leaves them out of the map.
					if (DeviceUtils.canReadWifiInfo(activity.applicationContext) && status["wifi"] == true) {
						try {
							val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
							val rssi = wifi.connectionInfo.rssi
							// Só valores de sinal plausíveis são devolvidos.
							if (rssi in -126..-1) {
								status["wifiRssi"] = rssi
								// The second argument gives five levels, so wifiLevel falls in
								// 0..4.
								status["wifiLevel"] = WifiManager.calculateSignalLevel(rssi, 5)
							}
						} catch (_: Exception) { }
					}
					result.success(status)
				}

				"openNetworkSettings", "networkSettings" -> {
					var opened = false
					// Screens are tried from most specific to most general, and the loop stops at
					// the first one that starts. A missing activity or a SecurityException moves
					// on to the next action.
					for (action in listOf(
						Settings.ACTION_WIFI_SETTINGS,
						Settings.ACTION_WIRELESS_SETTINGS,
						Settings.ACTION_SETTINGS
					)) {
						try {
							activity.startActivity(Intent(action))
							opened = true
							break
						} catch (_: ActivityNotFoundException) {
						} catch (_: SecurityException) {}
					}
					// The error is sent only when all three actions failed.
					if (opened) result.success(true)
					else result.error("unavailable", "Configuração indisponível nesta box.", null)
				}

				"liveDecoderCapabilities" -> {
					// result goes to the task on a new thread, so this branch does not answer it
					// itself; memoryDiagnostics does the same with mode 1.
					Thread(DiagnosticsTask(activity, result, 0)).start()
				}

				"memoryDiagnostics" -> {
					Thread(DiagnosticsTask(activity, result, 1)).start()
				}

				"memoryClass" -> {
					val manager = activity.applicationContext.getSystemService(
						Context.ACTIVITY_SERVICE
					) as ActivityManager
					// memoryClass is the per-app heap limit in megabytes.
					result.success(mapOf(
						"lowRam" to manager.isLowRamDevice,
						"heapLimitMb" to manager.memoryClass
					))
				}

				"memoryStage" -> {
					val context = activity.applicationContext
					// A missing stage becomes an empty string, and a stage that is not in
					// MemoryStage.STAGES is not recorded.
					val stage = call.argument<String>("stage").orEmpty()
					// setProcessStateSummary exige API 30; erros são ignorados.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
						&& stage in MemoryStage.STAGES
					) {
						try {
							// A versão é lida uma vez e guardada.
							val version = MemoryStage.cachedVersion
								?: (context.packageManager.getPackageInfo(context.packageName, 0)
									.versionName ?: "unknown")
									.also { MemoryStage.cachedVersion = it }
							// O resumo do processo aceita no máximo 128 bytes.
							val bytes = JSONObject()
								.put("stage", stage)
								.put("version", version.take(40))
								.toString()
								.toByteArray(Charsets.UTF_8)
							// An oversized summary is skipped, not cut. For ASCII text, the JSON
							// frame is 25 bytes plus at most 40 for the version, so a stage of up
							// to 63 bytes always fits.
							if (bytes.size <= 128) {
								val manager = context.getSystemService(
									Context.ACTIVITY_SERVICE
								) as ActivityManager
								manager.setProcessStateSummary(bytes)
							}
						} catch (_: Exception) { }
					}
					// The answer is null whether or not the summary was recorded.
					result.success(null)
				}

				"homeSettings" -> {
					try {
						// Any failure to open the home settings screen becomes an unavailable
						// error.
						activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
						result.success(true)
					} catch (_: Exception) {
						result.error("unavailable", "Configuração indisponível nesta box.", null)
					}
				}

				"isAndroidTv" -> {
					result.success(
						DeviceUtils.isAndroidTv(activity.applicationContext)
					)
				}

				"artworkCacheDirectory" -> result.success(
					File(activity.cacheDir, "catalog-artwork").absolutePath
				)

				"downloadStart",
				"downloadClear",
				"downloadList",
				"downloadRefresh",
				"downloadRemove",
				"downloadLock" -> result.notImplemented()

				"readToken" -> {
					try {
						result.success(activity.readToken())
					} catch (e: Exception) {
						result.error("storage_error", "Não foi possível recuperar a ativação.", null)
					}
				}
				"saveToken" -> {
					try {
						val token = call.argument<String>("token")
						// On the box version, a token that differs from the stored one first
						// clears the exit preferences. commit is synchronous, and check turns a
						// false result into an exception, so a failed clear reaches storage_error
						// and the new token is not saved.
						if (activity.isBoxVersion()
							&& token != activity.readToken()
						) {
							val exitPrefs = activity.exitPrefs.get()
							synchronized(exitPrefs) {
								check(exitPrefs.preferences.edit().clear().commit())
							}
						}
						activity.saveToken(token)
						result.success(true)
					} catch (e: Exception) {
						result.error("storage_error", "Não foi possível salvar a ativação.", null)
					}
				}

				"isReceiverHome" -> {
					// Outside the box version the answer is always false, and the home check is
					// not made.
					result.success(
						activity.isBoxVersion()
							&& activity.receiverHome.get().isActiveHome()
					)
				}

				"receiverExitReleased" -> {
					// Before anything is stored, released defaults to false.
					result.success(
						activity.isBoxVersion()
							&& activity.exitPrefs.get().preferences.getBoolean("released", false)
					)
				}

				"configureReceiverHome" -> {
					if (!activity.isBoxVersion()) {
						result.error("unavailable", "Disponível somente na versão Box.", null)
						return
					}
					// The checks run in order: not box, then already home (true), then a chooser
					// already pending (busy).
					if (activity.receiverHome.get().isActiveHome()) {
						result.success(true)
						return
					}
					if (activity.pendingHomeResult != null) {
						result.error("busy", "Escolha de tela inicial já aberta.", null)
						return
					}
					// The result is held in pendingHomeResult and answered later. If the request
					// throws, the field is cleared again so later calls are not stuck on busy.
					activity.pendingHomeResult = result
					try {
						activity.receiverHome.get().requestSelection(activity.homeChooser)
					} catch (_: Exception) {
						activity.pendingHomeResult = null
						result.error(
							"unavailable",
							"Esta box não permite escolher a tela inicial pelo aplicativo.",
							null
						)
					}
				}

				"syncReceiverPolicy" -> {
					if (!activity.isBoxVersion()) {
						result.error("unavailable", "Disponível somente na versão Box.", null)
						return
					}
					// Only a boolean true counts as released; a missing or non-boolean value
					// counts as false.
					val deviceId = call.argument<String>("device_id").orEmpty()
					val pinVerifier = call.argument<String>("exit_pin_verifier")
					val exitReleased = call.argument<Any>("exit_released") == true
					// The work runs on a new thread, and result is passed into the TaskRunnable
					// rather than answered here.
					Thread(
						TaskRunnable(
							ExitPolicyTask(activity, deviceId, pinVerifier, exitReleased),
							activity,
							PrefsCleaner(1),
							result,
							1
						)
					).start()
				}

				"exitReceiverBox" -> {
					if (!activity.isBoxVersion()) {
						result.error("unavailable", "Disponível somente na versão Box.", null)
						return
					}
					Thread(
						TaskRunnable(
							ExitReceiverTask(
								activity,
								call.argument<String>("pin").orEmpty()
							),
							activity,
							ActivityAction(activity, 2),
							result,
							1
						)
					).start()
				}

				"enableHome" -> {
					// This check tests the package name suffix, not isBoxVersion.
					if (!activity.packageName.endsWith(".receiver")) {
						result.error("unavailable", "Disponível somente na versão Box.", null)
						return
					}
					val enabled = call.argument<Any>("enabled") == true
					// DONT_KILL_APP lets the ReceiverHome component be toggled without stopping
					// the running process.
					activity.packageManager.setComponentEnabledSetting(
						ComponentName(activity, "com.example.asahubtv_app.ReceiverHome"),
						if (enabled) {
							PackageManager.COMPONENT_ENABLED_STATE_ENABLED
						} else {
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED
						},
						PackageManager.DONT_KILL_APP
					)
					result.success(true)
				}

				"closeTvText" -> {
					// This answers null even when no editor is open.
					activity.tvTextEditor.get().watcher?.close(false)
					result.success(null)
				}

				"editTvText" -> {
					val editor = activity.tvTextEditor.get()
					val target = editor.activity
					// Only one editor can be open at a time: a non-null watcher means one is
					// already showing.
					if (editor.watcher != null) {
						result.error("editor_busy", "Digitação já aberta.", null)
						return
					}
					val content = target.findViewById<FrameLayout>(android.R.id.content)
					// A width of 0 means the content view is not laid out yet, and the placement
					// math below needs its size.
					if (content == null || content.width == 0) {
						result.error("editor_unavailable", "Não foi possível abrir o teclado.", null)
						return
					}
					val density = target.resources.displayMetrics.density
					val previousFocus = target.currentFocus
					val previousSoftMode = target.window.attributes.softInputMode
					val inputMethods = target.getSystemService(
						Context.INPUT_METHOD_SERVICE
					) as InputMethodManager
					val password = call.argument<Any>("password") == true
					val next = call.argument<Any>("next") == true
					// Limites relativos ao conteúdo: esquerda, topo, largura, altura.
					val bounds = call.argument<List<Number?>>("bounds")
					// With content 1920x1080, density 2 and no bounds, the editor is 864 wide,
					// max(88, 108) = 108 high, at left 480 (clamped to 0..1056) and top 216. Width
					// is kept within 1..content width, and left is kept so the editor's right edge
					// stays inside.
					val editorWidth = (content.width * (bounds?.get(2)?.toDouble() ?: 0.45))
						.toInt().coerceIn(1, content.width)
					val editorHeight = maxOf(
						(44 * density).toInt(), (content.height * (bounds?.get(3)?.toDouble() ?: 0.1)).toInt()
					)
					val editorLeft = (content.width * (bounds?.get(0)?.toDouble() ?: 0.25)).toInt()
						.coerceIn(0, content.width - editorWidth)
					val editorTop = ((bounds?.get(1)?.toDouble() ?: 0.2) * content.height).toInt()
						.coerceAtLeast(0)

					// The same flag and holder instances go to the editor view, action listener,
					// presenter, layout listener, back callback and reset, so they all share one
					// state.
					val closed = AtomicBoolean()
					val alignmentQueued = AtomicBoolean()
					val keyboardVisible = AtomicBoolean()
					val keyboardListener = AtomicReference<ViewTreeObserver.OnGlobalLayoutListener?>()
					val activeBackCallback = AtomicReference<Any?>()
					val activeEditor = AtomicReference<EditText?>()

					// Every setup failure below calls this with restoreFlags false and
					// keepProposal true, then returns.
					fun reset(restoreFlags: Boolean, keepProposal: Boolean) =
						editor.reset(
							closed, keyboardListener, activeBackCallback, activeEditor,
							inputMethods, content, previousSoftMode, previousFocus, result,
							restoreFlags, keepProposal
						)

					val tvEditor = InlineEditText(
						closed, editor, keyboardListener, activeBackCallback, activeEditor,
						inputMethods, content, previousSoftMode, previousFocus, result, target
					).apply {
							// Non-password text still uses the visible-password variation,
							// combined with TYPE_CLASS_TEXT.
							inputType = (if (password)
								InputType.TYPE_TEXT_VARIATION_PASSWORD
							else
								InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
								) or InputType.TYPE_CLASS_TEXT
							isSingleLine = true
							if (password) transformationMethod =
								PasswordTransformationMethod.getInstance()
							// Botão do teclado: próximo campo ou concluir.
							imeOptions = (if (next) EditorInfo.IME_ACTION_NEXT
							else EditorInfo.IME_ACTION_DONE) or
								// These flags keep the keyboard from opening a full-screen extract
								// view, so the field stays in view. They also ask it not to learn
								// what is typed.
								EditorInfo.IME_FLAG_NO_EXTRACT_UI or
								EditorInfo.IME_FLAG_NO_FULLSCREEN or
								EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
							hint = call.argument<String>("label").orEmpty()
							contentDescription = hint
							setTextColor(Color.WHITE)
							setHintTextColor(Color.LTGRAY)
							textSize = 18f
							setPadding((12 * density).toInt(), 0, (12 * density).toInt(), 0)
							background = GradientDrawable().apply {
								setColor(Color.rgb(22, 25, 32))
								cornerRadius = 8 * density
								setStroke(max(1, (2 * density).toInt()), Color.WHITE)
							}
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								CompatUtils.disableAutofill(this)
							}
							setText(call.argument<String>("text").orEmpty())
							// The cursor is placed after the prefilled text.
							setSelection(text.length)
							setOnEditorActionListener(
								EditorActionListener(
									closed, editor, keyboardListener, activeBackCallback,
									activeEditor, inputMethods, content, previousSoftMode,
									previousFocus, result
								)
							)
						}
					activeEditor.set(tvEditor)

					// Setting watcher makes a later editTvText answer editor_busy and gives
					// closeTvText something to close.
					editor.watcher = TvTextEditorPresenter(
						closed, editor, keyboardListener, activeBackCallback, activeEditor,
						inputMethods, content, previousSoftMode, previousFocus, result
					)

					// The window is set not to resize or pan for the keyboard before the editor is
					// added at its computed margins.
					try {
						// O teclado não redimensiona nem desloca a janela.
						target.window.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
						)
						content.addView(
							tvEditor, FrameLayout.LayoutParams(editorWidth, editorHeight).apply {
							leftMargin = editorLeft; topMargin = editorTop
						})
					} catch (_: Exception) {
						reset(restoreFlags = false, keepProposal = true)
						return
					}

					val keyboardObserver = try {
						KeyboardLayoutListener(
							closed, keyboardVisible, content, density, alignmentQueued,
							editorTop, editorHeight, activeEditor, editor, keyboardListener,
							activeBackCallback, inputMethods, previousSoftMode, previousFocus,
							result
						)
					} catch (_: Exception) {
						reset(restoreFlags = false, keepProposal = true)
						return
					}

					try {
						// The listener that is registered is the one stored in keyboardListener,
						// the holder the other helpers also receive.
						keyboardListener.set(keyboardObserver)
						content.viewTreeObserver.addOnGlobalLayoutListener(
							keyboardListener.get()
						)
						// The back callback is registered only from API 33, and activeBackCallback
						// stays empty on older versions.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							activeBackCallback.set(
								BackCallback(
									closed, editor, keyboardListener, activeBackCallback,
									activeEditor, inputMethods, content, previousSoftMode,
									previousFocus, result
								)
							)
							BackCompat.registerCallback(
								target.onBackInvokedDispatcher,
								BackCompat.createCallback(
									activeBackCallback.get()!!
								)
							)
						}
						tvEditor.requestFocus()
					} catch (_: Exception) {
						reset(restoreFlags = false, keepProposal = true)
						return
					}
					// The mode 2 task is posted on the editor view, so it runs on that view's
					// thread after the current setup finishes.
					try {
						tvEditor.post(TaskRunnable(
							closed, keyboardVisible, inputMethods, activeEditor, 2
						))
					} catch (_: Exception) {
						reset(restoreFlags = false, keepProposal = true)
					}
				}

				else -> result.notImplemented()
			}

			// Canal de atualização do APK
			else -> when (call.method) {
				"prepareUpdateDownload" -> {
					// Both update branches return the same fixed file name inside the app cache
					// directory.
					result.success(
						File(activity.cacheDir, "asahubtv_update.apk").absolutePath
					)
				}

				"prepareUpdate" -> {
					// The permission request runs first. A SecurityException or a missing settings
					// screen becomes an error code, and no path is returned.
					try {
						activity.requestInstallPermission()
						result.success(
							File(
								activity.cacheDir,
								"asahubtv_update.apk"
							).absolutePath
						)
					} catch (_: SecurityException) {
						result.error("need_permission", null, null)
					} catch (_: ActivityNotFoundException) {
						result.error("permission_settings_unavailable", null, null)
					}
				}

				"installApk" -> {
					// The path comes from a map argument and is trimmed, so a missing, non-string
					// or blank value is rejected as invalid_args.
					val path = ((call.arguments as? Map<*, *>)?.get("path") as? String)
						?.trim()
						.orEmpty()
					if (path.isEmpty()) {
						result.error("invalid_args", "path vazio", null)
						return
					}
					try {
						activity.installApk(path)
						result.success(null)
					} catch (error: SecurityException) {
						result.error("need_permission", error.message ?: "need_permission", null)
					} catch (_: ActivityNotFoundException) {
						result.error("installer_unavailable", null, null)
					} catch (error: IllegalArgumentException) {
						result.error(error.message ?: "invalid_apk", null, null)
					} catch (_: Exception) {
						result.error("install_failed", null, null)
					}
				}

				else -> result.notImplemented()
			}
		}
	}
}
