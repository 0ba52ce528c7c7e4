/*
 * Captures 16-bit PCM from the microphone on a daemon thread that starts as soon as the object is
 * built. Each full frame is optionally Opus-encoded, sealed into a packet with the config key and
 * per-run counters, and sent by UDP to the configured host and port. close() sets the stop flag
 * and stops the recorder and socket so a blocked read or send returns. The thread's finally block
 * then releases everything and logs the diagnostics totals.
 */
package local.airuize.receiver

import android.media.AudioFormat
import android.media.AudioRecord
import com.shilapi.xcertplay.airplay.AudioCodecKind
import com.shilapi.xcertplay.airplay.MicrophoneConfig
import com.shilapi.xcertplay.airplay.MicrophoneCounters
import com.shilapi.xcertplay.airplay.MicrophonePacketizer
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean

internal class LegacyMicrophone(
    private val config: MicrophoneConfig,
    private val log: (String) -> Unit,
    private val diagnostics: MediaDiagnostics,
) : Closeable {

    /**
     * Volatile because close() runs on another thread and must see the recorder and socket that
     * run() assigned.
     */
    @Volatile
    private var record: AudioRecord? = null

    @Volatile
    private var socket: DatagramSocket? = null

    /**
     * Set only by close(); run() checks it between steps, and failures after it is set are not
     * logged as errors.
     */
    private val stopped = AtomicBoolean(false)

    init {
        Thread(::run, "legacy-microphone").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * If close() comes before run() assigns record or socket, those null calls are skipped and the
     * loop exits at its next stopped check.
     */
    override fun close() {
        stopped.set(true)
        try {
            record?.stop()
        } catch (_: Exception) {
        }
        socket?.close()
    }

    private fun run() {
        var encoder: LegacyOpusEncoder? = null
        try {
            encoder = if (config.codec == AudioCodecKind.OPUS) {
                LegacyOpusEncoder(config.bitrate)
            } else {
                null
            }
            val channelMask = if (config.channels == 1) {
                AudioFormat.CHANNEL_IN_MONO
            } else {
                AudioFormat.CHANNEL_IN_STEREO
            }
            val minimumBufferBytes = AudioRecord.getMinBufferSize(
                config.sampleRate,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // getMinBufferSize returns a negative error code for unsupported parameters; require
            // throws, and the catch below ends the thread.
            require(minimumBufferBytes > 0)
            // The buffer is the larger of twice the minimum and four frames; for example, a
            // minimum of 3840 with frameBytes 640 gives max(7680, 2560) = 7680.
            @Suppress("DEPRECATION", "MissingPermission")
            val audioRecord = AudioRecord(
                microphoneAudioSource(config.audioType),
                config.sampleRate,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimumBufferBytes * 2, config.frameBytes * 4),
            )
            // Assigned before the state check so the finally block releases the recorder even when
            // initialization failed.
            record = audioRecord
            check(audioRecord.state == AudioRecord.STATE_INITIALIZED)
            // Created unbound and assigned before the bind so the finally block closes it even when
            // the bind to an ephemeral port on the address LegacyBindAddress.any picks fails.
            val sourceSocket = DatagramSocket(null)
            socket = sourceSocket
            sourceSocket.bind(InetSocketAddress(LegacyBindAddress.any(config.host), 0))
            // One counters instance per run, shared by every packet sealed below.
            val counters = MicrophoneCounters()
            val frame = ByteArray(config.frameBytes)
            audioRecord.startRecording()
            check(audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING)
            log("PCM 麦克风上行已启动；AudioRecord状态=RECORDING；Android录音权限可实际使用")
            while (!stopped.get()) {
                // Fills exactly one frame: partial reads add to offset, zero reads yield and
                // retry, and a negative code throws.
                var offset = 0
                while (!stopped.get() && offset < frame.size) {
                    val read = audioRecord.read(frame, offset, frame.size - offset)
                    if (read < 0) {
                        if (!stopped.get()) log("麦克风读取失败：AudioRecord代码=$read")
                        throw IOException("AudioRecord read failed")
                    }
                    if (read == 0) {
                        diagnostics.microphoneZeroReads.incrementAndGet()
                        Thread.yield()
                        continue
                    }
                    diagnostics.microphoneReadBytes.addAndGet(read.toLong())
                    offset += read
                }
                // A frame cut short by stopping is dropped rather than sent partially.
                if (stopped.get()) break
                val nonZero = frame.any { it != 0.toByte() }
                if (nonZero) diagnostics.microphoneNonZeroFrames.incrementAndGet()
                // The encoder may return several payloads for one frame, while the PCM path always
                // yields exactly one.
                val packets =
                    encoder?.encode(frame) ?: listOf(MicrophonePacketizer.toWirePcm(frame))
                packets.forEach { wirePayload ->
                    val packet = MicrophonePacketizer.sealPacket(
                        key = config.key,
                        payloadType = config.payloadType,
                        counters = counters,
                        audio = wirePayload,
                        samplesPerPacket = config.samplesPerPacket,
                    )
                    sourceSocket.send(
                        DatagramPacket(packet, packet.size, config.host, config.port)
                    )
                    // Counts on the shared diagnostics object, so the log fires only for the first
                    // packet that object ever records.
                    if (diagnostics.microphoneSentPackets.incrementAndGet() == 1L) {
                        log(
                            "麦克风首个PCM上行包已发送；非零帧=" +
                                "${diagnostics.microphoneNonZeroFrames.get()}" +
                                "（非零不等于语音已识别；无录音保存）"
                        )
                    }
                }
            }
        } catch (exception: Exception) {
            // Only the exception class name is logged.
            if (!stopped.get()) log("麦克风失败：${exception.javaClass.simpleName}")
        } finally {
            encoder?.close()
            log(
                "麦克风上行结束：读取字节=${diagnostics.microphoneReadBytes.get()}；" +
                    "非零帧=${diagnostics.microphoneNonZeroFrames.get()}；" +
                    "发送包=${diagnostics.microphoneSentPackets.get()}"
            )
            // Failures from stop and release are swallowed so the socket is still closed.
            try {
                record?.stop()
            } catch (_: Exception) {
            }
            try {
                record?.release()
            } catch (_: Exception) {
            }
            record = null
            socket?.close()
            socket = null
        }
    }

}
