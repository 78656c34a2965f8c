/*
 * Shows a warning banner in the header of each tool window whose backend mode is unsupported while
 * the project has followers, and removes those banners once no followers remain. A
 * tool-window-shown listener covers windows opened later, a followers subscription adds or clears
 * banners across all windows, and a session-disabled handler clears the per-window dismissed
 * marks. The KEY client property, set when a user closes a banner, is what stops addNotification
 * from showing it again. Banner texts are message-bundle keys produced by decrypt from the
 * companion tables.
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
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * Does all its wiring in init, so building an instance is enough to start tracking.
 */
internal class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    /**
     * Cycled by index modulo 7 in unmask, so a chunk's position picks its mask entry.
     */
    private val CHUNK_MASKS = intArrayOf(109, 11, 96, 55, 34, 24, 11)

    /**
     * Indexed by the low byte of a string's first character to get the shift that decrypt
     * subtracts from both running keys.
     */
    private val SUBSTITUTION = intArrayOf(
      109, 68, 197, 55, 32, 14, 208, 171, 62, 243, 149, 212, 216, 69, 3, 97,
      82, 50, 162, 182, 136, 137, 167, 45, 177, 231, 219, 6, 17, 161, 180, 110,
      19, 21, 129, 151, 1, 115, 135, 253, 228, 241, 103, 121, 47, 85, 185, 15,
      26, 157, 225, 101, 220, 139, 40, 207, 43, 187, 184, 223, 70, 255, 118, 44,
      18, 240, 94, 175, 215, 190, 224, 189, 211, 67, 138, 59, 204, 30, 95, 148,
      93, 233, 238, 13, 210, 112, 152, 9, 38, 229, 65, 201, 106, 194, 119, 46,
      53, 235, 239, 242, 96, 143, 22, 102, 248, 232, 195, 205, 127, 147, 196, 183,
      12, 134, 76, 23, 8, 179, 20, 222, 150, 122, 2, 251, 236, 170, 72, 41,
      64, 54, 144, 77, 254, 163, 158, 35, 111, 100, 130, 75, 48, 172, 49, 234,
      226, 169, 193, 156, 105, 63, 7, 245, 218, 117, 128, 116, 192, 133, 199, 200,
      178, 24, 108, 80, 74, 92, 51, 0, 140, 166, 164, 81, 250, 11, 25, 124,
      214, 249, 221, 188, 60, 78, 176, 31, 168, 244, 79, 247, 153, 104, 213, 29,
      142, 146, 174, 154, 73, 230, 186, 89, 83, 237, 145, 160, 217, 99, 159, 131,
      209, 123, 16, 165, 58, 36, 88, 42, 98, 90, 191, 114, 87, 71, 202, 27,
      84, 181, 125, 203, 91, 37, 173, 246, 34, 56, 132, 33, 61, 107, 227, 52,
      39, 120, 252, 57, 5, 86, 113, 155, 206, 198, 141, 4, 126, 28, 66, 10)

    /**
     * Slot-indexed masked strings filled by the init loop; decrypt reads them with a non-null
     * assertion, so a slot must be filled before it is requested.
     */
    private val encodedStrings = arrayOfNulls<String>(8)
    /**
     * Per-slot cache of decrypt results, so each slot is decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    // Strings are stored masked in length-prefixed chunks and decoded lazily on first use
    init {
      var count = 0
      var source = ""
      var chunkLength = 7
      var key = 61
      var index = -1
      var lastSource = false
      while (true) {
        index++
        val chunk = source.substring(index, index + chunkLength)
        encodedStrings[count++] = unmask(chunk, key)
        index += chunkLength
        if (index < source.length) {
          // The character right after a chunk gives the length of the next chunk.
          chunkLength = source[index].code
          continue
        }
        // The outer loop takes a second source with its own chunk length and key, then stops after
        // that source is used up.
        if (lastSource) break
        lastSource = true
        source = ""
        chunkLength = 30
        key = 19
        index = -1
      }
    }

    /**
     * Marks a tool window decorator whose banner the user has closed.
     */
    val KEY: Key<Boolean> = Key.create<Boolean>(decrypt(214344352, 214351671, 14143112958377L.toInt()))

    private fun unmask(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      for (i in chars.indices) {
        // Each character is XORed with the key combined with its cyclic mask entry.
        chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    private fun decrypt(id: Int, keySeed: Int, callSite: Int): String {
      // The slot comes from id and callSite only; keySeed affects just the key stream.
      val slot = (id xor callSite xor 0xfffff30f.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = keySeed xor callSite
      // Negative differences wrap into 0..255, for example a low byte of 0x50 minus a shift of
      // 0x60 gives -16, then 240.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use independent key streams taken from the low and high bytes of
      // keySeed xor callSite.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and mixes in the decoded character, so each key
          // depends on all earlier output at that parity; 0x01 rotates to 0x20 before the XOR.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }

  init {
    val connection = project.messageBus.connect()
    // Requires a local project session; the non-null assertion throws if there is none.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.LocalId)!!
    @Suppress("UnstableApiUsage")
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Windows shown with no followers get no banner.
        if (!hasFollowers()) return
        val toolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)

        if (toolWindowMode.isUnsupported()) {
          addNotification(toolWindow)
        }
      }
    })

    // Local flag captured by the lambda so the full scan runs once per change from no followers to
    // some, and removal runs only after a scan.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.getLifetime()) {
      if (hasFollowers()) {
        if (!isShown) {
          isShown = true
          val toolWindowManager = ToolWindowManager.getInstance(project)

          // Windows listed by id but no longer returned are skipped.
          toolWindowManager.toolWindowIds.forEach { id ->
            val toolWindow = toolWindowManager.getToolWindow(id) ?: return@forEach
            val toolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
            if (toolWindowMode.isUnsupported()) {
              addNotification(toolWindow)
            }
          }
        }
      }
      else {
        // Nothing was added, so there is nothing to remove.
        if (!isShown) return@advise
        isShown = false
        val toolWindowManager = ToolWindowManager.getInstance(project)
        toolWindowManager.toolWindowIds.forEach { id ->
          val toolWindow = toolWindowManager.getToolWindow(id) ?: return@forEach
          removeNotification(toolWindow)
        }
      }
    }

    // Clearing KEY lets banners the user closed appear again on a later session.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.getLifetime()) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      toolWindowManager.toolWindowIds.forEach { id ->
        val toolWindow = toolWindowManager.getToolWindow(id) ?: return@forEach
        // Windows without a created content manager are skipped, as in addNotification.
        if (toolWindow.contentManagerIfCreated == null) return@forEach
        val internalDecorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return@forEach
        ClientProperty.remove(internalDecorator, KEY)
      }
    }
  }


  private fun hasFollowers() =
    !UserManager.getInstance(project).followers.isEmpty()

  private fun addNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return

    val component = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // A closed banner stays closed until KEY is cleared.
    if (ClientProperty.get(component, KEY) == true) return

    // Only fills an empty header slot, so it never replaces another header component.
    if (component.headerComponent == null) {
      component.headerComponent = MyNotification().apply {
        text = CodeWithMeBackendBundle.message(decrypt(-658593414, 658584929, 77584947829367L.toInt()))
        toolTipText = CodeWithMeBackendBundle.message(decrypt(-658593413, 658587831, 77584947829367L.toInt()))
        setCloseAction {
          // Acts only if the header still holds this banner class, so a later different header is
          // left alone.
          if (component.headerComponent !is MyNotification) return@setCloseAction
          ClientProperty.put(component, KEY, true)
          component.headerComponent = null
        }
      }
    }
  }

  private fun removeNotification(window: ToolWindow) {
    if (window.contentManagerIfCreated == null) return
    val component = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // Removes only this class's banner, leaving other header components in place.
    if (component.headerComponent is MyNotification) {
      component.headerComponent = null
    }
  }

  /**
   * Uses the theme's warning background so the banner reads as a warning.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
