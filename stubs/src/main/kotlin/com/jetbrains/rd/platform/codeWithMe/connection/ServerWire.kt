// Stand-in of the host's wire state "the server side holds the wire" (as opposed to a client that went away).
package com.jetbrains.rd.platform.codeWithMe.connection

class ServerWire
