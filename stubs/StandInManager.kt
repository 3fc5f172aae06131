// Stand-in for the Gardedor Manager: not the Manager, only a plain stand-in that lets the Workstation's own code run.
// It listens with TLS on loopback, speaks the Workstation's protocol (frames, HELLO, queries, pushes) with the
// project's own protocol classes, answers from the data file it is given and keeps what it is sent while it runs.
// It holds no licence and grants none.
package com.gardedor.stubs

import com.gardedor.common.Compression
import com.gardedor.common.protocol.MessageType
import com.gardedor.common.protocol.Protocol
import com.gardedor.common.protocol.QueryResponseStatus
import com.gardedor.common.protocol.net.Frame
import com.gardedor.common.protocol.net.Payload
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.ByteToMessageDecoder
import io.netty.handler.ssl.SslHandler
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Settings the stand-in is started with (JSON file, see stubs/standin-settings.json). */
@Serializable
class StandInSettings(
    val host: String = "127.0.0.1",
    val port: Int = 9443,
    val keyStore: String = "target/stand-in/manager-key.p12",
    val trustStore: String = "target/stand-in/manager-truststore.jks",
    val storePassword: String = "stand-in",
    val dataFile: String = "stubs/standin-data.json",
    val heartbeatSeconds: Long = 5,
    val onlineSeconds: Long = 15,
    val users: List<StandInUser> = emptyList(),
    val serverSettings: Map<String, String> = emptyMap(),
)

/** A user the stand-in starts with: permission names of User.Permission, banned application names. */
@Serializable
class StandInUser(
    val name: String,
    val password: String,
    val permissions: List<String> = emptyList(),
    val banned: List<String> = emptyList(),
)

internal val standInJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** One message of a frame: its type and body. */
internal class StandInMessage(val type: MessageType, val body: ByteBuffer)

/**
 * The stand-in Manager: a TLS server on loopback that answers each Workstation connection with a [StandInSession].
 */
class StandInManager(val settings: StandInSettings, val data: StandInData) {
    val startTime = System.currentTimeMillis()
    internal val state = StandInState(this)
    internal val sessions = ConcurrentHashMap.newKeySet<StandInSession>()
    private val bossGroup = NioEventLoopGroup(1)
    private val workerGroup = NioEventLoopGroup(2)
    private val pushes = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stand-in pushes").apply { isDaemon = true } }
    private var channel: Channel? = null

    /** Port actually listened on (the settings' port, or the one chosen when it is 0). */
    val port: Int
        get() = (channel?.localAddress() as? InetSocketAddress)?.port ?: settings.port

    fun start(): StandInManager {
        val sslContext = serverSslContext(settings)
        val bootstrap = ServerBootstrap()
            .group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    val engine = sslContext.createSSLEngine()
                    engine.useClientMode = false
                    val session = StandInSession(this@StandInManager, ch)
                    ch.pipeline().addLast(SslHandler(engine), StandInFrameDecoder(), StandInHandler(session))
                    sessions.add(session)
                    ch.closeFuture().addListener { sessions.remove(session) }
                }
            })
        channel = bootstrap.bind(settings.host, settings.port).syncUninterruptibly().channel()
        pushes.scheduleAtFixedRate({ runCatching { pushHeartbeats() }.onFailure { log("heartbeat push failed: $it") } },
            settings.heartbeatSeconds, settings.heartbeatSeconds, TimeUnit.SECONDS)
        pushes.scheduleAtFixedRate({ runCatching { pushOnlineData() }.onFailure { log("online data push failed: $it") } },
            settings.onlineSeconds, settings.onlineSeconds, TimeUnit.SECONDS)
        log("Stand-in Gardedor Manager listening with TLS on ${settings.host}:$port " +
                "(trust store for the Workstation: ${File(settings.trustStore).absolutePath})")
        return this
    }

    fun stop() {
        pushes.shutdownNow()
        channel?.close()?.syncUninterruptibly()
        workerGroup.shutdownGracefully()
        bossGroup.shutdownGracefully()
    }

    private fun pushHeartbeats() {
        val targets = sessions.filter { it.ready }
        if (targets.isEmpty() || data.agents.isEmpty()) return
        val now = System.currentTimeMillis()
        val (live, gone) = data.agents.partition { it.connectedAt(now) }
        val message = message(MessageType.PUSH_AGENT_HEARTBEAT, live.map { state.heartbeat(it, now) })
        targets.forEach { session ->
            if (live.isNotEmpty()) session.send(message)
            session.agentsSeen.addAll(live.map { it.id.id })
            // an agent past its stop time is gone: whoever had its heartbeats is told it is offline, once
            gone.filter { session.agentsSeen.remove(it.id.id) }.forEach { session.send(MessageType.PUSH_AGENT_OFFLINE.offline(it.id.id)) }
        }
    }

    private fun pushOnlineData() {
        val targets = sessions.filter { it.ready && it.online }
        if (targets.isEmpty()) return
        val now = System.currentTimeMillis()
        val message = message(MessageType.PUSH_ONLINE_DATA, data.applications.map { state.onlineRecord(it, now) })
        targets.forEach { it.send(message) }
    }
}

/** Messages of one Workstation connection: HELLO first, then queries, agent commands and pushes. */
internal class StandInSession(val manager: StandInManager, val channel: Channel) {
    @Volatile var user: KeptUser? = null
    @Volatile var adminMode = false
    @Volatile var ready = false
    @Volatile var online = false
    /** connection ids of the agents whose heartbeats this Workstation was sent */
    val agentsSeen: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    fun send(message: ByteBuffer) {
        channel.writeAndFlush(frame(message))
    }

    fun respond(requestId: Long, status: QueryResponseStatus, body: ByteArray = ByteArray(0)) {
        val response = MessageType.QUERY_RESPONSE.queryResponse(requestId, status, body.size)
        response.put(body)
        send(response)
    }

    fun handle(m: StandInMessage) {
        val bb = m.body
        when (m.type) {
            MessageType.HELLO -> manager.state.hello(this, bb)
            MessageType.QUERY_MANAGER, MessageType.QUERY_DATABASE, MessageType.QUERY_AGENT -> {
                val requestId = bb.long
                val queryId = bb.long
                if (user == null) return respond(requestId, QueryResponseStatus.ERROR)
                val answer = runCatching {
                    when (m.type) {
                        MessageType.QUERY_MANAGER -> manager.state.managerQuery(this, queryId, bb)
                        MessageType.QUERY_DATABASE -> manager.data.databaseQuery(queryId, bb)
                        else -> manager.state.agentQuery(requestId, queryId, bb)
                    }
                }.getOrElse {
                    log("request $requestId (${m.type} $queryId) failed: $it")
                    Answer(QueryResponseStatus.ERROR)
                }
                if (answer.message != null) send(answer.message) else respond(requestId, answer.status, answer.body)
            }
            MessageType.AGENT_COMMAND -> {
                // agent commands carry no request id: they are answered with request id 0
                val commandId = bb.long
                val status = if (user == null) QueryResponseStatus.ERROR
                    else runCatching { manager.state.agentCommand(commandId, bb) }.getOrElse { QueryResponseStatus.ERROR }
                respond(0L, status)
            }
            else -> log("unsupported message ${m.type}")
        }
    }
}

/** What a query is answered with: a status and body, or a whole QUERY_RESPONSE message made elsewhere. */
internal class Answer(val status: QueryResponseStatus, val body: ByteArray = ByteArray(0), val message: ByteBuffer? = null)

internal fun ok(body: ByteArray = ByteArray(0)) = Answer(QueryResponseStatus.SUCCESS, body)

private class StandInHandler(private val session: StandInSession) : SimpleChannelInboundHandler<StandInMessage>() {
    override fun channelRead0(ctx: ChannelHandlerContext, msg: StandInMessage) {
        session.handle(msg)
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        log("connection ${ctx.channel().remoteAddress()} closed: $cause")
        ctx.close()
    }
}

/**
 * Reads frames: 12-byte header (magic, net version, payload size, CRC), payload block, original size;
 * the block is LZ4-decompressed when the original size is larger, then split into messages.
 */
private class StandInFrameDecoder : ByteToMessageDecoder() {
    override fun decode(ctx: ChannelHandlerContext, bb: ByteBuf, out: MutableList<Any>) {
        if (bb.readableBytes() < Frame.HEADER_SZ) return
        val start = bb.readerIndex()
        val magic = bb.getShort(start)
        val version = bb.getShort(start + 2)
        val payloadSize = bb.getInt(start + 4)
        if (magic != Frame.NET_MAGIC || version != Protocol.NET_PROTOCOL_VERSION || payloadSize !in Payload.MIN_SZ..Payload.MAX_SZ) {
            log("bad frame header (magic $magic, version $version, size $payloadSize): closing")
            bb.skipBytes(bb.readableBytes())
            ctx.close()
            return
        }
        if (bb.readableBytes() < Frame.HEADER_SZ + payloadSize) return
        bb.skipBytes(Frame.HEADER_SZ)
        val block = ByteArray(payloadSize - Payload.MIN_SZ)
        bb.readBytes(block)
        val originalSize = bb.readInt()
        val payload = if (originalSize > block.size) {
            val decompressed = ByteArray(originalSize)
            val n = Compression.getDefault().decompress(block, block.size, decompressed, originalSize)
            check(n == originalSize) { "frame decompression failed" }
            decompressed
        } else {
            block
        }
        val data = ByteBuffer.wrap(payload)
        while (data.remaining() >= 5) {
            val type = MessageType.fromValue(data.get())
            val size = data.int
            if (type == MessageType.UNSPEC || size < 0 || size > data.remaining()) {
                log("bad message in frame: closing")
                ctx.close()
                return
            }
            val body = ByteArray(size)
            data.get(body)
            out.add(StandInMessage(type, ByteBuffer.wrap(body)))
        }
    }
}

/** Frames one or more messages; the stand-in never compresses what it sends. */
internal fun frame(message: ByteBuffer): ByteBuf {
    val size = message.limit()
    val header = ByteBuffer.allocate(Frame.HEADER_SZ)
    Frame.encode(header, size + Payload.MIN_SZ)
    return Unpooled.buffer(Frame.HEADER_SZ + size + Payload.MIN_SZ)
        .writeBytes(header)
        .writeBytes(message.array(), 0, size)
        .writeInt(size)
}

/** A push message: type, body size, then the records back to back. */
internal fun message(type: MessageType, records: List<ByteArray>): ByteBuffer {
    val size = records.sumOf { it.size }
    val bb = ByteBuffer.allocate(5 + size)
    bb.put(type.rawValue)
    bb.putInt(size)
    records.forEach { bb.put(it) }
    return bb
}

internal fun log(s: String) = println("[stand-in manager] $s")

/**
 * Key store with a key and certificate made for localhost (DNS localhost, IP 127.0.0.1) at the first start,
 * and a trust store holding that certificate for the Workstation's -Djavax.net.ssl.trustStore.
 */
private fun serverSslContext(s: StandInSettings): SSLContext {
    val keyStore = File(s.keyStore).absoluteFile
    val trustStore = File(s.trustStore).absoluteFile
    if (!keyStore.exists() || !trustStore.exists()) {
        keyStore.parentFile.mkdirs()
        trustStore.parentFile.mkdirs()
        keyStore.delete()
        trustStore.delete()
        val certificate = File(keyStore.parentFile, "manager.cer")
        val pw = s.storePassword
        keytool("-genkeypair", "-alias", "manager", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=localhost, O=Gardedor Manager stand-in", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-keystore", keyStore.path, "-storetype", "PKCS12", "-storepass", pw, "-keypass", pw)
        keytool("-exportcert", "-alias", "manager", "-keystore", keyStore.path, "-storetype", "PKCS12",
            "-storepass", pw, "-file", certificate.path)
        keytool("-importcert", "-noprompt", "-alias", "gardedor-manager-stand-in", "-file", certificate.path,
            "-keystore", trustStore.path, "-storetype", "JKS", "-storepass", pw)
        log("certificate for localhost made: ${keyStore.path}, trust store ${trustStore.path}")
    }
    val ks = KeyStore.getInstance("PKCS12")
    FileInputStream(keyStore).use { ks.load(it, s.storePassword.toCharArray()) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmf.init(ks, s.storePassword.toCharArray())
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
}

private fun keytool(vararg args: String) {
    val jdkTool = File(System.getProperty("java.home"), "bin/keytool")
    val command = listOf(if (jdkTool.exists()) jdkTool.path else "keytool") + args
    val p = ProcessBuilder(command).redirectErrorStream(true).start()
    val output = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { "keytool failed: $output" }
}

/** Loads the settings file and the data file it names. */
fun loadStandIn(settingsFile: File): StandInManager {
    val settings = standInJson.decodeFromString(StandInSettings.serializer(), settingsFile.readText())
    val data = StandInData.load(File(settings.dataFile), System.currentTimeMillis())
    return StandInManager(settings, data)
}

/** Starts the stand-in Manager: argument = settings file (default stubs/standin-settings.json). */
fun main(args: Array<String>) {
    val manager = loadStandIn(File(args.firstOrNull() ?: "stubs/standin-settings.json")).start()
    Runtime.getRuntime().addShutdownHook(Thread { manager.stop() })
    Thread.currentThread().join()
}
