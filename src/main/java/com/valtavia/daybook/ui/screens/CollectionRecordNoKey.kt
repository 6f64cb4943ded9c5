/*
 * Content-type function that returns null for every CollectionRecord it receives.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CollectionRecord

object CollectionRecordNoKey : (CollectionRecord) -> Any? {
    override fun invoke(it: CollectionRecord): Any? = null
}
