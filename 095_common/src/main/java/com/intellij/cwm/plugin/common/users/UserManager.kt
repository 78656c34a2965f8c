/*
 * Tracks the participants of a shared project session as reactive lists and properties, and serves
 * as the per-project base service for following and syncing with them. registerUser sends the
 * local user to `me` and everyone else to the user list, each scoped to a caller-supplied
 * lifetime. Subscriptions made in init derive `hasGuests` and a parallel list of connectable
 * wrappers from that user list. Subclasses supply the following transport, and stopFollowingOrSync
 * and requestOtherToFollow combine those calls in a fixed order. Log and action texts come from a
 * packed string table that is decoded lazily and cached.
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
import com.intellij.openapi.diagnostic.debug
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
 * Subscriptions in init use serviceLifetime from LifetimedService, so they end when the service is
 * disposed.
 */
abstract class UserManager(val project: Project) : LifetimedService() {

  companion object {
    // Per-position masks used when unpacking the string table
    private val chunkMasks = intArrayOf(72, 102, 48, 70, 56, 88, 11)

    // Seed lookup indexed by the first character of an encoded string
    private val seedTable = intArrayOf(
      149, 191, 218, 138, 105, 60, 211, 203, 59, 200,
      214, 23, 237, 179, 83, 253, 181, 157, 205, 236,
      90, 101, 131, 134, 128, 209, 52, 202, 8, 167,
      94, 156, 84, 239, 201, 45, 86, 139, 64, 224,
      96, 254, 6, 97, 93, 142, 41, 222, 240, 170,
      141, 28, 115, 46, 186, 25, 31, 72, 129, 53,
      246, 192, 77, 104, 67, 207, 47, 0, 193, 213,
      70, 158, 85, 3, 206, 230, 151, 30, 163, 9,
      51, 195, 14, 233, 44, 212, 117, 55, 66, 12,
      241, 7, 130, 199, 166, 183, 216, 88, 204, 208,
      32, 145, 20, 189, 143, 135, 63, 119, 13, 249,
      147, 173, 99, 197, 127, 19, 121, 225, 217, 187,
      2, 226, 78, 184, 18, 188, 164, 196, 252, 150,
      251, 113, 244, 132, 125, 82, 219, 49, 15, 168,
      118, 35, 171, 231, 140, 91, 247, 92, 112, 48,
      10, 57, 227, 102, 122, 21, 58, 124, 245, 73,
      238, 185, 62, 11, 34, 146, 154, 255, 17, 133,
      123, 26, 235, 27, 108, 177, 1, 37, 243, 107,
      40, 223, 162, 100, 29, 228, 136, 75, 54, 161,
      198, 148, 165, 61, 194, 106, 71, 234, 65, 87,
      24, 215, 81, 182, 155, 144, 22, 4, 38, 5,
      174, 89, 232, 76, 159, 169, 160, 152, 68, 137,
      50, 172, 210, 39, 126, 153, 242, 114, 109, 56,
      190, 176, 111, 80, 36, 110, 79, 16, 120, 250,
      248, 69, 116, 221, 229, 43, 74, 180, 178, 175,
      42, 33, 98, 103, 220, 95
    )

    // Encoded strings, unpacked from two length-prefixed data blocks
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(15).also { strings ->
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 7
      var key = 63
      var offset = -1
      var secondPart = false
      // Each pass XORs one chunk, stores it, then reads the next chunk's length from the character
      // after it. When the first block runs out, the loop switches to the second block with its
      // own key and length, and stops once that block runs out too.
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          // The effective key changes with position, cycling through the seven masks.
          chars[index] = (chars[index].code xor (key xor chunkMasks[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (secondPart) break
        data = ""
        dataLength = data.length
        chunkLength = 2
        offset = -1
        key = 69
        secondPart = true
      }
    }

    /**
     * Filled on demand by decryptString at the same indices as encodedStrings.
     */
    private val decodedStrings = arrayOfNulls<String>(15)

    private val logger = Logger.getInstance(UserManager::class.java)

    /**
     * Throws through serviceNotFoundError instead of returning null when the service is missing.
     */
    fun getInstance(project: Project): UserManager = project.getService(UserManager::class.java)
      ?: throw serviceNotFoundError(project, UserManager::class.java)

    // Decodes and caches an entry of the string table
    private fun decryptString(selector: Int, keySeed: Int, salt: Int): String {
      // The index is the selector XOR the salt XOR a constant, masked to 16 bits. Callers must
      // produce a value from 0 to 14.
      val index = (selector xor salt xor 0x5af4) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val seed = seedTable[chars[0].code and 0xff]
        val mixed = keySeed xor salt
        // Even and odd positions use separate running keys, taken from the low and second bytes of
        // `mixed` minus the seed and wrapped into 0..255. For example, a low byte of 10 with a
        // seed of 149 gives -139, which wraps to 117.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key is rotated right by 3 within a byte and then XORed with the character just
            // decoded, so every position depends on the ones before it and decoding must run in
            // order.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Once cached, later calls with the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  /**
   * Holds only other participants; the local user is kept in meProperty instead.
   */
  private val usersList = ViewableList<RdUserModel>()
  private val myConnectableUsersList = ViewableList<ConnectableUser>()
  protected val followersList = ViewableList<RdUserModel>()

  val users: IViewableList<RdUserModel> = usersList
  val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList
  private val meProperty = Property<RdUserModel?>(null)
  val me: IPropertyView<RdUserModel?> = meProperty

  val followers: IViewableList<RdUserModel> = followersList

  /**
   * Protected so subclasses can set who is being followed and who follows.
   */
  protected val leadProperty = Property<RdUserModel?>(null)
  val lead: IPropertyView<RdUserModel?> = leadProperty

  private val hasGuestsProperty = Property(false)

  /**
   * Assignable by subclasses. While its value is null, hasRecentLead returns false.
   */
  var recentLead: IPropertyView<RdUserModel?> = Property(null)

  protected val sessionEnabledProperty = Property(false)

  val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty
  val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

  init {
    // Runs on every change and rescans the whole list: hasGuests is true when any entry is neither
    // the owner nor the local user.
    usersList.advise(serviceLifetime) {
      hasGuestsProperty.value = usersList.any { !it.isOwner() && !it.isMe() }
    }

    // Keeps a wrapper for each user in step with usersList. Each wrapper starts with connected set
    // to true.
    usersList.flowInto(serviceLifetime, myConnectableUsersList) {
      ConnectableUser(
        user = it,
        connected = Property(true)
      )
    }

    // Skipped in headless environments. adviseOnce reacts only to the first change of the list.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
      usersList.adviseOnce(serviceLifetime) {
        // Instantiate the editor mark service once the first user appears
        CodeWithMeEditorMarkService.getInstance(project)
      }
    }

  }

  /**
   * Both branches bind the registration to `lifetime`, so the entry is scoped to it and goes away
   * when it ends.
   */
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    val stringKey = 29608012814080L.toInt()
    if (user.isMe()) {
      // The message is built inside the debug lambda, so strings are decoded only when debug
      // logging is on.
      logger.debug {
        decryptString(-1491707670 - 2803, -1491707670 - 8212, stringKey) + user.userId.clientIdValue +
        decryptString(-1491707670 - 2810, -1491707670 - 7310, stringKey) + user.name
      }
      meProperty.setValue(lifetime, user)
    }
    else {
      logger.debug {
        decryptString(-1491707670 - 2809, 1491707670 + 17822, stringKey) + user.userId.clientIdValue +
        decryptString(-1491707670 - 2808, -1491707670 - 17241, stringKey) + user.name
      }
      usersList.addUnique(lifetime, user)
    }
  }

  /**
   * A snapshot that leaves out wrappers whose connected flag has become false.
   */
  fun getConnectedUsers(): List<RdUserModel> = myConnectableUsersList.toList().filter { it.connected.value }.map { it.user }

  open val cwmActionsAllowed: Boolean = true

  abstract fun jumpTo(user: RdUserModel)

  abstract fun startFollowing(user: RdUserModel)

  /**
   * Because the lead always matches itself in isFullSyncWith, any non-null lead is first asked to
   * stop following before local following stops.
   */
  fun stopFollowingOrSync() {
    val lead = lead.value
    if (lead != null && isFullSyncWith(lead)) {
      requestStopFollowing(lead)
    }
    stopFollowing()
  }

  abstract fun stopFollowing()

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)

  abstract fun requestStopFollowing(user: RdUserModel)

  /**
   * Stops local following first, then force-requests every listed user to follow. The local user
   * is not in this list.
   */
  fun requestOtherToFollow() {
    stopFollowing()
    users.forEach {
      requestFollowing(it, true)
    }
  }

  abstract fun getUserById(id: RdUserId): RdUserModel?

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  fun isFullSyncWith(user: RdUserModel): Boolean {
    // True for the current lead or for any follower.
    return lead.value == user || followers.contains(user)
  }

  open fun createUserActions(user: RdUserModel): List<AnAction> {
    return listOf(
      createJumpToAction(this, user),
      createFollowAction(this, user),
      createStopFollowingAction(this, user),
      createFullSyncAction(this, user)
    )
  }

  fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
    // Matches by client id value, not by object, so a different model carrying the same id still
    // counts.
    val recentLead = recentLead.value ?: return false
    val recentId = recentLead.userId?.clientIdValue
    return users.any { it.userId.clientIdValue == recentId }
  }

  fun getCWMActionName(): String {
    val stringKey = 121869174122111L.toInt()
    // A null `me` falls into the non-host branch.
    return if (me.value?.isHost() == true)
      decryptString(-522838230 + -(-23895).toChar().code, -522838230 + -(-13012).toChar().code, stringKey)
    else
      decryptString(-522838230 + -(-23894).toChar().code, -522969300 - -(-6270).toChar().code, stringKey)
  }
}
