/*
 * Connects the base user manager to a reactive user model on the client side. bindWithModel must
 * run first, since every override reads the lateinit model it sets. It subscribes to the model's
 * users, followers, follow target and following requests, and mirrors them into the inherited
 * registrations, followers list and lead. Requests this client starts itself are wrapped in
 * UserRequestFollowingCookie, so its own handlers skip them. Log and error texts come from the
 * companion's cached string decoder.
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
import com.jetbrains.thinclient.restrictions.ThinClientActionRestrictions
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {
    companion object {
        // Per-position xor pattern used when unpacking the encoded string table
        private val chunkXorPattern = intArrayOf(73, 26, 45, 17, 73, 46, 4)

        // Offset table selected by the first character of an encoded string
        private val keyOffsetTable = intArrayOf(
            180, 46, 178, 48, 206, 5, 109, 133, 92, 193,
            181, 144, 83, 200, 161, 179, 95, 162, 89, 169,
            136, 121, 217, 66, 20, 113, 88, 191, 98, 186,
            249, 156, 224, 124, 192, 30, 243, 94, 147, 87,
            105, 62, 240, 222, 53, 57, 238, 63, 232, 97,
            100, 134, 93, 168, 166, 71, 170, 216, 196, 140,
            227, 157, 165, 10, 151, 239, 241, 143, 214, 171,
            90, 172, 146, 164, 208, 195, 24, 56, 37, 160,
            2, 50, 226, 99, 201, 158, 47, 75, 59, 43,
            34, 126, 248, 17, 79, 112, 40, 210, 52, 102,
            26, 218, 78, 245, 247, 0, 33, 123, 235, 130,
            219, 45, 115, 252, 107, 207, 167, 225, 60, 189,
            25, 120, 253, 9, 233, 149, 221, 128, 119, 254,
            131, 91, 152, 19, 27, 70, 202, 184, 142, 213,
            174, 215, 117, 104, 138, 135, 58, 159, 244, 77,
            250, 209, 18, 150, 148, 55, 182, 127, 116, 246,
            132, 230, 38, 11, 8, 183, 197, 137, 86, 205,
            125, 41, 73, 251, 13, 14, 36, 118, 31, 129,
            108, 194, 237, 85, 141, 122, 80, 211, 173, 212,
            39, 228, 84, 69, 67, 51, 23, 65, 187, 72,
            6, 68, 229, 220, 82, 74, 76, 204, 54, 236,
            154, 29, 101, 185, 64, 203, 155, 255, 35, 44,
            242, 163, 81, 106, 32, 111, 177, 1, 3, 49,
            15, 96, 223, 231, 7, 153, 42, 28, 103, 110,
            4, 199, 190, 145, 22, 61, 188, 16, 198, 175,
            12, 139, 176, 21, 234, 114
        )

        /**
         * Built once when the companion initialises, and holds 31 slots that are filled in order
         * by loadEncodedStrings.
         */
        private val encodedStrings: Array<String?> = loadEncodedStrings()
        /**
         * Runs parallel to encodedStrings: decodeString fills a slot the first time it is used and
         * returns the cached value after that.
         */
        private val decodedStrings = arrayOfNulls<String>(31)

        private val logger = logger<ThinClientUserManager>()

        /**
         * The second call starts writing at the count returned by the first, so both blocks land
         * back to back in one array and the order of the calls matters.
         */
        private fun loadEncodedStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(31)
            val count = unpackStrings("", 7, 18, strings, 0)
            unpackStrings("", 8, 118, strings, count)
            return strings
        }

        // Splits a packed block into length-prefixed chunks and unmasks each chunk
        private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            // position starts at -1 so that the first increment reaches 0. With firstLength 7 the
            // first chunk covers characters 0 to 6, then position is 7, the character at 7 gives
            // the next length, and the increment on the next pass skips that length character.
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                val chars = packed.substring(position, position + length).toCharArray()
                var i = 0
                do {
                    // Each character is xored with key combined with the pattern entry at i % 7,
                    // so the mask repeats every seven characters of a chunk.
                    chars[i] = (chars[i].code xor (key xor chunkXorPattern[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                target[count++] = String(chars).intern()
                position += length
                // Returns the next free index, which the caller uses as the start for the
                // following block.
                if (position >= packed.length) return count
                length = packed[position].code
            }
        }

        // Lazily decodes the string at the slot selected by slotSeed and salt, caching the result
        private fun decodeString(slotSeed: Int, keySeed: Int, salt: Int): String {
            // Only the low 16 bits are kept, and the result must fall below 31 to index both
            // arrays.
            val slot = (slotSeed xor salt xor 0x707d) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The table has 256 entries, so any low byte of the first character selects a
                // valid offset.
                val offset = keyOffsetTable[chars[0].code and 0xff]
                val mixed = keySeed xor salt
                // The even key comes from the low byte of keySeed xor salt and the odd key from
                // the next byte, each less the offset and wrapped into 0 to 255. For example, 10
                // minus 20 gives -10, which becomes 246.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) oddKey += 256
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each character its key rotates right by 3 within eight bits and is
                        // xored with the decoded character, so every character depends on the
                        // earlier ones in the same even or odd stream and decoding must run from
                        // index 0.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }

    /**
     * Assigned only in bindWithModel; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: UserModel

    /**
     * Actions are allowed unless the thin-client restrictions report that they are restricted.
     */
    override val cwmActionsAllowed : Boolean get() = !ThinClientActionRestrictions.instance.actionsRestricted()

    internal fun bindWithModel(model: UserModel) {
        this.model = model
        // For each connectable user, the model's connected flag feeds that user's connected
        // property for the entry's lifetime; a user with no properties entry at that moment is
        // skipped.
        connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
            val userProperties = this.model.userProperties[connectableUser.user.userId] ?: return@view

            userProperties.connected.flowInto(connectableUserLt, connectableUser.connected)
        }
        // Each user is registered as a sanitised copy for as long as its entry stays in the model.
        this.model.users.view(serviceLifetime) { lt, _, rdUserModel ->
            registerUser(lt, rdUserModel.sanitizeUser())
        }
        // Follower ids must resolve in users, otherwise error throws. addUnique keeps the follower
        // in followersList only for the entry's lifetime.
        this.model.followers.view(serviceLifetime) { lt, _, userId ->
            val follower = this.model.users[userId]
                ?: error(decodeString(924730876, -924721878, 89048481674638L.toInt()) + userId +
                    decodeString(924730851, 924722347, 89048481674638L.toInt()))
            if (logger.isDebugEnabled) {
                logger.debug(decodeString(924730850, -924713106, 89048481674638L.toInt()) + follower.userId.clientIdValue +
                    decodeString(924730849, 924722473, 89048481674638L.toInt()) + follower.name)
            }
            followersList.addUnique(lt, follower)
        }
        // A null id clears the lead. Otherwise the lead is looked up in users, which gives null
        // for an unknown id.
        this.model.follow.advise(serviceLifetime) { userId ->
            if (userId == null) {
                if (logger.isDebugEnabled) {
                    logger.debug(decodeString(1066921753, 1066919283, 54993828159351L.toInt()))
                }
            } else if (logger.isDebugEnabled) {
                logger.debug(decodeString(1066921758, -1066912842, 54993828159351L.toInt()) + userId)
            }
            leadProperty.value = if (userId == null) null else this.model.users[userId]
        }

        // Requests this client fires through requestFollowing run inside the cookie, so the echo
        // is ignored here and only requests from others ask the user, who starts following on
        // acceptance.
        this.model.followingRequest.advise(serviceLifetime) { request ->
            if (UserRequestFollowingCookie.isLocalChange) return@advise

            val user = this.model.users[request.userId]
            checkNotNull(user) {
                decodeString(959619463, 959622313, 95963413926380L.toInt()) + request.userId +
                    decodeString(959619462, 959624643, 95963413926380L.toInt())
            }
            if (logger.isDebugEnabled) {
                logger.debug(decodeString(959619465, -959621596, 95963413926380L.toInt()) + user.userId.clientIdValue +
                    decodeString(959619464, -959634665, 95963413926380L.toInt()) + user.name)
            }
            UserNotifications.askForFollowOtherUser(project, user, request.force) { startFollowing(user) }
        }

        // A stop request must target this client's own user, and it has an effect only while a
        // lead is set.
        this.model.stopFollowingRequest.advise(serviceLifetime) { userId ->
            if (UserRequestFollowingCookie.isLocalChange) return@advise
            check(me.value?.userId == userId) { decodeString(847937098, 847932914, 86162186833452L.toInt()) }

            if (lead.value != null) {
                if (logger.isDebugEnabled) {
                    logger.debug(decodeString(847937101, -847921658, 86162186833452L.toInt()))
                }
                stopFollowing()
                GuestNotifications.showFollowingStoppedNotification(project)
            }
        }

        this.model.followingRetarget.advise(serviceLifetime) { retarget ->
            UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
        }

        // Deferred with invokeLater, so the session is marked enabled only after all the
        // subscriptions above are in place.
        application.invokeLater {
            sessionEnabledProperty.set(true)
        }
    }

    // Strips characters that are not allowed in user names
    private fun RdUserModel.sanitizeUser(): RdUserModel {
        // Matching characters are removed rather than replaced; the id and colour bucket are kept.
        return RdUserModel(userId, name.replace(RdConstants.notAllowedNameCharactersRegex, ""), colorBucket)
    }

    override fun jumpTo(user: RdUserModel) {
        if (logger.isDebugEnabled) {
            logger.debug(decodeString(-629070775, 629062102, 81234382378033L.toInt()) + user.userId)
        }
        model.jumpTo.fire(user.userId)
    }

    override fun startFollowing(user: RdUserModel) {
        // Finds the map key whose user has the same userId. singleOrNull returns null when there
        // is no match or more than one, and in that case follow is cleared.
        val userId: RdUserId? = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
        model.follow.value = userId
        // Keeps a snapshot of the current lead in a new Property.
        recentLead = Property(lead.value)
    }

    override fun stopFollowing() {
        // The snapshot is taken before follow is set to null, so it holds the lead from before the
        // change.
        val previousLead = Property(lead.value)
        model.follow.value = null
        recentLead = previousLead
    }

    override fun requestFollowing(user: RdUserModel, force: Boolean) {
        // The cookie marks the request as local, so the followingRequest handler in bindWithModel
        // skips it.
        UserRequestFollowingCookie.using {
            model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
        }
    }

    override fun requestStopFollowing(user: RdUserModel) {
        UserRequestFollowingCookie.using {
            model.stopFollowingRequest.fire(user.userId)
        }
    }

    override fun getUserById(id: RdUserId): RdUserModel? {
        return model.users[id]
    }

    override fun getUserProperties(user: RdUserModel): RdUserProperties? {
        return model.userProperties[user.userId]
    }

    override fun createUserActions(user: RdUserModel): List<AnAction> {
        // A kick action is offered only when an unattended-host control session with a live
        // session model exists and the user is not the host; otherwise only the base actions are
        // returned.
        val session = ThinClientUnattendedHostControlHost.getInstance()
            .session
            .value
            ?.model
            ?.session
            ?.value
            ?.takeIf { !isHost(user) }
            ?: return super.createUserActions(user)
        // The kick action follows a separator, placed after the base actions.
        return super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
    }
}
