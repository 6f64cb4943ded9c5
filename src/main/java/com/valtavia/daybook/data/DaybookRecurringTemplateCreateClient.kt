/*
 * Creates recurring templates through DaybookApi and looks one up by id.
 */
package com.valtavia.daybook.data

import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RecurringTemplate
import com.valtavia.daybook.network.RecurringTemplateInput

internal class DaybookRecurringTemplateCreateClient(private val api: DaybookApi) : RecurringTemplateCreateClient {
    override suspend fun create(input: RecurringTemplateInput): RecurringTemplate = api.createRecurringTemplate(input)

    /**
     * Fetches the full template list and scans it; gives null when no id matches, and the first
     * match if ids repeat.
     */
    override suspend fun find(templateId: String): RecurringTemplate? =
        api.recurringTemplates().find { it.id == templateId }
}
