package sh.wickedly.wakever.alarm

/**
 * Volume ramp curve, free of Android dependencies.
 */
object VolumeCurve {
    /** Lowest gain of the ramp, so it never starts at silence. */
    const val DEFAULT_FLOOR = 0.05f

    /**
     * Gain for a ramp at [progress] in 0..1: rises quadratically from [floor]
     * to 1. Both inputs are clamped to 0..1.
     */
    fun gain(progress: Float, floor: Float = DEFAULT_FLOOR): Float {
        val base = floor.coerceIn(0f, 1f)
        val p = progress.coerceIn(0f, 1f)
        // With floor 0.05 and progress 0.5 this gives 0.05 + 0.95 × 0.25 = 0.2875. Progress 1
        // gives 1.
        return (base + (1f - base) * p * p)
    }
}
