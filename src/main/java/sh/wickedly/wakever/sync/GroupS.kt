package sh.wickedly.wakever.sync

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/** Serialized alarm group; disabledUntil defaults to null, so bodies without it still decode. */
@Serializable
data class GroupS(
    val name: String,
    val enabled: Boolean,
    val disabledUntil: LocalDate? = null,
)
