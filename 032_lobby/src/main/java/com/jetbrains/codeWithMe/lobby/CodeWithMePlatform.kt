/*
 * Host operating system and CPU pairs, serialized by their names.
 */
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

@Serializable
enum class CodeWithMePlatform { MacArm64, MacIntel64, Linux64, LinuxArm64, Windows64, WindowsArm64 }
