/*
 * Holds the outcome of an API call: result code, payload, HTTP status, error text and retry
 * counts.
 */
package com.galritro.apac.common.net

data class ApiResponse(
        var responseCode: CommsConstants.ApiResponseCodes?,
        var responseObject: Any?,
        var httpResponseCode: Int? = null,
        var errorMessage: String? = "",
        var maxAttempts: Int = 0,
        var failedAttempts: Int = 0
)
