/*
 * Turns a token response into the raw token, its type-prefixed form and an absolute expiry time in
 * epoch milliseconds.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.TokenResponse

import java.util.Date

data class DiglettToken(val token: String,
                        val tokenWithType: String,
                        val expireDate: Long) {

    companion object {
        internal fun fromApi(response: TokenResponse) = with(response) {
            // Expiry is now plus expiredIn seconds, so 3600 adds 3,600,000 ms.
            DiglettToken(accessToken,
                         "$tokenType $accessToken",
                         Date().time + (expiredIn * 1000))
        }
    }
}
