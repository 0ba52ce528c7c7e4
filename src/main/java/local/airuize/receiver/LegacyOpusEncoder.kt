/*
 * Encodes little-endian 16-bit PCM at 16 kHz mono to Opus in 20 ms frames of 320 samples; bytes
 * short of a frame wait for the next call, so a call returns none, one or several payloads.
 */
package local.airuize.receiver

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class LegacyOpusEncoder(bitrate: Int) : Closeable {
    private val encoder =
        OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { setBitrate(bitrate) }
    private var pending = ByteArray(0)

    fun encode(frame: ByteArray): List<ByteArray> {
        val bytes = pending + frame
        val whole = bytes.size / 640
        pending = bytes.copyOfRange(whole * 640, bytes.size)
        val samples = ShortArray(whole * 320)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
        return List(whole) {
            val out = ByteArray(1275)
            val size = encoder.encode(samples, it * 320, 320, out, 0, out.size)
            out.copyOf(size)
        }
    }

    /** Concentus is plain Java and holds nothing to free. */
    override fun close() {}
}
