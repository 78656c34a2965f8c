package com.intellij.cwm.plugin.common.control

import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color

/** The colour of a user's marks (frame, badge, caret). */
fun getBackgroundColor(user: RdUserModel): Color = CodeWithMeColors.getColor(user.colorBucket)
