package com.gardedor.ws.service

import com.gardedor.common.rules.AccessModifier
import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.model.Profile
import javax.management.ObjectName
import javax.xml.XMLConstants
import javax.xml.transform.Source
import javax.xml.validation.Schema
import javax.xml.validation.SchemaFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads a profile written by [Profile.exportToXML] into the given profile:
 * threshold and CPU switch, exclusion and inclusion rules, JMX period and object names.
 */
class ProfileXMLParser(private val profile: Profile) : DefaultHandler() {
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
            .newSchema(ProfileXMLParser::class.java.classLoader.getResource(schemaPath))
        schema.newValidator().validate(xml)
        return schema
    }

    override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
        text.setLength(0)
        when (qName) {
            "instrumentation" -> {
                attributes.getValue("threshold")?.let { profile.threshold = it.toLong() }
                attributes.getValue("cpu")?.let { profile.isCPUEnabled = it.toBoolean() }
            }
            "methods" -> if (path.lastOrNull() == "exclusion-rules" && attributes.getValue("accessors") == "true") {
                profile.addRule(Rule.createExcludeAccessorsRule())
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
                .forEach { profile.addRule(Rule.createAccessModifierMethodRule(it)) }
            "jmx" -> attributes.getValue("period")?.let { profile.jmxPeriod = it.toLong() }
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
            "value" -> valueRule(value)?.let { profile.addRule(it) }
            "method" -> method = value
            "class" -> clazz = value
            "formatter" -> formatter = value
            "entry" -> if (path.lastOrNull() == "entry-signature") {
                profile.addRule(Rule.createFormattedRule(clazz ?: FormattedRule.ANY_CLASS, method, formatter ?: FormattedRule.STANDARD, entryFlags))
            }
            "objectname" -> profile.mBeans.add(ObjectName(value))
        }
    }

    // A <value> is a rule pattern; its enclosing elements tell the kind of rule
    private fun valueRule(value: String): Rule? {
        val parent = path.lastOrNull()
        val section = path.getOrNull(path.size - 2)
        return when {
            parent == "classes" && section == "exclusion-rules" -> Rule.createClassNameExclusionRule(value)
            parent == "methods" && section == "exclusion-rules" -> Rule.createMethodNameExclusionRule(value)
            parent == "entry-exception" -> Rule.createMethodExceptionRule(value)
            parent == "entry" && section == "classes" -> when (entryType) {
                "classname" -> Rule.createClassNameRule(value)
                "interface" -> Rule.createInterfaceRule(value)
                "annotation" -> Rule.createClassAnnotationRule(value)
                "superclass" -> Rule(value, false, Rule.TYPE.CLASS_SUPER, entryFlags)
                else -> null
            }
            else -> null
        }
    }
}
