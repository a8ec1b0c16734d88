package sh.wickedly.wakever.model

import kotlinx.serialization.Serializable

/** A task to solve before the alarm can be dismissed. */
@Serializable
enum class DismissChallenge {
    NONE,
    MATH,
    PHRASE,
    SHAKE,
}
