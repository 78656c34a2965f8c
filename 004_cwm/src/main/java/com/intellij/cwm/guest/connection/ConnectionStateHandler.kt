/*
 * Turns connection state changes on the guest side into user-facing dialogs. A Declined state
 * becomes a Terminated state carrying an exit code and reason text, which is handed to the
 * inherited processState. A Terminated state is handled on the EDT, where its integer exit code is
 * mapped to a ConnectionExitCode and then to a notification dialog. Bundle keys and error texts
 * come from a companion-object table that is filled once when the class initialises and is decoded
 * on demand, with a cache for each index.
 */
package com.intellij.cwm.guest.connection

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionExitCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import com.jetbrains.thinclient.connection.state.ConnectionStateProcessor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConnectionStateHandler(scope: CoroutineScope) : ConnectionStateProcessor(scope) {
  /**
   * Read once, when the handler is constructed, from the application's current client session.
   * Later session changes do not affect it. Used only as the prefix of the error thrown for
   * unhandled exit codes.
   */
  val clientId: String = decodeString(-704849746, -704870586, 704849786) + ClientSessionsUtil.getCurrentSession(application).clientId.value + ""

  /**
   * Only Declined and Terminated states lead to any action. All other state kinds return without
   * effect.
   */
  override suspend fun onConnectionStateChanged(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> processState(toTerminatedState(state))
      is ConnectionStateKind.Terminated -> handleTerminated(state.exitCode, state.message)
      else -> return
    }
  }

  /**
   * Switches to the EDT with ModalityState.any(), so the dialog can appear even while a modal
   * dialog is open. The raw integer goes through the inherited getConnectionCode before dispatch.
   * No onClose is passed here, so every onClose?.invoke() in showConnectionDialog does nothing on
   * this path.
   */
  suspend fun handleTerminated(exitCode: Int, message: String?) {
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      val connectionExitCode = getConnectionCode(exitCode)
      showConnectionDialog(connectionExitCode, message)
    }
  }

  /**
   * Must run on the EDT, which the assertion enforces. Codes without a dialog of their own call
   * onClose directly, while dialog cases hand onClose to the notification helper. Any code not
   * listed in the when throws IllegalStateException, with clientId prepended to the message.
   */
  private fun showConnectionDialog(connectionCode: ConnectionExitCode, message: String?, onClose: (() -> Unit)? = null) {
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // Initiated and accepted codes show nothing and do not call onClose.
      ConnectionExitCode.CONNECTION_INITIATED, ConnectionExitCode.CONNECTION_ACCEPTED -> { }
      // Declined and forced-close codes show no dialog and only run onClose.
      ConnectionExitCode.CONNECTION_DECLINED, ConnectionExitCode.CONNECTION_FORCED_CLOSE -> onClose?.invoke()
      ConnectionExitCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      ConnectionExitCode.GUEST_KICKED -> {
        // Shows an error dialog whose message and title both come from
        // PlatformFrontendSplitBundle. onClose is invoked only after the showErrorDialog call
        // returns.
        Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decodeString(-1896178154, -1896159262, 1896178112)), PlatformFrontendSplitBundle.message(decodeString(-1896178159, -1896156086, 1896178112)))
        onClose?.invoke()
      }
      ConnectionExitCode.CONNECTION_RETRIES_OVER -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // This case needs a message. If the message is null, requireNotNull throws
      // IllegalArgumentException and no dialog appears.
      ConnectionExitCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(requireNotNull(message) { decodeString(-1896178160, 1896183398, 1896178112) }, onClose)
      ConnectionExitCode.CONNECTION_ERROR_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionExitCode.HOST_EXIT -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionExitCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionExitCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionExitCode.HOST_OFFLINE -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      ConnectionExitCode.HOST_CRASH, ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED -> {
        // Host crash and other-controller codes fall back to a CodeWithMeCommonBundle text when no
        // message was supplied.
        val finalMessage = message ?: CodeWithMeCommonBundle.message(decodeString(-1896178157, 1896158846, 1896178112))
        GuestNotifications.showCwmErrorDialog(finalMessage, onClose = onClose)
      }
      else -> error(clientId + decodeString(-1896178158, 1896166449, 1896178112) + connectionCode)
    }
  }

  /**
   * Maps four decline reasons to an exit code paired with that reason's DeclineReasonMessage text,
   * and any other reason throws IllegalStateException. For example, UserDeclined gives
   * CONNECTION_DECLINED, which showConnectionDialog later handles without any dialog.
   */
  private fun toTerminatedState(state: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    val (exitCode, reason) = when (state.reason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionExitCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text
      ConnectionDeclineReason.GuestLimitReached -> ConnectionExitCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).text
      ConnectionDeclineReason.HostExit -> ConnectionExitCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).text
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text
      else -> error(decodeString(-711197649, -711211464, 711197682) + state.reason)
    }
    // Stores the enum's integer code, because Terminated carries an Int that handleTerminated
    // converts back through getConnectionCode.
    return ConnectionStateKind.Terminated(exitCode.code, reason)
  }

  companion object {
    /**
     * Both arrays have nine slots. The init block fills encodedStrings, and decodeString fills
     * each slot of decodedStrings the first time that index is requested.
     */
    private val encodedStrings = arrayOfNulls<String>(9)
    private val decodedStrings = arrayOfNulls<String?>(9)

    /**
     * The index returned after the first block becomes the start index of the second, so the two
     * blocks occupy consecutive slots.
     */
    init {
      // Two packed blocks; every entry after the first of a block is preceded by a char holding its length
      val count = unpackStrings("", '\u0002'.code, 26, 0)
      unpackStrings("", '\u001e'.code, 16, count)
    }

    /**
     * Cuts data into entries and XORs each character with salt xor blockMask(k % 7), where k is
     * its position in the entry. Each result is interned into encodedStrings at consecutive
     * indices from start. The first entry's length is firstLength, and each later entry's length
     * is read from the single character that precedes it. Returns the next free index.
     */
    private fun unpackStrings(data: String, firstLength: Int, salt: Int, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = data.substring(pos, pos + length).toCharArray()
        var k = 0
        do {
          chars[k] = (chars[k].code xor (salt xor blockMask(k % 7))).toChar()
          k++
        } while (k < chars.size)
        encodedStrings[count++] = String(chars).intern()
        pos += length
        // Stops when the read position reaches or passes the end of data and returns that index as
        // the count.
        if (pos >= data.length) return count
        // The character right after an entry holds the next entry's length, and it is skipped
        // before slicing.
        length = data[pos].code
        pos++
      }
    }

    /**
     * Positions are taken modulo 7 by the caller, so only position 6 reaches the else branch.
     */
    private fun blockMask(position: Int): Int = when (position) {
      0 -> 114
      1 -> 60
      2 -> 111
      3 -> 111
      4 -> 112
      5 -> 13
      else -> 75
    }

    /**
     * The slot index comes only from i and key, masked to 16 bits, while j seeds the two running
     * keys. A cached result is returned before j is used, so repeat calls with the same index
     * return the same string whatever j is.
     */
    private fun decodeString(i: Int, j: Int, key: Int): String {
      val idx = ((i xor key xor -43) and '￿'.code)
      val cached = decodedStrings[idx]
      if (cached != null) return cached
      // The !! throws NullPointerException if the computed slot was never filled by the init
      // block.
      val raw = encodedStrings[idx]!!.toCharArray()
      // The low byte of the first raw character selects the multiplier from the table below. That
      // character is still decoded in the loop like the rest.
      val k1 = raw[0].code and 255
      val mul = when (k1) {
        0 -> 187
        1 -> 122
        2 -> 154
        3 -> 103
        4 -> 30
        5 -> 129
        6 -> 184
        7 -> 250
        8 -> 153
        9 -> 32
        10 -> 121
        11 -> 206
        12 -> 92
        13 -> 91
        14 -> 131
        15 -> 215
        16 -> 89
        17 -> 40
        18 -> 170
        19 -> 181
        20 -> 105
        21 -> 248
        22 -> 124
        23 -> 88
        24 -> 26
        25 -> 84
        26 -> 157
        27 -> 87
        28 -> 75
        29 -> 117
        30 -> 146
        31 -> 166
        32 -> 100
        33 -> 155
        34 -> 212
        35 -> 254
        36 -> 78
        37 -> 109
        38 -> 19
        39 -> 28
        40 -> 58
        41 -> 49
        42 -> 106
        43 -> 25
        44 -> 161
        45 -> 231
        46 -> 214
        47 -> 86
        48 -> 101
        49 -> 22
        50 -> 99
        51 -> 171
        52 -> 111
        53 -> 203
        54 -> 182
        55 -> 234
        56 -> 220
        57 -> 31
        58 -> 12
        59 -> 39
        60 -> 133
        61 -> 23
        62 -> 211
        63 -> 52
        64 -> 50
        65 -> 96
        66 -> 251
        67 -> 9
        68 -> 68
        69 -> 189
        70 -> 56
        71 -> 196
        72 -> 141
        73 -> 112
        74 -> 34
        75 -> 132
        76 -> 143
        77 -> 178
        78 -> 107
        79 -> 168
        80 -> 177
        81 -> 128
        82 -> 74
        83 -> 67
        84 -> 217
        85 -> 191
        86 -> 209
        87 -> 69
        88 -> 118
        89 -> 36
        90 -> 172
        91 -> 134
        92 -> 139
        93 -> 43
        94 -> 149
        95 -> 6
        96 -> 225
        97 -> 245
        98 -> 158
        99 -> 237
        100 -> 201
        101 -> 104
        102 -> 0
        103 -> 21
        104 -> 90
        105 -> 137
        106 -> 46
        107 -> 238
        108 -> 224
        109 -> 51
        110 -> 15
        111 -> 20
        112 -> 179
        113 -> 64
        114 -> 76
        115 -> 221
        116 -> 185
        117 -> 208
        118 -> 62
        119 -> 3
        120 -> 159
        121 -> 4
        122 -> 53
        123 -> 241
        124 -> 167
        125 -> 223
        126 -> 37
        127 -> 175
        128 -> 127
        129 -> 227
        130 -> 150
        131 -> 8
        132 -> 255
        133 -> 197
        134 -> 195
        135 -> 13
        136 -> 142
        137 -> 57
        138 -> 232
        139 -> 235
        140 -> 27
        141 -> 82
        142 -> 138
        143 -> 54
        144 -> 210
        145 -> 2
        146 -> 243
        147 -> 229
        148 -> 205
        149 -> 14
        150 -> 85
        151 -> 252
        152 -> 165
        153 -> 83
        154 -> 216
        155 -> 61
        156 -> 204
        157 -> 219
        158 -> 152
        159 -> 116
        160 -> 199
        161 -> 176
        162 -> 77
        163 -> 55
        164 -> 253
        165 -> 194
        166 -> 24
        167 -> 188
        168 -> 242
        169 -> 207
        170 -> 144
        171 -> 140
        172 -> 192
        173 -> 17
        174 -> 230
        175 -> 120
        176 -> 47
        177 -> 136
        178 -> 70
        179 -> 98
        180 -> 130
        181 -> 239
        182 -> 81
        183 -> 169
        184 -> 42
        185 -> 183
        186 -> 164
        187 -> 66
        188 -> 35
        189 -> 59
        190 -> 226
        191 -> 228
        192 -> 11
        193 -> 218
        194 -> 114
        195 -> 147
        196 -> 5
        197 -> 10
        198 -> 115
        199 -> 162
        200 -> 180
        201 -> 60
        202 -> 33
        203 -> 44
        204 -> 1
        205 -> 94
        206 -> 48
        207 -> 102
        208 -> 148
        209 -> 79
        210 -> 198
        211 -> 247
        212 -> 222
        213 -> 145
        214 -> 193
        215 -> 186
        216 -> 45
        217 -> 71
        218 -> 110
        219 -> 200
        220 -> 240
        221 -> 125
        222 -> 202
        223 -> 156
        224 -> 108
        225 -> 244
        226 -> 63
        227 -> 174
        228 -> 135
        229 -> 73
        230 -> 93
        231 -> 7
        232 -> 249
        233 -> 160
        234 -> 151
        235 -> 123
        236 -> 18
        237 -> 233
        238 -> 80
        239 -> 173
        240 -> 29
        241 -> 246
        242 -> 163
        243 -> 119
        244 -> 95
        245 -> 236
        246 -> 16
        247 -> 126
        248 -> 113
        249 -> 65
        250 -> 97
        251 -> 190
        252 -> 72
        253 -> 38
        254 -> 213
        else -> 41
      }
      // c1 starts from the low byte of j xor key, and c2 from the second byte.
      val seed = j xor key
      // Subtracting mul can go negative, so 256 is added to keep the key in 0..255. For example, a
      // byte of 10 minus 40 gives -30, which becomes 226.
      var c1 = ((seed and 255) - mul).let { if (it < 0) it + 256 else it }
      var c2 = (((seed and '￿'.code) ushr 8) - mul).let { if (it < 0) it + 256 else it }
      for (idx0 in raw.indices) {
        val code = raw[idx0].code
        // Even positions are decoded with c1 and odd positions with c2, so the two interleaved
        // streams keep independent keys.
        if (idx0 % 2 == 0) {
          raw[idx0] = ((code xor c1) and '￿'.code).toChar()
          // The key is rotated right by 3 within 8 bits and then XORed with the character just
          // decoded. For example, c1 = 1 rotates to 32 before that XOR.
          c1 = ((c1 ushr 3) or (c1 shl 5) xor raw[idx0].code) and 255
        } else {
          raw[idx0] = ((code xor c2) and '￿'.code).toChar()
          c2 = ((c2 ushr 3) or (c2 shl 5) xor raw[idx0].code) and 255
        }
      }
      // The decoded string is interned and stored in decodedStrings, so each index is decoded at
      // most once unless two threads race on the same unfilled slot.
      return String(raw).intern().also { decodedStrings[idx] = it }
    }
  }
}
