// Stand-in of the IDE host's exception for an HTTP error answer. It is an I/O error of the request.
package com.intellij.remoteDev.downloader.exceptions

import java.io.IOException

class ErrorHttpResponseException(val responseCode: Int, val presentableMessage: String) : IOException(presentableMessage)
