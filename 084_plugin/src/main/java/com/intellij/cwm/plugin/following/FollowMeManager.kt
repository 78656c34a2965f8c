/*
 * Keeps a per-project registry of collaborating users, their reactive properties and who follows
 * whom, with all state touched on the dispatch thread. registerUser fills the maps, gives each
 * user a color bucket not already taken, and ties the user's lifetime to the cleanup of every
 * entry that mentions it. The users map flows into the connectable users map, whose connected flag
 * flows on into that user's properties. Follow requests store one target per follower and redirect
 * a follower one step along a chain.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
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
    /**
     * Maps each follower to the single user it follows, so a user follows at most one other user
     * at a time.
     */
    private val myFollowers = ViewableMap<ClientId, ClientId>()
    private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
    val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)
    /**
     * Buckets held by live users, passed to the color calculation and released one occurrence at a
     * time when a user's lifetime ends.
     */
    private val occupiedColorBuckets: MutableList<Int> = ArrayList()


    val users: IViewableMap<ClientId, RdUserModel>
        get() = myUsers


    val connectableUsers: IViewableMap<ClientId, ConnectableUser>
        get() = myConnectableUsers

    /**
     * Builds a new snapshot on each read, holding only the entries whose connected flag is true at
     * that moment; it does not update afterwards.
     */
    val connectedUsers: Map<ClientId, ConnectableUser>
        get() = myConnectableUsers
            .toMap()
            .filter { (_, user) -> user.connected.value }

    val userProperties: IViewableMap<RdUserId, RdUserProperties>
        get() = myUserProperties

    val followers: IViewableMap<ClientId, ClientId>
        get() = myFollowers

    protected abstract fun assertIsDispatchThread()
    protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

    init {
        // Bound to the manager's lifetime, each added user gets a ConnectableUser that starts as
        // connected, and removing the user removes it again.
        myUsers.flowInto(lifetime, myConnectableUsers) { user ->
            ConnectableUser(user, Property(true))
        }
    }


    protected fun initializeHostUser(lifetime: Lifetime) {
        registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
    }


    fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
        assertIsDispatchThread()
        // Registering the same ClientId twice trips this assertion when assertions are enabled.
        assert(clientId !in users) { "$clientId" }

        val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
        occupiedColorBuckets.add(colorBucket)
        val rdUserId = RdUserId(clientId.value)
        val rdUserProperties = RdUserProperties()
        // For the entry matching this user, and with that entry's lifetime, the connected flag is
        // mirrored into the properties created here, so a later change to
        // ConnectableUser.connected reaches userProperties.
        connectableUsers.view(lifetime) { connectableUserLifetime, event ->
            if (event.key.value == rdUserId.clientIdValue) {
                event.value.connected.flowInto(connectableUserLifetime, rdUserProperties.connected)
            }
        }
        // Properties are stored before the user, so observers reacting to the new user entry can
        // already look them up.
        myUserProperties[rdUserId] = rdUserProperties
        myUsers[clientId] = RdUserModel(rdUserId, userName, colorBucket)
        if (LOG.isDebugEnabled) {
            LOG.debug("Registering user ${userName} with id ${clientId.value}")
        }
        lifetime.onTermination {
            assertIsDispatchThread()
            assert(clientId in users) { "${clientId.value}" }
            if (LOG.isDebugEnabled) {
                LOG.debug(userName + clientId.value)
            }
            occupiedColorBuckets.remove(colorBucket)
            myUsers.remove(clientId)
            myUserProperties.remove(rdUserId)
            myFollowers.remove(clientId)
            // Copied to a list before removing, since the map changes inside the loop; this drops
            // every follower of the departing user, so no entry is left pointing at a removed
            // user.
            myFollowers.toList().forEach { (k, v) ->
                if (v == clientId) {
                    myFollowers.remove(k)
                }
            }
        }
    }

    fun getUser(clientId: ClientId): RdUserModel {
        assertIsDispatchThread()
        // An unknown id throws IllegalStateException instead of returning null.
        return users[clientId] ?: error("$clientId")
    }

    fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
        assertIsDispatchThread()
        return userProperties[rdUserId]
    }

    @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
    fun getUserProperties(clientId: ClientId): RdUserProperties {
        assertIsDispatchThread()
        // Uses the same id conversion as registerUser, so a ClientId whose lifetime is still
        // active finds its properties.
        return userProperties[RdUserId(clientId.value)] ?: error("$clientId")
    }


    fun registerFollower(who: ClientId, whom: ClientId) {
        assertIsDispatchThread()
        assert(who != whom) { "$who" }

        val u1 = getUser(who)
        val u2 = getUser(whom)
        LOG.info("${u1.name}($who) started to follow ${u2.name}($whom)")
        // prev is the user that whom itself follows, if any.
        val prev = followers[whom]

        // Written first and possibly overwritten below, so observers of followers may see two
        // updates for one call.
        myFollowers[who] = whom

        if (prev == null) return
        if (prev == who) return

        // Chain case: if A follows B and B follows C, registerFollower(A, B) ends with A following
        // C and passes C, A and B's model to onFollowingRetargeted. Only one hop is taken, so if C
        // follows D, A still ends on C. When B already follows A, the early return leaves A on B
        // and the two are in full sync.
        myFollowers[who] = prev
        onFollowingRetargeted(prev, who, u2)
    }

    fun unregisterFollower(who: ClientId) {
        assertIsDispatchThread()
        val u1 = getUser(who)
        LOG.info("${u1.name}($who) stopped following")
        // Removing a user who follows no one leaves the map unchanged, but getUser still throws
        // for an unregistered id.
        myFollowers.remove(who)
    }

    fun isHostFollowingClient(whom: ClientId) = isFollowing(ClientId.localId, whom)

    fun isClientFollowingHost(who: ClientId) = isFollowing(who, ClientId.localId)

    /**
     * False when who follows nobody, since the null lookup never equals a ClientId.
     */
    fun isFollowing(who: ClientId, whom: ClientId) = followers[who] == whom

    fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
        return ((isFollowing(user1, user2)) && (isFollowing(user2, user1)))
    }

    fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
        return (isFollowing(ClientId.localId, client)) && (isFollowing(client, ClientId.localId))
    }

    fun getFollowers(whom: ClientId): List<ClientId> {
        // Scans every follower pair, so the cost grows with the number of followers.
        val followers =
            myFollowers.entries.filter { (_, whomClient) -> whomClient == whom }.map { (whoClient) -> whoClient }
                .toList()
        return followers
    }

    fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
        return getFollowers(whom).filter { clientId -> clientId != ClientId.localId }.toList()
    }

    companion object {
        fun getInstance(project: Project): FollowMeManager = project.service()

        private val LOG = Logger.getInstance(FollowMeManager::class.java)
    }

}
