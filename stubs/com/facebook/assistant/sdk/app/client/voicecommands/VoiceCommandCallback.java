/*
 * Stand-in for the platform's voice-command client SDK, which no registry serves: only what this
 * project calls. The real SDK comes with the platform app on a headset.
 */
package com.facebook.assistant.sdk.app.client.voicecommands;

import android.os.Bundle;

/** Receives a matched voice command, with its slot values. */
public abstract class VoiceCommandCallback {
  public abstract void onCallback(
      String voiceCommandId,
      byte[] intentStructure,
      Bundle slotValues,
      String transcription,
      String interactionId,
      String phraseMatched);
}
