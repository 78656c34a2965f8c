// Stand-in of the IDE host's list separator: a line with an optional caption.
package com.intellij.openapi.ui.popup

import javax.swing.Icon

open class ListSeparator @JvmOverloads constructor(val text: String? = null, val icon: Icon? = null)
