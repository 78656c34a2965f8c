// Stand-in of the IDE host's documentation view (in the quick documentation popup).
package com.intellij.codeInsight.documentation

import javax.swing.JLabel

class DocumentationComponent : JLabel()
