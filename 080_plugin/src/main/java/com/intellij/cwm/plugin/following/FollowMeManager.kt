/*
 * Keeps the session's user list, each user's reactive properties and the map of who follows whom,
 * all as viewable maps that observers can watch. Registering a user picks a colour bucket, creates
 * its properties wired to its connected flag and adds its model. Ending the registration lifetime
 * undoes those steps and drops follow links to and from that user. The constructor lifetime
 * mirrors users into connectable users, each starting as connected. Subclasses supply the
 * dispatch-thread check that most methods run first and the reaction to a retargeted follow.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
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
  private var nextId = 0

  private val myUsers = ViewableMap<ClientId, RdUserModel>()

  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()

  private val myFollowers = ViewableMap<ClientId, ClientId>()

  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  val users: IViewableMap<ClientId, RdUserModel> get() = myUsers
  val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers
  /**
   * Filters a copied snapshot by each user's current connected value, so the result does not
   * update later.
   */
  val connectedUsers: Map<ClientId, ConnectableUser> get() = myConnectableUsers.toMap().filterValues { it.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties

  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

  init {
    // While the manager's lifetime lasts, each user put into myUsers gets a ConnectableUser whose
    // connected property starts as true.
    myUsers.flowInto(lifetime, myConnectableUsers) { ConnectableUser(it, Property(true)) }
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    // Unlike the RdUserId overload, this one throws for an unknown user instead of returning null.
    return userProperties.getOrElse(RdUserId(clientId.value)) {
      error("User '$clientId' does not exist anymore.")
    }
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  /**
   * Holds the bucket of each registered user, so colour picking can see which buckets are taken;
   * unregistering removes one occurrence of that user's bucket.
   */
  private val occupiedColorBuckets: MutableList<Int> = ArrayList()

  protected abstract fun assertIsDispatchThread()

  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    assertIsDispatchThread()
    assert(clientId !in users) { "Duplicate registered user with id: $clientId" }

    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets).also {
      occupiedColorBuckets.add(it)
    }

    val userId = RdUserId(clientId.value)

    val userProperties = RdUserProperties()
    // The connectable entry for this user appears once it is added to myUsers below, through the
    // flow set up in init; the view is bound to the registration lifetime.
    connectableUsers.view(lifetime) { connectableUserLifetime, entry ->
      // Only the entry of this user feeds its 'connected' property
      if (entry.key.value == userId.clientIdValue) {
        entry.value.connected.flowInto(connectableUserLifetime, userProperties.connected)
      }
    }
    myUserProperties[userId] = userProperties

    myUsers[clientId] = RdUserModel(userId, userName, colorBucket)
    LOG.debug { "Registered user $userName with id: ${clientId.value} " }
    // Cleanup copies followers with toList before removing entries whose target is the leaving
    // user, so the map is not changed while it is being iterated.
    lifetime.onTermination {
      assertIsDispatchThread()
      assert(clientId in users) { "User not registered: ${clientId.value}" }
      LOG.debug { "Unregistering user $userName with id: ${clientId.value} " }

      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(userId)
      myFollowers.remove(clientId)
      followers.toList().forEach {
        if (it.second == clientId) myFollowers.remove(it.first)
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    return users[clientId] ?: error("User '$clientId' does not exist anymore.")
  }

  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()
    assert(who != whom) { "User can't follow itself: $who" }

    val whoUser = getUser(who)
    val whomUser = getUser(whom)

    LOG.info("${whoUser.name} ($who) is now following ${whomUser.name} ($whom)")

    // Read before the write below, so a user who follows themselves through whom is seen
    // correctly.
    val oldTransitiveFollow = followers[whom]
    myFollowers[who] = whom
    // if whom is already following someone,
    // then retarget the follower to that transitive follow
    if (oldTransitiveFollow == null || oldTransitiveFollow == who) return

    myFollowers[who] = oldTransitiveFollow
    onFollowingRetargeted(oldTransitiveFollow, who, whomUser)
  }

  fun unregisterFollower(who: ClientId) {
    assertIsDispatchThread()
    val whoUser = getUser(who)
    LOG.info("${whoUser.name} ($who) stopped following.")
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  fun isClientFollowingHost(who: ClientId): Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * Checks only the direct link, so a retargeted follower does not count as following the user
   * they first chose.
   */
  fun isFollowing(who: ClientId, whom: ClientId) = followers[who] == whom

  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) || isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return isFollowing(ClientId.localId, client) || isFollowing(client, ClientId.localId)
  }

  /**
   * Gives only direct followers; users who follow those followers are not included.
   */
  fun getFollowers(whom: ClientId): List<ClientId> = followers.filter { it.value == whom }.map { it.key }

  fun getFollowersWithoutHost(whom: ClientId) = getFollowers(whom).filter { it != ClientId.localId }

  companion object {
    private val LOG: Logger = Logger.getInstance(FollowMeManager::class.java)
    /**
     * Resolves the manager as a project-level service.
     */
    fun getInstance(project: Project): FollowMeManager {
      return project.service()
    }
  }
}
