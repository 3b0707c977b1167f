/*
 * MessageRepo reads and writes messages through the messaging DAO, and reports the last-update
 * date. Reads hand back either LiveData or a direct query result. Writes run on a new background
 * thread each time, so the order between separate write calls is not fixed. The remote-received
 * path looks the message up in an AsyncTask and then sends its update through the same threaded
 * update.
 */
package com.galritro.apac.messaging.repo

import android.content.Context
import android.os.AsyncTask
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.service.observeIsServiceEnabled
import com.galritro.apac.messaging.db.MSGdb
import com.galritro.apac.messaging.db.MessageDao
import com.galritro.apac.messaging.db.model.Message
import kotlin.concurrent.thread
import org.joda.time.DateTime
import timber.log.Timber

/**
 * Repository to access the Messaging Database.
 */
class MessageRepo(val context: Context) {

    private var commonDB : CommonDatabase = CommonDatabase.get(context)
    private var utils : Utils = Utils(context)
    private var messageDao: MessageDao
    private var allMessages: LiveData<List<Message>> = MutableLiveData()

    /**
     * If getDatabase returns null, construction throws and no repo exists.
     */
    init { val db = MSGdb.getDatabase(context)?: throw NullPointerException()
            messageDao = db.messageDao() }


    fun getLastUpdateDate() : String{

        val lm = messageDao.getLastUpdate()
        // With no message found, the fallback is thirty days before now as a Joda ISO string,
        // which differs in format from the region-formatted branch.
        val dateString = if (lm != null)
            com.galritro.apac.common.time.Utils.longToShortDateMediumTimeString( lm.createdAt,  TNUserManager.getRegion(context))
        else
            DateTime.now().minusDays(30).toString()

        Timber.i("Last date for manifest is $dateString")
        return dateString
    }

    fun getMessages(): LiveData<List<Message>> {
        // Each call replaces the stored LiveData with a fresh DAO query.
        allMessages = messageDao.getMessages()
        return allMessages
    }

    fun updateMessage(msg: Message) {
        thread {
            messageDao.update(msg)
        }
    }

     fun markAsRead(msg :Message){
         msg.read =  Message.IsREAD.READ
        updateMessage(msg)
    }


    fun markAsRead(id : String) {
        // The lookup runs on this thread, and the update then starts a second thread, so an
        // unknown id changes nothing.
        thread {
             val msg = messageDao.findMessage(id)
            msg?.let { markAsRead(it) }
        }
    }

    fun insertMesssage(msg: Message) {
        thread { messageDao.insert(msg) }
    }


    companion object {

        class MarkAsReceived(
            private val messageRepo: MessageRepo
        ) : AsyncTask<String, Void, Message>() {

            override fun doInBackground(vararg id: String?): Message? {
                // Only the first id is used, and a null id throws.
                return messageRepo.messageDao.findMessage(id[0]!!)
            }

            override fun onPostExecute(msg: Message?) {
                super.onPostExecute(msg)
                //Set the status of the message to "Sent"

                msg?.let {
                    // This runs on the main thread once the lookup is done, and the write still
                    // goes to a background thread.
                    it.status = Message.STATUS.SENT
                    messageRepo.updateMessage(it)
                    Timber.i("The acknowledged message is ${it.subject}")
                }
                Timber.i("Updated acknowledged message ${msg?.subject}")

            }
        }
    }

    /**
     * Function to mark the Message status as "SENT" instead of "RECEIVED"
     */

    fun markAsRemoteReceived(id: String) {
        MarkAsReceived(this).execute(id)
    }


    fun observeIsServiceEnabled(lifecycleOwner: LifecycleOwner, serviceCode: String, disabledAction: () -> Unit) {
        val country = utils.environment()
        observeIsServiceEnabled(
                lifecycleOwner, commonDB,
                country, serviceCode,
                null, {}, { disabledAction.invoke() })
    }


    /**
     * This query runs on the caller's thread.
     */
    fun getMessage(id: String): Message? {
        return messageDao.findMessage(id)
    }



}
