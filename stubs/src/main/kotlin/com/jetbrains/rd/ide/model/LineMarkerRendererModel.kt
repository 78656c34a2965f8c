// Stand-in of the host's rd model of a line-marker renderer.
package com.jetbrains.rd.ide.model

abstract class LineMarkerRendererModel
