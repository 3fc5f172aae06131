/*
 * Holds one instrumentation profile: an id, a timing threshold, a JMX polling period, flag bits
 * for CPU and network collection, instrumentation rules and MBean object names. A profile is
 * created empty, decoded from a binary buffer through the ProfileCoder subclass's callbacks, or
 * filled from an XML file by ProfileXMLParser. The same coder encodes it back to a buffer by
 * reading the rules and MBeans through its getters. The profile can also be copied into a fresh
 * profile, compared, cleared, or written out as XML in the layout that exportToXML builds.
 */
package com.gardedor.ws.model

import com.gardedor.common.ProfileCoder
import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.common.rules.Rule.TYPE
import com.gardedor.ws.extensions.hexString
import com.gardedor.ws.service.ProfileXMLParser
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.severe

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.ByteBuffer
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit

import javax.management.ObjectName
import javax.xml.parsers.SAXParserFactory
import javax.xml.stream.XMLOutputFactory

/**
 * A new profile gets a random UUID; afterwards the id changes only when a decoded header replaces
 * it.
 */
class Profile(id: UUID = UUID.randomUUID()) {
    var id = id
    private set

    /**
     * Only the absolute value is stored, so setting -5 leaves 5.
     */
    var threshold: Long = 1
        set(value) {
            field = Math.abs(value)
        }

    /**
     * Starts at the minimum period and is written directly only by the decoder and by copy.
     */
    private var period: Long = JMX_PERIOD_MIN
    private val rules = ArrayList<Rule>()
    /**
     * A synchronized view over rules; the coder callbacks and the locked blocks below use the
     * backing list directly.
     */
    val instrumentationRules: List<Rule> = Collections.synchronizedList(rules)
    val mBeans: MutableList<ObjectName> = ArrayList()
    /**
     * Bit 0 is CPU collection and bit 1 is network collection; a decoded header or a copy can set
     * other bits, and those bits are kept.
     */
    private var flags: Long = 0

    var jmxPeriod: Long
        get() = period
        set(value) {
            // Takes the absolute value, then raises it to the 15000 ms minimum: -5000 becomes 5000
            // and then 15000, while 20000 stays 20000.
            period = Math.max(Math.abs(value), JMX_PERIOD_MIN)
        }

    var isCPUEnabled: Boolean
        get() {
            return flags and 1L != 0L
        }
        set(enable) {
            // Sets or clears only bit 0 and leaves the other bits as they were.
            flags = if (enable) flags or 1L else flags and 1L.inv()
        }

    var isNetEnabled: Boolean
        get() {
            return flags and 2L != 0L
        }
        set(enable) {
            flags = if (enable) flags or 2L else flags and 2L.inv()
        }

    /**
     * During decode these callbacks fill this profile; during encode the coder reads the object
     * names and rules through the two getters.
     */
    private val coder = object : ProfileCoder() {
        override fun onObjectName(on: ObjectName) {
            mBeans.add(on)
        }

        override fun onRule(r: Rule) {
            rules.add(r)
        }

        override fun onRuleDecodingError(tx: Throwable?) {
            severe(tx = tx)
        }

        // The period is assigned to the backing field, so a decoded value below the minimum is
        // kept; the threshold goes through its setter, and the whole flag word is replaced.
        override fun onHeader(uuid: UUID, flags: Long, threshold: Long, jmxPeriod: Long, instrHash: Long, jmxHash: Long) {
            id = uuid
            fine("Received profile [${id.leastSignificantBits.hexString()}.${id.mostSignificantBits.hexString()}]")
            period = jmxPeriod
            this@Profile.flags = flags
            this@Profile.threshold = threshold
        }

        override fun getObjectNames(): Set<ObjectName> {
            // Returns a set copy, so duplicate object names in mBeans appear once.
            return mBeans.toMutableSet()
        }

        override fun getInstrumentationRules(): List<Rule> {
            return this@Profile.rules
        }

        fun deserialize(bb: ByteBuffer) {
            decode(bb)
        }

        fun serialize(uuid: UUID, flags: Long, threshold: Long, jmxPeriod: Long): ByteBuffer {
            return encode(uuid, flags, threshold, jmxPeriod)
        }
    }

    /**
     * Starts from the defaults with a random id; the decoded header then replaces the id, period,
     * flags and threshold.
     */
    constructor(bb: ByteBuffer) : this() {
        coder.deserialize(bb)
    }

    /**
     * Reads the whole file into memory, then parses it with a validating SAX parser that has
     * external general entities turned off, while ProfileXMLParser fills this profile.
     */
    constructor(xmlFile: File) : this() {
        // Create a "parser factory" for creating SAX parsers
        val xml = ByteArrayInputStream(xmlFile.readBytes())
        val dh = ProfileXMLParser(this)

        val spf: SAXParserFactory = SAXParserFactory.newInstance()
        spf.isValidating = true
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false)
        val saxParser = spf.newSAXParser()
        saxParser.parse(xml, dh)
    }

    /**
     * Returns the same rule if it was added, or null if an equal rule is already present, going by
     * Rule's equals.
     */
    fun addRule(r: Rule): Rule? {
        synchronized(rules) {
            if (!rules.contains(r)) {
                return if (rules.add(r)) r else null
            }
            return null
        }
    }

    fun encode(): ByteBuffer {
        // Passes the raw period and flag word, so values that came from a decode are encoded again
        // unchanged.
        return coder.serialize(id, flags, threshold, period)
    }

    /**
     * The copy gets a new random id, so it never equals its source, because equals compares ids.
     */
    fun makeCopy(): Profile {
        val c = Profile()
        copy(c)
        return c
    }

    /**
     * Flags is assigned after the two Boolean setters so that any extra bits carry over too; each
     * rule is copied and added through addRule, which drops duplicates.
     */
    private fun copy(into: Profile) {
        into.threshold = this.threshold
        into.period = this.period
        into.mBeans.addAll(this.mBeans)
        into.isCPUEnabled = this.isCPUEnabled
        into.isNetEnabled = this.isNetEnabled
        into.flags = this.flags

        synchronized(this.rules) {
            this.rules.forEach { r ->
                val copyRule = r.copy()
                into.addRule(copyRule)
            }
        }
    }

    /**
     * Uses only the id, which fits equals: equal profiles always share an id.
     */
    override fun hashCode(): Int {
        var hash = 5
        hash = 83 * hash + id.hashCode()
        return hash
    }

    /**
     * Compares the threshold, the id, the rule count and whether every rule here appears in the
     * other list; the period, flags and MBeans are not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false
        if (other !is Profile)
            return false
        if (this.threshold != other.threshold)
            return false
        if (this.id != other.id)
            return false
        if (this.rules.size != other.instrumentationRules.size)
            return false
        return synchronized(this.rules) {
            val l = ArrayList(this.rules)
            l.removeAll(other.instrumentationRules)
            l.isEmpty()
        }
    }

    override fun toString(): String {
        return "Profile {threshold=$threshold, uuid=$id, rules=$rules}"
    }

    /**
     * Resets the threshold to 0 and the period to the minimum, and turns CPU off; the network flag
     * and the id stay as they are.
     */
    fun clear() {
        threshold = 0
        jmxPeriod = JMX_PERIOD_MIN
        isCPUEnabled = false
        synchronized(rules) {
            rules.clear()
        }
        mBeans.clear()
    }

    /**
     * Locks the Profile itself, not the rules list that addRule and copy lock.
     */
    @Synchronized
    fun exportToXML(output: File) {
        try {
            val outputStream = FileOutputStream(output)
            val out = XMLOutputFactory.newInstance().createXMLStreamWriter(OutputStreamWriter(outputStream, "utf-8"))

            out.writeStartDocument()
            out.writeStartElement("configuration")

            out.writeStartElement("instrumentation")
            out.writeAttribute("threshold", threshold.toString())
            out.writeAttribute("cpu", if (isCPUEnabled) "true" else "false")

            out.writeStartElement("exclusion-rules")
            out.writeStartElement("classes")
            for (r in rules) {
                // Only class-level exclusions that match by class name are written here.
                if (r.isClassLevel && r.isExclusion && r.type === TYPE.CLASS_NAME) {
                    out.writeStartElement("value")
                    out.writeCharacters(r.pattern)
                    out.writeEndElement()
                }
            }
            out.writeEndElement()

            out.writeStartElement("methods")
            // A single method-level accessor exclusion is enough to write accessors as true.
            var excludeAccessors = false
            for (r in rules) {
                if (!r.isClassLevel && r.isExclusion) {
                    if (TYPE.METHOD_ACCESSOR == r.type) {
                        excludeAccessors = true
                        break
                    }
                }
            }
            // The attribute is written before any child value, because an XMLStreamWriter only
            // accepts attributes directly after a start element.
            out.writeAttribute("accessors", if (excludeAccessors) "true" else "false")

            for (r in rules) {
                if (!r.isClassLevel && r.isExclusion && r.type === TYPE.METHOD_NAME) {
                    out.writeStartElement("value")
                    out.writeCharacters(r.pattern)
                    out.writeEndElement()
                }
            }

            out.writeEndElement()
            out.writeEndElement()

            out.writeStartElement("inclusion-rules")
            out.writeStartElement("classes")
            for (r in rules) {
                // Skips everything except class-level inclusion rules.
                if (!r.isClassLevel || r.isExclusion) {
                    continue
                }
                out.writeStartElement("entry")
                var flags = "0"
                if (r.type === TYPE.CLASS_NAME) {
                    out.writeAttribute("type", "classname")
                } else if (r.type === TYPE.CLASS_INTERFACE) {
                    out.writeAttribute("type", "interface")
                } else if (r.type === TYPE.CLASS_ANNOTATION) {
                    out.writeAttribute("type", "annotation")
                } else {
                    // Any other class-level type is written as a superclass; its flags attribute
                    // becomes 1 when the rule's flags are positive, otherwise it stays 0.
                    out.writeAttribute("type", "superclass")
                    if (r.flags > 0)
                        flags = "1"
                }
                out.writeAttribute("flags", flags)
                out.writeStartElement("value")
                out.writeCharacters(r.pattern)
                out.writeEndElement()

                out.writeEndElement()
            }
            out.writeEndElement()

            out.writeStartElement("methods")
            out.writeStartElement("entry-signature")
            for (r in rules) {
                // Only method-level inclusions of the FormattedRule kind carry a signature, class
                // and formatter.
                if (!r.isClassLevel && !r.isExclusion && r is FormattedRule) {
                    out.writeStartElement("entry")
                    out.writeAttribute("flags", r.flags.toString())
                    out.writeStartElement("method")
                    out.writeCharacters(r.methodSignaturePattern)
                    out.writeEndElement()
                    out.writeStartElement("class")
                    out.writeCharacters(r.className)
                    out.writeEndElement()
                    out.writeStartElement("formatter")
                    out.writeCharacters(r.formatter)
                    out.writeEndElement()
                    out.writeEndElement()
                }
            }
            out.writeEndElement()

            out.writeStartElement("entry-exception")
            for (r in rules) {
                if (!r.isClassLevel && !r.isExclusion && r.type === TYPE.METHOD_EXCEPTION) {
                    out.writeStartElement("value")
                    out.writeCharacters(r.pattern)
                    out.writeEndElement()
                }
            }
            out.writeEndElement()

            out.writeStartElement("entry-access")
            for (r in rules) {
                if (!r.isClassLevel && !r.isExclusion && r.type === TYPE.METHOD_ACCESS && r.access != null) {
                    // Each access rule adds an attribute, named by the access display name, to the
                    // single entry-access element.
                    out.writeAttribute(r.access.displayName, "true")
                }
            }
            out.writeEndElement()

            // These close methods, inclusion-rules and instrumentation, so jmx becomes a sibling
            // of instrumentation.
            out.writeEndElement()
            out.writeEndElement()
            out.writeEndElement()

            out.writeStartElement("jmx")
            out.writeAttribute("period", jmxPeriod.toString())
            for (on in mBeans) {
                out.writeStartElement("objectname")
                out.writeCharacters(on.canonicalName)
                out.writeEndElement()
            }
            out.writeEndElement()

            out.writeEndElement()
            out.writeEndDocument()
            out.flush()
            out.close()
            outputStream.close()
        } catch (tx: Throwable) {
            severe(tx = tx)
            throw Exception(tx)
        }
    }

    companion object {
        /**
         * 15 seconds, expressed as 15000 milliseconds.
         */
        val JMX_PERIOD_MIN: Long = TimeUnit.SECONDS.toMillis(15)
    }
}
