// Stand-in of rd's logger factory interface.
package com.jetbrains.rd.util

interface ILoggerFactory
