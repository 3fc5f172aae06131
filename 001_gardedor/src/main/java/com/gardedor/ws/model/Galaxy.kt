/*
 * Holds a labelled group of attached agents, together with the JavaFX properties for its level,
 * alarm and colour settings. Two instances are equal when their UUIDs match, whatever their
 * labels. Agents are added through attachAgent, which appends to the observable list and records
 * the agent's colour. A list listener then copies the list size into a private count property.
 * Each AttachedAgent carries live metrics as long properties and finds its WSAgent lazily from its
 * id.
 */
package com.gardedor.ws.model

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javafx.beans.property.LongProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleLongProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.scene.paint.Color

class Galaxy(label: String, uuid: UUID? = null) {
    /**
     * Entries are written only by attachAgent. A second attach with the same id overwrites the
     * earlier colour.
     */
    private val agentsColor = ConcurrentHashMap<String, Color>()
    private val attachedAgentsSizeProperty: SimpleIntegerProperty = SimpleIntegerProperty(0)

    val identifier = SimpleStringProperty(label)
    /**
     * A random UUID is used when none is given. This id alone decides equals and hashCode.
     */
    val id = uuid ?: UUID.randomUUID()
    val agents: ObservableList<AttachedAgent> = FXCollections.observableArrayList<AttachedAgent>()
    val leftGridVisible = true
    var launchAtStart = false
    val level0 = SimpleIntegerProperty(6)
    val level1 = SimpleIntegerProperty(12)
    val alarmThreshold = SimpleIntegerProperty(50)
    val alarmThresholdDuration = SimpleIntegerProperty(30)
    val alarmExcShare = SimpleIntegerProperty(50)
    val stageSize = doubleArrayOf(600.0, 600.0)
    var leftBackground: Color = Color.BLACK
    var leftForeground: Color = Color.web("#ffc66d")
    var snapshotSelection: Color = Color.web("#fafafa")
    var callsBackground: Color = Color.color(0.0, 0.7, 0.0, 0.5)

    fun attachAgent(aid: String, color: Color, displayed: Boolean): AttachedAgent {
        val agent = AttachedAgent(aid, color, displayed)
        // Adding to the observable list fires the init listener, which refreshes
        // attachedAgentsSizeProperty. Attaching the same id twice leaves two list entries but only
        // one colour entry.
        agents.add(agent)
        agentsColor[agent.gardedorId] = agent.color
        return agent
    }

    override fun equals(other: Any?): Boolean {
        // `Galaxy?` also matches null. For null, `other?.id` is null, which never equals the
        // non-null id, so the result is false.
        if (other is Galaxy?) {
            if (other === this) {
                return true
            }
            return id == other?.id
        }
        return false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return identifier.get()
    }

    init {
        agents.addListener(
            ListChangeListener<AttachedAgent> { c ->
                var changed = false
                // The loop stops at the first add or remove. The size is set after the loop even
                // when the change held only permutations or updates.
                while (c.next() && !changed) {
                    if (!c.wasAdded() && !c.wasRemoved()) {
                        continue
                    }
                    changed = true
                }
                attachedAgentsSizeProperty.set(agents.size)
            }
        )
    }

    class AttachedAgent {
        val gardedorId: String
        var color: Color
        val displayed: SimpleBooleanProperty = SimpleBooleanProperty(false)
        var currentThreadsCount: SimpleLongProperty = SimpleLongProperty(0)
        var currentLoad: SimpleLongProperty = SimpleLongProperty(0)
        var currentELoad: SimpleLongProperty = SimpleLongProperty(0)
        var currentLevel0: SimpleLongProperty = SimpleLongProperty(0)
        var currentLevel1: SimpleLongProperty = SimpleLongProperty(0)
        var currentLevel2: SimpleLongProperty = SimpleLongProperty(0)

        // Resolved lazily from the agent id on first access
        var agent: WSAgent? = null
            get() {
                // Only a non-null lookup result is cached. While findAgent returns null, every
                // read of agent repeats the lookup.
                if (field == null) {
                    field = findAgent(gardedorId)
                }
                return field
            }
            private set

        fun currentThreadsCountProperty(): LongProperty {
            return currentThreadsCount
        }

        fun currentLoadProperty(): LongProperty {
            return currentLoad
        }

        fun currentELoadProperty(): LongProperty {
            return currentELoad
        }

        fun currentLevel0Property(): LongProperty {
            return currentLevel0
        }

        fun currentLevel1Property(): LongProperty {
            return currentLevel1
        }

        fun currentLevel2Property(): LongProperty {
            return currentLevel2
        }

        val name: String
            get() = agent?.name ?: gardedorId.substring(1)

        val identifier: String
            get() = agent?.identifier ?: gardedorId

        /**
         * Sets agent directly, so no lookup is ever needed. The colour is a snapshot of
         * defaultColor taken at this moment, and displayed stays false.
         */
        constructor(a: WSAgent) {
            agent = a
            gardedorId = a.identifier
            color = a.defaultColor.get()
        }

        /**
         * The agent stays null here and is looked up on the first read of agent.
         */
        constructor(a: String, c: Color, d: Boolean) {
            gardedorId = a
            color = c
            displayed.set(d)
        }
    }
}
