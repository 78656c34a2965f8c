/*
 * Turns connection state changes for a split frontend session into user-facing dialogs and, where
 * the code calls for it, application exit. A declined state is first turned into a terminated
 * state with a matching exit code and message. A terminated state is handled on the EDT, where its
 * exit code is mapped to a ConnectionCode that selects a dialog. The onClose callback exits the
 * application with that exit code. The companion holds a small string table that is filled at
 * class load and decoded on demand, and that table supplies the bundle keys and error texts used
 * here.
 */
package com.intellij.cwm.connection.frontend.split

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
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.exception.UnableToConnectException
import com.jetbrains.thinclient.connection.state.IdeConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CwmConnectionState(cs: CoroutineScope) : IdeConnectionState(cs) {
  /**
   * Built once when the instance is constructed, from a decoded prefix and the current session's
   * client id, so a client session must exist at that point; it also prefixes the error for
   * unhandled connection codes.
   */
  override val name: String =
    decodeString(1885137258, -1885140079, -1885141274) + ClientSessionsUtil.getCurrentSession(application).clientId.value + ""

  /**
   * Only Declined and Terminated are acted on; every other state kind falls through the when and
   * is ignored.
   */
  override suspend fun handleStateChange(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> {
        set(state.toTerminated())
      }
      is ConnectionStateKind.Terminated -> {
        handleTerminalState(state.exitCode, state.message)
      }
    }
  }

  /**
   * Runs on the EDT with any modality so dialogs can appear even while another modal dialog is
   * open; processConnectionCode asserts the EDT, so this context switch is required.
   */
  override suspend fun handleTerminalState(
    exitCode: Int,
    message: String?,
  ): Unit = withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    // The exit callback reuses the raw exitCode rather than the mapped ConnectionCode, so the
    // process exits with the same value it was handed.
    processConnectionCode(exitCode.toConnectionCode(), message) {
      exitApplication(exitCode)
    }
  }

  private fun processConnectionCode(
    connectionCode: ConnectionCode,
    message: String?,
    onClose: (() -> Unit)? = null,
  ) {
    // Fails fast if called off the EDT; all callers must switch threads first, as
    // handleTerminalState does.
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // These codes show nothing and never run onClose, so the application keeps running.
      ConnectionCode.OK, ConnectionCode.LAUNCHED_IN_OTHER_PROCESS -> Unit

      // Closes at once with no dialog.
      ConnectionCode.USER_CANCELED, ConnectionCode.CLIENT_DISCONNECTED -> onClose?.invoke()

      // The remaining dialog helpers receive onClose and are responsible for running it; this
      // method does not run it itself for those codes.
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)

      ConnectionCode.TWO_CLIENTS_DIFFERENT_NEW_UI -> {
        // Title and text both come from bundle keys in the string table; onClose runs once this
        // call returns.
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decodeString(113028960, -113024566, -113032978)),
          PlatformFrontendSplitBundle.message(decodeString(113028967, -113047161, -113032978))
        )
        onClose?.invoke()
      }

      ConnectionCode.NO_RETRIES_LEFT_EXIT_CODE -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }

      ConnectionCode.SESSION_NOT_FOUND -> {
        // This code needs a message; a null message throws IllegalArgumentException before any
        // dialog, so onClose is never reached.
        requireNotNull(message) { decodeString(113028966, 113017193, -113032978) }
        GuestNotifications.showSessionNotFoundDialog(message, onClose)
      }

      // Both codes share one dialog; a null message is passed through as is.
      ConnectionCode.CONNECTION_DECLINED, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)

      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)

      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)

      ConnectionCode.HOST_SESSION_ENDED -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)

      ConnectionCode.HOST_EXIT -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)

      ConnectionCode.UNEXPECTED_ERROR, ConnectionCode.CONNECTION_PROBLEM -> {
        // Falls back to a generic bundle title when no message came with the state.
        val title = message ?: CodeWithMeCommonBundle.message(decodeString(113028965, 113038413, -113032978))
        GuestNotifications.showCwmErrorDialog(title, onClose = onClose)
      }

      else -> error("$name${decodeString(113028964, -113019192, -113032978)}$connectionCode")
    }
  }

  /**
   * Maps each handled decline reason to a code and that reason's user-visible text; an unhandled
   * reason throws IllegalStateException.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    val (connectionCode, messageText) = when (reason) {
      ConnectionDeclineReason.UserDeclined ->
        ConnectionCode.CONNECTION_DECLINED to UnableToConnectException.Declined(ConnectionDeclineReason.UserDeclined).userVisibleMessage
      ConnectionDeclineReason.GuestLimitReached ->
        ConnectionCode.GUEST_LIMIT_REACHED to UnableToConnectException.Declined(ConnectionDeclineReason.GuestLimitReached).userVisibleMessage
      ConnectionDeclineReason.OtherControllerLaunched ->
        ConnectionCode.OTHER_CONTROLLER_LAUNCHED to UnableToConnectException.Declined(ConnectionDeclineReason.OtherControllerLaunched).userVisibleMessage
      ConnectionDeclineReason.HostExit ->
        ConnectionCode.HOST_EXIT to UnableToConnectException.Declined(ConnectionDeclineReason.HostExit).userVisibleMessage
      else -> error(decodeString(610775676, -610795404, -610771463) + reason)
    }
    // Stores connectionCode.value as the exit code, which handleTerminalState maps back with
    // toConnectionCode. For example, GuestLimitReached becomes
    // Terminated(GUEST_LIMIT_REACHED.value, text), which then shows the guest-limit dialog.
    return ConnectionStateKind.Terminated(connectionCode.value, messageText)
  }

  /**
   * encodedStrings is filled once by init; decodedStrings starts empty and caches each entry the
   * first time decodeString asks for it, using the same indices.
   */
  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Splits the length-prefixed encoded chunks into the string table.
    init {
      // Holds exactly 9 entries; a tenth segment would overflow the array.
      val strings = arrayOfNulls<String>(9)
      var count = 0
      var source = ""
      var length = source.length
      // Sets the first segment's length; after that, the char just past each segment gives the
      // length of the next one.
      var segmentLength = 2
      var position = -1
      var key = 110
      var secondChunk = false
      while (true) {
        position++
        val chars = source.substring(position, position + segmentLength).toCharArray()
        for (index in chars.indices) {
          // Each char is XORed with the chunk key combined with a mask that repeats every 7
          // positions.
          chars[index] = (chars[index].code xor (key xor segmentKey(index))).toChar()
        }
        strings[count++] = String(chars).intern()
        position += segmentLength
        // If more source remains, the next segment's length is read from the current char, and the
        // loop skips over that char on the next pass.
        if (position < length) {
          segmentLength = source[position].code
          continue
        }
        // Two chunks are processed in turn, each with its own key and starting segment length; the
        // loop stops after the second one.
        if (secondChunk) {
          break
        }
        source = ""
        length = source.length
        segmentLength = 30
        position = -1
        key = 36
        secondChunk = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    /**
     * Per-position mask for init, chosen by index modulo 7, so positions 0 and 7 get the same
     * value.
     */
    private fun segmentKey(index: Int): Int = when (index % 7) {
      0 -> 2
      1 -> 121
      2 -> 23
      3 -> 92
      4 -> 46
      5 -> 96
      else -> 113
    }

    // Decodes the table entry selected by the arguments once and caches it.
    private fun decodeString(indexSeed: Int, keySeed: Int, salt: Int): String {
      // Only the low 16 bits are kept; the result must fall in 0..8, or the array access fails.
      val index = (indexSeed xor salt xor 0xffffef8d.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The entry's first char, reduced to its low byte, selects a shift through the
        // substitution table, and that shift is taken off both keys.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = keySeed xor salt
        // Wraps into 0..255. For example, a low byte of 10 with a shift of 40 gives -30, which
        // becomes 226.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key starts from the second byte of the mixed seed instead of the first.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and folds in the char just decoded, so each later
            // char depends on every char decoded before it at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Lookup used by decodeString to pick its key shift; it covers 0..254 explicitly, and 255
     * falls to the else branch.
     */
    private fun substitution(code: Int): Int = when (code) {
      0 -> 166
      1 -> 255
      2 -> 177
      3 -> 121
      4 -> 25
      5 -> 71
      6 -> 38
      7 -> 149
      8 -> 57
      9 -> 156
      10 -> 113
      11 -> 19
      12 -> 73
      13 -> 163
      14 -> 238
      15 -> 70
      16 -> 37
      17 -> 228
      18 -> 102
      19 -> 84
      20 -> 33
      21 -> 82
      22 -> 162
      23 -> 125
      24 -> 59
      25 -> 94
      26 -> 134
      27 -> 95
      28 -> 20
      29 -> 21
      30 -> 61
      31 -> 248
      32 -> 104
      33 -> 181
      34 -> 96
      35 -> 91
      36 -> 41
      37 -> 35
      38 -> 252
      39 -> 100
      40 -> 174
      41 -> 76
      42 -> 218
      43 -> 24
      44 -> 244
      45 -> 0
      46 -> 194
      47 -> 242
      48 -> 4
      49 -> 157
      50 -> 53
      51 -> 161
      52 -> 215
      53 -> 18
      54 -> 204
      55 -> 136
      56 -> 227
      57 -> 205
      58 -> 115
      59 -> 101
      60 -> 11
      61 -> 187
      62 -> 209
      63 -> 114
      64 -> 26
      65 -> 10
      66 -> 111
      67 -> 15
      68 -> 226
      69 -> 87
      70 -> 85
      71 -> 88
      72 -> 229
      73 -> 29
      74 -> 200
      75 -> 86
      76 -> 9
      77 -> 17
      78 -> 44
      79 -> 5
      80 -> 154
      81 -> 64
      82 -> 129
      83 -> 146
      84 -> 49
      85 -> 126
      86 -> 185
      87 -> 184
      88 -> 153
      89 -> 230
      90 -> 217
      91 -> 1
      92 -> 221
      93 -> 210
      94 -> 45
      95 -> 63
      96 -> 173
      97 -> 201
      98 -> 139
      99 -> 138
      100 -> 93
      101 -> 43
      102 -> 193
      103 -> 243
      104 -> 105
      105 -> 168
      106 -> 109
      107 -> 40
      108 -> 119
      109 -> 23
      110 -> 107
      111 -> 27
      112 -> 103
      113 -> 62
      114 -> 249
      115 -> 148
      116 -> 6
      117 -> 239
      118 -> 128
      119 -> 122
      120 -> 236
      121 -> 191
      122 -> 141
      123 -> 212
      124 -> 251
      125 -> 112
      126 -> 237
      127 -> 152
      128 -> 190
      129 -> 133
      130 -> 39
      131 -> 130
      132 -> 175
      133 -> 176
      134 -> 52
      135 -> 31
      136 -> 192
      137 -> 77
      138 -> 186
      139 -> 117
      140 -> 89
      141 -> 169
      142 -> 22
      143 -> 241
      144 -> 3
      145 -> 65
      146 -> 36
      147 -> 225
      148 -> 165
      149 -> 178
      150 -> 195
      151 -> 246
      152 -> 14
      153 -> 67
      154 -> 66
      155 -> 131
      156 -> 214
      157 -> 12
      158 -> 233
      159 -> 8
      160 -> 42
      161 -> 207
      162 -> 13
      163 -> 216
      164 -> 151
      165 -> 78
      166 -> 56
      167 -> 203
      168 -> 235
      169 -> 145
      170 -> 147
      171 -> 46
      172 -> 222
      173 -> 47
      174 -> 208
      175 -> 124
      176 -> 72
      177 -> 28
      178 -> 197
      179 -> 142
      180 -> 48
      181 -> 99
      182 -> 250
      183 -> 80
      184 -> 106
      185 -> 223
      186 -> 54
      187 -> 110
      188 -> 171
      189 -> 160
      190 -> 34
      191 -> 155
      192 -> 60
      193 -> 199
      194 -> 254
      195 -> 127
      196 -> 164
      197 -> 137
      198 -> 202
      199 -> 219
      200 -> 183
      201 -> 170
      202 -> 247
      203 -> 2
      204 -> 32
      205 -> 7
      206 -> 116
      207 -> 211
      208 -> 16
      209 -> 75
      210 -> 55
      211 -> 79
      212 -> 140
      213 -> 50
      214 -> 224
      215 -> 132
      216 -> 188
      217 -> 120
      218 -> 135
      219 -> 74
      220 -> 159
      221 -> 118
      222 -> 234
      223 -> 198
      224 -> 213
      225 -> 182
      226 -> 97
      227 -> 81
      228 -> 220
      229 -> 172
      230 -> 108
      231 -> 98
      232 -> 51
      233 -> 30
      234 -> 68
      235 -> 90
      236 -> 150
      237 -> 92
      238 -> 167
      239 -> 58
      240 -> 144
      241 -> 253
      242 -> 179
      243 -> 83
      244 -> 123
      245 -> 245
      246 -> 158
      247 -> 143
      248 -> 69
      249 -> 231
      250 -> 232
      251 -> 196
      252 -> 189
      253 -> 206
      254 -> 180
      else -> 240
    }
  }
}
