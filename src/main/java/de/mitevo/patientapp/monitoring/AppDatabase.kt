package de.mitevo.patientapp.monitoring

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

// ─── Room Database ─────────────────────────────────────────────────────────────

@Database(entities = [VitalSignEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun vitalSignDao(): VitalSignDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // Once built, the volatile INSTANCE is returned without taking the lock; inside it,
            // a caller that waited takes the instance the first one built.
            return INSTANCE ?: synchronized(this) {
                // Application context keeps the process-wide singleton from holding on to an
                // Activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "patient_db")
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
