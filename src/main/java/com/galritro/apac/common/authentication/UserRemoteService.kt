package com.galritro.apac.common.authentication

import com.galritro.apac.common.user.User
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit login calls; a 409 from login can be followed by loginWithClearSessions.
 */
interface UserRemoteService {
    /** 200 with the user, 401 with maxAttempts/failedAttempts, 409 when the user has a session elsewhere. */
    @POST("auth/login")
    fun login(@Body credentials: UserAuthCredentials): Call<User>

    /** Ends the user's other sessions, then logs in as [login] does. */
    @POST("auth/login/clear-sessions")
    fun loginWithClearSessions(@Body credentials: UserAuthCredentials): Call<User>

    /**
     * The body is Void, so only the response status tells success.
     */
    @POST("auth/change-password")
    fun changePassword(@Body credentials: UserPasswordCredentials): Call<Void>
}
