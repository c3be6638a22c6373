/*
 * Holds one replication link from a local node to a server and starts its background work. start
 * launches a node-id fetch and, in parallel, a collector of node-status lists that needs the id
 * held in nodeInfo. The session itself, with its shared nodeInfo, serverStatus and statusChannel,
 * is handed to both coroutines.
 */
package com.mineza.replication

import com.mineza.core.domain.node.NodeStatus
import io.ktor.client.HttpClient
import java.util.logging.Logger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ReplicationSession(
    val ownerNodeId: Long,
    val serverUrl: String,
    val authHeaderName: String,
    val authHeaderValue: String,
    val httpClient: HttpClient,
    val nodeRegistry: NodeRegistry,
    val remoteNodeUpdater: RemoteNodeUpdater,
    val logger: Logger,
    val retryDelay: Long = 10_000,
) {
    val logPrefix = "[$ownerNodeId -> $serverUrl]"
    val nodeInfo = NodeInfo()
    val serverStatus = MutableStateFlow(ServerStatus(false))
    /**
     * Capacity 1 keeps at most one pending signal until it is received.
     */
    val statusChannel = Channel<Unit>(1)

    fun start(scope: CoroutineScope, nodeStatuses: Flow<List<NodeStatus>>) {
        scope.launch { NodeIdFetchCoroutine(this@ReplicationSession).run(this) }
        // Suspends until nodeInfo.nodeId completes, so no statuses are collected before then.
        scope.launch { nodeStatuses.collect(ActiveNodeCollector(this@ReplicationSession, nodeInfo.nodeId.await())) }
    }
}

data class ServerStatus(val reachable: Boolean)

class NodeInfo {
    val nodeId = CompletableDeferred<Long>()
    fun isComplete() = nodeId.isCompleted
    /**
     * complete returns false once the id is already set, so the first id stays.
     */
    fun setNodeId(id: Long) = nodeId.complete(id)
}

fun interface NodeRegistry {
    suspend fun register(nodeId: Long, serverUrl: String)
}

fun interface RemoteNodeUpdater {
    suspend fun update(remoteNodeId: Long, serverUrl: String)
}
