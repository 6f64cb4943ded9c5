/*
 * A suspending contract for creating recurring templates and looking one up by its id.
 */
package com.valtavia.daybook.data

import com.valtavia.daybook.network.RecurringTemplate
import com.valtavia.daybook.network.RecurringTemplateInput
import org.json.JSONException

interface RecurringTemplateCreateClient {
    suspend fun create(input: RecurringTemplateInput): RecurringTemplate

    /**
     * The result can be null, and the annotation declares JSONException for Java callers.
     */
    @Throws(JSONException::class)
    suspend fun find(templateId: String): RecurringTemplate?
}
