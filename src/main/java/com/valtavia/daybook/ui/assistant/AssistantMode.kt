/*
 * Assistant modes; MANUAL exposes no assistant surface and is the fallback.
 */
package com.valtavia.daybook.ui.assistant

enum class AssistantMode {
  MANUAL,
  CHAT,
  VOICE,
}
