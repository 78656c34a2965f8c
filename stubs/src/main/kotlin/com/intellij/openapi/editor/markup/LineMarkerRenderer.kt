// Stand-in of the IDE host's gutter line-marker renderer.
package com.intellij.openapi.editor.markup

interface LineMarkerRenderer
