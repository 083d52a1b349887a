package com.unity3d.ads.core.domain.capability

import unnamed.gk1

/**
 * Returns the capabilities gathered by the checkers wired into this
 * implementation.
 */
interface GatherQuickCapabilities {
    /**
     * Implementations may cache. AndroidGatherQuickCapabilities returns the same instance on every
     * call.
     */
    fun invoke(): gk1
}
