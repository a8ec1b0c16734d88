/*
 * Replans alarms through the container's scheduler when a system broadcast arrives, working on a
 * background coroutine, and after boot or an app update also makes sure RescheduleWorker is
 * scheduled.
 */
package sh.wickedly.wakever.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sh.wickedly.wakever.container

/**
 * Replanifică alarmele după evenimente de sistem; după pornire sau după
 * actualizarea aplicației se asigură și de programarea RescheduleWorker.
 */
class SystemEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("SystemEventReceiver", "Herplannen na ${intent.action}")
        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine below can
        // finish its work.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // Runs for every action delivered here, not only boot or update.
                context.container.scheduler.reschedule()
                if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
                    intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
                    RescheduleWorker.ensureScheduled(context)
                }
            } finally {
                // Finishing in finally releases the broadcast even when rescheduling throws.
                pending.finish()
            }
        }
    }
}
