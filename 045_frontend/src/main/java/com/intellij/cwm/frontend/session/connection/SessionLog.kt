/*
 * Declares a top-level logger for this package, named after FrontendSession.
 */
package com.intellij.cwm.frontend.session.connection

import com.intellij.openapi.diagnostic.Logger

val logger: Logger = Logger.getInstance(FrontendSession::class.java)
