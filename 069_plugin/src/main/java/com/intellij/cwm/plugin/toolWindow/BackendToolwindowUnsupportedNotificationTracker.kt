/*
 * Shows a warning panel in the header of each tool window whose backend mode is unsupported, but
 * only while the project has followers. Three handlers share the captured isShown flag and the KEY
 * client property. A message bus listener adds the panel when a tool window is shown. An adviser
 * on the followers set adds panels to all tool windows when the first follower appears and removes
 * them when the last one leaves. When sessionEnabled turns false, the per-decorator KEY markers
 * are cleared.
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

class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  init {
    project.messageBus.connect().apply {
      // The !! throws if there is no local project session, so construction requires one to exist.
      val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
      // Records whether the panels were pushed to every tool window, so the follower handler only
      // acts when the follower count moves between zero and non-zero.
      var isShown = false

      subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
        override fun toolWindowShown(toolWindow: ToolWindow) {
          // This listener only adds panels; removing them is left to the follower handler.
          if (!hasFollowers()) return

          if (BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session).isUnsupported)
            addNotification(toolWindow)
        }
      })

      // Runs on each change of followers. For example, going from 0 to 1 adds panels, going from 1
      // to 2 does nothing because isShown is already true, and going from 2 to 0 removes them.
      UserManager.getInstance(project).followers.advise(getLifetime(project)) {
        val hasFollowers = hasFollowers()

        if (hasFollowers && !isShown) {
          isShown = true

          val toolWindowManager = ToolWindowManager.getInstance(project)
          for (id in toolWindowManager.toolWindowIds) {
            val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
            val toolWindowModeProvider = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
            if (toolWindowModeProvider.isUnsupported) {
              addNotification(toolWindow)
            }
          }
        }
        else if (!hasFollowers && isShown) {
          isShown = false

          val toolWindowManager = ToolWindowManager.getInstance(project)
          for (id in toolWindowManager.toolWindowIds) {
            val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
            // Removes only headers that are MyNotification instances, so other header components
            // are left untouched.
            removeNotification(toolWindow)
          }
        }
      }

      // Clears the closed-by-user marker from every created decorator, so a panel the user
      // dismissed can appear again in a later session.
      UserManager.getInstance(project).sessionEnabled.whenFalse(getLifetime(project)) {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
          if (toolWindow.contentManagerIfCreated == null) continue
          val internalDecorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
          ClientProperty.remove(internalDecorator, KEY)
        }
      }
    }
  }

  private fun hasFollowers(): Boolean = UserManager.getInstance(project).followers.isNotEmpty()


  private fun addNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return // only tool windows whose content is already created

    // Only an InternalDecoratorImpl exposes the header slot used here; any other decorator is
    // skipped silently.
    val internalDecorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // the user has already closed the notification for this tool window
    if (ClientProperty.get(internalDecorator, KEY) == true) return
    val headerComponent = internalDecorator.headerComponent
    // The panel is added only when the header slot is empty. This keeps any existing header in
    // place and stops repeated calls from stacking panels.
    if (headerComponent == null) {
      val notification = MyNotification().apply {
        text = CodeWithMeBackendBundle.message(decode(1561697015, -1561718947, -1561718432))
        toolTipText = CodeWithMeBackendBundle.message(decode(1561697014, 1561707913, -1561718432))
        setCloseAction {
          // The header is checked before anything changes, so closing a panel that something else
          // has since replaced neither marks KEY nor clears the foreign header.
          if (internalDecorator.headerComponent !is MyNotification) return@setCloseAction
          ClientProperty.put(internalDecorator, KEY, true)
          internalDecorator.headerComponent = null
        }
      }
      internalDecorator.headerComponent = notification
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return // only tool windows whose content is already created

    val internalDecorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    if (internalDecorator.headerComponent !is MyNotification) return
    internalDecorator.headerComponent = null
  }

  /**
   * A panel drawn with the theme's validator warning background, used as a type tag to recognise
   * headers owned here.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  companion object {
    /**
     * Cycled by character position modulo 7 inside readStrings.
     */
    private val XOR_MASKS = intArrayOf(37, 19, 26, 64, 35, 84, 94)

    /**
     * Indexed by the low byte of an encoded string's first character; decode subtracts the value
     * found there from both of its keys.
     */
    private val KEY_BYTES = intArrayOf(
      209, 174, 7, 124, 60, 184, 234, 103, 29, 157, 34, 96, 33, 80, 144, 38,
      104, 255, 113, 138, 181, 195, 43, 224, 114, 129, 200, 112, 248, 211, 35, 132,
      40, 227, 236, 9, 231, 85, 116, 137, 27, 212, 17, 76, 125, 167, 64, 72,
      97, 131, 82, 71, 102, 179, 171, 106, 253, 100, 115, 161, 5, 95, 215, 57,
      221, 206, 166, 252, 3, 4, 47, 210, 229, 54, 163, 45, 142, 226, 202, 31,
      192, 218, 219, 118, 246, 145, 153, 146, 199, 108, 32, 232, 204, 59, 75, 217,
      208, 134, 186, 23, 56, 42, 83, 20, 22, 197, 241, 143, 172, 6, 62, 18,
      247, 51, 223, 46, 109, 235, 78, 239, 228, 230, 250, 69, 107, 249, 110, 194,
      149, 65, 183, 196, 89, 92, 190, 128, 155, 50, 1, 12, 49, 242, 133, 238,
      74, 19, 237, 52, 105, 139, 150, 168, 164, 0, 127, 10, 39, 162, 44, 173,
      24, 63, 245, 26, 160, 158, 187, 176, 152, 94, 101, 243, 240, 84, 191, 141,
      207, 36, 165, 148, 140, 98, 61, 99, 201, 66, 41, 53, 159, 13, 222, 11,
      225, 68, 189, 88, 37, 120, 151, 122, 14, 203, 205, 117, 214, 48, 130, 30,
      136, 119, 169, 216, 177, 178, 73, 2, 175, 58, 121, 8, 79, 244, 126, 251,
      156, 81, 16, 90, 25, 233, 21, 15, 147, 198, 170, 93, 70, 154, 182, 28,
      213, 188, 86, 55, 67, 254, 123, 193, 220, 77, 87, 185, 111, 180, 91, 135
    )

    /**
     * Filled once when the companion initialises; its capacity matches the size of the
     * decodedStrings cache.
     */
    private val encodedStrings: Array<String> = ArrayList<String>(8).also {
      readStrings("", 7, 103, it)
      readStrings("", 30, 115, it)
    }.toTypedArray()

    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * A Boolean client property set on a decorator once the user closes its panel; addNotification
     * then skips that decorator.
     */
    val KEY: Key<Boolean> = Key.create<Boolean>(decode(-1590594301, 1590624005, 1590623888))

    // splits length-prefixed chunks from the data and unmasks each of them
    private fun readStrings(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
      // The first chunk's length comes from firstLength, and each later length is the character
      // just before its chunk. Each character is XORed with key xor XOR_MASKS[index % 7], where
      // index restarts at zero for every chunk. For example, with key 103 and mask 37, the first
      // character is XORed with 66.
      var position = 0
      var length = firstLength
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (key xor XOR_MASKS[index % 7])).toChar()
        }
        into.add(String(chars).intern())
        position += length
        if (position >= data.length) break
        length = data[position].code
        position++
      }
    }

    // strings are kept encoded and decoded on first use
    private fun decode(selector: Int, seed: Int, salt: Int): String {
      // The low 16 bits of selector xor salt xor 0x8b95 select the slot shared by encodedStrings
      // and decodedStrings.
      val index = (selector xor salt xor 0x8b95) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index].toCharArray()
      val base = KEY_BYTES[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Both starting keys come from seed xor salt: the even key from its low byte and the odd key
      // from its second byte, each minus base and wrapped into 0..255. For example, a byte of 10
      // with a base of 30 gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - base
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - base
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and then XORed with the character just
          // produced. Each output therefore depends on the earlier output of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls with the same slot return the stored string without
      // repeating the work.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }
}
