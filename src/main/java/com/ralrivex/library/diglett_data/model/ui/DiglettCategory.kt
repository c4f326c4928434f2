/*
 * Holds a category with its group and whether it supports quick search, filled from an API
 * response by fromApi.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.CategoryResponse

data class DiglettCategory(
    val id: String,
    val name: String,
    val imageId: String,
    val group: DiglettCategoryGroup,
    val supportedQuickSearch: Boolean
) {
    companion object {
        /**
         * Converts the nested group response through DiglettCategoryGroup.fromApi; the other
         * fields are copied as they are.
         */
        internal fun fromApi(response: CategoryResponse): DiglettCategory = DiglettCategory(
            id = response.id,
            name = response.name,
            imageId = response.imageId,
            group = DiglettCategoryGroup.fromApi(response.group),
            supportedQuickSearch = response.supportedQuickSearch
        )
    }
}
