package com.valtavia.daybook.ui.screens

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerDatabaseFactory
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.SyncGeneration
import com.valtavia.daybook.data.currentBusinessDate
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

private val openHosts = mutableListOf<LedgerHost>()

/** A local-only ledger as the app opens it (openLocal), its repository behind the write check. */
class LedgerFixture(mayWrite: () -> Boolean = { true }) : AutoCloseable {
    val db: LedgerDatabase = LedgerDatabaseFactory.openLocal(RuntimeEnvironment.getApplication(), USER, SHOP)
    val repo = LedgerRepository(db, { EpochSnapshot(1L, DATASET) }, mayWrite, { SyncGeneration(DATASET, 1L, DATASET) }, { false }, { null }, localOnly = true)
    val today: String = currentBusinessDate().toString()

    /** Closes the screens the test showed, then the ledger. */
    override fun close() {
        openHosts.forEach(LedgerHost::close)
        openHosts.clear()
        db.close()
    }

    private companion object {
        const val USER = "6f1c2a8e-3b4d-4e5f-8a9b-0c1d2e3f4a5b"
        const val SHOP = "1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d"
        const val DATASET = "00000000-0000-4000-8000-000000000001"
    }
}

/**
 * Shows content in a plain activity under Robolectric and reads the semantics of every window, as
 * ui/ComposeHost does. A Popup polls its position on every frame, so the looper never comes to
 * rest while one shows: with popups = true the content composes under a recomposer whose infinite
 * animations wait. The looper always runs for a while (the clock moving on) rather than until idle.
 */
class LedgerHost(private val popups: Boolean = false, content: @Composable () -> Unit) {
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity: ComponentActivity = controller.get()
    private var recomposer: Recomposer? = null

    init {
        openHosts += this
        if (popups) {
            val context = AndroidUiDispatcher.CurrentThread + object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
            }
            val recomposer = Recomposer(context).also { recomposer = it }
            CoroutineScope(context).launch { recomposer.runRecomposeAndApplyChanges() }
            activity.setContentView(ComposeView(activity).apply { setParentCompositionContext(recomposer); setContent(content) })
        } else {
            activity.setContent(content = content)
        }
        settle()
    }

    /** Lets a few frames pass (the clock moves on), so recomposition and layout after a change run. */
    fun settle() = repeat(4) {
        Snapshot.sendApplyNotifications()
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    /**
     * Ends the composition and lets its last frame run, so no frame request is left pending into
     * later tests (Compose's main-thread frame clock outlives a test).
     */
    fun close() {
        recomposer?.cancel()
        controller.pause().stop().destroy()
        settle()
    }
}

/** Semantics nodes of every window (dialogs and popups included). */
fun LedgerHost.allNodes(): List<SemanticsNode> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }
        .get(global.getMethod("getInstance").invoke(null)) as List<*>
    fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return views.filterIsInstance<View>().mapNotNull(::root).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

private fun SemanticsNode.subtreeTexts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.subtreeTexts() }

fun LedgerHost.text(): String = allNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString("\n") { it.text }

/** Lets the main looper run while Room works on its own threads, until the condition holds. */
fun LedgerHost.await(condition: () -> Boolean) {
    repeat(200) {
        settle()
        if (condition()) return
        Thread.sleep(50)
    }
    settle()
    check(condition()) { "not reached; screen:\n${text()}" }
}

/** Types into the first text field whose label starts with the text. */
fun LedgerHost.type(label: String, value: String) {
    val field = { allNodes().firstOrNull { SemanticsActions.SetText in it.config && it.subtreeTexts().any { text -> text.startsWith(label) } } }
    await { field() != null }
    field()!!.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
    settle()
}

/** Whether the innermost clickable showing exactly this text is enabled. */
fun LedgerHost.enabled(label: String): Boolean =
    SemanticsProperties.Disabled !in allNodes().last { SemanticsActions.OnClick in it.config && label in it.subtreeTexts() }.config

/** Clicks the innermost clickable showing exactly this text. */
fun LedgerHost.click(label: String) {
    val target = { allNodes().lastOrNull { SemanticsActions.OnClick in it.config && label in it.subtreeTexts() } }
    await { target() != null }
    target()!!.config[SemanticsActions.OnClick].action!!()
    settle()
}

fun com.valtavia.daybook.ui.ComposeHost.text(): String = texts().joinToString("\n") { it.text }
