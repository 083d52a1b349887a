/*
 * Reports up to three capabilities: two come from classloader probes for WorkManager classes, and
 * one comes from asking the package manager whether the startup initialization provider is
 * declared in the app's own package. Each invoke call reruns every probe in a fixed order, so any
 * entries present appear as work manager, database impl, then startup provider. A null application
 * context or a failed provider lookup leaves the startup capability out instead of throwing.
 */
package com.unity3d.ads.core.domain.capability

import android.content.ComponentName
import com.unity3d.services.core.properties.ApplicationContextProvider
import unnamed.fk1

/**
 * Emits `WORK_MANAGER`, `WORK_MANAGER_DATABASE_IMPL`, and
 * `ANDROIDX_STARTUP_PROVIDER` based on static + runtime probes.
 * Tolerant of missing classes.
 */
class WorkManagerCapabilitiesChecker(
    private val contextProvider: ApplicationContextProvider,
    /** Injection seam — defaults to the real classloader probe. */
    private val isClassPresent: (String) -> Boolean = ::isClassResolvable,
) : CapabilitiesChecker {

    override fun invoke(): List<fk1> = buildList {
        if (isClassPresent(WORK_MANAGER)) add(fk1.CAPABILITY_WORK_MANAGER)
        if (isClassPresent(WORK_DATABASE_IMPL)) add(fk1.CAPABILITY_WORK_MANAGER_DATABASE_IMPL)
        if (isStartupProviderRegistered()) add(fk1.CAPABILITY_ANDROIDX_STARTUP_PROVIDER)
    }

    /**
     * getProviderInfo throws when no provider with this component name exists in the app's
     * package, so a successful runCatching is the presence test.
     */
    private fun isStartupProviderRegistered(): Boolean = contextProvider.getApplicationContext()
        ?.let { context ->
            runCatching {
                context.packageManager.getProviderInfo(
                    ComponentName(context.packageName, STARTUP_PROVIDER_CLASS),
                    NO_MATCH_FLAGS,
                )
            }.isSuccess
        }
        ?: false

    companion object {
        const val WORK_MANAGER = "androidx.work.WorkManager"
        const val WORK_DATABASE_IMPL = "androidx.work.impl.WorkDatabase_Impl"
        const val STARTUP_PROVIDER_CLASS = "androidx.startup.InitializationProvider"

        /**
         * Zero passes no extra query flags to getProviderInfo.
         */
        private const val NO_MATCH_FLAGS = 0
    }
}
