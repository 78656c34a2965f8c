/*
 * Shows a warning banner in the header of each tool window whose backend mode reports unsupported,
 * but only while the project has followers. A message-bus listener handles tool windows shown
 * later. A followers subscription sweeps every existing tool window when followers first appear
 * and strips the banners when the last one leaves. Closing a banner stores a flag on the window's
 * decorator under KEY, which blocks re-adding until sessionEnabled turns false and the flags are
 * cleared. Banner texts and the key name come from an in-class string table that is decoded on
 * first use and cached.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {

  init {
    val connection = project.messageBus.connect()
    // Requires a local project session, because the !! throws during construction if there is
    // none. The same session is reused for every mode lookup below.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!

    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // The follower check runs first, so the mode lookup is skipped entirely when nobody
        // follows.
        if (!hasFollowers()) return
        val toolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (toolWindowMode.isUnsupported()) {
          addNotification(toolWindow)
        }
      }
    })

    // Captured by the followers callback to remember whether the add sweep has run. Repeated
    // callbacks while followers exist do not rescan, and the removal sweep only runs after an add
    // sweep.
    var notificationsAdded = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      if (hasFollowers()) {
        if (!notificationsAdded) {
          notificationsAdded = true
          val toolWindowManager = ToolWindowManager.getInstance(project)
          for (toolWindowId in toolWindowManager.toolWindowIds) {
            // An id without a window is skipped rather than failing the sweep.
            val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
            val toolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindowId, session)
            if (toolWindowMode.isUnsupported()) {
              addNotification(toolWindow)
            }
          }
        }
      } else if (notificationsAdded) {
        // Reset first so the next appearance of followers triggers a fresh add sweep.
        notificationsAdded = false
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (toolWindowId in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: continue
          removeNotification(toolWindow)
        }
      }
    }

    // Clean state
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      // Clears the dismissal flag on each created decorator so a banner closed in one session can
      // appear again in the next. Windows without content or with another decorator type are
      // skipped, just as addNotification skips them.
      for (toolWindowId in ToolWindowManager.getInstance(project).toolWindowIds) {
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(toolWindowId) ?: continue
        if (toolWindow.contentManagerIfCreated == null) continue
        val decorator = (toolWindow as? ToolWindowEx)?.decorator ?: continue
        if (decorator !is InternalDecoratorImpl) continue
        ClientProperty.remove(decorator, KEY)
      }
    }
  }

  private fun hasFollowers() = UserManager.getInstance(project).followers.isNotEmpty()

  private fun addNotification(toolWindow: ToolWindow) {
    // Windows whose content manager is not created yet are skipped. They get another chance on a
    // later toolWindowShown event.
    if (toolWindow.contentManagerIfCreated == null) return
    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // A banner the user closed stays closed while this flag is true.
    if (ClientProperty.get(decorator, KEY) == true) return
    // A banner is only placed in an empty header slot, so an existing header component, ours or
    // another, is never replaced. This also makes repeated calls harmless.
    if (decorator.headerComponent == null) {
      val notificationPanel = MyNotification()
      notificationPanel.text = CodeWithMeBackendBundle.message(
        decodeString(1469294700 + (-24750 and 0xFFFF), -1469294700 - (-22999 and 0xFFFF), 6959316357824L.toInt()))
      notificationPanel.toolTipText = CodeWithMeBackendBundle.message(
        decodeString(1469294700 + (-24749 and 0xFFFF), 1469294700 + (-21657 and 0xFFFF), 6959316357824L.toInt()))
      notificationPanel.setCloseAction {
        // The header may have changed since the banner was shown. Only our own banner is cleared,
        // and only then is the dismissal recorded.
        if (decorator.headerComponent !is MyNotification) return@setCloseAction
        ClientProperty.put(decorator, KEY, true)
        decorator.headerComponent = null
      }
      decorator.headerComponent = notificationPanel
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return
    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // Header components of other types are left in place.
    if (decorator.headerComponent !is MyNotification) return
    decorator.headerComponent = null
  }

  companion object {
    /**
     * Combined by XOR with the block key and applied to chunk characters in turn, cycling by
     * position modulo seven.
     */
    private val CHUNK_MASKS = intArrayOf(4, 77, 104, 56, 17, 89, 113)

    /**
     * Maps the low byte of an encoded string's first character to the offset that decodeString
     * subtracts from both keys.
     */
    private val SUBSTITUTION = intArrayOf(
      154, 168, 70, 211, 148, 3, 133, 215, 115, 251,
      31, 18, 248, 135, 52, 34, 4, 227, 169, 219,
      99, 40, 195, 69, 164, 244, 213, 171, 5, 155,
      100, 218, 160, 118, 231, 86, 161, 179, 63, 116,
      249, 25, 14, 181, 182, 65, 199, 47, 226, 245,
      76, 91, 112, 103, 238, 23, 96, 27, 134, 92,
      145, 35, 28, 20, 246, 90, 140, 68, 137, 51,
      128, 125, 72, 57, 55, 172, 217, 177, 13, 87,
      129, 43, 48, 204, 11, 7, 12, 194, 254, 239,
      184, 74, 50, 162, 41, 206, 121, 32, 73, 8,
      38, 39, 138, 56, 42, 130, 234, 71, 209, 229,
      183, 180, 156, 143, 230, 167, 178, 120, 119, 142,
      220, 124, 109, 81, 225, 127, 111, 191, 94, 1,
      205, 252, 197, 44, 61, 149, 0, 196, 89, 15,
      6, 46, 207, 62, 123, 67, 170, 242, 98, 250,
      157, 203, 152, 59, 58, 136, 29, 33, 243, 114,
      210, 201, 233, 2, 113, 84, 122, 37, 105, 237,
      132, 88, 117, 19, 17, 175, 10, 255, 83, 104,
      147, 212, 82, 139, 173, 106, 241, 223, 150, 214,
      185, 102, 101, 93, 187, 222, 78, 235, 97, 22,
      165, 95, 49, 158, 64, 153, 66, 53, 232, 141,
      188, 45, 24, 77, 26, 190, 110, 202, 9, 151,
      166, 198, 60, 189, 176, 16, 75, 228, 216, 146,
      126, 193, 85, 30, 221, 21, 36, 144, 163, 236,
      200, 79, 54, 240, 247, 174, 186, 208, 108, 192,
      159, 253, 224, 107, 80, 131
    )

    /**
     * Companion initializers run top-down, so the tables and this array must exist before KEY
     * below calls decodeString.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encodedStrings; a slot stays null until its string is first decoded.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * Client property set to true on a decorator once its banner is dismissed.
     */
    val KEY: Key<Boolean> = Key.create(
      decodeString(621402870 + (-21781 and 0xFFFF), -621402870 - (-2885 and 0xFFFF), 36701116993691L.toInt()))

    // The packed blocks hold length-prefixed chunks, each masked with a per-block key
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(8)
      val count = unpackBlock("", 7, 43, result, 0)
      unpackBlock("", 30, 16, result, count)
      return result
    }

    /**
     * The first chunk's length is passed in. Each later chunk is preceded by one character whose
     * code is its length, and position starts at -1 so the increment lands on index 0 and later
     * skips each length character.
     */
    private fun unpackBlock(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = -1
      while (true) {
        position++
        target[count++] = unmaskChunk(packed.substring(position, position + length), key)
        position += length
        if (position >= packed.length) return count
        length = packed[position].code
      }
    }

    private fun unmaskChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    // Lazily decodes and caches the string selected by the given arguments
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // The result must fall in 0..7 to address the eight cache slots.
      val index = (selector xor salt xor 0x157c) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val offset = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Both keys wrap into 0..255, for example a low byte of 10 with an offset of 20 gives -10
      // and then 246.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the key right by three within a byte and then XORs in the decoded character.
          // Each key therefore depends on all earlier characters at the same parity; a key of 1
          // becomes 32 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * This private type lets the type checks tell our banner apart from other header components, and
   * it uses the theme's warning background.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
