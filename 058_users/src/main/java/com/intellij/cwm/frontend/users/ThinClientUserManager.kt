/*
 * Connects the thin-client user list to a shared reactive UserModel, mirroring its users,
 * followers, lead and connection state into the UserManager base, and turning its request signals
 * into notifications and follow or stop actions. bindWithModel must run before any other member
 * that reads model, since the lateinit field is set only there. Outgoing follow and stop requests
 * are fired inside UserRequestFollowingCookie.using, and the matching incoming handlers return
 * early while isLocalChange is set. Log and error texts are built by decodeString from the
 * companion's packed pool and cached after first use.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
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
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {
    /**
     * Set only by bindWithModel; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: UserModel

    /**
     * Re-evaluated on every read, not cached.
     */
    val cwmActionsAllowed: Boolean
        get() = FrontendProcessInfo.isController()

    /**
     * Every subscription here lives for serviceLifetime; sessionEnabledProperty is set last and
     * deferred through invokeLater, so it flips only after this binding has returned.
     */
    internal fun bindWithModel(userModel: UserModel) {
        this.model = userModel

        connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
            val properties = model.userProperties[connectableUser.user.userId] ?: return@view
            properties.connected.flowInto(connectableUserLt, connectableUser.connected)
        }

        // Each entry is registered for its own view lifetime, so removing it from model.users ends
        // the registration; the stored copy is the sanitized one.
        model.users.view(serviceLifetime) { lt, _, rdUserModel ->
            registerUser(lt, sanitizeUser(rdUserModel))
        }

        model.followers.view(serviceLifetime) { lt, _, userId ->
            val model = model.users[userId]
                        ?: error(decodeString(353219042, 353234437, 17776516424179L.toInt()) + userId +
                                 decodeString(353219069, -353234911, 17776516424179L.toInt()))
            logger.debug {
                val clientId = model.userId.clientIdValue
                decodeString(353219068, 353210310, 17776516424179L.toInt()) + clientId +
                decodeString(353219071, 353223454, 17776516424179L.toInt()) + model.name
            }
            // Tied to lt, so the follower leaves followersList when its entry is removed.
            followersList.addUnique(lt, model)
        }

        model.follow.advise(serviceLifetime) { userId ->
            if (userId == null) {
                logger.debug { decodeString(247702295, 247721339, 124742782448410L.toInt()) }
            }
            else {
                logger.debug { decodeString(247702288, -247714417, 124742782448410L.toInt()) + userId }
            }
            // Both a null id and an id absent from users leave the lead empty.
            leadProperty.value = if (userId != null) model.users[userId] else null
        }

        model.followingRequest.advise(serviceLifetime) { request ->
            if (UserRequestFollowingCookie.isLocalChange) return@advise
            val model = model.users[request.userId]
                        ?: error(decodeString(-1971171509, -1971176159, 57464338620227L.toInt()) + request.userId +
                                 decodeString(-1971171510, 1971168253, 57464338620227L.toInt()))
            logger.debug {
                decodeString(-1971171515, 1971189021, 57464338620227L.toInt()) + model.userId.clientIdValue +
                decodeString(-1971171516, 1971163633, 57464338620227L.toInt()) + model.name
            }
            // Following starts only from the notification's callback, not on receipt.
            UserNotifications.askForFollowOtherUser(project, model, request.force) {
                startFollowing(model)
            }
        }

        model.stopFollowingRequest.advise(serviceLifetime) { userId ->
            if (UserRequestFollowingCookie.isLocalChange) return@advise
            val myId = me.value?.userId
            val guestId = userId
            // Throws IllegalStateException when the request targets another user, or when me is
            // still null.
            check(myId == guestId) { decodeString(1025984158, -1025978406, 7128619718299L.toInt()) }
            // With no current lead the request is ignored and no notification is shown.
            if (lead.value != null) {
                logger.debug { decodeString(1025984153, -1025973718, 7128619718299L.toInt()) }
                stopFollowing()
                GuestNotifications.showFollowingStoppedNotification(project)
            }
        }

        // Only shows a notification; lead and follow state are not changed here.
        model.followingRetarget.advise(serviceLifetime) { retarget ->
            UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
        }

        application.invokeLater { sessionEnabledProperty.set(true) }
    }

    private fun sanitizeUser(user: RdUserModel): RdUserModel {
        val userId = user.userId
        // Every regex match is deleted, so a name made only of such characters becomes empty; id
        // and color bucket are copied unchanged.
        val userName = user.name.replace(RdConstants.notAllowedNameCharactersRegex, "")
        val colorBucket = user.colorBucket
        return RdUserModel(userId, userName, colorBucket)
    }


    override fun jumpTo(user: RdUserModel) {
        logger.debug { decodeString(246886564, 246875766, 123969689149631L.toInt()) + user.userId }
        model.jumpTo.fire(user.userId)
    }

    fun startFollowing(user: RdUserModel) {
        // Looks up the map key whose user matches by userId; if none matches, follow is set to
        // null, which clears following.
        model.follow.value = model.users.entries.firstOrNull { it.value.userId == user.userId }?.key
        // lead is read after follow is written, unlike stopFollowing, which captures it before
        // clearing.
        recentLead = Property(lead.value)
    }

    fun stopFollowing() {
        // Captured before follow is cleared, so recentLead keeps the user that was being followed.
        val lead = Property(lead.value)
        model.follow.value = null
        recentLead = lead
    }


    fun requestFollowing(user: RdUserModel, force: Boolean) {
        // Fired inside the cookie so this side's own followingRequest handler skips it.
        UserRequestFollowingCookie.using {
            model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
        }
    }

    fun requestStopFollowing(user: RdUserModel) {
        UserRequestFollowingCookie.using {
            model.stopFollowingRequest.fire(user.userId)
        }
    }

    /**
     * Null for an id not in model.users.
     */
    fun getUserById(id: RdUserId): RdUserModel? = model.users[id]

    override fun getUserProperties(user: RdUserModel): RdUserProperties? = model.userProperties[user.userId]

    /**
     * The kick action is appended only when an unattended-host control session exists and the user
     * is not the host; e.g. a guest during such a session gets the base actions, a Separator and
     * the kick action, while every other case returns the base list alone.
     */
    override fun createUserActions(user: RdUserModel): List<AnAction> {
        val unattendedHostControlHost = ThinClientUnattendedHostControlHost.getInstance()

        val model = unattendedHostControlHost.session.value?.model
                    ?: return super.createUserActions(user)
        val controlSession = model.session?.value ?: return super.createUserActions(user)
        if (user.isHost) return super.createUserActions(user)

        val kickAction = createKickAction(controlSession, user)

        return super.createUserActions(user) + listOf(Separator(), kickAction)
    }

    companion object {
        // packed string pool; entries are decoded on first use by decodeString
        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * Lazy cache indexed like encodedStrings; both hold 31 slots.
         */
        private val decodedStrings = arrayOfNulls<String>(31)
        private val logger = logger<ThinClientUserManager>()

        /**
         * 256 entries, indexed by the low byte of an encoded string's first character to adjust
         * both starting keys.
         */
        private val keyShifts = intArrayOf(
            194, 196, 6, 43, 60, 226, 251, 193, 139, 70,
            87, 24, 149, 58, 161, 220, 15, 215, 192, 234,
            151, 3, 143, 162, 123, 216, 217, 241, 8, 21,
            4, 65, 95, 127, 76, 85, 37, 33, 212, 181,
            230, 79, 150, 100, 154, 213, 210, 190, 71, 113,
            182, 1, 90, 191, 86, 125, 112, 209, 178, 232,
            68, 69, 35, 11, 186, 98, 198, 247, 253, 175,
            5, 106, 63, 40, 52, 82, 159, 111, 42, 119,
            54, 105, 23, 59, 132, 53, 237, 50, 170, 203,
            242, 195, 0, 165, 26, 185, 166, 12, 137, 91,
            189, 110, 81, 208, 44, 235, 88, 62, 229, 115,
            243, 28, 83, 200, 205, 56, 233, 66, 201, 146,
            46, 32, 89, 72, 41, 211, 145, 169, 168, 130,
            228, 102, 183, 121, 197, 250, 104, 158, 19, 22,
            147, 167, 25, 227, 55, 45, 77, 207, 223, 136,
            246, 236, 138, 131, 51, 206, 109, 238, 187, 188,
            93, 249, 255, 2, 252, 49, 179, 239, 140, 30,
            248, 219, 103, 94, 36, 75, 156, 177, 114, 135,
            184, 214, 18, 122, 222, 7, 176, 133, 67, 39,
            144, 199, 120, 107, 202, 240, 101, 73, 96, 116,
            99, 204, 84, 221, 74, 57, 16, 20, 153, 160,
            174, 64, 48, 173, 14, 124, 141, 117, 31, 61,
            225, 108, 38, 163, 172, 17, 80, 245, 97, 231,
            218, 155, 244, 129, 78, 171, 126, 254, 9, 152,
            118, 34, 180, 92, 164, 148, 128, 224, 134, 47,
            13, 142, 157, 29, 10, 27
        )

        /**
         * Each segment is a run of chunks: the first has the given length, each later one is
         * preceded by a character whose code gives its length, and every chunk becomes one pool
         * entry in order.
         */
        private fun unpackStrings(): Array<String?> {
            val pool = arrayOfNulls<String>(31)
            val mask = intArrayOf(15, 6, 73, 66, 109, 110, 41)
            var count = 0
            // two packed segments: data, xor key, length of the first chunk;
            // every further chunk is preceded by its length
            for ((data, key, firstLength) in listOf(Triple("", 40, 7), Triple("", 61, 8))) {
                var chunkLength = firstLength
                var pos = 0
                while (true) {
                    val chars = data.substring(pos, pos + chunkLength).toCharArray()
                    for (j in chars.indices) {
                        // Character j is XORed with the segment key combined with mask[j % 7], so
                        // the mask repeats every seven characters.
                        chars[j] = (chars[j].code xor (key xor mask[j % 7])).toChar()
                    }
                    pool[count++] = String(chars).intern()
                    pos += chunkLength
                    // Stops once the read position reaches or passes the end of the segment's
                    // data.
                    if (pos >= data.length) break
                    chunkLength = data[pos].code
                    pos++
                }
            }
            return pool
        }

        private fun decodeString(id: Int, seed: Int, salt: Int): String {
            // Only the low 16 bits of id xor salt xor the constant select the slot; a decoded
            // result is cached and returned directly on later calls.
            val index = (id xor salt xor 0xffffd01e.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }
            // Throws NullPointerException if the selected pool slot was never filled.
            val chars = encodedStrings[index]!!.toCharArray()
            val shift = keyShifts[chars[0].code and 0xff]
            val mixed = seed xor salt
            // Both keys come from seed xor salt minus the shift, wrapped into 0..255; e.g. low 16
            // bits 0x1234 with shift 0x40 give evenKey 0x34 - 0x40 = -12 -> 244 and oddKey 0x12 -
            // 0x40 = -46 -> 210.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            // even and odd positions use separate rolling keys
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // After each use the key is rotated right by three bits within a byte and
                    // XORed with the character just decoded, so every character depends on the
                    // earlier decoded ones of the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                }
                else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Interned so repeated decodes of the same text share one instance.
            val decoded = String(chars).intern()
            decodedStrings[index] = decoded
            return decoded
        }
    }
}
