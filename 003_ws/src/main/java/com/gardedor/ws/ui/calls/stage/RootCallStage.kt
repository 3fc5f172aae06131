/*
 * Builds a non-modal window for one root call, titled with its class and method name. The stage
 * size comes from the stored layout settings, and the window hosts the UIRootCall view under the
 * material stylesheet. The loadData method hands the view's data load to the JavaFX application
 * thread.
 */
package com.gardedor.ws.ui.calls.stage

import com.gardedor.ws.model.RootCallWrapper
import com.gardedor.ws.ui.preferences.AppConfiguration
import javafx.application.Platform
import javafx.scene.Scene
import javafx.stage.Modality
import javafx.stage.Stage

class RootCallStage(siw: RootCallWrapper) : Stage()
{
    private val rootCallWindowController: UIRootCall

    init
    {
        // Restore the stored stage size and keep the stored values in sync with the stage
        val siw1 = AppConfiguration.layout?.superInvocationStageLayout?.stageWidth

        if (siw1 != null)
        {
            width = siw1.get()
            siw1.bind(widthProperty())
        }

        val sih1 = AppConfiguration.layout?.superInvocationStageLayout?.stageHeight

        if (sih1 != null)
        {
            height = sih1.get()
            sih1.bind(heightProperty())
        }

        title = "${siw.className}.${siw.methodName}"

        initModality(Modality.NONE)

        rootCallWindowController = UIRootCall(siw)
        
        with(Scene(rootCallWindowController.root))
        {
            // getResource returns null when the stylesheet is not on the classpath, and
            // toExternalForm then throws while the stage is being built.
            stylesheets.add(this@RootCallStage.javaClass.getResource("/css/material.css").toExternalForm())
            setScene(this)
        }

        centerOnScreen()
    }

    fun loadData()
    {
        // runLater queues the load, so it runs on the FX thread after the caller returns.
        Platform.runLater {
            rootCallWindowController.loadData()
        }
    }

}
