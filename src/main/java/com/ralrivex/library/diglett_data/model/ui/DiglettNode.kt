/*
 * Turns a node response into a read-only UI model of a map node and offers lookups for its display
 * name and info values by locale. fromApi replaces missing response fields with defaults and hands
 * entity and beacon conversion to their own fromApi helpers. Instances can only be built within
 * the module, because the constructor is internal.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.NodeResponse

data class DiglettNode internal constructor(
    val id: String,
    val nodeNumber: Int,
    val projectId: String,
    val floorPlanId: String,
    val buildingId: String,
    val nodeType: NodeType ,
    val x: Float,
    val y: Float,
    val z: Float,
    val connectedNode: List<String>,
    val isEnable: Boolean,
    val entityInfo: DiglettNodeEntity?,
    val beacon: DiglettNodeBeacon?,
    val connectedBeaconNodeId: String?
) {
    fun nodeName(locale: String): String{
        // The name falls back from the localized name to the "_name" info entry and then to the
        // coordinates. For example, a node with no entity at x=1.5, y=2.0 yields "(1.5, 2.0)".
        return entityInfo?.names?.get(locale) ?: entityInfo?.info?.get("_name") ?: "($x, $y)"
    }

    fun info(key: String, locale: String = ""): String{
        // The key with the locale appended is tried first, so key "hours" with locale "en" looks
        // up "hoursen", then "hours", then gives "-". With the default empty locale, both lookups
        // use the same key.
        return entityInfo?.info?.get("$key$locale") ?: entityInfo?.info?.get(key) ?: "-"
    }

    /**
     * Equality and hash use only id, nodeNumber, floorPlanId and buildingId, so nodes that differ
     * in coordinates, type or links still compare equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if(other !is DiglettNode) return false
        return id == other.id && nodeNumber == other.nodeNumber && floorPlanId == other.floorPlanId && buildingId == other.buildingId
    }

    /**
     * The hash comes from a list of the same four fields, so nodes that are equal always hash
     * alike.
     */
    override fun hashCode(): Int = listOf(id, nodeNumber, floorPlanId, buildingId).hashCode()

    companion object {
        // A null connectedNode becomes an empty list, and a null entity or beacon stays null.
        internal fun fromApi(response: NodeResponse): DiglettNode {
            return DiglettNode(
                id = response.id,
                nodeNumber = response.nodeNumber,
                projectId = response.projectId,
                floorPlanId = response.floorPlanId,
                buildingId = response.buildingId,
                // Unknown or missing type names fall back to Undefined
                nodeType = response.nodeType?.let { type -> NodeType.values().find { it.name == type } } ?: NodeType.Undefined,
                x = response.x,
                y = response.y,
                z = response.z,
                connectedNode = response.connectedNode ?: emptyList(),
                isEnable = response.isEnable,
                entityInfo = response.entityInfo?.let { DiglettNodeEntity.fromApi(it) },
                beacon = response.beacon?.let { DiglettNodeBeacon.fromApi(it) },
                connectedBeaconNodeId = response.connectedBeaconNodeId
            )
        }
    }
}
