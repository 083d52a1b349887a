/*
 * Checks whether a URL, with optional package, action and extras, can be opened by building an
 * intent through intentCreation and asking the package manager for an activity that resolves it.
 */
package com.unity3d.ads.core.domain

import android.content.Intent
import android.content.pm.PackageManager
import com.unity3d.ads.core.log.Logger
import com.unity3d.services.core.properties.ApplicationContextProvider

class AndroidCanOpenIntent(
    private val contextProvider: ApplicationContextProvider,
    private val intentCreation: IntentCreation,
    private val logger: Logger
) : CanOpenIntent {

    override fun invoke(url: String, packageName: String?, action: String?, extras: Map<String, Any?>?): Boolean {
        // Without an application context no check can run, so the error is logged and false is
        // returned.
        val context = contextProvider.getApplicationContext() ?: run {
            logger.error("AndroidCanOpenIntent: ApplicationContext not initialized")
            return false
        }

        val intent: Intent = intentCreation.invoke(url, packageName, action, extras)

        // MATCH_DEFAULT_ONLY limits matches to activities in the default category; any exception
        // from resolving yields false instead of propagating.
        return runCatching {
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
        }.getOrDefault(false)
    }
}
