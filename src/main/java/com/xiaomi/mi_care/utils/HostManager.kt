package com.xiaomi.mi_care.utils

object HostManager {
    private const val TAG = "HostManager"


    class Parameters {
        /**
         * Cookie 的一些 key
         */
        object Keys {
            /**
             * 放在 cookies 中的 userName key
             */
            const val USER_NAME_COOKIE = "XM_%1\$s_UN"

            /**
             * kefu cookie key parameter "kfs_chat_in_ph"
             */
            const val KEFU_IN_PH = "kfs_chat_in_ph"

            /**
             * kefu slh key parameter
             */
            const val KEFU_IN_SLH = "kfs_chat_in_slh"
            /**
             * service token
             */
            const val SERVICE_TOKEN = "serviceToken"
            /**
             * The kefu token shares the main service token's cookie name and is told apart only by
             * domain.
             */
            const val KEFU_IN_SERVICE_TOKEN = SERVICE_TOKEN
            const val M_USER_ID = "mUserId"
            const val C_USER_ID = "cUserId"

            /**
             * user id
             */
            const val USER_ID = "userId"
        }
    }

}
