@file:JvmName("WakeverAppKt")

package sh.wickedly.wakever

import android.content.Context

/** Resolve the process-wide [AppContainer] from any [Context]. */
val Context.container: AppContainer
    get() = (applicationContext as WakeverApp).container
