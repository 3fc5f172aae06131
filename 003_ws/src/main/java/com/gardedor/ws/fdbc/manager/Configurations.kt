/*
 * Imports configurations from XML and works on configurations held by the manager over a Link:
 * reading their infos, reading, saving, relabelling, publishing, deleting, and attaching or
 * detaching agents. Each remote call builds a MANAGER_QUERY buffer from a query id, the request id
 * and a payload size, appends that payload, sends it with link.service under the same request id
 * and checks isResponseError. Configuration ids are sent as two longs, from uuid1 and then uuid2.
 * On a response error most calls throw, while readConfiguration logs and returns null.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.api.fdbc.FDBCException
import com.gardedor.core.protocol.ManagerQueryId.AGENT_CONF_ATTACH
import com.gardedor.core.protocol.ManagerQueryId.AGENT_CONF_DETACH
import com.gardedor.core.protocol.ManagerQueryId.CONFS_INFO
import com.gardedor.core.protocol.ManagerQueryId.CONF_ACTIVATE
import com.gardedor.core.protocol.ManagerQueryId.CONF_DELETE
import com.gardedor.core.protocol.ManagerQueryId.CONF_READ
import com.gardedor.core.protocol.ManagerQueryId.CONF_SAVE
import com.gardedor.core.protocol.ManagerQueryId.CONF_UPDATE_LABEL
import com.gardedor.core.protocol.net.MessageType.MANAGER_QUERY
import com.gardedor.ws.fdbc.comm.Link
import com.gardedor.ws.fdbc.comm.Request
import com.gardedor.ws.misc.fine
import com.gardedor.ws.misc.finer
import com.gardedor.ws.misc.hexString
import com.gardedor.ws.misc.severe
import com.gardedor.ws.misc.uuid1
import com.gardedor.ws.misc.uuid2

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.UUID

import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.stream.StreamSource

fun importConfiguration(inputStream: InputStream): Configuration? {
	val bos = ByteArrayOutputStream() // output stream
	val buffer = ByteArray(1024)
	// Copies the whole stream into memory, 1024 bytes at a time, until read returns -1, so the
	// same bytes can be read twice below.
	do {
		val rread = inputStream.read(buffer)
		if (rread == -1) break
		bos.write(buffer, 0, rread)
	} while (true)
	//stream(s) for reading
	val validationStream = ByteArrayInputStream(bos.toByteArray())
    // Uses a second stream over the same bytes, because validation consumes the first one.
    val parseStream = ByteArrayInputStream(bos.toByteArray())
	var xmlSource = StreamSource(validationStream)
	val handler = ConfigurationParser()
	// Validation of XML
	val schema = handler.validateConfigurationXML(xmlSource,"xsd/configuration.xsd")
	// Parsing and decoding of the configuration from XML using the handler defined above
	val factory = SAXParserFactory.newInstance()
	// External general and parameter entities are turned off before the parser is created.
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
	factory.isValidating = true
	factory.schema = schema
	val saxParser = factory.newSAXParser()
	// Parsing
	saxParser.parse(parseStream, handler)
    // This may be null if the handler has not built a configuration.
    return handler.configuration
}

fun readConfigurationInfos(link: Link, requestId: Long): List<ConfigurationInfo> {
	// This query has no payload, so its size is 0.
	val request = MANAGER_QUERY.query(CONFS_INFO.id, requestId, 0)
	val r: Request = link.service(request, requestId)
	if(r.isResponseError())
		throw FDBCException("Cannot read configurations info")
	val configurations = mutableListOf<ConfigurationInfo>()
	// Each ConfigurationInfo read from the buffer consumes one record until none remain; a null
	// response only logs and gives an empty list.
	r.response?.let { bb ->
		while(bb.hasRemaining()) {
			val c = ConfigurationInfo(bb)
			configurations.add(c)
		}
	} ?: fine("No configurations found in the manager.")
	return configurations
}

fun saveConfiguration(link: Link, requestId: Long, c: Configuration, cinfo: ConfigurationInfo) {
	val bb = c.encode()
	val bbci = cinfo.encode()
	// The payload size is the sum of both encoded buffers' capacities; the info goes first and the
	// configuration body after it.
	val reqSize = bbci.capacity() + bb.capacity()
	val buffer = MANAGER_QUERY.query(CONF_SAVE.id, requestId, reqSize)
	buffer.put(bbci)
	buffer.put(bb)
	fine("RID[${requestId.hexString()}] Executing Configuration Save operation...")
	val r: Request = link.service(buffer, requestId)
	if(r.isResponseError())
		throw Exception("Cannot save the configuration")
	// Set only after the manager accepts the save, because a failed save throws before this line.
	c.persisted = true
}

fun readConfiguration(link: Link, requestId: Long, cid: UUID, published: Boolean): Configuration? {
	// 8 + 8 bytes for the id halves plus 1 flag byte = 17.
	val reqSize = 17
	val buffer = MANAGER_QUERY.query(CONF_READ.id, requestId, reqSize)
	buffer.putLong(uuid1(cid))
	buffer.putLong(uuid2(cid))
	buffer.put(if(published) Configuration.PUBLISHED else Configuration.UNPUBLISHED)
	val r: Request = link.service(buffer, requestId)
	if(r.isResponseError()) {
		severe("Cannot read configuration. Response error.")
		return null
	}
	// A configuration decoded from the response is marked persisted; a missing response yields
	// null.
	r.response?.let { return Configuration(it).apply { persisted = true }}
	return null
}

fun updateConfigurationLabel(link: Link, requestId: Long, cid: UUID, label: String) {
	// An empty label fails with IllegalArgumentException before any request is sent.
	require(label.isNotEmpty())
	val cl = encodeConfigurationLabel(label)
	// 16 bytes of id plus the encoded label; for example, a 5-byte encoding gives 21.
	val reqSize = 16 + cl.size
	val buffer = MANAGER_QUERY.query(CONF_UPDATE_LABEL.id, requestId, reqSize)
	buffer.putLong(uuid1(cid))
	buffer.putLong(uuid2(cid))
	buffer.put(cl)
	val r: Request = link.service(buffer, requestId)
	if(r.isResponseError())
		throw Exception("Cannot update the configuration label to $label")
}

fun publishConfiguration(link: Link, requestId: Long, cid: UUID) {
	val reqSize = 16
	val buffer = MANAGER_QUERY.query(CONF_ACTIVATE.id, requestId, reqSize)
	buffer.putLong(uuid1(cid))
	buffer.putLong(uuid2(cid))
	val r: Request = link.service(buffer, requestId)
	if(r.isResponseError())
		throw Exception("Cannot publish the configuration")
}

fun deleteConfiguration(link: Link, requestId: Long, cid: UUID) {
	val reqSize = 16
	val buffer = MANAGER_QUERY.query(CONF_DELETE.id, requestId, reqSize)
	buffer.putLong(uuid1(cid))
	buffer.putLong(uuid2(cid))
	val r: Request = link.service(buffer, requestId)
	if(r.isResponseError())
		throw Exception("Cannot delete the configuration")
}

fun attachOrDetachConfiguration(link: Link, requestId: Long, cid: UUID, agents: List<Long>, attach: Boolean = true): List<Long> {
	require(agents.isNotEmpty())
	// Each item is one long; for example, 3 agents give (2 + 3) * 8 = 40 bytes.
	val reqSize = (2 + agents.size) * 8//cid, agents[]
	// Oversized agent lists are rejected with IllegalArgumentException before the buffer is built.
	require(reqSize < 16777212)
	val queryId = if(attach) AGENT_CONF_ATTACH else AGENT_CONF_DETACH
	val buffer = MANAGER_QUERY.query(queryId.id, requestId, reqSize)
	buffer.putLong(uuid1(cid))
	buffer.putLong(uuid2(cid))
	agents.forEach { buffer.putLong(it) }
	val r = link.service(buffer, requestId)
	if(r.isResponseError())
		throw Exception("Cannot reattach the configuration")
	val out = mutableListOf<Long>()
	r.response?.let { bb ->
		while(bb.hasRemaining()) {
			// The response is read as a run of agent ids, and zero ids are left out of the result.
			val aid = bb.long
			if(aid != 0L)
				out.add(aid)
		}
		finer("Received agents attached: ${out.size}")
	}
	return out
}
