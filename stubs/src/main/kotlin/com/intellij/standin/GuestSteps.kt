// Stand-in host helper of a guest's host (-Dstandin.guest=true): launcher steps that play the host's end
// of the session's user model the guest's connection brought (ThinClientInfo.userModel), and print what
// the guest's user manager (the plug-in's UserManager service) shows. <name> is "Host" (the host) or a guest:
//   me:<name>                 this guest's own user is in the session; the steps after it run as this guest
//   user:<name>               another user is in the session
//   disconnected:<name>       the user's connection drops (its connected flag turns false)
//   follower:<name>           the user follows this guest
//   ask:<name>[:force]        the host asks this guest to follow the user (the answer from -Dstandin.answers)
//   stopFollowing             the host asks this guest to stop following
//   action:<name>:<text>      prints the guest's actions for the user and performs the one with that text
//   users                     prints the users, the connected ones, this guest's user, the followers and the lead
package com.intellij.standin

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.thinclient.connection.ThinClientInfo

private val steps = setOf("me", "user", "disconnected", "follower", "ask", "stopFollowing", "action", "users")

fun isGuestStep(arg: String): Boolean = Host.guest && arg.substringBefore(':') in steps

/** The client id this guest's code runs under (its own user's), once `me:` is given. */
@Volatile var guestClientId: ClientId? = null

fun guestStep(project: Project, arg: String) {
  val parts = arg.split(':', limit = 3)
  val name = parts.getOrNull(1) ?: ""
  val model = ThinClientInfo.userModel
  fun id(user: String) = RdUserId(if (user == "Host") ClientId.localId.value else "Guest-$user")
  if (parts[0] == "me") guestClientId = ClientId(id(name).clientIdValue)
  val manager = project.getService(Class.forName("com.intellij.cwm.plugin.common.users.UserManager", false, Host::class.java.classLoader))
  fun get(getter: String): Any? = manager.javaClass.getMethod(getter).invoke(manager)
  fun names(users: Any?) = (users as List<*>).joinToString { (it as RdUserModel).name }
  onEdt {
    ClientId.withClientId(guestClientId) {
      when (parts[0]) {
        "me", "user" -> {
          model.userProperties[id(name)] = RdUserProperties()
          model.users[id(name)] = RdUserModel(id(name), name, model.users.size)
        }
        "disconnected" -> model.userProperties.getValue(id(name)).connected.value = false
        "follower" -> model.followers.add(id(name))
        "ask" -> model.followingRequest.fire(RdUserFollowingRequest(id(name), parts.getOrNull(2) == "force"))
        "stopFollowing" -> model.stopFollowingRequest.fire(RdUserId(guestClientId!!.value))
        "action" -> {
          val user = model.users.getValue(id(name))
          @Suppress("UNCHECKED_CAST")
          val actions = manager.javaClass.getMethod("createUserActions", RdUserModel::class.java).invoke(manager, user) as List<AnAction>
          val events = actions.associateWith { action ->
            AnActionEvent(DataContext { if (it == "project") project else null }, action.templatePresentation.clone(), "UserActions").also { action.update(it) }
          }
          Host.show("user actions", "$name: " + events.entries.joinToString { (action, e) -> (action.templatePresentation.text ?: "--") + if (e.presentation.isEnabledAndVisible) "" else " (off)" })
          val (action, event) = events.entries.firstOrNull { it.key.templatePresentation.text == parts.getOrNull(2) } ?: error("No action '${parts.getOrNull(2)}' for $name")
          if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
        }
        "users" -> Host.show("users", "users: ${names(get("getUsers"))}; connected: ${names(get("getConnectedUsers"))}; " +
                                      "me: ${(get("getMe") as IPropertyView<*>).value}; followers: ${names(get("getFollowers"))}; " +
                                      "lead: ${(get("getLead") as IPropertyView<*>).value}")
      }
    }
  }
}
