/*
 * Holds a building's name, coordinates, optional image, owning project and a free-form string map
 * of extra info, as read from JSON.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * This is a plain class, not a data class, so equals and hashCode compare identity. Unknown JSON
 * fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class BuildingResponse (
    @JsonProperty("id") val id: String,
    @JsonProperty("name") val name: String,
    @JsonProperty("imageId") val imageId: String?,
    @JsonProperty("latitude") val latitude: Double,
    @JsonProperty("longitude") val longitude: Double,
    @JsonProperty("projectId") val projectId: String,
    @JsonProperty("info") val info: Map<String, String>
)
