/*
 * Keeps a back stack of ledger pages in Compose snapshot state, starting at HOME, so reads of page
 * and canGoBack update when the stack changes. navigateTo returns to a page already on the stack
 * instead of pushing a duplicate. goBack leaves any non-manual assistant mode before it pops a
 * page. The saver stores a scope tag and the page names, then replays them through navigateTo.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.valtavia.daybook.ui.assistant.AssistantMode

internal class DaybookNavigationState {
    private val pages = mutableStateListOf(Page.HOME)

    val page: Page get() = pages.last()
    val canGoBack: Boolean get() = pages.size > 1

    fun navigateTo(target: Page) {
        require(target != Page.AI) { "The assistant is a presentation mode, not a ledger page" }
        // Example: on [HOME, SALES, VAT], navigateTo(SALES) drops VAT and leaves [HOME, SALES], so
        // each page appears at most once.
        val existingIndex = pages.indexOf(target)
        if (existingIndex >= 0) {
            while (pages.lastIndex > existingIndex) {
                pages.removeAt(pages.lastIndex)
            }
            return
        }
        pages.add(target)
    }

    fun goBack(mode: AssistantMode, onModeChange: (AssistantMode) -> Unit) {
        // A back press while the assistant is not MANUAL only switches the mode, and the stack
        // stays as it is until the next back.
        if (mode != AssistantMode.MANUAL) {
            onModeChange(AssistantMode.MANUAL)
            return
        }
        // HOME at the bottom is never popped, so page always has a value.
        if (canGoBack) {
            pages.removeAt(pages.lastIndex)
        }
    }

    companion object {
        fun saver(scope: String): Saver<DaybookNavigationState, Any> = listSaver(
            save = { state -> listOf(scope) + state.pages.map { it.name } },
            restore = { saved ->
                DaybookNavigationState().apply {
                    val savedScope = saved.firstOrNull()
                    // A restore with a different scope leaves only HOME. Unknown names and AI are
                    // filtered out before navigateTo, so its require cannot throw here, and a
                    // saved leading HOME matches index 0 of the fresh stack.
                    if (savedScope == scope) saved.drop(1)
                        .mapNotNull { name -> Page.entries.firstOrNull { page -> page.name == name && page != Page.AI } }
                        .forEach(::navigateTo)
                }
            },
        )
    }
}
