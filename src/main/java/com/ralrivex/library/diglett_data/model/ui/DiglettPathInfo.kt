/*
 * Converts a path info response into a UI model, resolving the type text to a PathType constant
 * and building source and destination nodes from the same shared directions list.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.PathDirectionResponse
import com.ralrivex.library.diglett_data.model.response.PathInfoResponse

data class DiglettPathInfo(
    val id: String,
    val projectId: String,
    val type: PathType,
    val source: DiglettSimpleNode,
    val destination: DiglettSimpleNode
) {
    companion object {
        /**
         * Source gets forceRecord only when index is 0 and destination only when index is
         * pathCount - 1, so with pathCount 3 index 0 forces the source and index 2 the
         * destination, while pathCount 1 forces both.
         */
        internal fun fromApi(
            index: Int,
            pathCount: Int,
            response: PathInfoResponse,
            directions: List<PathDirectionResponse>?
        ): DiglettPathInfo {
            return DiglettPathInfo(
                id = response.id,
                projectId = response.projectId,
                type = PathType.values().firstOrNull {
                    // Matching is by exact, case-sensitive constant name, and any text that
                    // matches no constant yields UNDEFINED.
                    it.name == response.type
                } ?: PathType.UNDEFINED,
                source = DiglettSimpleNode.fromApi(
                    response = response.source,
                    directionResponse = directions,
                    forceRecord = index == 0
                ),
                destination = DiglettSimpleNode.fromApi(
                    response = response.destination,
                    directionResponse = directions,
                    forceRecord = index == (pathCount - 1)
                )
            )
        }
    }
}
