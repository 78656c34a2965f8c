/*
 * Sends session lifecycle calls and client traffic to a remote server through BaseSession.execute.
 * Each call builds a request object from the endpoint's URI and turns a 404 reply into
 * SessionNotFoundException. Connect and disconnect first send a full request that carries the
 * endpoint's id and name; on an IOException they retry with a fallback request that carries only
 * transport-level data. Each lifecycle call needs a specific endpoint subtype, which require
 * checks before any network work. Log and precondition messages are stored masked in the
 * companion, and decrypt unmasks each one on first use and caches it by slot index.
 */
package com.intellij.cwm.plugin.common.client

import com.intellij.cwm.plugin.common.client.requests.CancelSessionRequest
import com.intellij.cwm.plugin.common.client.requests.ConnectFallbackRequest
import com.intellij.cwm.plugin.common.client.requests.ConnectRequest
import com.intellij.cwm.plugin.common.client.requests.DisconnectFallbackRequest
import com.intellij.cwm.plugin.common.client.requests.DisconnectRequest
import com.intellij.cwm.plugin.common.client.requests.OneTimeTokenRequest
import com.intellij.cwm.plugin.common.client.requests.Request
import com.intellij.cwm.plugin.common.client.requests.SendClientMessage
import com.intellij.cwm.plugin.common.client.requests.SendClientRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ClientIdentity
import com.jetbrains.codeWithMe.model.ClientMessage
import com.jetbrains.codeWithMe.model.ClientMessageResult
import com.jetbrains.codeWithMe.model.ClientRequest
import com.jetbrains.codeWithMe.model.ClientResponse
import com.jetbrains.codeWithMe.model.ConnectionInfo
import com.jetbrains.codeWithMe.model.DisconnectionInfo
import com.jetbrains.codeWithMe.model.Frontend_to_backend_transport
import com.jetbrains.codeWithMe.model.Serialization
import com.jetbrains.codeWithMe.model.SessionInfo
import com.jetbrains.codeWithMe.model.TokenAuthenticationResult
import com.jetbrains.codeWithMe.model.TransportConnectionInfo
import com.jetbrains.codeWithMe.model.TransportDisconnectionInfo
import java.io.IOException
import java.net.URI

internal class RemoteSessionClient(private val endpoint: Endpoint) : BaseSession(endpoint), SessionClient {

  override fun getUri(): URI = URI(endpoint.serverUrl())

  override fun connect(
    transport: Frontend_to_backend_transport,
    connectionClientId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // Every decrypt call in this method mixes its two constants with this key, so the key and
    // those constants must change together; toInt keeps only the low 32 bits of the literal.
    val stringKey = 78437389776884L.toInt()
    // Throws IllegalArgumentException before any request is built when the endpoint isn't a
    // ServerEndpoint. The smart cast it provides is what lets endpoint.id and endpoint.name be
    // read below.
    require(endpoint is ServerEndpoint) { decrypt(-1597938249, 1597942981, stringKey) }
    try {
      // A null moniker or subject yields a null identity, not an identity that wraps null.
      val connect = ConnectRequest(
        getUri(),
        ConnectionInfo(
          endpoint.id,
          endpoint.name,
          transport,
          connectionClientId,
          if (connectedClientMoniker != null) ClientIdentity(connectedClientMoniker) else null,
          if (connectedUserSubject != null) ClientIdentity(connectedUserSubject) else null
        )
      )
      try {
        // The returned pair is discarded, since only whether execute throws matters here;
        // EmptyResponse::class is passed as the expected response type.
        execute(connect.route().path, connect.contentType(), connect.method(), connect.body(), connect.headers(), ConnectResponseHandler(Serialization.json()), EmptyResponse::class, connect.options()).first
      }
      catch (ex: ErrorHttpResponseException) {
        // A 404 means the server doesn't know the session. Every other HTTP error goes through
        // wrapException. Both are thrown inside the outer try, so they reach whichever of its
        // catch clauses matches their type.
        if (ex.responseCode == 404) {
          throw SessionNotFoundException(ex.presentableMessage, ex)
        }

        throw wrapException(ex)
      }
    } catch (ex: IOException) {
      // Only I/O failures from the full request reach this branch, which retries with a smaller
      // payload holding just the transport and client id. Exceptions thrown by this fallback call
      // are not caught by the sibling Throwable clause, so they propagate to the caller.
      logger.info(decrypt(-1597938256, 1597945773, stringKey), ex)
      val connect = ConnectFallbackRequest(
        getUri(),
        TransportConnectionInfo(transport, connectionClientId)
      )

      execute(connect.route().path, connect.contentType(), connect.method(), connect.body(), connect.headers(), ConnectFallbackResponseHandler(Serialization.json()), EmptyResponse::class, connect.options())
    } catch (ex: Throwable) {
      // Any other failure is logged as a warning and swallowed, so connect returns normally.
      logger.warn(decrypt(-1597938255, 1597957741, stringKey), ex)
    }
  }

  override fun disconnect(
    transport: Frontend_to_backend_transport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    val stringKey = 93038145047414L.toInt()
    // Same precondition as connect: a non-ServerEndpoint fails here, outside the try, so the
    // exception always reaches the caller.
    require(endpoint is ServerEndpoint) { decrypt(563501375, -563507678, stringKey) }
    try {
      val connect = DisconnectRequest(
        getUri(),
        DisconnectionInfo(
          endpoint.id,
          endpoint.name,
          transport,
          connectionTimeMs,
          disconnectReason,
          connectionClientId,
          if (disconnectedClientMoniker != null) ClientIdentity(disconnectedClientMoniker) else null,
          if (disconnectedUserSubject != null) ClientIdentity(disconnectedUserSubject) else null
        )
      )
      try {
        execute(connect.route().path, connect.contentType(), connect.method(), connect.body(), connect.headers(), DisconnectResponseHandler(Serialization.json()), EmptyResponse::class, connect.options()).first
      }
      catch (ex: ErrorHttpResponseException) {
        if (ex.responseCode == 404) {
          throw SessionNotFoundException(ex.presentableMessage, ex)
        }

        throw wrapException(ex)
      }
    } catch (ex: IOException) {
      // The fallback drops the endpoint id, name and identities, but keeps the connection time and
      // reason so the server can still record how long the client stayed.
      logger.info(decrypt(563501372, 563493781, stringKey), ex)
      val disconnect = DisconnectFallbackRequest(
        getUri(),
        TransportDisconnectionInfo(transport, connectionTimeMs, disconnectReason, connectionClientId)
      )

      execute(disconnect.route().path, disconnect.contentType(), disconnect.method(), disconnect.body(), disconnect.headers(), DisconnectFallbackResponseHandler(Serialization.json()), EmptyResponse::class, disconnect.options())
    } catch (ex: Throwable) {
      // Non-I/O failures end in a warning log, and disconnect returns normally.
      logger.warn(decrypt(563501373, 563483304, stringKey), ex)
    }
  }

  /**
   * Unlike connect, this has no endpoint type check and no fallback. The decoded body is cast to
   * ClientResponse, and every error, after the 404 mapping, reaches the caller.
   */
  override fun sendRequest(request: ClientRequest): ClientResponse {
    val sendTo = SendClientRequest(getUri(), request)
    try {
      return execute(sendTo.route().path, sendTo.contentType(), sendTo.method(), sendTo.body(), sendTo.headers(), SendRequestResponseHandler(Serialization.json()), ClientResponse::class, sendTo.options()).first as ClientResponse
    }
    catch (ex: ErrorHttpResponseException) {
      if (ex.responseCode == 404) {
        throw SessionNotFoundException(ex.presentableMessage, ex)
      }
      throw wrapException(ex)
    }
  }

  /**
   * Same shape as sendRequest, but the decoded body is cast to ClientMessageResult.
   */
  override fun sendMessage(request: ClientMessage): ClientMessageResult {
    val sendTo = SendClientMessage(getUri(), request)
    try {
      return execute(sendTo.route().path, sendTo.contentType(), sendTo.method(), sendTo.body(), sendTo.headers(), SendMessageResponseHandler(Serialization.json()), ClientMessageResult::class, sendTo.options()).first as ClientMessageResult
    }
    catch (ex: ErrorHttpResponseException) {
      if (ex.responseCode == 404) {
        throw SessionNotFoundException(ex.presentableMessage, ex)
      }
      throw wrapException(ex)
    }
  }

  /**
   * Cancels the whole session named by the endpoint's id and name. The require check runs before
   * the request is built, so a wrong endpoint type never touches the network.
   */
  override fun disconnectSession() {
    val stringKey = 126708173655086L.toInt()
    require(endpoint is ServerEndpoint) { decrypt(-1951523225, 1951517050, stringKey) }
    val cancel = CancelSessionRequest(getUri(), SessionInfo(endpoint.id, endpoint.name))
    try {
      execute(cancel.route().path, cancel.contentType(), cancel.method(), cancel.body(), cancel.headers(), DisconnectSessionResponseHandler(Serialization.json()), EmptyResponse::class, cancel.options()).first
    }
    catch (ex: ErrorHttpResponseException) {
      if (ex.responseCode == 404) {
        throw SessionNotFoundException(ex.presentableMessage, ex)
      }
      throw wrapException(ex)
    }
  }

  override fun authenticateWithToken(oneTimeToken: String): TokenAuthenticationResult {
    val stringKey = 87500072825116L.toInt()
    // Token authentication is the only call here that requires an HttpBackendEndpoint instead of a
    // ServerEndpoint.
    val isHttpBackendSession = endpoint is HttpBackendEndpoint
    require(isHttpBackendSession) { decrypt(-1295883437, -1295890697, stringKey) }
    val invite = OneTimeTokenRequest(getUri(), oneTimeToken)
    // HTTP errors, including 404, are not remapped here and reach the caller exactly as execute
    // throws them.
    return execute(invite.route().path, invite.contentType(), invite.method(), invite.body(), invite.headers(), AuthenticationResponseHandler(Serialization.json()), TokenAuthenticationResult::class, invite.options()).first as TokenAuthenticationResult
  }

  private inline fun <reified TResp : Any> doRequest(request: Request): TResp {
    try {
      return execute(request.route().path, request.contentType(), request.method(), request.body(), request.headers(), GenericResponseHandler(Serialization.json()), TResp::class, request.options()).first as TResp
      }
    catch (ex: ErrorHttpResponseException) {
      if (ex.responseCode == 404) {
        throw SessionNotFoundException(ex.presentableMessage, ex)
      }

      throw wrapException(ex)
    }
  }

  private fun wrapException(ex: Exception): Exception {
    return ex
  }

  // Message strings are kept encoded and decoded on first use.
  private companion object {
    /**
     * Both arrays have 17 slots indexed the same way: the masked text is filled once in init, and
     * the plain text is filled lazily by decrypt.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(17)
      // The two unpack calls fill one array back to back; the second starts at the slot count
      // returned by the first.
      val count = unpack("", 13, 87, strings, 0)
      unpack("", 54, 22, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(17)
    }

    // Splits a blob of length-prefixed chunks (the first length is given) and unmasks each chunk.
    private fun unpack(blob: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      // count is the next free slot in target, starting at start.
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with the seed combined with a mask that cycles every 7
          // positions; for example, position 9 uses the mask for 9 % 7 = 2.
          val mask = when (i % 7) {
            0 -> 71
            1 -> 97
            2 -> 84
            3 -> 14
            4 -> 75
            5 -> 15
            else -> 118
          }
          chars[i] = (chars[i].code xor (seed xor mask)).toChar()
        }
        // Each unmasked chunk becomes one interned string in the next slot.
        target[count++] = String(chars).intern()
        offset += length
        // Returns the next free slot index once the whole blob has been consumed.
        if (offset >= blob.length) {
          return count
        }
        // After the first chunk, each chunk's length comes from the single character just before
        // it, which is then skipped.
        length = blob[offset].code
        offset++
      }
    }

    fun decrypt(id: Int, seed: Int, key: Int): String {
      // Maps id xor key xor a fixed constant, cut to 16 bits, to a slot. That slot must already
      // hold masked text, or the !! below throws.
      val index = (id xor key xor 0x5240) and 0xffff
      val cached = decryptedStrings[index]
      // A cached string is returned at once, so each slot is decoded at most once per successful
      // run.
      if (cached != null) {
        return cached
      }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first masked character selects a shift from this 256-entry table, and
      // every byte value has its own entry.
      val shift = when (chars[0].code and 0xff) {
        0 -> 255; 1 -> 139; 2 -> 65; 3 -> 73; 4 -> 218; 5 -> 12; 6 -> 92; 7 -> 224; 8 -> 137; 9 -> 128
        10 -> 58; 11 -> 105; 12 -> 232; 13 -> 17; 14 -> 189; 15 -> 16; 16 -> 104; 17 -> 50; 18 -> 119; 19 -> 41
        20 -> 185; 21 -> 234; 22 -> 133; 23 -> 20; 24 -> 8; 25 -> 127; 26 -> 2; 27 -> 3; 28 -> 72; 29 -> 198
        30 -> 172; 31 -> 102; 32 -> 246; 33 -> 22; 34 -> 223; 35 -> 230; 36 -> 141; 37 -> 0; 38 -> 240; 39 -> 221
        40 -> 25; 41 -> 67; 42 -> 89; 43 -> 79; 44 -> 129; 45 -> 122; 46 -> 126; 47 -> 158; 48 -> 49; 49 -> 207
        50 -> 69; 51 -> 210; 52 -> 32; 53 -> 193; 54 -> 136; 55 -> 202; 56 -> 197; 57 -> 178; 58 -> 71; 59 -> 140
        60 -> 55; 61 -> 156; 62 -> 42; 63 -> 78; 64 -> 220; 65 -> 90; 66 -> 91; 67 -> 154; 68 -> 253; 69 -> 167
        70 -> 247; 71 -> 98; 72 -> 85; 73 -> 26; 74 -> 235; 75 -> 97; 76 -> 36; 77 -> 120; 78 -> 113; 79 -> 123
        80 -> 54; 81 -> 93; 82 -> 147; 83 -> 132; 84 -> 186; 85 -> 228; 86 -> 81; 87 -> 245; 88 -> 103; 89 -> 53
        90 -> 149; 91 -> 166; 92 -> 192; 93 -> 243; 94 -> 237; 95 -> 249; 96 -> 222; 97 -> 144; 98 -> 188; 99 -> 114
        100 -> 124; 101 -> 155; 102 -> 135; 103 -> 13; 104 -> 175; 105 -> 212; 106 -> 242; 107 -> 231; 108 -> 180; 109 -> 201
        110 -> 75; 111 -> 236; 112 -> 107; 113 -> 161; 114 -> 206; 115 -> 110; 116 -> 62; 117 -> 61; 118 -> 219; 119 -> 173
        120 -> 99; 121 -> 4; 122 -> 227; 123 -> 130; 124 -> 217; 125 -> 112; 126 -> 96; 127 -> 95; 128 -> 176; 129 -> 24
        130 -> 244; 131 -> 29; 132 -> 225; 133 -> 152; 134 -> 196; 135 -> 233; 136 -> 76; 137 -> 18; 138 -> 194; 139 -> 162
        140 -> 209; 141 -> 117; 142 -> 46; 143 -> 182; 144 -> 59; 145 -> 83; 146 -> 150; 147 -> 183; 148 -> 213; 149 -> 116
        150 -> 106; 151 -> 164; 152 -> 82; 153 -> 216; 154 -> 199; 155 -> 238; 156 -> 252; 157 -> 142; 158 -> 109; 159 -> 63
        160 -> 5; 161 -> 64; 162 -> 14; 163 -> 254; 164 -> 174; 165 -> 60; 166 -> 241; 167 -> 34; 168 -> 143; 169 -> 19
        170 -> 215; 171 -> 195; 172 -> 11; 173 -> 57; 174 -> 100; 175 -> 250; 176 -> 23; 177 -> 70; 178 -> 77; 179 -> 229
        180 -> 211; 181 -> 111; 182 -> 84; 183 -> 251; 184 -> 27; 185 -> 160; 186 -> 134; 187 -> 21; 188 -> 33; 189 -> 30
        190 -> 37; 191 -> 40; 192 -> 171; 193 -> 87; 194 -> 131; 195 -> 115; 196 -> 44; 197 -> 145; 198 -> 163; 199 -> 35
        200 -> 170; 201 -> 190; 202 -> 9; 203 -> 153; 204 -> 51; 205 -> 88; 206 -> 208; 207 -> 157; 208 -> 7; 209 -> 248
        210 -> 181; 211 -> 101; 212 -> 239; 213 -> 39; 214 -> 118; 215 -> 125; 216 -> 10; 217 -> 121; 218 -> 191; 219 -> 68
        220 -> 56; 221 -> 38; 222 -> 94; 223 -> 108; 224 -> 28; 225 -> 159; 226 -> 151; 227 -> 187; 228 -> 226; 229 -> 146
        230 -> 52; 231 -> 6; 232 -> 80; 233 -> 47; 234 -> 43; 235 -> 48; 236 -> 31; 237 -> 138; 238 -> 203; 239 -> 168
        240 -> 165; 241 -> 86; 242 -> 15; 243 -> 169; 244 -> 205; 245 -> 1; 246 -> 184; 247 -> 66; 248 -> 148; 249 -> 45
        250 -> 74; 251 -> 214; 252 -> 177; 253 -> 204; 254 -> 200
        else -> 179
      }
      // The low byte of seed xor key, minus the shift and wrapped into 0..255, starts the mask for
      // even positions; for example, a low byte of 10 with a shift of 20 gives -10, then 246.
      val mixed = seed xor key
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      // The second byte of the same mix, minus the same shift and wrapped alike, starts the mask
      // for odd positions.
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      // Even and odd positions use separate rolling masks. After a character is unmasked, its mask
      // is rotated right by 3 within 8 bits and XORed with the unmasked character; for example, a
      // mask of 0x01 rotates to 0x20. Each output therefore depends on every earlier character of
      // the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is interned and cached, so later calls with the same slot return it without
      // running the loop again.
      val decoded = String(chars).intern()
      decryptedStrings[index] = decoded
      return decoded
    }
  }
}
