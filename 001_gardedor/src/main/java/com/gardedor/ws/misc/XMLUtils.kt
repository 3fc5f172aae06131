/*
 * Validates an XML file against an XSD read from the classpath. It returns the compiled schema
 * when validation passes, or null when loading, compiling or validation fails, after logging the
 * error.
 */
package com.gardedor.ws.misc

import com.gardedor.ws.service.severe
import java.io.File
import javax.xml.XMLConstants
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.Schema
import javax.xml.validation.SchemaFactory

class XMLUtils {
    fun validateXML(xml: File, xsd: String): Schema? {
        val xmlFile = StreamSource(xml)
        // The xsd argument is a resource name resolved through this class's loader, not a file
        // path.
        val input = javaClass.classLoader.getResourceAsStream(xsd)
        val schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema")
        var schema : Schema?  = null
        try {
            schema = schemaFactory.newSchema(StreamSource(input))
            val validator = schema.newValidator()
            // keep the validated document from pulling in external DTDs or schemas
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "")
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
            validator.validate(xmlFile)
        }
        catch (e: Throwable) {
            severe(t = e)
            // Resetting here makes null the only sign of failure, even when the schema compiled
            // and only validation threw.
            schema = null
        }

        return schema
    }
}
