/*
 * Names three surface fill kinds: solid, translucent, and a fallback.
 */
package com.melvovan.privatefinance.ui

enum class SurfaceFillKind {
    Solid,
    Translucent,
    Fallback,
}
