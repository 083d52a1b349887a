package com.unity3d.ads.core.domain.capability

import unnamed.fk1

/**
 * Returns the capabilities that the concrete implementation recognises.
 */
interface CapabilitiesChecker {
    /**
     * May return an empty list. Duplicates across checkers are removed by the gatherer.
     */
    fun invoke(): List<fk1>
}
