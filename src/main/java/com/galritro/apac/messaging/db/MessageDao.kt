/*
 * Room data access for the messages table: one LiveData feed of all messages plus blocking lookups
 * and writes, which Room refuses on the main thread because the builder does not allow it.
 */
package com.galritro.apac.messaging.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.galritro.apac.messaging.db.model.Message

@Dao
interface MessageDao {
    /**
     * Higher priority sorts first, so URGENT (2) comes above NORMAL (1), and ties go newest
     * createdAt first.
     */
    @Query("SELECT * FROM messages ORDER BY priority DESC, createdAt DESC")
    fun getMessages(): LiveData<List<Message>>

    @Query("SELECT * FROM messages WHERE id = :id")
    fun findMessage(id: String): Message?

    @Query("SELECT * FROM messages ORDER BY createdAt DESC LIMIT 1")
    fun getLastUpdate(): Message?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg message: Message)

    @Update
    fun update(message: Message)

    @Delete
    fun delete(message: Message)
}
