/*
 * Sends connection events, session and ticket lookups, reauthentication and one-time-token
 * exchanges to the server whose base URI comes from the ServerConfig. Each public method wraps its
 * payload in an ApiRequest built against that URI and passes it to sendRequest from
 * BaseHttpClient, mostly through the private request helper, which turns a 404 into
 * NotFoundException. Methods that need credentials first require the config to be a
 * CredentialConfig (or a TokenExchangeConfig for token exchange) and fail with
 * IllegalArgumentException before any network call. onConnected and onDisconnected retry once with
 * a smaller payload after an IOException and log other throwables from the first attempt instead
 * of rethrowing them. Messages for the checks and logs come from a companion table that is
 * unpacked once and decoded lazily into a cache.
 */
package com.intellij.cwm.plugin.common.api

import com.intellij.cwm.plugin.common.api.requests.ApiRequest
import com.intellij.cwm.plugin.common.api.requests.BasicConnectedRequest
import com.intellij.cwm.plugin.common.api.requests.BasicDisconnectedRequest
import com.intellij.cwm.plugin.common.api.requests.ConnectedRequest
import com.intellij.cwm.plugin.common.api.requests.DisconnectedRequest
import com.intellij.cwm.plugin.common.api.requests.OneTimeTokenRequest
import com.intellij.cwm.plugin.common.api.requests.ReauthenticateRequest
import com.intellij.cwm.plugin.common.api.requests.SessionRequest
import com.intellij.cwm.plugin.common.api.requests.TicketRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.BasicConnectedPayload
import com.jetbrains.codeWithMe.model.BasicDisconnectedPayload
import com.jetbrains.codeWithMe.model.ConnectedPayload
import com.jetbrains.codeWithMe.model.DisconnectedPayload
import com.jetbrains.codeWithMe.model.Identity
import com.jetbrains.codeWithMe.model.OneTimeTokenResult
import com.jetbrains.codeWithMe.model.ReauthenticatePayload
import com.jetbrains.codeWithMe.model.SessionInfo
import com.jetbrains.codeWithMe.model.SessionQuery
import com.jetbrains.codeWithMe.model.TicketInfo
import com.jetbrains.codeWithMe.model.TicketQuery
import com.jetbrains.codeWithMe.model.Transport
import java.io.IOException
import java.net.URI

/**
 * The same source object configures the HTTP base class and is type-checked by the methods below,
 * so one config decides both where requests go and which credentialed calls are allowed.
 */
internal class RemoteClient(private val source: ServerConfig) : BaseHttpClient(source), RemoteApi {
    /**
     * The URI is rebuilt from serverUrl() on every access, so config changes take effect on the
     * next call, and a malformed URL throws URISyntaxException at that point.
     */
    override val uri: URI get() = URI(source.serverUrl())

    override fun onConnected(
        transport: Transport,
        connectionClientId: String,
        connectedClientMoniker: String?,
        connectedUserSubject: String?,
    ) {
        // The require sits outside the try, so a wrong config type escapes to the caller. After
        // the check the compiler treats source as CredentialConfig, which makes principal() and
        // credential() callable below.
        require(source is CredentialConfig) {
            decodeString(991020270 + 6203, 991020270 - 3140, 57444196560414L.toInt())
        }
        try {
            val uri = uri

            // The moniker and subject are wrapped in Identity only when present; a null argument
            // stays null in the payload.
            val signedToken = ConnectedPayload(
                source.principal(),
                source.credential(),
                transport,
                connectionClientId,
                connectedClientMoniker?.let { Identity(it) },
                connectedUserSubject?.let { Identity(it) }
            )

            val emptyRequest = ConnectedRequest(uri, signedToken)
            // The EmptyResponse body is discarded, so only the absence of an exception counts as
            // success.
            request<EmptyResponse>(emptyRequest)
        }
        catch (e: IOException) {
            // The first failure is logged at info level with its cause before the fallback runs.
            LOG.info(decodeString(991020270 + 6208, -991020270 - 14971, 57444196560414L.toInt()), e)

            // Retries with the basic payload after an I/O failure.
            val signedRequest = BasicConnectedPayload(
                transport,
                connectionClientId
            )

            val emptyRequest = BasicConnectedRequest(uri, signedRequest)
            // The fallback calls sendRequest directly, so a 404 is not mapped to
            // NotFoundException. An exception thrown here leaves the method, because the Throwable
            // handler below only covers the try block.
            sendRequest<EmptyResponse>(emptyRequest)
        }
        catch (t: Throwable) {
            // Any other throwable from the first attempt is logged as a warning and not rethrown,
            // so the caller sees a normal return.
            LOG.warn(decodeString(991020270 + 6209, -991020270 + 10879, 57444196560414L.toInt()), t)
        }
    }

    override fun onDisconnected(
        transport: Transport,
        connectionTimeMs: Long,
        disconnectReason: String,
        connectionClientId: String,
        disconnectedClientMoniker: String?,
        disconnectedUserSubject: String?,
    ) {
        // As in onConnected, the type check runs before the try, so its failure is never caught or
        // logged here.
        require(source is CredentialConfig) {
            decodeString(-67501050 + 44340, -67501050 + 53682, 83520001491463L.toInt())
        }
        try {
            val uri = uri

            // Mirrors the connect payload and adds the connection time and disconnect reason; the
            // moniker and subject become Identity only when non-null.
            val signedToken = DisconnectedPayload(
                source.principal(),
                source.credential(),
                transport,
                connectionTimeMs,
                disconnectReason,
                connectionClientId,
                disconnectedClientMoniker?.let { Identity(it) },
                disconnectedUserSubject?.let { Identity(it) }
            )

            val emptyRequest = DisconnectedRequest(uri, signedToken)
            request<EmptyResponse>(emptyRequest)
        }
        catch (e: IOException) {
            LOG.info(decodeString(-67501050 + 44339, 67501050 - 43877, 83520001491463L.toInt()), e)

            // Retries with the basic payload after an I/O failure.
            val signedRequest = BasicDisconnectedPayload(
                transport,
                connectionTimeMs,
                disconnectReason,
                connectionClientId
            )

            val emptyRequest = BasicDisconnectedRequest(uri, signedRequest)
            // A failure of this retry propagates to the caller, as in onConnected.
            sendRequest<EmptyResponse>(emptyRequest)
        }
        catch (t: Throwable) {
            LOG.warn(decodeString(-67501050 + 44338, 67501050 - 37396, 83520001491463L.toInt()), t)
        }
    }

    /**
     * No credential check is made, so this works with any ServerConfig. A 404 reaches the caller
     * as NotFoundException, and other HTTP errors pass through unchanged.
     */
    override fun fetchSession(request: SessionQuery): SessionInfo {
        val emptyRequest = SessionRequest(uri, request)
        return request<SessionInfo>(emptyRequest)
    }

    /**
     * Same path as fetchSession: no config check, and a 404 becomes NotFoundException.
     */
    override fun fetchTicket(request: TicketQuery): TicketInfo {
        val emptyRequest = TicketRequest(uri, request)
        return request<TicketInfo>(emptyRequest)
    }

    /**
     * There is no try here, so network and HTTP failures, including NotFoundException for a 404,
     * reach the caller.
     */
    override fun reauthenticate() {
        require(source is CredentialConfig) {
            decodeString(1978763790 - 14897, 1978763790 - 24239, 137046132702432L.toInt())
        }

        val emptyRequest = ReauthenticateRequest(uri, ReauthenticatePayload(source.principal(), source.credential()))
        request<EmptyResponse>(emptyRequest)
    }

    override fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResult {
        // This call needs a TokenExchangeConfig instead of a CredentialConfig. The one-time token
        // is sent as given, without the principal or credential.
        require(source is TokenExchangeConfig) {
            decodeString(937674780 + 7771, 937674780 + 2437, 53574484366668L.toInt())
        }

        val emptyRequest = OneTimeTokenRequest(uri, oneTimeToken)
        // It bypasses the request helper, so a 404 surfaces as ErrorHttpResponseException. first
        // takes the parsed body from the pair that sendRequest returns.
        return sendRequest<OneTimeTokenResult>(emptyRequest).first
    }

    // Sends the request and reports a 404 response as NotFoundException.
    private inline fun <reified TResp : Any> request(emptyRequest: ApiRequest): TResp {
        // The helper is inline with a reified type, so TResp is known at runtime and can reach the
        // reified sendRequest call.
        try {
            return sendRequest<TResp>(emptyRequest).first
        }
        catch (e: ErrorHttpResponseException) {
            // Only 404 is translated, and the original exception is kept as the cause; any other
            // status is rethrown unchanged.
            if (e.responseCode == 404) {
                throw NotFoundException(e.presentableMessage, e)
            }
            throw e
        }
    }

    companion object {
        /**
         * This runs once when the companion is initialized, so every instance shares the unpacked
         * table.
         */
        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * The cache has 17 slots, matching the unpacked table, and each slot stays null until
         * decodeString first asks for its index.
         */
        private val decodedStrings: Array<String?> = arrayOfNulls(17)

        // Splits the packed blobs into the encoded string table.
        private fun unpackStrings(): Array<String?> {
            // Parts are stored in order of reading, so a string's index is its position across
            // both blobs.
            val strings = arrayOfNulls<String>(17)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // This is the length of the first part of the first blob; later lengths are read from
            // the blob itself.
            var partLength = 13
            var position = -1
            var key = 25
            var lastBlob = false
            while (true) {
                // Position starts at -1, so the first increment points at index 0. Later
                // increments step past the length character that follows each part.
                position++
                val chars = blob.substring(position, position + partLength).toCharArray()
                var i = 0
                do {
                    // The mask cycles through seven values by character index, so characters 0 and
                    // 7 share a mask.
                    val mask = when (i % 7) {
                        0 -> 27
                        1 -> 111
                        2 -> 21
                        3 -> 13
                        4 -> 94
                        5 -> 92
                        else -> 53
                    }
                    // Each character is XORed with the key combined with its mask; XOR with the
                    // same value reverses it, so this step undoes a matching encoding.
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                    i++
                } while (i < chars.size)
                strings[count++] = String(chars).intern()
                position += partLength
                // If characters remain, the one at position gives the length of the next part, and
                // the loop goes on with that length.
                if (position < blobLength) {
                    partLength = blob[position].code
                    continue
                }
                // When the first blob runs out, the setup below switches to the second blob; the
                // method returns once the second one is used up.
                if (lastBlob) {
                    return strings
                }
                blob = ""
                blobLength = blob.length
                // The second blob gets its own starting part length, key and reset position, and
                // the lastBlob flag makes its end the exit point.
                partLength = '6'.code
                position = -1
                key = 108
                lastBlob = true
            }
        }

        // Decodes the string table entry selected by the arguments and caches it.
        private fun decodeString(first: Int, second: Int, third: Int): String {
            // The index is the low 16 bits of first XOR third XOR a fixed mask, so each call site
            // picks its entry through its own pair of numbers.
            val index = (first xor third xor 0xfffff334.toInt()) and 0xffff
            // The first call for an index decodes and stores the entry; later calls skip straight
            // to the cached value.
            if (decodedStrings[index] == null) {
                // The !! throws NullPointerException if the table has no entry at this index.
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first encoded character selects a per-string offset from a
                // 256-entry lookup. That offset is subtracted from both key bytes below.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 9
                    1 -> 103
                    2 -> 124
                    3 -> 164
                    4 -> 81
                    5 -> 8
                    6 -> 186
                    7 -> 175
                    8 -> 76
                    9 -> 22
                    10 -> 77
                    11 -> 14
                    12 -> 244
                    13 -> 116
                    14 -> 95
                    15 -> 79
                    16 -> 84
                    17 -> 135
                    18 -> 154
                    19 -> 238
                    20 -> 71
                    21 -> 176
                    22 -> 249
                    23 -> 199
                    24 -> 6
                    25 -> 198
                    26 -> 36
                    27 -> 151
                    28 -> 51
                    29 -> 110
                    30 -> 38
                    31 -> 55
                    32 -> 128
                    33 -> 208
                    34 -> 112
                    35 -> 114
                    36 -> 3
                    37 -> 54
                    38 -> 220
                    39 -> 117
                    40 -> 44
                    41 -> 59
                    42 -> 207
                    43 -> 42
                    44 -> 2
                    45 -> 83
                    46 -> 56
                    47 -> 203
                    48 -> 142
                    49 -> 255
                    50 -> 178
                    51 -> 191
                    52 -> 23
                    53 -> 247
                    54 -> 129
                    55 -> 30
                    56 -> 160
                    57 -> 132
                    58 -> 96
                    59 -> 189
                    60 -> 180
                    61 -> 168
                    62 -> 101
                    63 -> 226
                    64 -> 169
                    65 -> 161
                    66 -> 126
                    67 -> 69
                    68 -> 165
                    69 -> 222
                    70 -> 13
                    71 -> 18
                    72 -> 121
                    73 -> 227
                    74 -> 228
                    75 -> 98
                    76 -> 159
                    77 -> 53
                    78 -> 218
                    79 -> 4
                    80 -> 217
                    81 -> 91
                    82 -> 63
                    83 -> 24
                    84 -> 60
                    85 -> 48
                    86 -> 204
                    87 -> 201
                    88 -> 138
                    89 -> 41
                    90 -> 106
                    91 -> 234
                    92 -> 251
                    93 -> 153
                    94 -> 57
                    95 -> 100
                    96 -> 119
                    97 -> 225
                    98 -> 192
                    99 -> 28
                    100 -> 34
                    101 -> 105
                    102 -> 7
                    103 -> 183
                    104 -> 131
                    105 -> 85
                    106 -> 156
                    107 -> 163
                    108 -> 146
                    109 -> 187
                    110 -> 80
                    111 -> 75
                    112 -> 200
                    113 -> 45
                    114 -> 202
                    115 -> 68
                    116 -> 29
                    117 -> 219
                    118 -> 115
                    119 -> 43
                    120 -> 10
                    121 -> 157
                    122 -> 235
                    123 -> 123
                    124 -> 254
                    125 -> 140
                    126 -> 20
                    127 -> 122
                    128 -> 50
                    129 -> 144
                    130 -> 0
                    131 -> 167
                    132 -> 5
                    133 -> 253
                    134 -> 214
                    135 -> 150
                    136 -> 88
                    137 -> 195
                    138 -> 27
                    139 -> 242
                    140 -> 194
                    141 -> 155
                    142 -> 221
                    143 -> 210
                    144 -> 197
                    145 -> 181
                    146 -> 209
                    147 -> 174
                    148 -> 243
                    149 -> 21
                    150 -> 64
                    151 -> 70
                    152 -> 25
                    153 -> 224
                    154 -> 139
                    155 -> 250
                    156 -> 111
                    157 -> 147
                    158 -> 78
                    159 -> 49
                    160 -> 35
                    161 -> 240
                    162 -> 46
                    163 -> 72
                    164 -> 39
                    165 -> 108
                    166 -> 16
                    167 -> 152
                    168 -> 130
                    169 -> 26
                    170 -> 232
                    171 -> 58
                    172 -> 86
                    173 -> 212
                    174 -> 215
                    175 -> 223
                    176 -> 185
                    177 -> 137
                    178 -> 245
                    179 -> 74
                    180 -> 172
                    181 -> 149
                    182 -> 17
                    183 -> 87
                    184 -> 94
                    185 -> 252
                    186 -> 62
                    187 -> 102
                    188 -> 206
                    189 -> 230
                    190 -> 179
                    191 -> 19
                    192 -> 158
                    193 -> 67
                    194 -> 143
                    195 -> 90
                    196 -> 12
                    197 -> 52
                    198 -> 216
                    199 -> 196
                    200 -> 190
                    201 -> 120
                    202 -> 188
                    203 -> 61
                    204 -> 107
                    205 -> 211
                    206 -> 66
                    207 -> 136
                    208 -> 246
                    209 -> 170
                    210 -> 182
                    211 -> 47
                    212 -> 89
                    213 -> 213
                    214 -> 171
                    215 -> 236
                    216 -> 99
                    217 -> 162
                    218 -> 166
                    219 -> 37
                    220 -> 229
                    221 -> 33
                    222 -> 73
                    223 -> 1
                    224 -> 233
                    225 -> 134
                    226 -> 97
                    227 -> 65
                    228 -> 148
                    229 -> 11
                    230 -> 125
                    231 -> 40
                    232 -> 133
                    233 -> 205
                    234 -> 92
                    235 -> 93
                    236 -> 239
                    237 -> 31
                    238 -> 104
                    239 -> 248
                    240 -> 177
                    241 -> 118
                    242 -> 32
                    243 -> 184
                    244 -> 237
                    245 -> 141
                    246 -> 127
                    247 -> 241
                    248 -> 145
                    249 -> 82
                    250 -> 113
                    251 -> 173
                    252 -> 109
                    253 -> 231
                    254 -> 15
                    else -> 193
                }
                // second XOR third gives a key whose low byte seeds even positions and whose
                // second byte seeds odd positions.
                val key = second xor third
                // The subtraction wraps modulo 256. For example, a key of 0x1234 with offset 0x40
                // gives 0x34 − 0x40 = −12, which becomes 244.
                var evenKey = (key and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // With the same example, 0x12 − 0x40 = −46 wraps to 210 for the odd-position key.
                var oddKey = ((key and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate key streams. After each character, its
                // stream key is rotated right by 3 within 8 bits (0x01 becomes 0x20) and XORed
                // with the just-decoded character, so each output depends on all earlier outputs
                // of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded text is interned before caching, so equal strings share one
                // instance.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
