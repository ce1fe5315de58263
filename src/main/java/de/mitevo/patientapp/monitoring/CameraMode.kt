package de.mitevo.patientapp.monitoring

/** Which camera measurement is active. */
enum class CameraMode {
    OFF,
    RPPG_FACE,   // remote PPG from the face
    PPG_FINGER,  // contact PPG from a fingertip
}
