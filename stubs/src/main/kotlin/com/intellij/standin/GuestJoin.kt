// Stand-in host: a guest joins the host's session as a guest's client does, for the launcher step
// join:<name>. It takes the invitation link from the clipboard, joins the session at the lobby
// (POST to the link without its fragment), and connects to the direct port the lobby names, with
// the session token the lobby gave; it prints the host's decision ("[guest] name: Accepted").
package com.intellij.standin

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.ide.CopyPasteManager
import com.jetbrains.rd.platform.codeWithMe.protocol.channel.certificate.CertificateUtil
import com.jetbrains.rdserver.startup.RdServerDirectConnectionsListener
import com.jetbrains.rdserver.startup.SecureClientData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.awt.datatransfer.DataFlavor
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

fun joinAsGuest(name: String) {
  val link = CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor)
  if (link == null) {
    Host.show("guest", "$name: no invitation link on the clipboard")
    return
  }
  val fingerprint = MessageDigest.getInstance("SHA-256").digest(name.toByteArray()).joinToString("") { "%02X".format(it) }
  val sessionUrl = URI(link.substringBefore('#').trimEnd('/'))
  val request = HttpRequest.newBuilder(sessionUrl).header("Content-Type", "application/json")
    .POST(HttpRequest.BodyPublishers.ofString(buildJsonObject { put("clientFingerprint", fingerprint) }.toString())).build()
  val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
  if (response.statusCode() != 200) {
    Host.show("guest", "$name: the lobby refused to join $sessionUrl (HTTP ${response.statusCode()})")
    return
  }
  val joined = Json.parseToJsonElement(response.body()).jsonObject
  val port = joined["directLinkPort"]?.jsonPrimitive?.int
  val sessionId = joined.getValue("sessionId").jsonPrimitive.content
  val tokenBytes = joined.getValue("sessionToken").jsonPrimitive.content.toByteArray()
  val token = CertificateUtil.decodeToken(CertificateUtil.getCmsCertificateDecoder(false), sessionId, tokenBytes).first
  if (port == null) {
    Host.show("guest", "$name: joined session $sessionId, but the host offers no direct connection")
    return
  }
  Host.show("guest", "$name joined session $sessionId, connecting to port $port")
  val decision = RdServerDirectConnectionsListener.getInstance().connect(port, SecureClientData(name, ClientId("Guest-$name"), fingerprint), token)
  val result = try {
    decision.get(1, TimeUnit.MINUTES).toString()
  }
  catch (e: ExecutionException) {
    "no decision (${e.cause})"
  }
  Host.show("guest", "$name: $result")
}
