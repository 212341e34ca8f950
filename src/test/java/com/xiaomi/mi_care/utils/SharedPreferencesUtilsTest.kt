/*
 * Checks that SharedPreferencesUtils stores values in the "MiRetail" file and that the instance
 * MiCareAccountManager holds uses the same file. Missing keys give "", 0, false or the given
 * default.
 */
package com.xiaomi.mi_care.utils

import com.xiaomi.mi_care.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedPreferencesUtilsTest : AppTest() {
    @Test
    fun valuesAreSavedReadWithDefaultsAndRemovedInMiRetail() {
        val utils = SharedPreferencesUtils.getInstance(app)
        // This value is written through the account manager's instance and read through the other
        // one, so both must see one file.
        accounts.sharedPreferencesUtils.saveString("name", "Lei")
        utils.saveInt("count", 7)
        utils.saveBoolean("on", true)
        assertEquals("Lei", utils.getString("name"))
        assertEquals(7, prefs.getInt("count", 0))
        assertTrue(utils.getBoolean("on"))
        assertEquals("", utils.getString("absent"))
        assertEquals("x", utils.getString("absent", "x"))
        assertEquals(3, utils.getInt("absent", 3))
        assertTrue(utils.getBoolean("absent", true))
        for (key in listOf("name", "count", "on")) utils.remove(key)
        assertEquals("", utils.getString("name"))
        assertEquals(0, utils.getInt("count"))
        assertFalse(utils.getBoolean("on"))
    }
}
