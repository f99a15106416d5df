package dev.rallavia.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore for this file name, whichever Context reads it.
 */
internal val Context.rallaViaDataStore: DataStore<Preferences> by preferencesDataStore(name = "rallavia_settings")
