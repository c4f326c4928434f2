/*
 * Models the entity attached to a node: localized names, images, an info map and a category.
 * fromApi copies the response fields directly and converts only the category, through
 * DiglettCategory.fromApi. DiglettNode reads names and info for its nodeName and info lookups.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.NodeEntityResponse

data class DiglettNodeEntity(
    val id: String,
    val projectId: String,
    val uuid: String,
    val names: Map<String, String>,
    val imageList: List<String>,
    val info: Map<String, String>,
    val category: DiglettCategory
) {
    companion object{
        internal fun fromApi(response: NodeEntityResponse): DiglettNodeEntity {
            return DiglettNodeEntity(
                id = response.id,
                projectId = response.projectId,
                uuid = response.uuid,
                imageList = response.imageList,
                info = response.info,
                category = DiglettCategory.fromApi(response.category),
                names = response.names
            )
        }
    }
}
