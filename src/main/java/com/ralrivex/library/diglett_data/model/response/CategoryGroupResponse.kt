/*
 * Holds a named, colored group of categories belonging to one project; CategoryResponse embeds it
 * under its "group" field.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON fields are dropped, so added server fields do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CategoryGroupResponse (
   @JsonProperty("id") val id: String,
   @JsonProperty("name") val name: String,
   @JsonProperty("color") val color: String,
   @JsonProperty("projectId") val projectId: String
)
