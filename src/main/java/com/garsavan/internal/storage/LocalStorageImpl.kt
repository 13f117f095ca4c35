package com.garsavan.internal.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

// One DataStore per process for the file: the delegate keeps the single instance.
private val Context.garsavanDataStore: DataStore<Preferences> by preferencesDataStore(name = "garsavan")

/** [LocalStorage] on a Preferences DataStore in the app's files directory. */
internal class LocalStorageImpl(context: Context) : LocalStorage {
    private val dataStore = context.applicationContext.garsavanDataStore

    // Takes one snapshot of the current data. first() ends the collection instead of watching for
    // further changes.
    override suspend fun get(key: String, default: String): String =
        dataStore.data.first()[stringPreferencesKey(key)] ?: default

    override suspend fun put(key: String, value: String) {
        // edit applies the change atomically and suspends until it has been written to disk.
        dataStore.edit { it[stringPreferencesKey(key)] = value }
    }
}
