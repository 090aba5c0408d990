/*
 * Lists four kinds of capability a template may have.
 */
package com.melvovan.privatefinance.recognition.core

enum class TemplateCapability {
    CategoryMapping,
    TransactionParsing,
    AccountMapping,
    NonFinancialScreening,
}
