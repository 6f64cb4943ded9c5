/*
 * Maps document ids to one display label each, keeping the order in which lines arrive from the
 * DAO.
 */
package com.valtavia.daybook.data

suspend fun LedgerRepository.itemLabelsForDocuments(
        documentIds: List<String>
    ): Map<String, String> {
        val labels = linkedMapOf<String, String>()
        // Duplicate ids are dropped and at most 900 ids go into each query; documents with no
        // usable label get no map entry.
        documentIds.distinct().chunked(900).forEach { batch ->
            dao.linesForDocuments(batch).forEach { line ->
                val label = line.label.trim()
                // Keep the first non-empty label per document, skipping the totals line
                if (
                    label.isNotEmpty() &&
                    label != "합계" &&
                    !labels.containsKey(line.documentId)
                ) {
                    labels[line.documentId] = label
                }
            }
        }
        return labels
    }
