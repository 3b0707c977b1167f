/*
 * Lists all messages. When the view is created, it registers with ActivityMain, sets up the
 * RecyclerView with AdapterMessage and watches VmMsg's message list, pushing each update into the
 * adapter. The view model is shared through the activity, and taps on a row are forwarded to
 * ActivityMain.goToDetail.
 */
package com.galritro.apac.messaging.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galritro.apac.messaging.R
import com.galritro.apac.messaging.db.model.Message
import com.galritro.apac.messaging.ui.customViews.VerticalSpacing
import com.galritro.apac.messaging.ui.viewModel.VmMsg
import com.galritro.apac.messaging.util.MsgConstants

class FragmentMessages : Fragment(), AdapterMessage.OnMessageItemClickListener {

    private lateinit var mMsgViewModel: VmMsg

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as ActivityMain).setFragmentType(MsgConstants.FRAG_MESSAGES)
        (activity as ActivityMain).showActionBtn()
        // Activity scope makes this the same VmMsg instance the detail screen reads
        // selectedMessage from.
        mMsgViewModel = ViewModelProviders.of(activity!!).get(VmMsg::class.java)
        val mLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_messages).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_messages).addItemDecoration(VerticalSpacing(10))

        val msgAdapter = AdapterMessage(context!!, this)
        requireView().findViewById<RecyclerView>(R.id.rv_messages).adapter = msgAdapter

        // Observing with viewLifecycleOwner ties updates to this view, so the observer stops when
        // the view is destroyed. Each update is copied into a new ArrayList, so the adapter never
        // holds the view model's own list.
        mMsgViewModel.getMessages().observe(viewLifecycleOwner, Observer {
            if (it != null && it.isNotEmpty()) { requireView().findViewById<TextView>(R.id.txt_empty_msg).visibility = View.GONE }
            msgAdapter.setMessages(ArrayList(it!!))
        })
        // Clears any earlier choice, so no message stays selected while the list is on screen.
        mMsgViewModel.selectedMessage = null
    }

    override fun onMessageClick(message: Message) {
        (activity as ActivityMain).goToDetail(message)
    }
}
