// Stand-in of the IDE host's exception for a lobby server that refuses the connection.
package com.intellij.remoteDev.downloader.exceptions

import java.io.IOException

class LobbyConnectionRefused(cause: Throwable) : IOException(cause.message, cause)
