/*
 * Models one node decoded from JSON, covering its project, building and floor plan, its x, y and z
 * coordinates, and optional links to walkable neighbours, an entity and a beacon, nesting
 * NodeEntityResponse and NodeBeaconResponse.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Some JSON keys differ from the property names: connectedWalkableNodeIdList fills connectedNode
 * and enabled fills isEnable. Only connectedNode, entityInfo, beacon and connectedBeaconNodeId are
 * nullable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class NodeResponse(
    @JsonProperty("id") val id: String,
    @JsonProperty("nodeNumber") val nodeNumber: Int,
    @JsonProperty("projectId") val projectId: String,
    @JsonProperty("buildingId") val buildingId: String,
    @JsonProperty("floorPlanId") val floorPlanId: String,
    @JsonProperty("nodeType") val nodeType: String,
    @JsonProperty("x") val x: Float,
    @JsonProperty("y") val y: Float,
    @JsonProperty("z") val z: Float,
    @JsonProperty("connectedWalkableNodeIdList") val connectedNode: List<String>?,
    @JsonProperty("enabled") val isEnable: Boolean,
    @JsonProperty("entityInfo") val entityInfo: NodeEntityResponse?,
    @JsonProperty("beacon") val beacon: NodeBeaconResponse?,
    @JsonProperty("connectedBeaconNodeId") val connectedBeaconNodeId: String?
)
