/*
 * Shares one logger across the package, keyed by LicenseService's class.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.openapi.diagnostic.Logger

internal val log: Logger = Logger.getInstance(LicenseService::class.java)
