package de.mitevo.patientapp

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.ContentProvider
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import de.mitevo.patientapp.monitoring.AppDatabase
import de.mitevo.patientapp.monitoring.CameraServerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowWebView

/**
 * What a phone and the web layer do around the app, under Robolectric: a WebView package, the
 * user's permission grants, services started when the app asks, and plugin calls posted to the
 * bridge's "androidBridge" interface as Capacitor's JavaScript does.
 */
object Host {
    private var callbackId = 0
    val services = ArrayList<ServiceController<out Service>>()

    fun launch(): ActivityController<MainActivity> {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "120.0.0.0"
        })
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        startProviders()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun app(): Application = RuntimeEnvironment.getApplication()

    /** Posts `plugin.method(options)` and returns the reply that reaches the WebView. */
    fun call(activity: MainActivity, plugin: String, method: String, options: String = "{}"): String {
        val id = (++callbackId).toString()
        val webView = activity.bridge.webView
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge")
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler,
            """{"callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
        var reply: String? = null
        waitUntil(10_000) {
            reply = replyFor(webView, id)
            reply != null
        }
        return reply ?: error("no reply to $plugin.$method")
    }

    private fun replyFor(webView: WebView, id: String): String? =
        shadowOf(webView).lastEvaluatedJavascript?.takeIf { "\"callbackId\":\"$id\"" in it }

    private var providersStarted = false

    /**
     * Creates the manifest's content providers, as Android does when the process starts; the
     * state they set up (ML Kit's) lives as long as the test JVM.
     */
    fun startProviders() {
        if (providersStarted) return
        providersStarted = true
        val info = app().packageManager.getPackageInfo(app().packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
    }

    /** Starts CameraServerService as the plugin's "start" has Android do. */
    fun startService() {
        startProviders()
        services += Robolectric.buildService(CameraServerService::class.java).create()
    }

    /** Starts each service that the app asked to start and stops those it asked to stop, as Android does. */
    fun startRequestedServices() {
        startProviders()
        while (true) {
            val intent = shadowOf(app()).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            if (services.none { it.get().javaClass == cls }) services += Robolectric.buildService(cls, intent).create()
            services.first { it.get().javaClass == cls }.startCommand(0, 1)
        }
        while (true) {
            val intent = shadowOf(app()).nextStoppedService ?: return
            services.filter { it.get().javaClass.name == intent.component!!.className }.forEach {
                it.destroy()
                services -= it
            }
        }
    }

    /** Stops the services and forgets the database of this test's files dir. */
    fun tearDown() {
        services.forEach { it.destroy() }
        services.clear()
        idleMain()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds or the time is up. */
    fun waitUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idleMain()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
