/*
 * Sends session requests for a remote connection to the server URL supplied by a ConnectionTarget,
 * wrapping each payload in a request object and running it through BaseConnection's
 * performRequest. Connect, disconnect and refresh require the target to be a ServerTarget, and
 * token exchange requires a TokenTarget. When connect or disconnect hits an IOException, it falls
 * back to a simpler disconnect request; any other failure there is logged and not rethrown. Check
 * and log messages come from a companion object that decodes each text on its first use and caches
 * it by slot.
 */
package com.intellij.cwm.remote.connection

import com.intellij.cwm.remote.connection.requests.ConnectRequest
import com.intellij.cwm.remote.connection.requests.DisconnectRequest
import com.intellij.cwm.remote.connection.requests.DisconnectRequestFactory
import com.intellij.cwm.remote.connection.requests.RefreshRequest
import com.intellij.cwm.remote.connection.requests.RequestDataRequest
import com.intellij.cwm.remote.connection.requests.RequestWrapper
import com.intellij.cwm.remote.connection.requests.SendRequest
import com.intellij.cwm.remote.connection.requests.SessionDisconnectRequest
import com.intellij.cwm.remote.connection.requests.TokenRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.protocol.ClientConnectInfo
import com.jetbrains.codeWithMe.protocol.ClientMessage
import com.jetbrains.codeWithMe.protocol.ClientMoniker
import com.jetbrains.codeWithMe.protocol.ConnectInfo
import com.jetbrains.codeWithMe.protocol.DataResponse
import com.jetbrains.codeWithMe.protocol.DisconnectInfo
import com.jetbrains.codeWithMe.protocol.RequestData
import com.jetbrains.codeWithMe.protocol.ServerMessage
import com.jetbrains.codeWithMe.protocol.SessionDisconnectInfo
import com.jetbrains.codeWithMe.protocol.SessionInfo
import com.jetbrains.codeWithMe.protocol.TokenResponse
import com.jetbrains.codeWithMe.protocol.Transport
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * The delegate is passed to BaseConnection and also kept here, because the session calls need its
 * ServerTarget or TokenTarget data.
 */
class RemoteConnection(private val delegate: ConnectionTarget) : BaseConnection(delegate), ConnectionApi {

  /**
   * This is recomputed from delegate.serverUrl() on every access, so each request uses the current
   * URL. A malformed URL makes any request method throw URISyntaxException before anything is
   * sent.
   */
  override val uri: URI
    @Throws(URISyntaxException::class)
    get() = URI(delegate.serverUrl())

  override fun connect(
    transport: Transport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // This fails with IllegalArgumentException before any network call if the target cannot supply
    // a session id and key.
    require(delegate is ServerTarget) { decode(-1063764120 - 11158, 1063764120 - 13344, 96092367082347L.toInt()) }

    try {
      val requestWrapper = ConnectRequest(
        uri,
        ConnectInfo(
          (delegate as ServerTarget).sessionId(),
          delegate.sessionKey(),
          transport,
          connectionClientId,
          connectedClientMoniker?.let { ClientMoniker(it) },
          connectedUserSubject?.let { ClientMoniker(it) }
        )
      )
      // The result is discarded. A 404 reaches the catch blocks below as a ConnectionException,
      // produced by executeRequest.
      requestWrapper.executeRequest<EmptyResponse>()
    }
    catch (e: IOException) {
      LOG.info(decode(-1063764120 - 11155, -1063764120 - 7554, 96092367082347L.toInt()), e)
      // The fallback carries only the transport and client id. It calls performRequest directly,
      // so a 404 is not converted, and any exception it throws leaves connect.
      val requestWrapper = DisconnectRequestFactory(uri, ClientConnectInfo(transport, connectionClientId))
      performRequest<EmptyResponse>(requestWrapper)
    }
    catch (e: Throwable) {
      // A failure that is not an IOException is logged at warning level and swallowed, so connect
      // returns normally.
      LOG.warn(decode(-1063764120 - 11156, -1063764120 - -6120, 96092367082347L.toInt()), e)
    }
  }

  override fun disconnect(
    transport: Transport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    require(delegate is ServerTarget) {
      decode(1987676550 + (-31298).toChar().code, 1987676550 + (-23563).toChar().code, 113853300330487L.toInt())
    }

    try {
      val requestWrapper = SessionDisconnectRequest(
        uri,
        SessionDisconnectInfo(
          (delegate as ServerTarget).sessionId(), delegate.sessionKey(),
          transport,
          connectionTimeMs,
          disconnectReason,
          connectionClientId,
          disconnectedClientMoniker?.let { ClientMoniker(it) },
          disconnectedUserSubject?.let { ClientMoniker(it) }
        )
      )
      requestWrapper.executeRequest<EmptyResponse>()
    }
    catch (e: IOException) {
      LOG.info(
        decode(1987676550 + (-31295).toChar().code, 1987676550 + (-3348).toChar().code, 113853300330487L.toInt()),
        e
      )
      // This mirrors connect's fallback: session id, key and monikers are dropped, but the
      // connection time and reason are kept.
      val requestWrapper = DisconnectRequest(
        uri,
        DisconnectInfo(transport, connectionTimeMs, disconnectReason, connectionClientId)
      )
      // As in connect, errors from this fallback are neither caught nor converted.
      performRequest<EmptyResponse>(requestWrapper)
    }
    catch (e: Throwable) {
      LOG.warn(
        decode(1987676550 + (-31296).toChar().code, -1987676550 + -(-22119).toChar().code, 113853300330487L.toInt()),
        e
      )
    }
  }

  /**
   * There is no target check here, so this works with any ConnectionTarget, and every failure
   * reaches the caller.
   */
  override fun sendRequest(request: ClientMessage): ServerMessage {
    val requestWrapper = SendRequest(uri, request)
    return requestWrapper.executeRequest<ServerMessage>()
  }

  override fun requestData(request: RequestData): DataResponse {
    val requestWrapper = RequestDataRequest(uri, request)
    return requestWrapper.executeRequest<DataResponse>()
  }

  override fun refreshSession() {
    require(delegate is ServerTarget) {
      decode(1081327500 + (-21950).toChar().code, 1081327500 + (-29595).toChar().code, 42781087869309L.toInt())
    }

    val requestWrapper = RefreshRequest(
      uri,
      SessionInfo(
        (delegate as ServerTarget).sessionId(),
        delegate.sessionKey()
      )
    )
    // Unlike connect and disconnect, refresh has no catch, so every failure propagates.
    requestWrapper.executeRequest<EmptyResponse>()
  }

  override fun exchangeToken(oneTimeToken: String): TokenResponse {
    require(this.delegate is TokenTarget) { decode(443540880 - 4566, 443540880 - 7810, 117445437166351L.toInt()) }
    val requestWrapper = TokenRequest(uri, oneTimeToken)
    // This bypasses executeRequest, so a 404 stays an ErrorHttpResponseException and is not turned
    // into a ConnectionException. Only the first element of the returned pair is used.
    return performRequest<TokenResponse>(requestWrapper).first
  }

  // A 404 answer is reported as a ConnectionException, any other HTTP error is passed on unchanged.
  private inline fun <reified TResp> RequestWrapper.executeRequest(): TResp {
    try {
      // The second element of the pair from performRequest is dropped.
      return performRequest<TResp>(this).first
    }
    catch (e: ErrorHttpResponseException) {
      if (e.responseCode == 404) {
        // The presentable message becomes the exception text, and the original exception is kept
        // as its cause.
        throw ConnectionException(e.presentableMessage, e)
      }
      throw e
    }
  }

  // Text constants are kept encrypted and decoded on first use.
  private companion object {
    /**
     * These seven masks cycle by character position: character i is xored with key xor
     * SEGMENT_MASKS[i % 7]. For example, index 9 uses the third entry.
     */
    private val SEGMENT_MASKS = intArrayOf(120, 3, 46, 79, 45, 50, 80)

    /**
     * The low byte of an encoded text's first character picks an entry here, and decode subtracts
     * that entry from both of its keys.
     */
    private val SHIFT_TABLE = intArrayOf(
      26, 30, 17, 180, 241, 152, 92, 169, 228, 20, 68, 233, 69, 109, 220, 172,
      229, 91, 36, 221, 168, 89, 255, 52, 181, 120, 18, 34, 86, 107, 154, 110,
      32, 182, 135, 46, 126, 185, 173, 42, 129, 87, 3, 167, 8, 82, 40, 176,
      136, 254, 191, 236, 23, 121, 225, 102, 247, 151, 209, 139, 31, 118, 200, 12,
      5, 80, 48, 125, 235, 238, 35, 57, 146, 155, 149, 196, 58, 75, 16, 76,
      153, 19, 112, 199, 189, 114, 132, 96, 163, 43, 178, 49, 77, 137, 227, 213,
      97, 115, 116, 150, 211, 224, 117, 198, 130, 66, 179, 13, 201, 218, 64, 41,
      54, 237, 222, 11, 232, 101, 144, 243, 39, 217, 240, 187, 88, 252, 133, 206,
      147, 219, 157, 122, 61, 15, 83, 6, 249, 192, 7, 245, 248, 95, 195, 246,
      231, 73, 38, 70, 9, 186, 197, 230, 71, 134, 106, 205, 184, 105, 174, 193,
      234, 226, 79, 67, 27, 214, 171, 44, 59, 216, 0, 177, 111, 53, 148, 37,
      47, 128, 94, 25, 131, 239, 72, 62, 85, 159, 165, 138, 103, 251, 210, 4,
      63, 119, 65, 55, 242, 160, 81, 56, 162, 100, 33, 99, 170, 127, 161, 203,
      164, 190, 142, 188, 108, 21, 145, 202, 123, 24, 212, 250, 90, 156, 223, 51,
      28, 215, 113, 204, 208, 1, 140, 93, 98, 166, 244, 143, 124, 104, 141, 194,
      60, 74, 78, 50, 10, 22, 207, 14, 253, 175, 84, 29, 158, 2, 45, 183
    )

    /**
     * Both arrays are indexed by slot and hold 17 entries, so any slot of 17 or more throws
     * ArrayIndexOutOfBoundsException. A decodedStrings entry stays null until that slot is
     * decoded.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val parts = arrayOfNulls<String>(17)
      var count = 0
      // unpack returns the next free index, so the second chunk continues where the first one
      // stopped.
      count = unpack("", 13, 55, parts, count)
      count = unpack("", 54, 22, parts, count)
      encodedStrings = parts
      decodedStrings = arrayOfNulls(17)
    }

    // Splits a packed chunk into its length-prefixed segments and removes the outer xor layer.
    private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var offset = -1
      while (true) {
        // Offset starts at -1 and is advanced before each read, which skips the length character
        // in front of every segment after the first. With firstLength 3, characters 0 to 2 are
        // read, the length comes from character 3, and the next segment starts at 4.
        offset++
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        // The loop runs at least once, so every segment must be non-empty or chars[0] throws.
        do {
          chars[index] = (chars[index].code xor (key xor SEGMENT_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        target[count++] = String(chars).intern()
        offset += length
        // Unpacking ends once the offset reaches the end of the packed text.
        if (offset >= packed.length) {
          return count
        }
        length = packed[offset].code
      }
    }

    fun decode(id: Int, seed: Int, key: Int): String {
      // The id is xored with the key and a fixed constant, and only the low 16 bits are kept to
      // select the slot.
      val slot = (id xor key xor 0xffffc0ba.toInt()) and 0xffff
      // Each slot is decoded only once; later calls return the cached text.
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // The even and odd keys come from the low and second bytes of seed xor key, each reduced
        // by the shift and wrapped into 0..255. For example, a byte of 10 with a shift of 30 gives
        // -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then mixed with the character just
            // decoded. Each character's key therefore depends on the earlier characters of the
            // same parity, so decoding must run front to back.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
