/*
 * Stand-in for the passport sign-in SDK, which is not available here. The staging flag is kept in
 * the private preferences file "XMPassportSettings" under the boolean key "local_staging".
 */
package com.xiaomi.accountsdk.account;

import android.content.Context;

public class XMPassportSettings {
    public static void setLocalStaging(Context context, boolean on) {
        context.getSharedPreferences("XMPassportSettings", Context.MODE_PRIVATE)
                .edit().putBoolean("local_staging", on).apply();
    }
}
