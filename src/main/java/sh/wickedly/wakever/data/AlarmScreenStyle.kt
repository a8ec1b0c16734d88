package sh.wickedly.wakever.data

import kotlinx.serialization.Serializable

/** How the ringing screen looks. */
@Serializable
enum class AlarmScreenStyle {
    DAWN,
    NIGHT,
    TASK,
    OVERVIEW,
}
