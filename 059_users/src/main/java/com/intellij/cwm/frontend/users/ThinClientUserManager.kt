/*
 * Keeps the base user manager's state in step with a shared UserModel on the frontend: users,
 * followers, the follow target, connection flags and incoming follow or stop-follow requests.
 * bindWithModel must run first, because every override reads the lateinit model. It subscribes for
 * serviceLifetime, and the subscriptions end with that lifetime. Follow requests sent from here
 * are fired inside UserRequestFollowingCookie.using, so the model's own handlers see isLocalChange
 * and skip them. The companion rebuilds a table of message texts once at class load and decodes
 * each entry on first use into a cache.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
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
   * True only when FrontendProcessInfo.isController() returns false.
   */
  override val cwmActionsAllowed: Boolean
    get() = FrontendProcessInfo.isController().not()

  override fun jumpTo(user: RdUserModel) {
    // Debug text is built only when debug logging is on, since the lambda is lazy.
    logger.debug { decodeString(326233230 + 12137, 326233230 + 15655, 44990108679635L.toInt()) + user.userId }
    model.jumpTo.fire(user.userId)
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // A null at any step of this chain leaves session null, so no kick action is offered.
    val session = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
    // The host user, or any user when there is no session, gets only the base actions; other users
    // also get a separator and a kick action at the end.
    return if (session == null || isHost(user)) {
      super.createUserActions(user)
    }
    else {
      super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
    }
  }

  /**
   * Reading this before bindWithModel throws UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  internal fun bindWithModel(model: UserModel) {
    this.model = model

    // Pipes each connectable user's connected flag from the model for that entry's lifetime; a
    // user with no properties entry when added is skipped and not checked again.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val properties = this.model.userProperties.get(connectableUser.user.userId) ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    // Each user is registered in a sanitized copy under the entry lifetime lt, so it is
    // unregistered when the entry is removed.
    this.model.users.view(serviceLifetime) { lt, id, _user ->
      val user = sanitizeUser(_user)
      registerUser(lt, user)
    }

    // Follower values are user ids that must already be in users; an unknown id throws
    // IllegalStateException through error.
    this.model.followers.view(serviceLifetime) { lt, _, id ->
      val followerModel = this.model.users[id]
                          ?: error(decodeString(-1848349140 - 19444, 1848349140 + 4000, 34121666790422L.toInt()) + id +
                                   decodeString(-1848349140 - 19461, 1848349140 + 8524, 34121666790422L.toInt()))
      logger.debug {
        decodeString(-1848349140 - 19462, 1848349140 + 7835, 34121666790422L.toInt()) + followerModel.userId.clientIdValue +
        decodeString(-1848349140 - 19463, 1848349140 + 15743, 34121666790422L.toInt()) + followerModel.name
      }
      // The follower is tied to lt, so it leaves followersList when its entry ends, and a repeated
      // add is rejected.
      followersList.addUnique(lt, followerModel)
    }

    this.model.follow.advise(serviceLifetime) { id ->
      if (id == null) {
        logger.debug { decodeString(-1640209980 - 15408, -1640209980 - 5487, 114338979120038L.toInt()) }
      }
      else {
        logger.debug { decodeString(-1640209980 - 15409, -1640209980 - 22341, 114338979120038L.toInt()) + id }
      }
      // A null id means not following anyone; a non-null id not found in users also leaves
      // leadProperty null.
      if (id == null) {
        leadProperty.value = null
        return@advise
      }
      leadProperty.value = this.model.users[id]
    }

    this.model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val user = this.model.users[request.userId]
                 ?: error(decodeString(-2131853550 - 51979, 2131853550 + 64711, 6968600007216L.toInt()) + request.userId +
                          decodeString(-2131853550 - 51980, -2131853550 - 57799, 6968600007216L.toInt()))
      logger.debug {
        decodeString(-2131853550 - 51977, 2131853550 + 47037, 6968600007216L.toInt()) + user.userId.clientIdValue +
        decodeString(-2131853550 - 51978, 2131853550 + 48629, 6968600007216L.toInt()) + user.name
      }
      // startFollowing runs only from the callback, once the local user accepts.
      UserNotifications.askForFollowOtherUser(project, user, request.force) {
        startFollowing(user)
      }
    }

    this.model.stopFollowingRequest.advise(serviceLifetime) { id ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      // A stop request must target this client's own user; any other id throws
      // IllegalStateException.
      check(me.value?.userId == id) { decodeString(1912442370 + 46823, 1912442370 + 34210, 281085371091L.toInt()) }

      // Does nothing if nobody is being followed.
      if (lead.value != null) {
        logger.debug { decodeString(1912442370 + 46828, -1912442370 - 38388, 281085371091L.toInt()) }
        stopFollowing()

        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    this.model.followingRetarget.advise(serviceLifetime) { retargetFollowing ->
      UserNotifications.showFollowingRetargetNotification(project, retargetFollowing.fromUser, retargetFollowing.toUser)
    }

    // Deferred onto the application event queue, so the session is marked enabled only after all
    // subscriptions above exist.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  /**
   * Only the name is changed: each match of the regex is removed, and userId and colorBucket are
   * kept.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel =
    RdUserModel(user.userId, RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""), user.colorBucket)

  override fun startFollowing(user: RdUserModel) {
    // singleOrNull gives null when zero or several entries match, and that clears the follow
    // target.
    val userIdEntry = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
    model.follow.value = userIdEntry

    setRecentLead(Property(lead.value))
  }

  override fun stopFollowing() {
    // The snapshot is taken before follow is cleared, so it still holds the lead from before the
    // change.
    val recentLead = Property(lead.value)
    model.follow.value = null

    setRecentLead(recentLead)
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks the event as local, so the followingRequest handler of this same model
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
    // Returns null for an id that is not in users.
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties.get(user.userId)
  }

  companion object {
    /**
     * Indexed by position i % 7, so the pattern repeats every seven characters.
     */
    private val STRING_CHUNK_MASK = intArrayOf(100, 73, 112, 89, 50, 45, 93)

    /**
     * Indexed by the low byte of an entry's first character, so it has exactly 256 entries.
     */
    private val STRING_KEY_PERMUTATION = intArrayOf(
      35, 223, 84, 0, 215, 105, 60, 138, 124, 166,
      214, 10, 239, 158, 88, 118, 147, 120, 129, 61,
      240, 236, 216, 79, 220, 219, 225, 29, 101, 70,
      7, 86, 113, 193, 80, 34, 123, 226, 176, 148,
      56, 130, 149, 172, 213, 107, 82, 112, 199, 251,
      24, 192, 64, 179, 1, 140, 51, 145, 121, 222,
      194, 229, 116, 49, 156, 46, 161, 173, 17, 247,
      6, 97, 14, 131, 111, 65, 8, 136, 23, 95,
      245, 201, 152, 210, 108, 237, 81, 2, 122, 196,
      211, 218, 146, 128, 160, 50, 125, 9, 174, 217,
      62, 244, 159, 168, 103, 73, 157, 43, 169, 71,
      20, 87, 155, 18, 186, 234, 250, 27, 5, 198,
      76, 175, 47, 212, 74, 190, 40, 180, 205, 33,
      91, 12, 127, 183, 26, 94, 53, 185, 11, 195,
      171, 238, 224, 181, 207, 228, 44, 191, 30, 135,
      188, 15, 117, 66, 187, 221, 38, 69, 150, 39,
      167, 36, 254, 115, 242, 89, 72, 32, 45, 42,
      134, 208, 52, 249, 137, 37, 109, 57, 154, 58,
      67, 68, 4, 110, 106, 151, 3, 165, 252, 203,
      164, 139, 13, 170, 141, 243, 63, 21, 204, 253,
      232, 85, 184, 41, 246, 102, 197, 182, 28, 163,
      142, 59, 54, 98, 77, 16, 143, 255, 93, 241,
      90, 25, 153, 132, 99, 75, 235, 96, 231, 114,
      126, 230, 178, 177, 200, 104, 92, 189, 133, 227,
      22, 209, 19, 162, 83, 100, 119, 48, 78, 248,
      31, 206, 233, 55, 202, 144
    )

    /**
     * Built during companion initialization, so STRING_CHUNK_MASK must stay declared above this
     * line or decodeStringTable would read it uninitialized.
     */
    private val encodedStrings: Array<String?> = decodeStringTable()

    /**
     * One cache slot per table entry; both arrays hold 31.
     */
    private val decodedStrings = arrayOfNulls<String>(31)

    private val logger: Logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Each blob holds chunks; the first chunk length is fixed, every following chunk is preceded by its length
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(31)
      var count = 0
      // Each triple gives a blob, its first chunk length and its key; count runs across both
      // blobs, so all chunks together must fit in 31 slots.
      for ((blob, firstLength, key) in listOf(Triple("", 7, 10), Triple("", 8, 22))) {
        var length = firstLength
        var position = 0
        while (true) {
          val chars = blob.substring(position, position + length).toCharArray()
          for (i in chars.indices) {
            // Each character is XORed with the key and a mask value picked by position; for
            // example, i = 8 uses STRING_CHUNK_MASK[1].
            chars[i] = (chars[i].code xor (key xor STRING_CHUNK_MASK[i % 7])).toChar()
          }
          table[count++] = String(chars).intern()
          val lengthPosition = position + length
          // A blob ends when no length character follows the last chunk; otherwise that
          // character's code is the next chunk's length.
          if (lengthPosition >= blob.length) break
          length = blob[lengthPosition].code
          position = lengthPosition + 1
        }
      }
      return table
    }

    // Strings are stored encoded and decoded on first use
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is derived from index and key, cut to 16 bits, and must fall in 0..30 or the
      // array access throws.
      val slot = (index xor key xor 0x2621) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The offset is looked up from the first character, which is itself decoded as well.
      val offset = STRING_KEY_PERMUTATION[chars[0].code and 0xff]
      val mixed = seed xor key
      // Kotlin's mod keeps the result in 0..255 even when the subtraction goes negative, unlike %.
      var evenKey = ((mixed and 0xff) - offset).mod(256)
      var oddKey = (((mixed and 0xffff) ushr 8) - offset).mod(256)
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The next key is the current one rotated right by 3 within 8 bits, XORed with the
          // decoded character; for example, 1 rotates to 32. Because of this feedback, characters
          // must be decoded in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Cached, so later calls with the same slot skip decoding and return the same interned
      // String.
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
