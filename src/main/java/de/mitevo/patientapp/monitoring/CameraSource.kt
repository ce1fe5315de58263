package de.mitevo.patientapp.monitoring

/**
 * Two built-in cameras and two external kinds.
 */
enum class CameraSource {
    /** Built-in rear-facing camera */
    BACK,
    /** Built-in front-facing camera */
    FRONT,
    /** External UVC/USB camera */
    EXTERNAL_UVC,
    /** External camera reached by URL */
    EXTERNAL_URL
}
