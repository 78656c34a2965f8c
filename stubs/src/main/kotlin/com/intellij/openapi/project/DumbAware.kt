// Stand-in of the IDE host's marker for what runs while indexes are built.
package com.intellij.openapi.project

interface DumbAware
