/*
 * Renders one collaboration participant as a round avatar showing the upper-cased first letter of
 * their name in their colours, and sends left clicks, right clicks and hover tooltips to callbacks
 * supplied by the caller. Each update call swaps in a new user model and ends the previous
 * update's nested lifetime, which drops every subscription made for the earlier user. When a
 * project and a lifetime are both given, update also subscribes to the user's telephony
 * properties, so the avatar shows call, microphone, camera or screen-sharing status. Setting state
 * changes the ring drawn around the avatar. Message keys come from an encoded string table in the
 * companion object, which is decoded on first use and cached per index.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.control.Circle.CircleState
import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidget
import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidgetStroke
import com.intellij.cwm.plugin.common.control.icons.coolIcon.TelephonyState
import com.intellij.cwm.plugin.common.telephony.TelephonyManager
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.ui.customization.CustomizationUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ClientProperty
import com.intellij.ui.ColorUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.TelephonyProperties
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

internal class RdNewUiUserCircle(
  val onLeftClick: (RdUserModel, MouseEvent) -> Unit,
  val onRightClick: (RdUserModel) -> Unit,
  val getTooltip: (RdUserModel) -> String,
  private var data: RdUserModel? = null,
) : IRdUserCircle {
  override val view = CWMCoolUserWidget("").apply {
    // Sets the flag that disables the customize popup on this widget, so that right clicks reach
    // only onRightClick.
    ClientProperty.put(this, CustomizationUtil.DISABLE_CUSTOMIZE_POPUP_KEY, true)
    addMouseListener(object : MouseAdapter() {
      // Clicks that arrive before the first update, while data is null, are ignored. Buttons other
      // than left and right do nothing.
      override fun mouseClicked(e: MouseEvent) = data?.let {
        when {
          SwingUtilities.isLeftMouseButton(e) -> onLeftClick(it, e)
          SwingUtilities.isRightMouseButton(e) -> onRightClick(it)
          else -> Unit
        }
      } ?: Unit

      override fun mouseEntered(e: MouseEvent) {
        // The tooltip is built on each hover rather than at update, so it always uses the latest
        // getTooltip result.
        data?.let {
          showToolTip()
        }
      }
    })
  }

  override val userModel: RdUserModel?
    get() = data

  /**
   * This nested lifetime belongs to the most recent update call. Terminating it ends every
   * telephony subscription made for the previous user.
   */
  private var lastUpdateLifetime: LifetimeDefinition? = null

  override fun update(userModel: RdUserModel, project: Project?, userProperties: RdUserProperties?, lifetime: Lifetime?) {
    // This must happen before new subscriptions are made. Otherwise the old user's listeners would
    // keep writing into the shared view.
    lastUpdateLifetime?.terminate()

    // With a null lifetime no subscriptions are made, and the telephony icon stays cleared.
    lastUpdateLifetime = if (lifetime != null) lifetime.createNested() else null
    data = userModel

    view.background = userModel.getBackgroundColor()
    view.foreground = userModel.getForegroundColor()
    // Only the first character is shown, upper-cased. For example, "alice" displays as "A".
    userModel.name[0].uppercaseChar().let { view.text = it.toString() }
    // Clears the previous user's call icon so it does not linger until new telephony values
    // arrive.
    view.telephonyState = null
    view.repaint()


    if (project != null && lastUpdateLifetime != null) {
      adviseOnTelephony(userProperties, project, lastUpdateLifetime!!)
    }
  }

  private fun adviseOnTelephony(
    userProperties: RdUserProperties?,
    project: Project,
    lifetime: Lifetime,
  ) {
    userProperties ?: return
    val telephonyProperties = userProperties.telephonyProperty ?: return

    // Runs for each value of the telephony property. Every inner subscription uses the update
    // lifetime, so it lives until the next update, not until the next outer value.
    telephonyProperties.advise(lifetime) {
      // While the local TelephonyManager reports canJoinCall, no status icon is shown for this
      // user.
      if (TelephonyManager.getInstance(project).canJoinCall()) {
        view.telephonyState = null
        return@advise
      }
      // A null value means the user has no telephony state, so the icon is cleared.
      val state = it ?: run {
        view.telephonyState = null
        return@advise
      }

      // Each of the four flag listeners recomputes the state from all four flags, so the order in
      // which the flags change does not affect the result.
      state.isJoinedToCall.advise(lifetime) { view.telephonyState = getState(state) }

      state.isMicrophoneEnabled.advise(lifetime) { view.telephonyState = getState(state) }

      state.isCameraEnabled.advise(lifetime) { view.telephonyState = getState(state) }

      state.isSharingEnabled.advise(lifetime) { view.telephonyState = getState(state) }
    }
  }

  /**
   * Priority runs as follows: not joined gives null, then sharing beats camera, and camera beats
   * microphone. Unset flags count as false. For example, joined with camera on, sharing off and
   * mic on gives CamOn.
   */
  internal fun getState(properties: TelephonyProperties): TelephonyState? {
    val joined = properties.isJoinedToCall.valueOrNull ?: false
    if (!joined) return null
    val screenSharing = properties.isSharingEnabled.valueOrNull ?: false
    if (screenSharing) return TelephonyState.ScreenSharingOn
    val camEnabled = properties.isCameraEnabled.valueOrNull ?: false
    if (camEnabled) return TelephonyState.CamOn
    val micEnabled = properties.isMicrophoneEnabled.valueOrNull ?: false
    return if (micEnabled) TelephonyState.MicOn else TelephonyState.MicOff
  }

  override var state: CircleState = CircleState.NORMAL
    set(value) {
      field = value
      // Each circle state maps to exactly one stroke, and the view is repainted to show it.
      view.stroke = when (value) {
        CircleState.NORMAL -> CWMCoolUserWidgetStroke.None
        CircleState.FOLLOWED -> CWMCoolUserWidgetStroke.Follow
        CircleState.FULL_SYNC -> CWMCoolUserWidgetStroke.FullSync
      }
      view.repaint()
    }

  private fun showToolTip() {
    // No tooltip is set while any popup is active, or before the first update.
    if (JBPopupFactory.getInstance().isPopupActive || data == null) return
    val sessionInfo = getTooltip(data!!)
    // Null or empty tooltip text gives the plain name. Otherwise a bundle message is formatted
    // from the name, the tooltip foreground colour as hex, and the session text.
    view.toolTipText = (sessionInfo.isNullOrEmpty()).let {
      if (it) data!!.getName() else CodeWithMePlatformBundle.message(decryptString(1290908430 + 28367, 1290908430 + 23821, 79837856110306L.toInt()),
                                                                     data!!.getName(),
                                                                     ColorUtil.toHex(CWMDrawingData.toolTipForeground), sessionInfo)
    }
  }

  /**
   * For the local user, a bundle message is passed as the extra text. For everyone else, null is
   * passed.
   */
  private fun RdUserModel.getName(): String {
    return CodeWithMeUsersGroup.getNameWithInfo(
      this, CodeWithMeUsersGroup.getAdditionText(
      this,
      if (this.isMe()) CodeWithMePlatformBundle.message(decryptString(552984330 - 32055, 552984330 - (-27406).toChar().code, 94389943326446L.toInt())) else null
    ), false
    )
  }

  private companion object {
    /**
     * An eight-entry table, filled once in init and read by decryptString through the index it
     * derives.
     */
    private val encryptedStrings: Array<String?>

    // Builds the encoded string table from length-prefixed chunks.
    init {
      val strings = arrayOfNulls<String>(8)
      var count = 0
      // Each chunk is paired with the length of its first segment. After each segment, the code of
      // the next character gives the next segment's length, until the chunk ends. Every character
      // is XORed with 65 xor chunkMask(j % 7).
      for ((chunk, firstLength) in listOf("" to 11, "" to 10)) {
        var length = firstLength
        var position = 0
        while (true) {
          val chars = chunk.substring(position, position + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (65 xor chunkMask(j % 7))).toChar()
          }
          strings[count++] = String(chars).intern()
          position += length
          if (position >= chunk.length) break
          length = chunk[position].code
          position++
        }
      }
      encryptedStrings = strings
    }

    /**
     * A cache the same size as the table. A null entry means that index has not been decoded yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(8)

    /**
     * Supplies the repeating seven-position mask used by init. Since j % 7 never exceeds 6,
     * position 6 is the only one that reaches the else branch.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 39; 1 -> 108; 2 -> 49; 3 -> 51; 4 -> 17; 5 -> 127
      else -> 86
    }

    /**
     * A byte-to-byte table that gives the starting shift from the first encoded character. Inputs
     * outside 0..254 give 128.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 95; 1 -> 104; 2 -> 94; 3 -> 150; 4 -> 14; 5 -> 189; 6 -> 15; 7 -> 49
      8 -> 157; 9 -> 90; 10 -> 118; 11 -> 139; 12 -> 250; 13 -> 168; 14 -> 196; 15 -> 20
      16 -> 110; 17 -> 113; 18 -> 33; 19 -> 133; 20 -> 158; 21 -> 17; 22 -> 169; 23 -> 180
      24 -> 247; 25 -> 148; 26 -> 86; 27 -> 163; 28 -> 172; 29 -> 206; 30 -> 199; 31 -> 207
      32 -> 251; 33 -> 29; 34 -> 6; 35 -> 7; 36 -> 225; 37 -> 173; 38 -> 186; 39 -> 92
      40 -> 67; 41 -> 218; 42 -> 107; 43 -> 88; 44 -> 147; 45 -> 75; 46 -> 34; 47 -> 153
      48 -> 18; 49 -> 69; 50 -> 183; 51 -> 119; 52 -> 120; 53 -> 47; 54 -> 213; 55 -> 44
      56 -> 101; 57 -> 106; 58 -> 177; 59 -> 87; 60 -> 40; 61 -> 61; 62 -> 54; 63 -> 215
      64 -> 191; 65 -> 211; 66 -> 226; 67 -> 142; 68 -> 129; 69 -> 249; 70 -> 99; 71 -> 26
      72 -> 62; 73 -> 184; 74 -> 217; 75 -> 84; 76 -> 187; 77 -> 112; 78 -> 114; 79 -> 141
      80 -> 245; 81 -> 3; 82 -> 53; 83 -> 55; 84 -> 63; 85 -> 221; 86 -> 0; 87 -> 222
      88 -> 60; 89 -> 224; 90 -> 52; 91 -> 108; 92 -> 174; 93 -> 248; 94 -> 72; 95 -> 219
      96 -> 25; 97 -> 126; 98 -> 80; 99 -> 145; 100 -> 212; 101 -> 37; 102 -> 66; 103 -> 81
      104 -> 136; 105 -> 50; 106 -> 194; 107 -> 59; 108 -> 78; 109 -> 11; 110 -> 182; 111 -> 237
      112 -> 1; 113 -> 200; 114 -> 13; 115 -> 190; 116 -> 253; 117 -> 154; 118 -> 71; 119 -> 149
      120 -> 220; 121 -> 43; 122 -> 214; 123 -> 144; 124 -> 155; 125 -> 176; 126 -> 5; 127 -> 82
      128 -> 171; 129 -> 181; 130 -> 164; 131 -> 193; 132 -> 42; 133 -> 197; 134 -> 65; 135 -> 89
      136 -> 70; 137 -> 30; 138 -> 83; 139 -> 242; 140 -> 160; 141 -> 134; 142 -> 209; 143 -> 45
      144 -> 27; 145 -> 227; 146 -> 68; 147 -> 32; 148 -> 156; 149 -> 202; 150 -> 132; 151 -> 208
      152 -> 216; 153 -> 138; 154 -> 236; 155 -> 64; 156 -> 146; 157 -> 4; 158 -> 195; 159 -> 24
      160 -> 252; 161 -> 231; 162 -> 74; 163 -> 185; 164 -> 167; 165 -> 8; 166 -> 9; 167 -> 85
      168 -> 140; 169 -> 246; 170 -> 48; 171 -> 135; 172 -> 205; 173 -> 125; 174 -> 255; 175 -> 76
      176 -> 124; 177 -> 21; 178 -> 192; 179 -> 96; 180 -> 223; 181 -> 111; 182 -> 230; 183 -> 121
      184 -> 100; 185 -> 10; 186 -> 102; 187 -> 228; 188 -> 116; 189 -> 235; 190 -> 127; 191 -> 131
      192 -> 238; 193 -> 162; 194 -> 41; 195 -> 28; 196 -> 179; 197 -> 73; 198 -> 203; 199 -> 57
      200 -> 23; 201 -> 91; 202 -> 137; 203 -> 188; 204 -> 35; 205 -> 175; 206 -> 143; 207 -> 38
      208 -> 2; 209 -> 122; 210 -> 58; 211 -> 36; 212 -> 79; 213 -> 232; 214 -> 233; 215 -> 22
      216 -> 16; 217 -> 254; 218 -> 210; 219 -> 97; 220 -> 166; 221 -> 165; 222 -> 56; 223 -> 31
      224 -> 51; 225 -> 98; 226 -> 178; 227 -> 240; 228 -> 12; 229 -> 123; 230 -> 239; 231 -> 201
      232 -> 103; 233 -> 234; 234 -> 39; 235 -> 115; 236 -> 241; 237 -> 77; 238 -> 198; 239 -> 151
      240 -> 93; 241 -> 46; 242 -> 170; 243 -> 105; 244 -> 159; 245 -> 243; 246 -> 130; 247 -> 244
      248 -> 152; 249 -> 204; 250 -> 109; 251 -> 229; 252 -> 161; 253 -> 117; 254 -> 19
      else -> 128
    }

    // Decodes one entry of the string table and caches the result.
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      // The index is the low 16 bits of selector xor key xor a fixed mask. It must fall below 8,
      // or the array access throws.
      val index = (selector xor key xor 0xffffb73a.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      // Two running keys are taken from the low byte and the second byte of seed xor key, each
      // minus the shift and wrapped into 0..255. For example, a low byte of 10 with a shift of 20
      // gives -10, which wraps to 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys. After each character, its key is rotated right
      // by three within eight bits and XORed with the decoded character, so each output depends on
      // all earlier characters of the same parity.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The result is interned and cached, so later calls for this index return the same instance
      // without decoding again.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
