package com.galritro.apac.common.net

object CommsConstants {

    /** Outcome of a REST call as reported to the screens through [ApiResponse]. */
    enum class ApiResponseCodes {
        /**
         * 2xx; the body is in responseObject.
         */
        SUCCESS,
        /**
         * 401; maxAttempts and failedAttempts come with it.
         */
        UNAUTHORIZED,
        /**
         * 409: the user has a session elsewhere.
         */
        CONFLICT,
        /** Any other outcome: another error status, or no answer at all. */
        ERROR
    }
}
