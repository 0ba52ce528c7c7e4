/*
 * Counters that the media paths update from their own threads and the report reads.
 */
package local.airuize.receiver

import java.util.concurrent.atomic.AtomicLong

class MediaDiagnostics {
    val microphoneReadBytes = AtomicLong()
    val microphoneZeroReads = AtomicLong()
    val microphoneNonZeroFrames = AtomicLong()
    val microphoneSentPackets = AtomicLong()
}
