/*
 * Converts captured accessibility node snapshots into a RecognitionInput marked as an
 * accessibility page. Both functions trim each node's text, join the texts with newlines, trim the
 * result and cut it to 4096 characters. toRecognitionInput takes the source identity from a
 * template, while toHandTestInput takes it from the caller.
 */
package com.melvovan.privatefinance.recognition.core

object AccessibilityInputAdapter {

    fun toRecognitionInput(
        nodes: List<AccessibilityNodeSnapshot>,
        packageName: String,
        template: AccessibilityTemplate,
        capturedAt: Long,
        id: String = "a11y-${template.id}",
        revision: Long = 1L,
    ): RecognitionInput {
        // Blank nodes still leave empty lines between other nodes, because the outer trim only
        // strips the two ends; a joined text of 5000 characters keeps only its first 4096.
        val structuredText = nodes
            .joinToString(separator = "\n") { it.text.trim() }
            .trim()
            .take(4096)
        // sourceId falls back to the passed packageName only when the template's package name is
        // blank.
        return RecognitionInput(
            id = id,
            revision = revision,
            source = RecognitionSource.AccessibilityPage,
            capturedAt = capturedAt,
            structuredText = structuredText,
            sourceId = template.packageName.ifBlank { packageName },
            sourceVersion = template.versionCode.toString(),
        )
    }

    fun toHandTestInput(
        nodes: List<AccessibilityNodeSnapshot>,
        packageName: String,
        capturedAt: Long,
        sourceVersion: String,
        id: String = "a11y-hand-test",
        revision: Long = 1L,
    ): RecognitionInput {
        // A packageName outside 1..255 characters throws IllegalArgumentException;
        // toRecognitionInput performs no such check.
        require(packageName.length in 1..255)
        val structuredText = nodes
            .joinToString(separator = "\n") { it.text.trim() }
            .trim()
            .take(4096)
        return RecognitionInput(
            id = id,
            revision = revision,
            source = RecognitionSource.AccessibilityPage,
            capturedAt = capturedAt,
            structuredText = structuredText,
            sourceId = packageName,
            sourceVersion = sourceVersion,
        )
    }
}
