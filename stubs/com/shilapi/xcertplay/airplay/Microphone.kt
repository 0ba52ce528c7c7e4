/*
 * Stands in for the com.shilapi.xcertplay.airplay library, which no registry serves: only the
 * members that LegacyMicrophone uses.
 */
package com.shilapi.xcertplay.airplay

import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

enum class AudioCodecKind { PCM, OPUS }

class MicrophoneConfig(
    val codec: AudioCodecKind,
    val sampleRate: Int,
    val channels: Int,
    val frameBytes: Int,
    val bitrate: Int,
    val audioType: String,
    val host: InetAddress,
    val port: Int,
    val key: ByteArray,
    val payloadType: Int,
    val samplesPerPacket: Int,
)

/** The per-run state of one uplink. */
class MicrophoneCounters {
    var sequence = 0
    var timestamp = 0
    val ssrc = SecureRandom().nextInt()
    var nonce = 0L
}

object MicrophonePacketizer {
    /** Android's little-endian 16-bit samples in network byte order. */
    fun toWirePcm(frame: ByteArray) = ByteArray(frame.size).also {
        for (i in 0 until frame.size - 1 step 2) {
            it[i] = frame[i + 1]
            it[i + 1] = frame[i]
        }
    }

    /** An RTP header, the audio sealed with ChaCha20-Poly1305, then the 8 nonce bytes. */
    fun sealPacket(
        key: ByteArray,
        payloadType: Int,
        counters: MicrophoneCounters,
        audio: ByteArray,
        samplesPerPacket: Int,
    ): ByteArray {
        val header = ByteBuffer.allocate(12).put(0x80.toByte()).put(payloadType.toByte())
            .putShort(counters.sequence.toShort()).putInt(counters.timestamp)
            .putInt(counters.ssrc).array()
        val nonce = ByteBuffer.allocate(8).putLong(counters.nonce).array()
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "ChaCha20"),
            IvParameterSpec(ByteArray(4) + nonce),
        )
        cipher.updateAAD(header)
        val sealed = cipher.doFinal(audio)
        counters.sequence = (counters.sequence + 1) and 0xFFFF
        counters.timestamp += samplesPerPacket
        counters.nonce++
        return header + sealed + nonce
    }
}
