// Stand-in for the streaming transcription service that quanovoRecorder's `transcribe` command talks
// to: a WebSocket server over TLS on localhost (self-signed certificate for "localhost" below) that
// reads the client's event-stream frames (prelude, headers, payload, CRC32s) and answers with
// TranscriptEvent messages. It does no speech recognition: each text says how long the 16-bit PCM
// it received lasts and how loud it is. A partial result follows every audio frame, a final one the
// empty end frame, and then it closes. A request without media-encoding=pcm and a numeric
// sample-rate in its query, or a frame it can't read, gets an `exception` message instead, and its
// later frames are ignored: the client closes (closing here while its audio is unread would reset
// the connection and lose the message).
package standin.transcribe

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.log10
import kotlin.math.sqrt
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

/**
 * onOpen reads the query and attaches a Stream that keeps a running byte count and sum of squared
 * samples, or calls refuse, which clears the attachment so that onMessage drops every later frame.
 * Each binary frame is checked and unpacked by audio(), added into the Stream under its lock, and
 * answered with a frame built by transcript() and frame().
 */
class TranscribeServer private constructor() : WebSocketServer(InetSocketAddress("localhost", 0)) {
    companion object {
        private const val KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgRxO1hPvmYFSMQv3Yj9gor/gFAO7EnAUX7/+pCcx7wpWhRANCAAQX+dV5IYeGOuyT7p6u6mZB26TKxAdI+KAYYime56Srg6Kb9SXPrc9Njv0kmsQwgpfdkutp5umraMdoMngJimIv"
        private const val CERT = "MIIBczCCARmgAwIBAgIBATAKBggqhkjOPQQDAjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwIBcNMDAwMTAxMDAwMDAwWhgPMjA5OTEyMzEyMzU5NTlaMBQxEjAQBgNVBAMMCWxvY2FsaG9zdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABBf51Xkhh4Y67JPunq7qZkHbpMrEB0j4oBhiKZ7npKuDopv1Jc+tz02O/SSaxDCCl92S62nm6atox2gyeAmKYi+jWjBYMBQGA1UdEQQNMAuCCWxvY2FsaG9zdDAMBgNVHRMBAf8EAjAAMBMGA1UdJQQMMAoGCCsGAQUFBwMBMB0GA1UdDgQWBBR7SP9MUwIgRLDv5w4PajpCScedSDAKBggqhkjOPQQDAgNIADBFAiAna4R4v82caaIQF7YXS+tEp3pQX3+zm6PdEpIiggkJEwIhAJ25eJ3Oh7Agn/aTJqqt3b7AzYiwZDihfhEXBveXsQlG"

        private fun store(withKey: Boolean): KeyStore {
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(CERT)))
            return KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                if (withKey) {
                    val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY)))
                    setKeyEntry("localhost", key, CharArray(0), arrayOf(cert))
                } else setCertificateEntry("localhost", cert)
            }
        }

        /** Makes this process's default TLS context trust the stand-in's certificate. */
        fun trustLocalhost() {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store(false)) }
            SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) })
        }

        /** Starts a server on a free localhost port and returns once it listens. */
        fun start(): TranscribeServer {
            val server = TranscribeServer()
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store(true), CharArray(0)) }
            server.setWebSocketFactory(DefaultSSLWebSocketServerFactory(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }))
            server.isReuseAddr = true
            server.setDaemon(true)
            server.start()
            check(server.listening.await(10, TimeUnit.SECONDS)) { "transcribe stand-in did not start" }
            return server
        }

        private fun frame(headers: List<Pair<String, String>>, payload: ByteArray): ByteArray {
            val head = ByteArrayOutputStream()
            for ((name, value) in headers) {
                val n = name.toByteArray(); val v = value.toByteArray()
                head.write(n.size); head.write(n); head.write(7); head.write(v.size shr 8); head.write(v.size and 255); head.write(v)
            }
            val h = head.toByteArray()
            val out = ByteBuffer.allocate(16 + h.size + payload.size)
            out.putInt(out.capacity()).putInt(h.size).putInt(crc(out.array(), 8))
            out.put(h).put(payload).putInt(crc(out.array(), out.capacity() - 4))
            return out.array()
        }

        private fun crc(data: ByteArray, length: Int): Int = CRC32().apply { update(data, 0, length) }.value.toInt()
    }

    private class Stream(val sampleRate: Int) {
        var bytes = 0L
        var squares = 0.0
        var closed = false
    }

    private val listening = CountDownLatch(1)

    /** The URL to hand to the `transcribe` command. */
    val url: String get() = "wss://localhost:$port/stream-transcription-websocket?language-code=zh-CN&media-encoding=pcm&sample-rate=16000"

    override fun onStart() { listening.countDown() }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val query = (URI(handshake.resourceDescriptor).rawQuery ?: "").split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val rate = query["sample-rate"]?.toIntOrNull()
        if (query["media-encoding"] != "pcm" || rate == null || rate <= 0) {
            refuse(conn, "media-encoding=pcm and a sample-rate are required")
        } else conn.setAttachment(Stream(rate))
    }

    override fun onMessage(conn: WebSocket, message: String) = refuse(conn, "text frames are not accepted")

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val stream = conn.getAttachment<Stream>() ?: return
        val data = ByteArray(message.remaining()).also { message.get(it) }
        val audio = try { audio(data) } catch (e: IllegalArgumentException) { refuse(conn, e.message ?: "bad frame"); return }
        synchronized(stream) {
            if (stream.closed) return
            var i = 0
            while (i + 1 < audio.size) {
                val s = ((audio[i].toInt() and 255) or (audio[i + 1].toInt() shl 8)).toShort() / 32768.0
                stream.squares += s * s; i += 2
            }
            stream.bytes += audio.size
            val end = audio.isEmpty()
            conn.send(transcript(stream, !end))
            if (end) { stream.closed = true; conn.close(1000) }
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) {}

    private fun audio(data: ByteArray): ByteArray {
        val bb = ByteBuffer.wrap(data)
        require(data.size >= 16) { "short frame" }
        val total = bb.int; val headerLength = bb.int; val preludeCrc = bb.int
        require(total == data.size && headerLength in 0..total - 16) { "frame length" }
        require(crc(data, 8) == preludeCrc && crc(data, total - 4) == bb.getInt(total - 4)) { "frame crc" }
        val headers = HashMap<String, String>()
        while (bb.position() < 12 + headerLength) {
            val name = ByteArray(bb.get().toInt() and 255).also { bb.get(it) }
            require(bb.get().toInt() == 7) { "header type" }
            val value = ByteArray(bb.short.toInt() and 0xffff).also { bb.get(it) }
            headers[String(name)] = String(value)
        }
        require(bb.position() == 12 + headerLength) { "header length" }
        require(headers[":message-type"] == "event" && headers[":event-type"] == "AudioEvent") { "AudioEvent expected" }
        return data.copyOfRange(12 + headerLength, total - 4)
    }

    private fun transcript(stream: Stream, partial: Boolean): ByteArray {
        val samples = stream.bytes / 2
        val seconds = String.format(Locale.ROOT, "%.1f", samples.toDouble() / stream.sampleRate)
        val rms = if (samples > 0) sqrt(stream.squares / samples) else 0.0
        val text = if (rms > 0) "${seconds} 秒音频，响度 ${Math.round(20 * log10(rms))} dB" else "${seconds} 秒静音"
        val result = JSONObject().put("IsPartial", partial).put("Alternatives", JSONArray().put(JSONObject().put("Transcript", text)))
        val body = JSONObject().put("Transcript", JSONObject().put("Results", JSONArray().put(result)))
        return frame(listOf(":content-type" to "application/json", ":event-type" to "TranscriptEvent", ":message-type" to "event"), body.toString().toByteArray())
    }

    private fun refuse(conn: WebSocket, message: String) {
        val body = JSONObject().put("Message", message).toString().toByteArray()
        conn.setAttachment(null)
        conn.send(frame(listOf(":content-type" to "application/json", ":exception-type" to "BadRequestException", ":message-type" to "exception"), body))
    }
}
