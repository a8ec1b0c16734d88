/*
 * Bundles one run's checks; only critical failures make allCriticalOk false.
 */
package sh.wickedly.wakever.ui.reliability

data class ReliabilityReport(val checks: List<Check>) {
    val allCriticalOk: Boolean get() = checks.all { !it.critical || it.ok }
}
