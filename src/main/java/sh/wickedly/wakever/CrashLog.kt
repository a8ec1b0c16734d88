package sh.wickedly.wakever

import android.content.Context
import android.os.Build

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * Installs a default uncaught-exception handler that writes the stack trace to one file,
 * then delegates to the previous handler so the normal crash behavior is unchanged.
 * Uses device-protected storage, so a crash before first unlock is still captured.
 */
object CrashLog {

    fun install(context: Context) {
        // Captured before replacing the handler. Losing it would skip the platform's normal crash
        // handling.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
                // writeText overwrites the file, so only the most recent crash is kept.
                file(context).writeText(
                    "Wakever 0.5.1.0 · Android ${Build.VERSION.RELEASE} " +
                        "· ${Build.MANUFACTURER} ${Build.MODEL}\n" +
                        "${Date()}\nthread: ${thread.name}\n\n$trace",
                )
            }
            // With no previous handler, nothing further runs here.
            previous?.uncaughtException(thread, error)
        }
    }

    private fun file(context: Context): File = File(
        context.createDeviceProtectedStorageContext().filesDir,
        "last_crash.txt",
    )

    /** The last crash report, or null when none was recorded. */
    fun read(context: Context): String? = file(context).takeIf { it.exists() }?.readText()

    fun clear(context: Context) {
        // The boolean result is ignored, so clearing when no report exists is harmless.
        file(context).delete()
    }
}
