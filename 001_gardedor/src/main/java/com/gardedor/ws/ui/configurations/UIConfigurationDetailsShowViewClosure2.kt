package com.gardedor.ws.ui.configurations

/**
 * Delegates to the show-view closure.
 */
internal class UIConfigurationDetailsShowViewClosure2(private val showit: UIConfigurationDetailsShowViewClosure) : () -> Unit {

  /**
   * The download-success callback for showView, which runs the wrapped closure.
   */
  override fun invoke() {
    showit.invoke()
  }

}
