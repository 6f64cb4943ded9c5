/*
 * Holds the display preferences (font size and theme) in a private SharedPreferences file and
 * exposes them as a StateFlow. The setters change the flow at once and then save in the
 * background, and a change listener rereads the file when either key is written elsewhere. The
 * legacy import copies old settings only into a store that holds neither key. Call close to
 * unregister the listener.
 */
package com.valtavia.daybook.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DisplayPreferencesStore(context: Context) : AutoCloseable {
    private val applicationContext = context.applicationContext
    private val sharedPreferences = applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    /**
     * Filled from disk at construction; read() uses sharedPreferences, so this property must stay
     * declared after it.
     */
    private val mutableState = MutableStateFlow(read())
    /**
     * Only the two display keys trigger a reread; writes to other keys in the same file are
     * ignored.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == FONT_SIZE_KEY || key == THEME_KEY) mutableState.value = read()
    }
    val state: StateFlow<DisplayPreferences> = mutableState.asStateFlow()

    init {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun setFontSize(value: DisplayFontSize) {
        // The flow changes before apply() saves to disk, so collectors see the new value at once;
        // the listener later rereads the same value.
        mutableState.value = mutableState.value.copy(fontSize = value)
        sharedPreferences.edit().putString(FONT_SIZE_KEY, value.persistedValue).apply()
    }

    fun setTheme(value: DaybookDisplayTheme) {
        mutableState.value = mutableState.value.copy(theme = value)
        sharedPreferences.edit().putString(THEME_KEY, value.persistedValue).apply()
    }

    // Copies the legacy display settings only when no current setting is stored yet.
    @Synchronized
    internal fun importLegacyUi06IfUnset(
        userId: String,
        shopId: String,
    ): LegacyDisplayImportResult {
        // Either key alone counts as present, so a store holding only a theme still skips the
        // import.
        if (sharedPreferences.contains(FONT_SIZE_KEY) || sharedPreferences.contains(THEME_KEY)) {
            return LegacyDisplayImportResult.SKIPPED_CURRENT_PRESENT
        }
        val legacy = LegacyUi06Preferences(applicationContext)
            .display(LegacyUi06Scope(userId = userId, shopId = shopId))
            ?: return LegacyDisplayImportResult.NO_LEGACY
        // commit() blocks and returns success, so a failed write can be reported; on failure the
        // flow keeps its old value.
        val success = sharedPreferences.edit()
            .putString(FONT_SIZE_KEY, legacy.fontSize.persistedValue)
            .putString(THEME_KEY, legacy.theme.persistedValue)
            .commit()
        if (!success) return LegacyDisplayImportResult.WRITE_FAILED
        // Rereads rather than copying legacy, so the flow holds the values as the codec decodes
        // the stored strings.
        mutableState.value = read()
        return LegacyDisplayImportResult.IMPORTED
    }

    /**
     * A missing key passes null to the codec, which chooses the value used in that case.
     */
    private fun read(): DisplayPreferences = DisplayPreferences(
        fontSize = DisplayPreferencesCodec.fontSize(sharedPreferences.getString(FONT_SIZE_KEY, null)),
        theme = DisplayPreferencesCodec.theme(sharedPreferences.getString(THEME_KEY, null)),
    )

    override fun close() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        const val FILE_NAME = "daybook-display-preferences-v1"

        const val FONT_SIZE_KEY = "font_size"
        const val THEME_KEY = "theme"
    }
}
