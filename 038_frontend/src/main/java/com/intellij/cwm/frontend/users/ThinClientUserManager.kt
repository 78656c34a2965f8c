/*
 * Connects the thin client's user list and following state to a remote UserModel, turning model
 * collections and signals into the base UserManager's registries and turning local follow, jump
 * and request actions into model writes. bindWithModel has to run before any other override, since
 * they all read the lateinit model; it subscribes views and advisors for the service lifetime,
 * then enables the session later on the UI thread. Follow and stop requests fired by this client
 * are wrapped in UserRequestFollowingCookie so the matching advisors skip their own echoes. Log
 * and error texts are kept encoded in the companion and decoded lazily into a cache by index.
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
import com.jetbrains.thinclient.state.ClientState
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {
  /**
   * Set only in bindWithModel; reading it before then throws UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  /**
   * A getter, so the restriction is re-read from the current client state on every access.
   */
  override val cwmActionsAllowed: Boolean
    get() = !ClientState.current.isRestricted()

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // Mirrors the model's connected flag into each connectable user for that entry's lifetime; a
    // user with no properties entry at that moment is skipped and stays unbound.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view

      // Bind `connected` property to the property from model
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    // Each model user is registered under its own lifetime, so removal from the model ends the
    // registration; the name is sanitized first.
    model.users.view(serviceLifetime) { lt, _, user ->
      registerUser(lt, sanitizeUser(user))
    }

    // Each follower id must resolve in model.users, else error throws IllegalStateException; the
    // user is added to followersList for the follower's lifetime.
    model.followers.view(serviceLifetime) { lt, _, userId ->
      val key = 36720275827023L.toInt()
      val user = model.users[userId]
                 ?: error(decodeString(1694604030 - 45536, 1694604030 - 52179, key) + userId +
                          decodeString(1694604030 - 45565, -1694604030 + 46591, key))
      logger.debug {
        decodeString(1694604030 - 45566, 1694604030 - 40328, key) + user.userId.clientIdValue +
        decodeString(1694604030 - 45563, -1694604030 + 43231, key) + user.name
      }
      followersList.addUnique(lt, user)
    }

    // Mirrors the followed id into leadProperty.
    model.follow.advise(serviceLifetime) { userId ->
      val key = 120812678811643L.toInt()
      if (userId == null) {
        // following stopped
        logger.debug { decodeString(456254670 - 5400, -456254670 + 25775, key) }
      }
      else {
        logger.debug { decodeString(456254670 - 5405, -456254670 - 6551, key) + userId }
      }

      val leadProperty = this.leadProperty
      if (userId == null) {
        leadProperty.value = null
      }
      else {
        // An id missing from model.users also leaves the lead null.
        val user = model.users[userId]
        leadProperty.value = user
      }
    }

    // A remote request to follow someone: the user is asked through a notification, and
    // startFollowing runs only from that notification's callback.
    model.followingRequest.advise(serviceLifetime) { request ->
      // Requests fired by this client inside UserRequestFollowingCookie.using are skipped
      if (UserRequestFollowingCookie.isLocalChange()) return@advise

      val key = 73164760592091L.toInt()
      val user = model.users[request.userId]
                 ?: error(decodeString(7339920 - 37117, -7339920 + 37547, key) + request.userId +
                          decodeString(7339920 - 37118, 7339920 - 48254, key))
      logger.debug {
        decodeString(7339920 - 37107, -7339920 + 43865, key) + user.userId.clientIdValue +
        decodeString(7339920 - 37108, 7339920 - 56365, key) + user.name
      }

      UserNotifications.askForFollowOtherUser(project, user, request.force) {
        startFollowing(user)
      }
    }

    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange()) return@advise

      val key = 35374187100738L.toInt()
      // The stop request must target this client's own user, otherwise check throws
      // IllegalStateException.
      check(me.value?.userId == userId) { decodeString(-836488740 + 51243, -836488740 + 30397, key) }

      // Acts only while a lead is set, so a repeated request neither stops twice nor shows a
      // second notification.
      if (lead.value != null) {
        logger.debug { decodeString(-836488740 + 51236, -836488740 + 42825, key) }
        stopFollowing()

        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // Deferred with invokeLater, so the session is enabled on a later UI-thread turn after all
    // subscriptions above exist.
    application.invokeLater { sessionEnabledProperty.set(true) }
  }

  /**
   * Returns a copy whose name has every match of notAllowedNameCharactersRegex removed; id and
   * color bucket are kept.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    return RdUserModel(
      user.userId,
      RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""),
      user.colorBucket,
    )
  }

  override fun jumpTo(user: RdUserModel) {
    logger.debug { decodeString(1051181400 - 15047, 1051181400 - 1888, 65037638584010L.toInt()) + user.userId }
    // Does not navigate itself; it only fires the user id on the model's jumpTo signal.
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // If no entry or more than one entry has this id, singleOrNull gives null and follow is
    // cleared, which the follow advisor treats as stopping.
    val userId = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
    model.follow.value = userId
    // A fresh Property holding lead's value after the write; it does not track later changes.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // Snapshot taken before clearing follow, so recentLead keeps the user that was being followed.
    val previousLead = Property(lead.value)
    model.follow.value = null
    recentLead = previousLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks the fire as local, so this client's own followingRequest advisor returns
    // early instead of prompting.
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
    // Reached through a chain of nullable values; any null link hides the kick action.
    val session = ThinClientUnattendedHostControlHost.getInstance().session.value
      ?.model
      ?.session
      ?.value

    return if (session != null && !isHost(user))
      super.createUserActions(user) + listOf(Separator(), createKickAction(session, user))
    else
      super.createUserActions(user)
  }

  companion object {
    /**
     * A 256-entry table indexed by the low byte of an encoded string's first char; the chosen
     * entry is subtracted from both decoding keys.
     */
    private val SHIFTS = intArrayOf(
      224, 74, 102, 56, 149, 90, 197, 14, 11, 147, 112, 146, 187, 105, 16, 135,
      249, 23, 182, 106, 59, 13, 248, 32, 111, 246, 50, 60, 9, 174, 157, 161,
      46, 66, 53, 227, 169, 136, 164, 193, 233, 88, 203, 188, 254, 73, 211, 27,
      124, 208, 205, 1, 199, 110, 65, 183, 21, 162, 235, 19, 81, 37, 131, 177,
      128, 222, 216, 214, 10, 185, 108, 0, 158, 100, 40, 172, 151, 243, 43, 125,
      41, 156, 210, 207, 232, 54, 22, 94, 225, 230, 99, 255, 206, 20, 67, 121,
      180, 86, 220, 107, 96, 150, 6, 82, 252, 129, 201, 152, 194, 63, 123, 38,
      229, 178, 154, 139, 132, 204, 113, 250, 137, 119, 97, 79, 134, 83, 141, 58,
      179, 219, 93, 226, 145, 163, 15, 241, 76, 3, 200, 191, 181, 159, 7, 35,
      155, 133, 49, 170, 115, 116, 117, 236, 47, 144, 12, 223, 166, 68, 196, 69,
      114, 118, 4, 184, 17, 218, 62, 212, 245, 244, 52, 234, 198, 72, 153, 87,
      57, 122, 25, 190, 165, 195, 202, 168, 239, 36, 30, 103, 64, 34, 24, 61,
      238, 126, 127, 70, 75, 130, 142, 48, 80, 251, 55, 160, 104, 231, 176, 171,
      8, 18, 175, 217, 2, 89, 120, 213, 45, 42, 140, 242, 209, 215, 84, 85,
      192, 138, 143, 247, 26, 44, 92, 228, 33, 95, 98, 221, 253, 29, 148, 109,
      5, 39, 237, 240, 78, 173, 28, 167, 71, 91, 189, 31, 101, 51, 186, 77,
    )

    // Strings are kept encoded and decoded on first use
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Filled per index by decodeString on first request; same size as the encoded array.
     */
    private val decodedStrings = arrayOfNulls<String>(31)

    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    /**
     * Two passes fill the 31 slots; the second starts writing at the index the first returns, with
     * its own first length and key.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(31)
      val count = unpackChunks("", 7, 8, strings, 0)
      unpackChunks("", 8, 2, strings, count)
      return strings
    }

    // Each chunk is preceded by its length, except the first one whose length is given
    private fun unpackChunks(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // Each char is XORed with the pass key combined with chunkKeys, cycled by the char's place
      // in its chunk.
      val chunkKeys = intArrayOf(71, 53, 19, 68, 123, 9, 48)
      var index = start
      var length = firstLength
      var position = -1
      while (true) {
        // Steps over the length char; on the first pass position goes from -1 to 0, so with a
        // first length of 7 the chunk is data[0..7), the next length sits at 7 and the next chunk
        // starts at 8.
        position++
        val chars = data.substring(position, position + length).toCharArray()
        var i = 0
        // A do-while, so each chunk needs at least one char.
        do {
          chars[i] = (chars[i].code xor (key xor chunkKeys[i % 7])).toChar()
          i++
        }
        while (i < chars.size)
        target[index++] = String(chars).intern()
        position += length
        if (position >= data.length) return index
        length = data[position].code
      }
    }

    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // XORs selector with key and a fixed mask and keeps the low 16 bits; the result has to fall
      // in 0..30 or the array access throws.
      val index = (selector xor key xor 0xffffc05e.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        // Even and odd positions use separate keys taken from the low and second bytes of seed xor
        // key minus the shift, wrapped into 0..255: low byte 10 with shift 20 gives -10, then 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key rotates right by 3 within a byte and is XORed with the char just decoded, so
            // each char depends on all earlier chars of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls for this index return the same string without
        // decoding again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
