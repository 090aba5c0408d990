/*
 * Lists four recognition task kinds as plain enum constants without behavior.
 */
package com.melvovan.privatefinance.recognition.core

/**
 * 识别任务种类。
 */
public enum class RecognitionTaskKind {
    Extract,
    Classify,
    Complete,
    Observe,
}
