/*
 * Accepts a vision-model result as a candidate only if its verdict stays Unknown, it fills some
 * field, and each evidence span matches the structured text.
 */
package com.melvovan.privatefinance.recognition.core

object VisionModelCandidateVerifier : LocalModelEvidenceVerifier {
    override fun verify(input: RecognitionInput, result: RecognitionResult): Boolean {
        if (result.stage != RecognitionStage.VisionModel || result.verdict != RecognitionVerdict.Unknown) return false
        // An all-default fields object has nothing to verify.
        if (result.fields == RecognitionFields()) return false
        // Unlike the text verifier, empty evidence passes here.
        return result.evidence.all { evidence ->
            evidence.imageBox == null &&
                evidence.text.isNotBlank() &&
                evidence.start >= 0 &&
                evidence.endExclusive > evidence.start &&
                evidence.endExclusive <= input.structuredText.length &&
                input.structuredText.substring(evidence.start, evidence.endExclusive) == evidence.text
        }
    }
}
