// Stand-in of the host's user model: a follow request (here in stubs/ because the guest's host hands out the user model).
package com.jetbrains.codeWithMe.model

/** A request that [userId] be followed; a forced one is followed without asking. */
data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)
