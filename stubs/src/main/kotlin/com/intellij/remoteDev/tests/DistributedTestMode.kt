// Stand-in of the IDE host's distributed-test switch: off (no distributed test runs here).
package com.intellij.remoteDev.tests

import com.intellij.openapi.application.Application

@Suppress("UnusedReceiverParameter")
val Application.isDistributedTestMode: Boolean get() = false
