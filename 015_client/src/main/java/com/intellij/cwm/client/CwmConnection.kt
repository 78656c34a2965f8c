/*
 * Implements the server client over HTTP: each operation builds a request object from the current
 * server URI and data from the config it was constructed with, runs it, and turns a 404 reply into
 * EndpointNotFoundException. Connect and disconnect need a SessionConfig and fall back to legacy
 * request forms when an IOException escapes the main request; token exchange needs a
 * TokenExchangeConfig instead. All log and require messages come from a companion string table
 * filled once when the companion initializes and decoded lazily by index. The parsing helpers and
 * the table are shared by every method, so a wrong key there breaks messages across the class.
 */
package com.intellij.cwm.client

import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.RelayResponseBody
import com.jetbrains.codeWithMe.model.RefreshData
import com.jetbrains.codeWithMe.model.ConnectData
import com.jetbrains.codeWithMe.model.ResponseQueryResult
import com.jetbrains.codeWithMe.model.DisconnectData
import com.jetbrains.codeWithMe.model.Transport
import com.jetbrains.codeWithMe.model.ResponseQuery
import com.jetbrains.codeWithMe.model.Identifier
import com.jetbrains.codeWithMe.model.TokenExchangeResult
import com.jetbrains.codeWithMe.model.RelayRequestBody
import com.jetbrains.codeWithMe.model.LegacyConnectData
import com.jetbrains.codeWithMe.model.LegacyDisconnectData
import com.intellij.cwm.server.client.requests.LegacyConnectRequest
import com.intellij.cwm.server.client.requests.LegacyDisconnectRequest
import com.intellij.cwm.server.client.requests.RelayRequest
import com.intellij.cwm.server.client.requests.RefreshRequest
import com.intellij.cwm.server.client.requests.ServerRequest
import com.intellij.cwm.server.client.requests.ConnectRequest
import com.intellij.cwm.server.client.requests.ResponseQueryRequest
import com.intellij.cwm.server.client.requests.TokenExchangeRequest
import com.intellij.cwm.server.client.requests.DisconnectRequest
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

@Suppress("DuplicatedCode")
internal class CwmConnection(private val delegate: ServerClientConfig) : AbstractServerClient(delegate), ServerClient {

  /**
   * The URI is parsed anew from delegate.serverUrl() on every access, so a method that reads it
   * twice, as connect does when it falls back, parses it twice and sees any change in the
   * configured URL.
   */
  @get:Throws(URISyntaxException::class)
  override val uri: URI
    get() = URI(delegate.serverUrl())

  override fun connect(
    transport: Transport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // The require runs before the try, so a config of the wrong type escapes as
    // IllegalArgumentException; it also smart-casts the private val delegate to SessionConfig for
    // the sessionId() and sessionToken() calls below.
    require(delegate is SessionConfig) {
      decodeString(1168160917, 1168173055, -1168159172)
    }
    try {
      // A null moniker or subject stays null in ConnectData; only non-null strings are wrapped in
      // Identifier.
      val connectedClientMonikerParsed: Identifier? =
        if (connectedClientMoniker != null)
          Identifier(connectedClientMoniker) else null
      val connectedUserSubjectParsed: Identifier? =
        if (connectedUserSubject != null) Identifier(connectedUserSubject) else null
      val requestSpec = ConnectData(
        sessionId = delegate.sessionId(),
        sessionToken = delegate.sessionToken(),
        transport = transport,
        connectionClientId = connectionClientId,
        connectedClientMoniker = connectedClientMonikerParsed,
        connectedUserSubject = connectedUserSubjectParsed)
      val request = ConnectRequest(uri,  requestSpec)
      try {
        // Only the first component of the execute result is read, and it is discarded, so this
        // call matters only for whether it throws.
        request.execute(EmptyResponse::class).first
      } catch(e: ErrorHttpResponseException) {
        if (e.responseCode == 404) {
          throw EndpointNotFoundException(e.presentableMessage, e)
        }
        throw e
      }
    } catch (e: IOException) {
      // The legacy form carries only transport and client id, dropping session id, token, moniker
      // and subject.
      LOG.info(decodeString(1168160914, -1168158012, -1168159172), e)
      // retry with the older request form
      val legacyRequest = LegacyConnectRequest(uri, LegacyConnectData(transport, connectionClientId))
      // An exception thrown here is not caught by the sibling catch below, so a failed legacy
      // retry propagates to the caller.
      legacyRequest.execute(EmptyResponse::class)
    } catch (e: Throwable) {
      // Any other throwable that is not an IOException is logged as a warning and not rethrown, so
      // connect then returns normally.
      LOG.warn(decodeString(1168160915, -1168178129, -1168159172), e)
    }
  }

  /**
   * Follows the same steps as connect: type check, optional identifiers, main request with 404
   * mapping, legacy retry on IOException, and a warning for anything else.
   */
  override fun disconnect(
    transport: Transport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    require(delegate is SessionConfig) {
      decodeString(1999925395, -1999897769, -1999927760)
    }
    try {
      val disconnectedClientMonikerParsed: Identifier? =
        if (disconnectedClientMoniker != null)
          Identifier(disconnectedClientMoniker) else null
      val disconnectedUserSubjectParsed: Identifier? =
        if (disconnectedUserSubject != null) Identifier(disconnectedUserSubject) else null
      val requestSpec = DisconnectData(
        sessionId = delegate.sessionId(),
        sessionToken = delegate.sessionToken(),
        transport = transport,
        connectionTimeMs = connectionTimeMs,
        disconnectReason = disconnectReason,
        connectionClientId = connectionClientId,
        disconnectedClientMoniker = disconnectedClientMonikerParsed,
        disconnectedUserSubject = disconnectedUserSubjectParsed)
      val request = DisconnectRequest(uri, requestSpec)

      try {
        request.execute(EmptyResponse::class).first
      } catch(e: ErrorHttpResponseException) {
        if (e.responseCode == 404) {
          throw EndpointNotFoundException(e.presentableMessage, e)
        }
        throw e
      }
    } catch (e: IOException) {
      LOG.info(decodeString(1999925392, -1999915300, -1999927760), e)
      // retry with the older request form
      val legacyRequest = LegacyDisconnectRequest(uri,
        LegacyDisconnectData(transport, connectionTimeMs, disconnectReason, connectionClientId))
      legacyRequest.execute(EmptyResponse::class)
    } catch (e: Throwable) {
      LOG.warn(decodeString(1999925393, 1999905718, -1999927760), e)
    }
  }

  /**
   * The response type is inferred from the return type through the reified helper; there is no
   * legacy fallback, so every failure reaches the caller.
   */
  override fun sendRequest(request: RelayRequestBody): RelayResponseBody {
    val requestImpl = RelayRequest(uri, request)
    return requestImpl.execute()
  }

  override fun fetchResponse(request: ResponseQuery): ResponseQueryResult {
    val requestImpl = ResponseQueryRequest(uri, request)
    return requestImpl.execute()
  }

  /**
   * Unlike connect and disconnect, refresh catches nothing beyond the 404 mapping, so network
   * errors propagate.
   */
  override fun refresh() {
    require(delegate is SessionConfig) {
      decodeString(289917759, -289914629, -289915492)
    }

    val requestSpec = RefreshData(sessionId = delegate.sessionId(), sessionToken = delegate.sessionToken())
    val request = RefreshRequest(uri, requestSpec)
    try {
      request.execute(EmptyResponse::class).first
    } catch(e: ErrorHttpResponseException) {
      if (e.responseCode == 404) {
        throw EndpointNotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  override fun exchangeToken(oneTimeToken: String): TokenExchangeResult {
    // This check smart-casts delegate to TokenExchangeConfig, but the request itself is built only
    // from the URI and the one-time token.
    require(delegate is TokenExchangeConfig) {
      decodeString(829836432, 829820288, -829834699)
    }

    val request = TokenExchangeRequest(uri, oneTimeToken)
    // This calls execute directly rather than through the helper, so a 404 reaches the caller as
    // ErrorHttpResponseException, not EndpointNotFoundException.
    return request.execute(TokenExchangeResult::class).first
  }

  /**
   * Shared by sendRequest and fetchResponse: keeps the first component of the result and rethrows
   * every error except a 404, which is mapped to EndpointNotFoundException.
   */
  private inline fun <reified TResp : Any> ServerRequest.execute() : TResp {
    try {
      return execute(TResp::class).first
    }
    catch (e: ErrorHttpResponseException) {
      if (e.responseCode == 404) {
        throw EndpointNotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  companion object {
    /**
     * Both arrays have 17 slots indexed alike; a slot in decodedStrings stays null until
     * decodeString first fills it.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(17)
    private val decodedStrings: Array<String?> = arrayOfNulls(17)
    /**
     * Looked up by the low byte of an encoded string's first char to get the shift subtracted from
     * both starting keys.
     */
    private val SUBSTITUTION: IntArray = intArrayOf(179, 138, 52, 146, 57, 162, 184, 59, 69, 84, 142, 19, 54, 190, 198, 4, 230, 239, 144, 204, 200, 160, 44, 103, 135, 212, 153, 194, 232, 111, 80, 139, 76, 203, 93, 147, 35, 121, 148, 130, 5, 14, 11, 213, 151, 254, 157, 12, 143, 131, 97, 222, 68, 42, 126, 20, 33, 28, 172, 92, 34, 100, 8, 158, 252, 237, 129, 207, 233, 86, 82, 156, 114, 234, 182, 201, 63, 170, 13, 255, 79, 123, 217, 53, 220, 70, 235, 106, 107, 214, 141, 227, 21, 3, 60, 37, 2, 236, 145, 244, 178, 176, 117, 238, 101, 124, 90, 58, 48, 62, 152, 171, 88, 228, 94, 78, 189, 18, 219, 17, 66, 134, 221, 46, 136, 243, 240, 241, 105, 40, 120, 56, 47, 168, 248, 188, 225, 226, 128, 122, 29, 125, 251, 23, 89, 32, 186, 85, 96, 75, 249, 197, 192, 22, 242, 218, 109, 67, 174, 81, 132, 185, 36, 191, 16, 209, 154, 98, 1, 206, 71, 39, 41, 91, 7, 180, 250, 140, 195, 211, 159, 50, 113, 15, 6, 115, 210, 167, 24, 87, 137, 181, 149, 127, 215, 30, 45, 119, 183, 164, 187, 177, 25, 224, 161, 9, 110, 74, 55, 27, 245, 116, 72, 175, 83, 150, 112, 193, 155, 223, 247, 26, 0, 51, 165, 166, 246, 65, 231, 77, 205, 99, 196, 61, 102, 202, 43, 73, 169, 229, 31, 173, 118, 49, 38, 253, 95, 216, 199, 104, 208, 108, 64, 133, 10, 163)
    /**
     * Cycled by character position, so chars 0 and 7 use the same mask.
     */
    private val UNPACK_KEYS: IntArray = intArrayOf(116, 44, 81, 73, 99, 56, 65)

    init {
      // The count returned by the first unpack becomes the start slot of the second, so the two
      // blobs fill encodedStrings back to back.
      val unpackedCount = unpack("", 13, 121, 0)
      unpack("", 54, 53, unpackedCount)
    }

    // Splits a packed blob into length-prefixed chunks and unmasks each one into encodedStrings.
    private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        // Each chunk is unmasked in place with key xor UNPACK_KEYS[k % 7] before being stored in
        // the next slot.
        val chars = packed.substring(position, position + length).toCharArray()
        for (k in chars.indices) {
          chars[k] = (chars[k].code xor (key xor UNPACK_KEYS[k % 7])).toChar()
        }
        encodedStrings[index++] = String(chars).intern()
        position += length
        if (position >= packed.length) {
          return index
        }
        // After each chunk, one char gives the length of the next chunk; the loop ends once
        // position reaches the end of the blob, returning the next free slot.
        length = packed[position].code
        position++
      }
    }

    // Strings are kept encrypted and decoded on first use, then cached.
    private fun decodeString(indexKey: Int, charKey: Int, seed: Int): String {
      // Only the low 16 bits of the xor pick the slot, and the result must fall in 0..16 or the
      // array access throws.
      val index = (indexKey xor seed xor 0xfffff6aa.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = charKey xor seed
      // The low byte of mixed seeds even positions and the second byte seeds odd ones; for
      // example, if mixed is 0x1234 and shift is 0x40, evenKey is 0x34 - 0x40 = -12, wrapped to
      // 244.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions are decoded with two independent running keys.
      for (k in chars.indices) {
        if (k % 2 == 0) {
          chars[k] = (chars[k].code xor evenKey).toChar()
          // After decoding, the key is rotated right by three bits within a byte and xored with
          // the decoded char, so each char depends on all earlier chars of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
        } else {
          chars[k] = (chars[k].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Later calls with the same index return this cached string without decoding again.
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
