// Stand-in of the host's user model: a retargeted following (here in stubs/ because the guest's host hands out the user model).
package com.jetbrains.codeWithMe.model

/** The user followed [fromUser], who follows [toUser]: the following goes on to [toUser]. */
data class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)
