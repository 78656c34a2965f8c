/*
 * Handles session state changes for a client connection by turning rejected and exit states into a
 * dialog or a close action. A rejected state is mapped to an exit state with a connection code and
 * reason text, then passed to the inherited handleState. An exit state is moved onto the EDT,
 * where its connection code picks a GuestNotifications dialog, an error message, a bare close, or
 * nothing. onSessionClosed with the original exit code is handed along as the close callback. The
 * companion builds a table of encoded strings once at class load, and decode unmasks each entry on
 * first use and caches it.
 */
package com.intellij.cwm.frontend.connection

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.connection.RejectReason
import com.jetbrains.rd.platform.codeWithMe.session.state.ExitState
import com.jetbrains.rd.platform.codeWithMe.session.state.RejectedState
import com.jetbrains.rd.platform.codeWithMe.session.state.SessionState
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.reason.RejectReasonText
import com.jetbrains.thinclient.connection.state.SessionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The coroutine scope is only forwarded to SessionStateHandler; this class keeps no reference of
 * its own.
 */
class SessionDisconnectHandler(
  scope: CoroutineScope,
) : SessionStateHandler(scope) {
  /**
   * Built once per handler at construction, so a current client session must exist on the
   * application at that moment. It prefixes the error text thrown for unexpected connection codes.
   */
  val sessionTag: String =
    decode(-80934067, -80927617, -80904243) +
    ClientSessionsUtil.getCurrentSession(application).clientId.value //NON-NLS

  /**
   * Rejected states are converted and sent through handleState, exit states are shown directly,
   * and any other state is ignored; every branch yields Unit.
   */
  override suspend fun onStateChanged(state: SessionState): Unit =
    if (state is RejectedState) {
      handleState(toConnectionState(state))
    }
    else if (state is ExitState) {
      runOnEdt(state.exitCode, state.message)
    }
    else {
      // Unknown session state
    }

  /**
   * Switches to the EDT with ModalityState.any() so the handling is not held back by an open modal
   * dialog; handleConnectionCode asserts the EDT, so calling it without this switch would fail.
   * The same exitCode is both mapped through connectionCodeOf and passed to onSessionClosed in the
   * close callback.
   */
  suspend fun runOnEdt(exitCode: Int, message: String?): Unit =
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      handleConnectionCode(connectionCodeOf(exitCode), message) {
        onSessionClosed(exitCode)
      }
    }

  /**
   * Only UserDeclined, GuestLimitReached and OtherControllerLaunched are supported; any other
   * reason throws IllegalStateException. For example, UserDeclined becomes
   * ExitState(CONNECTION_DECLINED.code, its reason text).
   */
  private fun toConnectionState(state: RejectedState): ExitState {
    val pair = when (state.reason) {
      RejectReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to RejectReasonText(RejectReason.UserDeclined).text
      RejectReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to RejectReasonText(RejectReason.GuestLimitReached).text
      RejectReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to RejectReasonText(RejectReason.OtherControllerLaunched).text
      else -> error(decode(-117127097, 117139206, -117130034) + state.reason)
    }

    // Storing the integer form of the code keeps the ExitState in the same numbering that
    // connectionCodeOf reads back in runOnEdt.
    return ExitState(pair.first.code, pair.second)
  }

  /**
   * onClose defaults to null; with no callback, the close-only branches do nothing and the dialogs
   * receive null.
   */
  private fun handleConnectionCode(
    connectionCode: ConnectionCode,
    message: String?,
    onClose: (() -> Unit)? = null,
  ) {
    // Every branch below may open UI, so this assertion rejects any call made off the event
    // dispatch thread.
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // These two codes neither show anything nor invoke onClose, so onSessionClosed is not
      // reached for them.
      ConnectionCode.CONNECTED, ConnectionCode.CONNECTOR_OR_CONTROLLER_ALREADY_EXISTS -> {
      }
      // Internal errors close the session without any dialog.
      ConnectionCode.CWM_INTERNAL_ERROR, ConnectionCode.INTERNAL_ERROR -> onClose?.invoke()
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      ConnectionCode.INVITES_LIMIT_REACHED -> {
        // The first message is the dialog text and the second its title, both resolved from
        // decoded bundle keys; onClose is invoked right after this call returns.
        Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decode(1448099866, 1448091482, 1448096920)), PlatformFrontendSplitBundle.message(decode(1448099869, 1448096157, 1448096920)))
        onClose?.invoke()
      }
      ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // This branch needs a message: a null message throws IllegalArgumentException with a decoded
      // text instead of opening the dialog.
      ConnectionCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(requireNotNull(message) { decode(1448099868, 1448089541, 1448096920) }, onClose)
      // Both codes share one dialog, and message may be null here.
      ConnectionCode.CONNECTION_DECLINED, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      // When no message came with the exit state, a decoded bundle key supplies the dialog text.
      ConnectionCode.UNEXPECTED_ERROR, ConnectionCode.ERROR -> GuestNotifications.showCwmErrorDialog(message ?: CodeWithMeCommonBundle.message(decode(1448099871, 1448093032, 1448096920)), onClose = onClose) //NON-NLS
      // Any other code is unexpected here
      else -> error(sessionTag + decode(1448099870, 1448097065, 1448096920) + connectionCode)
    }
  }


  /**
   * encodedStrings holds the unmasked segments from init, and decodedStrings is a parallel cache
   * of the same size that decode fills on demand.
   */
  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Splits the encoded data into length-prefixed segments and unmasks each of them
    init {
      // Nine slots, one per segment; stringIndex advances by one for each segment read across both
      // parts.
      val strings = arrayOfNulls<String>(9)
      var stringIndex = 0
      var data = ""
      var dataLength = data.length
      // position starts at -1 because the loop increments it before reading. The first segment of
      // each part has a fixed length (2 here, 30 in the second part), and every later segment is
      // preceded by one character whose code is its length.
      var segmentLength = 2
      var position = -1
      // Each part has its own xorKey: 113 for the first and 63 for the second.
      var xorKey = 113
      var secondPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var i = 0
        do {
          // Each character is XORed with xorKey combined with one of seven constants picked by its
          // position modulo 7, so the mask repeats every seven characters.
          chars[i] = (chars[i].code xor (xorKey xor
            when (i % 7) {
              0 -> 119
              1 -> 27
              2 -> 37
              3 -> 127
              4 -> 99
              5 -> 67
              else -> 126
            })).toChar()
          i++
        } while (i < chars.size)
        strings[stringIndex++] = String(chars).intern()
        // After this step, position points at the length character of the next segment, if any;
        // the increment at the loop top then skips past it.
        position += segmentLength
        // While data remains, read the next segment's length from the current character and
        // continue in the same part.
        if (position < dataLength) {
          segmentLength = data[position].code
          continue
        }
        // The second part is the last, so ending it stops the loop.
        if (secondPart) {
          break
        }
        // Resets all per-part state so the second part is parsed with its own data, first-segment
        // length and key.
        data = ""
        dataLength = data.length
        segmentLength = 30
        position = -1
        xorKey = 63
        secondPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls<String>(9)
    }

    // Resolves an encoded string constant and caches the result
    private fun decode(indexSeed: Int, keySeed: Int, salt: Int): String {
      // The three arguments are XORed with a constant and masked to 16 bits; the result must fall
      // within the nine slots, or the array access throws.
      val index = (indexSeed xor salt xor 0x7481) and 0xFFFF

      // Each entry is decoded once, and later calls return the cached string.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first character selects a base value through a fixed 256-entry
        // substitution table.
        val base = when (chars[0].code and 0xff) {
          0 -> 31
          1 -> 236
          2 -> 224
          3 -> 239
          4 -> 128
          5 -> 116
          6 -> 13
          7 -> 179
          8 -> 217
          9 -> 177
          10 -> 129
          11 -> 105
          12 -> 235
          13 -> 226
          14 -> 62
          15 -> 195
          16 -> 123
          17 -> 232
          18 -> 33
          19 -> 200
          20 -> 190
          21 -> 28
          22 -> 92
          23 -> 180
          24 -> 39
          25 -> 23
          26 -> 143
          27 -> 68
          28 -> 64
          29 -> 10
          30 -> 117
          31 -> 32
          32 -> 174
          33 -> 185
          34 -> 106
          35 -> 104
          36 -> 225
          37 -> 155
          38 -> 108
          39 -> 126
          40 -> 167
          41 -> 216
          42 -> 241
          43 -> 69
          44 -> 182
          45 -> 227
          46 -> 175
          47 -> 240
          48 -> 56
          49 -> 196
          50 -> 156
          51 -> 88
          52 -> 40
          53 -> 74
          54 -> 79
          55 -> 4
          56 -> 112
          57 -> 102
          58 -> 220
          59 -> 95
          60 -> 53
          61 -> 210
          62 -> 8
          63 -> 100
          64 -> 158
          65 -> 11
          66 -> 86
          67 -> 214
          68 -> 91
          69 -> 145
          70 -> 80
          71 -> 57
          72 -> 97
          73 -> 70
          74 -> 71
          75 -> 50
          76 -> 176
          77 -> 87
          78 -> 84
          79 -> 25
          80 -> 141
          81 -> 159
          82 -> 161
          83 -> 165
          84 -> 131
          85 -> 110
          86 -> 130
          87 -> 118
          88 -> 107
          89 -> 171
          90 -> 37
          91 -> 203
          92 -> 181
          93 -> 237
          94 -> 16
          95 -> 186
          96 -> 41
          97 -> 63
          98 -> 168
          99 -> 14
          100 -> 22
          101 -> 146
          102 -> 82
          103 -> 99
          104 -> 43
          105 -> 233
          106 -> 192
          107 -> 15
          108 -> 242
          109 -> 254
          110 -> 212
          111 -> 96
          112 -> 51
          113 -> 142
          114 -> 7
          115 -> 137
          116 -> 115
          117 -> 221
          118 -> 253
          119 -> 34
          120 -> 202
          121 -> 2
          122 -> 228
          123 -> 247
          124 -> 59
          125 -> 194
          126 -> 38
          127 -> 150
          128 -> 77
          129 -> 219
          130 -> 18
          131 -> 164
          132 -> 5
          133 -> 207
          134 -> 198
          135 -> 250
          136 -> 81
          137 -> 3
          138 -> 89
          139 -> 19
          140 -> 206
          141 -> 127
          142 -> 166
          143 -> 124
          144 -> 211
          145 -> 193
          146 -> 133
          147 -> 121
          148 -> 189
          149 -> 230
          150 -> 251
          151 -> 75
          152 -> 213
          153 -> 47
          154 -> 26
          155 -> 132
          156 -> 48
          157 -> 49
          158 -> 103
          159 -> 209
          160 -> 61
          161 -> 29
          162 -> 248
          163 -> 12
          164 -> 160
          165 -> 0
          166 -> 229
          167 -> 113
          168 -> 208
          169 -> 109
          170 -> 144
          171 -> 58
          172 -> 238
          173 -> 76
          174 -> 78
          175 -> 205
          176 -> 223
          177 -> 93
          178 -> 169
          179 -> 125
          180 -> 231
          181 -> 122
          182 -> 36
          183 -> 197
          184 -> 157
          185 -> 73
          186 -> 67
          187 -> 170
          188 -> 153
          189 -> 201
          190 -> 178
          191 -> 9
          192 -> 163
          193 -> 66
          194 -> 246
          195 -> 85
          196 -> 234
          197 -> 215
          198 -> 42
          199 -> 45
          200 -> 111
          201 -> 149
          202 -> 140
          203 -> 17
          204 -> 72
          205 -> 138
          206 -> 114
          207 -> 148
          208 -> 188
          209 -> 46
          210 -> 162
          211 -> 152
          212 -> 90
          213 -> 65
          214 -> 94
          215 -> 191
          216 -> 243
          217 -> 139
          218 -> 147
          219 -> 154
          220 -> 134
          221 -> 183
          222 -> 52
          223 -> 244
          224 -> 83
          225 -> 21
          226 -> 252
          227 -> 1
          228 -> 20
          229 -> 44
          230 -> 30
          231 -> 151
          232 -> 199
          233 -> 255
          234 -> 135
          235 -> 172
          236 -> 187
          237 -> 218
          238 -> 245
          239 -> 184
          240 -> 27
          241 -> 249
          242 -> 24
          243 -> 222
          244 -> 54
          245 -> 6
          246 -> 101
          247 -> 120
          248 -> 60
          249 -> 173
          250 -> 55
          251 -> 119
          252 -> 35
          253 -> 136
          254 -> 98
          else -> 204
        }
        // The low and second bytes of keySeed xor salt each give a starting key, reduced by base
        // and wrapped into 0..255. For example, a byte of 10 with base 31 gives 10 - 31 = -21,
        // then -21 + 256 = 235.
        val key = keySeed xor salt
        var evenKey = (key and 0xff) - base
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((key and 0xffff) ushr 8) - base
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys. After each character, its key is rotated right
        // by 3 within 8 bits and XORed with the unmasked character, so every character depends on
        // all earlier ones in its lane and decoding must run from the start.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      // The slot is non-null here because the branch above fills it whenever it was empty.
      return decodedStrings[index]!!
    }
  }
}
