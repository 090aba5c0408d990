/*
 * Keeps a bounded map per candidate from sample key to confirmed or rejected outcome, with all
 * access guarded by one lock. The record method adds or overwrites a sample, evidence counts
 * positives and negatives, and clear drops a candidate's samples.
 */
package com.melvovan.privatefinance.recognition.core

class TemplateSampleBook(private val samplesPerCandidate: Int = DEFAULT_SAMPLES) {
    companion object {
        const val DEFAULT_SAMPLES: Int = 512
    }

    private val lock = Any()
    /**
     * Inner maps from mutableMapOf keep insertion order, so the first key is the earliest
     * inserted. Overwriting an existing key keeps its original position.
     */
    private val samples = mutableMapOf<String, MutableMap<String, Boolean>>()

    init {
        require(samplesPerCandidate >= 1) { "每个候选的样本上限必须为正" }
    }

    fun record(candidateId: String, sampleKey: String, confirmed: Boolean): Boolean = synchronized(lock) {
        require(candidateId.isNotBlank()) { "候选标识不能为空" }
        require(sampleKey.isNotBlank()) { "样本标识不能为空" }
        val candidateSamples = samples.getOrPut(candidateId) { mutableMapOf() }
        // Returns true only for a key not already present. A repeated key replaces its outcome, so
        // each sample is counted once.
        val firstSeen = sampleKey !in candidateSamples
        candidateSamples[sampleKey] = confirmed
        // With a limit of 2 and keys a and b stored, recording c evicts a, leaving b and c.
        while (candidateSamples.size > samplesPerCandidate) {
            val oldest = candidateSamples.keys.firstOrNull() ?: break
            candidateSamples.remove(oldest)
        }
        firstSeen
    }

    fun evidence(candidateId: String): TemplateEvidence = synchronized(lock) {
        // An unknown candidate yields zero positives and zero negatives.
        val candidateSamples = samples[candidateId].orEmpty()
        TemplateEvidence(
            candidateId = candidateId,
            independentPositives = candidateSamples.values.count { it },
            negatives = candidateSamples.values.count { !it },
        )
    }

    fun clear(candidateId: String) {
        synchronized(lock) {
            samples.remove(candidateId)
        }
    }

    /** 已累积证据的候选标识快照。 */
    fun candidates(): List<String> = synchronized(lock) {
        samples.keys.toList()
    }
}
