// Stand-in of the IDE host's marker for what may run while indexes are built (the stand-in has none).
package com.intellij.openapi.project

interface DumbAware
