/*
 * Signals the session's status channel each time an emitted status list shows this node with
 * status 1.
 */
package com.mineza.replication

import com.mineza.core.domain.node.NodeStatus
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveNodeCollector(
    private val session: ReplicationSession,
    private val nodeId: Long,
): FlowCollector<List<NodeStatus>> {

    override suspend fun emit(value: List<NodeStatus>) {
        val isActive = value.any { it.nodeId == nodeId && it.status == 1 }
        if(isActive)
            // trySend never suspends and its result is ignored, so a full channel drops the
            // signal.
            session.statusChannel.trySend(Unit)
    }

}
