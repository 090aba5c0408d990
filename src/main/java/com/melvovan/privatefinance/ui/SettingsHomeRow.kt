/*
 * Holds one settings home row with its title, route and summary.
 */
package com.melvovan.privatefinance.ui

internal data class SettingsHomeRow(
    val title: String,
    val route: String,
    val summary: String,
)
