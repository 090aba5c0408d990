package com.melvovan.privatefinance

import com.melvovan.privatefinance.sync.LearningCloudSync

/**
 * A new LearningCloudSync is built on each call to queue the snapshot bytes.
 */
internal fun MainViewModel.syncLearningCloud(snapshot: ByteArray) = LearningCloudSync(applicationContext).queue(snapshot)
