package com.gardedor.ws.ui.configurations

/**
 * Reload callback that does nothing.
 */
internal object UIConfigurationDetailsReloadClosure : (UIConfigurationDetails) -> Unit {

  /**
   * The default afterLoadAction for reload, which does nothing after a successful load.
   */
  override fun invoke(it: UIConfigurationDetails) {
  }

}
