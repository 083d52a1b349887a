package com.unity3d.ads.core.domain.capability

import unnamed.gk1

/**
 * Collects the capabilities reported by all [checkers] once, without
 * duplicates, and returns them as a [gk1].
 */
class AndroidGatherQuickCapabilities(
    private val checkers: List<CapabilitiesChecker>
) : GatherQuickCapabilities {

    /**
     * Checkers run once, on the first invoke. Later calls reuse this value, even if more classes
     * become loadable afterwards.
     */
    private val capabilities: gk1 by lazy {
        // distinct keeps the first occurrence, so order follows checker order.
        val list = checkers.flatMap { it.invoke() }.distinct()
        gk1.d().apply { a(list) }.build()
    }

    override fun invoke(): gk1 = capabilities
}
