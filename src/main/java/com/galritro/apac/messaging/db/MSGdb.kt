/*
 * Room database over the Message entity, kept as a lazily built process-wide singleton.
 * getDatabase builds it on first call with double-checked locking on the volatile instance and
 * returns the same object afterwards, while destroyDatabase lets a later call build it anew.
 */
package com.galritro.apac.messaging.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import com.galritro.apac.messaging.db.model.Message

@Database(entities = [Message::class], version = 4, exportSchema = false)
abstract class MSGdb : RoomDatabase() {
    abstract fun messageDao(): MessageDao

    companion object {
        @Volatile
        private var instance: MSGdb? = null
        private val maintainDb = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                deleteOldData()
            }
        }
        private fun deleteOldData() {
        }
        fun getDatabase(context: Context): MSGdb? {
            if (instance == null) {
                // Building runs under the class lock, once: a caller that waited finds it built.
                synchronized(MSGdb::class) {
                    if (instance != null) return instance
                    // The application context is used so the long-lived singleton never holds on
                    // to whatever Activity or Service called first.
                    val builder = Room.databaseBuilder(
                        context.applicationContext,
                        MSGdb::class.java, "msgDB"
                    )
                    // With no migrations supplied, a change of the version number drops and
                    // recreates the tables, discarding stored messages.
                    instance = builder
                        .fallbackToDestructiveMigration()
                        .build()
                }
            }
            return instance
        }
        fun destroyDatabase() {
            // Only the reference is cleared, so the next getDatabase call builds a fresh instance.
            instance = null
        }
    }
}
