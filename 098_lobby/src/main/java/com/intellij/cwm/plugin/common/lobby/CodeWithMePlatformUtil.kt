/*
 * Maps the running operating system and CPU architecture to a Code With Me platform value.
 */
package com.intellij.cwm.plugin.common.lobby

import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.CpuArch
import com.jetbrains.codeWithMe.lobby.CodeWithMePlatform

object CodeWithMePlatformUtil {

  fun currentPlatform(): CodeWithMePlatform {
    // Checks each OS and architecture pair in order; any other pair, such as an unlisted OS or a
    // non-64-bit CPU, throws IllegalStateException naming both.
    val platform = when {
      SystemInfo.isMac && CpuArch.isArm64() -> CodeWithMePlatform.MacArm64
      SystemInfo.isMac && CpuArch.isIntel64() -> CodeWithMePlatform.MacIntel64
      SystemInfo.isLinux && CpuArch.isIntel64() -> CodeWithMePlatform.Linux64
      SystemInfo.isLinux && CpuArch.isArm64() -> CodeWithMePlatform.LinuxArm64
      SystemInfo.isWindows && CpuArch.isIntel64() -> CodeWithMePlatform.Windows64
      SystemInfo.isWindows && CpuArch.isArm64() -> CodeWithMePlatform.WindowsArm64
      else -> error("Unsupported OS type: ${SystemInfo.OS_NAME}, CpuArch: ${CpuArch.CURRENT}")
    }
    return platform
  }
}
