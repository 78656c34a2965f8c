/*
 * Turns connection state changes for a guest frontend into what the user sees. handleStateChange
 * converts a Declined state into a Terminated one with toTerminated and passes it to set. A
 * Terminated state goes to handleTerminalState, which moves onto the EDT and lets
 * processConnectionCode choose a dialog or an immediate close for each ConnectionCode, with
 * application exit as the close action. The session-name prefix, bundle keys and error texts come
 * from decryptString, which decodes companion-table entries on first request and caches them.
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

/**
 * Connection state bound to the coroutine scope passed to IdeConnectionState; that superclass
 * drives handleStateChange and handleTerminalState.
 */
class CwmConnectionState(cs: CoroutineScope)
    : IdeConnectionState(cs) {
    /**
     * Built once at construction from a decoded prefix plus the current client session's id, so a
     * current session must be available when the object is created.
     */
    override val name: String = "${
        decryptString(-1617797010 + (-2328).toChar().code, -1617797010 + (-1058).toChar().code, 68988441949931L.toInt())
    }${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

    /**
     * Only Declined and Terminated lead to any action; every other state kind is ignored here.
     */
    override suspend fun handleStateChange(state: ConnectionStateKind) {
        when (state) {
            is ConnectionStateKind.Declined -> set(state.toTerminated())
            is ConnectionStateKind.Terminated -> handleTerminalState(state.exitCode, state.message)
            else -> {}
        }
    }

    /**
     * ModalityState.any() lets the dialogs run even while another modal dialog is open. The EDT
     * switch is required because processConnectionCode asserts it is on the event dispatch thread.
     */
    override suspend fun handleTerminalState(exitCode: Int, message: String?) {
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            val connectionCode = exitCode.toConnectionCode()
            // The close callback exits with the original raw exitCode, not with the converted
            // ConnectionCode.
            processConnectionCode(connectionCode, message) {
                exitApplication(exitCode)
            }
        }
    }

    /**
     * Chooses the reaction for one code. OK and LAUNCHED_IN_OTHER_PROCESS never touch onClose, so
     * the application stays open. Dialog branches hand onClose to the dialog. USER_CANCELED and
     * CLIENT_DISCONNECTED call it at once.
     */
    private fun processConnectionCode(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
        // One key shared by every decryptString call in this method; each call differs only in its
        // selector and seed.
        val stringKey = 60820237212661L.toInt()
        ThreadingAssertions.assertEventDispatchThread()
        when (connectionCode) {
            ConnectionCode.OK -> {}
            ConnectionCode.USER_CANCELED -> onClose?.invoke()

            ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
            // Unlike the other dialog branches, this one needs a message; a null message throws
            // IllegalArgumentException with a decoded text.
            ConnectionCode.SESSION_NOT_FOUND -> GuestNotifications.showSessionNotFoundDialog(
                message = requireNotNull(message) { decryptString(-794677410 + 19182, -794677410 + 12123, stringKey) },
                onClose
            )
            ConnectionCode.CONNECTION_DECLINED, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
            ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
            ConnectionCode.HOST_SESSION_ENDED -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
            ConnectionCode.TWO_CLIENTS_DIFFERENT_NEW_UI -> {
                // Messages.showErrorDialog takes the message first and the title second, and it is
                // modal. onClose therefore runs only after the user dismisses it.
                Messages.showErrorDialog(
                    PlatformFrontendSplitBundle.message(decryptString(-794677410 + 19180, 794677410 + 9773, stringKey)),
                    PlatformFrontendSplitBundle.message(decryptString(-794677410 + 19183, 794677410 + 4726, stringKey)),
                )
                onClose?.invoke()
            }
            ConnectionCode.CLIENT_DISCONNECTED -> onClose?.invoke()
            ConnectionCode.LAUNCHED_IN_OTHER_PROCESS -> { /*Do nothing*/ }
            ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)

            ConnectionCode.NO_RETRIES_LEFT_EXIT_CODE -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)

            ConnectionCode.HOST_EXIT -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)

            // When no message came with the termination, a decoded key looks up a fallback text in
            // CodeWithMeCommonBundle.
            ConnectionCode.UNEXPECTED_ERROR, ConnectionCode.CONNECTION_PROBLEM -> {
                val realMessage = message
                                  ?: CodeWithMeCommonBundle.message(decryptString(-794677410 + 19185, -794677410 - 10628, stringKey))
                GuestNotifications.showCwmErrorDialog(realMessage, onClose = onClose)
            }
            else -> error("$name${decryptString(-794677410 + 19184, -794677410 + 13109, stringKey)}$connectionCode")
        }
    }

    /**
     * Maps a decline reason to a termination code paired with a user-visible text. The Declined
     * exception is only created to read its userVisibleMessage and is never thrown. An unmapped
     * reason throws IllegalStateException.
     */
    private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
        val result = when (reason) {
            ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to UnableToConnectException.Declined(
                ConnectionDeclineReason.UserDeclined).userVisibleMessage
            ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to UnableToConnectException.Declined(
                ConnectionDeclineReason.GuestLimitReached).userVisibleMessage
            ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to UnableToConnectException.Declined(
                ConnectionDeclineReason.OtherControllerLaunched).userVisibleMessage
            ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to UnableToConnectException.Declined(
                ConnectionDeclineReason.HostExit).userVisibleMessage
            else -> error(
                decryptString(-274984860 + (-29084).toChar().code, 274984860 - (-24139).toChar().code, 45010982322044L.toInt()) + reason
            )
        }
        // Terminated carries the code's numeric value, so handleTerminalState later receives that
        // value as exitCode.
        return ConnectionStateKind.Terminated(result.first.value, result.second)
    }

    // Strings of this class are kept encoded and decoded on first use
    private companion object {
        /**
         * Seven masks, picked by character position modulo 7 in decodeSegments.
         */
        private val segmentMasks = intArrayOf(84, 14, 19, 96, 44, 112, 104)

        /**
         * 256 entries, so any index masked with 0xff, as decryptString does with the first encoded
         * character, stays in range.
         */
        private val seedOffsets = intArrayOf(
            82, 250, 160, 1, 242, 34, 149, 130, 70, 179,
            16, 205, 226, 204, 171, 180, 25, 165, 142, 177,
            212, 221, 247, 20, 163, 15, 146, 48, 8, 181,
            190, 36, 126, 198, 183, 231, 81, 207, 24, 111,
            137, 106, 14, 234, 222, 197, 95, 127, 216, 140,
            64, 156, 166, 225, 103, 169, 100, 56, 185, 201,
            211, 159, 210, 72, 85, 22, 114, 168, 128, 118,
            150, 74, 97, 3, 47, 0, 113, 131, 80, 173,
            162, 133, 196, 253, 61, 18, 2, 49, 182, 176,
            78, 191, 117, 77, 124, 30, 110, 11, 96, 214,
            68, 188, 29, 199, 4, 233, 28, 158, 154, 136,
            9, 224, 119, 7, 105, 239, 123, 65, 246, 195,
            102, 138, 44, 202, 33, 254, 237, 194, 155, 116,
            220, 228, 40, 75, 35, 170, 58, 54, 13, 238,
            12, 76, 157, 245, 235, 187, 229, 42, 53, 99,
            91, 230, 93, 244, 143, 184, 108, 243, 200, 23,
            31, 52, 101, 172, 63, 193, 189, 92, 5, 252,
            227, 45, 203, 21, 41, 46, 240, 145, 209, 51,
            241, 174, 55, 67, 153, 115, 186, 206, 43, 121,
            39, 109, 178, 134, 151, 218, 38, 255, 79, 69,
            107, 86, 164, 83, 175, 104, 215, 161, 236, 120,
            217, 249, 223, 90, 84, 135, 219, 147, 32, 57,
            213, 73, 89, 88, 232, 148, 141, 112, 66, 37,
            98, 167, 60, 50, 27, 132, 94, 152, 125, 208,
            17, 248, 144, 71, 26, 59, 192, 122, 251, 10,
            6, 139, 87, 129, 19, 62,
        )

        /**
         * Encoded texts, filled by decodeSegments in the init block; decryptString addresses them
         * by index.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Cache parallel to encryptedStrings; a slot stays null until its first decryptString
         * call.
         */
        private val decryptedStrings: Array<String?>

        init {
            // Both arrays hold 9 slots, so every index decryptString computes must lie in 0..8.
            val strings = arrayOfNulls<String>(9)
            val count = decodeSegments("", 2, 11, strings, 0)
            // The second call resumes at the count returned by the first, so the two segment
            // groups land in consecutive slots.
            decodeSegments("", 30, 45, strings, count)
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(9)
        }

        // Splits a blob into length-prefixed segments and stores each decoded segment
        private fun decodeSegments(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // Returns the next free slot in target, which lets callers chain calls.
            var count = start
            var length = firstLength
            var position = 0
            while (true) {
                // After the first segment, each length is read from the single character that
                // follows the previous segment, and that character is skipped.
                val chars = blob.substring(position, position + length).toCharArray()
                for (j in chars.indices) {
                    // Each character is XORed with the call's key combined with a
                    // position-dependent mask.
                    chars[j] = (chars[j].code xor (key xor segmentMasks[j % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                position += length
                if (position >= blob.length) return count
                length = blob[position].code
                position++
            }
        }

        private fun decryptString(selector: Int, seed: Int, key: Int): String {
            // The low 16 bits of the combined inputs select the slot.
            val index = (selector xor key xor 0x21bc) and 0xffff
            // After the first decode for a slot, the seed and key of later calls are ignored and
            // the cached text is returned.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val offset = seedOffsets[chars[0].code and 0xff]
                val mixed = seed xor key
                // Even and odd positions get separate running keys, taken from the low and high
                // bytes of seed xor key, minus a table offset. For example, a low byte of 10 with
                // offset 30 gives -20, which the next step wraps to 236.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by 3 (1 becomes 32), then mixes in the
                        // character just decoded, so each later key depends on the decoded text
                        // before it.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Interning makes repeated lookups for a slot return the same String instance.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
