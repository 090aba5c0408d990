/*
 * Revokes learning cloud sync through a new instance and returns its Boolean result.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.sync.LearningCloudSync

internal fun revokeLearningCloudRevoked(model: MainViewModel): Boolean =
    LearningCloudSync(model.applicationContext).revoke()
