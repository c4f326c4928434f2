package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.EntityNodeEntityResponse

/**
 * @property id {String}
 * @property projectId {String}
 * @property uuid {String}
 * @property names {Map<String, String>} names by locale
 * @property imageList {List<String>}
 * @property info {Map<String, String>} like {"_name": ...}
 * @property category {DiglettCategory}
 */
data class DiglettEntityNodeEntity internal constructor(
    val id: String,
    val projectId: String,
    val uuid: String,
    val names: Map<String, String>,
    val imageList: List<String>,
    val info: Map<String, String>,
    val category: DiglettCategory,
) {

    companion object {
        /**
         * Names, imageList and info are passed through as the response holds them; only the
         * category is converted, via DiglettCategory.fromApi.
         */
        internal fun fromApi(response: EntityNodeEntityResponse): DiglettEntityNodeEntity {
            return DiglettEntityNodeEntity(
                response.id,
                response.projectId,
                response.uuid,
                response.names,
                response.imageList,
                response.info,
                DiglettCategory.fromApi(response.category),
            )
        }
    }
}
