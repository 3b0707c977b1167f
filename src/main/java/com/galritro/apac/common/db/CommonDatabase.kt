/*
 * Defines a Room database with one table, service_state, keyed by environment and service code
 * together. ServiceStateDao writes single rows and lets callers observe one environment's rows for
 * a list of codes as LiveData. The companion hands out one shared database instance.
 */
package com.galritro.apac.common.db

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

/** Whether the back end has a service enabled for this device, per environment and service code. */
@Entity(tableName = "service_state", primaryKeys = ["environment", "code"])
data class ServiceState(
    val environment: String,
    val code: String,
    val enabled: Boolean
)

@Dao
interface ServiceStateDao {
    /**
     * REPLACE makes insert an upsert, so storing (prod, X, false) after (prod, X, true) leaves one
     * row, now disabled.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(state: ServiceState)

    @Query("SELECT * FROM service_state WHERE environment = :environment AND code IN (:codes)")
    fun observe(environment: String, codes: List<String>): LiveData<List<ServiceState>>
}

/** The library's own database, shared by every app built with it. */
@Database(entities = [ServiceState::class], version = 1, exportSchema = false)
abstract class CommonDatabase : RoomDatabase() {
    abstract fun serviceStateDao(): ServiceStateDao

    companion object {
        @Volatile
        private var instance: CommonDatabase? = null

        /**
         * The volatile field is read without a lock first, and only when it is null does the
         * synchronized block check again and build, so concurrent first callers get one database.
         */
        fun get(context: Context): CommonDatabase =
            instance ?: synchronized(CommonDatabase::class) {
                // Built on the application context, so the shared instance holds no activity
                // alive.
                instance ?: Room.databaseBuilder(context.applicationContext, CommonDatabase::class.java, "commonDB")
                    .build()
                    .also { instance = it }
            }
    }
}
