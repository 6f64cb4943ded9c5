/*
 * Turns assistant reply Markdown into Compose UI by parsing it with the commonmark parser and its
 * table extension, then walking the node tree. Block nodes go through RenderMarkdownBlock to the
 * list, quote, code and table composables, and inline runs become one AnnotatedString carrying
 * styles and tap annotations. A bracketed numeric citation becomes tappable only when every id in
 * it belongs to a source, and a link only when AssistantLinkPolicy accepts its URL. Taps come back
 * to the caller through onOpenUrl and onOpenCitations. The same parser and citation pattern feed
 * assistantCitationGroups and assistantMarkdownStats, and a dialog lists the sources.
 */
package com.valtavia.daybook.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.network.AssistantLinkPolicy
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.ui.theme.displaySp
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong

import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Document
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import androidx.compose.foundation.layout.RowScope

/**
 * Annotation tag for citation spans. The click handler in AssistantMarkdownInlineText looks
 * annotations up by this exact tag, so it must match the tag pushed in appendMarkdownText.
 */
private const val AssistantCitationTag = "assistant-citation"

/**
 * Annotation tag for links that passed AssistantLinkPolicy. Only links pushed with this tag can
 * reach onOpenUrl from a tap.
 */
private const val AssistantLinkTag = "assistant-safe-link"

/**
 * Matches a bracket holding one or more digit runs separated by commas, with optional spaces
 * around each comma. Group 1 is the inner list: "[1, 2]" yields "1, 2". "[1,]", "[a]" and "[]" do
 * not match and stay plain text.
 */
private val citationGroupPattern = Regex("\\[([0-9]+(?:\\s*,\\s*[0-9]+)*)]")

/**
 * Built once and shared by rendering and stats, so both see the same tree. Without the tables
 * extension, TableBlock nodes would never appear and tables would parse as paragraphs.
 */
private val assistantMarkdownParser: Parser = Parser.builder()
    .extensions(listOf(TablesExtension.create()))
    .build()

// Citation groups like [1] or [1, 2] whose ids are all parseable and available.
fun assistantCitationGroups(markdown: String, availableCitationIds: Set<Int>): List<List<Int>> =
    citationGroupPattern.findAll(markdown).mapNotNull { match ->
        val ids = match.groupValues[1]
            .split(',')
            .map { it.trim().toIntOrNull() ?: return@mapNotNull null }
        // A group is dropped whole if any id overflows Int, because toIntOrNull returns null: "[1,
        // 99999999999]" yields nothing. It is also dropped if any id is missing from
        // availableCitationIds, so "[1, 3]" with ids {1, 2} is left out.
        ids.takeIf { it.isNotEmpty() && it.all(availableCitationIds::contains) }
    }.toList()

/**
 * Parses the text with the shared parser and counts block kinds across the whole tree, nested ones
 * included. For example, a bullet list inside a quote counts once as a bullet list and once as a
 * block quote.
 */
internal fun assistantMarkdownStats(markdown: String): AssistantMarkdownStats {
    var headingCount = 0
    var bulletListCount = 0
    var orderedListCount = 0
    var blockQuoteCount = 0
    var codeBlockCount = 0
    var tableCount = 0
    val safeLinks = mutableListOf<String>()

    // Depth-first walk that always descends into children, even after counting a node. A list
    // nested in a list therefore adds 2 to the list count, and links inside headings or tables are
    // still found.
    fun visit(node: Node) {
        when (node) {
            is Heading -> headingCount++
            is BulletList -> bulletListCount++
            is OrderedList -> orderedListCount++
            is BlockQuote -> blockQuoteCount++
            is FencedCodeBlock, is IndentedCodeBlock -> codeBlockCount++
            is TableBlock -> tableCount++
            is Link -> node.destination.takeIf(AssistantLinkPolicy::isSafeExternalHttpsUrl)?.let(safeLinks::add)
        }
        var child = node.firstChild
        while (child != null) {
            visit(child)
            child = child.next
        }
    }

    // Links are collected in document order. distinct() keeps the first occurrence of each
    // destination, so repeated URLs appear once in their original order.
    visit(assistantMarkdownParser.parse(markdown))
    return AssistantMarkdownStats(
        headingCount,
        bulletListCount,
        orderedListCount,
        blockQuoteCount,
        codeBlockCount,
        tableCount,
        safeLinks.distinct(),
    )
}

@Composable
fun AssistantMarkdown(
    markdown: String,
    modifier: Modifier = Modifier,
    onOpenUrl: (String) -> Unit,
    sources: List<AssistantSource> = emptyList(),
    onOpenCitations: (List<Int>) -> Unit = {},
) {
    // Parsing is keyed on the text, so recomposition with the same markdown reuses the parsed tree
    // instead of parsing again.
    val document = remember(markdown) { assistantMarkdownParser.parse(markdown) }
    // Sources without a citationId add nothing here. A "[n]" that points only at such a source is
    // rendered as plain, untappable text.
    val citationIds = remember(sources) { sources.mapNotNull(AssistantSource::citationId).toSet() }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Only the document's direct children are walked here. Nested blocks are reached through
        // RenderMarkdownBlock's own recursion.
        var node = document.firstChild
        while (node != null) {
            RenderMarkdownBlock(node, onOpenUrl, citationIds, onOpenCitations)
            node = node.next
        }
    }
}

/**
 * Dispatches one block node to its composable. Quotes and unknown containers recurse into their
 * children with the same callbacks and citation ids, so nested content renders with the same
 * rules.
 */
@Composable
private fun RenderMarkdownBlock(
    node: Node,
    onOpenUrl: (String) -> Unit,
    citationIds: Set<Int>,
    onOpenCitations: (List<Int>) -> Unit,
) {
    when (node) {
        is org.commonmark.node.Paragraph -> AssistantMarkdownInlineText(node, onOpenUrl, citationIds, onOpenCitations)

        is org.commonmark.node.Heading -> AssistantMarkdownInlineText(
            node = node,
            onOpenUrl = onOpenUrl,
            citationIds = citationIds,
            onOpenCitations = onOpenCitations,
            fontWeight = FontWeight.Bold,
            fontSize = when (node.level) {
                // Level 1 gets 21, level 2 gets 18, and levels 3 to 6 all share 16. Every heading
                // is bold.
                1 -> 21.displaySp
                2 -> 18.displaySp
                else -> 16.displaySp
            },
        )

        is org.commonmark.node.BulletList -> AssistantMarkdownList(node, ordered = false, onOpenUrl, citationIds, onOpenCitations)

        is OrderedList -> AssistantMarkdownList(node, ordered = true, onOpenUrl, citationIds, onOpenCitations)

        is BlockQuote -> Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top,
        ) {
            // The row's intrinsic minimum height makes fillMaxHeight stretch this 3dp bar to the
            // height of the quoted content beside it.
            Surface(
                modifier = Modifier.width(3.dp).fillMaxHeight(),
                color = MaterialTheme.colorScheme.primary,
                content = {},
            )
            Spacer(Modifier.width(10.dp))
            Column {
                var child = node.firstChild
                while (child != null) {
                    RenderMarkdownBlock(child, onOpenUrl, citationIds, onOpenCitations)
                    child = child.next
                }
            }
        }

        is FencedCodeBlock -> AssistantMarkdownCodeBlock(node.literal)

        is IndentedCodeBlock -> AssistantMarkdownCodeBlock(node.literal)

        is ThematicBreak -> HorizontalDivider()

        is TableBlock -> AssistantMarkdownTable(node, onOpenUrl, citationIds, onOpenCitations)

        is HtmlBlock -> Unit

        else -> {
            // ListItem is skipped because AssistantMarkdownList renders items itself. Document
            // only occurs as the root, which AssistantMarkdown already walks. HtmlBlock above
            // renders nothing, so raw HTML never shows.
            if (node !is Document && node !is ListItem) {
                var child = node.firstChild
                while (child != null) {
                    RenderMarkdownBlock(child, onOpenUrl, citationIds, onOpenCitations)
                    child = child.next
                }
            }
        }
    }
}

@Composable
private fun AssistantMarkdownList(
    node: Node,
    ordered: Boolean,
    onOpenUrl: (String) -> Unit,
    citationIds: Set<Int>,
    onOpenCitations: (List<Int>) -> Unit,
) {
    // Bullet lists start at 1 but only show "•". An ordered list starting "3." labels its items
    // 3., 4. and so on.
    var number = (node as? OrderedList)?.startNumber ?: 1
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        var item = node.firstChild
        while (item != null) {
            // Non-ListItem children are skipped and do not advance the number.
            if (item is ListItem) {
                val listItem = item
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text(
                        text = if (ordered) "$number." else "•",
                        modifier = Modifier.width(26.dp),
                        color = textStrong,
                    )
                    // Item content goes back through RenderMarkdownBlock, so paragraphs, code and
                    // nested lists inside an item render normally. The weight takes the width left
                    // after the 26dp marker column.
                    Column(Modifier.weight(1f)) {
                        var child = listItem.firstChild
                        while (child != null) {
                            RenderMarkdownBlock(child, onOpenUrl, citationIds, onOpenCitations)
                            child = child.next
                        }
                    }
                }
                number++
            }
            item = item.next
        }
    }
}

/**
 * Shows the raw literal with no inline parsing, so Markdown syntax inside code is shown as typed.
 * trimEnd drops trailing whitespace such as the literal's final newline, which would otherwise add
 * an empty line.
 */
@Composable
private fun AssistantMarkdownCodeBlock(code: String) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = Color(0xFFF1F5F9),
    ) {
        Text(
            text = code.trimEnd(),
            modifier = Modifier.padding(12.dp),
            color = textStrong,
            fontFamily = FontFamily.Monospace,
            fontSize = 13.displaySp,
        )
    }
}

@Composable
private fun AssistantMarkdownTable(
    table: TableBlock,
    onOpenUrl: (String) -> Unit,
    citationIds: Set<Int>,
    onOpenCitations: (List<Int>) -> Unit,
) {
    // The header row comes first in document order. rows[0] is therefore the header, and that is
    // what the rowIndex == 0 styling below relies on.
    val rows = mutableListOf<TableRow>()

    // Rows may sit at any depth below the table block (head and body sections).
    fun collect(first: Node?) {
        var section = first
        while (section != null) {
            // Any node that is not a row is treated as a section and searched, so rows inside head
            // and body sections are both found.
            if (section is TableRow) rows += section else collect(section.firstChild)
            section = section.next
        }
    }

    collect(table.firstChild)
    // Each cell has a fixed 150dp width instead of a measured column width, so columns line up
    // across rows. The horizontal scroll lets tables wider than the screen be panned.
    Column(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        rows.forEachIndexed { rowIndex, row ->
            Row(verticalAlignment = Alignment.Top) {
                var cellNode = row.firstChild
                while (cellNode != null) {
                    if (cellNode is TableCell) {
                        val cell = cellNode
                        Surface(
                            shape = MaterialTheme.shapes.extraSmall,
                            color = if (rowIndex == 0) Color(0xFFE8F0FE) else Color(0xFFF8FAFC),
                        ) {
                            AssistantMarkdownInlineText(
                                node = cell,
                                onOpenUrl = onOpenUrl,
                                citationIds = citationIds,
                                onOpenCitations = onOpenCitations,
                                modifier = Modifier.width(150.dp).padding(8.dp),
                                fontWeight = if (rowIndex == 0) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                    cellNode = cellNode.next
                }
            }
        }
    }
}

/**
 * Builds the annotated text from the node's inline children and turns taps into callbacks.
 * Paragraphs, headings and table cells all go through here, so they share link and citation
 * handling.
 */
@Composable
private fun AssistantMarkdownInlineText(
    node: Node,
    onOpenUrl: (String) -> Unit,
    citationIds: Set<Int>,
    onOpenCitations: (List<Int>) -> Unit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight = FontWeight.Normal,
    fontSize: TextUnit = 14.displaySp,
) {
    val annotated = node.inlineMarkdown(citationIds)
    val baseStyle = MaterialTheme.typography.bodyMedium.copy(
        color = textStrong,
        fontSize = fontSize,
        fontWeight = fontWeight,
        lineHeight = 21.displaySp,
    )
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = baseStyle,
        onClick = { offset ->
            annotated.getStringAnnotations(AssistantLinkTag, offset, offset)
                .firstOrNull()
                ?.let { link ->
                    onOpenUrl(link.item)
                    // Link annotations are checked first, and this return stops a tap on a
                    // citation inside a link from also opening citations.
                    return@ClickableText
                }
            annotated.getStringAnnotations(AssistantCitationTag, offset, offset)
                .firstOrNull()
                ?.item
                ?.split(',')
                ?.mapNotNull(String::toIntOrNull)
                ?.takeIf(List<Int>::isNotEmpty)
                ?.let(onOpenCitations)
        },
    )
}

/**
 * Only the node's children are converted, not the node itself, so a paragraph or cell contributes
 * just its inline content.
 */
private fun Node.inlineMarkdown(citationIds: Set<Int>): AnnotatedString =
    buildAnnotatedString {
        appendInlineNodes(this, citationIds, firstChild)
    }

/**
 * Walks a sibling chain and appends each inline node, recursing into containers. Nested styles
 * stack because each withStyle call wraps the recursive append.
 */
private fun appendInlineNodes(
    builder: AnnotatedString.Builder,
    citationIds: Set<Int>,
    first: Node?,
) {
    var next = first
    while (next != null) {
        val node: Node = next
        // Soft breaks become newlines, not spaces, so source line wrapping is kept. Images
        // contribute only their alt text children, and inline HTML is dropped.
        when (node) {
            is org.commonmark.node.Text -> builder.appendMarkdownText(node.literal, citationIds)

            is SoftLineBreak, is HardLineBreak -> builder.append('\n')

            is Code -> builder.withStyle(
                SpanStyle(
                    fontFamily = FontFamily.Monospace,
                    background = Color(0xFFF1F5F9),
                ),
            ) { append(node.literal) }

            is Emphasis -> builder.withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                appendInlineNodes(this, citationIds, node.firstChild)
            }
            is StrongEmphasis -> builder.withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                appendInlineNodes(this, citationIds, node.firstChild)
            }
            is Link -> {
                if (AssistantLinkPolicy.isSafeExternalHttpsUrl(node.destination)) {
                    // Pushing before and popping after the styled append makes the URL annotation
                    // cover exactly the link text, including any nested emphasis.
                    builder.pushStringAnnotation(AssistantLinkTag, node.destination)
                    builder.withStyle(
                        SpanStyle(
                            color = Color(0xFF2563EB),
                            textDecoration = TextDecoration.Underline,
                        ),
                    ) {
                        appendInlineNodes(this, citationIds, node.firstChild)
                    }
                    builder.pop()
                } else {
                    // A link rejected by the policy keeps its text but gets no link style and no
                    // tap target.
                    appendInlineNodes(builder, citationIds, node.firstChild)
                }
            }

            is Image -> appendInlineNodes(builder, citationIds, node.firstChild)
            is HtmlInline -> Unit
            else -> appendInlineNodes(builder, citationIds, node.firstChild)
        }
        next = node.next
    }
}

/**
 * Copies text while replacing each citation group. A group is annotated only when all ids parse
 * and are in citationIds; otherwise it is appended unchanged. With ids {1, 3}, "See [1, 3] here"
 * yields "See ", then "[1, 3]" styled with annotation "1,3", then " here". With ids {1, 2}, the
 * same text is appended plain.
 */
private fun AnnotatedString.Builder.appendMarkdownText(
    text: String,
    citationIds: Set<Int>,
) {
    var index = 0
    citationGroupPattern.findAll(text).forEach { match ->
        append(text.substring(index, match.range.first))
        // Any part that fails to parse, for example an overflowing number, makes the whole group
        // null, so partially valid groups are never annotated.
        val ids = match.groupValues[1]
            .split(',')
            .map { it.trim().toIntOrNull() }
            .let { parsed -> if (parsed.any { it == null }) null else parsed.filterNotNull() }
        if (ids.isNullOrEmpty() || ids.any { it !in citationIds }) {
            append(match.value)
        } else {
            // The annotation stores the ids without spaces. The click handler splits it on commas
            // and parses the numbers again.
            pushStringAnnotation(AssistantCitationTag, ids.joinToString(","))
            withStyle(
                SpanStyle(
                    color = Color(0xFF2563EB),
                    fontWeight = FontWeight.SemiBold,
                    background = Color(0xFFE8F0FE),
                ),
            ) { append(match.value) }
            pop()
        }
        // match.range.last is inclusive, so the next plain slice starts right after the closing
        // bracket.
        index = match.range.last + 1
    }
    // Appends the remainder, or the whole text when nothing matched.
    append(text.substring(index))
}

/**
 * Lists the sources in the given order. Each entry shows its title, an optional "[id] " prefix, an
 * optional kind and page line, an optional excerpt, and an open button. Both the confirm button
 * and a dismiss request call onDismiss.
 */
@Composable
fun AssistantSourcesDialog(
    sources: List<AssistantSource>,
    onDismiss: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("확인") } },
        title = { Text("출처") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                sources.forEach { source ->
                    Column {
                        val citation = source.citationId?.let { "[$it] " }.orEmpty()
                        Text("$citation${source.title}", fontWeight = FontWeight.SemiBold)
                        // Null kind or page is left out. When both are null the meta line is not
                        // shown, so no lone separator appears.
                        val meta = listOfNotNull(
                            source.kind?.let(::assistantSourceKindLabel),
                            source.page?.let { "${it}쪽" },
                        )
                        if (meta.isNotEmpty()) {
                            Text(
                                text = meta.joinToString(" · "),
                                modifier = Modifier.padding(top = 2.dp),
                                color = textMuted,
                                fontSize = 12.displaySp,
                            )
                        }
                        // Blank excerpts are hidden as well as null ones.
                        source.excerpt?.takeIf(String::isNotBlank)?.let { excerpt ->
                            Text(
                                excerpt,
                                modifier = Modifier.padding(top = 3.dp),
                                color = textMuted,
                                fontSize = 13.displaySp,
                            )
                        }
                        // Only URLs accepted by the same policy used for inline links get an open
                        // button. Other sources show no button at all.
                        source.url
                            ?.takeIf(AssistantLinkPolicy::isSafeExternalHttpsUrl)
                            ?.let { url ->
                                TextButton(
                                    onClick = { onOpenUrl(url) },
                                    contentPadding = PaddingValues(0.dp),
                                ) { Text("원문 열기") }
                            }
                    }
                }
            }
        },
    )
}

/**
 * Matching ignores case, so "Web" and "WEB" get the same label. An unknown kind is shown as given,
 * with its original casing.
 */
private fun assistantSourceKindLabel(value: String): String =
    when (value.lowercase()) {
        "web" -> "웹 자료"
        "document" -> "문서"
        else -> value
    }

/**
 * Fixed slot contents kept as values. The two label lambdas below have a RowScope receiver,
 * matching row-scoped button content slots such as TextButton's.
 */
internal val emptyContent: @Composable () -> Unit = {}
internal val evidenceTitle: @Composable () -> Unit = { Text("답변 근거") }
internal val openSourceLabel: @Composable RowScope.() -> Unit = { Text("출처 열기") }
internal val closeLabel: @Composable RowScope.() -> Unit = { Text("닫기") }
