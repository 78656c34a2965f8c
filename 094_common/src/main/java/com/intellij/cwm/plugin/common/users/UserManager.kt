/*
 * Keeps the reactive roster of users in a shared session: the local user, the other users, the
 * current lead and the followers. registerUser sends each incoming model either to the me property
 * or to the users list, and both are bound to the caller's lifetime. The init block derives
 * hasGuests and connectableUsers from that list. Subclasses supply jumping, following and user
 * lookup, while the shared helpers combine lead and followers to detect full sync. Debug messages
 * and the action name come from a string table that is decoded lazily and cached per slot.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.control.following.CodeWithMeEditorMarkService
import com.intellij.cwm.plugin.common.toolbar.createFollowAction
import com.intellij.cwm.plugin.common.toolbar.createFullSyncAction
import com.intellij.cwm.plugin.common.toolbar.createJumpToAction
import com.intellij.cwm.plugin.common.toolbar.createStopFollowingAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.setValue

/**
 * Subscriptions made in init are bound to serviceLifetime, so they stop when the service is
 * disposed.
 */
abstract class UserManager(val project: Project) : LifetimedService() {
    /**
     * Holds every registered user except the local one, because registerUser sends isMe users to
     * meProperty instead.
     */
    private val usersList = ViewableList<RdUserModel>()
    /**
     * Mirrors usersList one to one through flowInto, wrapping each user with a connected flag that
     * starts as true.
     */
    private val myConnectableUsersList = ViewableList<ConnectableUser>()
    private val meProperty = Property<RdUserModel?>(null)

    /**
     * Protected so that subclasses can update following state, while outside code only sees the
     * read-only views below.
     */
    protected val followersList = ViewableList<RdUserModel>()
    protected val leadProperty = Property<RdUserModel?>(null)
    protected val sessionEnabledProperty = Property(false)

    val users: IViewableList<RdUserModel> = usersList
    val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList
    val me: IPropertyView<RdUserModel?> = meProperty
    val followers: IViewableList<RdUserModel> = followersList
    val lead: IPropertyView<RdUserModel?> = leadProperty
    /**
     * Declared as a var, so the whole view can be replaced; hasRecentLead reads whatever view it
     * currently holds.
     */
    var recentLead: IPropertyView<RdUserModel?> = Property(null)
    val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty

    private val hasGuestsProperty = Property(false)
    val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

    open val cwmActionsAllowed: Boolean = true

    companion object {
        private val logger = Logger.getInstance(UserManager::class.java)

        /**
         * Fails with serviceNotFoundError instead of returning null when the project has no
         * registered service.
         */
        fun getInstance(project: Project): UserManager {
            return project.getService(UserManager::class.java)
                ?: throw serviceNotFoundError(project, UserManager::class.java)
        }

        // Strings of this class are kept packed and encoded; they are unpacked once and decoded on first use.
        private val PACKED_STRING_KEYS = intArrayOf(110, 6, 37, 125, 64, 113, 93)

        /**
         * Has 256 entries, so any low byte of a packed string's first char selects a valid entry.
         */
        private val STRING_KEY_TABLE = intArrayOf(
            255, 242, 129, 241, 232, 138, 247, 77, 183, 90,
            184, 135, 131, 200, 234, 219, 97, 225, 187, 13,
            181, 74, 67, 27, 216, 61, 141, 83, 15, 178,
            114, 24, 133, 101, 188, 89, 102, 75, 243, 14,
            215, 21, 85, 136, 4, 107, 31, 32, 182, 146,
            39, 72, 84, 227, 214, 130, 125, 71, 121, 56,
            201, 159, 79, 12, 78, 223, 94, 2, 177, 218,
            156, 60, 65, 47, 152, 230, 36, 104, 38, 88,
            100, 229, 48, 3, 190, 86, 224, 161, 251, 124,
            62, 43, 185, 193, 150, 37, 116, 30, 249, 226,
            63, 212, 179, 236, 57, 151, 76, 126, 119, 221,
            19, 0, 53, 11, 149, 87, 240, 222, 40, 50,
            206, 98, 17, 42, 205, 28, 158, 66, 250, 147,
            176, 174, 34, 171, 238, 194, 117, 198, 160, 237,
            191, 170, 51, 5, 134, 153, 54, 165, 22, 202,
            8, 1, 105, 122, 68, 6, 137, 95, 204, 26,
            166, 169, 20, 173, 228, 25, 110, 49, 210, 113,
            235, 192, 115, 209, 108, 82, 70, 109, 91, 231,
            167, 186, 145, 139, 64, 143, 9, 252, 58, 80,
            155, 163, 154, 180, 144, 123, 253, 41, 248, 45,
            203, 16, 59, 106, 55, 208, 189, 195, 211, 18,
            197, 162, 120, 52, 10, 148, 73, 239, 207, 33,
            118, 112, 7, 233, 164, 244, 172, 196, 44, 35,
            213, 199, 157, 168, 99, 81, 96, 29, 93, 69,
            103, 175, 127, 142, 132, 23, 254, 217, 245, 140,
            128, 220, 111, 246, 46, 92)

        /**
         * Filled once when the companion initializes; decodedStrings caches results under the same
         * slot indexes.
         */
        private val packedStrings: Array<String?> = unpackStrings()
        private val decodedStrings = arrayOfNulls<String>(15)

        private fun unpackStrings(): Array<String?> {
            val result = arrayOfNulls<String>(15)
            // The count returned by the first segment is the offset for the second, so both
            // segments fill consecutive slots of one array.
            val count = unpackSegment("", 7, 98, result, 0)
            unpackSegment("", 2, 45, result, count)
            return result
        }

        // Each chunk is preceded by a char holding its length; the first chunk has a fixed length.
        private fun unpackSegment(packed: String, firstLength: Int, seed: Int, out: Array<String?>, offset: Int): Int {
            var count = offset
            var start = 0
            var length = firstLength
            while (true) {
                val chars = packed.substring(start, start + length).toCharArray()
                for (i in chars.indices) {
                    // The key cycles over PACKED_STRING_KEYS by position within the chunk,
                    // restarting at 0 for every chunk.
                    chars[i] = (chars[i].code xor (seed xor PACKED_STRING_KEYS[i % 7])).toChar()
                }
                out[count++] = String(chars).intern()
                start += length
                if (start >= packed.length) return count
                // The char that follows a chunk is read as the next length and skipped by the
                // increment.
                length = packed[start].code
                start++
            }
        }

        private fun decodeString(id: Int, key: Int, salt: Int): String {
            // Taking only the low 16 bits keeps the slot non-negative even when the inputs are
            // negative.
            val slot = (id xor salt xor 0x4d5e) and 0xffff
            decodedStrings[slot]?.let { return it }
            val chars = packedStrings[slot]!!.toCharArray()
            // The same shift is subtracted from both keys, wrapping modulo 256.
            val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
            val mixedKey = key xor salt
            var evenKey = (mixedKey and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            // Even and odd positions use separate keys. After each char, its key is rotated right
            // by 3 within 8 bits and XORed with the decoded char. For example, a key of 9 rotates
            // to 33 before that XOR.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            decodedStrings[slot] = decoded
            return decoded
        }
    }

    init {
        // Recomputed on every list change; a user counts as a guest only when it is neither the
        // owner nor the local user.
        usersList.advise(serviceLifetime) {
            hasGuestsProperty.value = usersList.any { user -> !user.isOwner() && !user.isMe() }
        }
        usersList.flowInto(serviceLifetime, myConnectableUsersList) { ConnectableUser(it, Property(true)) }
        // The first change event only fetches the editor mark service, which makes it exist once
        // users appear. Headless runs skip this.
        if (!ApplicationManager.getApplication().isHeadlessEnvironment) usersList.adviseOnce(serviceLifetime) { CodeWithMeEditorMarkService.getInstance(project) }
    }

    protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
        if (user.isMe()) {
            // The isDebugEnabled guard means the message strings are only decoded and concatenated
            // when debug logging is on.
            if (logger.isDebugEnabled) logger.debug(decodeString(-103893260, 103889722, -103875671) + user.userId.clientIdValue + decodeString(-103893261, -103894071, -103875671) + user.name)
            meProperty.setValue(lifetime, user)
        } else {
            if (logger.isDebugEnabled) logger.debug(decodeString(-103893262, 103897773, -103875671) + user.userId.clientIdValue + decodeString(-103893263, 103890038, -103875671) + user.name)
            // Uses addUnique bound to the registration lifetime, not a plain add.
            usersList.addUnique(lifetime, user)
        }
    }

    /**
     * Takes a snapshot copy first, so the result does not change with later list edits.
     */
    fun getConnectedUsers(): List<RdUserModel> = myConnectableUsersList.toList().filter { it.connected.value }.map { it.user }

    fun stopFollowingOrSync() {
        // When the lead also follows us, we first ask it to stop following; then local following
        // always stops.
        lead.value?.let { if (isFullSyncWith(it)) requestStopFollowing(it) }
        stopFollowing()
    }

    abstract fun jumpTo(user: RdUserModel)
    abstract fun startFollowing(user: RdUserModel)
    abstract fun stopFollowing()
    abstract fun requestFollowing(user: RdUserModel, force: Boolean)
    abstract fun requestStopFollowing(user: RdUserModel)

    /**
     * Stops following first, then force-requests each user in users. That list never contains the
     * local user.
     */
    fun requestOtherToFollow() {
        stopFollowing()
        users.forEach { requestFollowing(it, true) }
    }

    abstract fun getUserById(id: RdUserId): RdUserModel?
    abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

    fun isFullSyncWith(user: RdUserModel): Boolean {
        // True only when following is mutual: the user is the current lead and is also among the
        // followers.
        return lead.value == user && followers.contains(user)
    }

    /**
     * Returns jump, follow, stop following and full sync actions in that order; subclasses may
     * override this.
     */
    open fun createUserActions(user: RdUserModel): List<AnAction> {
        return listOf(
            this.createJumpToAction(user),
            this.createFollowAction(user),
            this.createStopFollowingAction(user),
            this.createFullSyncAction(user))
    }

    /**
     * Matches by clientIdValue, not by model equality, so another model instance for the same
     * client still counts. Returns false when there is no recent lead.
     */
    fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
        val lead = recentLead.value ?: return false
        return users.any { it.userId.clientIdValue == lead.userId.clientIdValue }
    }

    fun getCWMActionName(): String {
        // A missing local user is treated as not the host.
        val isHost = me.value?.let { it.isHost() } ?: false
        return if (isHost) decodeString(1815389741, -1815389874, 1815407481) else decodeString(1815389740, 1815404479, 1815407481)
    }

}
