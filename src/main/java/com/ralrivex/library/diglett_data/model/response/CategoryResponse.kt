/*
 * Holds one category with its image, project, quick-search flag and the group it belongs to, all
 * read from JSON.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The nested "group" object is parsed into CategoryGroupResponse, which also ignores unknown
 * fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class CategoryResponse (
    @JsonProperty("id") val id: String,
    @JsonProperty("name") val name: String,
    @JsonProperty("imageId") val imageId: String,
    @JsonProperty("projectId") val projectId: String,
    @JsonProperty("group") val group: CategoryGroupResponse,
    @JsonProperty("supportedQuickSearch") val supportedQuickSearch: Boolean
)
