/*
 * Hosts the messaging screens in one frame and drives a shared header whose title, back button and
 * action button change with the screen shown. Fragments report their screen through
 * setFragmentType, which stores a code in mCurrentFragType; the action and back listeners then
 * branch on that code to open, send, reply or navigate. Screen data passes through the shared
 * VmMsg view model: the chosen message is stored in selectedMessage before a fragment that reads
 * it is created. On start the activity also starts the messaging service in the foreground, and
 * finishes itself if the view model reports the service disabled.
 */
package com.galritro.apac.messaging.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.messaging.convertRouteToMessage
import com.galritro.apac.common.messaging.launchNavigation
import com.galritro.apac.common.permissions.TNPermissionRequest
import com.galritro.apac.common.ui.showAppMenu
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.ui.showServiceDisabledDialog
import com.galritro.apac.messaging.R
import com.galritro.apac.messaging.db.model.Message
import com.galritro.apac.messaging.service.MessagingService
import com.galritro.apac.messaging.ui.viewModel.VmMsg
import com.galritro.apac.messaging.util.MsgConstants
import com.galritro.apac.messaging.util.SERVICE_CODE
import com.galritro.apac.messaging.util.Utils
import kotlinx.android.synthetic.main.activity_main.*
import timber.log.Timber

class ActivityMain : AppCompatActivity() {

    /**
     * Scoped to this activity, so every fragment that fetches VmMsg from it sees the same selected
     * message and draft.
     */
    private lateinit var mMsgViewModel: VmMsg
    private val fm: FragmentManager = supportFragmentManager
    /**
     * Holds -1 until a fragment calls setFragmentType. While it is -1 the action button matches no
     * branch, and back with an empty stack replaces the frame with the message list.
     */
    private var mCurrentFragType: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme)
        setContentView(R.layout.activity_main)

        mMsgViewModel = ViewModelProviders.of(this).get(VmMsg::class.java)

        // The permission request runs checkServiceEnabled as its completion callback, so the
        // service check starts only after that request ends.
        TNPermissionRequest.requestAppPermissions(this, arrayOf(), false, false, false, Runnable { checkServiceEnabled() })

        if (!Utils.isServiceRunning(this, MessagingService::class.java)) {
            startMsgService()
        }

        // A reply message in the launch intent is stored as the selected message before
        // FragmentNewMessage is created, so the compose screen can read it from the view model.
        val replyMessage = intent.getParcelableExtra<Message>(BUNDLE_REPLY_MESSAGE)
        if (replyMessage != null) {
            mMsgViewModel.selectedMessage = replyMessage
            val fragment = FragmentNewMessage()
            fm.beginTransaction()
                    .replace(R.id.main_frame, fragment, "fragmentNewMessage")
                    .commit()
        } else {
            // With a saved state the fragment manager restores the previous fragment itself, so
            // adding the list again would replace it.
            if (savedInstanceState == null) {
                val fragment = FragmentMessages()
                fm.beginTransaction()
                        .replace(R.id.main_frame, fragment, "fragmentMessages")
                        .commit()
            }
        }

        btn_back.setOnClickListener(onClickBack)
        btn_messages_action.setOnClickListener(onActionClick)

        header_menu_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showAppMenu(this@ActivityMain)
            }
        })
    }

    private fun checkServiceEnabled() {
        // When the view model runs this block, the disabled-service dialog gets a PendingIntent
        // that reopens this activity, and the activity then finishes.
        mMsgViewModel.observeIsServiceEnabled(this, SERVICE_CODE) {
            val intent = PendingIntent.getActivity(this, 0, Intent(this, ActivityMain::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT)
            showServiceDisabledDialog(this, SERVICE_CODE, null, intent)
            finish()
        }
    }

    private fun startMsgService() {
        val intent = Intent(this, MessagingService::class.java)
        ContextCompat.startForegroundService(this, intent)
    }

    /**
     * Stores the bound service and marks isBound, which onStop checks before unbinding.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            msgService = (service as MessagingService.LocalBinder).service
            isBound = true
            Timber.i("Activity bound to DocsService - $msgService")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            isBound = false
        }
    }

    var msgService: MessagingService? = null
    var isBound: Boolean = false

    override fun onStop() {
        super.onStop()
        // Unbinding only while bound, then clearing the flag, keeps a later onStop from unbinding
        // the same connection a second time.
        if (isBound) {
            unbindService(serviceConnection)
            isBound = false
        }
    }

    private val onClickBack = object : View.OnClickListener {
        override fun onClick(v: View) {
            hideKeyboard()

            // Screens pushed with addToBackStack are popped first. With an empty stack the list
            // screen leaves the activity, and any other screen is replaced by the list, so back
            // from a first screen such as a reply compose still lands on the list.
            if (fm.backStackEntryCount > 0) {
                fm.popBackStackImmediate()
            } else {
                if (mCurrentFragType == FRAG_TYPE_MESSAGES) {
                    super@ActivityMain.onBackPressed()
                } else {
                    val fragment = FragmentMessages()
                    fm.beginTransaction()
                            .replace(R.id.main_frame, fragment, "fragmentMessages")
                            .commit()
                }
            }
        }
    }

    private val onActionClick = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (mCurrentFragType) {
                // Opening the compose screen goes on the back stack, so back returns to the list.
                FRAG_TYPE_MESSAGES -> {
                    val fragment = FragmentNewMessage()
                    fm.beginTransaction()
                            .replace(R.id.main_frame, fragment, "fragmentNewMessage")
                            .addToBackStack(fragment.javaClass.name)
                            .commit()
                }

                FRAG_TYPE_NEW_MESSAGE -> {
                    // An invalid draft is not sent; the dialog shows the view model's validation
                    // error instead.
                    if(mMsgViewModel.currentMessageValid()) {
                        mMsgViewModel.sendMessage()

                        // popBackStack is asynchronous, so the list returns after this click
                        // finishes. With no stack entry, for example a compose screen opened from
                        // a reply intent, the list is created directly.
                        if (fm.backStackEntryCount > 0) {
                            fm.popBackStack()
                        } else {
                            val fragment = FragmentMessages()
                            fm.beginTransaction()
                                    .replace(R.id.main_frame, fragment, "fragmentMessages")
                                    .commit()
                        }
                        closeKeyboard()

                    } else {
                        showMsgDialog(this@ActivityMain, getString(R.string.invalid_message_header), mMsgViewModel.getValidationError())
                    }
                }

                FRAG_TYPE_MESSAGE_DETAILS -> {
                    val selectedMessage = mMsgViewModel.selectedMessage
                    // Only incoming messages can be replied to; the reply flag is set in the view
                    // model before the compose fragment is shown.
                    if (selectedMessage != null && selectedMessage.status == Message.STATUS.INCOMING) {
                        // Handle reply
                        val fragment = FragmentNewMessage()
                        mMsgViewModel.setIsReply(true)
                        fm.beginTransaction()
                                .replace(R.id.main_frame, fragment, "fragmentNewMessage")
                                .addToBackStack(fragment.javaClass.name)
                                .commit()

                    } else {
                        showMsgDialog(this@ActivityMain, "Invalid Operation", "Cannot reply to sent messages")
                    }
                }

                FRAG_TYPE_ROUTE_TO -> {
                    val selectedMessage = mMsgViewModel.selectedMessage
                    if (selectedMessage != null) {
                        // The message body is converted to a coordinate pair, whose lat and lng
                        // are passed on to start navigation.
                        val converted = convertRouteToMessage(selectedMessage.body)
                        launchNavigation(this@ActivityMain, converted.lat, converted.lng)
                    }
                }
            }
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        // Takes the window token from the first child of the content view, so the keyboard is
        // hidden even when no view has focus.
        val view: View? = findViewById(android.R.id.content)
        imm.hideSoftInputFromWindow((view as? ViewGroup)?.getChildAt(0)?.windowToken, 0)
    }

    /**
     * The shown screen reports its code here; the header is restyled and the code saved for the
     * listeners. A type matching no branch changes nothing and keeps the previous code.
     */
    fun setFragmentType(type: Int, messagingType: String = MessagingType.NORMAL) {

        when (type) {
            FRAG_TYPE_MESSAGES -> {
                showBackBtn()
                val title = getString(R.string._messages)
                val actionTxt = getString(R.string._create)
                setButtonDetails(title, actionTxt, R.drawable.selector_btn_create, FRAG_TYPE_MESSAGES)
                txt_messages_action_btn.setTextColor(resources.getColor(R.color.brightBlue))
            }

            FRAG_TYPE_NEW_MESSAGE -> {
                showBackBtn()

                val title = getString(R.string._new_message)
                val actionTxt = getString(R.string.send_btn_text)
                setButtonDetails(title, actionTxt, R.drawable.selector_btn_send, FRAG_TYPE_NEW_MESSAGE)
                txt_messages_action_btn.setTextColor(resources.getColor(R.color.green))
            }

            FRAG_TYPE_MESSAGE_DETAILS -> {
                showBackBtn()
                val title = getString(R.string._message)

                // A route detail shares the details title but records FRAG_TYPE_ROUTE_TO, so the
                // action button starts navigation instead of a reply.
                if (messagingType == MessagingType.ROUTE_TO) {
                    val actionTxt = getString(R.string.navigate_btn_text)
                    setButtonDetails(title, actionTxt, R.drawable.selector_btn_navigate, FRAG_TYPE_ROUTE_TO)
                } else {
                    val actionTxt = getString(R.string.reply_btn_text)
                    setButtonDetails(title, actionTxt, R.drawable.selector_btn_reply, FRAG_TYPE_MESSAGE_DETAILS)
                }
                txt_messages_action_btn.setTextColor(resources.getColor(R.color.brightBlue))
            }
        }
    }

    private fun setButtonDetails(title: String, actionTxt: String, drawableId: Int, fragType: Int) {
        txt_messages_main_page_title.text = title
        txt_messages_action_btn.text = actionTxt
        btn_messages_action.setBackgroundResource(drawableId)
        // Sets the only value the action and back listeners branch on, so the header text and the
        // listener behavior stay in step.
        mCurrentFragType = fragType

    }

    private fun closeKeyboard() {
        val inputManager: InputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE)
                as InputMethodManager

        // Uses the focused view's token; with no focus the token is null.
        inputManager.hideSoftInputFromWindow(currentFocus?.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun goToDetail(msg: Message) {
        // Set before the detail fragment is created so that fragment reads this message; the back
        // stack entry lets back return to the list.
        mMsgViewModel.selectedMessage = msg
        val fragment = FragmentMessageDetail()
        fm.beginTransaction()
                .replace(R.id.main_frame, fragment, "fragDetails")
                .addToBackStack("fragDetails")
                .commit()
    }

    fun hideBackBtn() {
        btn_back.visibility = View.GONE
        txt_messages_back_btn.visibility = View.GONE
    }

    fun showBackBtn() {
        btn_back.visibility = View.VISIBLE
        txt_messages_back_btn.visibility = View.VISIBLE
    }

    fun showActionBtn() {
        btn_messages_action.visibility = View.VISIBLE
        txt_messages_action_btn.visibility = View.VISIBLE
    }

    fun hideActionBtn() {
        btn_messages_action.visibility = View.GONE
        txt_messages_action_btn.visibility = View.GONE
    }

    companion object {
        /**
         * Intent extra key under which a message to reply to is passed in.
         */
        private const val BUNDLE_REPLY_MESSAGE = MsgConstants.REPLY_THIS

        /**
         * The screen codes that the fragments report through setFragmentType.
         */
        private const val FRAG_TYPE_MESSAGES = MsgConstants.FRAG_MESSAGES
        private const val FRAG_TYPE_NEW_MESSAGE = MsgConstants.FRAG_MESSAGE_NEW
        private const val FRAG_TYPE_MESSAGE_DETAILS = MsgConstants.FRAG_MESSAGE_DETAIL
        private const val FRAG_TYPE_ROUTE_TO = MsgConstants.FRAG_MESSAGE_ROUTE_TO
    }
}
