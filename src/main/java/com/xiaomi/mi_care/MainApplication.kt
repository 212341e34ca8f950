/*
 * Creates the account manager singleton once, when the application process starts.
 */
package com.xiaomi.mi_care

import android.app.Application

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        //init passport
        MiCareAccountManager.getInstance(this)
    }
}
