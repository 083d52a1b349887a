package com.unity3d.ads.core.domain

import com.google.protobuf.ByteString
import com.unity3d.ads.adplayer.AdPlayer
import com.unity3d.ads.adplayer.DeferredAdPlayer
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdRefreshState
import com.unity3d.ads.core.data.repository.AdRepository
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.dw0

/**
 * Refreshes the ads of deferred players when an `AD_REFRESH` event is broadcast, and reports the
 * outcome of each refresh as a diagnostic event.
 */
class AdRefresh(
    private val scope: CoroutineScope,
    private val adRepository: AdRepository,
    private val cacheAssets: CacheAssets,
    private val refresh: Refresh,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val broadcastEvents: Flow<String> = AdPlayer.broadcastEventChannel
) {

    // Tracks opportunityIds with an in-flight refresh so rapid-fire signals don't queue up
    // multiple concurrent refresh attempts against the same player.
    private val refreshing = Collections.newSetFromMap(ConcurrentHashMap<ByteString, Boolean>())

    // Guards against starting the request observer more than once at a time.
    private val isRunning = AtomicBoolean(false)

    suspend fun refreshAd(adObject: AdObject) {
        val deferredPlayer = adObject.adPlayer as? DeferredAdPlayer ?: return
        val current = deferredPlayer.currentAd ?: return

        val delayMillis = current.m()?.b() ?: 0
        val token = current.l()

        // Early bail-outs (no work performed yet, so no outcome reported).
        if (token.isEmpty() || delayMillis <= 0) return

        // Cancelling the ad's scope during this wait ends the refresh without reporting an
        // outcome.
        delay(delayMillis.toDuration(DurationUnit.MILLISECONDS))

        // The player may have been committed to show during the delay, so its ad is left in place.
        if (deferredPlayer.isCommittedToShow) {
            report(adObject, AdRefreshState.REUSE_DURING_RELOAD)
            return
        }

        // Provisional state until the refresh reports its outcome.
        if (adObject.adRefreshState == null) {
            adObject.adRefreshState = AdRefreshState.REUSE_DURING_RELOAD
        }

        try {
            applyRefresh(adObject, deferredPlayer, token)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            report(adObject, AdRefreshState.REUSE_ERROR)
        }
    }

    /**
     * Requests a refreshed ad for [adObject]'s opportunity using [token], caches its assets and
     * swaps it into the deferred player, reporting the resulting outcome.
     */
    private suspend fun applyRefresh(
        adObject: AdObject,
        deferredPlayer: DeferredAdPlayer,
        token: ByteString
    ) {
        // Checks below run in order and the first match decides the outcome.
        val refreshResult = refresh.invoke(adObject.opportunityId, token)

        // Map response to an outcome.
        val earlyOutcome = when {
            refreshResult.i() -> {
                if (refreshResult.f().d() == dw0.PUBLIC_ERROR_CODE_LOAD_NO_FILL)
                    AdRefreshState.REUSE_NO_FILL
                else
                    AdRefreshState.REUSE_ERROR
            }

            refreshResult.b().isEmpty() -> AdRefreshState.REUSE_NO_FILL

            !refreshResult.h() -> AdRefreshState.REUSE_NO_FILL

            refreshResult.d().d().isEmpty() -> AdRefreshState.REUSE_NO_FILL

            else -> null
        }

        if (earlyOutcome != null) {
            report(adObject, earlyOutcome)
            return
        }

        // Assets are cached before the swap, so the player never receives an ad whose assets
        // failed to cache.
        val cacheSuccess = cacheAssets.invoke(adObject, refreshResult.d().d())
        if (!cacheSuccess) {
            report(adObject, AdRefreshState.REUSE_ERROR)
            return
        }

        // tryRefresh returns whether the refreshed ad was applied to the player.
        val applied = deferredPlayer.tryRefresh { current ->
            current.toBuilder().apply {
                a(refreshResult.b())
                b(refreshResult.c())
                h(refreshResult.g())
                d(refreshResult.d())
            }.build()
        }

        val lateOutcome = if (applied) {
            AdRefreshState.REUSE_RELOADED
        } else {
            // Not applied means the player kept its current ad.
            AdRefreshState.REUSE_DURING_RELOAD
        }

        report(adObject, lateOutcome)
    }

    private fun report(adObject: AdObject, outcome: AdRefreshState) {
        // State is set before the event is sent, so the event carries the final outcome.
        adObject.adRefreshState = outcome
        sendDiagnosticEvent(
            AD_REFRESH_OUTCOME_EVENT_NAME,
            extra = Collections.singletonMap(
                AD_REFRESH_OUTCOME_REASON_KEY,
                outcome.name
            ),
            ad = adObject
        )
    }

    fun startRequestObserver() {
        // Only one collector may run at a time; a second call returns while the first is active.
        if (!isRunning.compareAndSet(false, true)) return

        broadcastEvents
            // Only broadcast events whose JSON payload has eventType "AD_REFRESH" pass.
            .filter { event ->
                runCatching {
                    // Malformed JSON yields null and the event is dropped instead of failing the
                    // flow.
                    JSONObject(event).optString("eventType")
                }.getOrNull() == "AD_REFRESH"
            }
            .onEach {
                for (adObject in adRepository.getAllAds().values) {
                    if (adObject.adPlayer is DeferredAdPlayer &&
                        refreshing.add(adObject.opportunityId)
                    ) {
                        adObject.adScope.launch {
                            refreshAd(adObject)
                        }.invokeOnCompletion {
                            // Runs on success, failure or cancellation, so the id is always
                            // released for the next event.
                            refreshing.remove(adObject.opportunityId)
                        }
                    }
                }
            }
            .launchIn(scope)
            .invokeOnCompletion {
                // Reset when collection ends, so a later call can start the observer again.
                isRunning.set(false)
            }
    }

    companion object {
        internal const val AD_REFRESH_OUTCOME_EVENT_NAME = "native_ad_refresh_outcome"
        internal const val AD_REFRESH_OUTCOME_REASON_KEY = "reason"
    }
}
