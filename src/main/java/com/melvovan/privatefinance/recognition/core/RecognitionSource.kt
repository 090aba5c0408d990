/*
 * Where a recognition input can come from: a notification, a chosen image or an accessibility
 * page.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionSource {
    Notification,
    SelectedImage,
    AccessibilityPage,
}
