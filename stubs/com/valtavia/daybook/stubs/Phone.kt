/*
 * Stands in for the phone (tablet) the app runs on: under Robolectric it starts the stand-in
 * server in this process (the API over HTTP, the update host over HTTPS with a certificate this
 * JVM is made to trust), installs the device key-store stand-in, gives the package the signing
 * certificate an installed app has (its digest goes to the update host), starts WorkManager as the
 * platform's start-up would, points the app at the server through the daybook.* settings and
 * opens the app's launcher activity (MainActivity). A user's steps then act on the screen through
 * its semantics: tap a text, type into the field labelled X, press back, wait. The screen's
 * visible text is read from every window, and a PNG of the screen is drawn in Robolectric's
 * native graphics mode.
 *
 * Run: see the README ("Run the app"); steps come from a file or standard input, one a line:
 *   tap <text> | type <label> = <value> | back | wait [seconds] | # comment
 */
package com.valtavia.daybook.stubs

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import java.net.ServerSocket
import java.nio.file.Path
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

class Phone private constructor(
    val server: StandInServer,
    /** The API base URL the app reaches the server at. */
    val apiBaseUrl: String,
) {
    private var controller: ActivityController<out ComponentActivity>? = null

    val activity: ComponentActivity get() = checkNotNull(controller).get()

    /**
     * Opens the app as the launcher does, by the activity its manifest names for MAIN/LAUNCHER
     * (again after [relaunch]), and lets the first screen settle.
     */
    fun launch(): Phone {
        val application = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.packageName)
        val name = checkNotNull(application.packageManager.resolveActivity(launcher, 0)) { "no launcher activity" }.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        controller = Robolectric.buildActivity(Class.forName(name) as Class<out ComponentActivity>, launcher).setup()
        settle()
        return this
    }

    /** Ends the activity as the system does when the app is closed, keeping the app's storage. */
    fun relaunch(): Phone {
        controller?.pause()?.stop()?.destroy()
        return launch()
    }

    /**
     * Runs the main looper until the screen stops changing and shows no work in progress (a
     * progress indicator, or a label such as "등록 중…"): background work (network calls) posts
     * back to the looper, so the loop also gives those threads real time.
     */
    fun settle(timeout: Duration = Duration.ofSeconds(20)) {
        val end = System.nanoTime() + timeout.toNanos()
        var last = ""
        var stableRounds = 0
        while (System.nanoTime() < end && stableRounds < 8) {
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val now = screenText().joinToString("\n")
            val busy = now.contains("…") || nodes().any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }
            if (now == last && !busy) stableRounds++ else stableRounds = 0
            last = now
        }
    }

    /** Waits this long on the device's clock (timers and idle checks run), then settles. */
    fun wait(duration: Duration) {
        var left = duration
        val step = Duration.ofSeconds(1)
        while (!left.isNegative && !left.isZero) {
            val next = if (left > step) step else left
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(next)
            left -= next
        }
        settle()
    }

    /** Connects the device to the network (with internet) or takes it offline. */
    fun setNetwork(on: Boolean) {
        val connectivity = checkNotNull(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        if (on) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        } else {
            shadowOf(connectivity).clearAllNetworks()
            shadowOf(connectivity).setActiveNetworkInfo(null)
        }
    }

    fun back() {
        activity.onUserInteraction()
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Taps the clickable element that shows [text] (the last one drawn, as the top one). */
    fun tap(text: String) {
        val node = nodes().filter { node -> node.shows(text) }.mapNotNull { it.clickable() }.lastOrNull()
            ?: error("nothing to tap shows \"$text\"")
        activity.onUserInteraction()
        checkNotNull(node.config.getOrNull(SemanticsActions.OnClick)?.action).invoke()
        settle()
    }

    /** Replaces the text of the field whose label shows [label]. */
    fun type(label: String, value: String) {
        val node = nodes().lastOrNull { node ->
            node.config.getOrNull(SemanticsActions.SetText) != null && node.shows(label)
        } ?: error("no field labelled \"$label\"")
        activity.onUserInteraction()
        checkNotNull(node.config[SemanticsActions.SetText].action).invoke(AnnotatedString(value))
        settle()
    }

    /** The visible text, one line a screen element, top window last; masked fields show dots. */
    fun screenText(): List<String> = nodes().mapNotNull { node ->
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }
        val edit = config.getOrNull(SemanticsProperties.EditableText)?.text
        when {
            edit != null -> {
                val shown = if (config.getOrNull(SemanticsProperties.Password) != null) "•".repeat(edit.length) else edit
                "[$texts: $shown]"
            }
            texts.isNotBlank() -> if (config.getOrNull(SemanticsActions.OnClick) != null) "<$texts>" else texts
            else -> null
        }
    }

    /** Draws the windows, the activity's first, into a PNG. */
    fun screenshot(file: File) {
        val roots = windowRoots()
        val base = roots.first()
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        roots.forEach { root ->
            canvas.save()
            if (root !== base) {
                // A dialog window sits centred over the dimmed activity.
                canvas.drawColor(0x66000000)
                canvas.translate((base.width - root.width) / 2f, (base.height - root.height) / 2f)
            }
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        runCatching { controller?.pause()?.stop()?.destroy() }
        server.stop()
        listOf(API_PROPERTY, UPDATE_PROPERTY).forEach(System::clearProperty)
    }

    private fun SemanticsNode.shows(text: String): Boolean =
        config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text) } ||
            config.getOrNull(SemanticsProperties.EditableText)?.text?.contains(text) == true ||
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.contains(text) }

    private fun SemanticsNode.clickable(): SemanticsNode? {
        var node: SemanticsNode? = this
        while (node != null) {
            val click = node.config.getOrNull(SemanticsActions.OnClick)
            if (click != null && node.config.getOrNull(SemanticsProperties.Disabled) == null) return node
            node = node.parent
        }
        return null
    }

    // The merged semantics of every Compose root in every window, in drawing order.
    private fun nodes(): List<SemanticsNode> {
        fun composeRoots(view: View): List<ViewRootForTest> = (view as? ViewRootForTest)?.let(::listOf)
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } }
            ?: emptyList()
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return windowRoots().flatMap(::composeRoots).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        val shown = views.filterIsInstance<View>().filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
        return shown.ifEmpty { listOf(activity.window.decorView) }
    }

    companion object {
        private const val API_PROPERTY = "daybook.apiBaseUrl"
        private const val UPDATE_PROPERTY = "daybook.updateBaseUrl"

        /**
         * Inside a Robolectric test: the server, the device stand-ins and the settings, without the
         * activity ([launch] starts it). Without [network] the device reports no connection.
         */
        fun start(network: Boolean = true): Phone {
            val application = RuntimeEnvironment.getApplication()
            resetComposeDispatcher()
            FakeAndroidKeyStore.install()
            // The installed package's signing certificate, as a release install has one.
            val signer = HeldCertificate.Builder().commonName("Daybook release").build()
            val signature = Signature(signer.certificate.encoded)
            val signingInfo = SigningInfo()
            shadowOf(signingInfo).setSignatures(arrayOf(signature))
            shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName).signingInfo = signingInfo
            val certificateSha256 = MessageDigest.getInstance("SHA-256").digest(signer.certificate.encoded)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // The update host serves HTTPS under a certificate for 127.0.0.1 that this JVM trusts.
            val tls = HeldCertificate.Builder().commonName("127.0.0.1").addSubjectAlternativeName("127.0.0.1").build()
            trust(tls)
            val httpsPort = ServerSocket(0).use { it.localPort }
            val updateBaseUrl = "https://127.0.0.1:$httpsPort/daybook"
            val server = StandInServer.start(0, "http://127.0.0.1/daybook", updateBaseUrl, certificateSha256, Path.of("target", "resources.apk"))
            server.serveHttps(httpsPort, HandshakeCertificates.Builder().heldCertificate(tls).build().sslContext())
            val apiBaseUrl = "http://127.0.0.1:${server.port()}/daybook"
            System.setProperty(API_PROPERTY, apiBaseUrl)
            System.setProperty(UPDATE_PROPERTY, updateBaseUrl)
            // androidx.startup starts WorkManager on a device; the test manifest has no initializer.
            runCatching {
                WorkManager.initialize(application, Configuration.Builder().build())
            }
            return Phone(server, apiBaseUrl).also { it.setNetwork(network) }
        }

        // Compose's main-thread dispatcher (AndroidUiDispatcher.Main) lives as long as the JVM,
        // while Robolectric empties the main looper and the Choreographer's callbacks after each
        // test: a dispatch or frame the dispatcher had scheduled is dropped, and its "scheduled"
        // flag would keep it from ever scheduling again. The phone clears that state, so a screen
        // recomposes in every run of one JVM.
        private fun resetComposeDispatcher() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            val type = AndroidUiDispatcher::class.java
            fun field(name: String) = type.getDeclaredField(name).apply { isAccessible = true }
            synchronized(field("lock").get(dispatcher)) {
                (field("toRunTrampolined").get(dispatcher) as MutableCollection<*>).clear()
                (field("toRunOnFrame").get(dispatcher) as MutableList<*>).clear()
                field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
                field("scheduledFrameDispatch").setBoolean(dispatcher, false)
            }
        }

        // The JVM's default trust (javax.net.ssl.trustStore) also holds the update host's certificate.
        private fun trust(certificate: HeldCertificate) {
            val store = KeyStore.getInstance("PKCS12")
            store.load(null, null)
            store.setCertificateEntry("daybook-stand-in", certificate.certificate)
            val file = File.createTempFile("daybook-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        }

        private const val TRUST_PASSWORD = "stand-in"
    }
}
