/*
 * Describes one map node bound from JSON by Jackson, with x/y/z coordinates, a type string, links
 * to walkable nodes, and an optional nested entity or beacon.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are ignored; connectedWalkableNodeIdList and enabled bind to connectedNode and
 * isEnable, and only nodeNumber, nodeType, the coordinates and isEnable are declared non-nullable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class EntityNodeResponse(
    @JsonProperty("id") val id: String?,
    @JsonProperty("nodeNumber") val nodeNumber: Int,
    @JsonProperty("projectId") val projectId: String?,
    @JsonProperty("buildingId") val buildingId: String?,
    @JsonProperty("floorPlanId") val floorPlanId: String?,
    @JsonProperty("nodeType") val nodeType: String,
    @JsonProperty("x") val x: Float,
    @JsonProperty("y") val y: Float,
    @JsonProperty("z") val z: Float,
    @JsonProperty("connectedWalkableNodeIdList") val connectedNode: List<String>?,
    @JsonProperty("enabled") val isEnable: Boolean,
    @JsonProperty("entityInfo") val entityInfo: EntityNodeEntityResponse?,
    @JsonProperty("beacon") val beacon: EntityNodeBeaconResponse?,
    @JsonProperty("connectedBeaconNodeId") val connectedBeaconNodeId: String?
)
