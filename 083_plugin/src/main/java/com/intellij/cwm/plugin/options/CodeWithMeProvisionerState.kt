package com.intellij.cwm.plugin.options

/**
 * What the enterprise provisioner says of this machine: not known yet, the public lobby, Code With
 * Me disabled, or an enterprise service to use instead of the public lobby.
 */
sealed class CodeWithMeProvisionerState {
  data object Loading : CodeWithMeProvisionerState()
  data object Public : CodeWithMeProvisionerState()
  data object Disabled : CodeWithMeProvisionerState()
  data class Enterprise(val serviceEndpoint: EnterpriseServiceEndpoint) : CodeWithMeProvisionerState()
}
