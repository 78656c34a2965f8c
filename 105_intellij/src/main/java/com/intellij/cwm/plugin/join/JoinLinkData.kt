package com.intellij.cwm.plugin.join

/** The data of a project's join link, under the name the session listeners use. */
typealias JoinLinkData = RdServerJoinLinkManager.JoinLinkData
