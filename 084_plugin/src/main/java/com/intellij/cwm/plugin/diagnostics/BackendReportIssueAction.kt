/*
 * Private file-level values: a URL template string and a logger named for
 * BackendReportIssueAction.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.diagnostic.logger

private val YT_URL_TEMPLATE: String = ""

private val logger = logger<BackendReportIssueAction>()
