// Stand-in of the IDE host's scaled dimension: a plain Dimension (scale 1).
package com.intellij.util.ui

import java.awt.Dimension

open class JBDimension(width: Int, height: Int) : Dimension(width, height)
