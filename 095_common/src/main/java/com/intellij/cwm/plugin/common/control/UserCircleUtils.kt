/*
 * Provides the helpers behind the user circle panel: picking up to three users to show, their
 * tooltip and overflow-count texts, the follow toggle on left click, the action popup on right
 * click, and a balloon that asks everyone to follow the local user. Bundle keys passed to
 * CodeWithMeCommonBundle.message are rebuilt at run time by decryptString from encodedStrings and
 * cached in decodedStrings. getUsersForCirclePanel keeps previously visible users that are still
 * connected, then fills the slots in priority order: me, host, lead, then other connected users.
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
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector

/**
 * Filled once when the file's top-level state loads; it holds 19 masked segments, and
 * decryptString picks one by index.
 */
private val encodedStrings: Array<String?> = unpackEncodedStrings()
/**
 * Per-index cache for decryptString; a null entry means that slot has not been decoded yet.
 */
private val decodedStrings = arrayOfNulls<String>(19)

// Splits the packed blobs into their masked segments.
private fun unpackEncodedStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(19)
  // The first call fills slots from 0 and returns the next free index, so the second call appends
  // after it; each call uses its own first length and mask.
  val count = unpackSegments("", 16, 100, strings, 0)
  unpackSegments("", 11, 87, strings, count)
  return strings
}

// Each segment is followed by the length char of the next one; the first length is passed in.
private fun unpackSegments(blob: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
  var count = start
  var length = firstLength
  var index = -1
  while (true) {
    index++
    val chars = blob.substring(index, index + length).toCharArray()
    var position = 0
    do {
      // Each char is XORed with the call's mask combined with segmentMask(position % 7), so the
      // key pattern repeats every seven chars; for example, position 8 uses segmentMask(1).
      chars[position] = (chars[position].code xor (mask xor segmentMask(position % 7))).toChar()
      position++
    }
    while (position < chars.size)
    target[count++] = String(chars).intern()
    // index now points at the char holding the next segment's length, and the increment at the top
    // of the loop steps past it before the substring is cut.
    index += length
    if (index >= blob.length) return count
    length = blob[index].code
  }
}

/**
 * Only positions 0 to 6 arrive here because of the % 7 at the call site, so position 6 takes the
 * else branch.
 */
private fun segmentMask(position: Int): Int = when (position) {
  0 -> 44
  1 -> 110
  2 -> 67
  3 -> 93
  4 -> 16
  5 -> 29
  else -> 67
}

private fun decryptString(indexSeed: Int, keySeed: Int, commonSeed: Int): String {
  // Only the low 16 bits are kept, and the result must fall in 0..18 or the array access throws.
  val index = (indexSeed xor commonSeed xor 0xffff87e3.toInt()) and 0xffff
  var value = decodedStrings[index]
  // Decoding runs only on the first request for an index; later calls return the cached interned
  // string.
  if (value == null) {
    val chars = encodedStrings[index]!!.toCharArray()
    // The low byte of the first masked char selects the offset that is subtracted from both key
    // bytes.
    val offset = charOffset(chars[0].code and 0xff)
    val key = keySeed xor commonSeed
    // Even positions start from the key's low byte minus the offset, wrapped into 0..255; for
    // example, a low byte of 10 with offset 42 gives -32, which becomes 224.
    var evenMask = (key and 0xff) - offset
    if (evenMask < 0) {
      evenMask += 256
    }
    // Odd positions start from the key's second byte, with the same subtraction and wrap.
    var oddMask = ((key and 0xffff) ushr 8) - offset
    if (oddMask < 0) {
      oddMask += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenMask).toChar()
        // The mask is rotated right by 3 within 8 bits and then XORed with the char just decoded,
        // so each even char depends on all earlier even chars and must be decoded in order; odd
        // chars follow the same chain separately.
        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
      }
      else {
        chars[position] = (chars[position].code xor oddMask).toChar()
        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
      }
    }
    value = String(chars).intern()
    decodedStrings[index] = value
  }
  return value
}

/**
 * Maps every byte value 0..255 to an offset, with 255 handled by the else branch.
 */
private fun charOffset(code: Int): Int = when (code) {
  0 -> 171
  1 -> 193
  2 -> 131
  3 -> 87
  4 -> 157
  5 -> 60
  6 -> 194
  7 -> 148
  8 -> 102
  9 -> 163
  10 -> 42
  11 -> 122
  12 -> 149
  13 -> 158
  14 -> 164
  15 -> 109
  16 -> 166
  17 -> 141
  18 -> 110
  19 -> 78
  20 -> 68
  21 -> 47
  22 -> 172
  23 -> 255
  24 -> 238
  25 -> 227
  26 -> 133
  27 -> 7
  28 -> 140
  29 -> 132
  30 -> 64
  31 -> 82
  32 -> 188
  33 -> 107
  34 -> 199
  35 -> 104
  36 -> 5
  37 -> 29
  38 -> 41
  39 -> 174
  40 -> 178
  41 -> 81
  42 -> 34
  43 -> 161
  44 -> 160
  45 -> 32
  46 -> 19
  47 -> 250
  48 -> 3
  49 -> 191
  50 -> 127
  51 -> 18
  52 -> 155
  53 -> 144
  54 -> 80
  55 -> 94
  56 -> 48
  57 -> 210
  58 -> 97
  59 -> 93
  60 -> 219
  61 -> 91
  62 -> 228
  63 -> 239
  64 -> 130
  65 -> 233
  66 -> 38
  67 -> 251
  68 -> 119
  69 -> 24
  70 -> 192
  71 -> 136
  72 -> 36
  73 -> 39
  74 -> 40
  75 -> 17
  76 -> 177
  77 -> 14
  78 -> 223
  79 -> 230
  80 -> 66
  81 -> 59
  82 -> 138
  83 -> 114
  84 -> 126
  85 -> 84
  86 -> 139
  87 -> 30
  88 -> 209
  89 -> 22
  90 -> 57
  91 -> 6
  92 -> 150
  93 -> 16
  94 -> 143
  95 -> 225
  96 -> 28
  97 -> 75
  98 -> 204
  99 -> 0
  100 -> 11
  101 -> 147
  102 -> 167
  103 -> 183
  104 -> 86
  105 -> 134
  106 -> 33
  107 -> 52
  108 -> 101
  109 -> 21
  110 -> 187
  111 -> 37
  112 -> 168
  113 -> 99
  114 -> 2
  115 -> 181
  116 -> 240
  117 -> 241
  118 -> 211
  119 -> 156
  120 -> 31
  121 -> 217
  122 -> 215
  123 -> 108
  124 -> 124
  125 -> 218
  126 -> 112
  127 -> 200
  128 -> 121
  129 -> 146
  130 -> 111
  131 -> 54
  132 -> 248
  133 -> 120
  134 -> 89
  135 -> 190
  136 -> 245
  137 -> 88
  138 -> 198
  139 -> 49
  140 -> 44
  141 -> 129
  142 -> 117
  143 -> 135
  144 -> 95
  145 -> 50
  146 -> 185
  147 -> 220
  148 -> 98
  149 -> 154
  150 -> 55
  151 -> 189
  152 -> 249
  153 -> 106
  154 -> 83
  155 -> 182
  156 -> 145
  157 -> 96
  158 -> 236
  159 -> 43
  160 -> 170
  161 -> 151
  162 -> 62
  163 -> 8
  164 -> 179
  165 -> 234
  166 -> 247
  167 -> 159
  168 -> 27
  169 -> 176
  170 -> 253
  171 -> 202
  172 -> 125
  173 -> 175
  174 -> 105
  175 -> 205
  176 -> 153
  177 -> 113
  178 -> 63
  179 -> 195
  180 -> 173
  181 -> 196
  182 -> 212
  183 -> 61
  184 -> 69
  185 -> 254
  186 -> 56
  187 -> 203
  188 -> 10
  189 -> 207
  190 -> 165
  191 -> 77
  192 -> 169
  193 -> 23
  194 -> 232
  195 -> 137
  196 -> 103
  197 -> 242
  198 -> 216
  199 -> 12
  200 -> 118
  201 -> 100
  202 -> 201
  203 -> 90
  204 -> 79
  205 -> 72
  206 -> 244
  207 -> 213
  208 -> 9
  209 -> 142
  210 -> 74
  211 -> 206
  212 -> 115
  213 -> 70
  214 -> 116
  215 -> 226
  216 -> 214
  217 -> 15
  218 -> 152
  219 -> 162
  220 -> 25
  221 -> 4
  222 -> 208
  223 -> 65
  224 -> 67
  225 -> 76
  226 -> 235
  227 -> 58
  228 -> 184
  229 -> 53
  230 -> 237
  231 -> 243
  232 -> 73
  233 -> 229
  234 -> 231
  235 -> 26
  236 -> 51
  237 -> 71
  238 -> 224
  239 -> 92
  240 -> 85
  241 -> 186
  242 -> 35
  243 -> 221
  244 -> 46
  245 -> 252
  246 -> 20
  247 -> 123
  248 -> 13
  249 -> 180
  250 -> 1
  251 -> 45
  252 -> 128
  253 -> 197
  254 -> 246
  else -> 222
}

/**
 * Returns at most three users, in slot order, from the previously shown users and the current
 * connection state.
 */
internal fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val connectedUsers = userManager.connectedUsers
  val visibleUsersFilteredByConnectedUsersOnly = prevVisibleUsers.filterTo(ArrayList()) { user ->
    user.isMe() || connectedUsers.contains(user)
  }

  // Three fixed slots, seeded in order with the earlier visible users that are still connected (or
  // are me), with null where there are fewer than three.
  val listOf = ArrayList<RdUserModel?>(3)
  for (i in 0 until 3) {
    listOf.add(visibleUsersFilteredByConnectedUsersOnly.getOrNull(i))
  }
  // The me, host and lead steps below overwrite slots 0, 1 and 2 in turn without checking what is
  // already there. For example, with the new UI, seed [A, B, C], host H and lead L, the result is
  // [me, H, L]. There are at most three writes, so nullIndex never goes past 3.
  var nullIndex = 0

  // 1. Insert 'me'
  if (ExperimentalUI.isNewUI()) {
    userManager.me.value?.let { me ->
      listOf[nullIndex++] = me
    }
  }

  // 2. Insert host
  userManager.getHost()?.takeIf { !listOf.contains(it) }?.let { host ->
    listOf[nullIndex++] = host
  }
  // 3. Insert lead
  userManager.lead.value?.takeIf { !listOf.contains(it) && connectedUsers.contains(it) }?.let { lead ->
    listOf[nullIndex++] = lead
  }
  // 4. Insert any other user, if any
  var left = 0
  // Fills the remaining null slots from connectedUsers, skipping slots that are already filled and
  // users already present, and stops when slots or users run out.
  while (nullIndex in listOf.indices && left in connectedUsers.indices) {
    if (listOf[nullIndex] != null) {
      nullIndex++
      continue
    }
    val nextUser = connectedUsers[left]
    if (!listOf.contains(nextUser)) {
      listOf[nullIndex++] = nextUser
    }
    left++
  }
  // Drops slots left empty, so the result may have fewer than three users or be empty.
  return listOf.filterNotNull()
}

/**
 * Shows nothing when the local user is not yet known.
 */
internal fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val userManager = UserManager.getInstance(project)
  val me = userManager.me.value ?: return

  GotItComponentBuilder {
    // Clicking the link asks the other users to follow; setHideOnLinkClick then closes the
    // balloon.
    link(CodeWithMeCommonBundle.message(decryptString(1704945254, -1704919754, 1166526177685L.toInt()))) {
      userManager.requestOtherToFollow()
    }
  }.withHeader(CodeWithMeUsersGroup.getNameWithInfo(me, CodeWithMeUsersGroup.getAdditionText(me, CodeWithMeCommonBundle.message(decryptString(-1273185683, -1273175576, 103076193320330L.toInt()))), false)
  )
    .showButton(false)
    .build(project) { gotItBuilder: BalloonBuilder ->
      gotItBuilder.setHideOnClickOutside(true)
      gotItBuilder.setShowCallout(false)
      gotItBuilder.setHideOnLinkClick(true)
    }
    .show(point, Balloon.Position.below)
}

/**
 * Clicking the current lead stops following. Clicking anyone else jumps to them first and then
 * starts following, and each branch logs its own usage event.
 */
internal fun toggleCircleFollowState(project: Project, user: RdUserModel) {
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

internal fun circleShowUserGroupPopup(project: Project, user: RdUserModel, point: RelativePoint) {
  // The right click is logged before the popup opens.
  CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCircleRightClick(user)

  val group = createActionGroup(UserManager.getInstance(project), user)
  // The popup is titled with the user's name and takes its data context from the component under
  // the click point.
  CodeWithMeUsersGroup.getName(user).let { name ->
    JBPopupFactory.getInstance().createActionGroupPopup(name, group, DataManager.getInstance().getDataContext(point.getOriginalComponent()), null, false).show(point)
  }
}

/**
 * Being me takes precedence over being the lead.
 */
internal fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String = when {
  user.isMe() -> CodeWithMeCommonBundle.message(decryptString(-1916179711, 1916184912, 55840786017515L.toInt()))
  lead == user -> CodeWithMeCommonBundle.message(decryptString(-1916179710, 1916175687, 55840786017515L.toInt()))
  else -> CodeWithMeCommonBundle.message(decryptString(-1916179709, -1916196401, 55840786017515L.toInt()))
}

/**
 * The count is connectedUsers.size, plus one under the new UI while the session is enabled.
 */
internal fun getUserCountForUserPane(userManager: UserManager): Int =
  // The new UI adds one extra slot while a session is enabled
  if (ExperimentalUI.isNewUI() && userManager.sessionEnabled.value) userManager.connectedUsers.size + 1 else userManager.connectedUsers.size

@NlsActions.ActionText
internal fun createMoreUsersIconText(moreUsers: Int): String {
  // The moreUsers > 0 check runs only when JVM assertions are enabled. Counts above 9 return one
  // fixed text instead of the digits; for example, 12 gives that text and 4 gives "4".
  assert(moreUsers > 0) { decryptString(-1762895972, -1762893754, 119187105370226L.toInt()) }
  return if (moreUsers > 9) decryptString(-1762895969, 1762906208, 119187105370226L.toInt()) else "" + moreUsers
}
