/*
 * Renders an assistant answer written in Markdown, containing a paragraph, a bullet list, a table
 * and two links, and inspects the resulting texts. Only the https link carries a link annotation.
 * The javascript: link keeps its visible text but gets no annotation.
 */
package com.valtavia.daybook.ui.components

import com.valtavia.daybook.ui.ComposeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantMarkdownTest {
    @Test
    fun rendersBlocksAndKeepsOnlySafeLinksTappable() {
        val markdown = """
            오늘 매출을 정리했어요.

            - 카드 매출
            - 현금 매출

            | 항목 | 금액 |
            | --- | --- |
            | 부가세 | 12,000원 |

            [국세청](https://www.nts.go.kr/) · [위험](javascript:alert(1))
        """.trimIndent()
        val texts = ComposeHost { AssistantMarkdown(markdown = markdown, onOpenUrl = {}) }.texts()
        val plain = texts.map { it.text }
        // Each bullet marker is a text of its own, and table headers and cells each render as
        // separate texts. The separator row does not appear among the texts.
        assertTrue(plain.containsAll(listOf("오늘 매출을 정리했어요.", "•", "카드 매출", "현금 매출", "항목", "부가세", "12,000원")))
        val links = texts.single { it.text.startsWith("국세청") }
        assertEquals("국세청 · 위험", links.text)
        // Link targets are string annotations under this tag. Exactly one annotation exists, and
        // it spans only the first link's label.
        val tappable = links.getStringAnnotations("assistant-safe-link", 0, links.length)
        assertEquals(listOf("https://www.nts.go.kr/"), tappable.map { it.item })
        assertEquals("국세청", links.text.substring(tappable.single().start, tappable.single().end))
    }
}
