// Stand-in of the host's provider of the backend pane that serves a client's project view.
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane

class BackendProjectViewPaneProvider(val projectViewPane: AbstractProjectViewPane)
