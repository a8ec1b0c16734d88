package sh.wickedly.wakever.model

/**
 * One alarm. [sound] is an [AlarmSound] in its [AlarmSound.encode] form; null = the default
 * sound. An [id] of 0 means not yet saved.
 */
data class Alarm(
    val id: Long = 0L,
    val label: String = "",
    val categoryId: Long? = null,
    val groupId: Long? = null,
    val enabled: Boolean = true,
    val sound: String? = null,
    val profileOverride: ProfileOverride = ProfileOverride(),
    val trigger: AlarmTrigger,
    val skipHolidays: Boolean = false,
    val challenge: DismissChallenge = DismissChallenge.NONE,
    val series: AlarmSeries? = null,
    val extras: AlarmExtras = AlarmExtras(),
)
