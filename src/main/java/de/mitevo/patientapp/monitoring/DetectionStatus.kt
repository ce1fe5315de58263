package de.mitevo.patientapp.monitoring

/** What the camera pipeline currently sees. */
enum class DetectionStatus {
    OFF,         // camera mode off
    ACTIVE,      // a person is seen and a pulse is measured
    LOW_SIGNAL,  // a person is seen, but no pulse is found
    SEARCHING,   // no person in the frame
}
