package sh.wickedly.wakever.ui.reliability

import android.content.Intent

/**
 * One probe of a setting; only critical ones decide ReliabilityReport.allCriticalOk.
 */
data class Check(
    val id: String,
    val ok: Boolean,
    val critical: Boolean,
    /** Deep-link settings intent for the exact page to fix it; null = none available. */
    val fix: Intent?,
)
