/*
 * Records microphone audio on a background thread, encodes it to AAC inside an MPEG-4 file, and
 * keeps a raw PCM copy in memory. start launches run, which reads 16-bit chunks from AudioRecord,
 * appends them to the PCM buffer, feeds and drains the MediaCodec encoder into a MediaMuxer, and
 * emits level events until stop, cancel, a read error or the maxSeconds cap. stop, cancel and
 * transcribe are called from other threads and reach the loop only through volatile flags, while
 * pcmSize and pcmSlice read the shared buffer under pcmLock. After teardown the loop emits
 * canceled, error or stopped, and it deletes the file in every case except stopped.
 */
package uts.sdk.modules.quanovoRecorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import java.io.File

class RNRecordSession(
    private val dir: File,
    private val maxSeconds: Int,
    private val emit: (String) -> Unit
) {
    companion object {
        // Capture runs at 16kHz mono 16-bit PCM; READ_BYTES is one 50ms chunk.
        const val SAMPLE_RATE = 16000
        const val READ_BYTES = 1600
    }

    val name = "voice_${System.currentTimeMillis()}.m4a"
    val file = File(dir, name)
    /**
     * stopRequested and cancelRequested are set by other threads and polled by the capture loop;
     * ended is set once teardown is done, so transcribe refuses to start afterwards.
     */
    @Volatile private var stopRequested = false
    @Volatile private var cancelRequested = false
    @Volatile private var transcriber: RNTranscriber? = null
    @Volatile private var ended = false
    // Raw PCM of the whole recording, read back by the transcriber.
    private val pcm = ByteArray(maxSeconds * SAMPLE_RATE * 2 + READ_BYTES * 2)
    /**
     * pcmLength is written by the capture thread and read by callers on other threads, so every
     * access goes through pcmLock.
     */
    private var pcmLength = 0
    private val pcmLock = Any()

    fun start() {
        // Each call spawns a new capture thread running run.
        Thread({ run() }, "quanovo-recorder").start()
    }

    fun stop() {
        stopRequested = true
    }

    fun cancel() {
        // Both flags are set so the loop exits and teardown skips the encoder flush, then deletes
        // the file; the transcriber is aborted here without waiting for the loop.
        cancelRequested = true
        stopRequested = true
        transcriber?.abort()
    }

    fun transcribe(url: String) {
        // A transcriber can be attached only once per session, and only while recording is still
        // running.
        if (ended || stopRequested || transcriber != null) return
        if (!url.startsWith("wss://")) {
            emit(RNRecorderUtil.error("transcribe_url", "转文字地址不正确", false)); return
        }
        try {
            // The field is set before connect so a concurrent cancel can abort it; on failure it
            // is reset, which lets a later transcribe call try again.
            val next = RNTranscriber(this, url, emit)
            transcriber = next
            next.connect()
        } catch (_: Throwable) {
            transcriber = null
            emit(RNRecorderUtil.error("transcribe_connect", "转文字连接失败", false))
        }
    }

    fun pcmSize(): Int = synchronized(pcmLock) { pcmLength }

    fun pcmSlice(offset: Int, max: Int): ByteArray {
        return synchronized(pcmLock) {
            // The copy is clamped to what has been recorded: with pcmLength 5000, offset 4000 and
            // max 3200 it returns 1000 bytes, and an offset at or past the end returns an empty
            // array.
            val size = max.coerceAtMost(pcmLength - offset).coerceAtLeast(0)
            ByteArray(size).also { if (size > 0) System.arraycopy(pcm, offset, it, 0, size) }
        }
    }

    private fun appendPcm(buffer: ByteArray, length: Int) {
        synchronized(pcmLock) {
            // Once the array is full, further audio is dropped from the PCM copy but is still
            // encoded; for 60 s the array holds 60*16000*2 + 3200 = 1,923,200 bytes.
            val size = length.coerceAtMost(pcm.size - pcmLength)
            if (size <= 0) return
            System.arraycopy(buffer, 0, pcm, pcmLength, size)
            pcmLength += size
        }
    }

    private fun run() {
        var record: AudioRecord? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var track = -1
        var started = false
        var sampleCount = 0
        var frames = 0L
        var autoStopped = false
        var failure: String? = null
        val bufferInfo = MediaCodec.BufferInfo()
        // In normal polling it returns as soon as no output is ready; at end of stream it waits up
        // to 10 ms per poll and stops after the end-of-stream buffer or 101 empty polls. The muxer
        // track is added and started on the first format change, and output that arrives before
        // that, as well as codec-config buffers, is not written.
        fun drain(endOfStream: Boolean) {
            val codec = encoder ?: return
            val writer = muxer ?: return
            var emptyReads = 0
            while (true) {
                when (val index = codec.dequeueOutputBuffer(bufferInfo, if (endOfStream) 10_000L else 0L)) {
                    MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        if (!endOfStream || ++emptyReads > 100) return
                    }
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> if (!started) {
                        track = writer.addTrack(codec.outputFormat)
                        writer.start()
                        started = true
                    }
                    else -> if (index >= 0) {
                        val output = codec.getOutputBuffer(index)
                        val configuration = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (output != null && !configuration && bufferInfo.size > 0 && started) {
                            output.position(bufferInfo.offset)
                            output.limit(bufferInfo.offset + bufferInfo.size)
                            writer.writeSampleData(track, output, bufferInfo)
                            sampleCount++
                        }
                        codec.releaseOutputBuffer(index, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                    }
                }
            }
        }
        // Splits one chunk across as many encoder input buffers as needed, stamping each piece
        // from its byte offset: ptsUs 1,000,000 with offset 1024 bytes (512 samples) gives
        // 1,032,000 µs. After 50 waits the rest of the chunk is dropped. A zero-length call with
        // endOfStream queues an empty buffer flagged end of stream.
        fun feed(buffer: ByteArray, length: Int, ptsUs: Long, endOfStream: Boolean) {
            val codec = encoder ?: return
            var offset = 0
            var waits = 0
            while (true) {
                val inputIndex = codec.dequeueInputBuffer(10_000L)
                if (inputIndex >= 0) {
                    val input = codec.getInputBuffer(inputIndex)
                    input?.clear()
                    val size = if (input == null) 0 else length.minus(offset).coerceAtMost(input.remaining())
                    if (input != null && size > 0) input.put(buffer, offset, size)
                    val framePts = ptsUs + offset / 2 * 1_000_000L / SAMPLE_RATE
                    offset += size
                    val done = endOfStream && offset >= length
                    codec.queueInputBuffer(inputIndex, 0, size, framePts, if (done) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    if (offset >= length || done || (size == 0 && ++waits > 50)) return
                } else {
                    // Drain during short input starvation to keep AAC encoding incremental.
                    drain(false)
                    if (++waits > 50) return
                }
            }
        }
        try {
            val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minBuffer <= 0) throw IllegalStateException("record")
            // The record buffer is at least four chunks, 6400 bytes.
            val recordBuffer = minBuffer.coerceAtLeast(READ_BYTES * 4)
            record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBuffer)
            if (record.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("record")
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 32000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
            }
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder = codec
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            // The muxer is only created here; drain starts it once the encoder reports its output
            // format.
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException("record")
            // This JSON object shadows the muxer-started flag only inside this try block; drain
            // and teardown still use the flag.
            val started = RNRecorderUtil.event("started")
            started.put("path", file.absolutePath)
            started.put("name", name)
            emit(started.toString())

            val buffer = ByteArray(READ_BYTES)
            val maxFrames = maxSeconds.toLong() * SAMPLE_RATE
            while (!stopRequested) {
                val read = record.read(buffer, 0, buffer.size)
                if (read < 0) {
                    // A read error before any audio counts as a recording failure, while after
                    // audio it ends the recording as a normal stop.
                    if (frames == 0L) throw IllegalStateException("record")
                    break
                }
                if (read == 0) continue
                // Timestamps come from samples captured before this chunk: frames 8000 gives
                // 500,000 µs.
                val pts = 1_000_000L * frames / SAMPLE_RATE
                appendPcm(buffer, read)
                frames += read / 2
                feed(buffer, read, pts, false)
                drain(false)
                val level = RNRecorderUtil.event("level")
                level.put("value", Math.round(RNRecorderUtil.level(buffer, read) * 1000.0) / 1000.0)
                emit(level.toString())
                transcriber?.pump()
                // frames counts mono samples, so 60 s caps at 960,000, which 800-sample chunks
                // reach exactly.
                if (frames >= maxFrames) { autoStopped = true; break }
            }
        } catch (_: Throwable) { failure = if (frames == 0L) "record_failed" else "encode_failed" }

        // Each release step has its own try, so one failing call does not skip the rest.
        try { record?.stop() } catch (_: Throwable) {}
        try { record?.release() } catch (_: Throwable) {}
        // Flush the encoder with an end-of-stream buffer once capture has stopped.
        if (failure == null && !cancelRequested) try {
            feed(ByteArray(0), 0, 1_000_000L * frames / SAMPLE_RATE, true)
            drain(true)
        } catch (_: Throwable) { failure = "encode_failed" }
        try { encoder?.stop() } catch (_: Throwable) {}
        try { encoder?.release() } catch (_: Throwable) {}
        // stop is called only on a started muxer, and a failing stop marks a normal recording as
        // failed.
        try { if (started) muxer?.stop() } catch (_: Throwable) { if (failure == null && !cancelRequested) failure = "encode_failed" }
        try { muxer?.release() } catch (_: Throwable) {}
        // ended is set before released so transcribe calls arriving now are refused.
        ended = true
        RNRecorder.released(this)
        val closing = transcriber
        if (cancelRequested) {
            try { file.delete() } catch (_: Throwable) {}
            closing?.abort()
            emit(RNRecorderUtil.event("canceled").toString())
            return
        } else if (failure == null && (!started || sampleCount == 0)) {
            failure = "encode_failed"
        }
        if (failure != null) {
            try { file.delete() } catch (_: Throwable) {}
            closing?.abort()
            emit(RNRecorderUtil.error(failure, if (failure == "record_failed") "麦克风被占用或不可用" else "录音保存失败", true))
        } else {
            val event = RNRecorderUtil.event("stopped")
            event.put("path", file.absolutePath)
            event.put("name", name)
            // Duration is in milliseconds: 16000 frames gives 1000.
            event.put("duration", 1000L * frames / SAMPLE_RATE)
            event.put("size", file.length())
            event.put("auto", autoStopped)
            emit(event.toString())
            closing?.finishAudio()
        }
    }
}
