package com.intellij.cwm.plugin.common.connection

import com.jetbrains.rd.platform.codeWithMe.connection.CodeWithMeSessionTerminationReasons

/** Why a session ended, with a message for the guests when there is one. */
data class CodeWithMeSessionTerminationReasonsData(val reason: CodeWithMeSessionTerminationReasons, val message: String?)
