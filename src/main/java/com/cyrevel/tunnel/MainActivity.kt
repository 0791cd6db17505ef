/*
 * Hosts an embedded engine and connects one method channel to a native tunnel library (`Mobile`),
 * to a VPN service driven by intents, and to an integrity-token client. Calls arrive through
 * `configureChannels` and are dispatched by name in `handleMethodCall`. Quick calls are answered
 * inline, while slow ones hand their `ResultSender` to a task on a new thread, which then owns the
 * reply. VPN consent requests share `pendingVpnResults` until `onActivityResult` answers them. On
 * debuggable builds the launch intent can also pick the engine's entrypoint arguments.
 */
package com.cyrevel.tunnel

import channel.ChannelHolder
import compat.PermissionHelper
import embedding.PluginActivityBase
import integrity.IntegrityManagerHolder
import services.ServiceStarter
import shared.CommitCallback
import shared.ConnectionTestTask
import shared.IntegrityFailureListener
import shared.IntegrityManagerBuilder
import shared.IntegrityTokenRequest
import shared.TaskExecutors
import app.tunnel.task.MobileCallTask
import app.tunnel.task.PolicyTask
import app.tunnel.task.ScanResultCallback
import app.update.ResultSender
import app.update.UpdateInstaller
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log
import mobile.Mobile
import org.json.JSONObject

class MainActivity : PluginActivityBase() {
    @JvmField val logTag = "CyrevelPlugin"
    private val channelName = "com.cyrevel.tunnel/core"
    /**
     * `onActivityResult` matches this code to tell the VPN consent dialog's answer apart from
     * other activity results.
     */
    private val vpnRequestCode = 1001
    /**
     * Holds the requests waiting on the one open VPN consent dialog. They are cleared as soon as
     * onActivityResult answers them.
     */
    private val pendingVpnResults = ArrayList<ResultSender>()

    // Debuggable builds accept attest intents that replace the Dart entrypoint arguments.
    override val dartEntrypointArgs: List<String>
        get() {
            // The intent is read once, so every check below inspects the same object.
            val intent = intent
            // The update attest path forwards only `server_url`. A missing extra becomes an empty
            // string, giving for example `["--attest-update", ""]`.
            if (intent?.action == "com.cyrevel.tunnel.ATTEST_UPDATE") {
                // On a non-debuggable build the fallback also returns an empty list, because
                // `intentEntrypointArgs` applies the same flag check.
                if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                    Log.w(logTag, "attest-update intent ignored: not a debuggable build")
                    return intentEntrypointArgs()
                }
                val serverUrl = intent.getStringExtra("server_url").orEmpty()
                Log.i(logTag, "attest-update: server_url=$serverUrl")
                return listOf("--attest-update", serverUrl)
            }
            // A null intent or any other action goes to the generic extras path.
            if (intent?.action != "com.cyrevel.tunnel.ATTEST_LOGIN") {
                return intentEntrypointArgs()
            }
            if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                Log.w(logTag, "attest-login intent ignored: not a debuggable build")
                return intentEntrypointArgs()
            }
            // Missing string extras are stored as empty strings, and `connect` defaults to false.
            val creds = JSONObject().apply {
                put("server_url", intent.getStringExtra("server_url").orEmpty())
                put("account", intent.getStringExtra("account").orEmpty())
                put("passphrase", intent.getStringExtra("passphrase").orEmpty())
                put("connect", intent.getBooleanExtra("connect", false))
            }
            // The credentials are written to the app's files directory, replacing any earlier
            // file, and only its path is passed on as an argument.
            val credsFile = java.io.File(filesDir, "attest-login-creds.json")
            credsFile.outputStream().use { it.write(creds.toString().toByteArray(Charsets.UTF_8)) }
            // Only the output path is built here; nothing in this file creates or reads that file.
            val outFile = java.io.File(filesDir, "attest-login-out.json")
            Log.i(logTag, "attest-login: creds -> ${credsFile.absolutePath}")
            // Each flag is followed by its path, so the list order matters.
            return listOf("--attest-login", credsFile.absolutePath, "--attest-login-out", outFile.absolutePath)
        }

    // Entrypoint arguments passed as intent extras are honoured only on debuggable builds.
    @Suppress("UNCHECKED_CAST")
    private fun intentEntrypointArgs(): List<String> {
        // Release builds always start with no arguments, whatever extras the intent carries.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return emptyList()
        }
        // The extra must be a serializable `List`. Any other serializable type throws
        // `ClassCastException`, and element types are not checked here.
        return intent?.getSerializableExtra("dart_entrypoint_args") as List<String>?
            ?: emptyList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result code other than `RESULT_OK`, such as a cancelled dialog, answers false.
        if (requestCode == vpnRequestCode) {
            // Every request queued while the one dialog was open gets the same answer.
            pendingVpnResults.forEach { it.sendResult(resultCode == Activity.RESULT_OK) }
            // Clearing the list lets the next request open a fresh dialog.
            pendingVpnResults.clear()
        }
    }

    /**
     * Builds a JSON array of launchable apps by querying launcher activities and keeping one entry
     * per package. It skips this app, sorts by lowercased label, and JSON-quotes the label while
     * inserting the package name unquoted. Two launcher activities in package `a.b` labelled
     * "Maps" give `[{"package":"a.b","name":"Maps"}]`, and no matches give `[]`.
     */
    fun listInstalledApps(): String {
        val pm = packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val resolveInfos = pm.queryIntentActivities(mainIntent, 0)
        val seen = HashSet<String>()
        // `seen.add` returns false for a repeated package, which drops later activities of the
        // same package.
        val apps = resolveInfos.mapNotNull { it.activityInfo }
            .filter { it.packageName != null && seen.add(it.packageName) && it.packageName != packageName }
            .sortedWith(compareBy { it.loadLabel(pm).toString().lowercase() })
            .map { info ->
                val pkg = info.packageName
                val name = JSONObject.quote(info.loadLabel(pm).toString())
                """{"package":"$pkg","name":$name}"""
            }
        Log.i(logTag, "getInstalledApps: ${apps.size} entries")
        return "[${apps.joinToString(",")}]"
    }

    override fun configureChannels() {
        // Every channel call is wrapped in a `ResultSender` before dispatch, so all replies go
        // through that object.
        registerChannel(channelName) { call, reply -> handleMethodCall(call, ResultSender(call, 2, reply)) }
    }

    /**
     * Dispatches one channel call by method name. Exceptions thrown on this thread become a
     * `CYREVEL_ERROR` reply that includes the stack trace. Branches that start a `Thread` pass
     * `result` to the task and send nothing here, so failures inside those tasks never reach the
     * outer catch.
     */
    fun handleMethodCall(call: ChannelHolder, result: ResultSender) {
        Log.d(logTag, "method: ${call.method}")
        try {
            when (call.method) {
                "requestVpnPermission" -> {
                    // `prepare` returns null once the user has already granted VPN consent, so no
                    // dialog is needed.
                    val intent = VpnService.prepare(this)
                    if (intent == null) {
                        result.sendResult(true)
                    } else {
                        // A request made while the dialog is open waits for that dialog's answer.
                        if (pendingVpnResults.isEmpty()) {
                            @Suppress("DEPRECATION")
                            startActivityForResult(intent, vpnRequestCode)
                        }
                        // The result is queued after the dialog starts, so the first request opens
                        // the dialog and later ones only wait.
                        pendingVpnResults.add(result)
                    }
                }
                "startVpn" -> {
                    // A non-map argument or a missing config throws here, and the outer catch
                    // reports it as CYREVEL_ERROR.
                    val args = call.arguments as Map<*, *>
                    val strategiesJson = args["config"] as String

                    // Without a `split_mode` argument, `exclude` is used.
                    val splitMode = args["split_mode"] as? String ?: "exclude"

                    // Non-string entries in `split_apps` are dropped silently, and a missing list
                    // becomes an empty array.
                    val splitApps = (args["split_apps"] as? List<*>)?.filterIsInstance<String>()?.toTypedArray() ?: emptyArray()

                    Log.i(logTag, "startVpn: launching VpnService")
                    val serviceIntent = Intent(this, CyrevelVpnService::class.java).apply {
                        action = "com.cyrevel.tunnel.START"
                        putExtra("config_json", strategiesJson)
                        putExtra("split_mode", splitMode)
                        putExtra("split_apps", splitApps)
                        putNotificationExtras(args, this)
                    }
                    // From Android O onward the start goes through `ServiceStarter`, and older
                    // versions use plain `startService`.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ServiceStarter.start(this, serviceIntent)
                    } else {
                        startService(serviceIntent)
                    }
                    // The reply is sent as soon as the intent is issued, before the service has
                    // done any work.
                    result.sendResult("")
                }
                "stopVpn" -> {
                    val serviceIntent = Intent(this, CyrevelVpnService::class.java).apply {
                        action = "com.cyrevel.tunnel.STOP"
                    }
                    // Stopping uses plain `startService` on every API level.
                    startService(serviceIntent)
                    result.sendResult("")
                }
                "updateVpnNotification" -> {
                    val args = call.arguments as Map<*, *>
                    val serviceIntent = Intent(this, CyrevelVpnService::class.java).apply {
                        action = "com.cyrevel.tunnel.UPDATE_NOTIFICATION"
                        putNotificationExtras(args, this)
                    }
                    // A failed service start is only logged, and the caller still receives an
                    // empty string.
                    try { startService(serviceIntent) } catch (e: Exception) { Log.w(logTag, "updateVpnNotification: ${e.message}") }
                    result.sendResult("")
                }
                "getStats" -> {
                    // This runs off the main thread; the numeric argument selects the task's
                    // operation, and the task receives `result`.
                    Thread(MobileCallTask(this, result, 2)).start()
                }

                "getListenAddr" -> {
                    Thread(MobileCallTask(this, result, 3)).start()
                }
                "setKillSwitch" -> {
                    val args = call.arguments as Map<*, *>
                    val enabled = args["enabled"] as? Boolean ?: false
                    // Native failures come back as a normal string beginning with "native crash:",
                    // not as a channel error, so callers must check the text.
                    try { result.sendResult(Mobile.setKillSwitch(enabled)) } catch (e: Exception) { Log.e(logTag, "setKillSwitch crashed", e); result.sendResult("native crash: ${e.message}") }
                }
                "verifyConfig" -> {
                    val args = call.arguments as Map<*, *>
                    val rawJson = args["raw_json"] as? String ?: ""
                    val overrideKey = args["override_key"] as? String ?: ""
                    // A missing `raw_json` or `override_key` is passed to the native call as an
                    // empty string.
                    try { result.sendResult(Mobile.verifyConfig(rawJson, overrideKey)) } catch (e: Exception) { Log.e(logTag, "verifyConfig crashed", e); result.sendResult("native crash: ${e.message}") }
                }
                "updateStrategies" -> {
                    val args = call.arguments as Map<*, *>
                    val json = args["strategies_json"] as? String ?: ""
                    try { result.sendResult(Mobile.updateStrategies(json)) } catch (e: Exception) { Log.e(logTag, "updateStrategies crashed", e); result.sendResult("native crash: ${e.message}") }
                }
                "getLogDirectory" -> {
                    // There is no local catch, so a throw here is reported by the outer catch as
                    // CYREVEL_ERROR.
                    result.sendResult(Mobile.logDirectory())
                }
                "isRunning" -> {
                    Thread(MobileCallTask(this, result, 1)).start()
                }
                "getHardwareId" -> {
                    try {
                        // A null `ANDROID_ID` is reported as an empty string.
                        val hwid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                        result.sendResult(hwid)
                    } catch (e: Exception) {
                        Log.e(logTag, "getHardwareId crashed", e)
                        result.sendResult("")
                    }
                }
                "generateKey" -> {
                    try {
                        // A failed key generation answers with an empty string, which callers must
                        // treat as no key.
                        result.sendResult(Mobile.generateKey())
                    } catch (e: Exception) {
                        Log.e(logTag, "generateKey crashed", e)
                        result.sendResult("")
                    }
                }
                "testConnection" -> {
                    val args = call.arguments as Map<*, *>
                    val server = args["server"] as? String ?: ""
                    val sni = args["sni"] as? String ?: ""
                    val fp = args["fingerprint"] as? String ?: ""
                    // The `transport` argument is read as the protocol. The task constructor takes
                    // it before `sni` and the fingerprint, which is not the order the keys are
                    // read in.
                    val protocol = args["transport"] as? String ?: ""
                    val psk = args["psk"] as? String ?: ""
                    Thread(ConnectionTestTask(this, server, protocol, sni, fp, psk, result)).start()
                }
                "getAttestation" -> {
                    // A missing or empty nonce answers with an empty string and never calls the
                    // integrity client.
                    val nonce = call.argument<String>("nonce") ?: ""
                    if (nonce.isEmpty()) {
                        result.sendResult("")
                    } else {
                        requestPlayIntegrityToken(nonce, result)
                    }
                }
                "getInstalledApps" -> {
                    Thread(MobileCallTask(this, result, 8)).start()
                }
                "hasInternetPermission" -> {
                    // Answers true only when the permission check returns `PERMISSION_GRANTED`.
                    result.sendResult(PackageManager.PERMISSION_GRANTED == PermissionHelper.check(this, Manifest.permission.INTERNET))
                }
                "getPolicyStatus" -> {
                    Thread(MobileCallTask(this, result, 6)).start()
                }
                "forceStrategy" -> {
                    // This call takes a bare string argument, not a map, and a non-string becomes
                    // an empty name.
                    val name = call.arguments as? String ?: ""
                    try { result.sendResult(Mobile.forceStrategy(name)) } catch (e: Exception) { Log.e(logTag, "forceStrategy crashed", e); result.sendResult("native crash: ${e.message}") }
                }
                "getStrategyStates" -> {
                    // Any failure answers with an empty JSON array and is not logged.
                    try { result.sendResult(Mobile.getStrategyStates()) } catch (e: Exception) { result.sendResult("[]") }
                }
                "setPolicyCategoryEnabled" -> {
                    val args = call.arguments as Map<*, *>
                    val code = args["code"] as? String ?: ""
                    val enabled = args["enabled"] as? Boolean ?: false
                    try { result.sendResult(Mobile.setPolicyCategoryEnabled(code, enabled)) } catch (e: Exception) { Log.e(logTag, "setPolicyCategoryEnabled crashed", e); result.sendResult("native crash: ${e.message}") }
                }
                "clearPolicyCategoryOverride" -> {
                    // The argument is a bare category code string, defaulting to empty.
                    val code = call.arguments as? String ?: ""
                    try { result.sendResult(Mobile.clearPolicyCategoryOverride(code)) } catch (e: Exception) { Log.e(logTag, "clearPolicyCategoryOverride crashed", e); result.sendResult("native crash: ${e.message}") }
                }
                "getActiveStrategy" -> {
                    // Any failure answers with an empty JSON object and is not logged.
                    try { result.sendResult(Mobile.getActiveStrategy()) } catch (e: Exception) { result.sendResult("{}") }
                }
                "setUserPolicyOverlay" -> {
                    val args = call.arguments as Map<*, *>
                    val disabled = args["disabled"] as? Boolean ?: false
                    val overlayJson = args["overlay_json"] as? String ?: ""
                    try { result.sendResult(Mobile.setUserPolicyOverlay(disabled, overlayJson)) } catch (e: Exception) { Log.e(logTag, "setUserPolicyOverlay crashed", e); result.sendResult("native crash: ${e.message}") }
                }
                "getPolicyCategoryRules" -> {
                    // The safe cast means a non-map argument yields an empty code instead of
                    // throwing.
                    val args = call.arguments as? Map<*, *>
                    val code = args?.get("code") as? String ?: ""
                    Thread(PolicyTask(code, this, result)).start()
                }
                "refreshSubscription" -> { Thread(MobileCallTask(this, result, 5)).start() }
                "startTunnel" -> { Thread(PolicyTask(this, call.arguments as String, result, 1)).start() }
                "stopTunnel" -> { Thread(MobileCallTask(this, result, 9)).start() }
                "getConnectionState" -> { Thread(MobileCallTask(this, result, 4)).start() }
                "refreshPolicy" -> { Thread(MobileCallTask(this, result, 7)).start() }
                "stopStandalonePolicy" -> { Thread(MobileCallTask(this, result, 0)).start() }
                "publishPolicyConfig" -> {
                    val args = call.arguments as? Map<*, *>
                    val configStr = args?.get("config") as? String
                    // A missing or non-string config is answered with `INVALID_ARG` directly,
                    // without throwing.
                    if (configStr == null) {
                        result.sendError("INVALID_ARG", "Expected {config}", null)
                    } else {
                        Thread(PolicyTask(this, configStr, result, 0)).start()
                    }
                }
                "canRequestPackageInstalls" -> {
                    result.sendResult(canInstallUnknownApps())
                }
                "openUnknownAppsSettings" -> {
                    try {
                        // If the settings screen cannot be started, the exception is returned as
                        // an `unknown_apps_settings` error.
                        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                        result.sendResult(null)
                    } catch (e: Exception) {
                        result.sendError("unknown_apps_settings", e.message, null)
                    }
                }
                "installApkUpdate" -> {
                    val path = call.argument<String>("path") ?: ""
                    val sha256 = call.argument<String>("sha256") ?: ""
                    // The install path and expected SHA-256 go to a background task, with missing
                    // values passed as empty strings.
                    Thread(UpdateInstaller(this, path, sha256, result, 1)).start()
                }
                else -> {
                    // Any method name not listed above is answered as not implemented.
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "handleMethodCall crashed: ${call.method}", e)
            // The error carries the exception message plus the full stack trace as details.
            result.sendError("CYREVEL_ERROR", e.message, e.stackTraceToString())
        }
    }

    fun canInstallUnknownApps(): Boolean {
        // Before Android O there is no per-app unknown-sources permission, so the answer is always
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return packageManager.canRequestPackageInstalls()
    }

    /**
     * Creates the shared integrity builder on first use under a class-level lock, so concurrent
     * callers get one instance built from the application context. Each call then creates a new
     * manager and requests a token for the nonce. Success and failure callbacks run on the main
     * thread and receive `result`. An exception thrown during setup answers with an empty string,
     * the same value returned for a missing nonce.
     */
    fun requestPlayIntegrityToken(nonce: String, result: ResultSender) {
        try {
            val appContext = applicationContext
            // Lazily create the shared builder once per process.
            val builder = synchronized(IntegrityManagerHolder::class.java) {
                if (IntegrityManagerHolder.instance == null) {
                    IntegrityManagerHolder.instance = IntegrityManagerBuilder(appContext.applicationContext ?: appContext)
                }
                IntegrityManagerHolder.instance
            }
            // A new client is created for each request, while only the builder is shared.
            val manager = builder.clientProvider.create()
            val requestTask = manager.requestToken(IntegrityTokenRequest(nonce))
            val executor = TaskExecutors.MAIN_THREAD
            requestTask.onSuccess(executor, CommitCallback(6, ScanResultCallback(this, 0, result)))
            requestTask.onFailure(executor, IntegrityFailureListener(this, 4, result))
        } catch (e: Exception) {
            Log.w(logTag, "play integrity manager init failed", e)
            result.sendResult("")
        }
    }

    companion object {

        /**
         * Copies only the notification keys present with the expected type, either String or
         * Boolean. A missing or mistyped key leaves that extra unset on the intent instead of
         * failing.
         */
        private fun putNotificationExtras(args: Map<*, *>, intent: Intent) {
            (args["text_connecting"] as? String)?.let { intent.putExtra("text_connecting", it) }
            (args["text_connected"] as? String)?.let { intent.putExtra("text_connected", it) }
            (args["text_killswitch_off"] as? String)?.let { intent.putExtra("text_killswitch_off", it) }
            (args["text_killswitch_on"] as? String)?.let { intent.putExtra("text_killswitch_on", it) }
            (args["text_disconnect"] as? String)?.let { intent.putExtra("text_disconnect", it) }
            (args["kill_switch_active"] as? Boolean)?.let { intent.putExtra("kill_switch_active", it) }
            (args["tunnel_connected"] as? Boolean)?.let { intent.putExtra("tunnel_connected", it) }
        }
    }
}
