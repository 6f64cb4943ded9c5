package com.valtavia.daybook.ui.assistant

internal object AssistantModePolicy {
  /**
   * Keyed per user, so each user's mode is stored separately.
   */
  fun preferenceKey(userId: String): String = "assistant_mode_$userId"

  /**
   * A null or unrecognised stored name yields MANUAL instead of throwing.
   */
  fun fromStoredName(value: String?): AssistantMode =
    value?.let { runCatching { AssistantMode.valueOf(it) }.getOrNull() } ?: AssistantMode.MANUAL

  /**
   * MANUAL exposes no surface, not even when asked about MANUAL itself.
   */
  fun exposesSurface(
    selected: AssistantMode,
    surface: AssistantMode,
  ): Boolean = selected != AssistantMode.MANUAL && selected == surface

  /**
   * Returns true when switching from [from] to [to] is an actual mode change.
   */
  fun isPresentationOnlyChange(
    from: AssistantMode,
    to: AssistantMode,
  ): Boolean = from != to
}
