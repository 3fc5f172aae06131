/*
 * Keeps a monitoring profile: an id, a threshold, a JMX polling period, CPU and network switches
 * packed into one flag word, a list of instrumentation rules and a list of MBean names. A profile
 * is filled from an id alone, from a binary buffer decoded by an inner ProfileCoder, or from a
 * schema-checked XML file parsed by ProfileXMLParser. It is written back out either through the
 * same coder as a ByteBuffer or as XML by exportToXML. Code that reads or changes the rule list as
 * a whole holds the lock of the synchronized view instrumentationRules.
 */
package com.gardedor.ws.model

import com.gardedor.common.ProfileCoder
import com.gardedor.common.rules.FormattedRule
import com.gardedor.common.rules.Rule
import com.gardedor.ws.extensions.hexString
import com.gardedor.ws.service.fine
import com.gardedor.ws.service.severe
import com.gardedor.ws.service.ProfileXMLParser

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit

import javax.management.ObjectName
import javax.xml.parsers.SAXParserFactory
import javax.xml.stream.XMLOutputFactory
import javax.xml.stream.XMLStreamWriter
import javax.xml.transform.stream.StreamSource

class Profile {
    var id: UUID = UUID.randomUUID()
        private set
    /**
     * Milliseconds between JMX polls. The public setter keeps it at 15000 or above, but the
     * decoder and copy write this field directly and skip that floor.
     */
    private var period = Profile.JMX_PERIOD_MIN
    private val rules: ArrayList<Rule> = ArrayList()
    /**
     * Collections.synchronizedList uses the wrapper itself as its lock, so
     * synchronized(instrumentationRules) blocks elsewhere in this class take the same monitor as
     * the list's own calls.
     */
    val instrumentationRules = Collections.synchronizedList(rules)
    val mBeans: MutableList<ObjectName> = ArrayList()
    // bit 0: CPU, bit 1: network
    private var flags: Long = 0

    var jmxPeriod: Long
        get() = period
        set(value) {
            // A negative value is made positive first, then raised to the floor. For example,
            // -5000 becomes 5000 and then 15000, while 20000 stays 20000.
            period = Math.abs(value).coerceAtLeast(JMX_PERIOD_MIN)
        }
    var isCPUEnabled: Boolean
        get() = flags and 0x1L != 0L
        set(enable) {
            // Only bit 0 is set or cleared, so the network bit is left as it was.
            if (enable) flags = flags or 0x1L else flags = flags and 0x1L.inv()
        }

    var isNetEnabled: Boolean
        get() = flags and 0x2L != 0L
        set(enable) {
            if (enable) flags = flags or 0x2L else flags = flags and 0x2L.inv()
        }

    var threshold: Long = 1
        set(value) {
            // Only the sign is dropped, so zero is allowed, and clear() relies on that.
            field = Math.abs(value)
        }

    constructor(id: UUID = UUID.randomUUID()) {
        this.id = id
    }

    constructor(bb: ByteBuffer) {
        // Property initializers run before a secondary constructor body, so coder already exists
        // here. Decoding replaces the random id through onHeader and appends rules and MBean names
        // through the callbacks.
        coder.deserialize(bb)
    }

    @Throws(Throwable::class)
    constructor(xmlFile: File) {
        val xml = ByteArrayInputStream(xmlFile.readBytes())
        val dh = ProfileXMLParser(this)
        // The file is read a second time to build a schema from configuration.xsd. The parse below
        // then validates the same bytes against that schema while the handler fills this profile.
        val schema = dh.validateConfigurationXML(StreamSource(ByteArrayInputStream(xmlFile.readBytes())), "xsd/configuration.xsd")
        val factory = SAXParserFactory.newInstance()
        factory.isValidating = true
        factory.schema = schema
        // This turns off resolving external general entities during the SAX parse.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        val saxParser = factory.newSAXParser()
        saxParser.parse(xml, dh)
    }

    private val coder = object : ProfileCoder() {

        override fun onObjectName(on: ObjectName) {
            mBeans.add(on)
        }

        override fun onHeader(uuid: UUID, flags: Long, threshold: Long,
                jmxPeriod: Long, instrHash: Long, jmxHash: Long) {
            id = uuid
            fine("Received profile [" + id.leastSignificantBits.hexString() + '.' + id.mostSignificantBits.hexString() + ']')
            // This assigns the backing field, so a decoded period below 15000 is kept as sent.
            this@Profile.period = jmxPeriod
            this@Profile.flags = flags
            // This goes through the setter, so a negative decoded threshold is stored as its
            // absolute value.
            this@Profile.threshold = threshold
        }

        override fun onRuleDecodingError(tx: Throwable?) {
            severe(tx = tx)
        }

        override fun onRule(r: Rule) {
            rules.add(r)
        }

        override fun getObjectNames(): MutableSet<ObjectName> {
            // This returns a new set each call, so duplicate names in mBeans appear once in it and
            // changes to it do not reach the profile.
            return mBeans.toMutableSet()
        }

        override fun getInstrumentationRules(): List<Rule> {
            // This hands out the raw list, not the synchronized view.
            return rules
        }

        fun deserialize(bb: ByteBuffer) {
            decode(bb)
        }

        fun serialize(uuid: UUID, flags: Long, threshold: Long, jmxPeriod: Long) =
            encode(uuid, flags, threshold, jmxPeriod)

    }

    fun addRule(r: Rule): Rule? {
        synchronized(instrumentationRules) {
            // The check and the add run under one lock, so two threads cannot both add an equal
            // rule. The call returns the rule when it was added and null when an equal rule was
            // already present.
            return if (!rules.contains(r) && rules.add(r)) r else null
        }
    }

    /**
     * The id is not copied, so a copy made through makeCopy keeps its own random id. The flags are
     * assigned after the two boolean setters, so the whole flag word, including any other bits,
     * ends up matching the source.
     */
    private fun copy(into: Profile) {
        into.threshold = threshold
        into.period = period
        into.mBeans.addAll(mBeans)
        into.isCPUEnabled = isCPUEnabled
        into.isNetEnabled = isNetEnabled
        into.flags = flags
        synchronized(instrumentationRules) {
            rules.forEach {
                // Each rule is copied before it is added, so the two profiles do not share Rule
                // objects. Rules that equal one already in the target are dropped by addRule.
                val rule = it.copy()
                into.addRule(rule)
            }
        }
    }

    fun encode(): ByteBuffer {
        return coder.serialize(id, flags, threshold, period)
    }

    fun makeCopy(): Profile {
        val c = Profile()
        copy(c)
        return c
    }

    /**
     * Only the id feeds the hash. Profiles that are equal always share an id, so they also share a
     * hash.
     */
    override fun hashCode(): Int {
        var hash = 5
        hash = 83 * hash + id.hashCode()
        return hash
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is Profile) {
            return false
        }

        // Profiles match when threshold, id and rule count are equal and every local rule is found
        // in the other list. Order is ignored, so [a, b] equals [b, a]. The period, flags and
        // MBeans are not compared.
        return if (threshold != other.threshold) {
            false
        } else if (id != other.id) {
            false
        } else {
            if (rules.size != other.instrumentationRules.size) {
                return false
            }
            synchronized(instrumentationRules) {
                val l: MutableCollection<Any?> = ArrayList<Any?>(rules)
                // removeAll takes out every local entry that equals some rule of the other
                // profile. An empty remainder means none was unmatched.
                l.removeAll(other.instrumentationRules)
                return l.isEmpty()
            }
        }
    }

    override fun toString(): String {
        return "Profile {" + "threshold=" + threshold + ", uuid=" + id + ", rules=" + rules + '}'
    }

    /**
     * This resets everything but the id and the network bit.
     */
    fun clear() {
        this.threshold = 0
        jmxPeriod = JMX_PERIOD_MIN
        this.isCPUEnabled = false
        synchronized(instrumentationRules) { rules.clear() }
        mBeans.clear()
    }

    @Throws(Exception::class)
    @Synchronized
    fun exportToXML(output: File) {
        try {
            val outputStream = FileOutputStream(output)
            val out: XMLStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(OutputStreamWriter(outputStream, "utf-8"))
            out.writeStartDocument()
            out.writeStartElement("configuration")
            out.writeStartElement("instrumentation")
            out.writeAttribute("threshold", threshold.toString())
            out.writeAttribute("cpu", if (isCPUEnabled) "true" else "false")
            out.writeStartElement("exclusion-rules")
            out.writeStartElement("classes")
            // The first section lists the exclusion patterns for class names only.
            for (r in rules) {
                if (r.isClassLevel && r.isExclusion && r.type == Rule.TYPE.CLASS_NAME) {
                    out.writeStartElement("value")
                    out.writeCharacters(r.pattern)
                    out.writeEndElement()
                }
            }
            out.writeEndElement()
            out.writeStartElement("methods")
            // StAX allows attributes only before any child content, so this scan for a
            // method-accessor exclusion must finish before any value element is written under
            // methods.
            var excludeAccessors = false
            for (r in rules) {
                if (!r.isClassLevel && r.isExclusion && Rule.TYPE.METHOD_ACCESSOR == r.type) {
                    excludeAccessors = true
                    break
                }
            }
            out.writeAttribute("accessors", if (excludeAccessors) "true" else "false")
            for (r in rules) {
                if (!r.isClassLevel && r.isExclusion && r.type == Rule.TYPE.METHOD_NAME) {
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
                if (r.isClassLevel && !r.isExclusion) {
                    out.writeStartElement("entry")
                    var flags = "0"
                    if (r.type == Rule.TYPE.CLASS_NAME) {
                        out.writeAttribute("type", "classname")
                    } else if (r.type == Rule.TYPE.CLASS_INTERFACE) {
                        out.writeAttribute("type", "interface")
                    } else if (r.type == Rule.TYPE.CLASS_ANNOTATION) {
                        out.writeAttribute("type", "annotation")
                    } else {
                        out.writeAttribute("type", "superclass")
                        // Only superclass entries can carry flags 1, which is written when the
                        // rule's flags are positive. All other class types always write 0.
                        if (r.flags > 0) {
                            flags = "1"
                        }
                    }
                    out.writeAttribute("flags", flags)
                    out.writeStartElement("value")
                    out.writeCharacters(r.pattern)
                    out.writeEndElement()
                    out.writeEndElement()
                }
            }
            out.writeEndElement()
            out.writeStartElement("methods")
            out.writeStartElement("entry-signature")
            for (r in rules) {
                // Method signature entries come only from FormattedRule instances. Each one writes
                // its flags, method pattern, class name and formatter.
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
                if (!r.isClassLevel && !r.isExclusion && r.type == Rule.TYPE.METHOD_EXCEPTION) {
                    out.writeStartElement("value")
                    out.writeCharacters(r.pattern)
                    out.writeEndElement()
                }
            }
            out.writeEndElement()
            out.writeStartElement("entry-access")
            for (r in rules) {
                if (!r.isClassLevel && !r.isExclusion && r.type == Rule.TYPE.METHOD_ACCESS && null != r.access) {
                    // Each access rule becomes a true attribute named after its display name on
                    // the single entry-access element. This is valid only because that element
                    // gets no children.
                    out.writeAttribute(r.access!!.displayName, "true")
                }
            }
            out.writeEndElement()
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
        } catch (tx: Throwable) {
            severe(tx = tx)
            throw Exception(tx)
        }
    }

    companion object {
        /**
         * The floor for the JMX period is 15 seconds, which is 15000 ms.
         */
        val JMX_PERIOD_MIN = TimeUnit.SECONDS.toMillis(15)
    }
}
