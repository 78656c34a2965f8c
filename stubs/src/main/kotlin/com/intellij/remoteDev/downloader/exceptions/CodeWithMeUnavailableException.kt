// Stand-in of the IDE host's exception for a user to whom the product refuses the feature.
package com.intellij.remoteDev.downloader.exceptions

class CodeWithMeUnavailableException(message: String?, val reason: String? = null) : Exception(message)
