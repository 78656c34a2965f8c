// Stand-in of the IDE host's lookup item arranger.
package com.intellij.codeInsight.lookup

open class LookupArranger
