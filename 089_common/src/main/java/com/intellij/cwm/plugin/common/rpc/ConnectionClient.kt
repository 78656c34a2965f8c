/*
 * Sends connection-lifecycle, authentication, state and token-login requests to a server over RPC
 * and decodes the replies. Each public method builds a call object from the server URI and a
 * request, then passes that call's URL, path, method, body, headers and options to the inherited
 * wrap, together with a mapper and the expected response class. wrap returns a pair, and the first
 * element is the response. When BaseClient.mode() is non-null, a 404 ErrorHttpResponseException
 * becomes a ResponseNotFoundException. connect and disconnect retry with a reduced fallback
 * request after an IOException. Message text comes from a packed string table in the companion
 * object, which is decoded on demand and cached per slot.
 */
package com.intellij.cwm.plugin.common.rpc

import com.intellij.cwm.plugin.common.rpc.requests.AuthCall
import com.intellij.cwm.plugin.common.rpc.requests.ConnectCall
import com.intellij.cwm.plugin.common.rpc.requests.ConnectFallbackCall
import com.intellij.cwm.plugin.common.rpc.requests.DisconnectCall
import com.intellij.cwm.plugin.common.rpc.requests.DisconnectFallbackCall
import com.intellij.cwm.plugin.common.rpc.requests.FetchStateCall
import com.intellij.cwm.plugin.common.rpc.requests.ReconnectCall
import com.intellij.cwm.plugin.common.rpc.requests.RpcCall
import com.intellij.cwm.plugin.common.rpc.requests.TokenLoginCall
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.AuthRequest
import com.jetbrains.codeWithMe.model.AuthResponse
import com.jetbrains.codeWithMe.model.ConnectFallbackRequest
import com.jetbrains.codeWithMe.model.ConnectRequest
import com.jetbrains.codeWithMe.model.DisconnectFallbackRequest
import com.jetbrains.codeWithMe.model.DisconnectRequest
import com.jetbrains.codeWithMe.model.FetchStateRequest
import com.jetbrains.codeWithMe.model.FetchStateResponse
import com.jetbrains.codeWithMe.model.Identifier
import com.jetbrains.codeWithMe.model.ReconnectRequest
import com.jetbrains.codeWithMe.model.Serialization
import com.jetbrains.codeWithMe.model.TokenLoginResponse
import com.jetbrains.codeWithMe.model.Transport
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

class ConnectionClient : BaseClient, ClientApi {
  /**
   * Holds the same config passed to the superclass so that methods can test its concrete type
   * (CredentialsConfig or TokenConfig) before reading credentials.
   */
  private val settings: ClientConfig

  constructor(clientConfig: ClientConfig) : super(clientConfig) {
    settings = clientConfig
  }

  /**
   * The URI is parsed again from settings.serverUrl() on every read, and a URISyntaxException from
   * a malformed URL goes to the caller.
   */
  override val serverUri: URI
    @Throws(URISyntaxException::class)
    get() = URI(settings.serverUrl())

  override fun connect(
    transport: Transport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    // Only the low 32 bits of this key reach decodeString, through key.toInt(), together with two
    // computed ints that select and decode one table entry.
    val key = 95211170248402L

    val useSsl = BaseClient.mode() != null

    // This precondition lies outside the try, so its IllegalArgumentException, carrying the
    // decoded message, reaches the caller. With mode() null, any config type passes.
    require(!useSsl || settings is CredentialsConfig) {
      decodeString(-335277060 + 37344, -335277060 + 33624, key.toInt())
    }

    try {
      val serverUri = serverUri

      // The cast runs even when useSsl is false. A non-credentials config then throws
      // ClassCastException inside the try, and the Throwable handler below logs it.
      val username = (settings as CredentialsConfig).username()
      val password = (settings as CredentialsConfig).password()

      // The client moniker is sent only when useSsl is true, while the user subject is sent
      // whenever it is non-null.
      val call = ConnectCall(
        serverUri,
        ConnectRequest(
          username,
          password,
          transport,
          connectionClientId,
          connectedClientMoniker?.takeIf { useSsl }?.let { Identifier(it) },
          connectedUserSubject?.let { Identifier(it) },
        )
      )
      try {
        // The response is an EmptyResponse and is discarded, so only the absence of an exception
        // matters.
        wrap(
          call.endpoint().url(),
          call.path(),
          call.method(),
          call.body(),
          call.headers(),
          ConnectMapper(Serialization.json()),
          EmptyResponse::class,
          call.options(),
        ).first
      }
      catch (e: ErrorHttpResponseException) {
        // Anything thrown from this handler is still inside the outer try. An IOException there
        // leads to the fallback, and any other exception is logged by the Throwable handler.
        if (useSsl && e.responseCode == 404) {
          throw ResponseNotFoundException(e.presentableMessage, e)
        }
        else {
          throw e
        }
      }
    }
    catch (e: IOException) {
      // The fallback request sends only transport and client id, with no credentials or
      // identifiers. An exception from this fallback call is not caught and reaches the caller.
      BaseClient.logger.info(decodeString(-335277060 + 37343, 335277060 - 37898, key.toInt()), e)
      // This serverUri is the property, because the local val is scoped to the try, so the URL is
      // parsed again here.
      val fallbackCall = ConnectFallbackCall(serverUri, ConnectFallbackRequest(transport, connectionClientId))
      wrap(
        fallbackCall.endpoint().url(),
        fallbackCall.path(),
        fallbackCall.method(),
        fallbackCall.body(),
        fallbackCall.headers(),
        FallbackMapper(Serialization.json()),
        EmptyResponse::class,
        fallbackCall.options(),
      )
      return
    }
    catch (e: Throwable) {
      // Every other failure is logged as a warning and swallowed, so connect returns normally. A
      // caller sees an exception only from the precondition or from the fallback call.
      BaseClient.logger.warn(decodeString(-335277060 + 37342, -335277060 + 39253, key.toInt()), e)
    }
  }

  override fun disconnect(
    transport: Transport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?,
  ) {
    // disconnect follows the same flow as connect, adding connection time and reason to both the
    // primary and fallback requests.
    val key = 35568229291030L

    val useSsl = BaseClient.mode() != null

    require(!useSsl || settings is CredentialsConfig) {
      decodeString(-1605083220 - 55450, 1605083220 + 45324, key.toInt())
    }

    try {
      val serverUri = serverUri

      val username = (settings as CredentialsConfig).username()
      val password = (settings as CredentialsConfig).password()

      // As in connect, the disconnected moniker is included only when useSsl is true.
      val call = DisconnectCall(
        serverUri,
        DisconnectRequest(
          username,
          password,
          transport,
          connectionTimeMs,
          disconnectReason,
          connectionClientId,
          disconnectedClientMoniker?.takeIf { useSsl }?.let { Identifier(it) },
          disconnectedUserSubject?.let { Identifier(it) },
        )
      )
      try {
        wrap(
          call.endpoint().url(),
          call.path(),
          call.method(),
          call.body(),
          call.headers(),
          DisconnectResultMapper(Serialization.json()),
          EmptyResponse::class,
          call.options(),
        ).first
      }
      catch (e: ErrorHttpResponseException) {
        if (useSsl && e.responseCode == 404) {
          throw ResponseNotFoundException(e.presentableMessage, e)
        }
        else {
          throw e
        }
      }
    }
    catch (e: IOException) {
      // Only the IOException path retries. Its fallback request keeps transport, time, reason and
      // client id and leaves out credentials.
      BaseClient.logger.info(decodeString(-1605083220 - 55451, -1605083220 - 53987, key.toInt()), e)
      val fallbackCall = DisconnectFallbackCall(
        serverUri,
        DisconnectFallbackRequest(transport, connectionTimeMs, disconnectReason, connectionClientId)
      )
      wrap(
        fallbackCall.endpoint().url(),
        fallbackCall.path(),
        fallbackCall.method(),
        fallbackCall.body(),
        fallbackCall.headers(),
        DisconnectFallbackMapper(Serialization.json()),
        EmptyResponse::class,
        fallbackCall.options(),
      )
      return
    }
    catch (e: Throwable) {
      // Non-IO failures of the primary request end here and are not rethrown.
      BaseClient.logger.warn(decodeString(-1605083220 - 55452, 1605083220 + 47904, key.toInt()), e)
    }
  }

  /**
   * Neither a precondition nor a fallback applies here: the caller's request is sent as is, and
   * every exception propagates.
   */
  override fun authenticate(request: AuthRequest): AuthResponse {
    val useSsl = BaseClient.mode() != null

    val serverUri = serverUri

    val call = AuthCall(serverUri, request)
    try {
      val pair = wrap(
        call.endpoint().url(),
        call.path(),
        call.method(),
        call.body(),
        call.headers(),
        ConnectFallbackMapper(Serialization.json()),
        AuthResponse::class,
        call.options(),
      )
      // The cast relies on wrap producing an instance of the class it was given, here
      // AuthResponse.
      return pair.first as AuthResponse
    }
    catch (e: ErrorHttpResponseException) {
      if (useSsl && e.responseCode == 404) {
        throw ResponseNotFoundException(e.presentableMessage, e)
      }
      else {
        throw e
      }
    }
  }

  /**
   * This method follows the same pattern as authenticate, with a FetchStateRequest and a
   * FetchStateResponse as the expected class.
   */
  override fun fetchState(request: FetchStateRequest): FetchStateResponse {
    val useSsl = BaseClient.mode() != null

    val serverUri = serverUri

    val call = FetchStateCall(serverUri, request)
    try {
      val pair = wrap(
        call.endpoint().url(),
        call.path(),
        call.method(),
        call.body(),
        call.headers(),
        CredentialsMapper(Serialization.json()),
        FetchStateResponse::class,
        call.options(),
      )
      return pair.first as FetchStateResponse
    }
    catch (e: ErrorHttpResponseException) {
      if (useSsl && e.responseCode == 404) {
        throw ResponseNotFoundException(e.presentableMessage, e)
      }
      else {
        throw e
      }
    }
  }

  /**
   * Credentials are read outside any try, so a ClassCastException from a non-credentials config
   * reaches the caller. No fallback exists for this call.
   */
  override fun reconnect() {
    val key = 74209289701695L

    val useSsl = BaseClient.mode() != null

    require(!useSsl || settings is CredentialsConfig) {
      decodeString(-844746150 - 38943, 844746150 + 32419, key.toInt())
    }

    val serverUri = serverUri

    val username = (settings as CredentialsConfig).username()
    val password = (settings as CredentialsConfig).password()

    val call = ReconnectCall(
      serverUri,
      ReconnectRequest(
        username,
        password,
      )
    )
    try {
      wrap(
        call.endpoint().url(),
        call.path(),
        call.method(),
        call.body(),
        call.headers(),
        ReconnectMapper(Serialization.json()),
        EmptyResponse::class,
        call.options(),
      ).first
      return
    }
    catch (e: ErrorHttpResponseException) {
      if (useSsl && e.responseCode == 404) {
        throw ResponseNotFoundException(e.presentableMessage, e)
      }
      else {
        throw e
      }
    }
  }

  override fun loginWithToken(oneTimeToken: String): TokenLoginResponse {
    val key = 607730849701L

    val useSsl = BaseClient.mode() != null

    // This check is stricter than the others. It needs mode() to be non-null and a TokenConfig, so
    // no non-SSL path exists.
    require(useSsl && settings is TokenConfig) {
      decodeString(-2140504170 + 50449, 2140504170 - 62923, key.toInt())
    }

    val serverUri = serverUri

    val call = TokenLoginCall(serverUri, oneTimeToken)
    // ErrorHttpResponseException is not translated here, so a 404 reaches the caller unchanged.
    val pair = wrap(
      call.endpoint().url(),
      call.path(),
      call.method(),
      call.body(),
      call.headers(),
      TokenLoginMapper(Serialization.json()),
      TokenLoginResponse::class,
      call.options(),
    )
    return pair.first as TokenLoginResponse
  }


  /**
   * This is a reified generic form of the same request pattern: TResp::class tells wrap which type
   * to produce, and the same 404 translation applies.
   */
  private inline fun<reified TResp: Any> invokeTyped(request: RpcCall): TResp {
    val useSsl = BaseClient.mode() != null

    try {
      val pair = wrap(
        request.endpoint().url(),
        request.path(),
        request.method(),
        request.body(),
        request.headers(),
        GenericMapper(Serialization.json()),
        TResp::class,
        request.options(),
      )
      return pair.first as TResp
    }
    catch (e: ErrorHttpResponseException) {
      if (useSsl && e.responseCode == 404) {
        throw ResponseNotFoundException(e.presentableMessage, e)
      }
      else {
        throw e
      }
    }
  }

  private companion object {
    // XOR mask applied per character position while unpacking the string table
    private val UNPACK_MASK = intArrayOf(36, 120, 18, 89, 115, 118, 81)

    // Decoding seeds, selected by the low byte of an entry's first character
    private val SEEDS = intArrayOf(
      164, 70, 118, 227, 12, 88, 95, 71, 65, 1,
      80, 169, 31, 43, 126, 0, 34, 177, 224, 26,
      7, 163, 108, 212, 155, 149, 147, 208, 197, 184,
      117, 83, 115, 192, 85, 81, 186, 93, 254, 74,
      29, 79, 57, 209, 218, 63, 225, 248, 132, 170,
      11, 222, 120, 54, 82, 96, 173, 174, 91, 249,
      253, 28, 45, 17, 196, 87, 41, 102, 255, 66,
      58, 188, 84, 145, 154, 230, 38, 86, 123, 139,
      125, 133, 46, 198, 168, 210, 245, 113, 152, 166,
      236, 3, 8, 204, 221, 47, 30, 119, 109, 64,
      72, 179, 142, 183, 4, 134, 175, 148, 20, 238,
      10, 131, 191, 156, 25, 180, 75, 162, 76, 14,
      40, 150, 220, 194, 178, 106, 159, 50, 176, 2,
      36, 5, 167, 140, 116, 234, 114, 112, 195, 122,
      77, 199, 200, 135, 56, 233, 16, 78, 21, 67,
      244, 97, 94, 146, 181, 250, 62, 103, 226, 138,
      205, 60, 15, 141, 9, 68, 143, 35, 27, 92,
      23, 243, 121, 223, 55, 207, 153, 232, 61, 247,
      157, 190, 231, 101, 158, 151, 171, 33, 215, 127,
      193, 172, 229, 98, 42, 51, 136, 111, 107, 242,
      185, 214, 104, 129, 213, 203, 89, 130, 202, 124,
      201, 73, 189, 105, 160, 53, 24, 32, 69, 211,
      128, 13, 216, 161, 239, 240, 252, 59, 99, 206,
      6, 90, 187, 235, 246, 182, 37, 110, 251, 100,
      228, 49, 18, 241, 237, 219, 19, 165, 44, 52,
      48, 39, 22, 137, 144, 217,
    )

    /**
     * Filled once by init with seventeen still-encoded entries. decodeString indexes into it by
     * slot.
     */
    private val encrypted: Array<String?>
    /**
     * The cache has the same size as the table. Each slot is decoded on first use and reused
     * afterwards.
     */
    private val cache = arrayOfNulls<String>(17)

    init {
      // Unpacks two length-prefixed blobs into the encrypted string table
      val table = arrayOfNulls<String>(17)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      // This is the length of the first entry. After each entry, the character at the current
      // position gives the length of the next one.
      var chunkLength = 13
      var position = -1
      var mask = 60
      var secondPass = false
      while (true) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the pass mask combined with UNPACK_MASK, cycling every
          // seven positions.
          chars[index] = (chars[index].code xor (mask xor UNPACK_MASK[index % 7])).toChar()
          index++
        } while (index < chars.size)
        table[count++] = String(chars).intern()
        // The position steps past the chunk onto the next length character. If that character is
        // beyond the blob's end, the pass is over.
        position += chunkLength
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        // Two passes run, one per blob, each with its own initial chunk length and mask.
        if (secondPass) {
          break
        }
        secondPass = true
        packed = ""
        packedLength = packed.length
        chunkLength = 54
        position = -1
        mask = 19
      }
      encrypted = table
    }

    private fun decodeString(first: Int, second: Int, key: Int): String {
      // Only the low 16 bits are kept, and the result must fall within 0..16 to index the
      // seventeen-entry table.
      val slot = (first xor key xor 0xffff930d.toInt()) and 0xffff
      if (cache[slot] == null) {
        val chars = encrypted[slot]!!.toCharArray()
        // The low byte of the entry's first encoded character picks the seed from SEEDS.
        val seed = SEEDS[chars[0].code and 0xff]
        val mixed = second xor key
        // The two key bytes are the low and second bytes of second xor key, each minus the seed
        // and wrapped into 0..255. For example, a byte of 10 with a seed of 30 gives -20, then
        // 236.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // The key rotates right by three within a byte and mixes in the decoded character. For
            // 0x41, 0x41 ushr 3 is 0x08 and 0x41 shl 5 is 0x820, which or to 0x828. After the XOR,
            // and 0xff keeps the low byte.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // The decoded text is interned and stored, so later calls for the same slot skip decoding.
        cache[slot] = String(chars).intern()
      }
      return cache[slot]!!
    }
  }
}
