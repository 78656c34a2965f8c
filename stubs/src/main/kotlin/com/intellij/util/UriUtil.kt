// Stand-in of the IDE host's URI helper `withFragment`.
package com.intellij.util

import java.net.URI

/** The same URI with [fragment] in place of its fragment (none when null). */
fun URI.withFragment(fragment: String?): URI = URI(scheme, schemeSpecificPart, fragment)
