package com.intellij.cwm.plugin.common.actions

/** Marks the plug-in's own actions, host and guest side. */
interface CWMBaseAction
