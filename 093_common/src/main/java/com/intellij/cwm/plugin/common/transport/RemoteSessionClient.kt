/*
 * Sends session lifecycle calls (connect, disconnect, heartbeat), message sends, queries and
 * one-time token exchanges to the server whose URI comes from the provider settings. Each call
 * builds a typed request object and passes its endpoint, path, method, body, headers and options
 * to the inherited execute, together with a parser that reads the body through the shared object
 * mapper. Connect and disconnect try an account-authenticated request first and, on an
 * IOException, fall back to a local variant without user or tokens; other failures there are
 * logged rather than thrown. In most calls an HTTP 404 becomes PermissionException outside debug
 * builds. Log and error texts are decoded at runtime from a packed string table in the companion,
 * which decrypt reads and caches by index.
 */
package com.intellij.cwm.plugin.common.transport

import com.intellij.cwm.plugin.common.transport.requests.ApiRequest
import com.intellij.cwm.plugin.common.transport.requests.ConnectRequest
import com.intellij.cwm.plugin.common.transport.requests.DisconnectRequest
import com.intellij.cwm.plugin.common.transport.requests.HeartbeatRequest
import com.intellij.cwm.plugin.common.transport.requests.LocalConnectRequest
import com.intellij.cwm.plugin.common.transport.requests.LocalDisconnectRequest
import com.intellij.cwm.plugin.common.transport.requests.QueryRequest
import com.intellij.cwm.plugin.common.transport.requests.SendRequest
import com.intellij.cwm.plugin.common.transport.requests.TokenExchangeRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ConnectPayload
import com.jetbrains.codeWithMe.model.DisconnectPayload
import com.jetbrains.codeWithMe.model.HeartbeatPayload
import com.jetbrains.codeWithMe.model.JsonMappers
import com.jetbrains.codeWithMe.model.LocalConnectPayload
import com.jetbrains.codeWithMe.model.LocalDisconnectPayload
import com.jetbrains.codeWithMe.model.QueryPayload
import com.jetbrains.codeWithMe.model.QueryResponse
import com.jetbrains.codeWithMe.model.SendPayload
import com.jetbrains.codeWithMe.model.SendResponse
import com.jetbrains.codeWithMe.model.StringValue
import com.jetbrains.codeWithMe.model.TokenExchangeResponse
import com.jetbrains.codeWithMe.model.TransportType

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * The settings object drives both the server address and authentication: calls that need user and
 * tokens cast it to AccountSettings, and exchangeToken requires TokenAuthSettings.
 */
class RemoteSessionClient(private val settings: ProviderSettings) : BaseHttpClient(settings), RemoteSessionApi {
  @Throws(URISyntaxException::class)
  public override fun buildUri(): URI {
    // Parses the configured URL on every call; a malformed value raises URISyntaxException, which
    // connect and disconnect catch in their Throwable handler while send, request, heartbeat and
    // exchangeToken let it propagate.
    return URI(settings.serverUrl())
  }
  
  override fun connect(transport: TransportType, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // isDebugBuild returns an Int, so any nonzero value counts as a debug build; the flag relaxes
    // the AccountSettings requirement, drops the client moniker from the payload and keeps a 404
    // as a plain HTTP error.
    val debugBuild = isDebugBuild() != 0
    // Keeps only the low 32 bits of the Long; this seed is mixed into every decrypt call in this
    // method to select and decode its messages.
    val seed = 19695011233367L.toInt()
    // Passes when the build is a debug build or the settings are AccountSettings; otherwise it
    // throws IllegalArgumentException to the caller, since it sits outside the try.
    require(!(!debugBuild && settings !is AccountSettings)) { decrypt(1708759590 + 52584, -1708759590 + -37802, seed) }
    try {
      val url = buildUri()
      // In a debug build with non-account settings this cast throws ClassCastException, which is
      // not an IOException and so ends in the Throwable handler below.
      val user = (settings as AccountSettings).user()
      val authTokens = (settings as AccountSettings).authTokens()
      // The moniker is sent only outside debug builds and only when non-null, while the user
      // subject is wrapped whenever it is non-null; in a debug build a moniker "m" still yields
      // null for that field.
      val requestPayload: ConnectPayload = ConnectPayload(
        user, authTokens, transport, connectionClientId,
        if (!debugBuild && connectedClientMoniker != null) StringValue(connectedClientMoniker) else null,
        if ((connectedUserSubject != null)) StringValue(connectedUserSubject) else null,
      )
      val request: ApiRequest = ConnectRequest(url, requestPayload)
      try {
        // The parsed EmptyResponse is discarded; only success or an exception matters here.
        execute<EmptyResponse>(
          request.endpoint().url(), request.path(), request.method(), request.body(), request.headers(),
          JsonMappers.objectMapper().let { mapper -> { body: String -> mapper.readValue(body, EmptyResponse::class.java) } },
          EmptyResponse::class,
          request.options(),
        ).first
      }
      catch (e: ErrorHttpResponseException) {
        // Outside debug builds a 404 becomes PermissionException carrying the server's presentable
        // message; every other status, and every status in debug builds, is rethrown unchanged to
        // the outer handlers.
        if (!debugBuild) {
          if (e.responseCode == 404) {
            throw PermissionException(e.presentableMessage, e)
          }
        }
        throw e
      }
    }
    catch (e: IOException) {
      // An IOException from the account request switches to the local endpoint, which carries only
      // transport and client id; anything this fallback throws leaves the method, because sibling
      // catch clauses do not guard each other.
      BaseHttpClient.Companion.logger().info(decrypt(1708759590 + 52579, -1708759590 - 28602, seed), e)
      val url = buildUri()
      val requestPayload = LocalConnectPayload(transport, connectionClientId)
      val request: ApiRequest = LocalConnectRequest(url, requestPayload)
      execute<EmptyResponse>(
        request.endpoint().url(), request.path(), request.method(), request.body(), request.headers(),
        JsonMappers.objectMapper().let { mapper -> { body: String -> mapper.readValue(body, EmptyResponse::class.java) } },
        EmptyResponse::class,
        request.options(),
      )
    }
    catch (e: Throwable) {
      // Other failures, including PermissionException or a rethrown HTTP error from the inner try
      // unless it is an IOException, are logged as a warning and swallowed, so connect returns
      // normally.
      BaseHttpClient.Companion.logger().warn(decrypt(1708759590 + 52578, -1708759590 - 30736, seed), e)
    }
  }
  
  /**
   * Mirrors connect step for step, adding the connection duration and disconnect reason to both
   * the account and local payloads.
   */
  override fun disconnect(
    transport: TransportType,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?,
  ) {
    val debugBuild = isDebugBuild() != 0
    val seed = 128056902963834L.toInt()
    // Same precondition as connect, checked before the try so a failed check propagates to the
    // caller.
    require(!(!debugBuild && settings !is AccountSettings)) { decrypt(1841926710 + 14707, 1841926710 + 3480, seed) }
    try {
      val url = buildUri()
      val user = (settings as AccountSettings).user()
      val authTokens = (settings as AccountSettings).authTokens()
      val requestPayload = DisconnectPayload(
        user, authTokens, transport, connectionTimeMs, disconnectReason, connectionClientId,
        if (!debugBuild && disconnectedClientMoniker != null) StringValue(disconnectedClientMoniker) else null,
        if ((disconnectedUserSubject != null)) StringValue(disconnectedUserSubject) else null,
      )
      val request: ApiRequest = DisconnectRequest(url, requestPayload)
      try {
        execute<EmptyResponse>(
          request.endpoint().url(), request.path(), request.method(), request.body(), request.headers(),
          JsonMappers.objectMapper().let { mapper -> { body: String -> mapper.readValue(body, EmptyResponse::class.java) } },
          EmptyResponse::class,
          request.options(),
        ).first
      }
      catch (e: ErrorHttpResponseException) {
        if (!debugBuild) {
          if (e.responseCode == 404) {
            throw PermissionException(e.presentableMessage, e)
          }
        }
        throw e
      }
    }
    catch (e: IOException) {
      BaseHttpClient.Companion.logger().info(decrypt(1841926710 + 14708, 1841926710 + 5347, seed), e)
      val url = buildUri()
      // The local fallback keeps timing, reason and client id but drops user, tokens, moniker and
      // subject.
      val requestPayload = LocalDisconnectPayload(transport, connectionTimeMs, disconnectReason, connectionClientId)
      val request: ApiRequest = LocalDisconnectRequest(url, requestPayload)
      execute<EmptyResponse>(
        request.endpoint().url(), request.path(), request.method(), request.body(), request.headers(),
        JsonMappers.objectMapper().let { mapper -> { body: String -> mapper.readValue(body, EmptyResponse::class.java) } },
        EmptyResponse::class,
        request.options(),
      )
    }
    catch (e: Throwable) {
      // Non-IO failures are logged and swallowed here, as in connect.
      BaseHttpClient.Companion.logger().warn(decrypt(1841926710 + 14709, -1841926710 - 19165, seed), e)
    }
  }
  
  /**
   * The 404 mapping here is gated on isReleaseBuild being nonzero rather than on isDebugBuild
   * being zero, and there is no fallback or broad catch, so every failure reaches the caller.
   */
  override fun send(request: SendPayload): SendResponse {
    val releaseBuild = isReleaseBuild() != 0
    val url = buildUri()
    // This local val shadows the payload parameter of the same name, so from here on request is
    // the SendRequest.
    val request: ApiRequest = SendRequest(url, request)
    return try {
      execute<SendResponse>(
        request.endpoint().url(), request.path(), request.method(), request.body(), request.headers(),
        JsonMappers.objectMapper().let { mapper -> { body: String -> mapper.readValue(body, SendResponse::class.java) } },
        SendResponse::class,
        request.options(),
      ).first
    }
    catch (e: ErrorHttpResponseException) {
      if (releaseBuild) {
        if (e.responseCode == 404) {
          throw PermissionException(e.presentableMessage, e)
        }
      }
      throw e
    }
  }
  
  /**
   * Same shape as send but gated on the debug flag; no settings type is required because the
   * caller supplies the whole payload.
   */
  override fun request(request: QueryPayload): QueryResponse {
    val debugBuild = isDebugBuild() != 0
    val url = buildUri()
    val request: ApiRequest = QueryRequest(url, request)
    return try {
      execute<QueryResponse>(
        request.endpoint().url(), request.path(), request.method(), request.body(), request.headers(),
        JsonMappers.objectMapper().let { mapper -> { body: String -> mapper.readValue(body, QueryResponse::class.java) } },
        QueryResponse::class,
        request.options(),
      ).first
    }
    catch (e: ErrorHttpResponseException) {
      if (!debugBuild) {
        if (e.responseCode == 404) {
          throw PermissionException(e.presentableMessage, e)
        }
      }
      throw e
    }
  }
  
  override fun heartbeat() {
    val debugBuild = isDebugBuild() != 0
    val seed = 91901701172161L.toInt()
    // Checked before the payload is built; only ErrorHttpResponseException is caught below, so
    // cast failures and transport errors reach the caller.
    require(!(!debugBuild && settings !is AccountSettings)) { decrypt(2009040960 - 22062, 2009040960 - 8651, seed) }
    val url = buildUri()
    val requestPayload = HeartbeatPayload((settings as AccountSettings).user(), (settings as AccountSettings).authTokens())
    val request: ApiRequest = HeartbeatRequest(url, requestPayload)
    try {
      execute<EmptyResponse>(
        request.endpoint().url(), request.path(), request.method(), request.body(), request.headers(),
        JsonMappers.objectMapper().let { mapper -> { body: String -> mapper.readValue(body, EmptyResponse::class.java) } },
        EmptyResponse::class,
        request.options(),
      ).first
    }
    catch (e: ErrorHttpResponseException) {
      if (!debugBuild) {
        if (e.responseCode == 404) {
          throw PermissionException(e.presentableMessage, e)
        }
      }
      throw e
    }
  }
  
  override fun exchangeToken(oneTimeToken: String): TokenExchangeResponse {
    val debugBuild = isDebugBuild() != 0
    val seed = 91253624104160L.toInt()
    // Only a non-debug build with TokenAuthSettings performs the exchange; any other combination
    // throws IllegalArgumentException with a decoded message, and HTTP errors, 404 included, pass
    // through without mapping.
    if (!debugBuild && settings is TokenAuthSettings) {
      val url: URI = buildUri()
      val request: ApiRequest = TokenExchangeRequest(url, oneTimeToken)
      return execute<TokenExchangeResponse>(
        request.endpoint().url(), request.path(), request.method(), request.body(), request.headers(),
        JsonMappers.objectMapper().let { mapper -> { body: String -> mapper.readValue(body, TokenExchangeResponse::class.java) } },
        TokenExchangeResponse::class,
        request.options(),
      ).first
    }
    else {
      throw IllegalArgumentException(decrypt(1546101720 - 42659, 1546101720 - 64644, seed))
    }
  }
  
  private inline fun <reified TResp : Any> executeRequest(request: ApiRequest): TResp {
    val releaseBuild = isReleaseBuild() != 0
    try {
      return execute<TResp>(
        request.endpoint().url(), request.path(), request.method(), request.body(), request.headers(),
        JsonMappers.objectMapper().let { mapper -> { body: String -> mapper.readValue(body, TResp::class.java) } },
        TResp::class,
        request.options(),
      ).first
    }
    catch (e: ErrorHttpResponseException) {
      if (releaseBuild) {
        if (e.responseCode == 404) {
          throw PermissionException(e.presentableMessage, e)
        }
      }
      throw e
    }
  }

  companion object {
    /**
     * Seven per-position key values for unpack, cycled by character index modulo 7.
     */
    private val CHUNK_KEYS = intArrayOf(26, 42, 31, 8, 78, 82, 63)

    /**
     * A 256-entry lookup indexed by the low byte of an entry's first character; decrypt subtracts
     * the looked-up value from both starting keys.
     */
    private val KEY_OFFSETS = intArrayOf(
      185, 137, 149, 174, 120, 1, 155, 62, 200, 51,
      35, 11, 227, 72, 181, 151, 76, 79, 84, 54,
      239, 150, 214, 199, 73, 175, 183, 207, 8, 41,
      170, 249, 10, 253, 50, 69, 165, 180, 140, 77,
      111, 244, 5, 110, 6, 31, 202, 64, 3, 136,
      121, 20, 75, 67, 95, 39, 71, 210, 99, 221,
      66, 0, 195, 201, 144, 146, 56, 45, 109, 80,
      166, 19, 65, 158, 100, 92, 223, 74, 133, 196,
      44, 70, 36, 102, 168, 206, 229, 57, 105, 135,
      192, 88, 234, 47, 255, 209, 58, 220, 188, 176,
      162, 17, 12, 116, 232, 134, 113, 160, 90, 29,
      107, 212, 211, 240, 33, 198, 245, 101, 104, 178,
      193, 228, 118, 243, 147, 224, 217, 157, 40, 46,
      30, 127, 91, 53, 24, 226, 148, 172, 108, 131,
      48, 49, 252, 173, 89, 126, 112, 169, 9, 248,
      154, 152, 238, 55, 189, 23, 164, 191, 123, 26,
      43, 124, 142, 94, 82, 251, 138, 22, 103, 78,
      16, 159, 27, 177, 34, 122, 186, 141, 163, 230,
      28, 85, 25, 208, 68, 106, 235, 139, 197, 242,
      13, 254, 119, 250, 213, 194, 83, 225, 219, 81,
      117, 125, 204, 218, 237, 153, 14, 241, 145, 171,
      222, 2, 61, 130, 129, 247, 38, 60, 96, 128,
      32, 59, 161, 97, 21, 98, 236, 63, 184, 205,
      4, 216, 15, 182, 7, 233, 93, 203, 42, 37,
      18, 215, 87, 86, 52, 115, 246, 190, 114, 132,
      143, 156, 179, 167, 187, 231,
    )

    /**
     * Holds the entries after unpack but before decrypt; assigned once when init finishes.
     */
    private val encryptedStrings: Array<String?>

    // Splits the two packed blobs into length-prefixed entries, each decoded with its blob's key.
    init {
      // The table size is fixed at 17, so the two blobs together must yield at most that many
      // entries and decrypt indexes must stay below it.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var blob = ""
      var key = 112
      // The first entry's length is the code of carriage return, 13; each later length is read
      // from the character that follows the previous entry.
      var chunkLength = '\r'.code
      var offset = -1
      var secondBlob = false
      while (true) {
        // Steps past the length character, and starting at -1 makes the first entry begin at 0.
        // For a 13-character entry at 0, offset becomes 13 after the jump, that character gives
        // the next length, and the next pass reads from 14.
        offset++
        strings[count++] = unpack(blob.substring(offset, offset + chunkLength), key)
        offset += chunkLength
        if (offset < blob.length) {
          chunkLength = blob[offset].code
          continue
        }
        // When the first blob is used up, the loop restarts once on the second blob with key 55
        // and a first length of 54, the code of '6'; using up the second blob ends the loop.
        if (secondBlob) {
          break
        }
        secondBlob = true
        blob = ""
        key = 55
        chunkLength = '6'.code
        offset = -1
      }
      encryptedStrings = strings
    }

    /**
     * Cache of decoded texts filled lazily by decrypt; a slot stays null until its entry is first
     * requested.
     */
    private val decryptedStrings = arrayOfNulls<String>(17)

    // Removes the per-blob layer from one entry of the packed string table.
    private fun unpack(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        // Each character is XORed with the blob key combined with the position key, e.g. position
        // 8 uses CHUNK_KEYS[1]; applying the same XOR again restores the input.
        chars[index] = (chars[index].code xor (key xor CHUNK_KEYS[index % 7])).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes the table entry selected by id and seed, caching the result.
    private fun decrypt(id: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits of the combined value are kept, and the result must fall below 17 to
      // index the tables; the id and seed pair at each call site selects the entry.
      val index = (id xor seed xor 0xffff99da.toInt()) and 0xffff
      // The cache is keyed by index alone, so salt affects only the first decode of an entry;
      // later calls with that index return the stored text.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first stored character picks the offset and is read before the loop overwrites it.
        val offset = KEY_OFFSETS[chars[0].code and 0xff]
        val mixed = salt xor seed
        // Even positions start from the low byte of salt xor seed and odd positions from the next
        // byte, each minus the offset and wrapped into 0..255; a byte of 16 with offset 200 gives
        // -184, then 72.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the just-decoded character, so each
            // key depends on all earlier output at that parity; key 1 rotates to 32 before the
            // XOR.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            // Odd positions run the same chain on their own key, independent of the even chain.
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached so repeated log calls reuse one string instance.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
