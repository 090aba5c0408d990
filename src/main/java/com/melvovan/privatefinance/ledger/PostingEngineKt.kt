@file:JvmName("PostingEngineKt")

package com.melvovan.privatefinance.ledger

/**
 * Trims, lowercases and collapses whitespace: "  Cash  Box " becomes "account:cash box".
 */
fun accountKey(name: String) = "account:${name.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")}"
