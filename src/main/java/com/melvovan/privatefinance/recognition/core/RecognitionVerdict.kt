/*
 * Lists the four outcomes a recognition can be classified into.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionVerdict {
    Financial,
    NonFinancial,
    Unknown,
    Error,
}
