/*
 * Learns the remote server's node id by registering the owner node, requesting replication/nodeId
 * and reading the id from a response header. On success the id goes into the session's node info
 * and the remote node record, and the server is marked reachable. The loop ends only when the
 * scope stops being active or node info reports complete.
 */
package com.mineza.replication

import com.logging.ext.kotlin.d
import com.logging.ext.kotlin.w
import com.mineza.ext.http.setHeader
import com.mineza.ext.http.url
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

internal class NodeIdFetchCoroutine(private val session: ReplicationSession) {

    // Asks the server for its node id until it is known; failed attempts wait before retrying
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive && !session.nodeInfo.isComplete()) {
            try {
                // Runs on every attempt, so each retry registers again.
                session.nodeRegistry.register(session.ownerNodeId, session.serverUrl)

                session.logger.d { "${session.logPrefix} getRemoteNodeId: Making request to ${session.serverUrl} GET: replication/nodeId" }
                val resp: HttpResponse = session.httpClient.get {
                    setHeader(session.authHeaderName, session.authHeaderValue)
                    url(session.serverUrl, "replication/nodeId")
                }
                // A missing header gives null, and a non-numeric value makes toLong throw, which
                // the catch below treats as a failed attempt.
                val remoteNodeId = resp.headers["door-node-id"]?.toLong()
                session.logger.d { "${session.logPrefix} getRemoteNodeId: got response from ${session.serverUrl} node id=$remoteNodeId" }

                // A null id is turned into an exception so it takes the same log-and-retry path.
                remoteNodeId ?: throw IllegalStateException("${session.logPrefix} getRemoteNodeId : server did not provide node id")

                session.nodeInfo.setNodeId(remoteNodeId)
                session.remoteNodeUpdater.update(remoteNodeId, session.serverUrl)
                session.serverStatus.update { ServerStatus(true) }
            }catch(e: Exception){
                // Cancellation is swallowed without a delay. If the scope itself was cancelled,
                // the isActive check then ends the loop.
                if(e !is CancellationException) {
                    session.logger.w(e) { "${session.logPrefix} ERROR: getRemoteNodeId: cannot connect to remote server. Will try again." }
                    delay(session.retryDelay)
                }
            }
        }
    }
}
