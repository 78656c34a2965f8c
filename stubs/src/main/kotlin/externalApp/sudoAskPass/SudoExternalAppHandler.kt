// Stand-in of the IDE host's handler interface for the sudo askpass app.
package externalApp.sudoAskPass

interface SudoExternalAppHandler {
  fun handleInput(description: String): String?
}
