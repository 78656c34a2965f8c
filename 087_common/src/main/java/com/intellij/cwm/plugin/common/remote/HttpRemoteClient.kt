/*
 * Sends session lifecycle events and requests to the server whose address comes from the
 * SessionInfo delegate, wrapping each payload in a RemoteCall built against uri. Connect and
 * disconnect first try the full request through invoke; on an IOException they send a legacy
 * request instead, and they log and swallow other failures, while execute, fetch and refresh let
 * errors reach the caller. invoke runs send and turns an HTTP 404 into RemoteServerException,
 * whereas exchangeOneTimeToken calls send directly. Log and precondition messages come from
 * decryptString, which decodes entries of a companion table built at class load and caches each
 * one.
 */
package com.intellij.cwm.plugin.common.remote

import com.intellij.cwm.plugin.common.remote.calls.ConnectCall
import com.intellij.cwm.plugin.common.remote.calls.DisconnectCall
import com.intellij.cwm.plugin.common.remote.calls.ExchangeTokenCall
import com.intellij.cwm.plugin.common.remote.calls.ExecuteCall
import com.intellij.cwm.plugin.common.remote.calls.FallbackConnectCall
import com.intellij.cwm.plugin.common.remote.calls.FallbackDisconnectCall
import com.intellij.cwm.plugin.common.remote.calls.FetchCall
import com.intellij.cwm.plugin.common.remote.calls.RefreshCall
import com.intellij.cwm.plugin.common.remote.calls.RemoteCall
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.protocol.ConnectRequest
import com.jetbrains.codeWithMe.protocol.ConnectionTransport
import com.jetbrains.codeWithMe.protocol.DisconnectRequest
import com.jetbrains.codeWithMe.protocol.ExecuteRequest
import com.jetbrains.codeWithMe.protocol.ExecuteResponse
import com.jetbrains.codeWithMe.protocol.FetchRequest
import com.jetbrains.codeWithMe.protocol.FetchResponse
import com.jetbrains.codeWithMe.protocol.LegacyConnectRequest
import com.jetbrains.codeWithMe.protocol.LegacyDisconnectRequest
import com.jetbrains.codeWithMe.protocol.RefreshRequest
import com.jetbrains.codeWithMe.protocol.StringValue
import com.jetbrains.codeWithMe.protocol.TokenExchangeResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

internal class HttpRemoteClient(private val delegate: SessionInfo) : RemoteClientBase(delegate), RemoteClient {
    /**
     * Built anew from delegate.serverUrl() on each read, so a call and its fallback each parse the
     * URL separately; a malformed URL throws URISyntaxException, which is not an IOException and
     * so does not trigger the fallback.
     */
    override val uri: URI get() = URI(delegate.serverUrl())

    override fun onConnected(transport: ConnectionTransport,
                             connectionClientId: String,
                             connectedClientMoniker: String?,
                             connectedUserSubject: String?) {
      // require smart-casts delegate to TokenSource so token() is reachable below; it sits outside
      // the try, so a delegate lacking TokenSource fails the caller with IllegalArgumentException
      // instead of being logged.
      require(delegate is TokenSource) {
        decryptString(-1704041070 - -29255, -1704041070 - -22269, 135550871891677L.toInt())
      }

      try {
        // Optional moniker and user subject are wrapped in StringValue only when present; a null
        // argument leaves the request field null.
        val call = ConnectCall(uri, ConnectRequest(
          token = delegate.token(),
          source = delegate.clientId(),
          protocolVersion = transport,
          clientId = connectionClientId,
          clientMoniker = if (connectedClientMoniker != null) StringValue(connectedClientMoniker) else null,
          clientUserSubject = if (connectedUserSubject != null) StringValue(connectedUserSubject) else null,
        ))
        invoke<EmptyResponse>(call)
      }
      catch (e: IOException) {
        // on an I/O failure the fallback request is sent instead
        logger.info(decryptString(-1704041070 - -29260, 1704041070 - 32636, 135550871891677L.toInt()), e)
        // The fallback send runs inside the catch block, so if it throws, the exception leaves
        // onConnected; the Throwable branch below covers only the try body.
        send<EmptyResponse>(FallbackConnectCall(uri, LegacyConnectRequest(transport, connectionClientId)))
      }
      catch (t: Throwable) {
        // Any failure that is not an IOException, such as a URISyntaxException from uri, is logged
        // as a warning and swallowed, so onConnected returns normally.
        logger.warn(decryptString(-1704041070 - -29261, 1704041070 - 10971, 135550871891677L.toInt()), t)
      }
    }

    override fun onDisconnected(transport: ConnectionTransport,
                                connectionTimeMs: Long,
                                disconnectReason: String,
                                connectionClientId: String,
                                disconnectedClientMoniker: String?,
                                disconnectedUserSubject: String?) {
      // Same TokenSource precondition as onConnected, checked before the try so a failing check
      // propagates to the caller.
      require(delegate is TokenSource) {
        decryptString(1095089850 - (-13707).toChar().code, -1094958780 + -(-1929).toChar().code,
                      33482470018379L.toInt())
      }
      try {
        val call = DisconnectCall(uri, DisconnectRequest(
          token = delegate.token(),
          source = delegate.clientId(),
          protocolVersion = transport,
          connectionTimeMs = connectionTimeMs,
          disconnectReason = disconnectReason,
          clientId = connectionClientId,
          clientMoniker = if (disconnectedClientMoniker != null) StringValue(disconnectedClientMoniker) else null,
          clientUserSubject = if (disconnectedUserSubject != null) StringValue(disconnectedUserSubject) else null,
        ))
        invoke<EmptyResponse>(call)
      }
      catch (e: IOException) {
        // on an I/O failure the fallback request is sent instead
        logger.info(decryptString(1095089850 - (-13708).toChar().code, -1094958780 + -(-2437).toChar().code,
                                  33482470018379L.toInt()), e)
        // The legacy request carries only transport, duration, reason and client id; token,
        // source, moniker and user subject are dropped. As in onConnected, a failure here escapes
        // the method.
        send<EmptyResponse>(FallbackDisconnectCall(uri, LegacyDisconnectRequest(transport, connectionTimeMs,
                                                                                 disconnectReason, connectionClientId)))
      }
      catch (t: Throwable) {
        logger.warn(decryptString(1095089850 - (-13709).toChar().code, -1095089850 - -(-486).toChar().code,
                                  33482470018379L.toInt()), t)
      }
    }

    /**
     * Routed through invoke, so a 404 reaches the caller as RemoteServerException and any other
     * error propagates unchanged.
     */
    override fun execute(request: ExecuteRequest): ExecuteResponse {
      return invoke<ExecuteResponse>(ExecuteCall(uri, request))
    }

    override fun fetch(request: FetchRequest): FetchResponse {
      return invoke<FetchResponse>(FetchCall(uri, request))
    }

    override fun refresh() {
      require(delegate is TokenSource) {
        decryptString(184284420 - (-14785).toChar().code, -184284420 - -(-30895).toChar().code,
                      21341508245451L.toInt())
      }
      // Unlike connect and disconnect, refresh has no fallback or catch: any failure from invoke
      // goes straight to the caller.
      val call = RefreshCall(uri, RefreshRequest(delegate.token(), delegate.clientId()))
      invoke<EmptyResponse>(call)
    }

    override fun exchangeOneTimeToken(oneTimeToken: String): TokenExchangeResponse {
      require(delegate is OneTimeTokenCapable) {
        decryptString(89651880 + 5487, -89651880 - 3141, 123952666487071L.toInt())
      }

      // Calls send directly instead of invoke, so a 404 stays an ErrorHttpResponseException; the
      // delegate is only checked for OneTimeTokenCapable, and the token is passed on as given.
      return send<TokenExchangeResponse>(ExchangeTokenCall(uri, oneTimeToken)).first
    }

    /**
     * Inline with a reified type parameter so TResp can be handed to send, whose result's first
     * component is returned. Only ErrorHttpResponseException with code 404 is converted, keeping
     * its presentable message and the original as cause; every other exception, including other
     * HTTP codes, is rethrown unchanged.
     */
    private inline fun <reified TResp : Any> invoke(request: RemoteCall): TResp {
      try {
        return send<TResp>(request).first
      }
      catch (e: ErrorHttpResponseException) {
        if (e.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
          throw RemoteServerException(e.presentableMessage, e)
        }
        throw e
      }
    }

    companion object {
      /**
       * Holds the still-encoded entries filled by init; decryptedStrings is a same-sized cache
       * indexed by the slot that decryptString computes.
       */
      private val encryptedStrings: Array<String?>
      private val decryptedStrings: Array<String?>

      // the encoded string table is unpacked when the class is loaded
      init {
        val strings = arrayOfNulls<String>(17)
        var count = 0
        var packed = ""
        var packedLength = "".length
        var chunkLength = '\r'.code
        var position = -1
        var key = 93
        var secondBlock = false
        while (true) {
          // position starts at -1 and, after the first chunk, points at a length char; the
          // increment steps past it to the chunk's first char.
          position++
          val chars = packed.substring(position, position + chunkLength).toCharArray()
          var j = 0
          do {
            // The value XORed into each char is key XOR a mask picked by its index modulo 7, so
            // the pattern repeats every seven chars within a chunk.
            val mask = when (j % 7) {
              0 -> 97
              1 -> 78
              2 -> 24
              3 -> 54
              4 -> 74
              5 -> 82
              else -> 25
            }
            chars[j] = (chars[j].code xor (key xor mask)).toChar()
            j++
          } while (j < chars.size)
          strings[count++] = String(chars).intern()
          position += chunkLength
          // While data remains, the char at position gives the length of the next chunk.
          if (position < packedLength) {
            chunkLength = packed[position].code
            continue
          }
          // The secondBlock flag lets the loop switch blocks exactly once: after the first block
          // it resets the source, starting length, position and key, and after the second it
          // exits.
          if (secondBlock) {
            break
          }
          packed = ""
          packedLength = "".length
          chunkLength = '6'.code
          position = -1
          key = 118
          secondBlock = true
        }
        encryptedStrings = strings
        decryptedStrings = arrayOfNulls(17)
      }

      // decodes the table entry selected by the arguments and caches the result
      private fun decryptString(id: Int, keyBits: Int, mask: Int): String {
        // The three arguments fold into one index: id XOR mask XOR a fixed constant, kept to the
        // low 16 bits; the callers' arithmetic expressions matter only through this folded value.
        val slot = (id xor mask xor 0xffffb907.toInt()) and 0xffff
        if (decryptedStrings[slot] == null) {
          val chars = encryptedStrings[slot]!!.toCharArray()
          // The offset is chosen by the low byte of the entry's first encoded char, so each entry
          // carries its own offset; reading chars[0] needs a non-empty entry.
          val offset = when (chars[0].code and 0xff) {
            0 -> 157
            1 -> 85
            2 -> 33
            3 -> 162
            4 -> 116
            5 -> 102
            6 -> 159
            7 -> 179
            8 -> 168
            9 -> 240
            10 -> 6
            11 -> 20
            12 -> 123
            13 -> 51
            14 -> 151
            15 -> 73
            16 -> 111
            17 -> 158
            18 -> 226
            19 -> 241
            20 -> 253
            21 -> 113
            22 -> 99
            23 -> 137
            24 -> 79
            25 -> 255
            26 -> 54
            27 -> 28
            28 -> 222
            29 -> 245
            30 -> 118
            31 -> 12
            32 -> 142
            33 -> 174
            34 -> 248
            35 -> 208
            36 -> 201
            37 -> 178
            38 -> 71
            39 -> 101
            40 -> 217
            41 -> 106
            42 -> 1
            43 -> 70
            44 -> 211
            45 -> 183
            46 -> 74
            47 -> 153
            48 -> 200
            49 -> 127
            50 -> 176
            51 -> 231
            52 -> 135
            53 -> 35
            54 -> 189
            55 -> 15
            56 -> 34
            57 -> 213
            58 -> 115
            59 -> 225
            60 -> 53
            61 -> 107
            62 -> 16
            63 -> 229
            64 -> 119
            65 -> 41
            66 -> 193
            67 -> 92
            68 -> 164
            69 -> 239
            70 -> 144
            71 -> 121
            72 -> 186
            73 -> 215
            74 -> 24
            75 -> 209
            76 -> 83
            77 -> 147
            78 -> 154
            79 -> 143
            80 -> 26
            81 -> 205
            82 -> 19
            83 -> 134
            84 -> 156
            85 -> 188
            86 -> 117
            87 -> 86
            88 -> 126
            89 -> 136
            90 -> 194
            91 -> 249
            92 -> 216
            93 -> 98
            94 -> 152
            95 -> 236
            96 -> 204
            97 -> 91
            98 -> 38
            99 -> 199
            100 -> 220
            101 -> 171
            102 -> 27
            103 -> 181
            104 -> 31
            105 -> 78
            106 -> 235
            107 -> 234
            108 -> 96
            109 -> 4
            110 -> 114
            111 -> 52
            112 -> 203
            113 -> 210
            114 -> 0
            115 -> 95
            116 -> 238
            117 -> 124
            118 -> 94
            119 -> 21
            120 -> 8
            121 -> 219
            122 -> 82
            123 -> 139
            124 -> 23
            125 -> 62
            126 -> 22
            127 -> 166
            128 -> 140
            129 -> 185
            130 -> 63
            131 -> 141
            132 -> 45
            133 -> 50
            134 -> 89
            135 -> 32
            136 -> 187
            137 -> 69
            138 -> 192
            139 -> 214
            140 -> 29
            141 -> 252
            142 -> 39
            143 -> 108
            144 -> 170
            145 -> 228
            146 -> 44
            147 -> 64
            148 -> 2
            149 -> 43
            150 -> 25
            151 -> 47
            152 -> 202
            153 -> 77
            154 -> 212
            155 -> 72
            156 -> 180
            157 -> 76
            158 -> 149
            159 -> 122
            160 -> 146
            161 -> 224
            162 -> 88
            163 -> 160
            164 -> 182
            165 -> 18
            166 -> 233
            167 -> 10
            168 -> 40
            169 -> 81
            170 -> 244
            171 -> 9
            172 -> 120
            173 -> 191
            174 -> 172
            175 -> 100
            176 -> 57
            177 -> 104
            178 -> 55
            179 -> 30
            180 -> 17
            181 -> 227
            182 -> 67
            183 -> 161
            184 -> 3
            185 -> 58
            186 -> 198
            187 -> 60
            188 -> 48
            189 -> 148
            190 -> 250
            191 -> 80
            192 -> 61
            193 -> 42
            194 -> 84
            195 -> 150
            196 -> 130
            197 -> 68
            198 -> 133
            199 -> 138
            200 -> 75
            201 -> 93
            202 -> 103
            203 -> 5
            204 -> 90
            205 -> 37
            206 -> 247
            207 -> 184
            208 -> 218
            209 -> 14
            210 -> 11
            211 -> 56
            212 -> 46
            213 -> 97
            214 -> 196
            215 -> 165
            216 -> 169
            217 -> 128
            218 -> 173
            219 -> 131
            220 -> 195
            221 -> 232
            222 -> 243
            223 -> 145
            224 -> 207
            225 -> 237
            226 -> 230
            227 -> 242
            228 -> 66
            229 -> 221
            230 -> 129
            231 -> 155
            232 -> 109
            233 -> 197
            234 -> 254
            235 -> 110
            236 -> 59
            237 -> 112
            238 -> 87
            239 -> 132
            240 -> 167
            241 -> 246
            242 -> 206
            243 -> 125
            244 -> 175
            245 -> 7
            246 -> 190
            247 -> 251
            248 -> 65
            249 -> 13
            250 -> 49
            251 -> 177
            252 -> 36
            253 -> 223
            254 -> 163
            else -> 105
          }
          // keyBits XOR mask supplies two starting keys: its low byte for even indices and its
          // next byte for odd ones, each reduced by offset and wrapped into 0..255. For example, a
          // low byte of 16 with offset 157 gives 16 - 157 = -141, plus 256 = 115.
          val mixed = keyBits xor mask
          var evenKey = (mixed and 0xff) - offset
          if (evenKey < 0) {
            evenKey += 256
          }
          var oddKey = ((mixed and 0xffff) ushr 8) - offset
          if (oddKey < 0) {
            oddKey += 256
          }
          // Even and odd positions form two independent chains. After each char is decoded, its
          // key becomes an 8-bit rotate right by three of the old key, XORed with the decoded
          // char; a key of 1 followed by a decoded 'A' (65) becomes 32 XOR 65 = 97. Because each
          // key depends on earlier output, decoding must run from index 0 in order.
          for (j in chars.indices) {
            if (j % 2 == 0) {
              chars[j] = (chars[j].code xor evenKey).toChar()
              evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
            }
            else {
              chars[j] = (chars[j].code xor oddKey).toChar()
              oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
            }
          }
          // The decoded text is interned and cached, so later calls for the same slot skip
          // decoding and return the stored string.
          decryptedStrings[slot] = String(chars).intern()
        }
        return decryptedStrings[slot]!!
      }
    }
}
