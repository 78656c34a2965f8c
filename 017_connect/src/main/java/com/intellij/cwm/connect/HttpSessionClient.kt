/*
 * Sends client connected and disconnected notifications, status and session requests, keep-alive
 * pings and one-time token exchanges as HTTP requests to the URL in the connection settings. Each
 * public method wraps its payload in a request builder with a freshly parsed URI and passes it
 * either to the private sendRequest, which turns a 404 into ConnectionTokenNotFoundException, or
 * directly to executeRequest. The notification and keep-alive methods require a
 * WebSocketConnection, and token exchange requires a TokenConnection. Messages for failed checks
 * and log entries come from a companion string table that is decoded on first use and cached by
 * index.
 */
package com.intellij.cwm.connect

import com.intellij.cwm.connect.requests.ClientConnectedHttpRequest
import com.intellij.cwm.connect.requests.ClientDisconnectedHttpRequest
import com.intellij.cwm.connect.requests.KeepAliveHttpRequest
import com.intellij.cwm.connect.requests.LegacyClientConnectedHttpRequest
import com.intellij.cwm.connect.requests.LegacyClientDisconnectedHttpRequest
import com.intellij.cwm.connect.requests.OneTimeTokenHttpRequest
import com.intellij.cwm.connect.requests.RequestBuilder
import com.intellij.cwm.connect.requests.SessionHttpRequest
import com.intellij.cwm.connect.requests.StatusHttpRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ClientConnectedNotification
import com.jetbrains.codeWithMe.model.ClientDisconnectedNotification
import com.jetbrains.codeWithMe.model.KeepAliveNotification
import com.jetbrains.codeWithMe.model.LegacyClientConnectedNotification
import com.jetbrains.codeWithMe.model.LegacyClientDisconnectedNotification
import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.SessionRequest
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.StatusRequest
import com.jetbrains.codeWithMe.model.StatusResponse
import com.jetbrains.codeWithMe.model.TransportKind
import com.jetbrains.codeWithMe.model.WrappedString
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

internal class HttpSessionClient(private val connection: ConnectionSettings) : AbstractHttpClient(connection), ClientTransport {
  /**
   * The URL is parsed again on every call, so a malformed URL fails each request with
   * URISyntaxException rather than failing at construction.
   */
  @Throws(URISyntaxException::class)
  override fun getUri(): URI = URI(connection.url)

  override fun sendConnected(
    transport: TransportKind,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // toInt keeps only the low 32 bits of the literal; decode combines this salt with its id and
    // seed arguments to choose and unmask a table entry.
    val salt = 64623045816208L.toInt()
    // The check sits outside the try, so a wrong connection type throws IllegalArgumentException
    // to the caller instead of being logged, and the smart cast then exposes connectionId and
    // sessionId.
    require(connection is WebSocketConnection) {
      decode(967951950 - (-10561).toChar().code, -967951950 - -(-11754).toChar().code, salt)
    }
    try {
      // The moniker and subject are wrapped only when non-null, so an absent value stays null in
      // the notification.
      val notification = ClientConnectedNotification(
        connection.connectionId,
        connection.sessionId,
        transport,
        connectionClientId,
        connectedClientMoniker?.let(::WrappedString),
        connectedUserSubject?.let(::WrappedString)
      )

      // Any failure here other than IOException, including the ConnectionTokenNotFoundException
      // raised for a 404, falls to the Throwable branch and is swallowed.
      sendRequest<EmptyResponse>(ClientConnectedHttpRequest(getUri(), notification))
    }
    catch (e: IOException) {
      logger.info(decode(967951950 - (-10554).toChar().code, 967820880 + (-607).toChar().code, salt), e)

      // on I/O failure, retry with the legacy notification
      executeRequest<EmptyResponse>(LegacyClientConnectedHttpRequest(getUri(), LegacyClientConnectedNotification(transport, connectionClientId)))
    }
    catch (e: Throwable) {
      // Swallowing here means callers see no error for a failed connected notification except from
      // the legacy retry.
      logger.warn(decode(967951950 - (-10555).toChar().code, -967820880 + -(-263).toChar().code, salt), e)
    }
  }

  override fun sendDisconnected(
    transport: TransportKind,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    val salt = 95476356251583L.toInt()
    // As in sendConnected, the type check precedes the try, so its failure propagates.
    require(connection is WebSocketConnection) {
      decode(-766759500 - -4598, 766759500 + 7262, salt)
    }
    try {
      val notification = ClientDisconnectedNotification(
        connection.connectionId,
        connection.sessionId,
        transport,
        connectionTimeMs,
        disconnectReason,
        connectionClientId,
        disconnectedClientMoniker?.let(::WrappedString),
        disconnectedUserSubject?.let(::WrappedString)
      )

      sendRequest<EmptyResponse>(ClientDisconnectedHttpRequest(getUri(), notification))
    }
    catch (e: IOException) {
      logger.info(decode(-766759500 - -4597, 766759500 + 5300, salt), e)

      // on I/O failure, retry with the legacy notification
      executeRequest<EmptyResponse>(LegacyClientDisconnectedHttpRequest(getUri(), LegacyClientDisconnectedNotification(transport, connectionTimeMs, disconnectReason, connectionClientId)))
    }
    catch (e: Throwable) {
      logger.warn(decode(-766759500 - -4596, -766759500 - -10368, salt), e)
    }
  }

  /**
   * No connection-type check; errors propagate, with a 404 surfacing as
   * ConnectionTokenNotFoundException.
   */
  override fun sendStatusRequest(request: StatusRequest): StatusResponse {
    return sendRequest<StatusResponse>(StatusHttpRequest(getUri(), request))
  }

  override fun sendRequest(request: SessionRequest): SessionResponse {
    return sendRequest<SessionResponse>(SessionHttpRequest(getUri(), request))
  }

  override fun sendKeepAlive() {
    val salt = 38759098001742L.toInt()
    require(connection is WebSocketConnection) {
      decode(1313190330 - (-14241).toChar().code, -1313190330 - -(-5611).toChar().code, salt)
    }
    // There is no catch here, so any request failure reaches the caller.
    sendRequest<EmptyResponse>(KeepAliveHttpRequest(getUri(), KeepAliveNotification(connection.connectionId, connection.sessionId)))
  }

  override fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResponse {
    val salt = 33511567745160L.toInt()
    require(connection is TokenConnection) {
      decode(-2062124310 - -(-23119).toChar().code, 2062124310 - (-13574).toChar().code, salt)
    }
    // Only the first component of the executeRequest result is returned, and a 404 is not
    // translated into ConnectionTokenNotFoundException.
    return executeRequest<OneTimeTokenResponse>(OneTimeTokenHttpRequest(getUri(), oneTimeToken)).first
  }

  /**
   * Reified so the response type can be forwarded to executeRequest. Only a 404 is remapped; other
   * response codes and every other exception type are rethrown unchanged.
   */
  private inline fun <reified TResp> sendRequest(request: RequestBuilder): TResp {
    try {
      return executeRequest<TResp>(request).first
    }
    catch (e: ErrorHttpResponseException) {
      if (e.responseCode == 404) {
        throw ConnectionTokenNotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  private companion object {
    /**
     * unpackInto uses these keys in turn, by position within a segment modulo 7.
     */
    private val STRING_TABLE_KEYS = intArrayOf(5, 81, 93, 4, 92, 45, 30)

    /**
     * The table holds 256 entries, so any low byte of a character is a valid index.
     */
    private val DECODE_SHIFTS = intArrayOf(
      11, 106, 67, 54, 95, 188, 211, 223, 218, 59,
      1, 182, 205, 101, 227, 40, 47, 193, 198, 129,
      79, 89, 87, 48, 45, 140, 23, 214, 130, 33,
      58, 100, 194, 169, 253, 251, 16, 137, 88, 13,
      91, 244, 217, 139, 185, 24, 12, 195, 27, 18,
      234, 39, 221, 76, 150, 250, 126, 103, 127, 116,
      35, 110, 222, 69, 82, 62, 122, 0, 131, 170,
      240, 184, 49, 151, 121, 98, 115, 28, 74, 112,
      204, 132, 66, 61, 200, 144, 26, 235, 52, 187,
      186, 17, 93, 246, 80, 124, 71, 249, 239, 44,
      158, 15, 191, 174, 226, 9, 97, 183, 229, 5,
      14, 199, 149, 219, 119, 6, 225, 255, 203, 123,
      143, 34, 202, 146, 53, 236, 181, 160, 232, 167,
      206, 41, 224, 155, 7, 210, 241, 192, 42, 145,
      215, 85, 197, 111, 32, 165, 231, 22, 179, 84,
      176, 2, 29, 102, 177, 37, 92, 81, 125, 248,
      19, 148, 201, 216, 3, 56, 105, 156, 209, 157,
      166, 4, 83, 212, 213, 57, 38, 171, 46, 168,
      25, 164, 10, 238, 99, 30, 20, 113, 208, 63,
      51, 73, 31, 161, 107, 172, 162, 86, 254, 243,
      207, 153, 163, 68, 36, 147, 247, 78, 138, 196,
      8, 117, 96, 230, 109, 220, 178, 55, 228, 72,
      75, 21, 154, 114, 189, 142, 134, 135, 77, 190,
      237, 252, 152, 118, 90, 108, 128, 242, 173, 43,
      136, 159, 233, 133, 65, 245, 50, 70, 175, 141,
      104, 180, 94, 64, 60, 120
    )

    // Encoded string table, decoded lazily by [decode]
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * The cache has the same 17 slots as the encoded table, so decode can only use indices 0 to
     * 16.
     */
    private val decodedStrings = arrayOfNulls<String>(17)

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(17)
      // The second call starts at the count the first returns, so the two packed sources fill
      // consecutive slots.
      val count = unpackInto(strings, 0, "", 13, 87)
      unpackInto(strings, count, "", 54, 108)
      return strings
    }

    // Splits a length-prefixed packed string into its segments, each XOR-masked with [seed]
    private fun unpackInto(target: Array<String?>, start: Int, packed: String, firstLength: Int, seed: Int): Int {
      // The first segment's length is given, and each later segment is preceded by one character
      // whose code is its length. For example, with firstLength 3 and a fourth character of code
      // 2, the segments are characters 0 to 2 and 4 to 5.
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the seed combined with a key chosen by its offset within
          // the segment, not by its offset in the packed string.
          chars[j] = (chars[j].code xor (seed xor STRING_TABLE_KEYS[j % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        position += length
        if (position >= packed.length) {
          // Returns the next free slot index.
          return index
        }
        length = packed[position].code
        position++
      }
    }

    private fun decode(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of the combined value are kept as the table index.
      val index = (id xor salt xor 0x401c) and 0xffff
      // A cached entry returns at once, so each entry is decoded at most once.
      decodedStrings[index]?.let { return it }

      val chars = encodedStrings[index]!!.toCharArray()
      // The first encoded character selects the shift that starts both keys.
      val shift = DECODE_SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor salt
      var evenKey = (mixed and 0xff) - shift
      // Wraps the key back into 0 to 255. For example, a low byte of 10 with shift 30 gives -20,
      // then 236.
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key starts from the second byte of the mixed value.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and mixed with the decoded character, so
          // characters at each parity must be decoded in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Storing the result means later calls with the same index skip decoding.
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
