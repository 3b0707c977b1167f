/*
 * Shows the driver name stored on the selected account and checks the typed password against the
 * server, falling back to the password kept on the account when the server cannot be reached.
 * performLogin passes the field text to authenticateNewDriver, which observes the view model's
 * response and routes it by response code to a success, unauthorized, conflict or error handler.
 * Each outcome reaches performLoginCallback as two flags, unauthorized and offline; online success
 * refreshes the selected vehicle before the activity logs in. The view model, account manager and
 * utils are first set in onActivityCreated, so the public methods must run only after it.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.AccountManager
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.user.User
import com.galritro.apac.common.vehicle.Vehicle

import org.jetbrains.anko.doAsync

/**
 * Must be hosted by a TNLoginActivity, since performLoginCallback casts its activity to that type.
 */
class TNLoginFragment : Fragment() {
    private lateinit var parentView: View
    private lateinit var viewModel: TNLoginViewModel
    private lateinit var accountManager : AccountManager
    private lateinit var utils : Utils

    @Volatile
    private var apiKey: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Kept so later methods can look up the password field and name label after onCreateView
        // returns.
        parentView = inflater.inflate(R.layout.tnlogin_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to the activity, so selectedAccount here is the one the activity and its other
        // users of TNLoginViewModel share.
        viewModel = ViewModelProviders.of(activity!!).get(TNLoginViewModel::class.java)
        accountManager = AccountManager.get(activity!!)
        utils = Utils(activity!!)

        //show user details
        val userData = accountManager.getUserData(viewModel.selectedAccount, "user.data")
        // This JSON is the one onLoginSuccess writes under the same "user.data" key after each
        // online login.
        val user = TNUserManager.getUserFromJSON(userData)
        parentView.findViewById<TextView>(R.id.driverNameText).text = user.firstName + " " + user.lastName

        //fetch API key
        doAsync {
            if (apiKey == null) {
                // The key is fetched off the main thread and only once per fragment instance;
                // updateSelectedVehicle reads it itself while it is still missing.
                apiKey = utils.companyKey()
            }
        }
    }

    fun performLogin() {
        // The safe call yields null if the field is missing; authenticateNewDriver rejects null
        // just like blank text.
        val passwordText = parentView.findViewById<CustomInputText>(R.id.passwordText)?.text
        // The lambda captures this same password, so the callback logs in with, or compares,
        // exactly the text that was sent.
        authenticateNewDriver(passwordText) { unauthorized, offline -> performLoginCallback(passwordText, unauthorized, offline) }
    }

    /**
     * With no selected vehicle on the account, onComplete runs at once and no dialog or request is
     * made.
     */
    fun updateSelectedVehicle(onComplete: () -> Unit) {
        val vehicle = TNUserManager.getSelectedVehicle(activity!!, viewModel.selectedAccount)
        if(vehicle != null) {
            val dialog = showLoadingDialog(activity!!, resources.getString(R.string.updating_vehicle))
            // If the background fetch has not yet set apiKey, the key is read here on the calling
            // thread; a null result is sent as an empty string.
            viewModel.fetchVehicle(vehicle.id, apiKey ?: utils.companyKey().orEmpty(), utils.environment(), TNUserManager.getRegion(activity!!), utils.deviceImei())
                    .observe(this,
                            updateSelectedVehicleObserver(dialog, onComplete)
                    )
        } else {
            onComplete()
        }
    }

    /**
     * Returns false when the password is rejected before any request and true once the request has
     * started.
     */
    private fun authenticateNewDriver(password: String?, onComplete: (unAuthorized: Boolean, offline: Boolean) -> Unit): Boolean {
        // The !! throws if no account is selected.
        val userName = viewModel.selectedAccount?.name!!

        // Null, empty or whitespace-only input shows a message and marks the field; no request is
        // sent and onComplete is never called.
        if(password.isNullOrBlank()) {
            showMsgDialog(activity!!, getString(R.string.error), getString(R.string.empty_password_msg))
            parentView.findViewById<CustomInputText>(R.id.passwordText).setShowValidationError()
            return false
        }

        val verifyingDriverDialog = showLoadingDialog(activity!!, resources.getString(R.string.verifying_driver))
        viewModel.authenticateUserFromRemote(userName, password, utils.environment(), TNUserManager.getRegion(activity!!), utils.deviceImei())
                .observe(this, Observer<ApiResponse> { apiResponse -> // listen to see if the username and password are authentic
                    if (apiResponse != null) {
                        when (apiResponse.responseCode) {
                            CommsConstants.ApiResponseCodes.SUCCESS -> {
                                onLoginSuccess(verifyingDriverDialog, apiResponse, password, onComplete)
                            }

                            CommsConstants.ApiResponseCodes.UNAUTHORIZED -> {
                                onLoginUnauthorized(verifyingDriverDialog, apiResponse, onComplete)
                            }

                            CommsConstants.ApiResponseCodes.CONFLICT -> {
                                onLoginConflict(verifyingDriverDialog, apiResponse, userName, password, onComplete)
                            }

                            else -> {
                                onLoginError(verifyingDriverDialog, onComplete)
                            }
                        }
                    } else {
                        // A null response counts as offline, so performLoginCallback may still
                        // accept the password stored on the account.
                        onComplete(false, true)
                    }
                })
        return true
    }

    fun onLoginSuccess(verifyingDriverDialog: Dialog, apiResponse: ApiResponse, password: String, onComplete: (unAuthorized: Boolean, offline: Boolean) -> Unit) {

        // The user data and password are written before onComplete(false, false), so a later
        // offline login compares against the password just verified online.
        hideLoadingDialog(verifyingDriverDialog, Runnable {
                    val user = apiResponse.responseObject as User
                    accountManager.setUserData(viewModel.selectedAccount, "user.data", TNUserManager.getJSONFromUser(user))
                    accountManager.setPassword(viewModel.selectedAccount, password)
                    onComplete(false, false)
        }, getString(R.string.success))
    }

    fun onLoginUnauthorized(verifyingDriverDialog: Dialog, apiResponse: ApiResponse, onComplete: (unAuthorized: Boolean, offline: Boolean) -> Unit) {
        val infoString = getString(R.string.invalid)
        hideLoadingDialog(verifyingDriverDialog, Runnable {
            // The message is built from the server's maxAttempts and failedAttempts counts.
            showMsgDialog(activity!!, getString(R.string.error), Utils.getUserLoginErrorMsg(activity!!, apiResponse.maxAttempts, apiResponse.failedAttempts))
        }, infoString)

        // Called right away rather than when the dialog closes; performLoginCallback does nothing
        // when unauthorized is true, so the driver stays on this screen.
        onComplete(true, false)
    }

    fun onLoginError(verifyingDriverDialog: Dialog, onComplete: (unAuthorized: Boolean, offline: Boolean) -> Unit) {
        val infoString = getString(R.string.offline)
        hideLoadingDialog(verifyingDriverDialog, onLoginErrorRunnable(), infoString)

        // With offline true, performLoginCallback logs in only if the password matches the stored
        // one, and onLoginErrorRunnable shows the network error in the other case.
        onComplete(false, true)
    }

    private fun onLoginConflict(verifyingDriverDialog: Dialog, apiResponse: ApiResponse, userName: String, password: String, onComplete: (unAuthorized: Boolean, offline: Boolean) -> Unit) {
        val infoString = getString(R.string.alert)
        // No onComplete here; the confirm dialog shown by the runnable decides what is reported.
        hideLoadingDialog(verifyingDriverDialog, onLoginConflictRunnable(apiResponse, userName, password, onComplete), infoString)
    }

    /**
     * Online success refreshes the selected vehicle, then logs the driver in; offline, only the
     * password kept on the account at the last online login lets the driver in.
     */
    private fun performLoginCallback(password: String?, unauthorized: Boolean, offline: Boolean) {
        if (!unauthorized && !offline) {
            // password!! holds here because authenticateNewDriver sends no request for null text.
            updateSelectedVehicle { (activity as TNLoginActivity).loginAndClose(password!!) }
        } else if (offline && isStoredPassword(password)) {
            (activity as TNLoginActivity).loginAndClose(password!!)
        }
    }

    /**
     * Plain string equality with AccountManager's stored password; an account with no stored
     * password never matches a non-null entry.
     */
    private fun isStoredPassword(password: String?) = password == accountManager.getPassword(viewModel.selectedAccount)

    /** Refuses an offline login whose password is not the one kept on the account. */
    private fun onLoginErrorRunnable() = Runnable {
        // Reads the field again instead of taking the password as a parameter, so it checks the
        // current text.
        if (!isStoredPassword(parentView.findViewById<CustomInputText>(R.id.passwordText).text)) {
            showMsgDialog(activity!!, getString(R.string.error), getString(R.string.network_error_msg))
        }
    }

    /** Asks whether to end the user's other session; on yes logs in again with cleared sessions. */
    private fun onLoginConflictRunnable(apiResponse: ApiResponse, userName: String, password: String, onComplete: (unAuthorized: Boolean, offline: Boolean) -> Unit) = Runnable {
        // The first runnable reports (true, false), which performLoginCallback treats as no login;
        // the second sends the login again through the clearing call.
        showConfirmDialog(activity!!, getString(R.string.alert), getString(R.string.login_conflict_msg), null, null,
            Runnable { onComplete(true, false) },
            Runnable {
                val dialog = showLoadingDialog(activity!!, resources.getString(R.string.verifying_driver))
                viewModel.authenticateUserFromRemoteWithClearSessions(userName, password, utils.environment(), TNUserManager.getRegion(activity!!), utils.deviceImei())
                    .observe(this, Observer<ApiResponse> { response ->
                        when (response.responseCode) {
                            CommsConstants.ApiResponseCodes.SUCCESS -> onLoginSuccess(dialog, response, password, onComplete)
                            CommsConstants.ApiResponseCodes.UNAUTHORIZED -> onLoginUnauthorized(dialog, response, onComplete)
                            else -> onLoginError(dialog, onComplete)
                        }
                    })
            })
    }

    /** Stores the fetched vehicle as the selected account's vehicle, then runs onComplete. */
    private fun updateSelectedVehicleObserver(dialog: Dialog, onComplete: () -> Unit) = Observer<ApiResponse> { response ->
        val success = response.responseCode == CommsConstants.ApiResponseCodes.SUCCESS
        if (success) {
            // On SUCCESS the response object is cast to Vehicle; on failure the stored selection
            // is left as it was.
            TNUserManager.setSelectedVehicle(activity!!, response.responseObject as Vehicle, viewModel.selectedAccount)
        }
        // onComplete runs after the dialog closes on both outcomes, so a failed fetch still lets
        // performLoginCallback log the driver in.
        hideLoadingDialog(dialog, Runnable(onComplete), getString(if (success) R.string.success else R.string.error))
    }

    companion object {
        /**
         * Takes no arguments; all state comes from the shared view model and the activity.
         */
        fun newInstance() = TNLoginFragment()
    }
}
