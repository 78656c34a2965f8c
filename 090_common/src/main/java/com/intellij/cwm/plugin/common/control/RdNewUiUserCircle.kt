/*
 * Shows one collaborating user as a round widget with the user's initial, colors derived from the
 * user, a stroke for the follow state and a badge for call activity. Each update call rebinds the
 * widget to a new user model and terminates the nested lifetime of the previous update, so its
 * telephony subscriptions stop before new ones are made. Clicks and hovers read the current model
 * and either forward it to the constructor callbacks or build a tooltip, and they do nothing until
 * a model is set. Four telephony listeners all recompute the badge from the full property set.
 * Tooltip texts come from a companion-object string table that is decoded on demand and cached.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidget
import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidgetStroke
import com.intellij.cwm.plugin.common.control.icons.coolIcon.TelephonyState
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.cwm.plugin.common.telephony.TelephonyManager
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

/**
 * The owner supplies the three callbacks; data stays null until the first update unless it is
 * passed here.
 */
class RdNewUiUserCircle(
  val onLeftClick: (RdUserModel, MouseEvent) -> Unit,
  val onRightClick: (RdUserModel) -> Unit,
  val getTooltip: (RdUserModel) -> String,
  private var data: RdUserModel? = null
) : IRdUserCircle {
  private val view: CWMCoolUserWidget = CWMCoolUserWidget("").apply {
    ClientProperty.put(this, CustomizationUtil.DISABLE_CUSTOMIZE_POPUP_KEY, true)
    // The user is read when the click happens, so a click always acts on the latest model; buttons
    // other than left and right are ignored.
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val user = data ?: return
        if (SwingUtilities.isLeftMouseButton(e)) {
          onLeftClick(user, e)
        }
        else if (SwingUtilities.isRightMouseButton(e)) {
          onRightClick(user)
        }
      }

      // The tooltip text is set when the pointer enters, so it reflects the user and the popup
      // state at the moment of hover.
      override fun mouseEntered(e: MouseEvent) {
        data ?: return
        showToolTip()
      }
    })
  }

  /**
   * Holds the nested lifetime of the latest update; terminating it ends every advise made in
   * adviseOnTelephony for the previous user.
   */
  private var lastUpdateLifetime: LifetimeDefinition? = null

  override fun getView() = view

  override fun getUserModel(): RdUserModel? = data

  /**
   * The old lifetime is terminated before data changes, so a late telephony event from the
   * previous user cannot overwrite the new badge.
   */
  override fun update(userModel: RdUserModel, project: Project?, userProperties: RdUserProperties?, lifetime: Lifetime?) {
    lastUpdateLifetime?.terminate()
    val createdLifetime = lifetime?.createNested()
    lastUpdateLifetime = createdLifetime
    data = userModel
    view.background = getBackgroundColor(userModel)
    view.foreground = getForegroundColor(userModel)
    view.text = userModel.name[0].uppercaseChar().toString()
    // The badge is cleared so a previous user's call state never shows; it returns only when the
    // telephony property fires.
    view.telephonyState = null
    view.repaint()

    // Without a project or a parent lifetime the circle stays static and makes no telephony
    // subscription.
    if (project == null) return
    adviseOnTelephony(userProperties, project, lastUpdateLifetime ?: return)
  }

  /**
   * Nothing is advised when the user has no telephony property. If that property fires null, or
   * while the local manager reports canJoinCall, the badge is cleared and no per-flag listeners
   * are added.
   */
  private fun adviseOnTelephony(userProperties: RdUserProperties?, project: Project, lifetime: Lifetime) {
    val telephonyProperties = userProperties?.telephonyProperty ?: return
    telephonyProperties.advise(lifetime) {
      val wasActiveTelephony = TelephonyManager.getInstance(project).canJoinCall()
      if (wasActiveTelephony || it == null) {
        view.telephonyState = null
        return@advise
      }
      // All four listeners share the update lifetime, so every one of them ends together when the
      // next update runs.
      it.isJoinedToCall.advise(lifetime, JoinedToCallListener(it))
      it.isMicrophoneEnabled.advise(lifetime, MicrophoneListener(it))
      it.isCameraEnabled.advise(lifetime, CameraListener(it))
      it.isSharingEnabled.advise(lifetime, SharingListener(it))
    }
  }

  /**
   * Priority runs sharing, then camera, then microphone. For example, joined true, sharing false
   * and camera true gives CamOn, and joined true with all three false gives MicOff; a missing or
   * false joined flag hides the badge.
   */
  private fun getState(properties: TelephonyProperties): TelephonyState? = when {
    properties.isJoinedToCall.valueOrNull != true -> null
    properties.isSharingEnabled.valueOrNull == true -> TelephonyState.ScreenSharingOn
    properties.isCameraEnabled.valueOrNull == true -> TelephonyState.CamOn
    properties.isMicrophoneEnabled.valueOrNull == true -> TelephonyState.MicOn
    else -> TelephonyState.MicOff
  }

  private var state: Circle.CircleState = Circle.CircleState.NORMAL
  override fun getState() = state
  /**
   * Maps each circle state to exactly one stroke and repaints at once so the change is visible.
   */
  override fun setState(state: Circle.CircleState) {
    this.state = state
    view.stroke = when (state) {
      Circle.CircleState.NORMAL -> CWMCoolUserWidgetStroke.None
      Circle.CircleState.FOLLOWED -> CWMCoolUserWidgetStroke.Follow
      Circle.CircleState.FULL_SYNC -> CWMCoolUserWidgetStroke.FullSync
    }
    view.repaint()
  }

  private fun showToolTip() {
    // While any popup is active the tooltip is left unchanged.
    if (JBPopupFactory.getInstance().isPopupActive) return
    val user = data ?: return
    val addition = getTooltip(user)
    // An empty addition yields the plain name; otherwise the bundle message combines the name, the
    // tooltip color as hex and the addition.
    view.toolTipText = if (addition.isEmpty()) user.getName()
    else CodeWithMePlatformBundle.message(decodeString(1357287139, 1357299590, -1357305472), user.getName(), ColorUtil.toHex(CWMDrawingData.toolTipForeground), addition)
  }

  /**
   * Only for the local user is an extra bundle text passed to getAdditionText; getNameWithInfo
   * then joins the result with the name.
   */
  private fun RdUserModel.getName(): String {
    val additionText = if (this.isMe) CodeWithMePlatformBundle.message(decodeString(-2087428366, -2087447895, 2087451027)) else null
    val additionalInfo = CodeWithMeUsersGroup.getAdditionText(this, additionText)
    return CodeWithMeUsersGroup.getNameWithInfo(this, additionalInfo, false)
  }

  /**
   * Each listener ignores its Boolean and recomputes from every flag, because the badge depends on
   * the combination of flags.
   */
  private inner class JoinedToCallListener(val properties: TelephonyProperties?) : (Boolean) -> Unit {
    override fun invoke(isJoined: Boolean) {
      view.telephonyState = if (properties == null) null else getState(properties)
    }
  }

  private inner class MicrophoneListener(val properties: TelephonyProperties?) : (Boolean) -> Unit {
    override fun invoke(isEnabled: Boolean) {
      view.telephonyState = if (properties == null) null else getState(properties)
    }
  }

  private inner class CameraListener(val properties: TelephonyProperties?) : (Boolean) -> Unit {
    override fun invoke(isStarted: Boolean) {
      view.telephonyState = if (properties == null) null else getState(properties)
    }
  }

  private inner class SharingListener(val properties: TelephonyProperties?) : (Boolean) -> Unit {
    override fun invoke(isStarted: Boolean) {
      view.telephonyState = if (properties == null) null else getState(properties)
    }
  }

  private companion object {
    private val CHUNK_MASKS = intArrayOf(59, 116, 91, 127, 90, 61, 123)

    private val SHIFT_TABLE = intArrayOf(
      248, 95, 144, 98, 48, 36, 155, 165, 52, 106, 114, 186, 251, 245, 103, 61,
      117, 164, 197, 86, 135, 59, 138, 115, 213, 163, 174, 192, 51, 34, 1, 176,
      222, 148, 223, 62, 42, 33, 3, 27, 19, 2, 244, 60, 235, 44, 241, 22,
      234, 70, 128, 110, 79, 75, 156, 175, 109, 229, 159, 91, 16, 68, 69, 72,
      78, 226, 137, 139, 247, 181, 150, 142, 63, 140, 205, 35, 93, 182, 13, 233,
      208, 168, 210, 130, 73, 162, 4, 206, 217, 107, 200, 136, 112, 249, 172, 6,
      92, 158, 132, 11, 53, 100, 252, 203, 29, 237, 179, 216, 173, 12, 191, 153,
      96, 242, 143, 104, 224, 83, 125, 77, 184, 167, 97, 67, 147, 151, 23, 9,
      227, 204, 212, 71, 225, 82, 194, 119, 113, 207, 232, 121, 46, 183, 24, 239,
      118, 15, 201, 228, 246, 202, 120, 230, 21, 90, 66, 238, 105, 214, 47, 178,
      102, 49, 157, 146, 41, 195, 8, 211, 124, 30, 123, 161, 180, 37, 126, 185,
      65, 54, 177, 57, 39, 111, 236, 84, 18, 74, 231, 193, 152, 32, 134, 141,
      199, 89, 220, 254, 56, 99, 40, 87, 50, 64, 240, 94, 145, 122, 129, 250,
      81, 108, 31, 171, 101, 85, 88, 76, 131, 5, 43, 28, 169, 209, 38, 10,
      170, 45, 127, 116, 215, 218, 255, 189, 187, 154, 160, 17, 25, 196, 14, 198,
      20, 55, 0, 221, 166, 243, 58, 219, 133, 7, 26, 190, 188, 253, 80, 149
    )

    /**
     * encodedStrings is filled by unpack during init, and decodedStrings caches what decodeString
     * returns for the same slot.
     */
    private val encodedStrings = arrayOfNulls<String>(8)
    private val decodedStrings = arrayOfNulls<String>(8)

    init {
      // The slot count returned by the first unpack is the start slot for the second, so the two
      // blobs fill consecutive slots.
      val count = unpack("", 11, 11, 0)
      unpack("", 10, 10, count)
    }

    // Splits a length-prefixed blob into masked chunks and stores them from the given slot on
    private fun unpack(blob: String, firstLength: Int, key: Int, start: Int): Int {
      var slot = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = blob.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // The key is combined with a mask that repeats every seven characters.
          chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
        }
        encodedStrings[slot++] = String(chars).intern()
        pos += length
        if (pos >= blob.length) return slot
        // After each chunk, one character gives the length of the next chunk, which starts right
        // after it.
        length = blob[pos].code
        pos++
      }
    }

    // Decodes the stored string picked by index and key, caching the result
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index xor key xor a constant; a cached result is returned
      // without decoding again.
      val slot = (index xor key xor 0xa766) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first stored character selects a shift from SHIFT_TABLE, and that
      // shift is subtracted from both starting keys.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // Even positions start from the low byte of seed xor key and odd positions from the next
      // byte, each wrapped into 0..255; for example, a byte of 10 with a shift of 20 gives -10,
      // then 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by three within eight bits and xored with the decoded
          // character, so each output depends on every earlier character of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
