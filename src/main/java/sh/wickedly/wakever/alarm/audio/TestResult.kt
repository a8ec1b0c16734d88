/*
 * Holds one test's time to sound, its source and fallback use.
 */
package sh.wickedly.wakever.alarm.audio

data class TestResult(val timeToSoundMs: Long?, val source: String?, val usedFallback: Boolean)
