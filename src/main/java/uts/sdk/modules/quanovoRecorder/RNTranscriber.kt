/*
 * Streams recorded PCM to a WebSocket transcription service and turns the replies into partial,
 * final, transcript_done and error events passed to emit. Callers call connect, then call pump as
 * audio builds up, then call finishAudio once recording stops, or call abort to drop everything.
 * Socket callbacks arrive on the connection thread, while completion runs on the main looper, so
 * lock guards the flags, the sent offset and the text buffers. The done flag lets complete run
 * only once, and errored limits error events to one.
 */
package uts.sdk.modules.quanovoRecorder

import android.os.Build
import android.os.Handler
import android.os.Looper

import java.net.URI
import java.nio.ByteBuffer

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLParameters

import kotlin.text.Charsets

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject

/**
 * 转文字：通过 WebSocket 以 Event Stream 二进制协议发送 PCM 音频并接收转写结果。
 * 录制时增量发送，停止录制时补齐剩余并发结束帧。
 */
class RNTranscriber(private val session: RNRecordSession, url: String, private val emit: (String) -> Unit) {
    companion object {
        // 每次发送的 PCM 帧字节数
        const val CHUNK = 3200
    }

    /**
     * Main-thread handler that runs the finishing timeout and every posted complete call.
     */
    private val main = Handler(Looper.getMainLooper())
    private val socket = Socket(URI(url))
    private val lock = Object()
    /**
     * Confirmed text built up from non-partial results; partial holds only the latest partial
     * segment on top of it.
     */
    private val finals = StringBuilder()
    private var partial = ""
    /**
     * Byte offset into the session's PCM that has already been sent; pump only ever moves it
     * forward.
     */
    private var sent = 0
    private var opened = false
    private var ending = false
    private var endSent = false
    private var closed = false
    private var done = false
    private var errored = false
    /**
     * Runs complete after finishAudio's wait even if the server never closes, so transcript_done
     * is still emitted with whatever text arrived.
     */
    private val timeout = Runnable { complete() }

    fun connect() {
        // Zero turns off the library's lost-connection ping check, so a silent server does not by
        // itself close the socket.
        socket.connectionLostTimeout = 0
        socket.connect()
    }

    // 只发送已经采集到的增量音频。
    fun pump() {
        try {
            synchronized(lock) {
                if (!opened || closed || endSent || done) {
                    return
                }
                while (session.pcmSize() - sent > 0) {
                    // While recording is still running, a tail shorter than CHUNK is held back;
                    // e.g. with 7000 bytes captured and sent at 0, two 3200-byte frames go out and
                    // the last 600 bytes wait for more audio or for ending.
                    if (session.pcmSize() - sent < CHUNK && !ending) {
                        break
                    }
                    val chunk = session.pcmSlice(sent, CHUNK)
                    if (chunk.size == 0) {
                        break
                    }
                    socket.send(RNEventStream.audioEvent(chunk))
                    // Advances by the bytes the slice actually returned, so a short tail slice is
                    // not counted twice.
                    sent += chunk.size
                }
                // The empty audio frame marks the end of the stream; endSent then blocks any
                // further pump, so it goes out only once.
                if (ending && sent >= session.pcmSize()) {
                    socket.send(RNEventStream.audioEvent(ByteArray(0)))
                    endSent = true
                }
            }
        } catch (t: Throwable) {
            // A send failure, including one on a socket that has just closed, goes through fail,
            // which reports once and still completes if recording has ended.
            fail("transcribe_failed", "转文字发送失败")
        }
    }

    // 录制结束：补齐剩余音频并发送结束帧，超时后直接完成。
    fun finishAudio() {
        val timeout: Long
        val isClosed: Boolean
        synchronized(lock) {
            if (done) {
                return
            }
            ending = true
            // Allows 3 s for the last results when the socket is already open, and 5 s when it has
            // not opened yet.
            timeout = if (opened) {
                3000L
            } else {
                5000L
            }
            isClosed = closed
        }
        // A socket that is already closed can deliver no more results, so completion is posted at
        // once instead of waiting for the timeout.
        if (isClosed) {
            main.post { complete() }
            return
        }
        pump()
        // this.timeout is the Runnable field; the local timeout holds the delay in milliseconds.
        main.postDelayed(this.timeout, timeout)
    }

    // 终止连接、忽略任何结果
    fun abort() {
        synchronized(lock) {
            // Setting done makes complete, handleTranscript and pump ignore anything that still
            // arrives.
            done = true
        }
        // Timeout removal is posted to the main looper, where the timeout itself was scheduled.
        main.post {
            try {
                main.removeCallbacks(timeout)
            } catch (_: Throwable) {
            }
        }
        closeSocket()
    }

    // 发出 transcript_done（合并的最终文本）并关闭连接
    private fun complete() {
        val text: String
        synchronized(lock) {
            // This check lets completion happen at most once, whether it is reached from the
            // timeout, onClosed, fail or finishAudio.
            if (done) {
                return
            }
            done = true
            // A partial segment that never became final is still included, e.g. finals "Hello."
            // plus partial "How" gives "Hello.How".
            text = finals.toString() + partial
        }
        try {
            main.removeCallbacks(timeout)
        } catch (_: Throwable) {
        }
        val event = RNRecorderUtil.event("transcript_done")
        event.put("text", text)
        emit(event.toString())
        closeSocket()
    }

    private fun closeSocket() {
        try {
            // Skips sockets that are already closed or closing, so repeated calls from complete,
            // fail and abort do nothing extra.
            if (!socket.isClosed && !socket.isClosing) {
                socket.close()
            }
        } catch (_: Throwable) {
        }
    }

    // 发一次 error（仅当此前没报过错），再关闭；若录制已停，转而完成
    private fun fail(code: String, message: String) {
        val send: Boolean
        synchronized(lock) {
            // Only the first failure is reported, and none after completion; errored also stops
            // onClosed from treating the resulting close as unexpected.
            send = !errored && !done
            errored = true
            // closed stops pump from sending on this socket.
            closed = true
        }
        if (send) {
            emit(RNRecorderUtil.error(code, message, false))
        }
        closeSocket()
        synchronized(lock) {
            // If recording has already stopped, completion is still posted, so the caller gets
            // transcript_done with the text collected so far.
            if (ending) {
                main.post { complete() }
            }
        }
    }

    // MARK: WebSocket 回调（连接线程）

    private fun onOpen() {
        // Below Android N the SSL parameter hook skips the library default, so here the host name
        // is checked against the default HTTPS verifier before any audio is sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            var ok = true
            try {
                val session = socket.sslSession
                ok = session != null && HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(socket.uri.host, session)
            } catch (_: Throwable) {
                ok = false
            }
            if (!ok) {
                fail("transcribe_connect", "转文字连接不安全，已断开")
                return
            }
        }
        // Once opened is set, pump can send audio that was captured before the connection was
        // ready.
        synchronized(lock) {
            opened = true
        }
        pump()
    }

    private fun onBinary(bytes: ByteBuffer) {
        // Copies only the buffer's remaining bytes, so decoding sees exactly this message.
        val data = ByteArray(bytes.remaining())
        bytes.get(data)
        val messages: List<RNEventStream.Message>
        try {
            messages = RNEventStream.decode(data)
        } catch (_: Throwable) {
            fail("transcribe_failed", "转文字数据解析失败")
            return
        }
        for (message in messages) {
            val type = message.headers[":message-type"] ?: ""
            // A server exception or error message ends the session with one error naming its
            // exception type or error code, or Exception if neither header is present.
            if (type == "exception" || type == "error") {
                val name = message.headers[":exception-type"] ?: message.headers[":error-code"] ?: "Exception"
                fail("transcribe_failed", "转文字服务出错（$name）")
                return
            }
            if (type == "event" && message.headers[":event-type"] == "TranscriptEvent") {
                try {
                    // Payloads are UTF-8 JSON; a malformed one is skipped without failing the
                    // session.
                    handleTranscript(JSONObject(String(message.payload, Charsets.UTF_8)))
                } catch (_: Throwable) {
                }
            }
        }
    }

    private fun handleTranscript(json: JSONObject) {
        // Reads Transcript.Results; a message without them is ignored.
        val results =
            json.optJSONObject("Transcript")?.optJSONArray("Results") ?: return
        for (i in 0 until results.length()) {
            val result = results.optJSONObject(i) ?: continue
            val alternatives = result.optJSONArray("Alternatives") ?: continue
            if (alternatives.length() == 0) {
                continue
            }
            // Only the first alternative is used; a missing Transcript field gives an empty
            // segment.
            val text = alternatives.optJSONObject(0)?.optString("Transcript", "") ?: ""
            val isPartial = result.optBoolean("IsPartial", false)
            val event: JSONObject
            synchronized(lock) {
                // After done, the remaining results are dropped, so nothing is emitted after
                // transcript_done or abort.
                if (done) {
                    return
                }
                // A partial result replaces the previous partial; a final one is appended to
                // finals with no separator and clears partial, e.g. finals "Hi." plus final "how
                // are you" emits final text "Hi.how are you".
                if (isPartial) {
                    partial = text
                    event = RNRecorderUtil.event("partial")
                    event.put("text", finals.toString() + partial)
                } else {
                    finals.append(text)
                    partial = ""
                    event = RNRecorderUtil.event("final")
                    event.put("text", finals.toString())
                }
            }
            // segment carries just this result's text, while text carries the running total.
            event.put("segment", text)
            emit(event.toString())
        }
    }

    private fun onClosed() {
        val unexpected: Boolean
        val isOpen: Boolean
        val wasEnding: Boolean
        synchronized(lock) {
            isOpen = opened
            wasEnding = ending
            // A close counts as unexpected only when finishAudio has not run, nothing has
            // completed and no error was reported; opened decides whether it is reported as a lost
            // connection or a failed connect.
            unexpected = !wasEnding && !done && !errored
            closed = true
        }
        if (unexpected) {
            fail(
                if (isOpen) "transcribe_closed" else "transcribe_connect",
                if (isOpen) "转文字连接已断开" else "转文字连接失败，请检查网络"
            )
            return
        }
        // After finishAudio, a normal close means no more results can arrive, so completion is
        // posted instead of waiting for the timeout.
        if (wasEnding) {
            main.post { complete() }
        }
    }

    // MARK: WebSocket 子类（用系统判定校验证书与主机名）

    private inner class Socket(uri: URI) : WebSocketClient(uri) {
        /**
         * These callbacks run on the connection thread; each one swallows exceptions so they never
         * reach the library.
         */
        override fun onOpen(handshake: ServerHandshake) {
            try {
                this@RNTranscriber.onOpen()
            } catch (_: Throwable) {
            }
        }

        /**
         * On N and later the library's default SSL parameter setup runs; below N it is skipped and
         * onOpen checks the host name instead.
         */
        @Suppress("DEPRECATION")
        override fun onSetSSLParameters(sslParameters: SSLParameters) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                super.onSetSSLParameters(sslParameters)
            }
        }

        override fun onMessage(message: String) {
        }

        /**
         * Binary frames carry the event-stream messages; text frames are ignored.
         */
        override fun onMessage(bytes: ByteBuffer?) {
            try {
                if (bytes != null) {
                    onBinary(bytes)
                }
            } catch (_: Throwable) {
            }
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            try {
                onClosed()
            } catch (_: Throwable) {
            }
        }

        /**
         * Reported as a connect failure before opening and as a transfer failure after; fail still
         * reports only once if onClose follows.
         */
        override fun onError(ex: Exception) {
            try {
                val isOpen: Boolean
                synchronized(lock) {
                    isOpen = opened
                }
                fail(
                    if (isOpen) "transcribe_failed" else "transcribe_connect",
                    if (isOpen) "转文字连接出错" else "转文字连接失败，请检查网络"
                )
            } catch (_: Throwable) {
            }
        }
    }
}
