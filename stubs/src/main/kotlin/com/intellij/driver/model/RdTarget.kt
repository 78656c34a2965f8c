// Stand-in of the IDE host's UI-test driver target: which side of a split IDE a component lives on.
package com.intellij.driver.model

enum class RdTarget { FRONTEND, BACKEND, DEFAULT }
