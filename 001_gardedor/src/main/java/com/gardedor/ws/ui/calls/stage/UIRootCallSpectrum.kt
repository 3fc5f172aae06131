/*
 * Builds a per-method summary of one recorded call tree and shows it in a single-selection list.
 * loadData runs detectCauseExceptions, then scan walks the tree recursively, merging every call
 * into one CallElement per class, method and descriptor while counting totals; the elements are
 * sorted by call count and added to the list. Each cell draws a UISpectrumCell using the total
 * call count, and the context menu, key handler and selection listener all act on the selected
 * element.
 */
package com.gardedor.ws.ui.calls.stage

import org.objectweb.asm.commons.Method
import com.gardedor.ws.fdbc.database.Call
import com.gardedor.ws.fdbc.database.detectCauseExceptions
import com.gardedor.ws.misc.copyEvent
import com.gardedor.ws.misc.humanReadableMethod
import com.gardedor.ws.misc.humanReadableMethodPreview
import com.gardedor.ws.model.RootCallWrapper
import com.gardedor.ws.ui.ViewController
import com.gardedor.ws.ui.calls.RecordsCtxMenu
import com.gardedor.ws.ui.calls.SelectedRecord
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.layout.StackPane
import javafx.util.Callback

class UIRootCallSpectrum(private val rootPane: StackPane, private val superInvocationWrapper : RootCallWrapper) : ViewController("calls/RootCallSpectrum") {
    @FXML
    private lateinit var listView: ListView<CallElement>

    override val root: Parent by fxml()

    /**
     * Incremented once per visited call in scan and read by cells when they render, so the list
     * must be filled only after scanning finishes, as loadData does.
     */
    private var totalCalls : Long = 0L
    private var totalErrors : Long = 0L

    data class CallElement(val clazz : String, val method : String, val signature : String,
                           var calls : Long = 0L, var errors : Long = 0L, var hasOriginExc : Boolean = false) {
        /**
         * Gets one entry per thrown call merged into this element, in traversal order.
         */
        val exceptions = mutableListOf<ExceptionElement>()

        constructor(c : Call) : this(c.classSymbol.name, c.methodSymbol.name, c.methodSymbol.description)

        fun incrementCalls() {
            this.calls++
        }

        fun incrementErrors() {
            this.errors++
        }

        fun methodHumanReadable() = humanReadableMethod(Method(this.method, this.signature))

        fun methodHumanReadableShort() = humanReadableMethodPreview(Method(this.method, this.signature))
    }

    data class ExceptionElement(val exceptionClass : String, val stackTrace : String) {
        override fun toString(): String {
            return exceptionClass
        }
    }

    override fun initialize() {
        this.listView.selectionModel.selectionMode = SelectionMode.SINGLE;

        this.listView.cellFactory = Callback {
            return@Callback object : ListCell<CallElement>() {
                override fun updateItem(item: CallElement?, empty: Boolean) {
                    super.updateItem(item, empty);
                    // Cells are reused, so the previous graphic is cleared first and empty cells
                    // show nothing.
                    graphic = null
                    contentDisplay = ContentDisplay.GRAPHIC_ONLY
                    if (item != null) {
                        graphic = UISpectrumCell(item, totalCalls).root
                    }
                }
            }
        }

        this.listView.contextMenu = RecordsCtxMenu(rootPane) {
            with(listView.selectionModel.selectedItem) {
                SelectedRecord(superInvocationWrapper.agentId, this.clazz, this.method, this.signature)
            }
        }

        this.listView.setOnKeyReleased({event ->
              with(this.listView.selectionModel.selectedItem) {
                  // Nothing may be selected, so the copy action is skipped then; the copied text
                  // is the class name, a newline and the readable method.
                  if (this != null) {
                      copyEvent(event) {  this.clazz+"\n"+this.methodHumanReadable() }
                  }
              }
        } )

        this.listView.selectionModel.selectedItemProperty().addListener { _, _, v : CallElement? ->
            if (v != null && v.exceptions.isNotEmpty()) {
                UISpectrumException(rootPane, v.methodHumanReadableShort(), v.exceptions).show()
            }
        }
    }

    // Walks the call tree and aggregates call and error counts per method.
    private fun scan(c: Call, m : MutableMap<String, CallElement>) {
        // Counts every node, the root included; class "a.B", method "run" and descriptor "()V"
        // give key "a.B.run.()V", so repeated calls of one overload merge while overloads stay
        // separate.
        totalCalls++

        val key = c.classSymbol.name+"."+c.methodSymbol.name+"."+c.methodSymbol.description

        val ce = m.computeIfAbsent(key) { CallElement(c) }
        ce.incrementCalls()

        if (c.isExceptionThrown) {
            totalErrors++
            ce.incrementErrors()
            if (c.hasCauseException) {
                ce.hasOriginExc = true
            }

            // A missing stack trace is stored as "none".
            ce.exceptions.add(ExceptionElement(c.exceptionClassName, c.exceptionStackTrace ?: "none"))
        }

        c.invokees?.forEach {
            scan(it, m)
        }
    }

    fun loadData(siw : RootCallWrapper) {
        // Data is loaded only into an empty list, so calling this again adds no duplicate rows.
        if (this.listView.items.isEmpty()) {
            val m = mutableMapOf<String,CallElement>()
            // Runs before scan, which reads each call's hasCauseException.
            detectCauseExceptions(siw.rootCall)
            scan(siw.rootCall, m)

            val ce = m.values.toMutableList()
            // Orders by calls descending: with o1 at 3 and o2 at 7 the result is 4, placing the
            // 7-call method first.
            ce.sortWith(Comparator { o1, o2 -> (o2.calls - o1.calls).toInt() })

            this.listView.items.addAll(ce)
        }
    }

}
