package sh.wickedly.wakever.model

import kotlinx.serialization.Serializable

/** Whether a day counts as a work day or a day off. */
@Serializable
enum class DayKind {
    WORK,
    OFF,
}
