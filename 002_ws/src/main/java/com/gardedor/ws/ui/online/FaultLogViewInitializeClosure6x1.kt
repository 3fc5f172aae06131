/*
 * Renders each fault in a list as a SymptomCellView, whose two callbacks delete a fault or open a
 * time-bounded analysis of it. The application is looked up from the fault's first event. If no
 * application matches, updateItem returns early, leaving graphic, padding and display mode as they
 * were.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.extensions.toMillis
import com.gardedor.ws.model.APPLICATIONS
import com.gardedor.ws.model.Fault
import com.gardedor.ws.service
import com.gardedor.ws.types.TimeRange
import com.gardedor.ws.ui.inspector.UiOverview
import java.time.LocalDateTime
import javafx.geometry.Insets
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ListCell

class FaultLogViewInitializeClosure6x1(private val view: FaultLogView) : ListCell<Fault>() {
	override fun updateItem(faultData: Fault?, empty: Boolean) {
		super.updateItem(faultData, empty)
		graphic = when (faultData) {
			null -> null
			else -> {
				APPLICATIONS[faultData.events[0].appId]?.let { application ->
					SymptomCellView(
						faultData,
						{
							// The delete callback acts on the view's currentFault: it clears the
							// events table, removes that fault locally and in the service, updates
							// the count and rebuilds the time axis, then resets the selection
							// state and drops this cell's fault from the symptom list.
							view.apply {
								currentFault?.let {
									uiEvents.items.clear()
									faults.remove(it)
									eventsCount.set(faults.size)
									service.deleteAlertEvent(it.id)
									makeTimeAxis()
								}
								currentFault = null
								currentFaultGraph = null
								uiFault.isVisible = false
								uiSymptoms.items.remove(faultData)
								uiSymptoms.selectionModel.clearSelection()
							}
						},
						{
							// Analysis window spans 7 minutes around the fault, capped at the current time
							val now = LocalDateTime.now()
							var thruTime = faultData.time.plusMinutes(7L)
							if (thruTime.isAfter(now)) thruTime = now
							val time = faultData.time.minusMinutes(7L)
							// For example, a fault at 10:00 that is opened at 10:03 yields the
							// range 9:53 to 10:03, converted to millis.
							val trange = TimeRange(time.toMillis(), thruTime.toMillis())
							val uiOverview = UiOverview(application, trange, view.rootView)
							uiOverview.investigate()
							view.rootView.pushView(uiOverview, "Analysis")
						}
					).root
				} ?: return
			}
		}
		padding = Insets(0.0)
		contentDisplay = ContentDisplay.GRAPHIC_ONLY
	}
}
