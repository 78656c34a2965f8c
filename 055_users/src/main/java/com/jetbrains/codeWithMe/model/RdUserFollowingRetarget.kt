package com.jetbrains.codeWithMe.model

/** The user followed [fromUser], who follows [toUser]: the following goes on to [toUser]. */
data class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)
