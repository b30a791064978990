/*
 * Callback surface for immersive voice command requests. Every event except onServiceNotAvailable
 * and onAudioDurationTrackerFinished comes in two overloads, one bare and one ending in requestId,
 * so a listener can match mic levels, transcriptions and responses to the request that produced
 * them. In the tests a voice request runs onRequestCreated, onStartListening, then a mic level, a
 * partial transcription and a partial response per word, onStoppedListening, onFullTranscription,
 * onResponse and onRequestCompleted. A text request skips the listening and mic events.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

/**
 * Events of the Immersive Voice Commands service, passed on by {@link IVCSDK}. Each overload with a
 * requestId is used from client major version 57 on, when the service gives the id.
 */
public interface IVCEventsListener {
  void onError(String error, String errorMessage, String errorBody);

  void onError(String error, String errorMessage, String errorBody, String requestId);

  void onServiceNotAvailable(String error, String reason);

  void onRequestCreated();

  void onRequestCreated(String requestId);

  void onFullTranscription(String transcription);

  void onFullTranscription(String transcription, String requestId);

  void onPartialTranscription(String transcription);

  void onPartialTranscription(String transcription, String requestId);

  void onPartialResponse(String responseJson);

  void onPartialResponse(String responseJson, String requestId);

  void onResponse(String responseJson);

  void onResponse(String responseJson, String requestId);

  void onMicLevelChanged(float level);

  void onMicLevelChanged(float level, String requestId);

  void onStartListening();

  void onStartListening(String requestId);

  /**
   * The tests see reason 0 when the client deactivates a voice request.
   */
  void onStoppedListening(int reason);

  void onStoppedListening(int reason, String requestId);

  void onRequestCompleted();

  void onRequestCompleted(String requestId);

  void onMinimumWakeThresholdHit();

  void onMinimumWakeThresholdHit(String requestId);

  void onMicDataSent();

  void onMicDataSent(String requestId);

  void onAborted();

  void onAborted(String requestId);

  void onAudioDurationTrackerFinished(long finishTimestamp, double duration);
}
