package de.mitevo.patientapp.monitoring

/** One decoded board indicator. */
data class BoardDetection(
    val serial: String,      // "a".."z" (== code as a lowercase letter)
    val code: Int,           // pulse count 1..26
    val cx: Float,
    val cy: Float,
    val confidence: Float,
)
