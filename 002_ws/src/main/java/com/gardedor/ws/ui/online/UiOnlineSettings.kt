/*
 * Shows a settings dialog over the given StackPane for the online monitoring and alarm sound
 * values held in AppConfiguration. initialize copies the stored values into the controls and then
 * binds the monitoring and sound flags to the toggles, so later toggling writes straight through.
 * The sound file path is written separately, by the file chooser or cleared by the default
 * checkbox. Callers open the dialog through show.
 */
package com.gardedor.ws.ui.online

import com.gardedor.ws.AppConfiguration
import com.gardedor.ws.service
import com.gardedor.ws.ui.View
import com.gardedor.ws.ui.common.pickupFile
import com.gardedor.ws.ui.common.playSound
import com.jfoenix.controls.JFXDialog
import com.jfoenix.controls.JFXToggleButton
import java.io.File
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.TextField
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.stage.FileChooser

class UiOnlineSettings(
	private val rootStackPane: StackPane
) : View("online/OnlineSettings") {

	override val root: Parent by fxml()

	@FXML
	private lateinit var dialog: JFXDialog

	@FXML
	private lateinit var closeButton: Button

	@FXML
	private lateinit var toggleMonitoring: JFXToggleButton

	@FXML
	private lateinit var uiEnabledSound: JFXToggleButton

	@FXML
	private lateinit var uiAlarmOptionBox: VBox

	@FXML
	private lateinit var uiSoundFileEntry: TextField

	@FXML
	private lateinit var uiDefaultCheckbox: CheckBox

	@FXML
	lateinit var uiBusy: ProgressIndicator

	override fun initialize() {
		dialog.transitionType = JFXDialog.DialogTransition.CENTER
		toggleMonitoring.isDisableAnimation = true
		toggleMonitoring.isDisableVisualFocus = true
		uiEnabledSound.isDisableAnimation = true
		uiEnabledSound.isDisableVisualFocus = true
		// A progress of -1 makes the indicator spin without a fixed amount.
		uiBusy.progress = -1.0
		uiBusy.isVisible = false

		// Drops any earlier binding, such as one to a previous dialog's toggles, before the values
		// are read and rebound below.
		AppConfiguration.onlineMonitoringEnabled.unbind()
		AppConfiguration.soundEnabled.unbind()

		toggleMonitoring.isSelected = AppConfiguration.onlineMonitoringEnabled.get()
		uiEnabledSound.isSelected = AppConfiguration.soundEnabled.get()
		uiSoundFileEntry.text = AppConfiguration.soundFilePath.get()
		// An empty stored path stands for the default sound, so the checkbox starts checked then.
		uiDefaultCheckbox.isSelected = AppConfiguration.soundFilePath.get().isEmpty()

		// Binding comes after the toggles are filled in, so the configuration takes the stored
		// values rather than the toggles' unset state.
		AppConfiguration.soundEnabled.bind(uiEnabledSound.selectedProperty())

		AppConfiguration.onlineMonitoringEnabled.bind(toggleMonitoring.selectedProperty())

		// Alarm options follow the sound toggle; the sound file field is disabled while the default sound is chosen.
		uiAlarmOptionBox.disableProperty().bind(uiEnabledSound.selectedProperty().not())
		uiSoundFileEntry.disableProperty().bind(uiDefaultCheckbox.selectedProperty())
		// Only checking acts: it clears the field and stores an empty path, while unchecking
		// leaves the path empty until a file is picked.
		uiDefaultCheckbox.selectedProperty().addListener { _, _, n ->
			if (n) {
				uiSoundFileEntry.text = null
				AppConfiguration.soundFilePath.set("")
			}
		}

		uiSoundFileEntry.setOnMouseClicked {
			openSoundFileSearch()
		}

		closeButton.setOnAction {
			dialog.close()
		}
	}


	private fun openSoundFileSearch() {
		// Opens the chooser in the current file's folder, or in its default folder when no path is
		// stored.
		val fn = if (AppConfiguration.soundFilePath.get().isNotEmpty()) File(AppConfiguration.soundFilePath.get()).parentFile else null
		val w = rootStackPane.scene.window
		val ef = FileChooser.ExtensionFilter("Sound files", "*.mp3", "*.wav")
		pickupFile(w, "Choose sound file", initialDirectory = fn, filter = ef) {
			AppConfiguration.soundFilePath.set(it.absolutePath)
			uiSoundFileEntry.text = it.absolutePath
		}
	}

	@FXML
	fun testSound() {
		playSound()
	}

	@FXML
	fun subscribeOnline(ev: ActionEvent) {
		(ev.source as JFXToggleButton).apply {
			// The toggle stays disabled with the spinner shown until the service callback runs,
			// and runLater moves the reset onto the FX thread.
			isDisable = true
			uiBusy.isVisible = true
			service.subscribeToOnlineDataService(isSelected) { _, _ ->
				Platform.runLater {
					isDisable = false
					uiBusy.isVisible = false
				}
			}
		}

	}

	fun show() = Platform.runLater { dialog.show(rootStackPane) }

}
