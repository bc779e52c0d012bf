/*
 * Maps each feedback kind to a ToneGenerator tone and plays it on the notification stream.
 * loadSounds must run first to create the one shared generator. play reads the field once and
 * returns with a warning when creation never happened or failed.
 */
package com.welvavex.goku.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log

/**
 * Plays the operator's feedback sounds as generated tones.
 */
object Sound {
    private val _TAG = Sound::class.java.simpleName

    /**
     * Each kind of feedback has its own tone and length in milliseconds.
     */
    enum class Feedback(val tone: Int, val durationMs: Int) {
        /**
         * The lengths rise with severity: 150, 300 and 600 ms.
         */
        NewWeight(ToneGenerator.TONE_PROP_BEEP, 150),
        WeightTimeout(ToneGenerator.TONE_PROP_BEEP2, 300),
        Error(ToneGenerator.TONE_PROP_NACK, 600)
    }

    private var _toneGenerator: ToneGenerator? = null

    /**
     * Prepares the tone generator once; later calls do nothing. If no audio output is available,
     * play stays silent.
     */
    @Suppress("UNUSED_PARAMETER")
    fun loadSounds(context: Context) {
        if (_toneGenerator != null)
            return
        try {
            // Creation can fail when no audio output is available. The field then stays null, and
            // a later loadSounds call tries again.
            _toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
        } catch (e: RuntimeException) {
            Log.e(_TAG, "Tone generator unavailable: $e")
        } catch (e: LinkageError) {
            Log.e(_TAG, "Tone generator unavailable: $e")
        }
    }

    /**
     * Starts the tone for feedback, cutting off any tone still playing. Does nothing before
     * loadSounds.
     */
    fun play(feedback: Feedback) {
        val generator = _toneGenerator
        if (generator == null) {
            Log.w(_TAG, "Sounds not loaded, $feedback not played")
            return
        }
        generator.startTone(feedback.tone, feedback.durationMs)
    }
}
