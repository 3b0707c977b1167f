package com.galritro.apac.common.authentication

/** Body of the change-password request. */
data class UserPasswordCredentials(
    val username: String,
    val oldPassword: String,
    val newPassword: String,
    val vendor: String
)
