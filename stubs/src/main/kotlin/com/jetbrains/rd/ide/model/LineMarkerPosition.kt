// Stand-in of the host's rd model of where a line marker is drawn in the gutter.
package com.jetbrains.rd.ide.model

enum class LineMarkerPosition { LEFT, RIGHT, CUSTOM }
