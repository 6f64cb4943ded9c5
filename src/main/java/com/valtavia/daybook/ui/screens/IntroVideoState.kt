/*
 * Lists the three states an intro video can be in.
 */
package com.valtavia.daybook.ui.screens

internal enum class IntroVideoState {
    LOADING,
    PLAYING,
    FAILED,
}
