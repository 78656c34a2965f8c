// Stand-in of the host's options of a Swing-to-BeControl conversion: the client session it is for.
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession

class TrackOptions(val session: ClientAppSession)
