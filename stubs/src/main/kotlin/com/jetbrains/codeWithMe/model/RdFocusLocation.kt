// Stand-in of the host's model of where a user's focus is (here because host classes name it).
package com.jetbrains.codeWithMe.model

abstract class RdFocusLocation
