/*
 * Turns connection-state updates for a guest session into user-facing dialogs on the UI thread.
 * The overridden Y entry point sends each incoming state down one of two paths. One path converts
 * it with toState and passes the result to v. The other calls showExitDialog, which switches to
 * the EDT and hands a connection code and message to showConnectionDialog. The companion decodes
 * the text constants used for bundle keys and error messages, caching each one after first use;
 * clientId is built with one of them.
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
import com.jetbrains.rd.platform.codeWithMe.Y.v.T
import com.jetbrains.rd.platform.codeWithMe.Y.v.h
import com.jetbrains.rd.platform.codeWithMe.Y.v.r
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.Y.YJ
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GuestSessionHandler(scope: CoroutineScope) : com.jetbrains.thinclient.Y.T.a(scope) {
    /**
     * Fixed at construction and used only as the prefix of the error thrown for an unhandled
     * connection code.
     */
    val clientId: String

    init {
        val value = ClientSessionsUtil.getCurrentSession(application).clientId.value
        // Read once, from the client session that is current while the handler is constructed, so
        // a handler built in another session's context would carry that session's id.
        clientId = decrypt(1406283506, 1406303235, 93186499126532L.toInt()) + value
    }

    /**
     * Only states of type r or h do anything; every other state is ignored without error.
     */
    override suspend fun Y(state: T) {
        when (state) {
            is r -> v(toState(state))
            is h -> showExitDialog(state.v(), state.J())
            else -> {}
        }
    }

    /**
     * Each branch returns on its own, so control reaches the final error call only for a code with
     * no branch. onClose is optional, and some codes call it here while others pass it on to
     * GuestNotifications.
     */
    private fun showConnectionDialog(connectionCode: YJ, message: String?, onClose: (() -> Unit)? = null) {
        // Throws when called off the EDT; showExitDialog satisfies this by switching dispatcher
        // first.
        ThreadingAssertions.assertEventDispatchThread()
        when (connectionCode) {
            // Transient connecting states show nothing and do not invoke onClose.
            YJ.CONNECTING_HANDSHAKE, YJ.CONNECTING_CONNECTING -> return
            // A normal close or disconnect shows no dialog; it only runs the close callback.
            YJ.CONNECTION_CLOSED, YJ.CONNECTION_DISCONNECTED -> {
                onClose?.invoke()
                return
            }
            YJ.GUEST_LIMIT_REACHED -> {
                GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
                return
            }
            YJ.MISSING_ACCESS_TOKEN -> {
                Messages.showErrorDialog(
                    PlatformFrontendSplitBundle.message(decrypt(-2034664276, 2034686903, 42719779419992L.toInt())),
                    PlatformFrontendSplitBundle.message(decrypt(-2034664277, -2034685072, 42719779419992L.toInt()))
                )
                // Messages.showErrorDialog does not take the callback, so it is invoked here after
                // the dialog call returns.
                onClose?.invoke()
                return
            }
            YJ.NO_RETRIES_LEFT -> {
                GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
                return
            }
            YJ.SESSION_NOT_FOUND -> {
                // A null message throws IllegalArgumentException here instead of showing a dialog.
                GuestNotifications.showSessionNotFoundDialog(requireNotNull(message), onClose)
                return
            }
            YJ.CONNECTION_DECLINED -> {
                GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
                return
            }
            YJ.FREE_SESSION_ENDED -> {
                GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
                return
            }
            YJ.KICKED_BY_HOST -> {
                GuestNotifications.showKickedByHostDialog(onClose = onClose)
                return
            }
            YJ.SESSION_ENDED_BY_HOST -> {
                GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
                return
            }
            YJ.HOST_EXITING -> {
                GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
                return
            }
            YJ.PLUGIN_FAILED, YJ.CONNECTION_ERROR -> {
                // For these two codes a missing message falls back to a bundle text, so the dialog
                // always has something to show.
                val dialogMessage = message ?: CodeWithMeCommonBundle.message(decrypt(-2034664279, 2034685828, 42719779419992L.toInt()))
                GuestNotifications.showCwmErrorDialog(dialogMessage, onClose = onClose)
                return
            }

            else -> {}
        }
        // Throws IllegalStateException whose text joins clientId, a decoded separator and the
        // code, for example for any code value added to YJ without a branch above.
        error("$clientId${decrypt(-2034664280, -2034694417, 42719779419992L.toInt())}$connectionCode")
    }

    suspend fun showExitDialog(exitCode: Int, message: String?) {
        // ModalityState.any() lets the block run even while a modal dialog is open, instead of
        // waiting for it to close.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            // The close callback passes the original integer exitCode, not the converted code, to
            // v.
            showConnectionDialog(Y(exitCode), message) { v(exitCode) }
        }
    }

    /**
     * Only three exit codes are accepted; each is paired with a fixed connection code and a
     * message taken from the matching r.a(...) value, and any other exit code throws
     * IllegalStateException.
     */
    private fun toState(state: r): h {
        val exitCode = state.Y()
        val connectionCode: YJ
        val message: String
        when (exitCode) {
            com.jetbrains.rd.platform.codeWithMe.v.r.UserDeclined -> {
                connectionCode = YJ.CONNECTION_DECLINED
                message = com.jetbrains.thinclient.Y.r.a(
                    com.jetbrains.rd.platform.codeWithMe.v.r.UserDeclined).Y()
            }
            com.jetbrains.rd.platform.codeWithMe.v.r.GuestLimitReached -> {
                connectionCode = YJ.GUEST_LIMIT_REACHED
                message = com.jetbrains.thinclient.Y.r.a(
                    com.jetbrains.rd.platform.codeWithMe.v.r.GuestLimitReached).Y()
            }
            com.jetbrains.rd.platform.codeWithMe.v.r.OtherControllerLaunched -> {
                connectionCode = YJ.OTHER_CONTROLLER_LAUNCHED
                message = com.jetbrains.thinclient.Y.r.a(
                    com.jetbrains.rd.platform.codeWithMe.v.r.OtherControllerLaunched).Y()
            }
            else -> error("${decrypt(685453187, -685472225, 137867764737148L.toInt())}$exitCode")
        }
        // The connection code is passed on through its Y() value rather than as the enum itself.
        return h(connectionCode.Y(), message)
    }

    private companion object {
        /**
         * Holds the entries produced by the first stage in init; decrypt indexes it by slot.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Parallel cache with the same nine slots, filled lazily by decrypt; a null slot means
         * that entry has not been decoded yet.
         */
        private val decryptedStrings: Array<String?>

        // Splits the two encoded blocks into length-prefixed entries and applies the first XOR stage
        init {
            val strings = arrayOfNulls<String>(9)
            var count = 0
            var data = ""
            // The first chunk's length is fixed; every later length is read from the character
            // that follows the previous chunk.
            var chunkLength = 2
            // Each of the two blocks has its own base key, 91 here and 122 for the second block,
            // combined with the rotating mask below.
            var key = 91
            var secondBlock = false
            var position = -1
            while (true) {
                // Advancing before the substring skips the length-prefix character, and it takes
                // position from -1 to 0 at the start of a block.
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                for (i in chars.indices) {
                    // The mask cycles through seven values by index within the chunk, so
                    // characters 0 and 7 use the same mask.
                    val mask = when (i % 7) {
                        0 -> 52
                        1 -> 39
                        2 -> 65
                        3 -> 91
                        4 -> 127
                        5 -> 23
                        else -> 14
                    }
                    // Each character is XORed with (block key xor mask); with key 91 and mask 52
                    // the applied value is 91 xor 52 = 111.
                    chars[i] = (chars[i].code xor (key xor mask)).toChar()
                }
                strings[count++] = String(chars).intern()
                position += chunkLength
                // A character remaining after the chunk is read as the next chunk's length.
                if (position < data.length) {
                    chunkLength = data[position].code
                } else if (!secondBlock) {
                    data = ""
                    chunkLength = 30
                    key = 122
                    secondBlock = true
                    position = -1
                } else {
                    break
                }
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(9)
        }

        // Decodes an encoded string constant on first use and caches it
        private fun decrypt(index: Int, seed: Int, key: Int): String {
            // Only the low 16 bits are kept, and the resulting slot must fall within 0..8 or the
            // array access throws.
            val slot = (index xor key xor 0xffff8bf7.toInt()) and 0xffff
            // Work is done only on the first request for a slot; later calls go straight to the
            // cached string.
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The first character's low byte picks the offset from this 256-entry table; it is
                // also decoded below as part of the output.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 77; 1 -> 118; 2 -> 29; 3 -> 37; 4 -> 189; 5 -> 81; 6 -> 221; 7 -> 6
                    8 -> 154; 9 -> 143; 10 -> 230; 11 -> 97; 12 -> 195; 13 -> 52; 14 -> 14; 15 -> 61
                    16 -> 193; 17 -> 236; 18 -> 181; 19 -> 250; 20 -> 108; 21 -> 115; 22 -> 39; 23 -> 152
                    24 -> 163; 25 -> 245; 26 -> 149; 27 -> 116; 28 -> 94; 29 -> 188; 30 -> 176; 31 -> 95
                    32 -> 208; 33 -> 2; 34 -> 124; 35 -> 127; 36 -> 212; 37 -> 84; 38 -> 209; 39 -> 156
                    40 -> 228; 41 -> 79; 42 -> 180; 43 -> 159; 44 -> 204; 45 -> 235; 46 -> 178; 47 -> 35
                    48 -> 63; 49 -> 255; 50 -> 92; 51 -> 166; 52 -> 20; 53 -> 220; 54 -> 62; 55 -> 213
                    56 -> 252; 57 -> 31; 58 -> 205; 59 -> 7; 60 -> 187; 61 -> 56; 62 -> 177; 63 -> 153
                    64 -> 144; 65 -> 229; 66 -> 145; 67 -> 254; 68 -> 215; 69 -> 74; 70 -> 182; 71 -> 98
                    72 -> 3; 73 -> 33; 74 -> 91; 75 -> 71; 76 -> 107; 77 -> 38; 78 -> 231; 79 -> 150
                    80 -> 88; 81 -> 138; 82 -> 96; 83 -> 50; 84 -> 136; 85 -> 64; 86 -> 111; 87 -> 16
                    88 -> 4; 89 -> 184; 90 -> 5; 91 -> 83; 92 -> 125; 93 -> 233; 94 -> 214; 95 -> 72
                    96 -> 218; 97 -> 148; 98 -> 12; 99 -> 244; 100 -> 43; 101 -> 203; 102 -> 23; 103 -> 80
                    104 -> 246; 105 -> 253; 106 -> 87; 107 -> 48; 108 -> 183; 109 -> 90; 110 -> 55; 111 -> 104
                    112 -> 65; 113 -> 194; 114 -> 24; 115 -> 123; 116 -> 173; 117 -> 175; 118 -> 69; 119 -> 251
                    120 -> 54; 121 -> 57; 122 -> 216; 123 -> 146; 124 -> 114; 125 -> 174; 126 -> 234; 127 -> 73
                    128 -> 222; 129 -> 36; 130 -> 46; 131 -> 219; 132 -> 249; 133 -> 157; 134 -> 78; 135 -> 53
                    136 -> 27; 137 -> 160; 138 -> 89; 139 -> 242; 140 -> 202; 141 -> 121; 142 -> 240; 143 -> 47
                    144 -> 51; 145 -> 232; 146 -> 191; 147 -> 141; 148 -> 137; 149 -> 151; 150 -> 8; 151 -> 197
                    152 -> 67; 153 -> 110; 154 -> 217; 155 -> 15; 156 -> 133; 157 -> 11; 158 -> 103; 159 -> 45
                    160 -> 93; 161 -> 147; 162 -> 26; 163 -> 117; 164 -> 86; 165 -> 248; 166 -> 139; 167 -> 239
                    168 -> 59; 169 -> 162; 170 -> 171; 171 -> 109; 172 -> 32; 173 -> 25; 174 -> 198; 175 -> 169
                    176 -> 13; 177 -> 186; 178 -> 17; 179 -> 76; 180 -> 106; 181 -> 132; 182 -> 190; 183 -> 196
                    184 -> 172; 185 -> 243; 186 -> 9; 187 -> 201; 188 -> 142; 189 -> 192; 190 -> 19; 191 -> 60
                    192 -> 18; 193 -> 200; 194 -> 227; 195 -> 112; 196 -> 238; 197 -> 0; 198 -> 21; 199 -> 30
                    200 -> 170; 201 -> 68; 202 -> 126; 203 -> 28; 204 -> 224; 205 -> 165; 206 -> 85; 207 -> 130
                    208 -> 129; 209 -> 206; 210 -> 101; 211 -> 210; 212 -> 113; 213 -> 49; 214 -> 207; 215 -> 120
                    216 -> 10; 217 -> 179; 218 -> 75; 219 -> 58; 220 -> 185; 221 -> 44; 222 -> 247; 223 -> 119
                    224 -> 42; 225 -> 131; 226 -> 164; 227 -> 40; 228 -> 22; 229 -> 241; 230 -> 237; 231 -> 155
                    232 -> 134; 233 -> 199; 234 -> 102; 235 -> 223; 236 -> 140; 237 -> 168; 238 -> 161; 239 -> 70
                    240 -> 105; 241 -> 225; 242 -> 128; 243 -> 167; 244 -> 158; 245 -> 226; 246 -> 1; 247 -> 122
                    248 -> 100; 249 -> 135; 250 -> 211; 251 -> 41; 252 -> 99; 253 -> 66; 254 -> 34
                    else -> 82
                }
                // Both lane keys come from the same mixed value: the even lane uses its low byte
                // and the odd lane its second byte.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - offset
                // Wraps the subtraction back into 0..255; for example, a low byte of 10 with
                // offset 77 gives -67, which becomes 189.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions form two independent lanes, each with its own running
                // key.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within 8 bits and then XORed with the
                        // character just decoded, so each output depends on all earlier ones in
                        // its lane; for example, a key of 1 rotates to 32 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and stored so that every later call for this slot returns the same
                // instance.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
