package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.EntityNodeResponse

/**
 * @property id {String?}
 * @property nodeNumber {Int?}
 * @property projectId {String?}
 * @property floorPlanId {String?}
 * @property buildingId {String?}
 * @property nodeType {NodeType}
 * @property x {Float}
 * @property y {Float}
 * @property z {Float}
 * @property connectedNode {List<String>}
 * @property isEnable {Boolean}
 * @property entityInfo {DiglettEntityNodeEntity?}
 * @property beacon {DiglettEntityNodeBeacon?}
 * @property connectedBeaconNodeId {String?}
 *
 * @func nodeName(locale: String) {String} localized name, else the "_name" info, else "(x, y)"
 * @func info(key: String, locale: String) {String} info for key + locale, else for key, else "-"
 */
data class DiglettEntityNode internal constructor(
    val id: String?,
    val nodeNumber: Int?,
    val projectId: String?,
    val floorPlanId: String?,
    val buildingId: String?,
    val nodeType: NodeType,
    val x: Float,
    val y: Float,
    val z:Float,
    val connectedNode: List<String>,
    val isEnable: Boolean,
    val entityInfo: DiglettEntityNodeEntity?,
    val beacon: DiglettEntityNodeBeacon?,
    val connectedBeaconNodeId:String?
) {

    /**
     * Prefers the entry in names for this locale, then the "_name" info entry, and only then falls
     * back to the coordinates, e.g. "(1.5, 2.0)".
     */
    fun nodeName(locale: String): String {
        val name = entityInfo?.names?.get(locale) ?: entityInfo?.info?.get("_name")
        return name ?: "($x, $y)"
    }

    /**
     * Looks up key and locale joined with no separator, e.g. key "desc" and locale "en" gives
     * "descen". The default empty locale makes the first lookup the same as the plain key.
     */
    fun info(key: String, locale: String = ""): String {
        return entityInfo?.info?.get("$key$locale") ?: entityInfo?.info?.get(key) ?: "-"
    }

    /**
     * Identity compares only id, nodeNumber, floorPlanId and buildingId. A null or non-node
     * argument is never equal.
     */
    override fun equals(other: Any?): Boolean {
        val otherNode = (other as? DiglettEntityNode) ?: return false

        return otherNode.id == this.id
                && otherNode.nodeNumber == this.nodeNumber
                && otherNode.floorPlanId == this.floorPlanId
                && otherNode.buildingId == this.buildingId
    }

    /**
     * Hashes the same four fields equals compares, so equal nodes hash alike.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (nodeNumber ?: 0)
        result = 31 * result + (floorPlanId?.hashCode() ?: 0)
        result = 31 * result + (buildingId?.hashCode() ?: 0)
        return result
    }


    companion object {
        internal fun fromApi(response: EntityNodeResponse)
                : DiglettEntityNode {
            // When buildingId is absent, the "_building" info entry is used, so buildingId can be
            // non-null even when the response had none.
            val bid = response.buildingId ?: response.entityInfo?.info?.get("_building")
            // A type name not found in NodeType, or a null one, maps to Undefined instead of
            // failing.
            val nodeType = NodeType.values().find { it.name == response.nodeType } ?: NodeType.Undefined

            return DiglettEntityNode(
                response.id,
                response.nodeNumber,
                response.projectId,
                response.floorPlanId,
                bid,
                nodeType,
                response.x,
                response.y,
                response.z,
                response.connectedNode ?: listOf(),
                response.isEnable,
                response.entityInfo?.let { DiglettEntityNodeEntity.fromApi(it) },
                    response.beacon?.let { DiglettEntityNodeBeacon.fromApi(it) },
                    response.connectedBeaconNodeId
            )
        }
    }
}
