/*
 * Checks the follow-me model in s.follow: the connected users and the followers map from follower
 * id to leader id. It also covers full sync, where two users follow each other, and the counter of
 * users joined to a call. Tests drive the model with step strings and with direct calls made on
 * the EDT through s.edt.
 */
package following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.standin.Host
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserTelephonyProperties
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class FollowMeManagerTest {
  private lateinit var s: Session
  @AfterEach fun close() = s.close()

  @Test fun `guests register as connected users and leave with their following`(@TempDir dir: Path) {
    s = Session(dir, "Alice", "Bob")
    // The host is listed first, then the guests in join order.
    assertEquals(listOf("Host", "Alice", "Bob"), s.follow.connectedUsers.values.map { it.user.name })
    s.step("follow:Bob:Alice")
    // Alice leaving removes her from users and also drops Bob's following of her, so the followers
    // map empties.
    s.step("leave:Alice")
    assertEquals(listOf("Host", "Bob"), s.follow.users.values.map { it.name })
    assertTrue(s.follow.followers.isEmpty())
  }

  @Test fun `a follower is retargeted to the leader's leader, full sync is mutual, and following stops`(@TempDir dir: Path) {
    s = Session(dir, "Alice", "Bob")
    s.step("follow:Alice:Host", "follow:Bob:Alice")
    // Bob asked to follow Alice, but Alice follows Host. Bob is therefore recorded as following
    // Host directly, and a message tells him so.
    assertEquals(s.id("Host"), s.follow.followers[s.id("Bob")])
    assertTrue(Host.shown.any { it.contains("Alice follows Host, so you follow Host") })

    s.edt { s.follow.registerFollower(ClientId.localId, s.id("Alice")) }
    val alice = ClientSessionsUtil.session(s.project, s.id("Alice"))
    assertTrue(s.edt { ClientFollowMeManager.getInstance(alice).isFullSyncWith(ClientSessionsUtil.session(s.project, ClientId.localId)) })
    // Bob follows Host in one direction only, so this is not full sync.
    assertFalse(s.follow.isFullSyncBetween(s.id("Bob"), ClientId.localId))
    // Both guests follow the host's session and are listed in join order.
    assertEquals(listOf("Guest-Alice", "Guest-Bob"), s.edt { ClientFollowMeManager.getInstance(ClientSessionsUtil.session(s.project, ClientId.localId)).followerSessions.map { it.clientId.value } })

    // Full sync needs both directions, so Alice's unfollow ends it as well.
    s.step("unfollow:Alice")
    assertFalse(s.follow.isFollowing(s.id("Alice"), ClientId.localId))
    assertFalse(s.follow.isFullSyncBetweenHostAndClient(s.id("Alice")))
  }

  @Test fun `the host's follow-me manager counts the users joined to the call`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    s.edt { ClientFollowMeManager.getInstance(ClientSessionsUtil.session(s.project, ClientId.localId)) }
    val call = RdUserTelephonyProperties()
    s.edt { s.follow.getUserProperties(RdUserId("Guest-Alice"))!!.telephonyProperty.value = call }
    s.edt { call.isJoinedToCall.value = true }
    // The counter tracks isJoinedToCall: true gives 1, and setting it back to false returns the
    // count to 0.
    assertEquals(1, s.follow.telephonyUsersCounter.valueOrNull)
    s.edt { call.isJoinedToCall.value = false }
    assertEquals(0, s.follow.telephonyUsersCounter.valueOrNull)
  }
}
