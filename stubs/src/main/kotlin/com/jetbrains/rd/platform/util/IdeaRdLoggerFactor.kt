// Stand-in of the host's rd logger factory that writes to the IDE log.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.util.ILoggerFactory

object IdeaRdLoggerFactor : ILoggerFactory
