/*
 * Holds a business registration source's id, scope, URI and phase.
 */
package com.valtavia.daybook.ui.screens

import android.net.Uri

internal data class PendingBusinessRegistrationSource internal constructor(
    val id: String,
    val scope: String,
    val uri: Uri,
    val phase: BusinessRegistrationSourcePhase
)
