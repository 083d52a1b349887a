/*
 * Builds and sends a load-error operative event for a failed load. invoke first asks errorTypeFor
 * whether the failure qualifies. It then fills a qe2 payload with the error type, a message from
 * messageFor, the optional error token, the elapsed load time and any asset cache snapshot.
 * Finally it hands the payload, the opportunity id and the tracking token to GetOperativeEventApi.
 * Send errors are logged and aq3.a is returned, but cancellation is rethrown.
 */
package com.unity3d.ads.core.domain.events

import com.google.protobuf.ByteString
import com.unity3d.ads.core.data.model.AssetCacheTracker
import com.unity3d.ads.core.data.model.LoadResult
import com.unity3d.ads.core.data.model.exception.GatewayException
import com.unity3d.ads.core.data.model.exception.UnityAdsNetworkException
import com.unity3d.ads.core.domain.LoadContext
import com.unity3d.ads.core.extensions.elapsedMillis
import com.unity3d.ads.core.log.Logger
import java.util.concurrent.CancellationException
import unnamed.aq3
import unnamed.me2
import unnamed.q6
import unnamed.qe2
import unnamed.re2
import unnamed.we2

/**
 * Sends an operative event of type
 * [we2.OPERATIVE_EVENT_TYPE_LOAD_ERROR] when the load pipeline
 * terminates with one of the recognised reason codes.
 *
 * Failures to dispatch are logged but never propagated.
 */
class SendLoadErrorEvent(
    private val getOperativeEventApi: GetOperativeEventApi,
    private val logger: Logger,
) {

    /**
     * - [failure] is the load pipeline's terminal outcome.
     * - [loadContext] may be null; the event is still sent without the
     *   ad object's data.
     */
    suspend operator fun invoke(
        failure: LoadResult.Failure,
        opportunityId: ByteString,
        loadContext: LoadContext?,
        isBanner: Boolean,
    ): aq3 {
        // Ineligible failures return here, so no payload is built and nothing is sent.
        val errorType = errorTypeFor(failure) ?: return aq3.a
        val adObject = loadContext?.adObject
        try {
            // Without a load context or ad object, the token falls back to an empty ByteString and
            // the event is still sent.
            val token = adObject?.trackingToken ?: ByteString.EMPTY
            val payload: qe2 = qe2.k().apply {
                e(errorType)
                val message = messageFor(failure)
                i(message)
                failure.errorToken?.let { d(it) }
                loadContext?.startTime?.let { f(it.elapsedMillis().toLong()) }

                val tracker = adObject?.assetCacheTracker
                val snapshot = tracker?.snapshot()
                // Asset cache fields are attached only when the ad object has a tracker whose
                // snapshot is non-null.
                if (snapshot != null) me2(this).setAssetCache(snapshot)
            }.build()

            getOperativeEventApi.invoke(
                we2.OPERATIVE_EVENT_TYPE_LOAD_ERROR,
                opportunityId,
                token,
                payload.toByteString(),
                adObject?.playerServerId,
                if (isBanner) q6.AD_FORMAT_BANNER else null,
            )
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            // Cancellation must reach the caller so that coroutine cancellation is not swallowed
            // by the generic catch.
            if (e is CancellationException) throw e
            logger.error("Failed to send load_error operative event", e)
        }
        return aq3.a
    }

    companion object {
        /**
         * Maps a [LoadResult.Failure] to the corresponding wire-level
         * error type. Returns `null` when the reason is not eligible for
         * load_error emission.
         */
        fun errorTypeFor(failure: LoadResult.Failure): re2? {
            val exception = failure.throwable
            // Network failures other than gateway ones are never reported, whatever their reason
            // string, while a GatewayException goes on to the reason mapping.
            if (exception is UnityAdsNetworkException && exception !is GatewayException) {
                return null
            }
            // For example, "timeout_initialization" maps to TIMEOUT, "asset_cache" maps to
            // DOWNLOAD_FAILED, and any unlisted reason gives null.
            return when (failure.reason) {
                "timeout",
                "timeout_initialization",
                -> re2.OPERATIVE_EVENT_ERROR_TYPE_TIMEOUT
                "gateway" -> re2.OPERATIVE_EVENT_ERROR_TYPE_GATEWAY
                "invalid_admarkup" -> re2.OPERATIVE_EVENT_ERROR_TYPE_INVALID_AD_MARKUP
                "no_webview_entry_point",
                "invalid_url",
                "webview_assets_cache",
                "asset_cache",
                -> re2.OPERATIVE_EVENT_ERROR_TYPE_DOWNLOAD_FAILED
                "adviewer" -> re2.OPERATIVE_EVENT_ERROR_TYPE_AD_VIEWER
                else -> null
            }
        }
    }

    private fun messageFor(failure: LoadResult.Failure): String {
        val exception = failure.throwable
        // When a throwable exists its message wins, and a null message becomes an empty string.
        // Otherwise reasonDebug is used, then message, then an empty string.
        if (exception != null) return exception.message.orEmpty()
        return failure.reasonDebug ?: failure.message.orEmpty()
    }

    /**
     * Each snapshot field is copied only when non-null, so missing values stay unset in the
     * payload. Sizes and times are converted with toLong, and file counts with toInt.
     */
    private fun me2.setAssetCache(snapshot: AssetCacheTracker.Snapshot) {
        snapshot.cacheHit?.let { a.a(it) }
        snapshot.cachedAssetSizeBytes?.let { a.b(it.toLong()) }
        snapshot.cachingTimeMs?.let { a.c(it.toLong()) }
        snapshot.mandatoryFilesRequested?.let { a.h(it.toInt()) }
        snapshot.mandatoryFilesCached?.let { a.g(it.toInt()) }
    }
}
