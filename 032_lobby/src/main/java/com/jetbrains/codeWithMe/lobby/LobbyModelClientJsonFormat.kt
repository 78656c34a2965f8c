package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import java.net.URI

/**
 * The JSON form of every lobby request and response. Fields a newer lobby adds are skipped.
 */
val lobbyModelClientJsonFormat: Json = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
  explicitNulls = false
}

/**
 * A URI travels as its string.
 */
object URISerializer : KSerializer<URI> {
  override val descriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())
  override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}
