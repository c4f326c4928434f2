/*
 * Holds a building's name, image id, coordinates, project and extra key-value info, filled from an
 * API response by fromApi.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.BuildingResponse

data class DiglettBuilding(
    val id: String,
    val name: String,
    val imageId: String,
    val latitude: Double,
    val longitude: Double,
    val projectId: String,
    val info: Map<String, String> = emptyMap()
) {
    companion object {
        /**
         * Copies fields across; a null imageId becomes an empty string, so imageId here is never
         * null.
         */
        internal fun fromApi(response: BuildingResponse): DiglettBuilding = DiglettBuilding(
            id = response.id,
            name = response.name,
            imageId = response.imageId ?: "",
            latitude = response.latitude,
            longitude = response.longitude,
            projectId = response.projectId,
            info = response.info
        )
    }

    /**
     * Returns only the name, so string conversion shows the building name rather than every field.
     */
    override fun toString(): String = name
}
