package com.gardedor.ws.fdbc.manager

import com.gardedor.core.protocol.rules.AccessModifier
import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule

import javax.management.ObjectName
import javax.xml.XMLConstants
import javax.xml.transform.Source
import javax.xml.validation.Schema
import javax.xml.validation.SchemaFactory

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads a configuration written by [Configuration.export] into a new configuration:
 * threshold and CPU switch, exclusion and inclusion rules, JMX period and object names.
 */
class ConfigurationParser : DefaultHandler() {
    var configuration: Configuration? = null
        private set

    private val path = ArrayDeque<String>()
    private val text = StringBuilder()

    // the class or method entry being read
    private var entryType: String? = null
    private var entryFlags = 0
    private var method: String? = null
    private var clazz: String? = null
    private var formatter: String? = null

    /** Validates [xml] against the schema at the class-path [schemaPath]; throws when it does not conform. */
    fun validateConfigurationXML(xml: Source, schemaPath: String): Schema {
        val schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
            .newSchema(ConfigurationParser::class.java.classLoader.getResource(schemaPath))
        schema.newValidator().validate(xml)
        return schema
    }

    override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
        text.setLength(0)
        when (qName) {
            "configuration" -> configuration = Configuration()
            "instrumentation" -> {
                attributes.getValue("threshold")?.let { configuration?.threshold = it.toLong() }
                attributes.getValue("cpu")?.let { configuration?.isCPUEnabled = it.toBoolean() }
            }
            "methods" -> if (path.lastOrNull() == "exclusion-rules" && attributes.getValue("accessors") == "true") {
                configuration?.addRule(Rule.createExcludeAccessorsRule())
            }
            "entry" -> {
                entryType = attributes.getValue("type")
                entryFlags = attributes.getValue("flags")?.toInt() ?: 0
                method = null
                clazz = null
                formatter = null
            }
            "entry-access" -> AccessModifier.values()
                .filter { attributes.getValue(it.displayName) == "true" }
                .forEach { configuration?.addRule(Rule.createAccessModifierMethodRule(it)) }
            "jmx" -> attributes.getValue("period")?.let { configuration?.jmxPeriod = it.toLong() }
        }
        path.addLast(qName)
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        text.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String) {
        path.removeLast()
        val value = text.toString().trim()
        text.setLength(0)
        when (qName) {
            "value" -> valueRule(value)?.let { configuration?.addRule(it) }
            "method" -> method = value
            "class" -> clazz = value
            "formatter" -> formatter = value
            "entry" -> if (path.lastOrNull() == "entry-signature") {
                configuration?.addRule(FormattedRule(clazz ?: FormattedRule.ANY_CLASS, method, formatter ?: FormattedRule.STANDARD, entryFlags))
            }
            "objectname" -> configuration?.mBeans?.add(ObjectName(value))
        }
    }

    // A <value> is a rule pattern; its enclosing elements tell the kind of rule
    private fun valueRule(value: String): Rule? {
        val parent = path.lastOrNull()
        val section = path.getOrNull(path.size - 2)
        return when {
            parent == "classes" && section == "exclusion-rules" -> Rule(value, true, Rule.TYPE.CLASS_NAME)
            parent == "methods" && section == "exclusion-rules" -> Rule(value, true, Rule.TYPE.METHOD_NAME)
            parent == "entry-exception" -> Rule(value, false, Rule.TYPE.METHOD_EXCEPTION)
            parent == "entry" && section == "classes" -> when (entryType) {
                "classname" -> Rule(value, false, Rule.TYPE.CLASS_NAME)
                "interface" -> Rule(value, false, Rule.TYPE.CLASS_INTERFACE)
                "annotation" -> Rule(value, false, Rule.TYPE.CLASS_ANNOTATION)
                "superclass" -> Rule(value, false, Rule.TYPE.CLASS_SUPER, entryFlags)
                else -> null
            }
            else -> null
        }
    }
}
