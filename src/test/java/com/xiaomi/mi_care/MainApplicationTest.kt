/*
 * Checks that creating the application from the manifest sets up the MiCareAccountManager
 * singleton with the application as its context and makes XiaomiAccountManager available. Both
 * fields are read by reflection by their names, so renaming either field breaks this test.
 */
package com.xiaomi.mi_care

import com.xiaomi.passport.accountmanager.XiaomiAccountManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MainApplicationTest : AppTest() {
    @Test
    fun startSetsUpAccountManagerWithApplicationContext() {
        assertTrue(app is MainApplication)
        val made = MiCareAccountManager::class.java.getDeclaredField("instance")
            .apply { isAccessible = true }.get(null)
        // The getter must return the object that startup stored, not a second instance.
        assertSame(made, accounts)
        val context = MiCareAccountManager::class.java.getDeclaredField("context")
            .apply { isAccessible = true }.get(made)
        assertSame(app, context)
        assertNotNull(XiaomiAccountManager.get(app))
        println("Host created ${app.javaClass.name} from the manifest; it set up $made")
    }
}
