package com.melvovan.privatefinance.ui

import androidx.compose.ui.graphics.Color

/**
 * The backdrop chosen on the lock screen and in settings. A null solidColor draws the wallpaper;
 * a null dark flag follows the system's dark mode.
 */
enum class AtmospherePreset(val id: String, val label: String, val solidColor: Color?, private val dark: Boolean?) {
    Silk(id = "silk", label = "丝绸", solidColor = null, dark = false),
    Paper(id = "paper", label = "素纸", solidColor = Color(0xFFF7F4EE), dark = false),
    Night(id = "night", label = "夜墨", solidColor = Color(0xFF14171C), dark = true),
    System(id = "system", label = "跟随系统", solidColor = null, dark = null);

    fun useDarkTheme(systemDark: Boolean): Boolean = dark ?: systemDark

    companion object {
        const val SETTINGS_KEY = "atmosphere_preset"

        fun fromId(id: String?): AtmospherePreset = entries.firstOrNull { it.id == id } ?: Silk
    }
}
