/*
 * Sends one HTTP request to the lobby and turns the answer into a decoded value plus the lobby's
 * certificate data. jsonPostRequest sets JSON headers and merges the configuration's authorization
 * headers with per-call ones. It sends through one shared HTTP/1.1 client and maps a refused
 * connection and unaccepted status codes to exceptions. It then reads the certificate from two
 * response headers. Subclasses supply the URL, method, body and decoder of each request.
 */
package com.intellij.cwm.plugin.common.lobby

import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.intellij.remoteDev.downloader.exceptions.LobbyConnectionRefused
import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.license.CertificateDecoder
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64

/**
 * Debug output names only the request type, method and URL, never the body or headers.
 */
private val logger = Logger.getInstance(LobbyServerClientBase::class.java)

/**
 * Sends lobby requests as JSON over HTTP, with the configuration's authorization headers.
 */
abstract class LobbyServerClientBase(private val configuration: LobbyServerClientConfiguration) {

  /**
   * Sends [request] (none when null) to [url] and decodes the answer. Any answer outside 2xx and
   * [expectedReturnCodes] throws ErrorHttpResponseException; a refused connection throws
   * LobbyConnectionRefused. The lobby names its certificate in the answer's headers; it is
   * returned as is, not verified.
   */
  protected fun <T> jsonPostRequest(
    requestType: String,
    url: String,
    method: HTTPMethod,
    request: String?,
    expectedReturnCodes: List<Int>,
    decode: (String) -> T,
    headers: Map<String, String>,
  ): Pair<T, CertificateDecoder.CertificateData> {
    // A response may take up to 60 seconds; connecting is limited separately to 10 seconds by the
    // shared client.
    val builder = HttpRequest.newBuilder(URI(url))
      .timeout(Duration.ofSeconds(60))
      .header("Accept", "application/json")
      .method(method.name, if (request == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(request))
    // Content-Type is set only when there is a body, so a request with a null body goes without
    // it.
    if (request != null) builder.header("Content-Type", "application/json")
    // In the map sum the per-call headers come second, so on a duplicate name the per-call value
    // wins. A null configuration map counts as empty.
    for ((name, value) in configuration.getAuthorizationHeaders().orEmpty() + headers) builder.header(name, value)

    logger.debug("Lobby request '$requestType': $method $url")
    val response = try {
      httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString())
    }
    catch (e: ConnectException) {
      throw LobbyConnectionRefused(e)
    }
    val code = response.statusCode()
    // A code outside 2xx is accepted only when listed. For example, with expectedReturnCodes [404]
    // a 404 is decoded like a 200, while a 500 throws with the body in its message.
    if (code !in 200..299 && code !in expectedReturnCodes) {
      throw ErrorHttpResponseException(code, "Lobby request '$requestType' failed with HTTP $code: ${response.body()}")
    }
    // A missing Lobby-Certificate header yields an empty byte array; a present one must be valid
    // Base64, or decode throws IllegalArgumentException.
    val certificate = response.headers().firstValue("Lobby-Certificate").map { Base64.getDecoder().decode(it) }.orElse(ByteArray(0))
    // The header is a comma-separated list, so "a,b" gives the set {a, b}. Parts are not trimmed,
    // and a missing header gives an empty set.
    val ouFlags = response.headers().firstValue("Lobby-Certificate-OU").map { it.split(',').toSet() }.orElse(emptySet())
    // The body is decoded even for an accepted non-2xx code, so decode must also handle that body.
    return decode(response.body()) to CertificateDecoder.CertificateData(certificate, ouFlags)
  }

  private companion object {
    /**
     * Shared by every subclass and request; HTTP/1.1 is forced.
     */
    val httpClient: HttpClient = HttpClient.newBuilder()
      .version(HttpClient.Version.HTTP_1_1)
      .connectTimeout(Duration.ofSeconds(10))
      .build()
  }
}
