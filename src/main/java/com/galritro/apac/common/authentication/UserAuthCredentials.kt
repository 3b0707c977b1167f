package com.galritro.apac.common.authentication

/** Body of the login requests. */
data class UserAuthCredentials(
    val username: String,
    val password: String,
    val vendor: String
)
