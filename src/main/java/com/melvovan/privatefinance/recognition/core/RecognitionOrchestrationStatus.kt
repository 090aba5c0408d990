/*
 * Lists the four outcomes an orchestration result can report.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionOrchestrationStatus { PendingReview, Partial, Ignored, Failed }
