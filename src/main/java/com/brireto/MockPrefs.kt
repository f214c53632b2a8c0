/*
 * Keeps preferences in memory so code that needs SharedPreferences can run without storage. Reads
 * go straight to one map. Writes are staged in the single editor returned by every edit call and
 * copied into that map on commit or apply. Change listeners are accepted and ignored, so no one is
 * notified of writes.
 */
package com.brireto

import android.content.SharedPreferences

class MockPrefs : SharedPreferences {

    private val prefsMap = mutableMapOf<String, Any?>()
    /**
     * One editor is shared, so values staged by separate edit() callers mix until one of them
     * commits.
     */
    private val editor = MockEditor()

    /**
     * Safe casts make a value of another type read as the default: after putInt("a", 1) and a
     * commit, getLong("a", 5) returns 5.
     */
    override fun getInt(key: String, defValue: Int): Int = prefsMap[key] as? Int ?: defValue

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = prefsMap[key] as? Boolean ?: defValue

    override fun contains(key: String?) = prefsMap.containsKey(key)

    override fun getAll(): Map<String, *> {
        val copy = mutableMapOf<String, Any?>()
        prefsMap.keys.forEach {
            copy[it] = prefsMap[it]
        }
        return copy
    }

    override fun edit(): SharedPreferences.Editor = editor

    override fun getLong(key: String, defValue: Long) = prefsMap[key] as? Long ?: defValue

    override fun getFloat(key: String, defValue: Float) = prefsMap[key] as? Float ?: defValue

    /**
     * Falls back to an empty set when there is neither a stored set nor a default, so this never
     * returns null.
     */
    override fun getStringSet(key: String, defValues: MutableSet<String>?) = prefsMap[key] as? MutableSet<String> ?: defValues
    ?: mutableSetOf()

    override fun getString(key: String, defValue: String?) = prefsMap[key] as? String ?: defValue

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        // no-op
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        // no-op
    }

    private inner class MockEditor : SharedPreferences.Editor {
        private val editorMap = mutableMapOf<String, Any?>()

        /**
         * clear and remove change the stored map at once, without waiting for commit or apply.
         */
        override fun clear(): SharedPreferences.Editor {
            prefsMap.clear()
            editorMap.clear()
            return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            editorMap[key] = value
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            editorMap[key] = value
            return this
        }

        override fun remove(key: String): SharedPreferences.Editor {
            prefsMap.remove(key)
            editorMap.remove(key)
            return this
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            editorMap[key] = value
            return this
        }

        override fun putStringSet(key: String, value: MutableSet<String>?): SharedPreferences.Editor {
            editorMap[key] = value
            return this
        }

        /**
         * Unlike apply, commit keeps the staged map, so those values are copied again on each
         * later commit or apply.
         */
        override fun commit(): Boolean {
            commitEditedChanges()
            return true
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            editorMap[key] = value
            return this
        }

        override fun apply() {
            commitEditedChanges()
            editorMap.clear()
        }

        private fun commitEditedChanges() {
            editorMap.keys.forEach {
                prefsMap[it] = editorMap[it]
            }
        }

        /**
         * A null value is stored under the key, so contains returns true while getString returns
         * the default.
         */
        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            editorMap[key] = value
            return this
        }
    }
}
