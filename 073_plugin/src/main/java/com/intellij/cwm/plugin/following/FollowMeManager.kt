/*
 * Keeps the session's user registry, each user's connection-state properties and a
 * who-follows-whom map, all held in reactive maps that listeners can observe. registerUser ties a
 * user to a lifetime: when that lifetime terminates, the user's color bucket, properties and
 * follow links are removed again. registerFollower writes follower-to-target links and follows an
 * existing link one hop further, telling the subclass through onFollowingRetargeted. Subclasses
 * supply the dispatch-thread check that registration, lookup and follow-change calls run.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

abstract class FollowMeManager(private val lifetime: Lifetime) {
  companion object {
    private val LOG = logger<FollowMeManager>()

    fun getInstance(project: Project): FollowMeManager = project.service()
  }

  private var nextId = 0
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Keyed by the follower and valued by the user being followed, so a follower has at most one
   * target at a time.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)
  /**
   * May hold duplicates; removing a bucket drops only one occurrence.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  init {
    // every registered user gets a connectable counterpart that starts out connected
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
  }

  protected abstract fun assertIsDispatchThread()

  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * A one-off snapshot filtered by the current connected flag, so it does not update as users
   * connect or disconnect.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filterValues {
                (it.connected.value)
              }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    assertIsDispatchThread()
    // Registering the same client id twice trips this assertion.
    assert(clientId !in users) { "$clientId" }
    val newBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    // Recorded so that users registered later can be given a different bucket.
    occupiedColorBuckets.add(newBucket)
    val rdUserId = RdUserId(clientId.value)

    // The view is installed before the user is added at the later myUsers write, so it sees the
    // ConnectableUser the init block creates. The flow is bound to that entry's lifetime, so it
    // stops when the entry is removed.
    myUserProperties[rdUserId] = RdUserProperties().apply {
      // mirror the connection state of the matching connectable user into these properties
      connectableUsers.view(lifetime) { connectableUserLifetime, event ->
        if (event.key.value == rdUserId.clientIdValue) {
          event.value.connected.flowInto(connectableUserLifetime, connected)
        }
      }
    }

    myUsers[clientId] = RdUserModel(rdUserId, userName, newBucket)
    LOG.debug { "$userName(${clientId.value}) user has been registered" }
    // Unregistration removes the user and all of its follow links, both as follower and as target;
    // removing it from myUsers also removes its connectable counterpart.
    lifetime.onTermination {
      assertIsDispatchThread()
      assert(clientId in users) { "${clientId.value}" }
      LOG.debug { "$userName(${clientId.value}) user has been unregistered" }
      occupiedColorBuckets.remove(newBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)
      myFollowers.remove(clientId)
      // Iterates over a copy because entries are removed from the same map inside the loop.
      for ((dFollower, dWhom) in followers.toList()) {
        if (dWhom == clientId) {
          myFollowers.remove(dFollower)
        }
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    return users[clientId] ?: error("$clientId")
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)] ?: error("$clientId")
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()
    assert(who != whom) { "$who" }
    val whoPrincipal = getUser(who)
    val whomPrincipal = getUser(whom)

    LOG.info("'${whoPrincipal.name}($who)' follows '${whomPrincipal.name}($whom)'")
    // If whom already follows someone, the new follower is redirected to that user. Example: B
    // follows A, then C follows B; followers[B] is A, so C is stored as following A, and
    // onFollowingRetargeted(A, C, B's model) runs. Only one hop is followed.
    val baseFollowerId = followers[whom]

    // Written first so the entry exists even when no retargeting applies; the retarget then
    // overwrites it.
    myFollowers[who] = whom
    // The check baseFollowerId != who keeps a follower from being redirected to itself; with B
    // following A, a request for A to follow B stays A to B.
    if (baseFollowerId != null && baseFollowerId != who) {
      myFollowers[who] = baseFollowerId
      onFollowingRetargeted(baseFollowerId, who, whomPrincipal)
    }
  }

  fun unregisterFollower(who: ClientId) {
    assertIsDispatchThread()
    val whoPrincipal = getUser(who)
    LOG.info("'${whoPrincipal.name}($who)' unfollowed")
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean {
    val hostId = ClientId.localId
    return isFollowing(hostId, whom)
  }

  fun isClientFollowingHost(who: ClientId): Boolean {
    val hostId = ClientId.localId
    return isFollowing(who, hostId)
  }

  /**
   * Checks only the direct link, so a follower retargeted past whom reports false for whom.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    return followers[who] == whom
  }

  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) || isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    val hostId = ClientId.localId
    return isFollowing(hostId, client) || isFollowing(client, hostId)
  }

  fun getFollowers(whom: ClientId): List<ClientId> {
    // Linear scan of the whole follower map on each call.
    return followers.filter { it.value == whom }.keys.toList()
  }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    val currentHostId = ClientId.localId
    return getFollowers(whom).filterNot {
      it == currentHostId
    }
  }
}
