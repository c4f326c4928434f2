/*
 * Carries a token reply read from JSON, mapping the snake_case keys access_token, expires_in and
 * token_type onto camelCase properties, plus tenantId.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class TokenResponse(
        @JsonProperty("access_token") val accessToken: String,
        @JsonProperty("expires_in") val expiredIn: Long,
        @JsonProperty("token_type") val tokenType: String,
        @JsonProperty("tenantId") val tenantId: String
)
