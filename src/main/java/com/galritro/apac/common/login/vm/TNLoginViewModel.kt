package com.galritro.apac.common.login.vm

import android.accounts.Account
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galritro.apac.common.login.repo.TNUserRepo
import com.galritro.apac.common.net.ApiResponse

/** State shared by the login activity and its fragments: the drivers on the device and the one picked. */
class TNLoginViewModel : ViewModel() {
    /**
     * One repository per view model, kept across configuration changes.
     */
    private val userRepo = TNUserRepo()

    /**
     * Set when a driver row is tapped; loginAndClose needs it.
     */
    var selectedAccount: Account? = null

    /** The drivers' accounts, most recently logged in first. */
    val recentAccounts = MutableLiveData<MutableList<Account>>(mutableListOf())

    /**
     * Each call starts a new request and returns its own LiveData.
     */
    fun authenticateUserFromRemote(userName: String, password: String, env: String, region: String, deviceId: String?): LiveData<ApiResponse> =
        userRepo.loginUser(userName, password, env, region, deviceId)

    /** Logs in after ending the user's sessions on other devices. */
    fun authenticateUserFromRemoteWithClearSessions(userName: String, password: String, env: String, region: String, deviceId: String?): LiveData<ApiResponse> =
        userRepo.loginUserWithClearSessions(userName, password, env, region, deviceId)

    /**
     * Each call starts a new request and returns its own LiveData.
     */
    fun fetchVehicle(id: Long, apiKey: String, env: String, region: String, deviceId: String?): LiveData<ApiResponse> =
        userRepo.fetchVehicle(id, apiKey, env, region, deviceId)

    /**
     * Each call starts a new request and returns its own LiveData.
     */
    fun lookupVehicles(partialText: String, apiKey: String, env: String, region: String, deviceId: String?): LiveData<ApiResponse> =
        userRepo.lookupVehicles(partialText, apiKey, env, region, deviceId)
}
