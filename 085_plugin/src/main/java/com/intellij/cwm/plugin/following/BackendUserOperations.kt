/*
 * Moves one client session's view to where another session is looking, and forwards follow and
 * stop-follow requests to the target's ClientFollowMeManager. jump reads the target's current
 * focus. A tool-window location goes to jumpTo. Otherwise the target's selected editor is resolved
 * under the target's ClientId and reopened under the follower's ClientId. Log text comes from
 * decrypt, which reads the table that init fills once through unpackStrings, and it caches each
 * result in decoded.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHandler
import com.jetbrains.rdserver.ui.BackendUserFocusHost

object BackendUserOperations {

  // Per-position XOR mask used when unpacking the encoded string table.
  private val MASK = intArrayOf(122, 49, 35, 97, 110, 80, 121)

  // Substitution table keyed by the first character of an encoded string.
  private val SHIFTS = intArrayOf(
    115, 70, 91, 104, 52, 182, 123, 252, 232, 58,
    144, 218, 97, 186, 246, 27, 181, 138, 207, 134,
    71, 229, 151, 105, 110, 168, 127, 85, 61, 128,
    21, 119, 191, 209, 103, 40, 112, 64, 223, 7,
    133, 114, 136, 172, 122, 247, 174, 132, 170, 224,
    86, 195, 84, 225, 184, 140, 26, 235, 19, 161,
    255, 77, 206, 60, 50, 202, 187, 211, 28, 189,
    53, 135, 190, 214, 32, 149, 154, 78, 57, 248,
    163, 22, 231, 102, 2, 234, 210, 251, 194, 79,
    36, 185, 241, 152, 193, 228, 243, 41, 15, 80,
    238, 240, 226, 192, 72, 29, 55, 142, 219, 148,
    233, 147, 56, 108, 215, 221, 155, 99, 83, 118,
    236, 227, 13, 245, 129, 178, 49, 130, 24, 166,
    125, 73, 74, 208, 188, 244, 173, 204, 18, 11,
    34, 179, 5, 54, 30, 25, 14, 12, 217, 16,
    9, 95, 62, 0, 146, 44, 10, 216, 76, 171,
    196, 180, 51, 145, 175, 67, 203, 197, 239, 45,
    141, 198, 66, 68, 96, 200, 63, 237, 98, 1,
    121, 242, 169, 131, 37, 17, 212, 117, 20, 176,
    75, 139, 167, 164, 82, 59, 89, 39, 162, 87,
    92, 93, 109, 3, 111, 116, 81, 250, 156, 183,
    157, 143, 254, 230, 4, 199, 113, 31, 46, 222,
    90, 35, 213, 42, 47, 48, 165, 160, 150, 106,
    201, 126, 6, 177, 153, 158, 100, 253, 94, 33,
    65, 220, 23, 69, 8, 107, 43, 120, 159, 38,
    124, 249, 205, 101, 88, 137
  )

  // Strings are kept encoded and decoded on first use.
  private val encoded: Array<String?>
  /**
   * Parallel to encoded and filled lazily: a slot stays null until decrypt first produces its
   * string, and later calls reuse it.
   */
  private val decoded: Array<String?>

  /**
   * Both unpackStrings calls write into one 31-slot table. The second starts at the index the
   * first returned, so their entries follow each other without overlapping.
   */
  init {
    val table = arrayOfNulls<String>(31)
    val count = unpackStrings("", 3, 89, table, 0)
    unpackStrings("", 8, 69, table, count)
    encoded = table
    decoded = arrayOfNulls(31)
  }

  fun jump(who: ClientProjectSession, toWhom: ClientProjectSession) {
    // Long.toInt keeps only the low 32 bits, and this one key is shared by every decrypt call in
    // the method.
    val key = 115415053335623L.toInt()
    val project = who.project
    thisLogger().debug("$who${decrypt(692135785, 692146891, key)}$toWhom")
    val currentFocus = BackendUserFocusHost.getCurrentFocus(toWhom)
    // A tool-window focus wins over editors: jumpTo handles it, and jump returns without opening
    // any file.
    if (currentFocus is RdToolWindowFocusLocation) {
      jumpTo(who, currentFocus)
      thisLogger().debug("$who${decrypt(692135791, 692148372, key)}")
      return
    }
    val fileEditorManager = FileEditorManager.getInstance(project)
    val clientForProject = toWhom.clientId
    // Reading selectedEditor under the target's ClientId makes the manager report the target's
    // editor rather than the follower's.
    val selectedEditor = ClientId.withClientId(clientForProject) {
      @Suppress("DEPRECATION")
      fileEditorManager.selectedEditor
    }
    if (selectedEditor == null) {
      thisLogger().debug("$who${decrypt(692135778, 692136893, key)}")
      return
    }
    val file = selectedEditor.file
    if (file == null) {
      thisLogger().debug("$who${decrypt(692135779, -692156541, key)}")
      return
    }
    // The first extension that returns a non-null navigatable supplies a more specific position;
    // if none does, an OpenFileDescriptor for the whole file is used.
    val followMeNavigatable = BackendFileEditorHandler.EP_NAME.computeSafeIfAny {
        it.createFollowNavigatable(project, selectedEditor)
    }
    val navigatable = followMeNavigatable ?: OpenFileDescriptor(project, file)
    thisLogger().info(decrypt(692135776, -692132182, key) + who + decrypt(692135777, -692140600, key) + toWhom + decrypt(692135782, 692139282, key) + file)
    // Running under who's ClientId opens the editor for the follower, and the true argument
    // requests focus for it.
    ClientId.withClientId(who.clientId) {
      fileEditorManager.openFileEditor(navigatable, true)
    }
  }

  fun jumpTo(session: ClientProjectSession, userFocus: RdToolWindowFocusLocation) {
    val key = 121821640132028L.toInt()

    // A missing tab name is replaced by a fixed table string, so the log line always has a value.
    val tabName = userFocus.contentTabName ?: decrypt(-812228992, -812247001, key)
    val path = userFocus.path.joinToString()
    thisLogger().debug("$session${decrypt(-812228989, 812235534, key)}$tabName${decrypt(-812228990, -812246646, key)}$path")

    // Local sessions highlight the focus through the project's UserFocusManager, while remote
    // sessions are sent the location through their own BackendUserFocusHost.
    if (session.isLocal) {
      val focusManager = UserFocusManager.getInstance(session.project)
      focusManager.highlightFocus(userFocus)
    }
    else {
      BackendUserFocusHost.getInstance(session).jumpTo(userFocus)
    }
  }

  fun requestFollowing(who: ClientProjectSession, whom: ClientProjectSession, force: Boolean) {
    val key = 43001684736881L.toInt()
    thisLogger().info("$who${decrypt(472178762, 472185119, key)}${whom.clientId}${decrypt(472178763, 472167800, key)}${whom.name}${decrypt(472178756, 472186139, key)}")
    // The request goes to whom's manager, with who passed as the follower and force passed through
    // unchanged.
    val followMeManager = ClientFollowMeManager.getInstance(whom)
    followMeManager.requestFollowing(who, force)
  }

  fun requestStopFollowing(who: ClientProjectSession, whom: ClientProjectSession) {
    val key = 66475516420794L.toInt()
    thisLogger().info("$who${decrypt(-1987397235, 1987406381, key)}${whom.clientId}${decrypt(-1987397236, 1987395253, key)}${whom.name}${decrypt(-1987397237, -1987389316, key)}")
    // Unlike requestFollowing, the manager is found by looking up the session from who's project
    // and whom's clientId.
    val session = ClientSessionsUtil.session(who.project, whom.clientId)
    val followMeManager = ClientFollowMeManager.getInstance(session)
    followMeManager.requestStopFollowing()
  }

  // Splits a length-prefixed packed string into entries of the target table.
  private fun unpackStrings(packed: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
    var next = start
    var length = firstLength
    var pos = 0
    while (true) {
      val chars = packed.substring(pos, pos + length).toCharArray()
      var index = 0
      do {
        // MASK repeats by position within the entry, so index 8 uses MASK[1], since 8 % 7 = 1.
        chars[index] = (chars[index].code xor (seed xor MASK[index % 7])).toChar()
        index++
      } while (index < chars.size)
      target[next++] = String(chars).intern()
      pos += length
      // Reaching or passing the end of packed ends the loop, so a length character is only read
      // while one remains.
      if (pos >= packed.length) {
        return next
      }
      length = packed[pos].code
      pos++
    }
  }

  /**
   * The slot is id XOR key XOR 0x5b2d, cut to 16 bits, and a cached string is returned at once.
   * Otherwise two running byte keys come from the low and second bytes of salt XOR key, each minus
   * a SHIFTS entry picked by the first character. Even and odd positions each use their own key.
   */
  private fun decrypt(id: Int, salt: Int, key: Int): String {
    val slot = (id xor key xor 0x5b2d) and 0xffff
    val cached = decoded[slot]
    if (cached != null) {
      return cached
    }
    val chars = encoded[slot]!!.toCharArray()
    val shift = SHIFTS[chars[0].code and 0xff]
    val mixed = salt xor key
    var evenKey = (mixed and 0xff) - shift
    // A negative difference wraps into 0..255. For example, a low byte of 10 with a shift of 30
    // gives -20 + 256 = 236.
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    for (pos in chars.indices) {
      if (pos % 2 == 0) {
        chars[pos] = (chars[pos].code xor evenKey).toChar()
        // The shift pair, masked to 8 bits, rotates the key right by 3 (1 becomes 32). The key is
        // then XORed with the just-decoded character, so each key depends on the output before it.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
      }
      else {
        chars[pos] = (chars[pos].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
      }
    }
    val result = String(chars).intern()
    // Storing the result means each slot is decoded at most once per run.
    decoded[slot] = result
    return result
  }
}
