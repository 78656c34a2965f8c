/*
 * Implements the server calls of a connection client over HTTP, each aimed at the URI built from
 * serverConfig.url(). Connect and disconnect first send a detailed request through executeRequest.
 * If that fails with IOException they log at info level and send a reduced fallback request
 * straight through send; any other Throwable is logged at warn level and swallowed, with no
 * fallback. The generic, project, session-refresh and token calls build a request object and send
 * it once. Messages for the require checks and logs come from decodeString, which decodes entries
 * of a companion-object table on first use and caches them.
 */
package com.intellij.cwm.http

import com.intellij.cwm.client.http.requests.ConnectFallbackRequest
import com.intellij.cwm.client.http.requests.ConnectRequest
import com.intellij.cwm.client.http.requests.DisconnectFallbackRequest
import com.intellij.cwm.client.http.requests.DisconnectRequest
import com.intellij.cwm.client.http.requests.OneTimeTokenRequest
import com.intellij.cwm.client.http.requests.ProjectRequestEnvelope
import com.intellij.cwm.client.http.requests.RequestBase
import com.intellij.cwm.client.http.requests.RequestEnvelope
import com.intellij.cwm.client.http.requests.SessionRefreshRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ClientMoniker
import com.jetbrains.codeWithMe.model.ClientProvider
import com.jetbrains.codeWithMe.model.ConnectInfo
import com.jetbrains.codeWithMe.model.ConnectRequestData
import com.jetbrains.codeWithMe.model.DisconnectInfo
import com.jetbrains.codeWithMe.model.DisconnectRequestData
import com.jetbrains.codeWithMe.model.OneTimeTokenResponse
import com.jetbrains.codeWithMe.model.ProjectRequest
import com.jetbrains.codeWithMe.model.ProjectResponse
import com.jetbrains.codeWithMe.model.Request
import com.jetbrains.codeWithMe.model.Response
import com.intellij.cwm.http.SessionInfo
import com.jetbrains.codeWithMe.model.Transport
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException

/**
 * The sending http request and processing the corresponding response.
 */
class ConnectionHttpClient(
    private val serverConfig: ServerConfig,
) : BaseHttpClient(serverConfig), HttpClientApi {
    /**
     * Builds a new URI on every call, so every request builder below may throw URISyntaxException
     * when the configured URL is malformed.
     */
    @Throws(URISyntaxException::class)
    override fun getUri(): URI = URI(serverConfig.url())

    /**
     * Only a failed first attempt with IOException leads to the fallback; success and other errors
     * both end the method without it.
     */
    override fun connect(transport: Transport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
        // Long.toInt() keeps only the low 32 bits; the result is the seed passed to each
        // decodeString call in this method.
        val seed = 64297718139307L.toInt()
        val serverConfigLocal = serverConfig
        // require builds its message lazily, so decodeString runs only when the check fails;
        // otherwise IllegalArgumentException is not thrown and the local is smart-cast to
        // HttpTransportMode for id() and name().
        require(serverConfigLocal is HttpTransportMode) { decodeString(2057707372, 2057720618, seed) }
        // getUri() runs inside this try, so a URISyntaxException here is not an IOException and
        // lands in the Throwable branch, which returns without a fallback.
        try {
            val endpoint = ConnectRequest(getUri(), ConnectRequestData(
                transport = transport,
                connectionClientId = connectionClientId,
                connectedClientMoniker = connectedClientMoniker?.let { ClientMoniker(it) },
                connectedCodeWithMeUserSubject = connectedUserSubject?.let { ClientMoniker(it) },
                sessionId = serverConfigLocal.id(),
                sessionName = serverConfigLocal.name()
            ))
            // The parsed EmptyResponse is discarded; only whether the call throws matters here.
            executeRequest<EmptyResponse>(endpoint)
            return
        }
        catch (e: IOException) {
            // No return here: after an IOException control falls through to the fallback request
            // below.
            log.info(decodeString(2057707371, -2057709682, seed), e)
        }
        catch (e: Throwable) {
            // Any non-IO failure, including a 404 mapped to HttpErrorException by executeRequest
            // if it is not an IOException, is logged and swallowed, so connect returns normally.
            log.warn(decodeString(2057707370, 2057731629, seed), e)
            return
        }

        // process connection failure
        val fallbackRequest = ConnectFallbackRequest(getUri(), ConnectInfo(
            transport = transport,
            connectionClientId = connectionClientId
        ))
        // Sent directly rather than through executeRequest, so a 404 is not mapped to
        // HttpErrorException; any exception here is uncaught and leaves connect, and the result is
        // discarded.
        send(
            path = fallbackRequest.endpoint().path(),
            baseUrl = fallbackRequest.baseUrl(),
            method = fallbackRequest.method(),
            contentType = fallbackRequest.contentType(),
            headers = fallbackRequest.headers(),
            acceptType = ClientProvider.instance()::decode,
            responseType = EmptyResponse::class,
            timeoutMs = fallbackRequest.timeout()
        )
    }

    /**
     * Same two-step scheme as connect: a full DisconnectRequest first, then a
     * DisconnectFallbackRequest only after an IOException.
     */
    override fun disconnect(
        transport: Transport,
        connectionTimeMs: Long,
        disconnectReason: String,
        connectionClientId: String,
        disconnectedClientMoniker: String?,
        disconnectedUserSubject: String?,
    ) {
        // Separate seed for this method's decodeString calls, truncated to Int like the one in
        // connect.
        val seed = 95222103237878L.toInt()
        val serverConfigLocal = serverConfig
        // Fails with IllegalArgumentException before any request when the config is not an
        // HttpTransportMode; otherwise provides the session id and name below.
        require(serverConfigLocal is HttpTransportMode) { decodeString(-1616694725, -1616681415, seed) }
        try {
            val endpoint = DisconnectRequest(getUri(), DisconnectRequestData(
                transport = transport,
                connectionTimeMs = connectionTimeMs,
                msg = disconnectReason,
                connectionClientId = connectionClientId,
                disconnectedClientMoniker = disconnectedClientMoniker?.let { ClientMoniker(it) },
                disconnectedCodeWithMeUserSubject = disconnectedUserSubject?.let { ClientMoniker(it) },
                sessionId = serverConfigLocal.id(),
                sessionName = serverConfigLocal.name()
            ))
            // Return value ignored; a thrown exception selects the branch below.
            executeRequest<EmptyResponse>(endpoint)
            return
        } catch (e: IOException) {
            // Falls through to the fallback request after logging.
            log.info(decodeString(-1616694728, -1616686881, seed), e)
        } catch (e: Throwable) {
            // Returning here means non-IO errors get neither the fallback nor an exception for the
            // caller.
            log.warn(decodeString(-1616694727, 1616704498, seed), e)
            return
        }

        // process disconnection failure
        val endpoint = DisconnectFallbackRequest(getUri(), DisconnectInfo(
            transport = transport,
            connectionTimeMs = connectionTimeMs,
            msg = disconnectReason,
            connectionClientId = connectionClientId,
        ))
        // Fallback call outside any try: its failures propagate to the caller of disconnect.
        send(
            path = endpoint.endpoint().path(),
            baseUrl = endpoint.baseUrl(),
            method = endpoint.method(),
            contentType = endpoint.contentType(),
            headers = endpoint.headers(),
            acceptType = ClientProvider.instance()::decode,
            responseType = EmptyResponse::class,
            timeoutMs = endpoint.timeout()
        )
    }

    /**
     * send request to the uri and produce response
     */
    override fun sendRequest(request: Request): Response {
        // The envelope decides the endpoint, method, headers and timeout; the response is parsed
        // as Response and a 404 surfaces as HttpErrorException.
        val endpoint = RequestEnvelope(getUri(), request)
        return executeRequest<Response>(endpoint)
    }

    /**
     * send request to the uri and produce response
     */
    override fun sendProjectRequest(request: ProjectRequest): ProjectResponse {
        // Same path as sendRequest but parsed as ProjectResponse.
        val endpoint = ProjectRequestEnvelope(getUri(), request)
        return executeRequest<ProjectResponse>(endpoint)
    }

    /**
     * Sends the session id and name taken from the config; the parsed body is ignored, so only a
     * thrown exception signals failure.
     */
    override fun refreshSession() {
        // serverConfig is a private val, so after this check it is smart-cast to HttpTransportMode
        // without a local copy.
        require(serverConfig is HttpTransportMode) { decodeString(-1422994231, -1423015733, 19154131124740L.toInt()) }
        val requestEnvelope = SessionRefreshRequest(
            getUri(),
            SessionInfo(serverConfig.id(), serverConfig.name())
        )

        // sending request to refresh user session
        executeRequest<EmptyResponse>(requestEnvelope)
    }

    /**
     * Trades a one-time token for an OneTimeTokenResponse; requires a TokenConfig.
     */
    override fun exchangeOneTimeToken(oneTimeToken: String): OneTimeTokenResponse {
        // The message is decoded only when the config is not a TokenConfig.
        require(serverConfig is TokenConfig<*>) { decodeString(2096832884, 2096849504, 68438105749439L.toInt()) }
        val request = OneTimeTokenRequest(getUri(), oneTimeToken)
        // Calls send directly, so unlike executeRequest an HTTP 404 is not turned into
        // HttpErrorException; the parsed body is the first component of send's result.
        return send(
            path = request.endpoint().path(),
            baseUrl = request.baseUrl(),
            method = request.method(),
            contentType = request.contentType(),
            headers = request.headers(),
            acceptType = ClientProvider.instance()::decode,
            responseType = OneTimeTokenResponse::class,
            timeoutMs = request.timeout()
        ).first
    }

    /**
     * inline with reified TResp so TResp::class is known at each call site and passed to send as
     * the response type; the decoder is ClientProvider.instance()'s decode.
     */
    private inline fun <reified TResp> executeRequest(request: RequestBase): TResp {
        try {
            return send(
                path = request.endpoint().path(),
                baseUrl = request.baseUrl(),
                method = request.method(),
                contentType = request.contentType(),
                headers = request.headers(),
                acceptType = ClientProvider.instance()::decode,
                responseType = TResp::class,
                timeoutMs = request.timeout()
            ).first
        } catch (e: ErrorHttpResponseException) {
            // Only HTTP 404 is wrapped, keeping the original as cause and its presentableMessage
            // as message.
            if (e.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw HttpErrorException(e.presentableMessage, e)
            }
            // Every other response code is rethrown unchanged.
            throw e
        }
    }

    /**
     * Holds the string table shared by all instances, built once when the companion object is
     * first used.
     */
    companion object {
        /**
         * Encoded table filled by the init block; slots are looked up by the index decodeString
         * computes.
         */
        private val encodedStrings: Array<String?>
        /**
         * Per-slot cache of decoded strings, same size as encodedStrings so the same index fits
         * both; a null slot means not yet decoded.
         */
        private val decodedStrings: Array<String?>

        // Builds the table of encoded strings read by decodeString.
        init {
            // Room for 17 entries; count indexes into it, so more chunks than that would throw.
            val strings = arrayOfNulls<String>(17)
            var count = 0
            var source = ""
            // Length of the first chunk; each later length is read from the character that follows
            // the previous chunk.
            var chunkLength = 13
            var key = 16
            var secondPart = false
            // Starts at -1 because the increment below runs before each read, skipping the length
            // character between chunks.
            var position = -1
            while (true) {
                // The chunk taken is the chunkLength characters after the skipped length
                // character.
                position++
                val chars = source.substring(position, position + chunkLength).toCharArray()
                var i = 0
                do {
                    // The XOR value cycles through seven masks by position, each combined with the
                    // current pass's key.
                    val mask = when (i % 7) {
                        0 -> 71
                        1 -> 67
                        2 -> 58
                        3 -> 26
                        4 -> 49
                        5 -> 124
                        else -> 85
                    }
                    // Each character is XORed with key xor mask; the same XOR applied again would
                    // restore it.
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                    i++
                } while (i < chars.size)
                // Stores the chunk in the next free slot; interning makes equal strings share one
                // instance.
                strings[count++] = String(chars).intern()
                position += chunkLength
                // A character remains, so it gives the next chunk's length and the loop reads on
                // in the same source.
                if (position < source.length) {
                    chunkLength = source[position].code
                    continue
                }
                // The flag limits the loop to two passes: after the second source runs out the
                // table is complete.
                if (secondPart) break
                source = ""
                chunkLength = 54
                key = 61
                secondPart = true
                position = -1
            }
            // Assigned once after both passes, so the vals are set before any decodeString call.
            encodedStrings = strings
            // Empty cache; filled lazily by decodeString.
            decodedStrings = arrayOfNulls(17)
        }

        // Returns the string selected by the given keys, decoding it on first use.
        private fun decodeString(first: Int, second: Int, seed: Int): String {
            // The XOR result is masked to 16 bits and used as the table slot; a value outside
            // 0..16 throws ArrayIndexOutOfBoundsException.
            val index = (first xor seed xor 0x56c4) and 0xffff
            // Decodes only on the first request for a slot; later calls return the cached string.
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the first encoded character selects a shift from this fixed
                // table of 256 cases, which is subtracted from both starting keys.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 121
                    1 -> 1
                    2 -> 132
                    3 -> 184
                    4 -> 176
                    5 -> 185
                    6 -> 63
                    7 -> 216
                    8 -> 45
                    9 -> 237
                    10 -> 27
                    11 -> 157
                    12 -> 41
                    13 -> 125
                    14 -> 235
                    15 -> 110
                    16 -> 34
                    17 -> 223
                    18 -> 60
                    19 -> 112
                    20 -> 44
                    21 -> 118
                    22 -> 17
                    23 -> 108
                    24 -> 7
                    25 -> 214
                    26 -> 162
                    27 -> 240
                    28 -> 178
                    29 -> 120
                    30 -> 57
                    31 -> 24
                    32 -> 56
                    33 -> 230
                    34 -> 104
                    35 -> 14
                    36 -> 25
                    37 -> 42
                    38 -> 116
                    39 -> 191
                    40 -> 130
                    41 -> 82
                    42 -> 147
                    43 -> 94
                    44 -> 15
                    45 -> 160
                    46 -> 177
                    47 -> 180
                    48 -> 173
                    49 -> 172
                    50 -> 38
                    51 -> 151
                    52 -> 123
                    53 -> 6
                    54 -> 210
                    55 -> 98
                    56 -> 50
                    57 -> 115
                    58 -> 136
                    59 -> 232
                    60 -> 124
                    61 -> 20
                    62 -> 203
                    63 -> 52
                    64 -> 31
                    65 -> 100
                    66 -> 12
                    67 -> 18
                    68 -> 54
                    69 -> 188
                    70 -> 234
                    71 -> 148
                    72 -> 111
                    73 -> 137
                    74 -> 85
                    75 -> 244
                    76 -> 9
                    77 -> 133
                    78 -> 89
                    79 -> 236
                    80 -> 249
                    81 -> 69
                    82 -> 64
                    83 -> 175
                    84 -> 88
                    85 -> 95
                    86 -> 66
                    87 -> 239
                    88 -> 11
                    89 -> 211
                    90 -> 168
                    91 -> 119
                    92 -> 81
                    93 -> 233
                    94 -> 145
                    95 -> 206
                    96 -> 139
                    97 -> 53
                    98 -> 238
                    99 -> 171
                    100 -> 65
                    101 -> 86
                    102 -> 226
                    103 -> 61
                    104 -> 144
                    105 -> 158
                    106 -> 201
                    107 -> 55
                    108 -> 102
                    109 -> 229
                    110 -> 156
                    111 -> 47
                    112 -> 140
                    113 -> 79
                    114 -> 205
                    115 -> 159
                    116 -> 196
                    117 -> 58
                    118 -> 161
                    119 -> 152
                    120 -> 3
                    121 -> 183
                    122 -> 76
                    123 -> 174
                    124 -> 190
                    125 -> 193
                    126 -> 142
                    127 -> 103
                    128 -> 128
                    129 -> 35
                    130 -> 254
                    131 -> 251
                    132 -> 46
                    133 -> 99
                    134 -> 21
                    135 -> 33
                    136 -> 0
                    137 -> 197
                    138 -> 253
                    139 -> 163
                    140 -> 167
                    141 -> 169
                    142 -> 72
                    143 -> 166
                    144 -> 113
                    145 -> 181
                    146 -> 195
                    147 -> 4
                    148 -> 208
                    149 -> 51
                    150 -> 91
                    151 -> 182
                    152 -> 39
                    153 -> 213
                    154 -> 129
                    155 -> 199
                    156 -> 209
                    157 -> 207
                    158 -> 16
                    159 -> 8
                    160 -> 28
                    161 -> 48
                    162 -> 164
                    163 -> 74
                    164 -> 71
                    165 -> 67
                    166 -> 222
                    167 -> 231
                    168 -> 135
                    169 -> 114
                    170 -> 127
                    171 -> 117
                    172 -> 165
                    173 -> 90
                    174 -> 200
                    175 -> 242
                    176 -> 80
                    177 -> 227
                    178 -> 30
                    179 -> 23
                    180 -> 93
                    181 -> 37
                    182 -> 96
                    183 -> 78
                    184 -> 204
                    185 -> 29
                    186 -> 217
                    187 -> 221
                    188 -> 19
                    189 -> 189
                    190 -> 59
                    191 -> 2
                    192 -> 83
                    193 -> 40
                    194 -> 97
                    195 -> 154
                    196 -> 32
                    197 -> 146
                    198 -> 143
                    199 -> 141
                    200 -> 225
                    201 -> 87
                    202 -> 126
                    203 -> 138
                    204 -> 255
                    205 -> 198
                    206 -> 155
                    207 -> 192
                    208 -> 36
                    209 -> 252
                    210 -> 84
                    211 -> 228
                    212 -> 186
                    213 -> 241
                    214 -> 194
                    215 -> 150
                    216 -> 107
                    217 -> 224
                    218 -> 122
                    219 -> 219
                    220 -> 202
                    221 -> 149
                    222 -> 101
                    223 -> 77
                    224 -> 68
                    225 -> 13
                    226 -> 70
                    227 -> 218
                    228 -> 92
                    229 -> 105
                    230 -> 75
                    231 -> 248
                    232 -> 134
                    233 -> 215
                    234 -> 26
                    235 -> 247
                    236 -> 212
                    237 -> 73
                    238 -> 250
                    239 -> 109
                    240 -> 245
                    241 -> 246
                    242 -> 49
                    243 -> 170
                    244 -> 131
                    245 -> 5
                    246 -> 10
                    247 -> 187
                    248 -> 220
                    249 -> 243
                    250 -> 22
                    251 -> 153
                    252 -> 106
                    253 -> 43
                    254 -> 179
                    else -> 62
                }
                // second xor seed supplies the two starting keys: its low byte for even positions,
                // its next byte for odd positions.
                val mixed = second xor seed
                // Subtraction wraps into 0..255: for example a low byte of 10 with a shift of 20
                // gives -10, and adding 256 yields 246.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // Bits 8 to 15 of mixed, shifted down, form the odd-position key, wrapped the same
                // way.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate rolling keys, so each character depends on
                // the earlier ones of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by 3 and XORs in the character just decoded;
                        // the 0xff mask keeps the key to one byte.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Caches the interned result so each slot is decoded at most once per successful
                // call.
                decodedStrings[index] = String(chars).intern()
            }
            // Non-null here: the slot was either filled earlier or just above.
            return decodedStrings[index]!!
        }
    }
}
