/*
 * Wraps an optional platform speech recognizer. Construction registers a listener that forwards
 * recognized text to onResult and error codes to onError. start() begins one free-form recognition
 * in zh-CN, and destroy() releases the recognizer. With no recognizer, start() throws using the
 * unavailable message, or a default one if that is null, while destroy() does nothing.
 */
package com.melvovan.privatefinance.ui

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

internal class VoiceRecognizer(
    private val recognizer: SpeechRecognizer?,
    private val unavailable: String?,
    private val onResult: (String) -> Unit,
    private val onError: (Int) -> Unit,
) {
    init {
        recognizer?.setRecognitionListener(object : RecognitionListener {
            // Only the first candidate is forwarded; a missing or empty result list triggers no
            // callback.
            override fun onResults(results: Bundle) {
                results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.let(onResult)
            }
            override fun onError(error: Int) = this@VoiceRecognizer.onError(error)
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onPartialResults(partialResults: Bundle?) = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
    }

    fun start() {
        val target = recognizer ?: error(unavailable ?: "设备端语音不可用")
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // With partial results off, text arrives only through the final onResults call.
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
        }
        target.startListening(intent)
    }

    fun destroy() = recognizer?.destroy()
}
