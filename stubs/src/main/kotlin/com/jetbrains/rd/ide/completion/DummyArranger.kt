// Stand-in of the host's arranger that keeps the items as given.
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.lookup.LookupArranger

class DummyArranger : LookupArranger()
