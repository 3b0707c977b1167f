/*
 * Holds the draft of the message being composed and wraps `MessageRepo` for listing, marking as
 * read and saving messages. The compose fragment pushes the subject and body as the user types.
 * `sendMessage` checks both are non-blank, builds a `Message` with a random UUID and the current
 * time, broadcasts it in-process and then inserts it. Reply state is set through `setIsReply`
 * before sending and cleared only after a send that passes validation.
 */
package com.galritro.apac.messaging.ui.viewModel

import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.galritro.apac.messaging.R
import com.galritro.apac.messaging.db.model.Message
import com.galritro.apac.messaging.repo.MessageRepo
import com.galritro.apac.messaging.util.MsgConstants

import java.util.UUID

import org.joda.time.DateTime

import timber.log.Timber

class VmMsg(val app: Application): AndroidViewModel(app) {

    private val mMessageRepo: MessageRepo = MessageRepo(app)
    private var mMessages: LiveData<List<Message>> = MutableLiveData()
    private var mCurrentSubject: String = ""
    private var mCurrentMsg: String = ""
    private val mContext: Application = app

    //the selected message that requires actions
    var selectedMessage: Message? = null
    private var mCurrentMessageParent: String? = null
    private var isReply: Boolean = false

    fun getMessages(): LiveData<List<Message>> {
        // Each call swaps in a new `LiveData` from the repo, so callers must observe the returned
        // object.
        mMessages = mMessageRepo.getMessages()
        return mMessages
    }

    //Only UNREAD messages are broadcast and marked as read
    fun markAsRead(msg: Message) {
        // Messages that are already read cause neither a broadcast nor a database write.
        if(msg.read == Message.IsREAD.UNREAD) {
            broadcastMessage(msg, MsgConstants.TYPE_READ)
            mMessageRepo.markAsRead(msg)
        }
    }

    fun updateCurrentSubject(str: String) {
        mCurrentSubject = str
    }

    fun updateCurrentMessage(str: String) {
        mCurrentMsg = str
    }

    fun sendMessage() {
        if(currentMessageValid()) {
            val msgUUID: String = UUID.randomUUID().toString()
            val now = DateTime.now()
            // A new message is created with no parent, status UNSENT, priority NORMAL and marked
            // READ.
            val message = Message(msgUUID, mCurrentSubject, mCurrentMsg, now.millis, null, Message.STATUS.UNSENT, Message.PRIORITY.NORMAL, Message.IsREAD.READ)
            Timber.e(DateTime.now().toString())
            if(isReply)
                // The parent id is read from `selectedMessage` at send time, so it is null if that
                // was cleared after `setIsReply(true)`.
                message.parent = selectedMessage?.id

            // The broadcast goes out before the insert, so receivers get the message before it is
            // stored.
            broadcastMessage(message, MsgConstants.TYPE_NEW)
            mMessageRepo.insertMesssage(message)

            // Reached only when validation passes, so a rejected send keeps the reply state for
            // the next attempt.
            isReply = false

        }
    }

    fun currentMessageValid(): Boolean {
        return (mCurrentSubject.trim().isNotEmpty() && mCurrentMsg.trim().isNotEmpty())
    }

    /**
     * Appends both error strings with no separator when subject and body are both blank, and
     * returns an empty string when the draft is valid.
     */
    fun getValidationError() : String {
        var result = ""
        if (mCurrentSubject.trim().isEmpty())
            result += mContext.getString(R.string.invalid_message_subject)

        if (mCurrentMsg.trim().isEmpty())
            result += mContext.getString(R.string.invalid_message_message)
        return result
    }

    fun setIsReply(b: Boolean) {
        isReply = b
    }

    fun setCurrentParent(parentId: String?) {
        mCurrentMessageParent = parentId
    }

    private fun broadcastMessage(msg: Message, type: String) {
        val intent = Intent(MsgConstants.INTENT_MSG_EVENT)
        intent.putExtra(MsgConstants.INTENT_TYPE, type)
        intent.putExtra(MsgConstants.EXTRA_MESSAGE, msg)
        // `LocalBroadcastManager` delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
    }

    fun observeIsServiceEnabled(lifecycleOwner: LifecycleOwner, serviceCode: String, disabledAction: () -> Unit){
        mMessageRepo.observeIsServiceEnabled(lifecycleOwner, serviceCode, disabledAction)

    }

}
