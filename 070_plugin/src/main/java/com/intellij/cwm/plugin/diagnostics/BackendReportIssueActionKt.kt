/*
 * Declares a module-internal logger tagged with the BackendReportIssueAction class.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(BackendReportIssueAction::class.java)
