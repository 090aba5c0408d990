/*
 * Computes similar-scene features for reviewing similar memories through the same
 * SimilarImageShadow call and learning secret; input and image are passed as given, and the result
 * may be null.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.ReviewedCosmeticRegion
import com.melvovan.privatefinance.recognition.android.SimilarImageShadow
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.SimilarSceneFeatures

internal fun reviewSimilarMemoryFeatures(
    model: MainViewModel,
    shadowInput: RecognitionInput?,
    normalizedImage: ByteArray?,
    region: ReviewedCosmeticRegion
): SimilarSceneFeatures? = SimilarImageShadow.features(model.learningSecret, shadowInput, normalizedImage, region)
