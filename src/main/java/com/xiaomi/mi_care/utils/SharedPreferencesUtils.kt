package com.xiaomi.mi_care.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Values live in the private "MiRetail" preferences file. apply() writes asynchronously, so a save
 * returns before reaching disk.
 */
class SharedPreferencesUtils(private val context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("MiRetail", Context.MODE_PRIVATE)

    // Save a String value
    fun saveString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    // Retrieve a String value
    fun getString(key: String, defaultValue: String = ""): String {
        // Falls back to defaultValue when the key is absent or holds null.
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    // Save an Int value
    fun saveInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    // Retrieve an Int value
    fun getInt(key: String, defaultValue: Int = 0): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    // Save a Boolean value
    fun saveBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    // Retrieve a Boolean value
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    // Remove a value by key
    fun remove(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    companion object {
        private var instance: SharedPreferencesUtils? = null

        // Singleton pattern to get a single instance
        fun getInstance(context: Context): SharedPreferencesUtils {
            if (instance == null) {
                instance = SharedPreferencesUtils(context)
            }
            return instance!!
        }
    }
}
