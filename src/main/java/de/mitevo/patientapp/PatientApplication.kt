/*
 * Sets up the process at launch: debug builds plant a Timber debug tree, then the cached token is
 * loaded before a refresh is started.
 */
package de.mitevo.patientapp

import android.app.Application
import de.mitevo.patientapp.monitoring.TokenProvider
import timber.log.Timber

// ─── Application ──────────────────────────────────────────────────────────────

class PatientApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Release builds plant no tree here, so Timber output, including the startup message, goes
        // nowhere.
        if (BuildConfig.DEBUG) {
            Timber.plant(Timber.DebugTree())
        }
        Timber.i("Patient Application started")
        TokenProvider.loadCached(this)
        TokenProvider.refresh(this)
    }
}
