package com.melvovan.privatefinance.notify

class NotificationEventRevisions {
    private data class Current(val digest: String, val stamp: NotificationEventStamp)

    private val seen = HashMap<String, Current>()
    private val lastGeneration = HashMap<String, Long>()

    // A new generation starts whenever systemKey is not tracked; a changed digest bumps the revision.
    @Synchronized
    fun revisionOf(systemKey: String, digest: String): NotificationEventStamp {
        val current = seen[systemKey]
        val stamp = when {
            current == null -> {
                // forget() clears only seen, so a re-tracked key gets the next generation, e.g.
                // "k#1", then "k#2" with revision back to 1.
                val generation = (lastGeneration[systemKey] ?: 0L) + 1L
                lastGeneration[systemKey] = generation
                NotificationEventStamp("$systemKey#$generation", 1L)
            }
            // An unchanged digest returns the same stamp, so repeated posts don't bump the
            // revision.
            current.digest == digest -> current.stamp
            else -> current.stamp.copy(revision = current.stamp.revision + 1L)
        }
        seen[systemKey] = Current(digest, stamp)
        return stamp
    }

    @Synchronized
    fun forget(systemKey: String) {
        seen.remove(systemKey)
    }

    // Side-effect-free lookup of the current stamp; null when systemKey is not tracked.
    @Synchronized
    fun peek(systemKey: String): NotificationEventStamp? = seen[systemKey]?.stamp
}
