/*
 * Speaks text aloud through the platform text-to-speech engine in a fixed locale. The engine is
 * created in the constructor and reports readiness to onInit, input hands text to it, and dispose
 * stops and releases it.
 */
package com.ralrivex.library.diglett_extra

import android.content.Context
import android.speech.tts.TextToSpeech

import com.ralrivex.library.diglett.DiglettConfigs

import java.util.Locale

import timber.log.Timber

class DiglettMessageProvider(context: Context, private val locale: Locale) : MessageProvider,
  TextToSpeech.OnInitListener {
  private val tts: TextToSpeech

  init {
    tts = TextToSpeech(context, this)
  }

  override fun onInit(status: Int) {
    if (status == TextToSpeech.SUCCESS) {
      val result = tts.setLanguage(locale)
      if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
        Timber.e("$locale is not support for TTS")
      }
    } else {
      Timber.e("TTS init failed.")
    }
  }

  override fun input(text: String) {
    if (text.isNotEmpty() && DiglettConfigs.enableVoice) {
      // QUEUE_FLUSH drops whatever is still being spoken, so each new message replaces the
      // previous one instead of waiting behind it.
      tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "")
    }
  }

  override fun dispose() {
    tts.stop()
    tts.shutdown()
  }
}
