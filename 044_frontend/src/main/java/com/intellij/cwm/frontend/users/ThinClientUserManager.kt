/*
 * Connects a protocol user model to the shared user manager base class and keeps the two in step.
 * bindWithModel must run first, because it stores the model that every override reads. It then
 * subscribes to the model: users are registered with cleaned names, connection flags and followers
 * are mirrored, and follow, stop and retarget events update the lead or show notifications.
 * Requests sent from this client are marked with UserRequestFollowingCookie, so the matching
 * incoming handlers ignore them. Log and error texts come from a companion table that is unpacked
 * once and decoded lazily per slot.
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
import com.jetbrains.thinclient.restrictions.ActionRestrictions
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

/**
 * Client-side user manager whose follow state lives in the model's follow property rather than in
 * local fields.
 */
internal class ThinClientUserManager(project: Project) : UserManager(project) {
  companion object {
    // Per-position masks used when unpacking the packed string table
    private val CHUNK_MASKS = intArrayOf(14, 113, 89, 31, 18, 64, 36)

    // Substitution table selected by the first character of an encrypted string
    private val SUBSTITUTION = intArrayOf(
      119, 197, 59, 23, 178, 110, 40, 0, 158, 129, 200, 211, 185, 171, 143, 226,
      98, 71, 47, 222, 246, 19, 220, 29, 33, 130, 90, 223, 217, 104, 245, 53,
      36, 253, 162, 228, 147, 79, 210, 215, 213, 135, 21, 69, 56, 73, 76, 14,
      231, 150, 12, 131, 248, 180, 240, 138, 89, 41, 126, 117, 50, 46, 64, 3,
      229, 84, 26, 224, 96, 109, 196, 2, 112, 81, 55, 173, 115, 136, 74, 88,
      225, 188, 184, 204, 32, 42, 179, 190, 198, 183, 164, 174, 255, 38, 202, 75,
      62, 145, 34, 16, 37, 170, 24, 169, 168, 250, 11, 78, 159, 57, 166, 101,
      243, 43, 137, 77, 92, 10, 152, 146, 235, 108, 48, 107, 186, 194, 175, 176,
      148, 70, 67, 91, 234, 195, 219, 177, 134, 172, 100, 144, 127, 160, 44, 239,
      17, 28, 216, 132, 116, 236, 1, 244, 72, 156, 7, 221, 80, 8, 13, 35,
      114, 154, 51, 61, 252, 155, 124, 52, 193, 199, 18, 30, 203, 140, 247, 9,
      128, 165, 22, 31, 122, 15, 153, 230, 151, 201, 106, 65, 249, 93, 60, 205,
      68, 45, 83, 125, 209, 141, 191, 97, 121, 139, 66, 105, 142, 206, 85, 187,
      251, 63, 232, 4, 94, 207, 133, 82, 102, 113, 6, 5, 163, 157, 182, 208,
      227, 241, 39, 238, 99, 212, 161, 254, 20, 120, 103, 118, 95, 189, 233, 27,
      192, 123, 167, 25, 86, 242, 58, 181, 111, 54, 214, 49, 237, 149, 218, 87,
    )

    /**
     * Built once when the companion initialises; decryptString reads its slots by index.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Per-slot cache of decoded text, sized to match encryptedStrings, so each slot is decoded at
     * most once.
     */
    private val decryptedStrings = arrayOfNulls<String>(31)

    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    /**
     * The second blob writes from the count returned by the first, so the two fill consecutive
     * slots of the same array.
     */
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(31)
      val count = unpackBlob("", 7, 90, result, 0)
      unpackBlob("", 8, 64, result, count)
      return result
    }

    // A blob is a sequence of chunks; each chunk after the first is preceded by a char holding its length
    private fun unpackBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      // Returned at the end, this is the next free slot, which lets a second call continue where
      // this one stopped.
      var count = start
      var chunkLength = firstLength
      // Starts at -1 so the increment at the top of the loop gives 0 for the first chunk, which
      // has no length prefix.
      var offset = -1
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask index restarts at zero for every chunk, so position 0 of each chunk uses
          // CHUNK_MASKS[0] combined with key.
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
          index++
        }
        while (index < chars.size)
        // Interned so that equal texts share one instance.
        out[count++] = String(chars).intern()
        offset += chunkLength
        // With firstLength 7, the first chunk spans offsets 0..6, the length char sits at 7, and
        // the next loop increments past it to start at 8.
        if (offset >= blob.length) return count
        chunkLength = blob[offset].code
      }
    }

    private fun decryptString(indexKey: Int, charKey: Int, seed: Int): String {
      // The result, masked to 16 bits, must fall within the 31 slots, or the array access below
      // throws.
      val slot = (indexKey xor seed xor 0x5a1b) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first char selects a value from SUBSTITUTION; it is subtracted from
        // both key bytes below.
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = charKey xor seed
        var evenKey = (mixed and 0xff) - shift
        // Wraps a negative difference back into 0..255, for example -5 becomes 251.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate keys from the low and high bytes of mixed, so the
        // two interleaved streams evolve independently.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3, so 0x01 becomes 0x20, then XORs in the char just
            // decoded; each even char depends on the previous even one.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  /**
   * Code With Me actions are offered only while no action restriction is active.
   */
  override val cwmActionsAllowed get() = !ActionRestrictions.instance.isRestricted()
  /**
   * Set only by bindWithModel; any override called earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel
    // Each connectable user's connected flag follows the model's value for that user's lifetime;
    // users without an entry in userProperties are skipped.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }
    // The base class receives a cleaned copy, not the model instance itself.
    model.users.view(serviceLifetime) { userLifetime, _, user: RdUserModel ->
      registerUser(userLifetime, sanitizeUser(user))
    }
    // A follower id missing from users raises an error; otherwise the user is added once and tied
    // to followersLifetime, so the entry goes when the id leaves followers.
    model.followers.view(serviceLifetime) { followersLifetime, _, userId: RdUserId ->
      val user = model.users[userId]
                 ?: error(decryptString(-1893961500 + -(-18631).toChar().code, -1893961500 + -(-10782).toChar().code, 85777192838079L.toInt()) +
                          userId +
                          decryptString(-1893961500 + -(-18640).toChar().code, -1893961500 + -(-30474).toChar().code, 85777192838079L.toInt()))
      logger.debug {
        decryptString(-1893961500 + -(-18641).toChar().code, -1893961500 + -(-10065).toChar().code, 85777192838079L.toInt()) +
        user.userId.clientIdValue +
        decryptString(-1893961500 + -(-18642).toChar().code, 1893961500 + (-14019).toChar().code, 85777192838079L.toInt()) +
        user.name
      }
      followersList.addUnique(followersLifetime, user)
    }
    // Every change to follow, including null for not following, is copied into leadProperty as the
    // matching user or null.
    model.follow.advise(serviceLifetime) { userId ->
      if (userId == null) {
        logger.debug { decryptString(-207090600 - -32252, -207090600 - -(-31419).toChar().code, 39144124895324L.toInt()) }
      }
      else {
        logger.debug { decryptString(-207090600 - -32251, 207090600 - (-23197).toChar().code, 39144124895324L.toInt()) + userId }
      }
      leadProperty.value = userId?.let { model.users[it] }
    }
    // Requests this client fired itself run inside the cookie scope and are ignored here, so the
    // sender is not asked to follow itself.
    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val user = model.users[request.userId]
                 ?: error(decryptString(1231926930 + 8653, -1231926930 - -11837, 55329000620626L.toInt()) +
                          request.userId +
                          decryptString(1231926930 + 8652, -1231926930 - 3922, 55329000620626L.toInt()))
      logger.debug {
        decryptString(1231926930 + 8639, -1231926930 - -6344, 55329000620626L.toInt()) +
        user.userId.clientIdValue +
        decryptString(1231926930 + 8638, -1231926930 - -8671, 55329000620626L.toInt()) +
        user.name
      }
      // startFollowing runs only from the callback passed to the notification, not directly here.
      UserNotifications.askForFollowOtherUser(project, user, request.force) {
        startFollowing(user)
      }
    }
    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      // A stop request addressed to another user fails with IllegalStateException instead of
      // stopping this client.
      check(me.value?.userId == userId) {
        decryptString(-1504945740 - -(-32758).toChar().code, 1504945740 - (-26037).toChar().code, 119651988964286L.toInt())
      }
      // Does nothing when not following anyone, so no notification appears.
      if (lead.value != null) {
        logger.debug {
          decryptString(-1504945740 - -(-32763).toChar().code, -1504945740 - -(-26581).toChar().code, 119651988964286L.toInt())
        }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }
    model.followingRetarget.advise(serviceLifetime) { request ->
      UserNotifications.showFollowingRetargetNotification(project, request.fromUser, request.toUser)
    }
    // Deferred to the application's event queue, so the session counts as enabled only after this
    // call returns.
    application.invokeLater { sessionEnabledProperty.set(true) }
  }

  /**
   * Only the name changes; characters matching the disallowed regex are removed, and id and
   * colorBucket are kept.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel = RdUserModel(
    user.userId,
    user.name.replace(RdConstants.notAllowedNameCharactersRegex, ""),
    user.colorBucket,
  )

  override fun jumpTo(user: RdUserModel) {
    logger.debug { decryptString(1436002920 - 25380, -1436002920 - -31495, 19534947229018L.toInt()) + user.userId }
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // singleOrNull gives null when no entry matches or more than one does, and writing null to
    // follow stops following.
    val targetUserId = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
    model.follow.value = targetUserId
    // recentLead becomes a new Property holding the value lead has immediately after the write.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // The snapshot is taken before follow is cleared, so recentLead keeps the user just left.
    val view = Property(lead.value)
    model.follow.value = null
    recentLead = view
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie scope marks this request as local for the followingRequest handler.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    // The cookie scope marks this request as local for the stopFollowingRequest handler.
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
    val current = ThinClientUnattendedHostControlHost.getInstance().session.value
      ?.model?.session?.value

    // A separator and kick action are appended only while an unattended-host session exists and
    // the target is not the host.
    if (current != null && !user.isHost) {
      return super.createUserActions(user) + listOf(Separator(), current.createKickAction(user))
    }
    return super.createUserActions(user)
  }
}
