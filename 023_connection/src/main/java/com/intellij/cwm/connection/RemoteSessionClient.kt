/*
 * Sends session lifecycle calls and queries to a remote server at the address held in config.
 * Every public method except exchangeToken wraps its message in a request descriptor built on uri
 * and runs it through performRequest, which returns the first component of executeRequest's result
 * and rethrows a 404 as NotFoundException. connect and disconnect need a ClientCredentials config,
 * retry once without client id and secret after an IOException, and only log any other failure.
 * Messages for the require checks and logs come from decryptString, which decodes strings prepared
 * by the companion's init and caches each one.
 */
package com.intellij.cwm.connection

import com.intellij.cwm.remote.connection.requests.BasicConnectRequest
import com.intellij.cwm.remote.connection.requests.ConnectRequest
import com.intellij.cwm.remote.connection.requests.DisconnectRequest
import com.intellij.cwm.remote.connection.requests.OneTimeTokenRequest
import com.intellij.cwm.remote.connection.requests.ReconnectRequest
import com.intellij.cwm.remote.connection.requests.StateRequest
import com.intellij.cwm.remote.connection.requests.TimedDisconnectRequest
import com.intellij.cwm.remote.connection.requests.ClientRequest
import com.intellij.cwm.remote.connection.requests.RequestDescriptor
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.BasicConnectMessage
import com.jetbrains.codeWithMe.model.BasicDisconnectMessage
import com.jetbrains.codeWithMe.model.ClientRequestMessage
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.ConnectMessage
import com.jetbrains.codeWithMe.model.ConnectionTransport
import com.jetbrains.codeWithMe.model.CredentialsMessage
import com.jetbrains.codeWithMe.model.DisconnectMessage
import com.jetbrains.codeWithMe.model.StateQuery
import com.jetbrains.codeWithMe.model.StateResponse
import com.jetbrains.codeWithMe.model.StringValue
import com.jetbrains.codeWithMe.model.TokenExchangeResult
import org.apache.http.HttpStatus
import java.io.IOException
import java.net.URI

class RemoteSessionClient(private val config: ServerConfig) : AbstractRemoteClient(config), RemoteSessionApi {
  /**
   * Rebuilt from config.serverUrl on every access, so each request descriptor sees the current
   * URL, and a malformed URL fails with URISyntaxException at the call that reads it.
   */
  override val uri: URI
    get() = URI(config.serverUrl)

  override fun connect(
    transport: ConnectionTransport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // Sits outside the try, so a wrong config type reaches the caller as IllegalArgumentException
    // instead of being logged.
    require(config is ClientCredentials) { decryptString(190750804, 190766485, 85732032950505L.toInt()) }
    try {
      val cred = config as ClientCredentials

      val msg = ConnectMessage(
        cred.clientId, cred.clientSecret,
        transport,
        connectionClientId,
        connectedClientMoniker?.let { StringValue(it) },
        connectedUserSubject?.let { StringValue(it) }
      )
      val request = ConnectRequest(uri, msg)
      // A 404 surfaces here as NotFoundException; unless that type is an IOException, it falls to
      // the Throwable branch and is only logged.
      performRequest<EmptyResponse>(request)
    } catch (e: IOException) {
      logger.info(decryptString(190750803, 190763801, 85732032950505L.toInt()), e)
      // Retries with the request that carries no credentials
      executeRequest<EmptyResponse>(BasicConnectRequest(uri, BasicConnectMessage(transport, connectionClientId)))
    } catch (e: Throwable) {
      // Any other failure, including URISyntaxException from uri, is logged and swallowed, so
      // connect returns normally.
      logger.warn(decryptString(190750802, 190747537, 85732032950505L.toInt()), e)
    }
  }

  override fun disconnect(
    transport: ConnectionTransport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    // Same rule as in connect: checked before the try so the failure is not swallowed.
    require(config is ClientCredentials) { decryptString(1587979018, 1588000136, 95972632212413L.toInt()) }
    try {
      val cred = config as ClientCredentials
      val msg = DisconnectMessage(
        cred.clientId, cred.clientSecret,
        transport,
        connectionTimeMs,
        disconnectReason,
        connectionClientId,
        disconnectedClientMoniker?.let { StringValue(it) },
        disconnectedUserSubject?.let { StringValue(it) }
      )
      val request = DisconnectRequest(uri, msg)
      performRequest<EmptyResponse>(request)
    } catch (e: IOException) {
      logger.info(decryptString(1587979017, -1587970276, 95972632212413L.toInt()), e)
      // Retries with the request that carries no credentials
      val msg = BasicDisconnectMessage(
        transport,
        connectionTimeMs,
        disconnectReason,
        connectionClientId
      )
      // Unlike connect's fallback, this keeps connectionTimeMs and disconnectReason but drops the
      // monikers and subjects; failures here propagate.
      executeRequest<EmptyResponse>(TimedDisconnectRequest(uri, msg))
    } catch (e: Throwable) {
      // Non-IO failures of the first attempt are logged only; disconnect does not retry them.
      logger.warn(decryptString(1587979016, -1588001873, 95972632212413L.toInt()), e)
    }
  }

  override fun sendRequest(request: ClientRequestMessage): ClientResponse {
    return performRequest<ClientResponse>(ClientRequest(uri, request))
  }

  override fun fetchState(request: StateQuery): StateResponse {
    return performRequest<StateResponse>(StateRequest(uri, request))
  }

  /**
   * Has no fallback and no catch: transport errors and NotFoundException both reach the caller.
   */
  override fun reconnect() {
    require(config is ClientCredentials) {
      decryptString(426613733, 426626407, 120186496453458L.toInt())
    }
    val cred = config as ClientCredentials
    val request = ReconnectRequest(uri, CredentialsMessage(
      cred.clientId, cred.clientSecret))
    performRequest<EmptyResponse>(request)
  }

  override fun exchangeToken(oneTimeToken: String): TokenExchangeResult {
    require(config is TokenConfig) {
      decryptString(-233926139, -233900199, 120318979900084L.toInt())
    }
    // Calls executeRequest directly, so a 404 arrives as ErrorHttpResponseException rather than
    // NotFoundException.
    return executeRequest<TokenExchangeResult>(OneTimeTokenRequest(uri, oneTimeToken)).first
  }

  /**
   * reified lets executeRequest learn TResp at run time for decoding the reply; only the 404
   * status is rewritten and every other error is rethrown unchanged.
   */
  private inline fun <reified TResp : Any> performRequest(request: RequestDescriptor): TResp {
    try {
      return executeRequest<TResp>(request).first
    } catch (e: ErrorHttpResponseException) {
      if (e.responseCode == HttpStatus.SC_NOT_FOUND) {
        throw NotFoundException(e.presentableMessage, e)
      }
      throw e
    }
  }

  // Decodes the string constants of this class on first use
  private companion object {
    /**
     * XOR masks cycled by character position (j % 7) while init splits the packed data.
     */
    private val PART_MASKS = intArrayOf(107, 49, 6, 26, 122, 16, 39)

    /**
     * Lookup of 256 entries indexed by the low byte of a stored string's first character;
     * decryptString subtracts the value from both starting keys.
     */
    private val KEY_TABLE = intArrayOf(
      155, 86, 180, 220, 254, 106, 66, 54, 62, 0,
      146, 166, 103, 114, 120, 85, 167, 207, 157, 83,
      67, 79, 6, 227, 232, 111, 231, 240, 140, 187,
      27, 127, 249, 8, 52, 41, 119, 65, 223, 18,
      214, 12, 153, 5, 108, 87, 19, 217, 21, 184,
      121, 199, 118, 72, 1, 50, 130, 152, 90, 55,
      84, 17, 35, 98, 115, 132, 100, 43, 252, 13,
      49, 242, 102, 71, 95, 200, 42, 143, 213, 176,
      144, 96, 170, 137, 222, 34, 61, 156, 4, 164,
      112, 46, 37, 80, 209, 230, 139, 7, 235, 224,
      255, 63, 161, 221, 141, 173, 151, 192, 243, 193,
      48, 22, 125, 76, 168, 194, 117, 134, 203, 129,
      58, 218, 92, 163, 31, 241, 162, 74, 16, 246,
      142, 159, 29, 175, 165, 26, 94, 201, 149, 69,
      171, 244, 113, 174, 28, 53, 247, 158, 189, 36,
      150, 147, 47, 23, 225, 81, 215, 131, 204, 78,
      251, 33, 169, 82, 88, 14, 124, 228, 198, 178,
      211, 245, 128, 56, 123, 133, 10, 60, 77, 40,
      110, 219, 182, 253, 64, 181, 233, 45, 15, 93,
      205, 238, 188, 179, 216, 206, 44, 2, 99, 91,
      11, 160, 104, 39, 172, 59, 145, 177, 212, 105,
      25, 24, 202, 30, 237, 197, 109, 196, 250, 208,
      210, 191, 75, 20, 73, 136, 183, 122, 89, 51,
      195, 138, 186, 126, 68, 248, 97, 70, 57, 185,
      107, 236, 135, 229, 3, 101, 38, 226, 234, 32,
      116, 190, 154, 148, 239, 9
    )

    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Both passes write into this one array in order, so an index passed to decryptString counts
      // across both passes.
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = data.length
      // Length of the first part; each later length is read from the character that follows the
      // previous part, hence the pre-increment of offset before slicing.
      var partLength = 13
      var key = 97
      var offset = -1
      var secondPass = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + partLength).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with key combined with the mask for its position; key stays
          // fixed within a pass.
          chars[j] = (chars[j].code xor (key xor PART_MASKS[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += partLength
        if (offset < dataLength) {
          partLength = data[offset].code
          continue
        }
        if (secondPass) {
          break
        }
        // The second block is split the same way but starts with its own part length and key.
        secondPass = true
        data = ""
        dataLength = data.length
        partLength = 54
        key = 86
        offset = -1
      }
      encryptedStrings = strings
      // Starts empty and is filled lazily by decryptString, one slot per index.
      decodedStrings = arrayOfNulls(17)
    }

    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
      // Folds selector with salt and a fixed constant, keeping 16 bits, to pick the slot; the seed
      // plays no part in the choice.
      val index = (selector xor salt xor 0x10be) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor salt
        // Low byte of seed xor salt minus the table shift, wrapped into 0..255: a low byte of 16
        // with shift 48 gives -32, then 224.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Same for the second byte of the mix; even positions use evenKey and odd positions use
        // oddKey.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 (1 becomes 32) and mixes in the character just
            // decoded, so characters must be processed in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Caching means later calls with the same index skip the work, even if they pass a
        // different seed or salt.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
