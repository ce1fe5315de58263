package de.mitevo.patientapp.monitoring

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One queued result ("vitals" or "alert") with the JSON body that is sent to the server. */
@Entity(tableName = "vital_signs")
data class VitalSignEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val type: String,
    val value: Float,
    val extraData: String? = null,
    val isSent: Boolean = false,
)
