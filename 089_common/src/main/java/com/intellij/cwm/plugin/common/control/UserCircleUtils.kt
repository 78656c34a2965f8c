/*
 * Helpers for the session's user-circle panel: they pick up to three users to show, build tooltip
 * and overflow-count text, open a per-user action popup, toggle following a user, and show a
 * balloon inviting others to follow the current user. Bundle keys and some literal texts are
 * stored encoded here. decryptString decodes an entry from encryptedStrings on its first request
 * and caches the result in decryptedStrings. encryptedStrings is filled once, at file
 * initialization, by loadEncryptedStrings through readChunks and decodeChunk.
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

// Strings of this file are kept encoded and decoded on first use.
private val encryptedStrings: Array<String?> = loadEncryptedStrings()
/**
 * Cache of decoded strings with one slot per encoded entry, filled lazily by decryptString.
 */
private val decryptedStrings = arrayOfNulls<String>(19)

/**
 * XOR masks applied in turn, by char position modulo seven, in decodeChunk.
 */
private val chunkMasks = intArrayOf(112, 22, 15, 21, 2, 114, 56)

/**
 * decryptString looks this table up by the low byte of an entry's first char and subtracts the
 * value from both key bytes.
 */
private val cipherOffsets = intArrayOf(
  244, 173, 155, 231, 223, 18, 37, 156, 181, 224,
  39, 166, 236, 69, 121, 228, 153, 150, 47, 237,
  201, 202, 88, 246, 59, 51, 197, 217, 28, 171,
  20, 233, 68, 230, 188, 129, 19, 190, 242, 48,
  113, 6, 243, 180, 72, 57, 149, 106, 23, 60,
  118, 176, 178, 254, 66, 29, 172, 136, 241, 196,
  157, 240, 122, 206, 34, 87, 81, 124, 12, 144,
  227, 17, 249, 8, 45, 195, 193, 127, 239, 22,
  107, 115, 112, 142, 104, 21, 143, 125, 204, 189,
  214, 184, 100, 203, 238, 36, 25, 10, 77, 134,
  208, 205, 114, 126, 186, 160, 218, 49, 132, 161,
  169, 41, 73, 139, 11, 96, 53, 119, 50, 4,
  164, 85, 109, 94, 212, 141, 133, 191, 92, 24,
  35, 248, 79, 137, 99, 108, 117, 135, 62, 58,
  148, 0, 54, 252, 89, 63, 225, 98, 76, 105,
  9, 13, 128, 146, 116, 183, 232, 102, 168, 154,
  123, 64, 245, 33, 147, 95, 151, 140, 226, 175,
  177, 103, 210, 207, 174, 67, 70, 83, 2, 91,
  3, 30, 5, 120, 198, 222, 145, 200, 221, 71,
  27, 158, 46, 7, 38, 163, 162, 130, 56, 247,
  40, 55, 65, 82, 74, 101, 215, 194, 14, 52,
  90, 93, 26, 192, 86, 80, 110, 251, 170, 84,
  253, 185, 187, 131, 179, 250, 1, 219, 111, 229,
  199, 32, 235, 75, 97, 165, 152, 213, 15, 167,
  44, 138, 159, 42, 220, 16, 211, 209, 182, 255,
  61, 78, 31, 216, 234, 43
)

private fun loadEncryptedStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(19)
  var count = 0
  // count carries on across both runs, so the second run's strings follow the first run's strings
  // in the same array.
  readChunks("", 16, 40) { strings[count++] = it }
  readChunks("", 11, 52) { strings[count++] = it }
  return strings
}

// Each chunk after the first is preceded by a char holding its length.
private inline fun readChunks(data: String, firstLength: Int, seed: Int, sink: (String) -> Unit) {
  val dataLength = data.length
  var chunkLength = firstLength
  var position = 0
  while (true) {
    // Each chunk is decoded with the run's seed before it reaches sink.
    sink(decodeChunk(data.substring(position, position + chunkLength), seed))
    position += chunkLength
    if (position >= dataLength) break
    // The char after a chunk gives the next chunk's length, and position then steps past that
    // char.
    chunkLength = data[position].code
    position++
  }
}

private fun decodeChunk(chunk: String, seed: Int): String {
  val chars = chunk.toCharArray()
  var index = 0
  do {
    // Each char is XORed with the seed combined with a mask that cycles through chunkMasks.
    chars[index] = (chars[index].code xor (seed xor chunkMasks[index % 7])).toChar()
    index++
  } while (index < chars.size)
  return String(chars).intern()
}

private fun decryptString(id: Int, key: Int, seed: Int): String {
  // Only the low 16 bits are kept, and the result must fall within the 19 slots.
  val slot = (id xor seed xor 0xffff9437.toInt()) and 0xffff
  if (decryptedStrings[slot] == null) {
    val chars = encryptedStrings[slot]!!.toCharArray()
    val offset = cipherOffsets[chars[0].code and 0xff]
    val mixed = key xor seed
    // The two key bytes are the low and the second byte of key xor seed, each reduced by the
    // offset and wrapped back into 0..255.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) oddKey += 256
    // Even and odd positions use separate running keys. After each char, its key is rotated right
    // by 3 within a byte and mixed with the decoded char, so each output depends on earlier chars
    // of the same parity.
    for (index in chars.indices) {
      if (index % 2 == 0) {
        chars[index] = (chars[index].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
      }
      else {
        chars[index] = (chars[index].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
      }
    }
    // Caching here means any later call for the same slot skips decoding.
    decryptedStrings[slot] = String(chars).intern()
  }
  return decryptedStrings[slot]!!
}

internal fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
  return when {
    // isMe is tested first, so a lead who is the current user still gets the current-user text.
    user.isMe -> CodeWithMeCommonBundle.message(
      decryptString(-1579786710 - -17842, 1579786710 - (-27380).toChar().code, 125844121532386L.toInt()))
    lead == user -> CodeWithMeCommonBundle.message(
      decryptString(-1579786710 - -17845, -1579786710 - -12228, 125844121532386L.toInt()))
    else -> CodeWithMeCommonBundle.message(
      decryptString(-1579786710 - -17844, -1579786710 - -19141, 125844121532386L.toInt()))
  }
}

internal fun getUserCountForUserPane(userManager: UserManager) : Int {
  // In the new UI with an active session, the current user takes a circle too, so 2 connected
  // users give 3.
  return if (ExperimentalUI.isNewUI() && userManager.sessionEnabled.value) {
    userManager.connectedUsers.size + 1
  }
  else {
    userManager.connectedUsers.size
  }
}

internal fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  CodeWithMeLifecycleLogger.onCircleRightClick(user)
  val group = createActionGroup(UserManager.getInstance(project), user)
  // The data context comes from the component behind the point, so the popup's actions resolve
  // against that component.
  val popup = JBPopupFactory.getInstance().createActionGroupPopup(CodeWithMeUsersGroup.getName(user),
                                                                  group,
                                                                  DataManager.getInstance().getDataContext(point.getOriginalComponent()),
                                                                  null,
                                                                  false)
  popup.show(point)
}

@NlsActions.ActionText
internal fun createMoreUsersIconText(moreUsers: Int): String {
  // The message lambda runs only when the assertion fails.
  assert(moreUsers > 0) {
    decryptString(-949340010 + -(-23348).toChar().code, 949340010 + (-31091).toChar().code, 109325046908912L.toInt())
  }
  // Counts above 9 share one fixed label, while 1 to 9 show the digit itself, so 5 gives "5".
  return if (moreUsers > 9) decryptString(-949340010 + -(-23347).toChar().code, 949340010 + (-20798).toChar().code,
                                          109325046908912L.toInt())
  else "" + moreUsers
}

internal fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val userManager = UserManager.getInstance(project)
  // Clicking the current lead stops following. Any other user is first jumped to and then
  // followed.
  if (userManager.lead.value == user) {
    CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
    userManager.stopFollowingOrSync()
  }
  else {
    CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
    userManager.jumpTo(user)
    userManager.startFollowing(user)
  }
}

internal fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val userManager = UserManager.getInstance(project)
  // No balloon is shown while the current user is unknown.
  val me = userManager.me.value ?: return
  GotItComponentBuilder {
    link(CodeWithMeCommonBundle.message(
      decryptString(506585550 + (-13492).toChar().code, -506585550 + -(-19610).toChar().code, 95798738893117L.toInt()))) {
      userManager.requestOtherToFollow()
    }
  }.withHeader(CodeWithMeUsersGroup.getNameWithInfo(me, CodeWithMeUsersGroup.getAdditionText(me, CodeWithMeCommonBundle.message(
    decryptString(791007450 - (-31279).toChar().code, -791007450 - -(-22801).toChar().code, 32606600748858L.toInt()))), false)
  ).showButton(false).build(project) {
    // setHideOnLinkClick closes the balloon once the follow request link has been used.
    setHideOnClickOutside(true)
    setShowCallout(false)
    setHideOnLinkClick(true)
  }.show(point, Balloon.Position.below)
}

internal fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val connectedUsers = userManager.connectedUsers
  // The current user stays even though they are not among connectedUsers. Disconnected users are
  // dropped.
  val visibleBefore = prevVisibleUsers.filter { it.isMe || it in connectedUsers }

  // Starts from the previously visible users; the current user, the host and the lead take the first slots.
  val usersForShow = MutableList<RdUserModel?>(3) { if (it < visibleBefore.size) visibleBefore[it] else null }

  var addIndex = 0

  // In the new UI slot 0 always holds the current user, overwriting the previous occupant.
  if (ExperimentalUI.isNewUI()) {
    userManager.me.value?.let {
      usersForShow[addIndex] = it
      ++addIndex
    }
  }

  val host = getHost(userManager)
  // The host overwrites the next slot unless already shown.
  if (host != null && host !in usersForShow) {
    usersForShow[addIndex] = host
    ++addIndex
  }

  val lead = userManager.lead.value
  // The lead is added only while still connected.
  if (lead != null && !usersForShow.contains(lead) && connectedUsers.contains(lead)) {
    usersForShow[addIndex] = lead
    ++addIndex
  }

  // Empty slots are filled with connected users that are not shown yet.
  var connectedIndex = 0
  // Occupied slots are skipped, and each connected user is tried at most once. Example: previous
  // [A, B], old UI, host H unseen, no lead, connected [A, B, C] gives [H, B, null] and then [H, B,
  // A].
  while (addIndex in usersForShow.indices && connectedIndex in connectedUsers.indices) {
    if (usersForShow[addIndex] != null) {
      ++addIndex
      continue
    }
    val user = connectedUsers[connectedIndex]
    if (!usersForShow.contains(user)) {
      usersForShow[addIndex] = user
      ++addIndex
    }
    ++connectedIndex
  }

  // Slots left empty are dropped, so fewer than three users may come back.
  return usersForShow.filterNotNull()
}
