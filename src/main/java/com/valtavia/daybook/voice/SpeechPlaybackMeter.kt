/*
 * Turns the loudness of a playing audio session into a 0 to 1 level delivered to onLevel on the
 * main handler's looper. start or startForSpeech first stops any earlier meter, bumps generation
 * and attaches a Visualizer. The Visualizer is polled for peak/RMS every 50 ms when that
 * measurement mode is accepted, and otherwise reports through waveform capture callbacks. Every
 * retry, poll and dispatch checks that its generation and Visualizer are still current, so stop,
 * close or a new start retires work that is already queued. startForSpeech also re-attaches at 50,
 * 150 and 400 ms until a positive level is reported.
 */
package com.valtavia.daybook.voice

import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.Looper
import java.io.Closeable

class SpeechPlaybackMeter(
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val onLevel: (Float) -> Unit,
) : Closeable {
    /**
     * The attached instance; scheduled work compares identity against it to drop output from a
     * released or replaced Visualizer.
     */
    @Volatile
    private var visualizer: Visualizer? = null

    /**
     * Incremented by stop and by each start; every scheduled task captures the value current when
     * it was created.
     */
    @Volatile
    private var generation = 0L

    /**
     * Set by dispatch once a level above zero is delivered, which stops the speech re-attach
     * retries.
     */
    @Volatile
    private var observedPositiveLevel = false

    fun start(audioSessionId: Int): Boolean {
        stop()
        // The check runs after stop, so an invalid id still tears down the previous meter.
        if (audioSessionId <= 0) return false
        observedPositiveLevel = false
        return attach(++generation, audioSessionId)
    }

    /**
     * Returns true for any positive session id even if the first attach fails, because the
     * scheduled re-attaches may still succeed.
     */
    fun startForSpeech(audioSessionId: Int): Boolean {
        stop()
        if (audioSessionId <= 0) return false
        observedPositiveLevel = false
        val callbackGeneration = ++generation
        attach(callbackGeneration, audioSessionId)
        // Re-attach after each delay until a positive level has been seen.
        for (retryDelayMs in SPEECH_REATTACH_DELAYS_MS) {
            // All three tasks are posted now, so each delay counts from this call and not from the
            // previous retry.
            mainHandler.postDelayed({
                if (
                    callbackGeneration != generation ||
                    observedPositiveLevel
                ) {
                    return@postDelayed
                }
                val previous = visualizer
                // Clearing the field before release makes pending samples and dispatches from the
                // old instance fail their identity check.
                visualizer = null
                previous?.let(::release)
                attach(callbackGeneration, audioSessionId)
            }, retryDelayMs)
        }
        return true
    }

    private fun attach(
        callbackGeneration: Long,
        audioSessionId: Int,
    ): Boolean {
        // A retry whose generation has been superseded by stop or a new start does nothing.
        if (
            callbackGeneration != generation ||
            audioSessionId <= 0
        ) {
            return false
        }
        val instance = try {
            Visualizer(audioSessionId)
        } catch (failure: Throwable) {
            return false
        }
        // Stored before configuration so the first sample or capture callback already passes the
        // identity check.
        visualizer = instance
        return try {
            // Both a thrown error and a result other than SUCCESS count as unavailable and select
            // the waveform fallback.
            val precisionAvailable = runCatching {
                instance.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS) ==
                    Visualizer.SUCCESS
            }.getOrDefault(false)
            if (precisionAvailable) {
                check(instance.setEnabled(true) == Visualizer.SUCCESS)
                scheduleMeasurement(callbackGeneration, instance)
            } else {
                configureWaveformFallback(callbackGeneration, instance)
            }
            true
        } catch (failure: Throwable) {
            // The field is cleared only if it still holds this instance, and any failed check or
            // configure step ends here with release and false.
            if (visualizer === instance) {
                visualizer = null
            }
            release(instance)
            false
        }
    }

    fun stop() {
        // Bumping generation first invalidates queued samples, retries and dispatches before the
        // instance is released.
        generation += 1L
        observedPositiveLevel = false
        val instance = visualizer
        visualizer = null
        instance?.let(::release)
    }

    override fun close() {
        stop()
    }

    private fun scheduleMeasurement(
        callbackGeneration: Long,
        source: Visualizer,
    ) {
        // The sample reposts itself every 50 ms only while its generation and source are still
        // current.
        val sample = object : Runnable {
            override fun run() {
                if (
                    callbackGeneration != generation ||
                    source !== visualizer
                ) {
                    return
                }
                val measurement = Visualizer.MeasurementPeakRms()
                val result = runCatching {
                    source.getMeasurementPeakRms(measurement)
                }.getOrNull()
                if (result == Visualizer.SUCCESS) {
                    dispatch(
                        callbackGeneration,
                        source,
                        SpeechPlaybackLevel.fromMillibels(measurement.mRms),
                    )
                } else {
                    // A failed read reports 0, which keeps the meter running but does not set
                    // observedPositiveLevel.
                    dispatch(callbackGeneration, source, 0f)
                }
                if (
                    callbackGeneration == generation &&
                    source === visualizer
                ) {
                    mainHandler.postDelayed(this, MEASUREMENT_INTERVAL_MS)
                }
            }
        }
        mainHandler.post(sample)
    }

    private fun configureWaveformFallback(
        callbackGeneration: Long,
        target: Visualizer,
    ) {
        // Index 1 of the range is the largest capture size; if it is missing or not positive, the
        // throw makes attach release the instance and return false.
        val captureSize = Visualizer.getCaptureSizeRange()
            .getOrNull(1)
            ?.takeIf { it > 0 }
            ?: throw IllegalStateException("Visualizer capture size unavailable")
        // Visualizer capture rates are in millihertz, so 20_000 asks for 20 captures per second,
        // capped by the device maximum.
        val captureRate = minOf(
            Visualizer.getMaxCaptureRate(),
            TARGET_CAPTURE_RATE_MHZ,
        ).takeIf { it > 0 }
            ?: throw IllegalStateException("Visualizer capture rate unavailable")
        check(
            target.setCaptureSize(captureSize) == Visualizer.SUCCESS,
        )
        check(
            target.setScalingMode(Visualizer.SCALING_MODE_AS_PLAYED) ==
                Visualizer.SUCCESS,
        )
        val capture = object : Visualizer.OnDataCaptureListener {
            override fun onWaveFormDataCapture(
                captureSource: Visualizer,
                waveform: ByteArray,
                samplingRate: Int,
            ) {
                dispatch(
                    callbackGeneration,
                    captureSource,
                    SpeechPlaybackLevel.fromUnsignedPcm8(waveform),
                )
            }

            override fun onFftDataCapture(
                ignoredVisualizer: Visualizer,
                ignoredFft: ByteArray,
                ignoredSamplingRate: Int,
            ) = Unit
        }
        // Requests waveform data only; FFT capture is off.
        check(
            target.setDataCaptureListener(
                capture,
                captureRate,
                true,
                false,
            ) == Visualizer.SUCCESS,
        )
        check(target.setEnabled(true) == Visualizer.SUCCESS)
    }

    private fun dispatch(
        callbackGeneration: Long,
        source: Visualizer?,
        level: Float,
    ) {
        // The checks run when the callback executes, not when it is created, so a level queued
        // before stop is dropped.
        val callback = Runnable {
            if (
                callbackGeneration != generation ||
                source == null ||
                source !== visualizer
            ) {
                return@Runnable
            }
            if (level > 0f) {
                observedPositiveLevel = true
            }
            onLevel(level.coerceIn(0f, 1f))
        }
        // Runs inline on the main looper and otherwise posts, because capture callbacks can arrive
        // on another thread.
        if (Looper.myLooper() == mainHandler.looper) {
            callback.run()
        } else {
            mainHandler.post(callback)
        }
    }

    private fun release(instance: Visualizer) {
        // Errors are swallowed so releasing a broken instance cannot throw out of stop or a retry.
        runCatching { instance.setEnabled(false) }
        runCatching { instance.release() }
    }

    private companion object {
        const val MEASUREMENT_INTERVAL_MS = 50L
        const val TARGET_CAPTURE_RATE_MHZ = 20_000
        val SPEECH_REATTACH_DELAYS_MS = longArrayOf(50L, 150L, 400L)
    }
}
