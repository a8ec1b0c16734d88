package sh.wickedly.wakever.alarm

/** Judges whether an expected alarm has rung, may still ring, or was missed. */
object MissedAlarm {
    enum class Verdict { NONE, WAITING, MISSED }

    /** Time after the expected moment within which the ring may still come. */
    const val GRACE_MS = 180_000L

    /** A ring this much before the expected moment still counts for it. */
    const val EARLY_MS = 60_000L

    /**
     * NONE when the log shows a ring at or after [expectedAtMs] (less [EARLY_MS]); otherwise
     * WAITING until [GRACE_MS] after it, then MISSED.
     */
    fun verdict(expectedAtMs: Long, nowMs: Long, lastFiredAtMs: Long?): Verdict = when {
        lastFiredAtMs != null && lastFiredAtMs >= expectedAtMs - EARLY_MS -> Verdict.NONE
        nowMs < expectedAtMs + GRACE_MS -> Verdict.WAITING
        else -> Verdict.MISSED
    }
}
