/*
 * Reads a project's id, name, tenant, optional image and enabled flag from JSON.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The JSON key id maps to projectId; imageId alone is nullable, so a null image id is accepted,
 * and unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ProjectInfoResponse(
    @JsonProperty("id") val projectId: String,
    @JsonProperty("name") val name: String,
    @JsonProperty("tenantId") val tenantId: String,
    @JsonProperty("imageId") val imageId: String?,
    @JsonProperty("enabled") val enabled: Boolean
)
