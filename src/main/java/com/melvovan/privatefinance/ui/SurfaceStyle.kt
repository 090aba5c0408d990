/*
 * Maps stored surface-style ids to styles and labels, with their settings key.
 */
package com.melvovan.privatefinance.ui

enum class SurfaceStyle(val id: String, val label: String) {
    Solid(id = "solid", label = "统一实色"),
    Translucent(id = "translucent", label = "统一半透明"),
    FeatureTranslucent(id = "feature", label = "仅重点卡片半透明");

    companion object {
        const val SETTINGS_KEY = "surface_style"

        /**
         * A null or unknown id falls back to Solid.
         */
        fun fromId(id: String?): SurfaceStyle = entries.firstOrNull { it.id == id } ?: Solid
    }
}
