// Stand-in of the unattended host's control model, as the guest's host hands it out
// (ThinClientUnattendedHostControlHost); here in stubs/ because that host class names it.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

class UnattendedHostControlModel(val session: Property<RemoteControlSession?>)
