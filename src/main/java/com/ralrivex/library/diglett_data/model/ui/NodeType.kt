/*
 * Kinds a node can have, with Undefined as a catch-all.
 */
package com.ralrivex.library.diglett_data.model.ui

enum class NodeType {
    Entity, Walkable ,Beacon, Undefined
}
