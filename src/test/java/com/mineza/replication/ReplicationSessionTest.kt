/*
 * Drives ReplicationSession against a mocked HTTP server whose node-id response header is scripted
 * per request, and checks the logged call order and the final signals; main runs the same setup
 * from command-line arguments.
 */
package com.mineza.replication

import com.mineza.core.domain.node.NodeStatus
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.headersOf
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

/**
 * Each request consumes the next scripted header value; null sends no header, and a retryDelay of
 * 1 keeps retries fast.
 */
private fun session(nodeIds: MutableList<String?>, log: (String) -> Unit) = ReplicationSession(1, "http://server", "auth", "token", HttpClient(MockEngine {
    log("GET ${it.url} ${it.headers["auth"]}")
    respond("", headers = headersOf("door-node-id", listOfNotNull(nodeIds.removeAt(0))))
}), { nodeId, url -> log("register($nodeId, $url)") }, { id, url -> log("update($id, $url)") }, Logger.getLogger("test"), 1)

/**
 * args[0] scripts one header value; each later argument is an id:status pair.
 */
fun main(args: Array<String>) {
    val session = session(mutableListOf(args[0]), ::println)
    runBlocking { session.start(this, flowOf(args.drop(1).map { val (id, status) = it.split(":"); NodeStatus(id.toLong(), status.toInt()) })) }
    Dispatchers.shutdown()
    println("active: ${session.statusChannel.tryReceive().isSuccess}")
}

class ReplicationSessionTest {
    @Test
    fun fetchesNodeIdThenSignalsActiveNode() = runBlocking {
        val log = mutableListOf<String>()
        val session = session(mutableListOf("x", null, "42"), { log += it })
        // coroutineScope returns only after both launched coroutines finish, including collecting
        // the single-element flow.
        coroutineScope { session.start(this, flowOf(listOf(NodeStatus(42, 1)))) }
        val attempt = listOf("register(1, http://server)", "GET http://server/replication/nodeId token")
        // Three scripted values yield three register-and-GET attempts; only then is node 42
        // updated.
        assertEquals(attempt + attempt + attempt + "update(42, http://server)", log)
        assertTrue(session.serverStatus.value.reachable)
        assertTrue(session.statusChannel.tryReceive().isSuccess)
    }

    @Test
    fun signalsNothingForInactiveOrOtherNode() = runBlocking {
        val session = session(mutableListOf(), {})
        // Node 42 is inactive and node 7 is not the session's node, so nothing is signalled.
        ActiveNodeCollector(session, 42).emit(listOf(NodeStatus(42, 0), NodeStatus(7, 1)))
        assertTrue(session.statusChannel.tryReceive().isFailure)
    }
}
