/*
 * Holds fixed composable content for an evidence review screen: a back label, a header icon, a
 * camera row, an attached-original notice, a legacy-memo warning card, an exit confirmation
 * dialog, and several short labels. Each piece is a private val built once and exposed through a
 * getter, so callers get the same lambda instance every time. None of them reads state, so each
 * draws identical output on every call. The receiver type (RowScope, LazyItemScope or none) limits
 * where each piece can be passed.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtavia.daybook.R
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.textMuted

internal object ComposableSingletonsEvidenceReviewScreenKt {
    /**
     * Back label at 20sp with 30sp line height, the same text size used by the camera row and
     * lambda7.
     */
    private val lambda1: @Composable RowScope.() -> Unit = {
        Text(text = "← 돌아가기", fontSize = 20.sp, lineHeight = 30.sp)
    }
    /**
     * Shows a 36dp header icon centered in a Box; the null contentDescription makes accessibility
     * services skip it.
     */
    private val lambda2: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(R.drawable.figma_proof_header),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
            )
        }
    }
    private val lambda3: @Composable RowScope.() -> Unit = { Text(text = "접기") }
    /**
     * Camera icon, an 8dp gap, then a "Take photo" label, laid out left to right by the enclosing
     * row.
     */
    private val lambda4: @Composable RowScope.() -> Unit = {
        Image(
            painter = painterResource(R.drawable.figma_proof_camera),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "사진 찍기", fontSize = 20.sp, lineHeight = 30.sp)
    }
    /**
     * Label for an import option that the text itself marks as not yet available.
     */
    private val lambda7: @Composable RowScope.() -> Unit = { Text(text = "홈택스에서 가져오기 · 준비 중", fontSize = 20.sp, lineHeight = 30.sp) }
    /**
     * Notice that the evidence original is linked, with a bold brand-blue headline above a muted
     * hint to open the original before saving, spaced 4dp apart inside 16dp padding.
     */
    private val lambda8: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "증빙 원본 연결됨", color = brandBlue, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
            Text(text = "저장하기 전에 원본을 열어 확인해 주세요.", color = textMuted, fontSize = 18.sp, lineHeight = 26.sp)
        }
    }
    /**
     * "View attached original" and, on the next line, "Confirm directly without attachment" are
     * the two alternative check paths.
     */
    private val lambda9: @Composable RowScope.() -> Unit = { Text(text = "첨부 원본 보기") }
    private val lambda10: @Composable RowScope.() -> Unit = { Text(text = "첨부 없이 직접 확인") }
    /**
     * Field label for an optional evidence number or check memo.
     */
    private val lambda11: @Composable () -> Unit = { Text(text = "증빙 번호·확인 메모 (선택)") }
    /**
     * Warns that on-device check memos from the earlier app remain, while only review history
     * confirmed by the server is shown as complete, so items must be checked again.
     */
    private val lambda12: @Composable () -> Unit = { Text("이전 앱의 기기 내 증빙 확인 메모가 남아 있습니다. 현재 화면은 서버에서 확인된 검토 이력만 완료로 표시하므로 필요한 건을 다시 확인해 주세요.", modifier = Modifier.padding(20.dp), color = Color(0xFF884600), fontSize = 18.sp, lineHeight = 28.sp) }
    /**
     * Wraps lambda12 in a full-width rounded card to form one lazy list item; this works because
     * object properties initialize in declaration order, so lambda12 is already set when this line
     * runs.
     */
    private val lambda14: @Composable LazyItemScope.() -> Unit = { Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFFFFF4E5), content = lambda12) }
    /**
     * Buttons and text of the exit dialog: "Leave", "Keep reviewing", the title "Stop reviewing?",
     * and a body saying entries are unsaved but uploaded originals stay findable in the materials
     * list.
     */
    private val lambda15: @Composable RowScope.() -> Unit = { Text(text = "나가기") }
    private val lambda16: @Composable RowScope.() -> Unit = { Text(text = "계속 확인") }
    private val lambda17: @Composable () -> Unit = { Text(text = "검토를 그만둘까요?") }
    private val lambda18: @Composable () -> Unit = {
        Text(text = "입력한 검토 내용은 아직 저장되지 않았습니다. 업로드한 원본은 자료 목록에서 다시 찾을 수 있습니다.")
    }

    @JvmName("getLambda\$412457195\$app_release")
    internal fun getLambda1(): @Composable RowScope.() -> Unit = lambda1

    @JvmName("getLambda\$609221929\$app_release")
    internal fun getLambda2(): @Composable () -> Unit = lambda2

    @JvmName("getLambda\$_334085939\$app_release")
    internal fun getLambda3(): @Composable RowScope.() -> Unit = lambda3

    @JvmName("getLambda\$_804797220\$app_release")
    internal fun getLambda4(): @Composable RowScope.() -> Unit = lambda4

    @JvmName("getLambda\$_1795055979\$app_release")
    internal fun getLambda7(): @Composable RowScope.() -> Unit = lambda7

    @JvmName("getLambda\$1904318973\$app_release")
    internal fun getLambda8(): @Composable () -> Unit = lambda8

    @JvmName("getLambda\$_1430568381\$app_release")
    internal fun getLambda9(): @Composable RowScope.() -> Unit = lambda9

    @JvmName("getLambda\$851732474\$app_release")
    internal fun getLambda10(): @Composable RowScope.() -> Unit = lambda10

    @JvmName("getLambda\$_519039775\$app_release")
    internal fun getLambda11(): @Composable () -> Unit = lambda11

    @JvmName("getLambda\$1797147661\$app_release")
    internal fun getLambda12(): @Composable () -> Unit = lambda12

    @JvmName("getLambda\$1892768626\$app_release")
    internal fun getLambda14(): @Composable LazyItemScope.() -> Unit = lambda14

    @JvmName("getLambda\$335166715\$app_release")
    internal fun getLambda15(): @Composable RowScope.() -> Unit = lambda15

    @JvmName("getLambda\$673669885\$app_release")
    internal fun getLambda16(): @Composable RowScope.() -> Unit = lambda16

    @JvmName("getLambda\$_1908593022\$app_release")
    internal fun getLambda17(): @Composable () -> Unit = lambda17

    @JvmName("getLambda\$_1739341437\$app_release")
    internal fun getLambda18(): @Composable () -> Unit = lambda18
}
