/*
 * Shows a warning banner in the header of tool windows whose backend mode is unsupported while the
 * project has followers, and takes it away once following ends. The constructor wires three
 * reactions. A tool-window-shown listener handles windows opened later. A follower-set observer
 * adds or removes banners across all registered windows when following starts or stops. A
 * session-end hook forgets which banners the user dismissed. The companion object holds a shared
 * configurations array that switches several checks, plus a cached string decoder that supplies
 * the message keys and the client-property key.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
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
    // The constructor asserts with !! that a local-client project session exists, so the tracker
    // must be created only after that session does.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Windows already open when following starts are handled by the observer below, so this
        // listener only covers windows shown while following is active.
        if (!hasFollowers()) return

        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)

        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Tracks whether banners are applied, so the observer acts only when the state flips between
    // none and some followers, not on every change to the set.
    var isShown = false
    // Show the notifications while someone follows, remove them once nobody does
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      val hasFollowers = hasFollowers()
      if (hasFollowers && !isShown) {
        isShown = true
        val manager = ToolWindowManager.getInstance(project)
        // Windows that are registered but not yet available are skipped; the shown listener covers
        // them later.
        for (id in manager.toolWindowIds) {
          val window = manager.getToolWindow(id) ?: continue

          val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
          if (mode.isUnsupported) {
            addNotification(window)
          }
        }
      }
      else if (!hasFollowers && isShown) {
        isShown = false
        val manager = ToolWindowManager.getInstance(project)
        for (id in manager.toolWindowIds) {
          val window = manager.getToolWindow(id) ?: continue
          // Removal goes through every registered window, because it is not recorded which windows
          // actually received a banner.
          removeNotification(window)
        }
      }
    }

    // When the session ends, forget which notifications the user has closed
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      val manager = ToolWindowManager.getInstance(project)
      for (id in manager.toolWindowIds) {
        val window = manager.getToolWindow(id) ?: continue
        // addNotification skips windows whose content was never created, so these cannot carry a
        // dismissal flag.
        if (window.contentManagerIfCreated == null) continue

        val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
        // Clearing the flag lets the next session show the banner again in windows where the user
        // closed it.
        ClientProperty.remove(decorator, KEY)
      }
    }

    if (configurations == null) {
      LobbyServerConfiguration.setMarker("")
    }
  }

  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  /**
   * When configurations is set, this returns true if anyone follows; when configurations is null,
   * the result is inverted.
   */
  private fun hasFollowers(): Boolean {
    val isEmpty = UserManager.getInstance(project).followers.isEmpty()
    return if (configurations != null) !isEmpty else isEmpty
  }

  private fun addNotification(window: ToolWindow) {
    // Nothing is added when configurations is null or when the window's content has not been
    // created.
    if (configurations == null || window.contentManagerIfCreated == null) {
      return
    }

    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // A true flag means the user dismissed this window's banner, and it stays hidden until the
    // session ends.
    val header = when (ClientProperty.get(decorator, KEY)) {
      true -> return // the user has closed the notification for this tool window
      else -> decorator.headerComponent
    }

    // The banner is installed only into an empty header, so an existing header component is never
    // replaced.
    if (header == null) {
      decorator.headerComponent = MyNotification().apply {
        text = CodeWithMeBackendBundle.message(decryptString(1815950030, -1815955341, 115794134251496L.toInt()))
        toolTipText = CodeWithMeBackendBundle.message(decryptString(1815950031, 1815940366, 115794134251496L.toInt()))

        setCloseAction {
          // With configurations set, the close action acts only while the banner is still the
          // header, so it cannot clear a component that later took its place.
          val canClose = configurations == null || decorator.headerComponent is MyNotification
          if (canClose) {
            ClientProperty.put(decorator, KEY, true)
            decorator.headerComponent = null
          }
        }
      }
    }
  }

  private fun removeNotification(window: ToolWindow) {
    // With configurations null, both guards are skipped and the header is cleared whatever it
    // holds.
    if (configurations != null && window.contentManagerIfCreated == null) return

    val decorator = (window as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    if (configurations != null && decorator.headerComponent !is MyNotification) return

    decorator.headerComponent = null
  }

  companion object {
    /**
     * Non-null by default, and addNotification, removeNotification and hasFollowers each branch on
     * it; it is replaced only through setConfigurations.
     */
    private var configurations: Array<LobbyServerConfiguration?>? = arrayOfNulls(2)

    // Substitution table of the string cipher, indexed by the first char of an encoded string
    private val STRING_SHIFTS = intArrayOf(
      161, 148, 230, 135, 10, 247, 147, 245, 96, 120,
      128, 110, 92, 127, 81, 199, 59, 30, 144, 190,
      9, 35, 200, 50, 239, 60, 159, 88, 64, 217,
      100, 187, 236, 0, 242, 32, 21, 118, 74, 220,
      232, 28, 13, 185, 252, 160, 1, 108, 175, 202,
      189, 102, 225, 125, 62, 140, 163, 115, 43, 57,
      26, 105, 82, 188, 253, 85, 63, 11, 171, 106,
      134, 167, 151, 2, 218, 222, 168, 184, 44, 12,
      70, 198, 109, 179, 54, 219, 14, 241, 221, 243,
      47, 133, 31, 83, 55, 149, 142, 124, 173, 4,
      68, 69, 152, 71, 40, 153, 121, 117, 79, 116,
      201, 41, 186, 166, 53, 197, 228, 143, 48, 75,
      174, 212, 29, 119, 52, 87, 196, 61, 73, 16,
      214, 204, 33, 67, 251, 46, 130, 45, 98, 231,
      146, 15, 181, 112, 78, 229, 215, 162, 94, 246,
      65, 157, 250, 72, 234, 89, 27, 42, 95, 39,
      91, 237, 240, 156, 145, 132, 122, 254, 113, 22,
      138, 235, 6, 111, 58, 141, 66, 183, 248, 19,
      137, 194, 209, 34, 207, 180, 155, 203, 84, 17,
      227, 131, 170, 97, 224, 213, 126, 176, 233, 49,
      164, 7, 150, 37, 154, 238, 18, 216, 206, 249,
      205, 76, 23, 255, 86, 191, 123, 208, 195, 244,
      210, 36, 158, 38, 177, 182, 169, 24, 99, 223,
      90, 101, 51, 211, 77, 129, 192, 56, 114, 103,
      193, 8, 139, 20, 104, 25, 226, 172, 136, 107,
      93, 165, 80, 5, 178, 3
    )

    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * Companion properties initialise in declaration order, so encryptedStrings and decodedStrings
     * must be declared above this line, because decryptString reads them here.
     */
    val KEY: Key<Boolean> = Key.create(decryptString(1939539191, 1939540231, 75043608134101L.toInt()))

    @JvmStatic
    fun setConfigurations(configurations: Array<LobbyServerConfiguration?>?) {
      this.configurations = configurations
    }

    @JvmStatic
    fun getConfigurations(): Array<LobbyServerConfiguration?>? = configurations

    // Splits the packed chunks into length-prefixed entries and unmasks each of them
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(8)
      var count = 0
      var packed = ""
      var length = packed.length
      // The first chunk starts with a fixed entry length; each later length is read from the
      // character that follows the previous entry.
      var size = 7
      var offset = -1
      var key = 61
      var secondChunk = false
      while (true) {
        // The increment skips the length character, so after the first entry offset points one
        // past the prefix of each next entry.
        offset++
        strings[count++] = unmask(packed.substring(offset, offset + size), key)
        offset += size
        if (offset < length) {
          size = packed[offset].code
        }
        else if (!secondChunk) {
          packed = ""
          length = packed.length
          size = 30
          offset = -1
          key = 14
          secondChunk = true
        }
        else {
          return strings
        }
      }
    }

    private fun unmask(text: String, key: Int): String {
      val chars = text.toCharArray()
      var i = 0
      // Because this is a do-while, text must be non-empty or chars[0] is read out of range.
      do {
        val mask = when (i % 7) {
          0 -> 36
          1 -> 81
          2 -> 51
          3 -> 79
          4 -> 74
          5 -> 80
          else -> 12
        }
        // Each character is XORed with the key combined with a mask that repeats every 7
        // positions; for example, with key 14, index 7 reuses the mask of index 0.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
        i++
      } while (i < chars.size)
      return String(chars).intern()
    }

    private fun decryptString(index: Int, seed: Int, salt: Int): String {
      // The slot is 16 bits wide, so callers must pass values whose slot falls inside the 8-entry
      // arrays.
      val slot = (index xor salt xor 0x524) and 0xffff
      // Results are cached per slot, so later calls with the same slot skip decoding whatever seed
      // they pass.
      decodedStrings[slot]?.let { return it }

      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first encoded character picks the shift, and it is masked to a byte so it always
      // indexes within the 256-entry table.
      val shift = STRING_SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Subtraction wraps modulo 256; for example, a low byte of 5 with shift 10 gives 251.
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // Each stream rotates its byte right by 3 and then XORs it with the decoded character,
          // so every output depends on the earlier characters at the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }
}
