/*
 * Takes one repository snapshot for the chosen range and hands it to the CSV, PDF or XLSX writer,
 * returning that writer's Uri.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import android.net.Uri
import com.valtavia.daybook.data.LedgerCsv
import com.valtavia.daybook.data.LedgerPdf
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerXlsx
import kotlin.jvm.internal.Ref

/** 선택한 구간과 형식으로 공유용 산출물 파일을 만들고, 그 Uri를 stagedUri에도 기록한다. */
internal suspend fun writeLedgerExportUri(
    repo: LedgerRepository,
    selectedFrom: String,
    selectedTo: String,
    selectedFormat: LedgerExportFormat,
    context: Context,
    stagedUri: Ref.ObjectRef<Uri?>,
): Uri {
    val snapshot = repo.exportSnapshot(selectedFrom, selectedTo)
    // The Uri from whichever writer runs is stored in stagedUri before it is returned, and nothing
    // is stored if the writer throws.
    return when (selectedFormat) {
        LedgerExportFormat.CSV -> LedgerCsv.writeShareFile(context, snapshot)
        LedgerExportFormat.PDF -> LedgerPdf.writeShareFile(context, snapshot)
        LedgerExportFormat.XLSX -> LedgerXlsx.writeShareFile(context, snapshot)
    }.also { stagedUri.element = it }
}
