/*
 * Shows one message in full. It reads the message chosen on the list screen from the
 * activity-scoped VmMsg, fills the date, priority, status, subject and body fields, and marks the
 * message read. It tells ActivityMain which fragment and message type are on screen and shows the
 * action button, then hides it again for messages that are not incoming. onCreate must run first
 * because it sets the view model and the region used to format the date.
 */
package com.galritro.apac.messaging.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.messaging.getRouteToMessageBody
import com.galritro.apac.common.time.Utils
import com.galritro.apac.messaging.R
import com.galritro.apac.messaging.db.model.Message
import com.galritro.apac.messaging.ui.viewModel.VmMsg
import com.galritro.apac.messaging.util.MsgConstants

class FragmentMessageDetail : Fragment() {

    private lateinit var mMsgViewModel: VmMsg
    lateinit var region: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity!!.let {
            // Scoped to the activity, so this is the same VmMsg instance FragmentMessages uses,
            // which is how selectedMessage reaches this screen. activity!! throws if the fragment
            // is not attached.
            mMsgViewModel = ViewModelProviders.of(it).get(VmMsg::class.java)
            region = TNUserManager.getRegion(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_message_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val msg = mMsgViewModel.selectedMessage
        (this.activity as ActivityMain).setFragmentType(MsgConstants.FRAG_MESSAGE_DETAIL, msg?.type ?: MessagingType.NORMAL)
        (activity as ActivityMain).showActionBtn()
        // With no selected message, displayMessage does nothing and the fields keep their layout
        // defaults.
        displayMessage(msg)
    }

    private fun displayMessage(msg: Message?) {
        msg?.let {
            if (it.status != Message.STATUS.INCOMING) (activity as ActivityMain).hideActionBtn()
            requireView().findViewById<TextView>(R.id.txt_message_detail_date).text = Utils.longToShortDateMediumTimeString(it.createdAt, region)
            requireView().findViewById<TextView>(R.id.txt_message_detail_type).text = resolvePriority(it)
            requireView().findViewById<TextView>(R.id.txt_message_detail_status).text = resolveStatus(it)
            requireView().findViewById<TextView>(R.id.txt_message_detail_subject).text = it.subject
            requireView().findViewById<TextView>(R.id.txt_message_detail_body).text = if (it.type == MessagingType.ROUTE_TO) getRouteToMessageBody(context, it.body) else it.body
            // Runs each time the view is created for a message, including one that is already
            // read.
            mMsgViewModel.markAsRead(it)
        }
    }

    /**
     * Only priority 1 maps to NORMAL; any other value, for example 0 or 2, shows URGENT.
     */
    private fun resolvePriority(msg: Message): String {
        return if (msg.priority == 1) "NORMAL" else "URGENT"
    }

    /**
     * Statuses other than SENT, UNSENT and INCOMING show an empty string.
     */
    private fun resolveStatus(msg: Message): String {
        return msg.status.let {
            when (it) {
                Message.STATUS.SENT -> getString(R.string.sent)
                Message.STATUS.UNSENT -> getString(R.string.sending)
                Message.STATUS.INCOMING -> getString(R.string.received)
                else -> ""
            }
        }
    }
}
