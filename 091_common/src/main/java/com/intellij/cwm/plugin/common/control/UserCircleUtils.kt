/*
 * Provides the helpers behind the user-circle panel: which users (at most three) are shown, what
 * left and right clicks on a circle do, the tooltip and counter texts, and a balloon that offers
 * to make everyone follow the local user. The panel functions read the project's UserManager (me,
 * lead, host, connected users) and act through its follow and jump calls. Bundle keys and fixed
 * texts are stored encoded. decryptString decodes them from the table built when the file loads
 * and caches each result per slot.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.toolbar.createActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getHost
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector

// Encrypted string table, unpacked when the file class is loaded
private val encryptedStrings: Array<String?> = unpackStrings()
/**
 * Cache of decoded strings with the same 19 slots as encryptedStrings, filled lazily by
 * decryptString.
 */
private val decryptedStrings = arrayOfNulls<String>(19)

/**
 * 256 entries indexed by the low byte of an encoded string's first char; the chosen entry is
 * subtracted from both starting keys in decryptString.
 */
private val stringKeyTable = intArrayOf(
  231, 59, 143, 38, 9, 14, 170, 8, 235, 47, 92, 229, 76, 137, 94, 85,
  28, 204, 248, 104, 32, 7, 252, 194, 45, 17, 240, 119, 140, 199, 70, 19,
  67, 99, 153, 21, 24, 182, 246, 37, 150, 250, 152, 116, 18, 112, 168, 219,
  254, 10, 208, 30, 44, 88, 39, 245, 71, 175, 75, 113, 249, 146, 214, 6,
  11, 209, 163, 167, 4, 173, 247, 35, 34, 217, 230, 196, 216, 215, 63, 255,
  156, 161, 95, 26, 134, 251, 3, 46, 100, 56, 169, 49, 164, 225, 97, 115,
  69, 138, 15, 186, 22, 236, 93, 145, 192, 162, 43, 223, 41, 133, 131, 120,
  124, 178, 239, 160, 205, 23, 176, 243, 142, 122, 244, 87, 149, 177, 222, 166,
  72, 50, 188, 144, 126, 84, 213, 101, 148, 135, 159, 233, 110, 109, 147, 241,
  218, 185, 91, 118, 0, 57, 31, 77, 200, 20, 172, 171, 117, 174, 55, 90,
  179, 54, 108, 96, 58, 78, 181, 191, 102, 242, 125, 80, 62, 73, 106, 79,
  228, 189, 139, 114, 51, 202, 187, 13, 232, 198, 237, 190, 206, 155, 64, 154,
  83, 195, 27, 207, 183, 123, 1, 227, 48, 165, 98, 52, 184, 132, 157, 16,
  111, 224, 81, 29, 53, 105, 128, 25, 66, 193, 151, 226, 234, 180, 103, 107,
  141, 129, 211, 61, 201, 40, 130, 136, 127, 5, 220, 65, 197, 121, 33, 2,
  74, 82, 86, 60, 210, 158, 36, 68, 238, 42, 253, 221, 203, 89, 12, 212
)

/**
 * XORs each char with key xor a mask picked by position modulo 7, so the mask pattern repeats
 * every seven chars, then interns the result.
 */
private fun unpackSegment(segment: String, key: Int): String {
  val chars = segment.toCharArray()
  for (pos in chars.indices) {
    val mask = when (pos % 7) {
      0 -> 41
      1 -> 24
      2 -> 28
      3 -> 21
      4 -> 57
      5 -> 51
      else -> 127
    }
    chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}

/**
 * Fills the table from two packed runs, each with its own first segment length and key. After the
 * first segment, each segment is preceded by one char whose code is its length. A run ends when
 * the position reaches the end of its data, and count carries on across both runs.
 */
private fun unpackStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(19)
  var count = 0
  var data = ""
  var pos = -1
  var length = 16
  while (true) {
    pos++
    strings[count++] = unpackSegment(data.substring(pos, pos + length), 104)
    pos += length
    if (pos >= data.length) break
    length = data[pos].code
  }
  data = ""
  pos = -1
  length = 11
  while (true) {
    pos++
    strings[count++] = unpackSegment(data.substring(pos, pos + length), 66)
    pos += length
    if (pos >= data.length) break
    length = data[pos].code
  }
  return strings
}

private fun decryptString(index: Int, seed: Int, key: Int): String {
  // The slot mixes index, key and a constant, cut to 16 bits; it must fall in 0..18 or the array
  // access throws.
  val slot = (index xor key xor 0xffffe9a7.toInt()) and 0xffff
  // Each slot is decoded once; later calls return the cached string.
  if (decryptedStrings[slot] == null) {
    val chars = encryptedStrings[slot]!!.toCharArray()
    val shift = stringKeyTable[chars[0].code and 0xff]
    val mixed = seed xor key
    // The even-position key starts from the low byte of seed xor key, the odd one from the next
    // byte; both are lowered by the table shift and wrapped back into 0..255.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    for (pos in chars.indices) {
      if (pos % 2 == 0) {
        chars[pos] = (chars[pos].code xor evenKey).toChar()
        // After each char, the key is rotated right three bits within a byte and XORed with the
        // decoded char, so every output char depends on all earlier ones of the same parity.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
      }
      else {
        chars[pos] = (chars[pos].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
      }
    }
    decryptedStrings[slot] = String(chars).intern()
  }
  return decryptedStrings[slot]!!
}

/**
 * Keeps previously shown users in their slots where possible, then places me (new UI only), the
 * host and the lead from slot 0 on, overwriting earlier entries. Example: previous [A, B],
 * connected [A, B, C], me M, host H, no lead gives [M, H, null] after the fixed entries; the loop
 * then puts A into slot 2, returning [M, H, A].
 */
fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val connectedUsers = userManager.connectedUsers

  // Only users still connected, or the local user, may keep their slot.
  val prevUsersToSave: List<RdUserModel> = prevVisibleUsers.filter { u ->
    u.isMe() || connectedUsers.contains(u)
  }

  // Three slots, pre-filled with the previously visible users that are still present
  val result = MutableList<RdUserModel?>(3) { if (it < prevUsersToSave.size) prevUsersToSave[it] else null }
  var resultIndex = 0

  // Add my name
  if (ExperimentalUI.isNewUI()) {
    userManager.me.value?.also { me ->
      result[resultIndex] = me
      resultIndex++
    }
  }
  //Add host
  getHost(userManager)?.takeIf { it !in result }?.also { host ->
    result[resultIndex] = host
    resultIndex++
  }

  // Add lead user:
  userManager.lead.value?.takeIf {
    // A lead already placed, for example by the previous list, is not added twice; one who is not
    // connected is skipped.
    it !in result
  }?.also { l ->
    if (l in connectedUsers) {
      result[resultIndex] = l
      resultIndex++
    }
  }

  // Fill the remaining free slots with connected users that are not shown yet
  var connectedUserIndex = 0
  // Occupied slots are stepped over; the loop ends when all three slots are passed or the
  // connected users run out.
  while (resultIndex >= 0 && resultIndex < result.size && connectedUserIndex < connectedUsers.size) {
    val nextUserToBeAdded = result[resultIndex]
    if (nextUserToBeAdded != null) {
      resultIndex++
      continue
    }

    val connectedUser = connectedUsers[connectedUserIndex]
    // A connected user already shown elsewhere is skipped without using up the slot.
    if (connectedUser !in result) {
      result[resultIndex] = connectedUser
      resultIndex++
    }
    connectedUserIndex++
  }

  // Slots left empty are dropped, so fewer than three users can be returned.
  return result.filterNotNull()
}

fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val userManager = UserManager.getInstance(project)

  // Without a local user, no balloon is shown.
  val me = userManager.me.value ?: return
  GotItComponentBuilder {
    link(CodeWithMeCommonBundle.message(decryptString(377743740 - 63125, 377612670 + 40537, 122741197708112L.toInt()))) {
      userManager.requestOtherToFollow()
    }
  }
    .withHeader(CodeWithMeUsersGroup.getNameWithInfo(me, CodeWithMeUsersGroup.getAdditionText(me, CodeWithMeCommonBundle.message(
      decryptString(-635689500 + 23819, -635689500 + 39466, 97122731125580L.toInt()))), false))
    .showButton(false)
    .build(project) {
      // The balloon closes on an outside click or when its link is used; it has no button and no
      // callout, and opens below the point.
      setHideOnClickOutside(true)
      setShowCallout(false)
      setHideOnLinkClick(true)
    }
    .show(point, Balloon.Position.below)
}

/**
 * Clicking the circle of the current lead stops following; any other circle first calls jumpTo,
 * then starts following that user. Each branch logs its click to usage statistics.
 */
fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val userManager = UserManager.getInstance(project)
  if (userManager.lead.value == user) {
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
    userManager.stopFollowingOrSync()
  }
  else {
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
    userManager.jumpTo(user)
    userManager.startFollowing(user)
  }
}

fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleRightClick(user)
  val group = UserManager.getInstance(project).createActionGroup(user)
  val name = CodeWithMeUsersGroup.getName(user)
  // The popup's data context is taken from the component the point is relative to.
  val popup = JBPopupFactory.getInstance().createActionGroupPopup(name, group, DataManager.getInstance().getDataContext(point.originalComponent), null, false)
  popup.show(point)
}

fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
  // The local-user check comes first, so if the local user is also the lead, the local-user text
  // is used.
  return when {
    user.isMe() -> CodeWithMeCommonBundle.message(decryptString(603970560 - 17451, 603970560 - 18895, 61632176750203L.toInt()))
    lead == user -> CodeWithMeCommonBundle.message(decryptString(603970560 - 17450, -603970560 + 7177, 61632176750203L.toInt()))
    else -> CodeWithMeCommonBundle.message(decryptString(603970560 - 17449, 603970560 - 9092, 61632176750203L.toInt()))
  }
}

fun getUserCountForUserPane(userManager: UserManager): Int {
  // Counts one more than the connected users when the new UI is on and the session is enabled,
  // matching getUsersForCirclePanel, which places me only under the new UI.
  return if (ExperimentalUI.isNewUI() && userManager.sessionEnabled.value) {
    userManager.connectedUsers.size + 1
  }
  else {
    userManager.connectedUsers.size
  }
}

@NlsActions.ActionText
fun createMoreUsersIconText(moreUsers: Int): String {
  // The check runs only when JVM assertions are enabled; otherwise zero or negative input passes
  // through.
  assert(moreUsers > 0) { decryptString(1699322550 - 63708, -1699322550 + 54271, 78175295457392L.toInt()) }

  // Counts up to 9 show as the number, so 5 gives "5"; 10 and above give one fixed text.
  return if (moreUsers > 9) decryptString(1699322550 - 63709, -1699322550 + 45541, 78175295457392L.toInt()) else "$moreUsers"
}
