/*
 * Runs the compose screen for a new message or a reply. On creation it gets the `VmMsg` instance
 * scoped to the host activity, so it shares the selected message and the draft with other
 * fragments of that activity. Once the view exists, it tells `ActivityMain` which fragment is
 * showing and prefills the subject. It then attaches text watchers that copy the trimmed subject
 * and body into the view model on every edit, so the view model always holds the latest draft.
 */
package com.galritro.apac.messaging.ui

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.messaging.R
import com.galritro.apac.messaging.db.model.Message
import com.galritro.apac.messaging.ui.viewModel.VmMsg
import com.galritro.apac.messaging.util.MsgConstants

class FragmentNewMessage : Fragment()
{
    private lateinit var mMsgViewModel: VmMsg

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping to the activity returns the same `VmMsg` that other fragments of this activity
        // use, which is how `selectedMessage` reaches this screen; `activity!!` throws if the
        // fragment is not attached.
        mMsgViewModel = ViewModelProviders.of(activity!!).get(VmMsg::class.java)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as ActivityMain).setFragmentType(MsgConstants.FRAG_MESSAGE_NEW)
        (activity as ActivityMain).showActionBtn()
        val msgSubject: String

        // A non-null selected message turns this into a reply; `setIsReply(true)` makes
        // `sendMessage` copy the selected message's id into the new message's parent.
        if(mMsgViewModel.selectedMessage != null ) {
            mMsgViewModel.setIsReply(true)
            msgSubject = resolveSubject(mMsgViewModel.selectedMessage)
        }
        else
            msgSubject = resolveSubject(null)


        view.findViewById<CustomInputText>(R.id.editTxt_new_msg_subject).inputView.setText(msgSubject)


        // `setText` above runs before any watcher is attached, so the prefilled subject must be
        // pushed into the view model by hand, and the body draft is cleared so text from an
        // earlier compose does not carry over.
        mMsgViewModel.updateCurrentSubject(msgSubject)
        mMsgViewModel.updateCurrentMessage("")



        // Caps the subject at 50 characters, for typed and pasted text alike.
        view.findViewById<CustomInputText>(R.id.editTxt_new_msg_subject).inputView.filters =
                arrayOf(InputFilter.LengthFilter(50))

        view.findViewById<CustomInputText>(R.id.editTxt_new_msg_subject).inputView.addTextChangedListener(object:
            TextWatcher {

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(view.findViewById<CustomInputText?>(R.id.editTxt_new_msg_subject) != null)
                    // The value is trimmed, so a subject of only spaces is stored as empty and
                    // fails `currentMessageValid`.
                    mMsgViewModel.updateCurrentSubject(view.findViewById<CustomInputText>(R.id.editTxt_new_msg_subject).inputView.text.toString().trim())
            }
        })

        view.findViewById<CustomInputText>(R.id.editTxt_new_msg_body).inputView.filters =
                arrayOf(InputFilter.LengthFilter(1000))

        view.findViewById<CustomInputText>(R.id.editTxt_new_msg_body).inputView.addTextChangedListener(object:
            TextWatcher {

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(view.findViewById<CustomInputText?>(R.id.editTxt_new_msg_body) != null) {
                    val cit = view.findViewById<CustomInputText>(R.id.editTxt_new_msg_body)
                    val msgText = cit?.inputView?.text?.toString()?.trim()
                    if(msgText != null) {
                        val charLeft = view.findViewById<TextView>(R.id.txt_new_msg_char_count)
                        // The counter uses the trimmed length: 990 characters ending in 5 spaces
                        // trims to 985 and shows 15 left, even though the filter lets only 10 more
                        // characters in.
                        charLeft.text = getString(R.string.char_left, (1000 - msgText.length))

                        mMsgViewModel.updateCurrentMessage(msgText)
                    }
                }
            }
        })

    }

    /**
     * For example, "Hello" becomes "RE: Hello" and "RE: Hello" stays unchanged. The check is
     * case-sensitive, so "Re: Hi" becomes "RE: Re: Hi". A null message yields an empty subject.
     */
    private fun resolveSubject(msg: Message?): String {
        if(msg != null)
            return if(msg.subject.startsWith("RE:")) msg.subject else "RE: " + msg.subject

        return ""
    }

}
