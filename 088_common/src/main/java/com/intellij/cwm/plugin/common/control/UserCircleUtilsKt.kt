/*
 * Chooses which session users appear as circles on the user panel and handles what the circles do:
 * a left click toggles following, a right click opens the user's action popup, and a balloon
 * invites everyone to follow you. The functions also give tooltip text and counts. Each function
 * reads session state from the project's UserManager. Fixed UI text comes from decryptString,
 * which decodes an entry of encryptedStrings on first use and keeps it in decryptedStrings.
 */
@file:JvmName("UserCircleUtilsKt")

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
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector

/**
 * Built once when the file is initialized; decryptString reads entries by computed index.
 */
private val encryptedStrings: Array<String?> = decodeStringTable()
/**
 * Same size as the encoded table; a null slot means that entry has not been decoded yet.
 */
private val decryptedStrings: Array<String?> = arrayOfNulls(19)

/**
 * Get users, that we will draw on circle panel. Only users who currently connected will be shown.
 * We can have old [RdUserModel] objects in [prevVisibleUsers], we can respect order
 */
fun getUsersForCirclePanel(
  prevVisibleUsers: List<RdUserModel>,
  userManager: UserManager,
): List<RdUserModel> {
  val connectedUsers = userManager.connectedUsers
  // Keeps the previous order: an earlier circle stays only if it is the local user or still
  // connected.
  val oldUsers = prevVisibleUsers.filter { isMe(it) || connectedUsers.contains(it) }
  // Three slots; the first three kept users are preloaded so they hold their positions, and unused
  // slots stay null.
  val drawerMembers: MutableList<RdUserModel?> =
    MutableList(3) { index -> if (index < oldUsers.size) oldUsers[index] else null }
  // Next slot the priority users (you, host, lead) write into, overwriting whatever was preloaded
  // there.
  var currentIndex = 0

  /*
  Show :
  - You
  - Host
  - Lead
  - Others
  */
  if (ExperimentalUI.isNewUI()) {
    userManager.me.value?.let { drawerMembers[currentIndex++] = it }
  }
  // The host is only written when not already shown, so a preloaded host keeps its slot.
  userManager.getHost()?.let { if (!drawerMembers.contains(it)) drawerMembers[currentIndex++] = it }
  userManager.lead.value?.let {
    // A lead who is no longer connected is left out.
    if (!drawerMembers.contains(it) && connectedUsers.contains(it)) {
      drawerMembers[currentIndex++] = it
    }
  }

  // Fills the remaining slots: occupied slots are skipped and empty ones take the next connected
  // user not already shown. The loop ends when slots or connected users run out. Example: previous
  // [A, B], connected [A, B, C], old UI, no host or lead gives [A, B, C].
  var otherMemberIndex = 0
  while (currentIndex < drawerMembers.size && otherMemberIndex < connectedUsers.size) {
    val currentUserIndex = drawerMembers[currentIndex]
    if (currentUserIndex == null) {
      val otherUser = connectedUsers[otherMemberIndex]
      if (!drawerMembers.contains(otherUser)) {
        drawerMembers[currentIndex++] = otherUser
      }
      otherMemberIndex++
    }
    else {
      currentIndex++
    }
  }
  // Empty slots are dropped, so fewer than three users may come back.
  return drawerMembers.filterNotNull()
}

fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val userManager = UserManager.getInstance(project)
  val me = userManager.me.value
  // Without a local user there is no header to build, so no balloon is shown.
  if (me == null) return
  val builder = GotItComponentBuilder {
    link(CodeWithMeCommonBundle.message(decryptString(-847236480 - -13481, -847236480 - -7505, 103842872033880L.toInt()))) {
      userManager.requestOtherToFollow()
    }
  }
    .withHeader(CodeWithMeUsersGroup.getNameWithInfo(me, CodeWithMeUsersGroup.getAdditionText(me, CodeWithMeCommonBundle.message(
      decryptString(1164950160 + 1154, 1164950160 + 3366, 92377321560695L.toInt()))), false))
    .showButton(false)
  // The balloon closes on an outside click or when its link is used, and it has no callout.
  val component = builder.build(project) {
    setHideOnClickOutside(true)
    setShowCallout(false)
    setHideOnLinkClick(true)
  }
  component.show(point, Balloon.Position.below)
}

fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val userManager = UserManager.getInstance(project)
  val leadUser = userManager.lead.value
  // Clicking the current lead stops following; clicking anyone else switches to following them.
  if (leadUser == user) {
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
    userManager.stopFollowingOrSync()
  }
  else {
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
    // Jumps to the user first, then starts following.
    userManager.jumpTo(user)
    userManager.startFollowing(user)
  }
}

fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleRightClick(user)
  val userManager = UserManager.getInstance(project)
  val popupGroup = createActionGroup(userManager, user)
  val popupName = CodeWithMeUsersGroup.getName(user)
  // The data context comes from the component that received the click, so the actions see that
  // component's context.
  val dataContext = DataManager.getInstance().getDataContext(point.originalComponent)
  JBPopupFactory.getInstance()
    .createActionGroupPopup(popupName, popupGroup, dataContext, null, false)
    .show(point)
}

@NlsActions.ActionText
fun createMoreUsersIconText(moreUsers: Int): String {
  // Callers must pass a positive count; above 9 a fixed table entry replaces the number, so 3
  // gives "3" and 12 gives that entry.
  assert(moreUsers > 0) { decryptString(-1200339060 - -47588, 1200207990 + 54043, 113080993670172L.toInt()) }
  return if (moreUsers > 9) {
    decryptString(-1200339060 - -47591, -1200339060 - -59777, 113080993670172L.toInt())
  }
  else moreUsers.toString()
}

fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
  // Self is checked first, so the self message wins even when the local user is the lead.
  if (isMe(user)) {
    return CodeWithMeCommonBundle.message(decryptString(-1323020580 - 22599, 1323020580 + 52246, 66716698907645L.toInt()))
  }
  return if (lead == user) {
    CodeWithMeCommonBundle.message(decryptString(-1323020580 - 22598, -1323020580 - 24170, 66716698907645L.toInt()))
  }
  else
    CodeWithMeCommonBundle.message(decryptString(-1323020580 - 22597, 1323020580 + 23301, 66716698907645L.toInt()))
}

fun getUserCountForUserPane(userManager: UserManager): Int {
  return if (ExperimentalUI.isNewUI() && userManager.sessionEnabled.value) {
    // With the new UI and an enabled session the count is one more than the connected users.
    userManager.connectedUsers.size + 1
  }
  else userManager.connectedUsers.size
}

// Builds the string table from two packed chunks; every record after the first one is prefixed by its length
private fun decodeStringTable(): Array<String?> {
  val table = arrayOfNulls<String>(19)
  val count = decodeStringChunk("", 16, 76, table, 0)
  decodeStringChunk("", 11, 40, table, count)
  return table
}

/**
 * Decodes records from data into table starting at start and returns the next free slot, so the
 * second chunk continues after the first. Each record's length after the first is read from the
 * single character in front of it.
 */
private fun decodeStringChunk(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
  val masks = intArrayOf(76, 74, 6, 93, 77, 76, 17)
  var count = start
  var length = firstLength
  var offset = 0
  while (true) {
    val chars = data.substring(offset, offset + length).toCharArray()
    for (j in chars.indices) {
      // The mask cycles every seven characters and is mixed with the chunk key.
      chars[j] = (chars[j].code xor (key xor masks[j % 7])).toChar()
    }
    table[count++] = String(chars).intern()
    offset += length
    if (offset >= data.length) return count
    length = data[offset].code
    offset++
  }
}

/**
 * 256 entries, indexed by the low byte of an entry's first character.
 */
private val stringShifts = intArrayOf(
  1, 207, 108, 201, 198, 81, 111, 188, 227, 78,
  172, 5, 64, 217, 193, 152, 248, 254, 3, 99,
  162, 229, 75, 73, 123, 42, 130, 212, 221, 160,
  60, 161, 102, 146, 56, 131, 235, 240, 143, 118,
  241, 165, 233, 4, 234, 203, 49, 29, 52, 77,
  23, 62, 151, 86, 8, 117, 167, 106, 209, 54,
  139, 255, 135, 6, 196, 76, 0, 129, 33, 15,
  128, 103, 83, 211, 231, 84, 40, 94, 218, 192,
  171, 92, 115, 204, 150, 127, 22, 121, 125, 210,
  147, 28, 67, 173, 93, 88, 195, 244, 175, 12,
  36, 197, 17, 18, 237, 133, 189, 214, 61, 26,
  57, 213, 10, 44, 166, 96, 158, 226, 48, 101,
  205, 186, 137, 126, 37, 114, 59, 236, 239, 97,
  230, 219, 153, 132, 220, 19, 168, 163, 134, 242,
  178, 199, 116, 249, 141, 149, 41, 30, 224, 145,
  70, 148, 119, 104, 7, 177, 245, 144, 252, 58,
  9, 110, 20, 63, 250, 238, 194, 200, 243, 13,
  35, 82, 253, 155, 216, 91, 34, 185, 109, 2,
  107, 159, 100, 95, 138, 183, 90, 181, 140, 85,
  65, 176, 16, 14, 182, 246, 180, 98, 66, 202,
  184, 50, 51, 113, 45, 112, 136, 215, 225, 251,
  191, 156, 80, 27, 164, 89, 190, 72, 53, 71,
  154, 105, 24, 228, 247, 122, 142, 174, 120, 68,
  179, 170, 46, 25, 124, 222, 38, 32, 55, 206,
  87, 21, 157, 232, 169, 69, 208, 31, 74, 43,
  47, 79, 11, 39, 187, 223,
)

// Decodes an entry of the string table once and caches the result
private fun decryptString(id: Int, salt: Int, key: Int): String {
  // Only the low 16 bits of id xor key xor the constant pick the slot.
  val index = (id xor key xor 0x6561) and 0xffff
  if (decryptedStrings[index] == null) {
    val chars = encryptedStrings[index]!!.toCharArray()
    val shift = stringShifts[chars[0].code and 0xff]
    val mixed = salt xor key
    // Two starting bytes come from the low and high bytes of salt xor key, each reduced by the
    // shift and wrapped back into 0 to 255.
    var low = (mixed and 0xff) - shift
    if (low < 0) {
      low += 256
    }
    var high = ((mixed and 0xffff) ushr 8) - shift
    if (high < 0) {
      high += 256
    }
    // Even positions use the low byte and odd positions use the high byte. After each character
    // its byte is rotated right by 3 within 8 bits and xored with the decoded character, so each
    // output depends on all earlier characters of the same parity.
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor low).toChar()
        low = (((low ushr 3) or (low shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor high).toChar()
        high = (((high ushr 3) or (high shl 5)) xor chars[j].code) and 0xff
      }
    }
    // Interned and cached, so later calls return the same instance without decoding again.
    decryptedStrings[index] = String(chars).intern()
  }
  return decryptedStrings[index]!!
}
