/*
 * Progress stages a vision run reports through interpretWithStatus's onStage callback.
 */
package com.melvovan.privatefinance.recognition.core

enum class LocalVisionRunStage { ReadingInput, NativeInvoked, CandidateProduced, CandidateRejected }
