/*
 * Turns connection state changes of a client session into what the user sees. A declined state is
 * rewritten as a terminated one. A termination's exit code becomes a ConnectionCode, which chooses
 * the dialog to show, if any, and whether the close callback runs. handleTermination moves onto
 * the event dispatch thread before handleConnectionCode runs, and handleConnectionCode asserts
 * that thread. Message keys and error texts come from decodeString in the private companion, which
 * fills its table of encoded strings once in its init block and caches each decoded string by
 * slot.
 */
package com.intellij.cwm.frontend.connection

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
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import com.jetbrains.thinclient.connection.state.ConnectionStateHandler
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The scope is passed straight to ConnectionStateHandler; this class launches no coroutines of its
 * own.
 */
class ClientConnectionHandler(scope: CoroutineScope) : ConnectionStateHandler(scope) {
   /**
    * Fixed at construction. Within this class it only prefixes the error raised for an unhandled
    * connection code.
    */
   val connectionName: String

   init {
      // The client id is read once here, so a later change of the current session does not change
      // connectionName.
      val clientId = ClientSessionsUtil.getCurrentSession(application).clientId.value
      connectionName = decodeString(-770726116, 770719737, 31743332580592L.toInt()) + clientId + ""
   }

   /**
    * Only Declined and Terminated are acted on, and any other kind returns with no effect. A
    * Declined state is not shown directly: it is converted by toTerminated and handed to
    * processConnectionState.
    */
   suspend fun handleConnectionState(state: ConnectionStateKind) {
      if (state is ConnectionStateKind.Declined) {
         processConnectionState(state.toTerminated())
      } else if (state is ConnectionStateKind.Terminated) {
         handleTermination(state.exitCode, state.message)
      }
   }

   suspend fun handleTermination(exitCode: Int, message: String?) {
      // ModalityState.any() lets the block run on the EDT even while a modal dialog is open, so a
      // termination is reported without waiting for other dialogs to close.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
         // The close callback captures the original exit code, not the converted ConnectionCode.
         handleConnectionCode(toConnectionCode(exitCode), message) { closeConnection(exitCode) }
      }
   }

   /**
    * With onClose left null, each branch still shows its dialog but closes nothing. Dialog helpers
    * receive onClose and decide themselves when to call it.
    */
   private fun handleConnectionCode(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
      // Callers must already be on the EDT; handleTermination ensures this before calling.
      ThreadingAssertions.assertEventDispatchThread()

      // Any code not listed here reaches the else branch, which throws IllegalStateException with
      // connectionName and the code in its text.
      when (connectionCode) {
         // Normal end or cancellation: no dialog and no close callback.
         ConnectionCode.OK, ConnectionCode.CANCELLED -> return
         // The user or another controller caused this end, so the connection is closed without a
         // dialog.
         ConnectionCode.CLOSED_BY_USER, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {
            onClose?.invoke()
            return
         }
         ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
         ConnectionCode.SESSION_GONE -> {
           // Messages.showErrorDialog is modal and returns only after the user dismisses it.
           Messages.showErrorDialog(
              PlatformFrontendSplitBundle.message(decodeString(125938610, -125940438, 95451479142492L.toInt())),
              PlatformFrontendSplitBundle.message(decodeString(125938613, 125950500, 95451479142492L.toInt()))
           )
           // Runs after the error dialog is dismissed, so closing follows the user's
           // acknowledgement.
           onClose?.invoke()
         }
         ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
         ConnectionCode.SESSION_NOT_FOUND -> {
            // A null message throws IllegalArgumentException here, before any dialog is shown.
            require(message != null) { decodeString(125938612, -125956234, 95451479142492L.toInt()) }
            GuestNotifications.showSessionNotFoundDialog(message, onClose)
         }
         // The message is passed through as is and may be null.
         ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
         ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
         ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
         ConnectionCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
         ConnectionCode.HOST_EXIT -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
         // When message is null, a bundle text is shown instead, so the error dialog always has a
         // body.
         ConnectionCode.CONNECTION_ERROR, ConnectionCode.UNKNOWN_ERROR -> GuestNotifications.showCwmErrorDialog(
            message ?: CodeWithMeCommonBundle.message(decodeString(125938615, 125956989, 95451479142492L.toInt())),
            onClose = onClose
         )
         else -> error(connectionName + decodeString(125938614, 125927624, 95451479142492L.toInt()) + connectionCode)
      }
   }

   // A declined connection is reported as a termination with the matching code and message.
   private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
      // Only these four reasons are mapped; any other reason throws IllegalStateException. The
      // message is built from the same reason that chose the code.
      val (connectionCode, message) = when (reason) {
         ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).build()
         ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).build()
         ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).build()
         ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).build()
         else -> error(decodeString(1328801624, -1328784776, 44930981674173L.toInt()) + reason)
      }
      // The numeric code is stored, so handleTermination later turns it back into a ConnectionCode
      // through toConnectionCode.
      return ConnectionStateKind.Terminated(connectionCode.code, message)
   }

   /**
    * Holds the string tables shared by every instance; its init block runs once, before the first
    * decodeString call.
    */
   private companion object {
      /**
       * Filled once in init, one entry per chunk read.
       */
      private val encodedStrings: Array<String?>
      /**
       * Same size as encodedStrings. Entries stay null until decodeString first fills that slot.
       */
      private val decodedStrings: Array<String?>

      init {
         // Nine slots. The blocks together must hold at most nine chunks, or strings[count++] goes
         // out of bounds.
         val strings = arrayOfNulls<String>(9)
         var count = 0
         var data = ""
         var chunkLength = 2
         var seed = 97
         // Starts at -1 because each pass increments index before reading.
         var index = -1
         while (true) {
            index++
            val chars = data.substring(index, index + chunkLength).toCharArray()
            var position = 0
            do {
               // Cycles through seven keys by position. For example, position 9 uses 9 % 7 = 2, so
               // key 13, and with seed 97 each char is xored with 97 xor 13 = 108.
               val key = when (position % 7) {
                  0 -> 49
                  1 -> 122
                  2 -> 13
                  3 -> 51
                  4 -> 91
                  5 -> 76
                  else -> 19
               }
               chars[position] = (chars[position].code xor (seed xor key)).toChar()
               position++
            } while (position < chars.size)
            strings[count++] = String(chars).intern()
            // Moves index to the char after the chunk, whose code gives the next chunk's length;
            // the increment at the top of the loop then skips that length char.
            index += chunkLength
            if (index < data.length) {
               // The char's code is used directly as the length, so a length char of code 30 reads
               // 30 chars.
               chunkLength = data[index].code
               continue
            }
            // After the first block, continue with the second one.
            if (seed == 97) {
               // Second block: new data, first chunk of 30 chars, seed 98, index reset for the
               // pre-increment.
               data = ""
               chunkLength = 30
               seed = 98
               index = -1
               continue
            }
            // Reached once both blocks are read, since seed is no longer 97.
            break
         }
         encodedStrings = strings
         decodedStrings = arrayOfNulls(9)
      }

      // Decodes the string stored at the slot selected by id and seed, caching the result.
      private fun decodeString(id: Int, key: Int, seed: Int): String {
         // The slot depends only on id and seed, not on key. The result must fall below 9 to index
         // the tables.
         val slot = (id xor seed xor 0x5bed) and 0xffff
         if (decodedStrings[slot] == null) {
            val chars = encodedStrings[slot]!!.toCharArray()
            // The low byte of the first encoded char picks a shift from this 256-case table; only
            // 255 reaches the else branch.
            val shift = when (chars[0].code and 0xff) {
               0 -> 37
               1 -> 120
               2 -> 244
               3 -> 251
               4 -> 29
               5 -> 99
               6 -> 131
               7 -> 60
               8 -> 81
               9 -> 14
               10 -> 243
               11 -> 193
               12 -> 93
               13 -> 22
               14 -> 215
               15 -> 199
               16 -> 133
               17 -> 52
               18 -> 17
               19 -> 222
               20 -> 156
               21 -> 210
               22 -> 170
               23 -> 86
               24 -> 184
               25 -> 46
               26 -> 141
               27 -> 205
               28 -> 114
               29 -> 111
               30 -> 3
               31 -> 101
               32 -> 10
               33 -> 16
               34 -> 26
               35 -> 207
               36 -> 175
               37 -> 77
               38 -> 253
               39 -> 12
               40 -> 71
               41 -> 252
               42 -> 65
               43 -> 73
               44 -> 124
               45 -> 24
               46 -> 69
               47 -> 250
               48 -> 171
               49 -> 180
               50 -> 190
               51 -> 68
               52 -> 57
               53 -> 129
               54 -> 110
               55 -> 186
               56 -> 136
               57 -> 42
               58 -> 58
               59 -> 241
               60 -> 227
               61 -> 9
               62 -> 225
               63 -> 229
               64 -> 44
               65 -> 135
               66 -> 53
               67 -> 80
               68 -> 41
               69 -> 127
               70 -> 30
               71 -> 179
               72 -> 108
               73 -> 185
               74 -> 49
               75 -> 103
               76 -> 104
               77 -> 198
               78 -> 152
               79 -> 128
               80 -> 223
               81 -> 146
               82 -> 92
               83 -> 172
               84 -> 109
               85 -> 82
               86 -> 1
               87 -> 11
               88 -> 28
               89 -> 137
               90 -> 145
               91 -> 134
               92 -> 176
               93 -> 181
               94 -> 217
               95 -> 240
               96 -> 23
               97 -> 118
               98 -> 38
               99 -> 236
               100 -> 106
               101 -> 31
               102 -> 188
               103 -> 220
               104 -> 237
               105 -> 202
               106 -> 107
               107 -> 162
               108 -> 200
               109 -> 203
               110 -> 234
               111 -> 84
               112 -> 206
               113 -> 8
               114 -> 6
               115 -> 74
               116 -> 125
               117 -> 213
               118 -> 116
               119 -> 50
               120 -> 87
               121 -> 20
               122 -> 91
               123 -> 55
               124 -> 230
               125 -> 189
               126 -> 144
               127 -> 63
               128 -> 178
               129 -> 85
               130 -> 105
               131 -> 249
               132 -> 231
               133 -> 75
               134 -> 224
               135 -> 122
               136 -> 78
               137 -> 161
               138 -> 216
               139 -> 214
               140 -> 221
               141 -> 219
               142 -> 174
               143 -> 212
               144 -> 21
               145 -> 155
               146 -> 187
               147 -> 97
               148 -> 95
               149 -> 143
               150 -> 208
               151 -> 191
               152 -> 100
               153 -> 238
               154 -> 54
               155 -> 94
               156 -> 13
               157 -> 254
               158 -> 232
               159 -> 27
               160 -> 117
               161 -> 245
               162 -> 88
               163 -> 119
               164 -> 255
               165 -> 39
               166 -> 164
               167 -> 64
               168 -> 126
               169 -> 177
               170 -> 2
               171 -> 18
               172 -> 167
               173 -> 201
               174 -> 140
               175 -> 102
               176 -> 228
               177 -> 158
               178 -> 165
               179 -> 218
               180 -> 204
               181 -> 115
               182 -> 147
               183 -> 196
               184 -> 76
               185 -> 130
               186 -> 132
               187 -> 121
               188 -> 89
               189 -> 138
               190 -> 98
               191 -> 19
               192 -> 173
               193 -> 113
               194 -> 90
               195 -> 83
               196 -> 66
               197 -> 226
               198 -> 192
               199 -> 239
               200 -> 149
               201 -> 248
               202 -> 96
               203 -> 7
               204 -> 139
               205 -> 43
               206 -> 70
               207 -> 35
               208 -> 5
               209 -> 47
               210 -> 209
               211 -> 163
               212 -> 112
               213 -> 15
               214 -> 79
               215 -> 34
               216 -> 154
               217 -> 246
               218 -> 247
               219 -> 59
               220 -> 159
               221 -> 61
               222 -> 169
               223 -> 183
               224 -> 157
               225 -> 62
               226 -> 197
               227 -> 235
               228 -> 72
               229 -> 4
               230 -> 242
               231 -> 148
               232 -> 67
               233 -> 32
               234 -> 166
               235 -> 233
               236 -> 160
               237 -> 51
               238 -> 168
               239 -> 194
               240 -> 33
               241 -> 25
               242 -> 195
               243 -> 182
               244 -> 40
               245 -> 151
               246 -> 56
               247 -> 48
               248 -> 123
               249 -> 153
               250 -> 45
               251 -> 36
               252 -> 150
               253 -> 0
               254 -> 211
               else -> 142
            }
            // The low byte and the second byte of key xor seed each have shift subtracted,
            // wrapping into 0..255. For example, a low byte of 10 with shift 37 gives -27, then
            // 229.
            val mixed = key xor seed
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
               evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
               oddKey += 256
            }
            // Even and odd positions use separate running keys. Each starts from the values above,
            // including at position 0, whose encoded char also chose the shift.
            for (position in chars.indices) {
               if (position % 2 == 0) {
                  chars[position] = (chars[position].code xor evenKey).toChar()
                  // Rotates the 8-bit key right by 3 and mixes in the decoded char. For example, a
                  // key of 8 with decoded char 65 gives (1 or 256) xor 65 = 320, masked to 64.
                  evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
               } else {
                  chars[position] = (chars[position].code xor oddKey).toChar()
                  oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
               }
            }
            // Cached and interned, so later calls for the same slot return this string whatever
            // key they pass.
            decodedStrings[slot] = String(chars).intern()
         }
         // Never null here: the slot was either filled earlier or filled just above.
         return decodedStrings[slot]!!
      }
   }
}
