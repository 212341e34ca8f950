package com.xiaomi.mi_care

/**
 * Callers may pass tokens or profile data here, and none of it is ever printed.
 */
object Essentials {
    // Debug logging is disabled in this build.
    fun printIfDebug(tag: String?, message: String?) {}
}
