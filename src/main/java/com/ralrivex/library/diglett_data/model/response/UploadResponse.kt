/*
 * Carries the single id returned in an upload reply; other JSON fields are ignored.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class UploadResponse(
        @JsonProperty("id") val id: String
)
