/*
 * Holds one instrumentation configuration: an id, a threshold, a JMX period, a flag word, a list
 * of rules and a list of MBean object names. It converts that configuration to and from a binary
 * form, and writes it out as XML. A private ConfigurationCoder subclass does the binary work.
 * Decoding through the ByteBuffer constructor feeds header fields, rules and object names back
 * into this object through the coder's callbacks, while encode hands the current header fields to
 * the coder. The rules list sits behind a synchronized wrapper, and addRule, copy, equals, clear
 * and export each lock that wrapper for their multi-step work on it.
 */
package com.gardedor.ws.fdbc.manager

import com.gardedor.api.fdbc.FDBCException
import com.gardedor.core.ConfigurationCoder
import com.gardedor.core.protocol.rules.FormattedRule
import com.gardedor.core.protocol.rules.Rule
import com.gardedor.ws.service.fine
import com.gardedor.ws.misc.hexString

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.ByteBuffer
import java.util.Collections
import java.util.UUID

import javax.management.ObjectName
import javax.xml.stream.XMLOutputFactory

class Configuration {

    /**
     * Starts random; the two-long constructor and a decoded header replace it, and it is the only
     * input to hashCode.
     */
    var id: UUID = UUID.randomUUID()
        private set
    /**
     * Stored period; jmxPeriod clamps what is written through it, but onHeader and copy assign
     * this field directly, so a decoded value below the minimum is kept.
     */
    internal var period: Long = JMX_PERIOD_MIN
    var threshold: Long = 0
        set(value) {
            // Negative values are stored as their absolute value, e.g. -500 becomes 500.
            field = if (value >= 0) value else -value;
        }
    /**
     * Backing list for instrumentationRules; code here reads and writes it directly but holds the
     * wrapper's lock for compound steps.
     */
    internal val rules = ArrayList<Rule>()
        get() {
            return field;
        }
    
    /**
     * Collections.synchronizedList locks on the wrapper itself, so
     * synchronized(instrumentationRules) blocks also exclude the wrapper's own method calls.
     */
    val instrumentationRules: MutableList<Rule> = java.util.Collections.synchronizedList<Rule>(rules);
    val mBeans: MutableList<ObjectName> = ArrayList<ObjectName>();
    var jmxPeriod: Long
        get() = period
        set(value) {
            // Values below the minimum are raised to it: 5000 becomes 15000, while 20000 stays
            // 20000.
            this.period = if (value < JMX_PERIOD_MIN) JMX_PERIOD_MIN else value;
        }
    /**
     * Bit word carried in the binary header; only bit 0 (CPU_FLAG) has an accessor here, and other
     * bits pass through encode and copy untouched.
     */
    internal var flags = 0L;
    var isCPUEnabled: Boolean
        get() = flags and CPU_FLAG != 0L;
        set(enable) {
            if (enable) {
                flags = flags or CPU_FLAG;
            } else {
                // Clears just bit 0, e.g. flags 0b101 becomes 0b100.
                flags = flags and CPU_FLAG.inv();
            }
        }
    /**
     * Bridge to the binary codec: the on* callbacks fill this object while decoding, and the get*
     * overrides give the codec the live rules list and a set copy of mBeans.
     */
    private val coder = object : ConfigurationCoder() {
        override fun onObjectName(on: ObjectName) {
            mBeans.add(on);
        }

        override fun onRule(r: Rule) {
            rules.add(r);
        }

        override fun onHeader(
                uuid: UUID,
                flags: Long,
                threshold: Long,
                jmxPeriod: Long,
                instrHash: Long,
                jmxHash: Long
        ) {
            this@Configuration.id = uuid;
            fine("Received configuration [${hexString(id.leastSignificantBits)}.${hexString(id.mostSignificantBits)}]")
            // Threshold still goes through its absolute-value setter here, but the period bypasses
            // the clamp.
            this@Configuration.period = jmxPeriod;
            this@Configuration.flags = flags;
            this@Configuration.threshold = threshold;
        }

        override fun getObjectNames(): Set<ObjectName> {
            return mBeans.toMutableSet();
        }

        override fun getInstrumentationRules(): MutableList<Rule> {
            return rules;
        }

        fun deserialize(bb: ByteBuffer) {
            super.decode(bb);
        }

        fun serialize(uuid: UUID, flags: Long, threshold: Long, jmxPeriod: Long): ByteBuffer {
            return super.encode(uuid, flags, threshold, jmxPeriod);
        }
    };
    var isPersisted = false;

    /**
     * Takes the least significant bits first and the most significant second, the reverse of
     * UUID's own constructor, which matches how copy passes them; ids built this way are marked
     * persisted.
     */
    constructor(uuid1: Long, uuid2: Long) {
        id = UUID(uuid2, uuid1);
        isPersisted = true;
    }

    constructor() {
        // Reassigns a fresh random id, and isPersisted stays false.
        id = UUID.randomUUID();
    }

    /**
     * Property initializers, coder included, run before this body, so the coder exists when
     * decoding sets id, period, flags, threshold, rules and mBeans.
     */
    constructor(bb: ByteBuffer) {
        coder.deserialize(bb);
    }

    /**
     * Returns r when it was added, or null when an equal rule is already present.
     */
    fun addRule(r: Rule): Rule? {
        synchronized(instrumentationRules, {
            if (!rules.contains(r)) {
                return if (rules.add(r)) r else null;
            }
        })
        return null;
    }

    @Throws(FDBCException::class)
    fun encode(): ByteBuffer {
        return coder.serialize(id, flags, threshold, period);
    }

    fun copy(clone: Boolean): Configuration {
        // With clone set, the copy keeps this id and is marked persisted; otherwise it gets a new
        // random id and isPersisted false.
        val c = if (clone) Configuration(id.leastSignificantBits, id.mostSignificantBits) else Configuration();

        c.threshold = threshold;
        c.period = period;
        c.mBeans.addAll(mBeans); //object names are imutable
        // The next line copies flags whole and overwrites this bit anyway.
        c.isCPUEnabled = isCPUEnabled;
        c.flags = flags;
        synchronized(instrumentationRules, {
            rules.forEach {
                // Each rule is copied through Rule.copy and added through addRule, so a rule equal
                // to one already copied is dropped.
                val r = it.copy();
                c.addRule(r);
            }
        });
        return c;
    }

    override fun hashCode(): Int {
        var hash = 5;
        // Only the id feeds the hash; equals also requires equal ids, so equal configurations hash
        // alike.
        hash = 83 * hash + id.hashCode();

        return hash;
    }


    override fun equals(obj: Any?): Boolean {
        if (obj == null) {
            return false;
        }
        if (javaClass != obj.javaClass) {
            return false;
        }
        val other = obj as Configuration;
        if (this.threshold != other.threshold) {
            return false;
        }
        if (id != other.id) {
            return false;
        }
        // Equal sizes plus every rule of this being found in other makes the rule comparison
        // ignore order.
        if (rules.size != other.instrumentationRules.size) {
            return false;
        }
        // Only this object's lock is taken; the other list is read through its synchronized
        // wrapper, one call at a time.
        return synchronized(instrumentationRules, {
            val l = ArrayList<Rule>(rules);
            l.removeAll(other.instrumentationRules);
            l.isEmpty();
        });
    }

    override fun toString(): String {
        return "ConfigurationImpl{" + "threshold=" + threshold + ", uuid=" + id + ", rules=" + rules + '}';
    }

    /**
     * Resets threshold, rules and object names; id, period and flags are kept.
     */
    fun clear() {
        threshold = 0;
        synchronized(instrumentationRules, {
            rules.clear();
        });
        mBeans.clear();
    }

    @Throws(FDBCException::class)
    fun export(output: File?) {
        // Thrown before the try block, so the caller gets IllegalArgumentException rather than
        // FDBCException.
        if (output == null) {
            throw IllegalArgumentException("File output cannot be null.");
        }
        var outputStream: OutputStream;
        try {
            // The whole document is written under the rules lock, so the several passes over rules
            // see one consistent list.
            synchronized(instrumentationRules, {
                outputStream = FileOutputStream(output);
                val out = XMLOutputFactory.newInstance()
                        .createXMLStreamWriter(OutputStreamWriter(outputStream, "utf-8"));

                out.writeStartDocument();
                out.writeStartElement("configuration");

                out.writeStartElement("instrumentation");
                out.writeAttribute("threshold", threshold.toString());
                out.writeAttribute("cpu", if (isCPUEnabled) "true" else "false");

                out.writeStartElement("exclusion-rules");
                out.writeStartElement("classes");
                for (r in rules) {
                    if (r.isClassLevel && r.isExclusion && r.getType() == Rule.TYPE.CLASS_NAME) {
                        out.writeStartElement("value");
                        out.writeCharacters(r.getPattern());
                        out.writeEndElement();
                    }
                }
                out.writeEndElement();

                out.writeStartElement("methods");

                // The accessors attribute is true when at least one method-level exclusion rule
                // has type METHOD_ACCESSOR; such rules write no value element.
                var boolRes = false;
                l@ for (r in rules) {
                    if (!r.isClassLevel && r.isExclusion) {
                        if (Rule.TYPE.METHOD_ACCESSOR == r.getType()) {
                            boolRes = true;
                            break@l;
                        }
                    }
                }
                out.writeAttribute("accessors", if (boolRes) "true" else "false");
                for (r in rules) {
                    if (!r.isClassLevel && r.isExclusion && r.getType() == Rule.TYPE.METHOD_NAME) {
                        out.writeStartElement("value");
                        out.writeCharacters(r.getPattern());
                        out.writeEndElement();
                    }
                }
                out.writeEndElement();//name="methods"
                out.writeEndElement(); //name="exclusion-rules"

                out.writeStartElement("inclusion-rules");
                out.writeStartElement("classes");
                for (r in rules) {
                    // In inclusion class entries, CLASS_NAME, CLASS_INTERFACE and CLASS_ANNOTATION
                    // map to their own type strings, and any other type is written as superclass.
                    if (r.isClassLevel && !r.isExclusion) {
                        out.writeStartElement("entry");
                        var flags = "0";

                        if (r.getType() == Rule.TYPE.CLASS_NAME) {
                            out.writeAttribute("type", "classname");
                        } else if (r.getType() == Rule.TYPE.CLASS_INTERFACE) {
                            out.writeAttribute("type", "interface");
                        } else if (r.getType() == Rule.TYPE.CLASS_ANNOTATION) {
                            out.writeAttribute("type", "annotation");
                        } else {
                            out.writeAttribute("type", "superclass");
                            // Only superclass entries can carry flags 1, which is set when the
                            // rule's flags are positive; every other entry writes 0.
                            if (r.flags > 0) {
                                flags = "1";
                            }
                        }
                        out.writeAttribute("flags", flags);
                        out.writeStartElement("value");
                        out.writeCharacters(r.pattern);
                        out.writeEndElement();
                        out.writeEndElement();
                    }
                }
                out.writeEndElement(); //name="classes"
                out.writeStartElement("methods");
                out.writeStartElement("entry-signature");
                for (r in rules) {
                    // Method-level inclusions that are FormattedRule instances are written as a
                    // triple of signature pattern, class name and formatter.
                    if (!r.isClassLevel && !r.isExclusion && r is FormattedRule) {
                        out.writeStartElement("entry");
                        out.writeAttribute("flags", r.flags.toString());
                        out.writeStartElement("method");
                        out.writeCharacters(r.getMethodSignaturePattern());
                        out.writeEndElement();
                        out.writeStartElement("class");
                        out.writeCharacters(r.getClassName());
                        out.writeEndElement();
                        out.writeStartElement("formatter");
                        out.writeCharacters(r.getFormatter());
                        out.writeEndElement();
                        out.writeEndElement();
                    }
                }
                out.writeEndElement();
                out.writeStartElement("entry-exception");
                for (r in rules) {
                    if (!r.isClassLevel && !r.isExclusion && r.getType() == Rule.TYPE.METHOD_EXCEPTION) {
                        out.writeStartElement("value");
                        out.writeCharacters(r.getPattern());
                        out.writeEndElement();
                    }
                }
                out.writeEndElement(); //entry-exception
                out.writeStartElement("entry-access");
                // Each METHOD_ACCESS inclusion with an access value adds an attribute, named by
                // its displayName, to the empty entry-access element, so no child may be written
                // before these attributes.
                for (r in rules) {
                    if (!r.isClassLevel && !r.isExclusion) {
                        if (r.getType() == Rule.TYPE.METHOD_ACCESS) {
                            if (r.getAccess() != null) {
                                out.writeAttribute(r.getAccess()!!.displayName, "true");
                            }
                        }
                    }
                }
                out.writeEndElement(); //entry-access
                out.writeEndElement(); //methods

                out.writeEndElement(); //inclusion-rules

                out.writeEndElement(); //instrumentation
                // The jmx element carries the period and each object name in canonical form.
                out.writeStartElement("jmx");
                out.writeAttribute("period", jmxPeriod.toString());
                for (on in mBeans) {
                    out.writeStartElement("objectname");
                    out.writeCharacters(on.canonicalName);
                    out.writeEndElement();
                }
                out.writeEndElement();

                out.writeEndElement(); //configuration
                out.writeEndDocument();
                out.flush();
                out.close();
                // closing the XML writer does not close the underlying file
                outputStream.close();
            });

        } catch (tx: Throwable) {
            // Any failure while writing, including stream or XML errors, is rethrown wrapped in
            // FDBCException.
            throw FDBCException(tx);
        }
    }

    companion object {
        /**
         * Status bits that ConfigurationInfo reads from its last byte: PUBLISHED marks active, and
         * UNPUBLISHED marks in edit.
         */
        val PUBLISHED: Byte = 0x02;
        val UNPUBLISHED: Byte = 0x01;
        private const val OBJECTNAME_LENGTH = 256;
        val JMX_PERIOD_MIN = 15000L;
        private const val CPU_FLAG: Long = 0x01;
        private const val MAX_TOTAL_SIZE = 0xFFFFFFL;
    }
}
