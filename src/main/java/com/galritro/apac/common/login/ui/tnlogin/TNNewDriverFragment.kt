/*
 * Registers a new driver on the device: it checks the typed username and password locally,
 * verifies them with the server, and on success stores the driver as an AccountManager account.
 * createNewDriver reads the views inflated in onCreateView and uses the AccountManager and view
 * model set in onActivityCreated, so it needs both to have run first. The server's answer arrives
 * through observed LiveData and is routed by response code to one handler, each of which passes
 * its follow-up work to hideLoadingDialog. On success, one older account may be removed to hold
 * the account cap, and the shared view model's recent and selected accounts are updated before the
 * activity logs in.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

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
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.user.User

import kotlinx.android.synthetic.main.tnnew_driver_fragment.view.*

class TNNewDriverFragment : Fragment() {

    companion object {
        fun newInstance() = TNNewDriverFragment()
    }

    private lateinit var parentView: View
    private lateinit var accountManager: AccountManager
    // Account cap checked by removeExcessAccounts, which removes an account only when the stored
    // count equals this value exactly.
    private val MAX_RECENT_DRIVERS = 10
    lateinit var viewModel: TNLoginViewModel
    lateinit var utils: Utils

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        parentView = inflater.inflate(R.layout.tnnew_driver_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        accountManager = AccountManager.get(activity)
        // Scoped to the hosting activity rather than this fragment, so recentAccounts and
        // selectedAccount outlive the fragment.
        viewModel = ViewModelProviders.of(activity!!).get(TNLoginViewModel::class.java)
        utils = Utils(activity!!)
    }

    // Returns false when a local check fails and true as soon as the remote check has started, so
    // true does not mean the driver was verified; the outcome comes later through one of the
    // onLogin handlers.
    fun createNewDriver(): Boolean {
        val userNameText: String? = parentView.userNameText?.text
        val passwordText: String? = parentView.passwordText?.text

        // 1. Verify userNameText
        if (userNameText.isNullOrBlank() || userNameText.contains(" ")) {
            // Reached for null, empty or whitespace-only names and for any name containing a
            // space, e.g. "jo hn".
            showMsgDialog(activity!!, getString(R.string.error), getString(R.string.invalid_username_msg))
            parentView.userNameText.setShowValidationError()
            return false
        }

        // 2. Check for duplicate user name
        if (accountManager.getAccountsByType("com.tnau.auth").any{ it.name == userNameText }) {
            // Matching is exact string equality, so "Driver" and "driver" count as different
            // accounts.
            showMsgDialog(activity!!, getString(R.string.user_already_exists), getString(R.string.user_already_exists_msg))
            return false
        }

        // 3. Verify passwordText
        if (passwordText.isNullOrBlank()) {
            showMsgDialog(activity!!, getString(R.string.error), getString(R.string.empty_password_msg))
            parentView.passwordText.setShowValidationError()
            return false
        }

        // 4.  Verify driver password
        val loadingDialog = showLoadingDialog(activity!!, resources.getString(R.string.verifying_driver))
        // Observed with this fragment as lifecycle owner; null emissions are ignored, so the
        // loading dialog stays up until a non-null response arrives.
        viewModel.authenticateUserFromRemote(
            userNameText, passwordText,
            utils.environment(),
            TNUserManager.getRegion(activity!!),
            utils.deviceImei())
            .observe(this, Observer<ApiResponse> { apiResponse ->
                if (apiResponse != null) {
                    // Any code other than these three falls through to the generic network error
                    // message.
                    when (apiResponse.responseCode) {
                        CommsConstants.ApiResponseCodes.SUCCESS -> onLoginSuccess(loadingDialog, apiResponse, userNameText, passwordText)
                        CommsConstants.ApiResponseCodes.UNAUTHORIZED -> onLoginUnauthorized(loadingDialog, apiResponse)
                        CommsConstants.ApiResponseCodes.CONFLICT -> onLoginConflict(loadingDialog, apiResponse, userNameText, passwordText)
                        else -> onLoginError(loadingDialog)
                    }
                }
            })

        return true
    }

    internal fun onLoginSuccess(verifyingDriverDialog: Dialog, apiResponse: ApiResponse, userNameText: String, passwordText: String) {
        verifyingDriverDialog.hideLoadingDialog(
            Runnable {
                // The cast expects a User on success; any other type throws ClassCastException
                // inside the runnable.
                val driver = apiResponse.responseObject as User
                // Called before the new account is added, so the count it checks does not yet
                // include that account.
                removeExcessAccounts()
                val newAccount = Account(userNameText, "com.tnau.auth")
                val extraData = Bundle()
                // removeExcessAccounts later reads this JSON back to find each account's last
                // login time.
                extraData.putString("user.data", TNUserManager.getJSONFromUser(driver))
                accountManager.addAccountExplicitly(
                    newAccount,
                    passwordText,
                    extraData)
                accountManager.setAuthToken(
                    newAccount,
                    "Full access",
                    driver.auth?.token)
                // The list is changed in place and then posted again to notify observers; if the
                // value is null, nothing is added and null is posted.
                val recentAccounts = viewModel.recentAccounts.value
                recentAccounts?.add(newAccount)
                viewModel.recentAccounts.postValue(recentAccounts)
                viewModel.selectedAccount = newAccount
                (activity as TNLoginActivity).loginAndClose(passwordText)
            }, getString(R.string.success)
        )
    }

    internal fun onLoginUnauthorized(verifyingDriverDialog: Dialog, apiResponse: ApiResponse) {
        verifyingDriverDialog.hideLoadingDialog(
            Runnable { showMsgDialog(activity!!, getString(R.string.error), Utils.getUserLoginErrorMsg(activity!!, apiResponse.maxAttempts, apiResponse.failedAttempts)) }, getString(
                R.string.invalid))
    }

    internal fun onLoginError(verifyingDriverDialog: Dialog) {
        verifyingDriverDialog.hideLoadingDialog(
            Runnable { showMsgDialog(activity!!, getString(R.string.error), getString(R.string.network_error_msg)) }, getString(R.string.error))
    }

    private fun onLoginConflict(verifyingDriverDialog: Dialog,
                                apiResponse: ApiResponse,
                                userNameText: String,
                                passwordText: String) {

        verifyingDriverDialog.hideLoadingDialog(
            LoginConflictRunnable(this, apiResponse, userNameText, passwordText),
            getString(R.string.alert))
    }

    private fun removeExcessAccounts() {

        val accountList = accountManager.getAccountsByType("com.tnau.auth")
        if (accountList.size == MAX_RECENT_DRIVERS) {
            // remove oldest account
            var accountToDelete: Account? = null
            var lastLogin: Long = 0
            // Keeps the account with the smallest lastLoginTime; for times 300, 100, 200 the
            // second account is chosen, and because the comparison is strict, ties keep the
            // earlier one.
            accountList.forEach {
                if (accountToDelete == null) {
                    accountToDelete = it
                    lastLogin = TNUserManager.getUserFromJSON(
                        accountManager.getUserData(it, "user.data")).lastLoginTime.time
                } else {
                    val thisLogin = TNUserManager.getUserFromJSON(
                        accountManager.getUserData(it, "user.data")).lastLoginTime.time
                    if (thisLogin < lastLogin) {
                        accountToDelete = it
                        lastLogin = thisLogin
                    }
                }
            }

            accountToDelete?.apply {
                // Null callback and handler, so the result of the removal is not awaited or
                // checked.
                accountManager.removeAccount(
                    this,
                    null, null)
                // Cleared whether or not the removed account was the selected one.
                viewModel.selectedAccount = null

                val recentAccounts = viewModel.recentAccounts.value
                recentAccounts?.remove(this)
                viewModel.recentAccounts.postValue(recentAccounts)
            }
        }
    }
}
