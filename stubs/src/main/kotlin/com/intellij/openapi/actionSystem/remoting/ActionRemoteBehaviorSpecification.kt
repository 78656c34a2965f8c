// Stand-in of the host's markers telling where an action runs in a split (remote) IDE.
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
  interface Frontend : ActionRemoteBehaviorSpecification
  interface Backend : ActionRemoteBehaviorSpecification
}
