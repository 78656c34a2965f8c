/*
 * Turns connection state changes into the client's reaction when a session ends. Declined states
 * are rewritten as Terminated states that carry a connection code and a user-visible message.
 * Terminated states are handled on the EDT, where the exit code is mapped back to a
 * ConnectionCode. processConnectionCode then shows the dialog for that code and, where it applies,
 * an onClose action that exits the application. The companion object keeps the string literals
 * masked in shared tables and unmasks each one the first time it is used.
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
 * The coroutine scope is passed straight to IdeConnectionState; this class only overrides the
 * naming and the state reactions.
 */
internal class CwmConnectionState(cs: CoroutineScope) : IdeConnectionState(cs) {

    /**
     * Evaluated once, when the object is built. It joins a stored prefix to the client id of the
     * session that is current at that moment, and the unknown-code error in processConnectionCode
     * starts with it.
     */
    override val name: String = decrypt(-1907723850 - -15414, 1907723850 - 20990, 86794606824445L.toInt()) +
            ClientSessionsUtil.getCurrentSession(application).clientId.value

    /**
     * Only two kinds get a reaction. A Declined state is converted and handed to set, a Terminated
     * state goes to terminal handling, and every other kind is ignored here.
     */
    override suspend fun handleStateChange(state: ConnectionStateKind) {
        when (state) {
            is ConnectionStateKind.Declined -> set(state.toTerminated())
            is ConnectionStateKind.Terminated -> handleTerminalState(state.exitCode, state.message)
            else -> Unit
        }
    }

    override suspend fun handleTerminalState(exitCode: Int, message: String?) {
        // Dialogs have to run on the EDT, and ModalityState.any() lets this block run even while a
        // modal dialog is open, which the EDT assertion in processConnectionCode relies on.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            val connectionCode = exitCode.toConnectionCode()
            // The onClose passed here exits the application with the original numeric exit code,
            // not with the mapped ConnectionCode.
            processConnectionCode(connectionCode, message) { exitApplication(exitCode) }
        }
    }

    /**
     * When onClose is null, every branch still shows its dialog but nothing is closed afterwards.
     */
    internal fun processConnectionCode(
        connectionCode: ConnectionCode,
        message: String?,
        onClose: (() -> Unit)? = null
    ) {
        // Throws when called off the EDT, so direct callers must switch threads the same way
        // handleTerminalState does.
        ThreadingAssertions.assertEventDispatchThread()

        when (connectionCode) {
            // A successful session, or one that continues in another process, does nothing, so
            // onClose is not run and the application keeps going.
            ConnectionCode.OK,
            ConnectionCode.LAUNCHED_IN_OTHER_PROCESS,
                -> Unit

            // Codes the user brought about skip the dialog and go straight to closing.
            ConnectionCode.USER_CANCELED,
            ConnectionCode.CLIENT_DISCONNECTED,
                -> onClose?.invoke()

            ConnectionCode.TWO_CLIENTS_DIFFERENT_NEW_UI -> {
                // showErrorDialog is modal, so the onClose call below runs only after the user
                // dismisses this dialog.
                Messages.showErrorDialog(
                    PlatformFrontendSplitBundle.message(
                        decrypt(
                            -1837994610 - -(-22416).toChar().code,
                            1837994610 - (-12392).toChar().code,
                            93859758273517L.toInt()
                        )
                    ),
                    PlatformFrontendSplitBundle.message(
                        decrypt(
                            -1837994610 - -(-22421).toChar().code,
                            -1837863540 + -(-3154).toChar().code,
                            93859758273517L.toInt()
                        )
                    )
                )
                onClose?.invoke()
            }

            ConnectionCode.GUEST_LIMIT_REACHED -> {
                // From here on each branch passes onClose into the dialog helper instead of
                // calling it here.
                GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
            }

            ConnectionCode.NO_RETRIES_LEFT_EXIT_CODE -> {
                GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
            }

            ConnectionCode.SESSION_NOT_FOUND -> {
                // A null message throws IllegalArgumentException before any dialog appears, and
                // onClose is then never reached.
                requireNotNull(message) {
                    decrypt(
                        -1837994610 - -(-22422).toChar().code,
                        -1837863540 + -(-36).toChar().code,
                        93859758273517L.toInt()
                    )
                }
                GuestNotifications.showSessionNotFoundDialog(message, onClose = onClose)
            }

            // Both codes share one dialog, and the message may be null here.
            ConnectionCode.CONNECTION_DECLINED, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {
                GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
            }

            ConnectionCode.FREE_SESSION_ENDED -> {
                GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
            }

            ConnectionCode.KICKED_BY_HOST -> {
                GuestNotifications.showKickedByHostDialog(onClose = onClose)
            }

            ConnectionCode.HOST_SESSION_ENDED -> {
                GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
            }

            ConnectionCode.HOST_EXIT -> {
                GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
            }

            ConnectionCode.UNEXPECTED_ERROR, ConnectionCode.CONNECTION_PROBLEM -> {
                // When the state carried no message, a text from CodeWithMeCommonBundle is shown
                // instead.
                GuestNotifications.showCwmErrorDialog(
                    message ?: CodeWithMeCommonBundle.message(
                        decrypt(
                            -1837994610 - -(-22419).toChar().code,
                            1837994610 - (-26235).toChar().code,
                            93859758273517L.toInt()
                        )
                    ),
                    onClose = onClose
                )
            }

            else -> error(
                name + decrypt(
                    -1837994610 - -(-22420).toChar().code,
                    1837994610 - (-17252).toChar().code,
                    93859758273517L.toInt()
                ) + connectionCode
            )
        }
    }

    /**
     * Maps each known decline reason to a ConnectionCode and to the message of a matching
     * UnableToConnectException.Declined. Any other reason throws IllegalStateException. For
     * example, UserDeclined becomes CONNECTION_DECLINED, which after toConnectionCode reaches the
     * shared declined dialog in processConnectionCode.
     */
    private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
        val (code, message) = when (reason) {
            ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to
                    UnableToConnectException.Declined(ConnectionDeclineReason.UserDeclined).userVisibleMessage

            ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to
                    UnableToConnectException.Declined(ConnectionDeclineReason.GuestLimitReached).userVisibleMessage

            ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to
                    UnableToConnectException.Declined(ConnectionDeclineReason.OtherControllerLaunched).userVisibleMessage

            ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to
                    UnableToConnectException.Declined(ConnectionDeclineReason.HostExit).userVisibleMessage

            else -> error(
                decrypt(
                    132773910 - (-15437).toChar().code,
                    132773910 - (-17567).toChar().code,
                    13859726742139L.toInt()
                ) + reason
            )
        }

        // Only the code's numeric value is stored; handleTerminalState turns it back into a
        // ConnectionCode.
        return ConnectionStateKind.Terminated(code.value, message)
    }

    companion object {
        // Per-position masks applied while unpacking the packed string tables.
        private val CHUNK_MASKS = intArrayOf(66, 34, 51, 52, 15, 84, 96)

        // Start offsets for unmasking a string, chosen by its first character.
        private val STRING_KEY_TABLE = intArrayOf(
            219, 117, 191, 230, 50, 246, 88, 231, 10, 169,
            85, 133, 84, 128, 164, 245, 226, 73, 210, 147,
            97, 77, 121, 2, 158, 156, 98, 58, 238, 154,
            222, 172, 21, 228, 152, 204, 223, 60, 15, 31,
            196, 209, 36, 12, 232, 127, 239, 170, 74, 41,
            118, 171, 14, 244, 100, 80, 168, 141, 197, 24,
            234, 101, 114, 32, 83, 220, 106, 19, 102, 78,
            79, 57, 20, 23, 67, 30, 177, 104, 195, 235,
            99, 131, 42, 215, 61, 3, 59, 233, 11, 92,
            89, 132, 43, 62, 213, 225, 179, 162, 176, 145,
            113, 218, 76, 143, 161, 115, 129, 7, 126, 33,
            200, 56, 29, 63, 22, 146, 16, 119, 242, 105,
            248, 46, 183, 186, 110, 27, 155, 38, 247, 66,
            189, 180, 86, 94, 82, 65, 95, 137, 125, 203,
            138, 190, 109, 221, 28, 96, 34, 135, 192, 241,
            207, 139, 52, 54, 159, 122, 148, 224, 6, 69,
            75, 254, 201, 4, 175, 90, 39, 182, 47, 0,
            153, 150, 18, 194, 64, 167, 255, 123, 72, 249,
            120, 187, 151, 206, 227, 9, 178, 165, 37, 250,
            45, 181, 25, 142, 166, 71, 55, 160, 198, 68,
            8, 240, 49, 81, 112, 188, 157, 193, 35, 208,
            70, 252, 216, 1, 108, 140, 144, 26, 93, 211,
            163, 130, 174, 217, 5, 251, 111, 253, 53, 236,
            51, 116, 107, 13, 184, 91, 103, 149, 48, 237,
            87, 17, 212, 40, 124, 243, 185, 44, 214, 136,
            205, 202, 229, 173, 134, 199
        )

        /**
         * Nine slots, filled by the two unpackStrings calls in init.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls(9)
        private val decryptedStrings: Array<String?>

        init {
            // The second call starts at the count returned by the first, so both tables fill
            // consecutive slots. The cache array is created after the masked strings are in place.
            val count = unpackStrings("", 2, 102, encryptedStrings, 0)
            unpackStrings("", 30, 91, encryptedStrings, count)
            decryptedStrings = arrayOfNulls(9)
        }

        // Splits a packed table into length-prefixed chunks, unmasks each chunk and stores it from `start` on.
        private fun unpackStrings(packed: String, firstLength: Int, mask: Int, out: Array<String?>, start: Int): Int {
            // The next free output slot. Its final value is returned so a later call can continue
            // from it.
            var count = start
            var chunkLength = firstLength
            // Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk.
            // Later passes step past the length character. For example, with firstLength 2 the
            // first chunk is characters 0–1, character 2 gives the next length, and the next chunk
            // starts at 3.
            var position = -1
            while (true) {
                position++
                val chars = packed.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // Each character is XORed with the call's mask combined with one of the seven
                    // chunk masks, and the chunk masks repeat every seven characters.
                    chars[index] = (chars[index].code xor (mask xor CHUNK_MASKS[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                out[count++] = String(chars).intern()
                position += chunkLength
                // Stops once the position passes the end, returning the next free slot.
                if (position >= packed.length) return count
                chunkLength = packed[position].code
            }
        }

        // Strings are kept masked and unmasked once, on first use.
        private fun decrypt(slot: Int, key: Int, seed: Int): String {
            // The slot number comes from slot, seed and a fixed constant, keeping the low 16 bits.
            val index = (slot xor seed xor 0xffffe610.toInt()) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The starting offset is looked up by the low byte of the string's first masked
                // character.
                val offset = STRING_KEY_TABLE[chars[0].code and 0xff]
                val mixed = key xor seed
                // The even-position mask is the low byte of key xor seed minus the offset, wrapped
                // into 0..255. For example, 10 − 30 = −20 becomes 236.
                var evenMask = (mixed and 0xff) - offset
                if (evenMask < 0) {
                    evenMask += 256
                }
                // The odd-position mask uses the second byte of key xor seed in the same way.
                var oddMask = ((mixed and 0xffff) ushr 8) - offset
                if (oddMask < 0) {
                    oddMask += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenMask).toChar()
                        // The mask is rotated right by three within eight bits and XORed with the
                        // character just unmasked, so each character depends on the earlier ones
                        // of the same parity. For example, mask 1 rotates to 32.
                        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddMask).toChar()
                        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Cached and interned, so later calls for the same slot return the same instance
                // without unmasking again.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
