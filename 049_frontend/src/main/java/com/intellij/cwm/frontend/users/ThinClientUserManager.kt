/*
 * Mirrors a shared UserModel into the inherited UserManager state and sends local follow actions
 * back to it. Once bindWithModel runs, it copies the model's users, followers, connected flags and
 * followed id into registered users, followersList, connectable users and leadProperty, and it
 * reacts to follow requests from the other side with prompts or notifications. bindWithModel must
 * run before any member that reads model. Requests sent from this side are wrapped in
 * UserRequestFollowingCookie.using, so this instance's own handlers see isLocalChange and skip
 * them. Text for errors and debug messages comes from a string table in the companion, decoded on
 * first use and cached by index.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.state.ThinClientState
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

/**
 * Updates state of [UserManager] according to [UserModel].
 */
class ThinClientUserManager(project: Project) : UserManager(project) {
    /**
     * Assigned only in bindWithModel; being lateinit, any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: UserModel

    /**
     * Read from ThinClientState on every access, so a change in the restriction shows up without
     * rebinding.
     */
    val cwmActionsAllowed: Boolean get() = !ThinClientState.instance.isCwmActionsRestricted()

    internal fun bindWithModel(userModel: UserModel) {
        model = userModel

        // Each connectable user's connected flag follows the model's per-user property until that
        // entry's lifetime ends; if the model has no properties for the user, the safe call does
        // nothing and the flag keeps its value.
        connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
            model.userProperties[connectableUser.user.userId]?.connected?.flowInto(
                connectableUserLt,
                connectableUser.connected
            )
        }

        // Each model user is registered under its entry's lifetime, with its name passed through
        // sanitizeUser first.
        model.users.view(serviceLifetime) { lt, _, user ->
            registerUser(lt, sanitizeUser(user))
        }

        // A follower id must already be a key in model.users, otherwise error throws
        // IllegalStateException; addUnique ties the follower to the lifetime of this followers
        // entry.
        model.followers.view(serviceLifetime) { lt, _, followerId ->
            val key = 13100487046982L.toInt()
            val follower = model.users[followerId]
                ?: error(decryptString(-836773142, 836783041, key) + followerId + decryptString(-836773131, -836766102, key))
            // The isDebugEnabled check keeps the entries from being decoded and the message from
            // being built while debug logging is off.
            if (logger.isDebugEnabled)
                logger.debug(decryptString(-836773132, 836779286, key) + follower.userId.clientIdValue +
                    decryptString(-836773129, -836771492, key) + follower.name)
            followersList.addUnique(lt, follower)
        }

        // follow carries the followed user's id or null; lead becomes the matching user, or null
        // when the id is null or has no entry in users.
        model.follow.advise(serviceLifetime) { userId ->
            val key = 83639022805978L.toInt()
            if (userId == null) {
                if (logger.isDebugEnabled)
                    logger.debug(decryptString(1170329194, 1170322295, key))
            } else {
                if (logger.isDebugEnabled)
                    logger.debug(decryptString(1170329197, -1170309186, key) + userId)
            }
            leadProperty.value = userId?.let { model.users[it] }
        }

        // A request from the other side makes the local user a prompt, and accepting it calls
        // startFollowing; an id missing from users throws before any prompt.
        model.followingRequest.advise(serviceLifetime) { request ->
            if (UserRequestFollowingCookie.isLocalChange) return@advise

            val key = 79243867449504L.toInt()
            val user = model.users[request.userId]
                ?: error(decryptString(-1720826603, -1720838698, key) + request.userId + decryptString(-1720826604, -1720840715, key))
            if (logger.isDebugEnabled)
                logger.debug(decryptString(-1720826597, -1720814619, key) + user.userId.clientIdValue +
                    decryptString(-1720826598, 1720831708, key) + user.name)
            UserNotifications.askForFollowOtherUser(project, user, request.force) { startFollowing(user) }
        }

        model.stopFollowingRequest.advise(serviceLifetime) { userId ->
            if (UserRequestFollowingCookie.isLocalChange) return@advise

            val key = 57912672656691L.toInt()
            // A stop request for any user other than the local one throws; when it is for the
            // local user, following stops and a notification appears only if someone is being led.
            if (me.value?.userId != userId) {
                error(decryptString(666349707, -666355643, key))
            }

            if (lead.value != null) {
                if (logger.isDebugEnabled) logger.debug(decryptString(666349708, -666357254, key))
                stopFollowing()
                GuestNotifications.showFollowingStoppedNotification(project)
            }
        }

        model.followingRetarget.advise(serviceLifetime) { retarget ->
            UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
        }

        // invokeLater enables the session on a later pass of the event queue, after all the
        // subscriptions above are in place.
        application.invokeLater { sessionEnabledProperty.set(true) }
    }

    /**
     * Returns a new model with the same userId and colorBucket and every match of
     * notAllowedNameCharactersRegex removed from the name.
     */
    private fun sanitizeUser(user: RdUserModel): RdUserModel = RdUserModel(
        user.userId,
        RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""),
        user.colorBucket
    )

    override fun jumpTo(user: RdUserModel) {
        if (logger.isDebugEnabled)
            logger.debug(decryptString(1180190615, -1180193974, 44275637676593L.toInt()) + user.userId)
        // Only sends the id over the model; the jump happens wherever jumpTo is handled.
        model.jumpTo.fire(user.userId)
    }

    fun startFollowing(user: RdUserModel) {
        // Finds the key of the one users entry with this userId; with no match, or more than one,
        // id is null and writing it clears follow.
        val id = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key

        model.follow.value = id
        // recentLead is taken after follow is written, whereas stopFollowing takes it before
        // clearing.
        recentLead = Property(lead.value)
    }

    fun stopFollowing() {
        // Taken before follow is cleared, so recentLead keeps the user who was being followed.
        val recentLead = Property(lead.value)

        model.follow.value = null

        this.recentLead = recentLead
    }

    fun requestFollowing(user: RdUserModel, force: Boolean) {
        // The cookie marks this fire as local, so the followingRequest handler in bindWithModel
        // returns early instead of prompting this user.
        UserRequestFollowingCookie.using {
            model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
        }
    }

    fun requestStopFollowing(user: RdUserModel) {
        // Same cookie as requestFollowing, so the local stopFollowingRequest handler ignores this
        // fire.
        UserRequestFollowingCookie.using {
            model.stopFollowingRequest.fire(user.userId)
        }
    }

    // ================= Model access ================= //

    fun getUserById(id: RdUserId): RdUserModel? = model.users[id]

    /**
     * Null when the model has no properties entry for the user's id.
     */
    override fun getUserProperties(user: RdUserModel): RdUserProperties? =
        model.userProperties[user.userId]

    override fun createUserActions(user: RdUserModel): List<AnAction> {
        val session = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value

        return when {
            // The kick action and its separator are added only when an unattended-host session
            // exists and the user is not the host.
            session == null || user.isHost() -> super.createUserActions(user)
            else ->
                super.createUserActions(user) + listOf(
                    Separator(),
                    createKickAction(session, user)
                )
        }
    }

    companion object {
        /**
         * XOR masks for unpackStrings, picked by a character's position within its entry (j % 7).
         */
        private val segmentMasks = intArrayOf(94, 14, 39, 97, 31, 123, 109)

        // Per-string key, chosen by the first encoded char.
        private val charKeys = intArrayOf(
            178, 218, 46, 175, 145, 182, 5, 131, 181, 136, 33, 195, 0, 230, 77, 215,
            93, 60, 162, 224, 95, 153, 30, 241, 6, 201, 161, 185, 10, 19, 96, 214,
            115, 42, 52, 167, 210, 177, 135, 8, 253, 49, 3, 250, 87, 122, 228, 57,
            248, 43, 139, 98, 31, 83, 71, 132, 2, 104, 198, 212, 29, 114, 158, 137,
            84, 28, 45, 243, 80, 124, 20, 203, 232, 1, 62, 53, 216, 252, 221, 223,
            231, 78, 112, 234, 27, 61, 140, 75, 107, 14, 188, 164, 18, 106, 37, 125,
            227, 237, 229, 144, 148, 39, 38, 85, 150, 82, 160, 217, 76, 72, 15, 233,
            206, 192, 16, 174, 171, 163, 142, 154, 118, 166, 58, 79, 25, 105, 90, 24,
            41, 147, 219, 21, 129, 113, 193, 91, 249, 126, 245, 108, 69, 168, 159, 183,
            64, 47, 199, 103, 255, 74, 111, 23, 204, 4, 133, 65, 110, 119, 68, 51,
            156, 40, 155, 89, 141, 32, 205, 127, 143, 179, 34, 116, 151, 238, 86, 187,
            63, 7, 247, 239, 235, 222, 254, 128, 170, 109, 36, 169, 55, 220, 97, 22,
            26, 73, 102, 251, 50, 134, 48, 149, 202, 120, 94, 56, 184, 11, 12, 172,
            225, 173, 197, 92, 123, 59, 211, 81, 100, 189, 246, 88, 196, 242, 70, 191,
            236, 152, 176, 9, 99, 165, 190, 200, 180, 66, 13, 157, 240, 138, 194, 244,
            130, 209, 121, 17, 35, 67, 146, 101, 117, 207, 44, 54, 186, 213, 208, 226
        )

        /**
         * Raw table entries built when the companion is initialized; decryptedStrings caches
         * decoded entries by the same index, 31 slots each.
         */
        private val encryptedStrings: Array<String?> = unpackStrings()
        private val decryptedStrings = arrayOfNulls<String>(31)

        private val logger = logger<ThinClientUserManager>()

        // The string table is stored as two packed segments, each with its own key;
        // every entry after the first one of a segment is prefixed by its length.
        private fun unpackStrings(): Array<String?> {
            // There are 31 slots, so a 32nd entry would throw ArrayIndexOutOfBoundsException. Each
            // Triple gives packed text, length of its first entry and its key.
            val strings = arrayOfNulls<String>(31)
            var count = 0
            for ((packed, firstLength, segmentKey) in listOf(Triple("", 7, 127), Triple("", 8, 66))) {
                var offset = 0
                var length = firstLength
                while (true) {
                    val chars = packed.substring(offset, offset + length).toCharArray()
                    for (j in chars.indices) {
                        // The mask restarts at each entry: position 8 uses segmentMasks[1] = 14,
                        // so with segment key 127 the char is XORed with 127 xor 14 = 113.
                        chars[j] = (chars[j].code xor (segmentKey xor segmentMasks[j % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    offset += length
                    if (offset >= packed.length) break
                    // The char after an entry is read as the next entry's length, and the offset
                    // moves past it; the loop ends once offset reaches the packed length.
                    length = packed[offset].code
                    offset++
                }
            }
            return strings
        }

        // Decodes a table entry once and caches it.
        private fun decryptString(selector: Int, seed: Int, key: Int): String {
            // The index is the low 16 bits of selector xor key xor the constant, so each call
            // site's selector names one entry.
            val index = (selector xor key xor 0xffffada3L.toInt()) and 0xffff
            decryptedStrings[index]?.let { return it }

            val chars = encryptedStrings[index]!!.toCharArray()
            // The base comes from charKeys at the first char's low byte; charKeys has 256 entries,
            // so every byte has a base.
            val base = charKeys[chars[0].code and 0xff]
            val mixed = seed xor key
            // The even-position key is the low byte of seed xor key minus base, wrapped into
            // 0..255; for example, 10 minus a base of 30 gives 236. The odd-position key uses the
            // second byte the same way.
            var evenKey = (mixed and 0xff) - base
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - base
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // Since the key is under 256, the shift-or is a 3-bit right rotation of its
                    // byte; the decoded char is then folded in, so each char's key depends on
                    // every earlier char of the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Interned and cached, so later calls with the same index return at the check above
            // without decoding again.
            decryptedStrings[index] = String(chars).intern()
            return decryptedStrings[index]!!
        }
    }
}
