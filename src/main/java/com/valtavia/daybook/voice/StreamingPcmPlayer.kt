/*
 * Plays 16-bit mono PCM at 24 kHz through one streaming AudioTrack created on the first write. The
 * call that creates the track obtains a new audio session id and passes it to onStarted before
 * play. After that, bytes are pushed in non-blocking chunks. drain polls the playback head until
 * it reaches the total number of frames written or 10 s pass. Track access happens under lock with
 * a closed check, so close makes later steps of an ongoing write or drain throw
 * CancellationException, and a closed player cannot be reused.
 */
package com.valtavia.daybook.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.SystemClock
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class StreamingPcmPlayer(context: Context) : Closeable {
    private val manager = context.applicationContext.getSystemService(AudioManager::class.java)
    private val lock = Any()
    private var track: AudioTrack? = null
    /**
     * Total frames (2 bytes each) accepted by the track across all writes; drain waits for the
     * playback head to reach it.
     */
    private var framesWritten = 0L

    @Volatile
    private var closed = false

    suspend fun write(
        pcm: ByteArray,
        onStarted: suspend (Int) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // Each mono 16-bit frame is two bytes, so an empty or odd-length chunk fails with
        // IllegalStateException.
        check(pcm.isNotEmpty() && pcm.size % 2 == 0)
        coroutineContext.ensureActive()
        var freshTrack = false
        val audio = synchronized(lock) {
            if (closed) throw CancellationException("speech stopped")
            track ?: run {
                // A missing audio manager yields 0 and is reported as IOException.
                val sessionId = manager?.generateAudioSessionId() ?: 0
                if (sessionId <= 0) throw IOException("speech audio session unavailable")
                val minimum = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                if (minimum <= 0) throw IOException("speech PCM playback unavailable")
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(maxOf(minimum, 9600))
                    .setSessionId(sessionId)
                    .build()
                    .also {
                        track = it
                        freshTrack = true
                    }
            }
        }
        // Only the write that created the track calls onStarted and starts playback; later writes
        // append to the running track.
        if (freshTrack) {
            onStarted(audio.audioSessionId)
            synchronized(lock) {
                // Rechecked because onStarted suspends and close may run in the meantime.
                if (closed) throw CancellationException("speech stopped")
                audio.play()
            }
        }

        var offset = 0
        while (offset < pcm.size) {
            coroutineContext.ensureActive()
            val written = synchronized(lock) {
                if (closed) throw CancellationException("speech stopped")
                // A non-blocking write lets the lock be released between chunks so close is not
                // held off; a return of 0 means the buffer is full, so the loop waits 10 ms and
                // retries.
                audio.write(
                    pcm,
                    offset,
                    pcm.size - offset,
                    AudioTrack.WRITE_NON_BLOCKING,
                )
            }
            if (written < 0) throw IOException("speech PCM write failed")
            if (written == 0) {
                delay(10)
                continue
            }
            offset += written
            // Bytes become frames, so a 4800-byte write adds 2400.
            framesWritten += written / 2
        }
    }

    suspend fun drain() = withContext(Dispatchers.IO) {
        // Calling drain before any write has queued audio fails immediately.
        if (framesWritten == 0L) throw IOException("speech audio empty")
        val deadline = SystemClock.elapsedRealtime() + 10_000
        while (true) {
            coroutineContext.ensureActive()
            val played = synchronized(lock) {
                if (closed) throw CancellationException("speech stopped")
                val audio = track ?: throw IOException("speech audio unavailable")
                // The playback head position is an unsigned 32-bit frame counter.
                audio.playbackHeadPosition.toLong() and 0xffff_ffffL
            }
            // After 48000 bytes, framesWritten is 24000, so this returns once about one second of
            // audio has played.
            if (played >= framesWritten) return@withContext
            if (SystemClock.elapsedRealtime() >= deadline) break
            delay(10)
        }
        throw IOException("speech playback did not finish")
    }

    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            // Pause and flush drop queued audio before release, and each step is guarded so one
            // failure does not skip the rest.
            track?.let { audio ->
                runCatching { audio.pause() }
                runCatching { audio.flush() }
                runCatching { audio.release() }
            }
            track = null
        }
    }

    private companion object {
        const val SAMPLE_RATE = 24_000
    }
}
