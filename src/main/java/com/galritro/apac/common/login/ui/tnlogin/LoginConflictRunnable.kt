/*
 * After a 409, this asks the driver whether to end the user's other session. On yes, it repeats
 * the login with cleared sessions, showing a loading dialog while it waits. The answer goes to the
 * fragment's own onLoginSuccess, onLoginUnauthorized and onLoginError, each of which is handed
 * that dialog.
 */
package com.galritro.apac.common.login.ui.tnlogin

import androidx.lifecycle.Observer
import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showLoadingDialog
import timber.log.Timber

/**
 * Run when a new driver's login meets a session elsewhere (409): asks whether to end that
 * session and on yes logs in again with cleared sessions, ending as the fragment's own login does.
 */
class LoginConflictRunnable(
    private val fragment: TNNewDriverFragment,
    private val apiResponse: ApiResponse,
    private val userName: String,
    private val password: String
) : Runnable {

    override fun run() {
        Timber.d("Login conflict for $userName: ${apiResponse.errorMessage}")
        // requireActivity throws if the fragment is no longer attached when this runs.
        val activity = fragment.requireActivity()
        showConfirmDialog(activity, activity.getString(R.string.alert), activity.getString(R.string.login_conflict_msg), null, null, null,
            Runnable {
                val dialog = showLoadingDialog(activity, activity.getString(R.string.verifying_driver))
                // The fragment is the observer's lifecycle owner, so LiveData drops the observer
                // once the fragment is destroyed.
                fragment.viewModel.authenticateUserFromRemoteWithClearSessions(
                    userName, password,
                    fragment.utils.environment(),
                    TNUserManager.getRegion(activity),
                    fragment.utils.deviceImei())
                    .observe(fragment, Observer<ApiResponse> { response ->
                        when (response.responseCode) {
                            CommsConstants.ApiResponseCodes.SUCCESS -> fragment.onLoginSuccess(dialog, response, userName, password)
                            CommsConstants.ApiResponseCodes.UNAUTHORIZED -> fragment.onLoginUnauthorized(dialog, response)
                            else -> fragment.onLoginError(dialog)
                        }
                    })
            })
    }
}
