// Stand-in of the IDE host's sudo askpass app, the program that sudo runs for the password: it
// sends the prompt to the IDE's built-in server for the handler named in its environment and
// prints the answer; no answer exits with 1.
package externalApp.sudoAskPass

import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess

object SudoAskPassApp {
  @JvmStatic fun main(args: Array<String>) {
    val port = System.getenv("INTELLIJ_SUDO_ASKPASS_PORT")
    val connection = URL("http://127.0.0.1:$port/api/sudoAskPass").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Handler-Id", System.getenv("INTELLIJ_SUDO_ASKPASS_HANDLER"))
    connection.outputStream.use { it.write(args.joinToString(" ").toByteArray()) }
    if (connection.responseCode != 200) exitProcess(1)
    println(connection.inputStream.readBytes().decodeToString())
  }
}
