/*
 * Wraps the business registration workspace's recover call as a suspending invokable action.
 */
package com.valtavia.daybook.ui

import com.valtavia.daybook.ui.screens.BusinessRegistrationWorkspace

/** Recovers the business registration workspace. */
internal class RecoverWorkspaceAction(
    private val businessWorkspace: BusinessRegistrationWorkspace,
) {
    suspend operator fun invoke() {
        businessWorkspace.recover()
    }
}
