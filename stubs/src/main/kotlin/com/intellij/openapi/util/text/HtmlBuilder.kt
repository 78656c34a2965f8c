// Stand-in of the IDE host's HTML text builder.
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val text = StringBuilder()
  fun append(value: String): HtmlBuilder = apply { text.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")) }
  fun br(): HtmlBuilder = apply { text.append("<br/>") }
  /**
   * Unlike the host's builder, this leaves the link text unescaped.
   */
  fun appendLink(target: String, value: String): HtmlBuilder = apply { text.append("<a href=\"$target\">$value</a>") }
  override fun toString() = text.toString()
}
