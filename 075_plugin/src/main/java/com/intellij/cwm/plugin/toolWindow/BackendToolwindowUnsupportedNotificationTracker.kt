/*
 * Shows a warning header on tool windows that the backend reports as unsupported while the project
 * has followers, and removes it when the followers leave. The constructor subscribes to
 * tool-window-shown events and to changes in the followers and session-enabled state, and each
 * path goes through addNotification or removeNotification. A static enabled flag is shared by
 * every tracker and changes what each path does. A client property under KEY marks a decorator
 * whose header the user closed, so it is not put back until the session is disabled.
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

/**
 * Does all of its work in the constructor, through subscriptions that live as long as the project
 * lifetime or the message bus connection.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    /**
     * Shared by every tracker instance in the process, so changing it affects all projects at
     * once.
     */
    private var enabled = true

    @JvmStatic
    fun setEnabled(value: Boolean) {
      enabled = value
    }

    @JvmStatic
    fun isEnabled(): Boolean {
      return enabled
    }

    @JvmStatic
    fun isDisabled(): Boolean {
      return !isEnabled()
    }

    /**
     * Filled by the companion init, with up to eight entries; decryptedStrings caches the decoded
     * form at the same index.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls(8)
    private val decryptedStrings: Array<String?> = arrayOfNulls(8)

    init {
      // Strings are stored as length-prefixed chunks in two blobs, each with its own key
      var count = 0
      var blob = ""
      var chunkLength = 7
      var key = 125
      var position = -1
      var lastBlob = false
      // Each pass takes one chunk, decodes it and stores it, then reads the next chunk's length
      // from the character just after the chunk.
      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          // The mask cycles with period seven over the chunk's positions and is combined with the
          // current blob's key.
          val mask = when (j % 7) {
            0 -> 6; 1 -> 77; 2 -> 86; 3 -> 51; 4 -> 120; 5 -> 36
            else -> 120
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        encryptedStrings[count++] = String(chars).intern()
        position += chunkLength
        if (position < blob.length) {
          chunkLength = blob[position].code
        }
        else if (!lastBlob) {
          blob = ""
          chunkLength = 30
          key = 64
          position = -1
          lastBlob = true
        }
        else {
          break
        }
      }
    }

    /**
     * Holds a Boolean client property; a true value means the user closed the header on that
     * decorator, and addNotification then skips it.
     */
    val KEY: Key<Boolean> = Key.create<Boolean>(decrypt(-1364569770 - 19734, -1364569770 - 4637, 37294565615903L.toInt()))

    /**
     * Decodes lazily and caches the result, so each index is decoded at most once.
     */
    private fun decrypt(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are used as the array index, so an id, salt pair that maps past the
      // array's size throws.
      val index = (id xor salt xor 0xffffed59.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first character's low byte selects a shift from the table, and that shift is
        // subtracted from both running keys.
        val shift = when (chars[0].code and 0xff) {
          0 -> 248; 1 -> 118; 2 -> 176; 3 -> 123; 4 -> 112; 5 -> 137; 6 -> 233; 7 -> 35
          8 -> 218; 9 -> 124; 10 -> 67; 11 -> 65; 12 -> 47; 13 -> 28; 14 -> 154; 15 -> 186
          16 -> 17; 17 -> 170; 18 -> 111; 19 -> 147; 20 -> 59; 21 -> 36; 22 -> 156; 23 -> 79
          24 -> 10; 25 -> 53; 26 -> 232; 27 -> 92; 28 -> 76; 29 -> 78; 30 -> 43; 31 -> 240
          32 -> 16; 33 -> 120; 34 -> 88; 35 -> 138; 36 -> 153; 37 -> 216; 38 -> 228; 39 -> 210
          40 -> 93; 41 -> 40; 42 -> 181; 43 -> 32; 44 -> 31; 45 -> 249; 46 -> 56; 47 -> 183
          48 -> 149; 49 -> 55; 50 -> 155; 51 -> 11; 52 -> 51; 53 -> 46; 54 -> 87; 55 -> 238
          56 -> 77; 57 -> 24; 58 -> 237; 59 -> 105; 60 -> 14; 61 -> 26; 62 -> 4; 63 -> 117
          64 -> 86; 65 -> 130; 66 -> 61; 67 -> 166; 68 -> 39; 69 -> 161; 70 -> 217; 71 -> 90
          72 -> 108; 73 -> 188; 74 -> 27; 75 -> 171; 76 -> 187; 77 -> 33; 78 -> 160; 79 -> 132
          80 -> 75; 81 -> 239; 82 -> 178; 83 -> 81; 84 -> 208; 85 -> 227; 86 -> 121; 87 -> 73
          88 -> 91; 89 -> 50; 90 -> 101; 91 -> 162; 92 -> 70; 93 -> 214; 94 -> 45; 95 -> 127
          96 -> 69; 97 -> 30; 98 -> 136; 99 -> 190; 100 -> 252; 101 -> 194; 102 -> 182; 103 -> 19
          104 -> 213; 105 -> 174; 106 -> 1; 107 -> 205; 108 -> 13; 109 -> 185; 110 -> 140; 111 -> 168
          112 -> 38; 113 -> 179; 114 -> 197; 115 -> 220; 116 -> 225; 117 -> 180; 118 -> 189; 119 -> 235
          120 -> 221; 121 -> 203; 122 -> 199; 123 -> 148; 124 -> 22; 125 -> 236; 126 -> 157; 127 -> 49
          128 -> 209; 129 -> 184; 130 -> 72; 131 -> 134; 132 -> 107; 133 -> 68; 134 -> 89; 135 -> 202
          136 -> 142; 137 -> 244; 138 -> 12; 139 -> 7; 140 -> 58; 141 -> 114; 142 -> 242; 143 -> 195
          144 -> 126; 145 -> 224; 146 -> 133; 147 -> 109; 148 -> 42; 149 -> 223; 150 -> 9; 151 -> 212
          152 -> 85; 153 -> 234; 154 -> 37; 155 -> 3; 156 -> 2; 157 -> 83; 158 -> 172; 159 -> 34
          160 -> 57; 161 -> 226; 162 -> 177; 163 -> 71; 164 -> 29; 165 -> 125; 166 -> 119; 167 -> 135
          168 -> 200; 169 -> 191; 170 -> 116; 171 -> 129; 172 -> 0; 173 -> 99; 174 -> 250; 175 -> 62
          176 -> 82; 177 -> 94; 178 -> 18; 179 -> 254; 180 -> 165; 181 -> 122; 182 -> 231; 183 -> 21
          184 -> 163; 185 -> 25; 186 -> 131; 187 -> 100; 188 -> 145; 189 -> 20; 190 -> 15; 191 -> 146
          192 -> 64; 193 -> 141; 194 -> 139; 195 -> 95; 196 -> 245; 197 -> 128; 198 -> 215; 199 -> 230
          200 -> 243; 201 -> 80; 202 -> 207; 203 -> 113; 204 -> 102; 205 -> 104; 206 -> 211; 207 -> 247
          208 -> 222; 209 -> 23; 210 -> 198; 211 -> 193; 212 -> 54; 213 -> 167; 214 -> 175; 215 -> 110
          216 -> 96; 217 -> 97; 218 -> 5; 219 -> 206; 220 -> 8; 221 -> 151; 222 -> 164; 223 -> 66
          224 -> 204; 225 -> 98; 226 -> 41; 227 -> 44; 228 -> 158; 229 -> 196; 230 -> 251; 231 -> 241
          232 -> 201; 233 -> 169; 234 -> 150; 235 -> 115; 236 -> 52; 237 -> 106; 238 -> 63; 239 -> 255
          240 -> 48; 241 -> 159; 242 -> 229; 243 -> 6; 244 -> 84; 245 -> 103; 246 -> 152; 247 -> 219
          248 -> 192; 249 -> 173; 250 -> 143; 251 -> 144; 252 -> 246; 253 -> 253; 254 -> 74
          else -> 60
        }
        val mixed = seed xor salt
        // Position 0 and every second position after it use a key seeded from the low byte of seed
        // xor salt, and the odd positions use the next byte. For example, a low byte of 10 with a
        // shift of 35 gives -25, which wraps to 231.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // After each character, the key is rotated right by three within eight bits and mixed
            // with the decoded character. For example, a key of 1 becomes 32 before that xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  init {
    // Read before any subscription is made, for the check at the end of the constructor.
    val wasEnabled = isEnabled()
    val connection = project.messageBus.connect()
    // Throws if the project has no session for the local client id.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    val topic = ToolWindowManagerListener.TOPIC
    connection.subscribe(topic, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Reacts only while hasFollowers holds, and only for the tool window that was just shown.
        if (hasFollowers().not()) return
        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.getId(), session)
        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    // Captured by the followers handler so that notifications are added or removed once per change
    // in followers, not on every event.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      val followers = hasFollowers()
      if (isDisabled()) {
        // While disabled only the shown state is reset
        if (followers) {
          isShown = false
        }
        return@advise
      }
      if (followers) {
        if (isShown.not()) {
          isShown = true
          // Add notifications to the tool windows that already exist
          val manager = ToolWindowManager.getInstance(project)
          for (id in manager.toolWindowIds) {
            val toolWindow = manager.getToolWindow(id) ?: continue
            val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
            if (mode.isUnsupported) {
              addNotification(toolWindow)
            }
          }
        }
      }
      else {
        if (isShown) {
          isShown = false
          val manager = ToolWindowManager.getInstance(project)
          for (id in manager.toolWindowIds) {
            val toolWindow = manager.getToolWindow(id) ?: continue
            removeNotification(toolWindow)
          }
        }
      }
    }
    // Clears the closed mark on every decorator whose content exists, so that in a later session a
    // header the user closed can appear again.
    UserManager.getInstance(project).getSessionEnabled().whenFalse(project.lifetime) {
      if (isDisabled()) return@whenFalse
      val manager = ToolWindowManager.getInstance(project)
      for (id in manager.toolWindowIds) {
        val toolWindow = manager.getToolWindow(id) ?: continue
        if (toolWindow.contentManagerIfCreated == null) continue
        val internalDecorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
        ClientProperty.remove(internalDecorator, KEY)
      }
    }
    // Only when tracking was off at construction does this pass the negation of
    // LobbyServerConfiguration.isDisabled() to its setEnabled.
    if (wasEnabled.not()) {
      LobbyServerConfiguration.setEnabled(!LobbyServerConfiguration.isDisabled())
    }
  }

  /**
   * The xor flips with the flag. When enabled, true xor isEmpty is true only if there are
   * followers. When disabled, false xor isEmpty is true only if the list is empty.
   */
  private fun hasFollowers(): Boolean {
    return !isDisabled() xor UserManager.getInstance(project).followers.isEmpty()
  }

  private fun addNotification(toolWindow: ToolWindow) {
    if (!isEnabled()) {
      // While disabled only the casts are performed
      (toolWindow as ToolWindowEx).decorator as InternalDecoratorImpl?
      return
    }
    // Tool windows whose content has not been created yet, or whose decorator is not an
    // InternalDecoratorImpl, are left alone.
    if (toolWindow.contentManagerIfCreated == null) return
    val internalDecorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    if (ClientProperty.get(internalDecorator, KEY) == true) {
      return // don't reopen a header the user has closed
    }
    // Installs the panel only into an empty header slot, so a header set by other code is never
    // replaced.
    if (internalDecorator.headerComponent == null) {
      val panel = MyNotification()
      panel.setText(CodeWithMeBackendBundle.message(decrypt(-686413590 - 33358, 686413590 + 13292, 69626401278919L.toInt())))
      panel.toolTipText = CodeWithMeBackendBundle.message(decrypt(-686413590 - 33357, 686413590 + 41133, 69626401278919L.toInt()))
      // When enabled, the close action acts only if the header is still this tracker's panel,
      // marking the decorator with KEY and clearing the header.
      panel.setCloseAction {
        val disabled = isDisabled()
        val headerComponent = internalDecorator.headerComponent
        if (disabled || headerComponent is MyNotification) {
          ClientProperty.put(if (disabled) headerComponent!! else internalDecorator, KEY, true)
          internalDecorator.headerComponent = null
        }
      }
      internalDecorator.headerComponent = panel
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (isDisabled()) {
      ((toolWindow as ToolWindowEx).decorator as InternalDecoratorImpl?)?.headerComponent = null
      return
    }
    if (toolWindow.contentManagerIfCreated == null) return
    val internalDecorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // The type check limits removal to this tracker's own panel and leaves any other header in
    // place.
    if (internalDecorator.headerComponent is MyNotification) {
      internalDecorator.headerComponent = null
    }
  }

  /**
   * Serves as a type marker that tells this tracker's header apart from other header components,
   * with the theme's warning background colour.
   */
  private class MyNotification :
    EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
