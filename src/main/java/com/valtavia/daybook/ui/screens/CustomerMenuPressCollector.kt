/*
 * Collects interaction events and resets the shared customer-menu-dismissed flag to false whenever
 * a press is released.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class CustomerMenuPressCollector(
    private val customerMenuDismissed: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Only a Release counts; any other event, including a cancelled press, leaves the flag as
        // it was.
        if (interaction is PressInteraction.Release) {
            customerMenuDismissed.value = false
        }
    }
}
