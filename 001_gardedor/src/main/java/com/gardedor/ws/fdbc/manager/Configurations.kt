/*
 * Talks to the manager over a Link to list, read, save, relabel, publish and delete
 * configurations, and to attach or detach them from agents; it also imports a configuration from
 * XML. Each remote call builds a MANAGER_QUERY request sized for its payload, writes the
 * configuration id as two longs where one is needed, sends it with link.service under the given
 * requestId, and checks isResponseError. On an error response most calls throw, while
 * readConfiguration logs it and returns null. The XML import validates against a schema before
 * parsing with the same ConfigurationParser.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.api.fdbc.FDBCException
import com.gardedor.core.protocol.ManagerQueryId
import com.gardedor.core.protocol.net.MessageType
import com.gardedor.ws.fdbc.FDBCConnectionException
import com.gardedor.ws.fdbc.comm.Link
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.finer
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.service.severe
import com.gardedor.ws.misc.uuid1
import com.gardedor.ws.misc.uuid2

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.ArrayList
import java.util.UUID

import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.stream.StreamSource

@Throws(Exception::class)
fun importConfiguration(inputStream: InputStream): Configuration? {
    // The whole stream is copied into memory in 1024-byte chunks so it can be consumed twice, once
    // for validation and once for parsing.
    val bos = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    while (true) {
        val rread = inputStream.read(buffer)
        // A negative count means end of stream; a zero count writes nothing and the loop reads
        // again.
        if (-1 >= rread)
            break
        bos.write(buffer, 0, rread)
    }

    // one copy for schema validation, one for the actual parse
    val `is1` = ByteArrayInputStream(bos.toByteArray())
    val `is2` = ByteArrayInputStream(bos.toByteArray())

    val xmlFile = StreamSource(`is1`)

    val dh = ConfigurationParser()
    // The schema returned from validation is reused below so the SAX parse is checked against the
    // same XSD resource.
    val schema = dh.validateConfigurationXML(xmlFile, "xsd/configuration.xsd")

    val factory = SAXParserFactory.newInstance()
    factory.isValidating = true
    factory.schema = schema
    // External general and parameter entities are switched off, so the parser does not resolve
    // external entity references in the document.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)

    val saxParser = factory.newSAXParser()
    // The ConfigurationParser is also the SAX handler and builds the result while parsing; its
    // configuration property is read afterwards and may be null.
    saxParser.parse(`is2`, dh)

    val nc = dh.configuration
    return nc
}

@Throws(FDBCConnectionException::class)
fun readConfigurationInfos(link: Link, requestId: Long): List<ConfigurationInfo> {
    // The listing request carries no payload, so its size is 0.
    val request = MessageType.MANAGER_QUERY.query(ManagerQueryId.CONFS_INFO.id, requestId, 0)
    val r = link.service(request, requestId)
    if (r.isResponseError())
        throw FDBCException("Cannot read configurations info")

    val configurations = ArrayList<ConfigurationInfo>()
    var response = r.response

    // Each ConfigurationInfo constructor consumes one record from the buffer, so records are read
    // until none remain; a null body gives an empty list and a log line.
    response?.let {
        while (it.hasRemaining()) {
            val c = ConfigurationInfo(it)
            configurations.add(c)
        }
    } ?: fine("No configurations found in the manager.")
    return configurations
}

@Throws(FDBCException::class, FDBCConnectionException::class)
fun saveConfiguration(link: Link, requestId: Long, c: Configuration, cinfo: ConfigurationInfo) {
    val bb = c.encode()
    val bbci = cinfo.encode()
    // The request size is the sum of the two buffers' capacities, and the info block is written
    // before the configuration body.
    val reqSize = bbci.capacity() + bb.capacity()

    val request = MessageType.MANAGER_QUERY.query(ManagerQueryId.CONF_SAVE.id, requestId, reqSize)
    request.put(bbci)
    request.put(bb)

    fine("RID[${hexString(requestId)}] Executing Configuration Save operation...")
    val r = link.service(request, requestId)
    if (r.isResponseError())
        throw Exception("Cannot save the configuration")
    // The configuration is marked persisted only after a non-error reply; the throw above leaves
    // the flag unchanged.
    c.isPersisted = true
}

@Throws(FDBCConnectionException::class)
fun readConfiguration(link: Link, requestId: Long, cid: UUID, published: Boolean): Configuration? {
    // The payload is the 16-byte UUID plus one published flag byte: 8 * 2 + 1 = 17 bytes.
    val reqSize = Long.SIZE_BYTES * 2 + Byte.SIZE_BYTES
    val request = MessageType.MANAGER_QUERY.query(ManagerQueryId.CONF_READ.id, requestId, reqSize)
    request.putLong(uuid1(cid))
    request.putLong(uuid2(cid))
    request.put(if (published) Configuration.PUBLISHED else Configuration.UNPUBLISHED)

    val r = link.service(request, requestId)
    if (r.isResponseError()) {
        severe("Cannot read configuration. Response error.")
        return null
    }

    val response = r.response
    // A body is decoded into a Configuration marked persisted because it came from the manager; a
    // null body also returns null.
    response?.let {
        val c = Configuration(it)
        c.isPersisted = true
        return c
    } ?: return null
}

@Throws(FDBCConnectionException::class)
fun updateConfigurationLabel(link: Link, requestId: Long, cid: UUID, label: String) {
    // An empty label fails here with IllegalArgumentException before anything is sent.
    require(label.isNotEmpty())
    val cl = encodeConfigurationLabel(label)
    // The size is the 16 id bytes plus the encoded label length, e.g. a label encoding to 10 bytes
    // gives 26.
    val reqSize = Long.SIZE_BYTES * 2 + cl.size
    val request = MessageType.MANAGER_QUERY.query(ManagerQueryId.CONF_UPDATE_LABEL.id, requestId, reqSize)
    request.putLong(uuid1(cid))
    request.putLong(uuid2(cid))
    request.put(cl)

    val r = link.service(request, requestId)
    if (r.isResponseError())
        throw Exception("Cannot update the configuration label to $label")
}

@Throws(FDBCConnectionException::class)
fun publishConfiguration(link: Link, requestId: Long, cid: UUID) {
    val reqSize = Long.SIZE_BYTES * 2
    // Publishing uses the CONF_ACTIVATE query with only the 16-byte id as payload.
    val request = MessageType.MANAGER_QUERY.query(ManagerQueryId.CONF_ACTIVATE.id, requestId, reqSize)

    request.putLong(uuid1(cid))
    request.putLong(uuid2(cid))

    val r = link.service(request, requestId)
    if (r.isResponseError())
        throw Exception("Cannot publish the configuration")
}

@Throws(FDBCConnectionException::class)
fun deleteConfiguration(link: Link, requestId: Long, cid: UUID) {
    val reqSize = Long.SIZE_BYTES * 2

    val request = MessageType.MANAGER_QUERY.query(ManagerQueryId.CONF_DELETE.id, requestId, reqSize)
    request.putLong(uuid1(cid))
    request.putLong(uuid2(cid))

    val r = link.service(request, requestId)
    if (r.isResponseError())
        throw Exception("Cannot delete the configuration")
}

@Throws(FDBCConnectionException::class)
fun attachOrDetachConfiguration(
        link: Link,
        requestId: Long,
        cid: UUID,
        agents: List<Long>,
        attach: Boolean = true): List<Long> {

    // At least one agent is required; with 3 agents the size is 8 * (2 + 3) = 40 bytes. The bound
    // below allows at most 2097149 agents, since 8 * 2097151 = 16777208.
    require(agents.any())
    val reqSize = Long.SIZE_BYTES * (2 + agents.size)
    require(reqSize < 16777212)

    // The same payload layout serves both directions; only the query id differs.
    val queryId = if (attach) ManagerQueryId.AGENT_CONF_ATTACH else ManagerQueryId.AGENT_CONF_DETACH
    val request = MessageType.MANAGER_QUERY.query(queryId.id, requestId, reqSize)
    request.putLong(uuid1(cid))
    request.putLong(uuid2(cid))
    agents.forEach { request.putLong(it) }
    val r = link.service(request, requestId)
    if (r.isResponseError())
        throw Exception("Cannot reattach the configuration")

    // The reply is read as a sequence of longs; zero ids are skipped, and a null body returns an
    // empty list.
    val out = ArrayList<Long>()
    r.response?.let {
        while (it.hasRemaining()) {
            val aid = it.long
            if (0L != aid) {
                out.add(aid)
            }
        }
        finer("Received agents attached: ${out.size}")
    }
    return out
}
