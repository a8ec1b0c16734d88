package sh.wickedly.wakever.alarm.prepare

import kotlin.time.Instant

/** One preparation of [kind], due [at]. */
data class PrepTask(val kind: PrepKind, val at: Instant)
