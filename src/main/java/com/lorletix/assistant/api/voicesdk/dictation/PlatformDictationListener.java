/*
 * Callback surface a dictation session reports through: every event except onServiceNotAvailable
 * carries the interactionId of its interaction, so a listener can tell the results of successive
 * interactions apart.
 */
package com.lorletix.assistant.api.voicesdk.dictation;

/**
 * Callbacks of a Platform Dictation session, made by {@link PlatformDictationSDK}.
 */
public interface PlatformDictationListener {
  void onStart(String interactionId);

  void onMicAudioLevel(String interactionId, int micVolume);

  void onPartialTranscription(String interactionId, String transcription);

  void onFinalTranscription(String interactionId, String transcription);

  void onStopped(String interactionId);

  void onError(String interactionId, String errorType, String errorMessage);

  void onServiceNotAvailable(String error, String reason);
}
