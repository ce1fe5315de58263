package de.mitevo.patientapp

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import de.mitevo.patientapp.monitoring.MonitoringPlugin

// ─── Main Activity ────────────────────────────────────────────────────────────

class MainActivity : BridgeActivity() {

    /**
     * Registers the native monitoring plugin so the web layer can reach it through the Capacitor
     * bridge.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Register the native monitoring plugin before the bridge is built in super.onCreate
        registerPlugin(MonitoringPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
