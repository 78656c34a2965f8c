/*
 * Keeps the thin client's view of session users and following state in step with a shared
 * UserModel. After bindWithModel, reactive views mirror the model's users, followers and
 * connectable users' connection flags into the base UserManager collections. Advised signals for
 * follow, following requests, stop requests and retargeting update leadProperty or show
 * notifications. Public methods write back into the model. requestFollowing and
 * requestStopFollowing fire inside UserRequestFollowingCookie.using, and the matching handlers
 * return early while isLocalChange is set. Debug and error messages come from an encoded string
 * table that is decoded on demand and cached.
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

/**
 * Binds the shared UserManager behaviour to a UserModel, which must be supplied through
 * bindWithModel before any other member touches model.
 */
class ThinClientUserManager(project: Project) : UserManager(project) {
  companion object {
    // Per-position XOR key of the packed string table
    private val SEGMENT_KEY = intArrayOf(35, 18, 93, 56, 114, 19, 66)

    // Substitution table selecting the start offset of each encrypted string
    private val TABLE = intArrayOf(
      140,
      78,
      219,
      208,
      154,
      32,
      143,
      161,
      30,
      29,
      165,
      124,
      34,
      83,
      169,
      69,
      122,
      138,
      173,
      126,
      149,
      57,
      127,
      202,
      111,
      227,
      112,
      232,
      131,
      121,
      133,
      241,
      146,
      130,
      128,
      209,
      214,
      204,
      90,
      132,
      60,
      82,
      117,
      113,
      84,
      178,
      164,
      224,
      135,
      91,
      170,
      10,
      180,
      15,
      171,
      96,
      116,
      137,
      85,
      119,
      218,
      59,
      77,
      104,
      61,
      175,
      183,
      179,
      142,
      25,
      66,
      195,
      22,
      1,
      93,
      199,
      67,
      79,
      182,
      58,
      0,
      9,
      136,
      64,
      118,
      254,
      103,
      75,
      147,
      73,
      196,
      236,
      211,
      87,
      205,
      185,
      186,
      216,
      102,
      97,
      255,
      110,
      159,
      237,
      198,
      187,
      191,
      251,
      28,
      242,
      152,
      31,
      115,
      55,
      151,
      65,
      35,
      101,
      13,
      226,
      109,
      144,
      184,
      40,
      41,
      12,
      163,
      243,
      200,
      17,
      172,
      81,
      160,
      80,
      20,
      225,
      253,
      207,
      114,
      240,
      42,
      72,
      230,
      197,
      250,
      201,
      76,
      2,
      235,
      155,
      157,
      8,
      51,
      215,
      92,
      86,
      125,
      239,
      221,
      252,
      174,
      45,
      71,
      217,
      56,
      231,
      23,
      36,
      98,
      95,
      162,
      245,
      210,
      47,
      222,
      39,
      134,
      37,
      139,
      247,
      238,
      234,
      129,
      89,
      120,
      38,
      141,
      11,
      176,
      108,
      3,
      158,
      48,
      177,
      21,
      94,
      189,
      106,
      145,
      148,
      233,
      63,
      62,
      190,
      212,
      49,
      181,
      50,
      44,
      68,
      46,
      24,
      100,
      16,
      14,
      99,
      192,
      70,
      229,
      249,
      123,
      18,
      107,
      246,
      150,
      213,
      248,
      4,
      168,
      228,
      203,
      27,
      19,
      166,
      88,
      52,
      193,
      74,
      194,
      153,
      156,
      206,
      167,
      5,
      53,
      33,
      105,
      43,
      244,
      220,
      188,
      6,
      7,
      26,
      54,
      223
    )

    /**
     * Filled once when the companion initializes; decryptString reads the entry and never writes
     * it.
     */
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Cache of decoded strings with the same 31 slots as encryptedStrings, so each entry is
     * decoded at most once.
     */
    private val decryptedStrings = arrayOfNulls<String?>(31)
    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Unpacks the two length-prefixed blobs into the table of still-encrypted strings
    private fun loadEncryptedStrings(): Array<String?> {
      // Both blobs share one 31-slot array; the second call continues at the index the first one
      // returned.
      val strings = arrayOfNulls<String?>(31)
      val count = unpackSegments("", 7, 92, strings, 0)
      unpackSegments("", 8, 96, strings, count)
      return strings
    }

    // Each segment is followed by a char holding the length of the next one
    private fun unpackSegments(blob: String, firstLength: Int, mask: Int, target: Array<String?>, startIndex: Int): Int {
      // Segments are stored in order; index is the next free slot in target, and the updated value
      // is returned so a later call can append.
      var index = startIndex
      var length = firstLength
      var position = 0
      while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        var j = 0
        do {
          // The key changes with position: with mask 92 and SEGMENT_KEY[0] = 35, char 0 is XORed
          // with 92 xor 35 = 127, and char 7 uses the same key again.
          chars[j] = (chars[j].code xor (mask xor SEGMENT_KEY[j % 7])).toChar()
          j++
        } while (j < chars.size)
        target[index++] = String(chars).intern()
        position += length
        // Stops when a segment ends exactly at or past the blob end; otherwise the next char is
        // read as the following segment's length and skipped.
        if (position >= blob.length) return index
        length = blob[position].code
        position++
      }
    }

    // Decrypts and caches one entry of the string table; even and odd chars use separate rolling keys
    private fun decryptString(key: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of key xor salt xor the constant are kept; the result must fall in
      // 0..30 to address the table.
      val index = (key xor salt xor 0xffffe0bb.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first encrypted char picks a TABLE value that is subtracted from both
      // starting keys.
      val offset = TABLE[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Starting keys come from the low and second bytes of seed xor salt; a negative difference
      // wraps into 0..255, e.g. low byte 10 with offset 140 gives -130 + 256 = 126.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each char, its key is rotated right by 3 within a byte and mixed with the
          // decoded char, so each key depends on earlier output of the same parity; key 1 rotates
          // to 32 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val intern = String(chars).intern()
      decryptedStrings[index] = intern
      return intern
    }
  }

  /**
   * Reading this before bindWithModel has run throws UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  /**
   * Every subscription is scoped to serviceLifetime, and each per-item lt ends when that item
   * leaves its collection.
   */
  internal fun bindWithModel(userModel: UserModel) {
    model = userModel

    // A connectable user with no entry in userProperties at the moment it appears is skipped and
    // not bound again later.
    connectableUsers.view(serviceLifetime) { lt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(lt, connectableUser.connected)
    }

    // Users are registered as sanitized copies, so local names may differ from the names held in
    // the model.
    model.users.view(serviceLifetime) { lt, _, user ->
      lt.registerUser(user.sanitizeUser())
    }

    // A follower id missing from model.users fails with error; the follower is added to
    // followersList with the item's lifetime.
    model.followers.view(serviceLifetime) { lt, _, userId ->
      val salt = 44670727575651L.toInt()
      val user = model.users[userId]
                 ?: error(decryptString(1227274455, 1227268261, salt) + userId + decryptString(1227274440, -1227290227, salt))
      logger.debug {
        decryptString(1227274441, -1227280924, salt) + user.userId.clientIdValue +
        decryptString(1227274442, -1227278967, salt) + user.name
      }
      followersList.addUnique(lt, user)
    }

    model.follow.advise(serviceLifetime) { host ->
      val salt = 140188422541955L.toInt()
      // A null host means following ended; an id not found in model.users also leaves leadProperty
      // null.
      if (host == null) {
        logger.debug { decryptString(-689999317, 689999702, salt) }
      } else {
        logger.debug { decryptString(-689999316, -690027923, salt) + host }
      }
      if (host == null) {
        leadProperty.value = null
      } else {
        leadProperty.value = model.users[host]
      }
    }

    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val salt = 41684610764790L.toInt()
      val user = model.users[request.userId]
                 ?: error(decryptString(-1953157285, 1953149589, salt) + request.userId + decryptString(-1953157286, 1953137165, salt))
      logger.debug {
        decryptString(-1953157291, 1953162400, salt) + user.userId.clientIdValue +
        decryptString(-1953157292, 1953148724, salt) + user.name
      }

      // The user is asked first, with request.force passed along; startFollowing runs only from
      // the accept callback.
      UserNotifications.askForFollowOtherUser(project, user, request.force) {
        startFollowing(user)
      }
    }

    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val salt = 662950039988L.toInt()
      // A stop request addressed to any user other than me fails with error.
      if (me.value?.userId != userId) {
        error(decryptString(-1525075692, -1525086821, salt))
      }
      // If nothing is being followed, the request has no effect and shows no notification.
      if (lead.value != null) {
        logger.debug { decryptString(-1525075693, 1525078540, salt) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // sessionEnabledProperty is switched on later through invokeLater, so it runs after this
    // method returns.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  private fun RdUserModel.sanitizeUser(): RdUserModel {
    // Only the name changes: every match of the disallowed-character regex is removed, while
    // userId and colorBucket are kept.
    return RdUserModel(userId, name.replace(RdConstants.notAllowedNameCharactersRegex, ""), colorBucket)
  }


  override fun jumpTo(user: RdUserModel) {
    logger.debug { decryptString(-361644088, -361627786, 7130007363446L.toInt()) + user.userId }
    // Sends only the id; the model handles the jump.
    model.jumpTo.fire(user.userId)
  }

  fun startFollowing(user: RdUserModel) {
    // Looks up the model key whose user has a matching userId; if none matches, null is written
    // and following is cleared.
    val userId = model.users.entries.find { it.value.userId == user.userId }?.key
    model.follow.value = userId
    // Captures lead after the write, while stopFollowing captures it before clearing follow.
    recentLead = Property(lead.value)
  }

  fun stopFollowing() {
    val oldLead = Property(lead.value)
    model.follow.value = null
    recentLead = oldLead
  }

  fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie makes the followingRequest handler skip this fire on the local side.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  fun getUserById(id: RdUserId): RdUserModel? {
    // Returns null for an id that is not in the model.
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val remoteControlSession = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
    // Without an active remote-control session, or for the host, the base actions are returned
    // unchanged.
    if (remoteControlSession == null || user.isHost()) return super.createUserActions(user)

    val actions = super.createUserActions(user)
    // A separator and a kick action are appended after the base actions.
    return actions + listOf(
      Separator(),
      createKickAction(remoteControlSession, user)
    )
  }

  fun getCwmActionsAllowed() : Boolean {
    // True unless this frontend process is the controller.
    return !FrontendProcessInfo.isController()
  }
}
