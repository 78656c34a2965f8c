/*
 * Supplies the helpers behind the panel of user circles: the label for the "more users" badge,
 * circle tooltips, the follow-me balloon, the per-user action popup, follow toggling, and the
 * choice of which users fill the visible circles. Each helper gets the project's UserManager and
 * reads its me, lead, connectedUsers or sessionEnabled values, or calls its follow methods. All
 * shown text comes from decodeString, which maps its arguments onto a slot filled by
 * loadEncodedStrings and caches the result in decodedStrings. Both tables are top-level
 * properties, so they are initialized before any function here runs.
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
import com.intellij.openapi.ui.popup.BalloonBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.GotItTextBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector

@NlsActions.ActionText
fun createMoreUsersIconText(moreUsers: Int): @NlsActions.ActionText String {
  // A count of zero or less fails this assertion, but only when JVM assertions are enabled;
  // otherwise it falls through to the digit branch.
  assert(moreUsers > 0) { decodeString(-1686127628, -1686120103, 98907115731146L.toInt()) }
  // Counts of 10 or more get one fixed label instead of digits, so 12 and 40 show the same text,
  // while 4 shows "4".
  return if (moreUsers > 9) {
    decodeString(-1686127625, -1686112362, 98907115731146L.toInt())
  } else moreUsers.toString()
}

fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val context = UserManager.getInstance(project)
  // If the current user is not known yet, nothing is shown.
  val myId = context.me.value ?: return
  // The balloon body is a single link built by followLinkText; clicking it calls
  // requestOtherToFollow.
  GotItComponentBuilder {
    followLinkText(context, this)
  }.withHeader(CodeWithMeUsersGroup.getNameWithInfo(myId, CodeWithMeUsersGroup.getAdditionText(myId, CodeWithMeCommonBundle.message(decodeString(-1276110578, -1276108093, 113467464882745L.toInt()))), false))
    .showButton(false)
    .build(project) {
      // configureBalloon makes the balloon close on an outside click or a link click, so using the
      // link also dismisses it.
      configureBalloon(this)
    }.show(point, Balloon.Position.below)
}

fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  // The right click is logged before the popup is built, so it is counted even if the popup fails
  // to show.
  CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleRightClick(user)
  val userGroupContext = UserManager.getInstance(project)
  val group = createActionGroup(userGroupContext, user)
  val displayText = CodeWithMeUsersGroup.getName(user)
  // The data context is taken from the component under the click point, so the group's actions see
  // that component's context.
  val popup = JBPopupFactory.getInstance().createActionGroupPopup(displayText, group,
                                                                  DataManager.getInstance().getDataContext(point.originalComponent),
                                                                  null, false)
  popup.show(point)
}

fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val context = UserManager.getInstance(project)
  // Clicking the circle of the user already being followed stops following; clicking any other
  // user jumps to them first and then starts following them.
  if (context.lead.value == user) {
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
    context.stopFollowingOrSync()
  }
  else {
    CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
    context.jumpTo(user)
    context.startFollowing(user)
  }
}

/**
 * The own-circle check comes first, so your own circle gets that text even when you are the lead.
 */
fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel) = when {
  isMe(user) -> CodeWithMeCommonBundle.message(decodeString(-1987484509, 1987506964, 91927492519833L.toInt()))
  lead == user -> CodeWithMeCommonBundle.message(decodeString(-1987484512, 1987488116, 91927492519833L.toInt()))
  else -> CodeWithMeCommonBundle.message(decodeString(-1987484511, 1987509671, 91927492519833L.toInt()))
}

/**
 * Keeps the visible circles stable: surviving users keep their slots, priority users (yourself in
 * the new UI, the host, the lead) are written from slot 0 on, and empty slots are filled from
 * connectedUsers in order. Example: no previous users, classic UI, host H, no lead, connected [A,
 * B, C, D] gives [H, A, B].
 */
fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val realUsers = userManager.connectedUsers
  // Previously shown users who have disconnected are dropped, but your own entry is kept even
  // though it is not in connectedUsers.
  val usedSlots = prevVisibleUsers.filter { isMe(it) || it in realUsers }
  // Exactly three slots; any slot without a surviving user starts as null.
  val result = MutableList<RdUserModel?>(3) { usedSlots.getOrNull(it) }

  // Write cursor for the priority entries; each write replaces whatever that slot held.
  var i = 0
  if (ExperimentalUI.isNewUI()) {
    userManager.me.value?.let {
      result[i++] = it
    }
  }

  getHost(userManager)?.let {
    if (!result.contains(it)) result[i++] = it
  }

  // The lead is only placed if still connected and not already shown.
  userManager.lead.value?.let { lead ->
    if (!result.contains(lead) && lead in realUsers) result[i++] = lead
  }

  var realUserIndex = 0
  // The loop ends when the cursor passes the last slot or the connected users run out. Occupied
  // slots are skipped, and users who are already shown are not added twice.
  while (i in 0 until result.size && realUserIndex < realUsers.size) {
    if (result[i] != null) {
      i++
      continue
    }
    val user = realUsers[realUserIndex]
    if (!result.contains(user)) {
      result[i++] = user
    }
    realUserIndex++
  }

  // Unfilled slots are removed, so fewer than three users are returned when not enough users are
  // available.
  return result.filterNotNull()
}

fun getUserCountForUserPane(userManager: UserManager) = when {
  // In the new UI with a session enabled, the count is one more than connectedUsers, so 3
  // connected users give 4.
  ExperimentalUI.isNewUI() && userManager.sessionEnabled.value -> userManager.connectedUsers.size + 1
  else -> userManager.connectedUsers.size
}

private fun followLinkText(userManager: UserManager, builder: GotItTextBuilder) =
  builder.link(CodeWithMeCommonBundle.message(decodeString(818026570, -818032317, 59924201741161L.toInt()))) {
    userManager.requestOtherToFollow()
  }

/**
 * Both options make the balloon transient, and the callout arrow is turned off.
 */
private fun configureBalloon(builder: BalloonBuilder) = builder.run {
  setHideOnClickOutside(true)
  setShowCallout(false)
  setHideOnLinkClick(true)
}

// Strings are stored encoded and decoded on first use.
private val encodedStrings: Array<String?> = loadEncodedStrings()
/**
 * Cache with one entry per slot of encodedStrings; an entry stays null until decodeString first
 * asks for that slot.
 */
private val decodedStrings = arrayOfNulls<String>(19)

/**
 * Each triple holds the encoded data, the length of its first chunk and a key. The chunks of both
 * blocks are appended in order to one 19-slot array.
 */
private fun loadEncodedStrings(): Array<String?> {
  val result = arrayOfNulls<String>(19)
  var count = 0
  // Each block is a sequence of chunks; every chunk after the first is prefixed by its length.
  for ((data, firstLength, key) in arrayOf(Triple("", 16, 49), Triple("", 11, 99))) {
    var length = firstLength
    var pos = -1
    while (true) {
      // Steps past the length character before each chunk; on the first pass this only moves pos
      // from -1 to 0.
      pos++
      val chars = data.substring(pos, pos + length).toCharArray()
      var j = 0
      do {
        // The mask repeats every 7 characters of a chunk and is combined with the block key.
        val mask = when (j % 7) { 0 -> 9; 1 -> 56; 2 -> 67; 3 -> 71; 4 -> 39; 5 -> 46; else -> 43 }
        chars[j] = (chars[j].code xor (key xor mask)).toChar()
        j++
      } while (j < chars.size)
      result[count++] = String(chars).intern()
      pos += length
      // Decoding stops once the chunk reaches the end of the data; otherwise the character after
      // the chunk gives the next chunk's length.
      if (pos >= data.length) break
      length = data[pos].code
    }
  }
  return result
}

private fun decodeString(index: Int, key: Int, seed: Int): String {
  // The slot comes from the low 16 bits of index xor seed xor 0x333, and it must fall within 0..18
  // or the array access throws.
  val slot = (index xor seed xor 0x333) and 0xffff
  // Each slot is decoded once, and later calls return the cached string.
  if (decodedStrings[slot] == null) {
    val chars = encodedStrings[slot]!!.toCharArray()
    // The shift is picked by the low byte of the first stored character.
    val shift = when (chars[0].code and 0xff) {
      0 -> 182; 1 -> 75; 2 -> 185; 3 -> 174; 4 -> 226; 5 -> 26; 6 -> 32; 7 -> 11; 8 -> 129; 9 -> 65
      10 -> 82; 11 -> 128; 12 -> 210; 13 -> 246; 14 -> 187; 15 -> 64; 16 -> 192; 17 -> 243; 18 -> 134; 19 -> 167
      20 -> 62; 21 -> 111; 22 -> 13; 23 -> 40; 24 -> 148; 25 -> 152; 26 -> 12; 27 -> 57; 28 -> 94; 29 -> 175
      30 -> 16; 31 -> 25; 32 -> 35; 33 -> 238; 34 -> 80; 35 -> 183; 36 -> 85; 37 -> 24; 38 -> 196; 39 -> 231
      40 -> 110; 41 -> 218; 42 -> 225; 43 -> 66; 44 -> 100; 45 -> 2; 46 -> 209; 47 -> 206; 48 -> 232; 49 -> 117
      50 -> 113; 51 -> 241; 52 -> 55; 53 -> 104; 54 -> 191; 55 -> 10; 56 -> 21; 57 -> 248; 58 -> 184; 59 -> 181
      60 -> 45; 61 -> 50; 62 -> 195; 63 -> 221; 64 -> 122; 65 -> 154; 66 -> 49; 67 -> 103; 68 -> 170; 69 -> 142
      70 -> 179; 71 -> 88; 72 -> 93; 73 -> 76; 74 -> 34; 75 -> 223; 76 -> 47; 77 -> 150; 78 -> 51; 79 -> 199
      80 -> 213; 81 -> 72; 82 -> 92; 83 -> 161; 84 -> 189; 85 -> 254; 86 -> 237; 87 -> 166; 88 -> 99; 89 -> 36
      90 -> 211; 91 -> 124; 92 -> 61; 93 -> 255; 94 -> 240; 95 -> 171; 96 -> 147; 97 -> 220; 98 -> 95; 99 -> 130
      100 -> 215; 101 -> 19; 102 -> 205; 103 -> 81; 104 -> 228; 105 -> 106; 106 -> 69; 107 -> 172; 108 -> 41; 109 -> 63
      110 -> 44; 111 -> 235; 112 -> 4; 113 -> 163; 114 -> 70; 115 -> 202; 116 -> 112; 117 -> 59; 118 -> 141; 119 -> 173
      120 -> 1; 121 -> 222; 122 -> 37; 123 -> 137; 124 -> 58; 125 -> 186; 126 -> 200; 127 -> 96; 128 -> 73; 129 -> 126
      130 -> 230; 131 -> 98; 132 -> 204; 133 -> 84; 134 -> 125; 135 -> 119; 136 -> 60; 137 -> 219; 138 -> 108; 139 -> 144
      140 -> 87; 141 -> 143; 142 -> 115; 143 -> 53; 144 -> 114; 145 -> 17; 146 -> 247; 147 -> 157; 148 -> 242; 149 -> 180
      150 -> 227; 151 -> 131; 152 -> 28; 153 -> 245; 154 -> 56; 155 -> 48; 156 -> 22; 157 -> 153; 158 -> 168; 159 -> 158
      160 -> 217; 161 -> 207; 162 -> 146; 163 -> 140; 164 -> 212; 165 -> 31; 166 -> 121; 167 -> 176; 168 -> 109; 169 -> 97
      170 -> 7; 171 -> 68; 172 -> 198; 173 -> 91; 174 -> 193; 175 -> 244; 176 -> 116; 177 -> 177; 178 -> 8; 179 -> 203
      180 -> 71; 181 -> 107; 182 -> 38; 183 -> 208; 184 -> 229; 185 -> 164; 186 -> 145; 187 -> 139; 188 -> 118; 189 -> 132
      190 -> 120; 191 -> 52; 192 -> 6; 193 -> 33; 194 -> 201; 195 -> 3; 196 -> 138; 197 -> 9; 198 -> 77; 199 -> 253
      200 -> 83; 201 -> 224; 202 -> 136; 203 -> 216; 204 -> 23; 205 -> 79; 206 -> 102; 207 -> 78; 208 -> 160; 209 -> 169
      210 -> 29; 211 -> 178; 212 -> 123; 213 -> 159; 214 -> 249; 215 -> 197; 216 -> 14; 217 -> 233; 218 -> 236; 219 -> 155
      220 -> 156; 221 -> 149; 222 -> 133; 223 -> 151; 224 -> 234; 225 -> 42; 226 -> 251; 227 -> 39; 228 -> 74; 229 -> 239
      230 -> 54; 231 -> 18; 232 -> 190; 233 -> 194; 234 -> 135; 235 -> 5; 236 -> 89; 237 -> 252; 238 -> 67; 239 -> 127
      240 -> 90; 241 -> 162; 242 -> 46; 243 -> 86; 244 -> 250; 245 -> 105; 246 -> 101; 247 -> 0; 248 -> 43; 249 -> 188
      250 -> 30; 251 -> 27; 252 -> 214; 253 -> 20; 254 -> 15
      else -> 165
    }
    // Even and odd positions start from separate keys: the first and second bytes of key xor seed,
    // each reduced by the shift and wrapped into 0..255. For example, a byte of 10 with a shift of
    // 30 gives -20, which becomes 236.
    val mixed = key xor seed
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    // After each character, its key is rotated right by 3 within 8 bits and xored with the decoded
    // character. So each character depends on the earlier characters of the same parity, and
    // decoding has to run from the start.
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    // The interned string is stored so later lookups of this slot skip decoding.
    decodedStrings[slot] = String(chars).intern()
  }
  return decodedStrings[slot]!!
}
