/*
 * Keeps registered firing hooks and passes each fire, snooze or dismiss event to every hook in
 * registration order, one after another, through one shared loop that bounds each call by a
 * timeout.
 */
package sh.wickedly.wakever.alarm.hooks

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull
import sh.wickedly.wakever.alarm.AlarmFiringHook
import sh.wickedly.wakever.model.Occurrence

class AlarmHooks {

  /**
   * Copy-on-write lets register run while a loop walks its own snapshot of the list.
   */
  private val hooks = CopyOnWriteArrayList<AlarmFiringHook>()

  fun register(hook: AlarmFiringHook) {
    hooks.add(hook)
  }

  suspend fun onFire(occurrence: Occurrence) = each { hook -> hook.onFire(occurrence) }

  suspend fun onSnooze(occurrence: Occurrence) = each { hook -> hook.onSnooze(occurrence) }

  suspend fun onDismiss(occurrence: Occurrence) = each { hook -> hook.onDismiss(occurrence) }

  /**
   * Roept elke hook aan met een time-out van 5 seconden via [withTimeoutOrNull].
   * Time-outs en fouten worden gelogd en houden de overige hooks niet tegen.
   */
  private suspend fun each(block: suspend (AlarmFiringHook) -> Unit) {
    for (hook in hooks) {
      try {
        // The block returns Unit, so null here means only that the timeout ran out.
        val ok = withTimeoutOrNull(5.seconds) { block(hook) }
        if (ok == null) Log.w(TAG, "Hook ${hook.name} time-out")
      } catch (e: Exception) {
        Log.e(TAG, "Hook ${hook.name} faalde", e)
      }
    }
  }

  private companion object {
    const val TAG = "AlarmHooks"
  }
}
