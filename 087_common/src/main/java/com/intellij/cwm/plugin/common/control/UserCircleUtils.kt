/*
 * Helpers for the user circle panel. They choose which users fill its three slots, switch
 * following on a left click and open a user's action popup on a right click. They also build a
 * balloon that lets the local user ask everyone to follow them, and produce tooltip, count and
 * overflow-label text. Message keys and fixed texts come from decodeString, which decodes entries
 * of a table built in this file on first use and caches them.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.toolbar.createActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger

/**
 * Slots are seeded from the first three previously visible users that are still connected, or are
 * the local user. Then they are overwritten in order by the local user (new UI only), the host,
 * and the lead if connected and absent. Example: previous [A,B,C], new UI, me M, host H, lead L
 * connected gives [M,H,L].
 */
fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val users = userManager.getConnectedUsers()

  val current = prevVisibleUsers
    .filter { user -> user.isMe() || users.contains(user) }

  // A fixed length of 3 caps the result; unfilled slots stay null until the final filterNotNull.
  val usersForPanel = MutableList(3) { i -> if (i < current.size) current[i] else null }
  var index = 0
  if (ExperimentalUI.isNewUI()) {
    val me = userManager.getMe().value
    if (me != null) {
      usersForPanel[index] = me
      index++
    }
  }
  val host = userManager.getHost()
  if (host != null && host !in usersForPanel) {
    usersForPanel[index] = host
    index++
  }

  val lead = userManager.getLead().value
  if (lead != null) {
    // A lead who is no longer connected is not placed.
    if (!usersForPanel.contains(lead) && users.contains(lead)) {
      usersForPanel[index] = lead
      index++
    }
  }

  // fill the remaining empty slots with connected users
  var newUsersIndex = 0
  // A non-null slot advances only index and consumes no connected user; a null slot always
  // consumes one, and that user is placed only if not already shown.
  while (index < usersForPanel.size && newUsersIndex < users.size) {
    if (usersForPanel[index] == null) {
      val newUser = users[newUsersIndex]
      if (!usersForPanel.contains(newUser)) {
        usersForPanel[index] = newUser
        index++
      }
      newUsersIndex++
    }
    else {
      index++
    }
  }
  return usersForPanel.filterNotNull()
}

fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  // toInt keeps only the low 32 bits of the literal; the same key is passed to every decodeString
  // call here.
  val stringKey = 83286918153683L.toInt()
  val userManager = UserManager.getInstance(project)
  // Without a local user no balloon is shown.
  val me = userManager.getMe().value ?: return
  val gotItBuilder = GotItComponentBuilder {
    val link = link(CodeWithMeCommonBundle.message(
      decodeString(1023263490 + (-4692).toChar().code, 1023394560 - (-13418).toChar().code, 30860363363826L.toInt()))) {
      // The link asks the other users to follow; setHideOnLinkClick below closes the balloon after
      // the click.
      userManager.requestOtherToFollow()
    }

    return@GotItComponentBuilder link
  }
    .withHeader(
      CodeWithMeUsersGroup.getNameWithInfo(
        me, CodeWithMeUsersGroup.getAdditionText(
          me, CodeWithMeCommonBundle.message(
            decodeString(-1087618860 + -(-16327).toChar().code, 1087618860 + 27569, stringKey)
          )
        ), false
      )
    )
    .showButton(false)
    .build(project) {
      setHideOnClickOutside(true)
      setShowCallout(false)
      setHideOnLinkClick(true)
    }

  gotItBuilder.show(point, Balloon.Position.below)
}

/**
 * If the clicked user is already the lead, following stops. Otherwise jumpTo is called before
 * startFollowing, and the logger is told which case happened.
 */
fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val userManager = UserManager.getInstance(project)
  if (userManager.getLead().value == user) {
    CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
    userManager.stopFollowingOrSync()
  }
  else {
    CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
    userManager.jumpTo(user)
    userManager.startFollowing(user)
  }
}

fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  CodeWithMeLifecycleLogger.onCircleRightClick(user)
  val manager = UserManager.getInstance(project)
  val group = createActionGroup(manager, user)
  val title = CodeWithMeUsersGroup.getName(user)
  // The data context comes from the component the point was taken from, so the actions see that
  // component's context.
  JBPopupFactory.getInstance()
    .createActionGroupPopup(title, group, DataManager.getInstance().getDataContext(point.originalComponent), null, false)
    .show(point)
}

/**
 * The cases are checked in order, so the local user gets its own text even when it is also the
 * lead.
 */
fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
  val stringKey = 2213846415930L.toInt()
  when {
    user.isMe() -> return CodeWithMeCommonBundle.message(decodeString(1938263160 - 19705, -1938263160 - -7637, stringKey))
    lead == user -> return CodeWithMeCommonBundle.message(decodeString(1938263160 - 19708, 1938263160 - 24089, stringKey))
    else -> return CodeWithMeCommonBundle.message(decodeString(1938263160 - 19707, -1938263160 - -7566, stringKey))
  }
}

fun getUserCountForUserPane(userManager: UserManager): Int {
  // In the new UI with an active session, one is added to the connected-user count.
  return if (ExperimentalUI.isNewUI() && userManager.getSessionEnabled().value)
    userManager.getConnectedUsers().size + 1
  else
    userManager.getConnectedUsers().size
}

@NlsActions.ActionText
fun createMoreUsersIconText(moreUsers: Int): String {
  val stringKey = 27113825612805L.toInt()
  // Callers must pass a positive count; the check only runs when assertions are enabled.
  assert(moreUsers > 0) { decodeString(-302902770 - 8394, 302902770 + 11607, stringKey) }

  // Counts 1 to 9 are shown as digits, for example 5 gives "5"; 10 and above all get one fixed
  // decoded label.
  return if (moreUsers > 9)
    decodeString(-302902770 - 8391, 302902770 + (-32639).toChar().code, stringKey)
  else
    moreUsers.toString()
}

// Packed string table: each blob holds chunks prefixed by their length char, xored with a per-blob key.
private val encryptedStrings: Array<String?> = run {
  // Each chunk's characters are xored with blobKeys[part] xor mask[j % 7], where j is the position
  // inside the chunk. After a chunk, the character that follows holds the next chunk's length. The
  // loop ends once the offset reaches the blob's end.
  val result = arrayOfNulls<String>(19)
  var count = 0
  val blobs = arrayOf("", "")
  val firstChunkLengths = intArrayOf(16, 11)
  val blobKeys = intArrayOf(57, 6)
  val mask = intArrayOf(7, 123, 88, 54, 61, 77, 113)
  for (part in blobs.indices) {
    val blob = blobs[part]
    var chunkLength = firstChunkLengths[part]
    var offset = -1
    while (true) {
      offset++
      val chars = blob.substring(offset, offset + chunkLength).toCharArray()
      for (j in chars.indices) {
        chars[j] = (chars[j].code xor (blobKeys[part] xor mask[j % 7])).toChar()
      }
      result[count++] = String(chars).intern()
      offset += chunkLength
      if (offset >= blob.length) break
      chunkLength = blob[offset].code
    }
  }
  result
}

private val decodedStrings = arrayOfNulls<String>(19)

// Substitution table selected by the first char of an encrypted entry.
private val decodeShifts = intArrayOf(
  56, 29, 12, 139, 244, 208, 173, 94, 112, 26,
  204, 83, 118, 66, 35, 44, 185, 225, 193, 140,
  23, 65, 211, 84, 222, 18, 192, 182, 3, 161,
  151, 190, 1, 155, 91, 109, 53, 207, 236, 228,
  167, 183, 61, 150, 203, 239, 237, 197, 184, 25,
  227, 132, 214, 198, 149, 206, 220, 78, 253, 77,
  235, 67, 141, 179, 72, 245, 243, 92, 4, 128,
  42, 133, 247, 38, 153, 15, 187, 125, 114, 20,
  148, 80, 200, 233, 251, 234, 111, 93, 202, 31,
  55, 164, 105, 57, 79, 122, 255, 240, 27, 63,
  156, 70, 50, 73, 159, 124, 188, 191, 219, 254,
  22, 138, 82, 110, 7, 32, 60, 136, 131, 216,
  223, 117, 174, 21, 135, 113, 250, 47, 8, 143,
  248, 195, 9, 165, 116, 134, 154, 74, 176, 102,
  107, 45, 170, 100, 169, 88, 2, 90, 129, 37,
  249, 14, 217, 10, 180, 175, 238, 213, 76, 199,
  41, 178, 210, 58, 127, 168, 123, 121, 54, 157,
  46, 230, 99, 96, 152, 71, 232, 43, 172, 229,
  205, 97, 137, 36, 147, 166, 194, 75, 40, 64,
  51, 144, 242, 5, 11, 48, 17, 215, 115, 85,
  59, 171, 39, 104, 95, 221, 101, 86, 28, 16,
  87, 177, 30, 81, 6, 201, 158, 69, 162, 160,
  241, 246, 186, 252, 68, 142, 103, 106, 218, 98,
  212, 62, 130, 126, 145, 226, 34, 119, 0, 189,
  224, 108, 13, 181, 49, 120, 196, 89, 146, 163,
  19, 33, 231, 209, 52, 24
)

// Decodes and caches the table entry selected by id and key; seed drives the rolling xor.
private fun decodeString(id: Int, seed: Int, key: Int): String {
  // The low 16 bits of id xor key xor 0x454c select both the table entry and its cache slot.
  val index = (id xor key xor 0x454c) and 0xffff
  if (decodedStrings[index] == null) {
    val chars = encryptedStrings[index]!!.toCharArray()
    // The low byte of the entry's first character picks the shift subtracted from both starting
    // keys.
    val shift = decodeShifts[chars[0].code and 0xff]
    val mixed = seed xor key
    // Example: if seed xor key has a low byte of 10 and shift is 56, then 10 - 56 = -46, which
    // wraps to 210.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    // The second byte of seed xor key gives the starting key for odd positions, wrapped into
    // 0..255 in the same way.
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        // The key rotates right by 3 within 8 bits and is xored with the just-decoded character,
        // so each output depends on all earlier characters of the same parity.
        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    // The decoded text is interned and cached, so later calls with the same selector skip
    // decoding.
    decodedStrings[index] = String(chars).intern()
  }
  return decodedStrings[index]!!
}
