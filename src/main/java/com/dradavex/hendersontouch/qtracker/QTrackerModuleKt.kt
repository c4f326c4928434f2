/*
 * Keeps the QBS image URL prefix shared by the module and map manager.
 */
@file:JvmName("QTrackerModuleKt")

package com.dradavex.hendersontouch.qtracker

/**
 * Empty until initSdk assigns it.
 */
var QTrackerModule_qbsImageUrl = ""
