package com.galritro.apac.common.user

import java.util.Date

/**
 * A driver as the back end returns it on login and as it is kept (JSON) in the driver's account.
 * [loggedIn] and [lastLoginTime] are kept on the device.
 */
data class User(
    var id: Long = 0,
    var firstName: String? = null,
    var lastName: String? = null,
    var loggedIn: Boolean = false,
    var auth: Auth? = null,
    var lastLoginTime: Date = Date(0)
) {
    /** The session the back end opened for this login. */
    data class Auth(var token: String? = null)
}
