/*
 * Host features the lobby can enable, serialized by their names.
 */
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

@Serializable
enum class CodeWithMeFeature { ShortLinks }
