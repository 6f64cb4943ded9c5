/*
 * Two ways an assistant reply can be shown: chat or voice.
 */
package com.valtavia.daybook.network

enum class AssistantPresentationMode { CHAT, VOICE }
