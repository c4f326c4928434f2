/*
 * Maps a project info response to a UI model, copying each field across, with projectId becoming
 * id.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.ProjectInfoResponse

data class DiglettProjectInfo(
    val id: String,
    val name: String,
    val tenantId: String,
    val imageId: String,
    val enabled: Boolean
) {
    companion object {
        internal fun fromApi(response: ProjectInfoResponse): DiglettProjectInfo {
            // A null imageId becomes an empty string, so the model's imageId is never null.
            return DiglettProjectInfo(
                id = response.projectId,
                name = response.name,
                tenantId = response.tenantId,
                imageId = response.imageId ?: "",
                enabled = response.enabled
            )
        }
    }
}
