/*
 * Holds fixed Compose content for the assistant mode screen: button labels with a RowScope
 * receiver, plain text slots, and a long notice. Each lambda is created once as an object
 * property, so every composition reuses the same instance. Two labels use figmaText(24, 32, Bold).
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Composable singletons used by AssistantModeShell
 */
object ComposableSingletonsAssistantModeShellKt {
  /**
   * The RowScope receiver fits a button's content slot; the label reads "Continue".
   */
  internal val lambda337211468: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "계속")
    }

  internal val lambda1350200090: @Composable () -> Unit = {
      androidx.compose.material3.Text(text = "말하기 어려우면 질문을 입력하세요")
    }

  internal val lambdaMinus1735356743: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(
        text = "같은 기록으로 다시 확인", 
        style = com.valtavia.daybook.ui.theme.figmaText(24, 32, 
          androidx.compose.ui.text.font.FontWeight.Bold))
    }

  internal val lambdaMinus239742189: @Composable () -> Unit = {
      androidx.compose.material3.Text(text = "음성 전송 안내")
    }

  internal val lambdaMinus2104246322: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(text = "취소")
    }

  internal val lambdaMinus683421924: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(
        text = "내용 확인", 
        style = com.valtavia.daybook.ui.theme.figmaText(24, 32, 
          androidx.compose.ui.text.font.FontWeight.Bold))
    }

  /**
   * Notice text saying that reviewed sales and expense drafts are saved on this device and that a
   * missing date means today. It also says up to 60 seconds of recording and the reply text are
   * sent off the device, and that the microphone reopens after a reply unless the user stopped it
   * or TalkBack is on.
   */
  internal val lambda687012564: @Composable () -> Unit = {
      androidx.compose.material3.Text(
        text = "말씀하신 일반 매출·지출은 초안을 검토하고 저장하면 이 기기에 기록합니다. 날짜를 생략하면 오늘로, " +
            "세금·증빙은 미확인으로 기록합니다. ‘앞으로 현금으로 기록해’처럼 기본 결제수단을 정하거나 잊어 달라고 " +
            "말할 수 있습니다.\n" +
            "\n" +
            "최대 60초 녹음과 답변을 읽을 텍스트가 오늘장사 서버를 거쳐 OpenAI에 전송됩니다. 들리는 답변은 " +
            "OpenAI가 생성한 AI 음성입니다. 앱과 오늘장사 서버는 녹음·생성 음성을 저장하지 않습니다. 답변 " +
            "읽기가 끝나면 마이크가 다시 켜집니다. 중단·이탈·오류·TalkBack 사용 중에는 자동으로 켜지지 " +
            "않습니다.")
    }
}
