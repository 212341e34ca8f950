/*
 * Holds cookie domains and key names; MAIN_SITE_1 and WEB_COOKIE_DOMAIN share one value, while
 * KEFU_SITE carries a leading dot.
 */
package com.xiaomi.mi_care.utils

class Constants {
    object Cookie{
        const val WEB_COOKIE_DOMAIN = "mi.com"
        const val MAIN_SITE_2 = "xiaomi.com"
        val MAIN_SITE_1 = "mi.com"
        const val APP_LOCAL = "in"
        const val KEFU_SITE = ".mi.com"
    }

    object Keys {
        const val kefuSid = "kfs_chat_in"
    }
}
