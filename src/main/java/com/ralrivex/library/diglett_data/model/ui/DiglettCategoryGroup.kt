/*
 * Holds a category group's name, color and project id, filled from an API response and nested
 * inside each DiglettCategory.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.CategoryGroupResponse

data class DiglettCategoryGroup(
    val id: String,
    val name: String,
    val color: String,
    val projectId: String
) {
    companion object {
        /**
         * Copies each field as it is, with no checks.
         */
        internal fun fromApi(response: CategoryGroupResponse): DiglettCategoryGroup = DiglettCategoryGroup(
            id = response.id,
            name = response.name,
            color = response.color,
            projectId = response.projectId
        )
    }
}
