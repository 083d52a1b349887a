@file:JvmName("CapabilitiesCheckerKt")

package com.unity3d.ads.core.domain.capability

/**
 * Returns `true` when [className] can be resolved against this checker's own
 * classloader without running static initialisers.
 *
 * Any `Throwable` thrown by the lookup counts as not resolvable.
 */
fun isClassResolvable(className: String): Boolean = runCatching {
    // runCatching catches Errors too, so a LinkageError yields false instead of crashing the
    // probe.
    Class.forName(className, false, CapabilitiesChecker::class.java.classLoader)
}.isSuccess
