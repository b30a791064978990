package com.lorletix.assistant.api.unity.voicecommand;

/**
 * The Unity side's voice command listener, with the slot values as one JSON object.
 */
public interface UnityVoiceCommandListener {
  void onCallback(
      String voiceCommandId,
      byte[] intentStructure,
      String slotValuesJson,
      String transcription,
      String interactionId,
      String phraseMatched);
}
