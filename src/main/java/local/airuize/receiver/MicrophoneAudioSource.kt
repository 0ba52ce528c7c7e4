/*
 * Maps the configured audioType to the AudioRecord source that captures it.
 */
package local.airuize.receiver

import android.media.MediaRecorder

internal fun microphoneAudioSource(audioType: String) = when (audioType) {
    "telephony" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
    "speechRecognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
    else -> MediaRecorder.AudioSource.MIC
}
