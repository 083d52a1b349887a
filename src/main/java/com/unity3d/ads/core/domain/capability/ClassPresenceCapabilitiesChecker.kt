package com.unity3d.ads.core.domain.capability

import unnamed.fk1

/**
 * Reports capabilities by probing the classloader for a sentinel class that
 * ships with each optional SDK artifact (OkHttp, Cronet, OMID, the Play
 * Services bases, and so on).
 *
 * The probe runs on every [CapabilitiesChecker.invoke] call.
 */
class ClassPresenceCapabilitiesChecker(
    /** Injection seam — defaults to the real classloader probe. */
    private val isClassPresent: (String) -> Boolean = ::isClassResolvable,
) : CapabilitiesChecker {

    /**
     * The output keeps PROBES order and reports each present capability once. Nothing is cached
     * here, so every call repeats all lookups.
     */
    override fun invoke(): List<fk1> = PROBES
        .filter { (_, clazz) -> isClassPresent(clazz) }
        .map { (capability, _) -> capability }

    /**
     * Each capability depends on one sentinel class name. If that class is renamed or moved, the
     * capability reads as absent. To add a capability, append another pair.
     */
    companion object {
        /** Capability enum → class-name pairs this checker probes. */
        val PROBES: List<Pair<fk1, String>> = listOf(
            fk1.CAPABILITY_CRONET to "org.chromium.net.CronetEngine",
            fk1.CAPABILITY_CRONET_FALLBACK_PROVIDER to "org.chromium.net.impl.JavaCronetProvider",
            fk1.CAPABILITY_OKHTTP3 to "okhttp3.OkHttpClient",
            fk1.CAPABILITY_PLAY_SERVICES_BASE to "com.google.android.gms.common.GoogleApiAvailability",
            fk1.CAPABILITY_OMID to "com.iab.omid.library.unity3d.Omid",
            fk1.CAPABILITY_INSTALL_REFERRER to "com.android.installreferrer.api.InstallReferrerClient",
            fk1.CAPABILITY_APP_SET_ID to "com.google.android.gms.appset.AppSet",
            fk1.CAPABILITY_FIREBASE_INSTALLATIONS to "com.google.firebase.installations.FirebaseInstallations",
            fk1.CAPABILITY_BILLING_CLIENT to "com.android.billingclient.api.BillingClient",
            fk1.CAPABILITY_AD_QUALITY to "com.ironsource.adqualitysdk.sdk.IronSourceAdQuality",
        )
    }
}
