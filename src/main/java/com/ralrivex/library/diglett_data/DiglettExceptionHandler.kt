/*
 * Turns the JSON error body of a Retrofit HttpException into a DiglettException, or returns null
 * when the body is absent, unreadable or has no known keys. Keys are tried in this order: error
 * with error_description, error alone, code with message, then code alone. The error forms always
 * get code "400", and a missing text becomes "-".
 */
package com.ralrivex.library.diglett_data

import org.json.JSONObject

import retrofit2.HttpException

class DiglettExceptionHandler {
    fun extract(throwable: HttpException): DiglettException? =
        throwable.response()?.errorBody()?.run {
            try {
                // string() consumes the response body, so it can only be read once.
                val body = string()
                val json = JSONObject(body)
                if (json.has(KEY_ERROR) && json.has(KEY_ERROR_DESCRIPTION))
                    DiglettException(
                        "400",
                        json.getString(KEY_ERROR_DESCRIPTION),
                    )
                else if (json.has(KEY_ERROR))
                    DiglettException(
                        "400",
                        "-",
                    )
                else if (json.has(KEY_CODE) && json.has(KEY_MESSAGE))
                    DiglettException(
                        json.getString(KEY_CODE),
                        json.getString(KEY_MESSAGE),
                    )
                else if (json.has(KEY_CODE))
                    DiglettException(
                        json.getString(KEY_CODE),
                        "-",
                    )
                else null
            } catch (e: Exception) {
                // Any read or parse failure, such as a body that is not JSON, gives null instead
                // of throwing.
                null
            }
        }

    companion object {
        const val KEY_CODE = "code"
        const val KEY_MESSAGE = "message"
        const val KEY_ERROR = "error"
        const val KEY_ERROR_DESCRIPTION = "error_description"

    }
}
