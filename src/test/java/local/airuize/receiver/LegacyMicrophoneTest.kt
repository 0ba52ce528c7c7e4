/*
 * The microphone uplink as the self test builds it, fed through ShadowAudioRecord at the pace of
 * 16 kHz mono, with a loopback UDP socket opening what arrives.
 */
package local.airuize.receiver

import android.media.AudioRecord
import com.shilapi.xcertplay.airplay.AudioCodecKind
import com.shilapi.xcertplay.airplay.MicrophoneConfig
import io.github.jaredmdobson.concentus.OpusDecoder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource

/**
 * Each test starts a LegacyMicrophone that sends to a receiver socket bound to loopback, reads the
 * packets back and checks them; the socket is closed after each test.
 */
@RunWith(RobolectricTestRunner::class)
class LegacyMicrophoneTest {
  private val loopback = InetAddress.getLoopbackAddress()
  /**
   * The timeout makes receive throw after 5 s instead of hanging when nothing arrives.
   */
  private val receiver = DatagramSocket(0, loopback).apply { soTimeout = 5000 }
  /**
   * A fixed key lets receive open what the uplink sealed.
   */
  private val key = ByteArray(32) { it.toByte() }
  private val lines = CopyOnWriteArrayList<String>()
  private val diagnostics = MediaDiagnostics()
  private var recorder: AudioRecord? = null

  @After
  fun closeReceiver() = receiver.close()

  private fun start(
    codec: AudioCodecKind,
    frameBytes: Int = 640,
    read: (ByteArray, Int, Int) -> Int
  ): LegacyMicrophone {
    // The provider keeps the AudioRecord for later state checks and routes every read to the
    // test's function.
    ShadowAudioRecord.setSourceProvider { record ->
      recorder = record
      object : AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) =
          read(data, offset, size)
      }
    }
    return LegacyMicrophone(
      MicrophoneConfig(codec, 16000, 1, frameBytes, 24000, "default", loopback, receiver.localPort, key, 96, 320),
      { lines.add(it) },
      diagnostics
    )
  }

  /** Reads of the first [total] samples at the pace of 16 kHz mono, then of none. */
  private fun paced(
    total: Int = Int.MAX_VALUE,
    sample: (Int) -> Byte
  ): (ByteArray, Int, Int) -> Int {
    var fed = 0
    return { data, offset, size ->
      Thread.sleep(size / 32L)
      val count = minOf(size, total - fed)
      for (i in offset until offset + count) data[i] = sample(fed++)
      count
    }
  }

  /** The next packet's RTP header, and its audio opened with the key. */
  private fun receive(): Pair<ByteBuffer, ByteArray> {
    val packet = DatagramPacket(ByteArray(2048), 2048).also(receiver::receive)
    val bytes = packet.data.copyOf(packet.length)
    // The nonce is four zero bytes followed by the packet's last 8 bytes. The 12-byte header is
    // the AAD, and the sealed part runs from byte 12 to eight bytes before the end, which includes
    // the 16-byte tag.
    val nonce = ByteArray(4) + bytes.copyOfRange(bytes.size - 8, bytes.size)
    val cipher = Cipher.getInstance("ChaCha20-Poly1305")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
    cipher.updateAAD(bytes, 0, 12)
    return ByteBuffer.wrap(bytes) to cipher.doFinal(bytes, 12, bytes.size - 20)
  }

  private fun awaitEnd() {
    // This waits at most 500 × 10 ms, or 5 s, for a line starting with 麦克风上行结束.
    repeat(500) { if (lines.none { it.startsWith("麦克风上行结束") }) Thread.sleep(10) }
  }

  @Test
  fun pcmPacketsOpenToTheFedSamplesInNetworkOrder() {
    val microphone = start(AudioCodecKind.PCM, read = paced { it.toByte() })
    val (first, audio) = receive()
    val (second, _) = receive()
    microphone.close()
    // The fed bytes are 0, 1, 2, …, and the swap to network order puts i xor 1 at position i, so
    // 0, 1 arrives as 1, 0.
    assertArrayEquals(ByteArray(640) { (it xor 1).toByte() }, audio)
    // 0x80 is the first header byte and 0x60 is payload type 96.
    assertEquals(0x8060, first.getShort(0).toInt() and 0xFFFF)
    assertEquals(first.getShort(2) + 1, second.getShort(2).toInt())
    assertEquals(first.getInt(4) + 320, second.getInt(4))
    awaitEnd()
    assertTrue(lines.last().endsWith("发送包=${diagnostics.microphoneSentPackets}"))
  }

  @Test
  fun opusPayloadsDecodeToWholeFramesAndKeepTheRest() {
    // 4 × 960 = 3840 bytes, which is six whole 640-byte encoder frames, so exactly six payloads
    // arrive and each decodes to 320 samples.
    val microphone = start(AudioCodecKind.OPUS, 960, paced(4 * 960) { (it * 37).toByte() })
    val decoder = OpusDecoder(16000, 1)
    repeat(6) {
      val (_, payload) = receive()
      assertEquals(320, decoder.decode(payload, 0, payload.size, ShortArray(320), 0, 320, false))
    }
    microphone.close()
  }

  @Test
  fun aFailedReadEndsTheThreadAndReleasesTheRecorder() {
    // The read returns ERROR_INVALID_OPERATION (-3). The test checks both failure lines and that
    // the recorder ends up uninitialized.
    start(AudioCodecKind.PCM) { _, _, _ -> AudioRecord.ERROR_INVALID_OPERATION }
    awaitEnd()
    assertTrue(lines.contains("麦克风读取失败：AudioRecord代码=-3"))
    assertTrue(lines.contains("麦克风失败：IOException"))
    assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder!!.state)
  }
}
