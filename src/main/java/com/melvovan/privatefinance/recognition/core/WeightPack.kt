/*
 * Reads map values as strings, yielding null when absent or not strings.
 */
package com.melvovan.privatefinance.recognition.core

private fun Map<*, *>.string(key: String): String? = this[key] as? String
private fun Map<*, *>.optionalString(key: String): String? =
    this[key]?.let { it as? String }
