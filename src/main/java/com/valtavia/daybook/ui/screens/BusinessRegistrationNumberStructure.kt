/*
 * Enumerates the fixed structure categories for a business registration number; the constants
 * carry no fields or methods.
 */
package com.valtavia.daybook.ui.screens

enum class BusinessRegistrationNumberStructure { 
    /**
     * INCOMPLETE and UNKNOWN sit at either end of the list, around the nine named categories.
     */
    INCOMPLETE, 
    INDIVIDUAL_TAXABLE, 
    INDIVIDUAL_EXEMPT,
    NON_CORPORATE_OR_MULTI_LEVEL,
    RELIGIOUS_ORGANIZATION,
    FOR_PROFIT_CORPORATION_HEAD,
    FOR_PROFIT_CORPORATION_BRANCH,
    NON_PROFIT_CORPORATION,
    GOVERNMENT_OR_LOCAL_AUTHORITY,
    FOREIGN_CORPORATION,
    UNKNOWN
}
