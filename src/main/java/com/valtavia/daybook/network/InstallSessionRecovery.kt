/*
 * Models install session recovery outcomes: Details carries an Intent, while Installed and
 * Unavailable carry no data.
 */
package com.valtavia.daybook.network

import android.content.Intent

sealed interface InstallSessionRecovery {
    data class Details(val intent: Intent) : InstallSessionRecovery
    data object Installed : InstallSessionRecovery
    data object Unavailable : InstallSessionRecovery
}
