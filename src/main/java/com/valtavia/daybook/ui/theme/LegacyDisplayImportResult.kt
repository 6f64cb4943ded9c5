/*
 * Outcomes of importLegacyUi06IfUnset, one for each way it can return.
 */
package com.valtavia.daybook.ui.theme

internal enum class LegacyDisplayImportResult {
    IMPORTED,
    SKIPPED_CURRENT_PRESENT,
    NO_LEGACY,
    WRITE_FAILED,
}
