/*
 * Pairs a node id with an integer status code, compared by value.
 */
package com.mineza.core.domain.node

data class NodeStatus(
    val nodeId: Long,
    val status: Int,
)
