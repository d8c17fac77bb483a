/*
 * Builds and parses binary event-stream frames. A frame is a 12-byte prelude (total length, header
 * length, and a CRC32 of the first 8 bytes), then the headers, the payload, and a trailing CRC32
 * over everything before it, all big-endian. audioEvent wraps one payload with three fixed string
 * headers. decode walks a buffer of back-to-back frames, checks the lengths and both CRCs, and
 * returns the headers and payload of each frame.
 */
package uts.sdk.modules.quanovoRecorder

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.HashMap
import java.util.zip.CRC32

/**
 * EventStream 最小编解码：编码 AudioEvent 消息；解码时只保留字符串和布尔 header，其余类型跳过。
 */
object RNEventStream {
    class Message(val headers: Map<String, String>, val payload: ByteArray)

    fun audioEvent(payload: ByteArray): ByteArray {
        val head = ByteArrayOutputStream()
        header(head, ":content-type", "application/octet-stream")
        header(head, ":event-type", "AudioEvent")
        header(head, ":message-type", "event")
        val headerBytes = head.toByteArray()
        /**
         * The three headers always take 41, 25 and 22 bytes, so a 100-byte payload gives 12 + 88 +
         * 100 + 4 = 204.
         */
        val total = 12 + headerBytes.size + payload.size + 4
        val out = ByteArray(total)
        val bb = ByteBuffer.wrap(out).order(ByteOrder.BIG_ENDIAN)
        /**
         * The prelude CRC is computed after the two lengths are written, because it covers bytes 0
         * to 7 of out.
         */
        bb.putInt(total); bb.putInt(headerBytes.size); bb.putInt(crc(out, 0, 8))
        /**
         * The trailing CRC also covers the prelude CRC.
         */
        bb.put(headerBytes); bb.put(payload); bb.putInt(crc(out, 0, total - 4))
        return out
    }

    fun decode(data: ByteArray): List<Message> {
        val out = mutableListOf<Message>()
        var offset = 0
        // The loop stops when fewer than 16 bytes remain, so a trailing partial frame is ignored.
        while (offset + 16 <= data.size) {
            val bb = ByteBuffer.wrap(data, offset, data.size - offset).order(ByteOrder.BIG_ENDIAN)
            val total = bb.int; val headerLen = bb.int; val preludeCrc = bb.int
            // A failed require throws IllegalArgumentException, which aborts the whole decode and
            // drops any frames already parsed.
            require(total >= 16 && offset + total <= data.size && headerLen >= 0 && headerLen <= total - 16) { "length" }
            require(crc(data, offset, 8) == preludeCrc) { "prelude crc" }
            val crcPos = offset + total - 4
            val messageCrc = ByteBuffer.wrap(data, crcPos, 4).order(ByteOrder.BIG_ENDIAN).int
            require(crc(data, offset, total - 4) == messageCrc) { "message crc" }
            val headers = HashMap<String, String>()
            var p = offset + 12
            val headerEnd = p + headerLen
            while (p < headerEnd) {
                val nameLen = data[p++].toInt() and 255
                val name = String(data, p, nameLen, Charsets.UTF_8); p += nameLen
                val type = data[p++].toInt() and 255
                if (type == 7) {
                    // String values have a two-byte big-endian length.
                    val valueLen = ((data[p++].toInt() and 255) shl 8) or (data[p++].toInt() and 255)
                    headers[name] = String(data, p, valueLen, Charsets.UTF_8); p += valueLen
                } else when (type) {
                    0, 1 -> { headers[name] = if (type == 0) "true" else "false" }
                    // Other types are skipped by their fixed sizes; type 6 carries its own
                    // two-byte length prefix.
                    2 -> p += 1; 3 -> p += 2; 4 -> p += 4; 5, 8 -> p += 8; 6 -> p += 2 + (((data[p].toInt() and 255) shl 8) or (data[p + 1].toInt() and 255))
                    9 -> p += 16; else -> throw IllegalArgumentException("header type")
                }
                // The check runs after each header, so a header that overruns the header block
                // throws.
                require(p <= headerEnd) { "header length" }
            }
            val payload = ByteArray(total - 16 - headerLen); System.arraycopy(data, headerEnd, payload, 0, payload.size)
            out.add(Message(headers, payload)); offset += total
        }
        return out
    }

    private fun header(out: ByteArrayOutputStream, name: String, value: String) {
        val n = name.toByteArray(Charsets.UTF_8); val v = value.toByteArray(Charsets.UTF_8)
        // The name length is written as one byte and the value length as two big-endian bytes.
        out.write(n.size); out.write(n, 0, n.size); out.write(7)
        out.write((v.size shr 8) and 255); out.write(v.size and 255); out.write(v, 0, v.size)
    }

    private fun crc(data: ByteArray, offset: Int, length: Int): Int {
        // CRC32 gives an unsigned long; toInt keeps the low 32 bits, which match what
        // ByteBuffer.int reads back.
        val crc = CRC32(); crc.update(data, offset, length); return crc.value.toInt()
    }
}
