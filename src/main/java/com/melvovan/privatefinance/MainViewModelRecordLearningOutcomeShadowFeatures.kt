/*
 * Derives similar-scene features for recording a learning outcome by calling SimilarImageShadow
 * with the view model's learning secret; input and image may be null, and so may the result.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.ReviewedCosmeticRegion
import com.melvovan.privatefinance.recognition.android.SimilarImageShadow
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.SimilarSceneFeatures

internal fun recordLearningOutcomeShadowFeatures(
    model: MainViewModel,
    shadowInput: RecognitionInput?,
    normalizedImage: ByteArray?,
    region: ReviewedCosmeticRegion
): SimilarSceneFeatures? = SimilarImageShadow.features(model.learningSecret, shadowInput, normalizedImage, region)
