/*
 * Keeps one non-blocking TCP connection to a server and multiplexes request and response traffic
 * over it through a single selector. connect opens the socket and runs the subclass's authenticate
 * on the calling thread, which can use serviceAuthentication or authentication. Only then does it
 * register a wake-up pipe and start a daemon service thread. service queues a request, indexes it
 * by id, pokes the pipe and blocks in waitForResponse, while the service thread packs queued
 * requests into frames and feeds incoming bytes to the connection. handleQueryResponse completes
 * the matching Request, and close, reachable from either thread, fails every pending request and
 * stops the loop.
 */
package com.gardedor.ws.fdbc.comm

import com.gardedor.core.protocol.QueryResponseStatus
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.core.protocol.net.Payload
import com.gardedor.core.protocol.net.TcpConnection
import com.gardedor.ws.fdbc.FDBCConnectionException
import com.gardedor.ws.fdbc.database.ResponseResult
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.finer
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.service.info
import com.gardedor.ws.service.severe
import com.gardedor.ws.service.warn
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Pipe
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Subclasses supply authenticate and onMessageReceived; host and port are read only when connect
 * builds the socket address.
 */
abstract class Link(
    protected val username: String = "",
    protected val password: String = "",
    protected var host: String,
    protected var port: Int,
    readerName: String,
    private val onConnectionClosed: () -> Unit = {},
){
    // Both values are milliseconds: 2000 for each select wait and 30000 as the idle budget before
    // serviceAuthentication gives up.
    private val SELECTOR_TIMEOUT = TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS)
    private val CONNECTION_TIMEOUT = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS)

    // Initial value only, so the property is never null; connect replaces it and the selector
    // before any I/O. The onMessage override forwards every message to onMessageReceived.
    private var connection: TcpConnection = object : TcpConnection(SocketChannel.open()) {
        override fun onMessage(messageType: MessageType, message: ByteBuffer) {
            onMessageReceived(messageType, message)
        }
    }

    // Set by connect from host and port; null before the first connect.
    var saddress: InetSocketAddress? = null
        private set

    private var selector = Selector.open()
    private var connectionKey: SelectionKey? = null

    // One-byte scratch buffer shared by every caller of notifyServer, which is why that method is
    // synchronized.
    private val notification: ByteBuffer = ByteBuffer.allocate(1)
    // Pending requests keyed by request id so handleQueryResponse can find them; a later request
    // with the same id, including the default 0, overwrites the earlier entry.
    private val responses = ConcurrentHashMap<Long, Request<*>>()
    // FIFO of requests not yet written; the service thread drains it in writeChannel.
    private val requests = ConcurrentLinkedQueue<Request<*>>()

    // Volatile because close clears it from any thread while the service loop and readAuthData
    // poll it.
    @Volatile
    private var runnable = true

    // Its source is registered for reads on the selector, so one byte written to the sink wakes
    // the service thread's select.
    private val pipe: Pipe = Pipe.open()

    // Daemon thread created unstarted; connect starts it once authentication has succeeded.
    private val serviceThread: Thread = thread(start = false, isDaemon = true, name = "[FLP] $readerName") { run() }

    // Implementations report failure by storing a non-null reason; connect then closes the socket
    // and selector and throws it.
    protected abstract fun authenticate(reason: AtomicReference<String?>)
    protected abstract fun onMessageReceived(messageType: MessageType, message: ByteBuffer)

    fun connect(){
        saddress = InetSocketAddress(host, port)

        fine("Opening a connection to $host:$port ...")
        // A fresh channel and selector are built on each call; any exception from opening them
        // propagates unchanged.
        runCatching {
            connection = object : TcpConnection(SocketChannel.open()) {
                override fun onMessage(messageType: MessageType, message: ByteBuffer) {
                    onMessageReceived(messageType, message)
                }
            }
            selector = Selector.open()
        }.exceptionOrNull()?.let{ throw it }

        if (!connection.socketChannel.isOpen) {
            throw FDBCConnectionException("Unable to open a connection.")
        }

        // Non-blocking mode has to be set before register, which rejects blocking channels.
        this.configureChannel(connection.socketChannel)

        // A non-blocking connect either finishes at once, so the key waits for writability, or
        // stays pending, so it waits for OP_CONNECT, which serviceAuthentication finishes.
        connectionKey = if (connection.socketChannel.connect(saddress as SocketAddress)) {
            fine("Channel connected.")
            connection.socketChannel.register(selector, SelectionKey.OP_WRITE)
        } else {
            connection.socketChannel.register(selector, SelectionKey.OP_CONNECT)
        }

        // authenticate drives the selector itself on this thread, so the service thread must not
        // be running yet.
        val authenticated = AtomicReference<String?>()
        authenticate(authenticated)
        val reason = authenticated.get()
        if (reason != null) {
            connection.socketChannel.close()
            selector.close()
            throw Exception(reason)
        }

        // The pipe joins the selector only after authentication, so readChannel and
        // serviceAuthentication only ever see the socket key.
        pipe.source().configureBlocking(false)
        pipe.source().register(selector, SelectionKey.OP_READ)

        serviceThread.start()
    }

    // Handshake helper: completes a pending connect, sends request framed as HELLO until fully
    // written, then hands the first read, at most 256 bytes, to a
    // LinkServiceAuthenticationConnClosure with onAuthResponse. Only consecutive empty selects
    // count toward the timeout. Each adds 2000 ms, so the 16th reaches 32000 > 30000,
    // onAuthResponse(null) is called and the method returns. Any select returning keys resets the
    // count.
    fun serviceAuthentication(
        request: ByteBuffer,
        onAuthResponse: (ByteBuffer?) -> Unit
    ) {
        val buffer = ByteBuffer.allocate(256)
        buffer.order(ByteOrder.BIG_ENDIAN)

        val p = Payload(request.limit())
        p.put(request, MessageType.HELLO)
        p.pack()

        val conn1 = LinkServiceAuthenticationConnClosure(this, onAuthResponse, connection.socketChannel)
        var waitingTime = 0L
        while (true) {
            var rread = selector.select(SELECTOR_TIMEOUT)
            if (rread > 0){
                waitingTime = 0L
                val iterator = selector.selectedKeys().iterator()
                while (iterator.hasNext()) {
                    val k = iterator.next()

                    if (k.isConnectable) {
                        val ch = k.channel() as SocketChannel
                        fine("Finishing connection to $host:$port ...")
                        // The result is only logged; interest switches to OP_WRITE either way.
                        val finished = ch.finishConnect()
                        fine("Connection to $host:$port finished: $finished.")
                        k.interestOps(SelectionKey.OP_WRITE)
                    }

                    if (k.isWritable) {
                        finer("writable!")
                        val ch = k.channel() as SocketChannel
                        // send may write only part of the frame; interest stays on OP_WRITE until
                        // it reports the whole frame sent.
                        val sent = p.send(ch)
                        if (sent) {
                            k.interestOps(SelectionKey.OP_READ)
                            finer("making readable!")
                        }
                        finer("writable 2!")
                    }

                    if (k.isReadable) {
                        finer("readable!")
                        // Only the bytes from this single read are passed on; the method returns
                        // without reading again.
                        rread = connection.socketChannel.read(buffer)
                        if (-1 == rread) {
                            connection.socketChannel.close()
                            selector.close()
                            throw Exception("Connection closed by peer.")
                        }
                        conn1.recv(buffer)
                        return
                    }
                    iterator.remove()
                }
            }else{
                val socketChannel = connection.socketChannel
                if (socketChannel.isConnectionPending) {
                    fine("Connecting to $host:$port ...")
                }
                waitingTime += SELECTOR_TIMEOUT
                if (CONNECTION_TIMEOUT< waitingTime) {
                    severe("Connection to $host:$port timed out!")
                    onAuthResponse(null)
                    return
                }
            }
        }
    }

    // Wakes up the service thread's selector through the pipe.
    @Synchronized
    private fun notifyServer(){
        // clear, put and rewind leave position 0 and limit 1, so exactly one byte is written.
        notification.clear()
        notification.put(1.toByte())
        notification.rewind()
        val written = pipe.sink().write(notification)
        fine("Pipe notified with $written")
    }

    // Clears the loop flag first, closes the socket, selector and both pipe ends, then completes
    // each pending request with a null body and ERROR before emptying both collections. Any
    // Throwable is logged, not thrown.
    fun close() {
        try {
            runnable = false
            connection.socketChannel.close()
            selector.close()
            pipe.sink().close()
            pipe.source().close()
            for (request in responses.values) {
                request.response(null, ResponseResult.ERROR)
            }
            responses.clear()
            requests.clear()
            // run() calls close on the service thread itself; joining there would never return, so
            // only other threads join.
            if (serviceThread.isAlive) {
                val thread = Thread.currentThread()
                if(thread.id != serviceThread.id){
                    serviceThread.join()
                }
            }
        } catch (e: Throwable) {
            severe(null, e)
        }
    }

    // Writes all of request, then fills response from the socket. A write of 0 bytes closes the
    // channel, so the next write attempt throws and surfaces as FDBCConnectionException.
    @Throws(FDBCConnectionException::class)
    internal fun authentication(request: ByteBuffer, response: ByteBuffer) {
        while (request.hasRemaining()) {
            try {
                if (connection.socketChannel.write(request) == 0) {
                    connection.socketChannel.close()
                }
            } catch (e: Throwable) {
                throw FDBCConnectionException(e)
            }
        }

        readAuthData(response)
    }

    // Loops until bb's position reaches its limit, so the limit has to equal the expected reply
    // size; a 64-byte buffer waits for 64 bytes. It also stops when close clears runnable.
    // Rewinding before and after puts data at position 0 and leaves it readable from there.
    private fun readAuthData(bb: ByteBuffer?) {
        bb ?: return
        bb.rewind()
        while (bb.hasRemaining() and runnable) {
            if (selector.select(SELECTOR_TIMEOUT) > 0) {
                readChannel(bb)
            } else {
                fine("Waiting for authentication response...")
            }
        }

        bb.rewind()
    }

    // Keys are removed after handling so the next select reports only new readiness; end of stream
    // closes the socket and selector and throws.
    private fun readChannel(bb: ByteBuffer) {
        val iterator = selector.selectedKeys().iterator()
        while (iterator.hasNext()) {
            val k = iterator.next()
            if (k.isReadable) {
                val ch = k.channel() as SocketChannel
                val bread = ch.read(bb)
                if (-1 == bread) {
                    connection.socketChannel.close()
                    selector.close()
                    throw FDBCConnectionException("Connection closed by peer.")
                }
            }
            iterator.remove()
        }
    }

    // Requests keep-alive, no Nagle delay for small frames, and 1 MiB kernel send and receive
    // buffers.
    private fun configureChannel(socketChannel: SocketChannel) {
        socketChannel.configureBlocking(false)
        socketChannel.socket().keepAlive = true
        socketChannel.socket().tcpNoDelay = true
        socketChannel.socket().sendBufferSize = 1024 * 1024
        socketChannel.socket().receiveBufferSize = 1024 * 1024
    }

    // A new frame is built only after the previous one is fully sent. A request is polled only
    // after put accepts it, so one that does not fit stays at the head for the next frame.
    private fun writeChannel(p: Payload, socketChannel: SocketChannel) {
        if (!p.hasDataToSend()) {
            var packedRequests = 0
            while (!requests.isEmpty()) {
                val r = requests.peek()
                if (!p.put(r.request.array())) {
                    break
                }
                requests.poll()
                packedRequests += 1
            }

            // With nothing packed, OP_WRITE is dropped so an always-writable socket stops waking
            // the loop; the next pipe notification turns it back on.
            if (0 >= packedRequests) {
                fine("Requests queue empty.")
                connectionKey!!.interestOps(SelectionKey.OP_READ)
                return
            }

            val packedSize = p.pack()

            fine("$packedRequests requests packed with total size $packedSize.")
        }
        // A partly sent frame stays in p and resumes on the next writable event.
        if (p.send(socketChannel)) {
            fine("Frame sent to the server.")
        }
    }

    /** Sends a request and waits for its response (no decoder, no callback). */
    fun service(requestData: ByteBuffer, requestId: Long = 0): Request<Any> = service<Any>(requestData, requestId, null, null)

    // Blocks the caller in waitForResponse. The request enters both collections before the pipe is
    // poked, so the service thread finds it on waking. If notifyServer fails, the request is
    // withdrawn and returned without waiting. Non-async requests are removed from both collections
    // once the wait ends.
    fun <T> service(
        requestData: ByteBuffer,
        requestId: Long = 0,
        onResponse: ((T, ResponseResult) -> Unit)? = null,
        decode: ((ByteBuffer) -> T)? = null,
        ): Request<T> {

        if (!runnable) {
            throw FDBCConnectionException("Connection is closed.")
        }

        val hexTid = hexString(requestId)

        // The unchecked cast lets the callback accept a null value, which the error handler below
        // passes.
        val request = Request(
            request = requestData,
            decode = decode,
            callback = onResponse as ((T?, ResponseResult) -> Unit)?
        )

        requests.add(request)
        responses[requestId] = request

        fine("RID[$hexTid] Request of size ${requestData.limit()} enqueued.")

        runCatching {
            notifyServer()
        }.exceptionOrNull()?.let {
            requests.remove(request)
            responses.remove(requestId)
            severe(null, it)
            return request
        }

        // Timeout maps to ETIMEOUT and Generic to ERROR. Either way the id is dropped and
        // onResponse gets a null value.
        request.waitForResponse(requestId) { requestError ->

            val result = when(requestError){
                Request.RequestError.Timeout -> {
                    warn("RID[$hexTid] Request timed out!")
                    ResponseResult.ETIMEOUT
                }
                Request.RequestError.Generic -> {
                    warn("RID[$hexTid] Request error!")
                    ResponseResult.ERROR
                }
            }

            responses.remove(requestId)
            onResponse?.invoke(null, result)
        }

        if(!request.async) {
            responses.remove(requestId)
            requests.remove(request)
        }

        return request
    }

    // The Payload persists across iterations so partly sent frames resume. Any exception ends the
    // loop, after which onConnectionClosed runs and close fails the pending requests.
    private fun run() {
        val buffer = ByteBuffer.allocate(16777212)
        buffer.order(ByteOrder.BIG_ENDIAN)
        val pipeBuffer = ByteBuffer.allocate(1)
        val sndBuffer = Payload()

        @Suppress("LoopWithTooManyJumpStatements")
        while (runnable) {
            try {
                var rread: Int = selector.select(SELECTOR_TIMEOUT)
                if (rread < 0) {
                    fine("Selector timed out.")
                    continue
                }

                val iterator = selector.selectedKeys().iterator()
                while (iterator.hasNext()) {
                    val k = iterator.next()
                    if (k.isReadable) {
                        if (k == connectionKey) {
                            val ch = k.channel() as SocketChannel

                            // Cleared before each read so data starts at position 0. What was read
                            // goes to connection.recv, whose onMessage override reaches
                            // onMessageReceived.
                            buffer.clear()
                            rread = ch.read(buffer)

                            if (-1 == rread) {
                                connection.socketChannel.close()
                                selector.close()
                                throw FDBCConnectionException("Connection closed by peer.")
                            }

                            fine("Read data of size $rread")
                            connection.recv(buffer)
                        } else {
                            // Any other readable key is the pipe source. One byte is drained per
                            // wake-up, and leftover bytes keep the key readable on later selects.
                            // Enabling OP_WRITE lets writeChannel pick up newly queued requests.
                            val ch = k.channel() as Pipe.SourceChannel

                            pipeBuffer.clear()
                            rread = ch.read(pipeBuffer)
                            if (-1 == rread) {
                                connection.socketChannel.close()
                                selector.close()
                                throw FDBCConnectionException("Pipe closed.")
                            }
                            fine("Read data from pipe of size $rread")
                            connectionKey!!.interestOps(SelectionKey.OP_WRITE or SelectionKey.OP_READ)
                        }
                    }
                    if (k.isWritable) {
                        val ch = k.channel() as SocketChannel
                        writeChannel(sndBuffer, ch)
                    }

                    iterator.remove()
                }
            } catch (e: Exception) {
                severe("Data read error: ${e.message}")
                severe(null, e)
                break
            }
        }
        onConnectionClosed()
        info("Closing manager thread ...")
        close()
    }

    // Reads a header in the buffer's current byte order: 8-byte request id, 8-byte query id and
    // 2-byte status, 18 bytes in all. For a 30-byte reply the remaining 12 bytes are copied into a
    // new big-endian buffer; with nothing left the body is null. INCOMPLETE maps to E2BIG, while
    // ERROR and UNSPEC both map to ERROR.
    fun handleQueryResponse(response: ByteBuffer) {
        val requestId = response.long
        val queryId = response.long
        val responseStatus = response.short
        val status = QueryResponseStatus.fromValue(responseStatus)
        val rs = when (status) {
            QueryResponseStatus.ERROR,
            QueryResponseStatus.UNSPEC -> ResponseResult.ERROR

            QueryResponseStatus.SUCCESS -> ResponseResult.SUCCESS
            QueryResponseStatus.INCOMPLETE -> ResponseResult.E2BIG
            QueryResponseStatus.ENOENT -> ResponseResult.ENOENT
        }

        val hexTid = hexString(requestId)

        fine("Handling query response RID=$hexTid QID=$queryId with status $status")

        val bb = if (response.hasRemaining()) {
            val r = ByteBuffer.allocate(response.remaining())
            r.order(ByteOrder.BIG_ENDIAN)
            r.put(response)
            r.flip()
            r
        } else {
            null
        }

        // The id may already be gone, for example after the timeout handler or close removed it;
        // the reply is then only logged.
        val request = responses[requestId]
        if (request != null) {
            request.response(bb, rs)
        } else {
            warn("RID[$hexTid] No such request.")
        }
    }
}
