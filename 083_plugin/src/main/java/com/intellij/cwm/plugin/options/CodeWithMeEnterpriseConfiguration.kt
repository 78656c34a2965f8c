package com.intellij.cwm.plugin.options

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The provisioner state of this machine. Without an enterprise provisioner (none is set up here)
 * the machine uses the public lobby; a provisioner sets [enterpriseConfiguration] and the company
 * name it serves.
 */
@Service(Service.Level.APP)
class CodeWithMeEnterpriseConfiguration {
  val enterpriseConfiguration: MutableStateFlow<CodeWithMeProvisionerState> = MutableStateFlow(CodeWithMeProvisionerState.Public)

  @Volatile
  var companyName: String = ""
}
