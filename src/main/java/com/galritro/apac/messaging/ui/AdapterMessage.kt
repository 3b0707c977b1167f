/*
 * Shows a list of messages in a RecyclerView. The adapter holds the current list and creates a
 * holder per row from item_message. It hands each holder its message, the click listener and the
 * user's region. Each holder fills in the subject, body and date, then picks an icon and three
 * background drawables from the message's read flag and status. The list starts empty until
 * setMessages supplies data, and taps on a row go to the listener passed in the constructor.
 */
package com.galritro.apac.messaging.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.messaging.getRouteToMessageBody
import com.galritro.apac.common.time.Utils
import com.galritro.apac.messaging.R
import com.galritro.apac.messaging.db.model.Message

class AdapterMessage(val context: Context, private val listener: OnMessageItemClickListener) : RecyclerView.Adapter<AdapterMessage.MessageViewHolder>() {

    /**
     * Keys passed to getBgSelector to choose which of the three row backgrounds is wanted.
     */
    companion object {
        private const val BACKGROUND_SELECTOR_ICON = "icon"
        private const val BACKGROUND_SELECTOR_DATE = "date"
        private const val BACKGROUND_SELECTOR_MESSAGE = "msg"
    }

    private var region = ""
    private var mMessages: ArrayList<Message> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // The region is read here rather than in the constructor and is refreshed each time a
        // holder is created or bound, so every bound row formats its date with the latest region.
        region = TNUserManager.getRegion(context)
        val v: View = LayoutInflater.from(context).inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mMessages.size
    }

    /**
     * Keeps the passed list itself rather than a copy, and notifyDataSetChanged rebinds every
     * visible row. An empty list shows no rows.
     */
    fun setMessages(messages: ArrayList<Message>) {
        this.mMessages = messages
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        region = TNUserManager.getRegion(context)
        holder.bind(mMessages[position], listener, region)
    }

    class MessageViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val subject: TextView = view.findViewById(R.id.txt_msg_item_subject)
        val body: TextView = view.findViewById(R.id.txt_msg_item_body)
        val date: TextView = view.findViewById(R.id.txt_msg_item_date)
        val msgBackground: View = view.findViewById(R.id.view_msg_item_txt_bg)
        val dateBackground: View = view.findViewById(R.id.msg_item_date_bg)
        val icon: ImageView = view.findViewById(R.id.img_msg_item_icon)

        fun bind(msg: Message, listener: OnMessageItemClickListener, region: String) {
            this.subject.text = msg.subject
            // ROUTE_TO messages have their stored body turned into display text by
            // getRouteToMessageBody; every other type shows the body as stored.
            this.body.text = if (msg.type == MessagingType.ROUTE_TO) getRouteToMessageBody(view.context, msg.body) else msg.body
            this.date.text = Utils.longToShortDateMediumTimeString(msg.createdAt, region)
            this.icon.setImageResource(getMsgIcon(msg))

            getBgSelector(msg, BACKGROUND_SELECTOR_ICON)?.let { this.icon.setBackgroundResource(it) }
            getBgSelector(msg, BACKGROUND_SELECTOR_MESSAGE)?.let { this.msgBackground.setBackgroundResource(it) }
            getBgSelector(msg, BACKGROUND_SELECTOR_DATE)?.let { this.dateBackground.setBackgroundResource(it) }
            // The click listener is replaced on every bind, so a recycled row always reports the
            // message it currently shows.
            view.setOnClickListener { listener.onMessageClick(msg) }
        }

        /**
         * Unread wins over status, so an unread outgoing message still shows icon_new. For read
         * messages, INCOMING gives icon_recieved, UNSENT gives icon_sending and any other status
         * falls to icon_sent.
         */
        private fun getMsgIcon(msg: Message): Int {
            return if (msg.read == Message.IsREAD.UNREAD)
                R.drawable.icon_new
            else {
                if (msg.status == Message.STATUS.INCOMING)
                    R.drawable.icon_recieved
                else
                    if (msg.status == Message.STATUS.UNSENT)
                        R.drawable.icon_sending
                    else
                        R.drawable.icon_sent
            }
        }

        /**
         * Gives the normal selector for unread messages and the inverse one for read messages in
         * each area. An unknown key gives null, which bind skips, leaving that view's background
         * unchanged. All three keys match, so each bind resets every background on a reused
         * holder.
         */
        private fun getBgSelector(msg: Message, type: String): Int? {
            return when (type) {
                BACKGROUND_SELECTOR_DATE ->
                {
                   if (msg.read) {
                       R.drawable.list_item_right_container_inverse_selector
                   }
                    else {
                       R.drawable.list_item_right_container_selector
                   }
                }
                BACKGROUND_SELECTOR_ICON ->
                {
                    if (msg.read) {
                        R.drawable.list_item_left_container_inverse_selector
                    }
                    else {
                        R.drawable.list_item_left_container_selector
                    }
                }
                BACKGROUND_SELECTOR_MESSAGE ->
                {
                    if (msg.read) {
                        R.drawable.list_item_main_container_inverse_selector
                    }
                    else {
                        R.drawable.list_item_main_container_selector
                    }
                }
                else -> null
            }
        }
    }

    /**
     * Called with the message of the tapped row.
     */
    interface OnMessageItemClickListener {
        fun onMessageClick(message: Message)
    }
}
