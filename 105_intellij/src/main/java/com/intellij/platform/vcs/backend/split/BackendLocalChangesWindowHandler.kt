/*
 * Keeps a remote tree model of the local changes window in sync with the project's change lists.
 * Change-list events are merged through an update queue; grouping changes rebuild at once. Each
 * rebuild walks a freshly built Swing tree, assigns numeric ids, and sends only added or removed
 * nodes plus the new root list to the model. Diff requests from the model come back by id and are
 * resolved through the map filled by the last rebuild.
 */
package com.intellij.platform.vcs.backend.split

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vcs.VcsBundle
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListAdapter
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.intellij.openapi.vcs.changes.ui.ChangesGroupingSupport
import com.intellij.openapi.vcs.changes.ui.ChangesTree
import com.intellij.openapi.vcs.changes.ui.ChangesViewContentManager
import com.intellij.openapi.vcs.changes.ui.TreeModelBuilder
import com.intellij.util.ui.tree.TreeUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.RdLocalChangesItem
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

/**
 * Builds the tree of the local changes window for the model, applying the grouping
 * and showing diffs on request
 */
class BackendLocalChangesWindowHandler(private val session: ClientProjectSession,
                                       lifetime: Lifetime,
                                       val model: LocalChangesWindowModel) {
  /**
   * Tied to the lifetime, so the change-list listener and the update queue are released when the
   * lifetime terminates.
   */
  private val disposable = lifetime.createNestedDisposable()

  val groupingSupport = ChangesGroupingSupport(session.project, this, false)

  /**
   * Merges requests made within 300 ms, so a burst of change-list events causes one rebuild.
   */
  private val queue = MergingUpdateQueue(decodeString(-93059700 - 238, 93059700 - 24755, 139964487286314L.toInt()), 300, true, null, disposable)

  /**
   * Ids are taken from this counter, which only grows, so a fresh traversal never hands out an id
   * used by an earlier one.
   */
  private var lastNodeId = 0
  /**
   * Replaced as a whole on each rebuild and holds no helper nodes, so lookups only resolve nodes
   * of the latest tree.
   */
  private var idToDataMap = mapOf<Int, ChangesBrowserNode<*>>()
  private var roots = listOf<Node>()

  init {
    // Diff requests from the model arrive as node ids and are resolved against the current map.
    model.showDiff.set { nodeId -> onShowDiff(nodeId) }

    groupingSupport.setGroupingKeysOrSkip(ChangesTree.DEFAULT_GROUPING_KEYS.toSet())
    // Grouping changes rebuild synchronously, bypassing the queue, and leave the title untouched.
    groupingSupport.addPropertyChangeListener { rebuildTree() }

    ChangeListManager.getInstance(session.project).addChangeListListener(object : ChangeListAdapter() {
      override fun changeListsChanged() {
        scheduleUpdate()
      }
    }, disposable)

    // The first rebuild runs synchronously so the model has a tree before any change event
    // arrives.
    rebuildTree()
    updateTitle()
  }

  /**
   * Returns null for helper nodes and for ids that the last rebuild did not produce.
   */
  fun getNodeById(id: Int): ChangesBrowserNode<*>? {
    return idToDataMap[id]
  }

  private fun scheduleUpdate() {
    queue.queue(Update.create(decodeString(1455532350 - 23253, 1455532350 - 13623, 62314225005787L.toInt())) {
      rebuildTree()
      updateTitle()
    })
  }

  private fun updateTitle() {
    model.title.set(ChangesViewContentManager.getInstance(session.project)
                      .findContent(decodeString(805556220 - 26696, -805556220 - -28328, 24489098009861L.toInt()))?.displayName
                    ?: VcsBundle.message(decodeString(805556220 - 26695, -805556220 - -21887, 24489098009861L.toInt())))
  }

  /**
   * Runs with the session's client made current while the tree is built and sent.
   */
  private fun rebuildTree() = ClientId.withClientId(session.clientId) {
    val changeListManager = ChangeListManagerImpl.getInstanceImpl(session.project)
    val builder = TreeModelBuilder(session.project, groupingSupport.grouping)

    builder.setChangeLists(changeListManager.changeLists, false, null)
      .setLocallyDeletedPaths(changeListManager.deletedFiles)
      .setModifiedWithoutEditing(changeListManager.modifiedWithoutEditing)
      .setSwitchedFiles(changeListManager.switchedFilesMap)
      .setSwitchedRoots(changeListManager.switchedRoots)
      .setLockedFolders(changeListManager.lockedFolders)
      .setLogicallyLockedFiles(changeListManager.logicallyLockedFolders)
      .setUnversioned(changeListManager.unversionedFilesPaths)

    val treeModel = builder.build()

    val roots = mutableListOf<Node>()
    val guestParentToNode = mutableMapOf<TreeNode, Node>()
    val localIdToNode = mutableMapOf<Int, Node>()

    val renderer = NodeModelRenderer(session.project)
    // Pre-order traversal visits each parent before its children, so the parent lookup below finds
    // an already created Node.
    for (treeNode in TreeUtil.treeNodeTraverser(treeModel.root as DefaultMutableTreeNode).preOrderDfsTraversal()) {
      val changesNode = treeNode as ChangesBrowserNode<*>
      // The invisible root is skipped and never entered into guestParentToNode, so its direct
      // children fall into the roots branch.
      if (changesNode == treeModel.root) continue

      // For example, with lastNodeId at 10 and a changelist holding one file, the changelist gets
      // 11 and becomes a root, and the file gets 12 under it.
      lastNodeId++
      val nodeId = lastNodeId

      val presentationModel = changesNode.toPresentationModel(renderer)
      val node = Node(nodeId, presentationModel)

      guestParentToNode[changesNode] = node
      localIdToNode[nodeId] = node

      val parentNode = guestParentToNode[changesNode.parent]
      if (parentNode == null) {
        roots.add(node)
      }
      else {
        parentNode.children.add(node)
      }
    }

    // Both calls need the previous roots, so they must run before the field is overwritten below.
    tryReuseOldIds(this@BackendLocalChangesWindowHandler.roots, roots)
    tryReuseOldLeafNodes(this@BackendLocalChangesWindowHandler.roots, roots)

    this@BackendLocalChangesWindowHandler.roots = roots

    // LinkedHashMap keeps traversal order; helper nodes are left out, so neither diffs nor
    // getNodeById can resolve them.
    val idToData = LinkedHashMap<Int, ChangesBrowserNode<*>>()
    for ((changesNode, node) in guestParentToNode) {
      if (node.presentation.isHelperNode) continue
      val previous = idToData.put(node.nodeId, changesNode as ChangesBrowserNode<*>)
      // Two tree nodes sharing one id after the reuse steps would make later lookups ambiguous.
      assert(previous == null) {
        decodeString(944097210 + 37023, -944097210 - 44333, 11196035621600L.toInt()) + node +
        decodeString(944097210 + 37022, 944097210 + 28251, 11196035621600L.toInt()) + previous
      }
    }
    idToDataMap = idToData

    // Only the id sets are compared, so an item whose id survives keeps the entry already in the
    // model. For example, old {1, 2, 3} and new {2, 3, 4} remove 1 and add 4.
    val oldIds = model.tree.nodes.keys
    val allIds = guestParentToNode.values.mapTo(mutableSetOf()) { it.nodeId }
    val idsToAdd = allIds - oldIds
    val idsToRemove = oldIds - allIds

    for (id in idsToRemove) {
      model.tree.nodes.remove(id)
    }

    for (nodeId in idsToAdd) {
      val node = localIdToNode[nodeId]!!
      model.tree.nodes[nodeId] = RdLocalChangesItem(node.children.map { it.nodeId },
                                                    node.presentation.text, node.presentation.icon, node.presentation.isHelperNode,
                                                    node.presentation.backgroundColor)
    }

    // Roots are set last, after every node they refer to is present in the map.
    model.tree.roots.set(roots.map { it.nodeId })
  }

  /**
   * Does nothing when the id is unknown or the node holds no Change, such as a grouping node.
   */
  private fun onShowDiff(nodeId: Int) {
    val node = idToDataMap[nodeId] ?: return
    val change = node.userObject as? Change ?: return

    ShowDiffAction.showDiffForChange(session.project, listOf(change))
  }

  private companion object {
    // Shift applied to the keys of an encoded string, indexed by its first character
    private val SHIFT_TABLE = intArrayOf(
      191, 245, 26, 208, 145, 52, 146, 11, 248, 41, 180, 101, 209, 155, 82, 221,
      94, 128, 20, 106, 55, 247, 204, 171, 137, 148, 144, 174, 4, 219, 32, 158,
      87, 29, 227, 15, 68, 182, 189, 59, 117, 239, 57, 67, 201, 132, 83, 85,
      86, 249, 210, 252, 173, 96, 169, 107, 220, 193, 80, 212, 93, 194, 172, 188,
      19, 1, 54, 78, 170, 140, 130, 110, 115, 186, 185, 65, 255, 95, 135, 161,
      250, 88, 175, 108, 234, 21, 17, 3, 90, 30, 92, 202, 254, 177, 165, 48,
      35, 231, 243, 138, 45, 162, 242, 200, 176, 123, 228, 126, 103, 105, 233, 133,
      13, 207, 63, 143, 0, 9, 91, 2, 44, 187, 50, 183, 23, 192, 49, 151,
      216, 223, 81, 213, 66, 199, 157, 152, 179, 28, 70, 136, 25, 6, 251, 98,
      12, 168, 18, 163, 196, 195, 160, 217, 236, 60, 84, 61, 218, 71, 184, 214,
      119, 159, 97, 142, 24, 46, 167, 203, 36, 125, 109, 224, 99, 121, 238, 127,
      150, 211, 102, 129, 235, 141, 244, 33, 215, 240, 43, 153, 226, 79, 149, 229,
      73, 197, 124, 225, 42, 51, 31, 112, 64, 114, 75, 8, 113, 116, 69, 205,
      156, 77, 104, 181, 190, 62, 34, 56, 166, 147, 22, 10, 27, 39, 38, 134,
      232, 222, 120, 241, 100, 76, 198, 237, 118, 253, 246, 72, 154, 206, 58, 74,
      230, 14, 53, 111, 16, 37, 131, 5, 139, 178, 122, 89, 47, 7, 40, 164
    )

    /**
     * Parallel to decodedStrings, which fills lazily per index on first use.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // The encoded strings are stored as length-prefixed chunks in two masked segments
      val strings = arrayOfNulls<String>(16)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 7
      var position = -1
      var mask = 96
      var lastSegment = false
      while (true) {
        // Each chunk is read at its current length; the character right after it gives the length
        // of the next chunk.
        position++
        strings[count++] = unmask(data.substring(position, position + chunkLength), mask)
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // After the first segment runs out, the second segment is read with its own first chunk
        // length and mask, and the loop ends after that one.
        if (lastSegment) break
        data = ""
        length = data.length
        chunkLength = 24
        position = -1
        mask = 65
        lastSegment = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(16)
    }

    /**
     * XOR with mask xor a salt cycling over seven values; applying it twice returns the input.
     */
    private fun unmask(chunk: String, mask: Int): String {
      val chars = chunk.toCharArray()
      for (index in chars.indices) {
        val salt = when (index % 7) {
          0 -> 69
          1 -> 82
          2 -> 80
          3 -> 53
          4 -> 70
          5 -> 22
          else -> 94
        }
        chars[index] = (chars[index].code xor (mask xor salt)).toChar()
      }
      return String(chars).intern()
    }

    // Decodes one of the encoded strings once and caches the result
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the combined value index the arrays.
      val index = (selector xor key xor 0xffffbab7.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The shift comes from the low byte of the first encoded character.
        val shift = SHIFT_TABLE[chars[0].code and 0xff]
        val keys = seed xor key
        // The low byte of seed xor key feeds even positions and the next byte feeds odd ones, each
        // wrapped into 0..255. For example, a byte of 10 with shift 20 gives -10, which becomes
        // 246.
        var evenKey = (keys and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((keys and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by three bits within a byte and mixed with the character
            // just decoded, so each character depends on the earlier ones at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The interned result is cached, so later calls with the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
