/*
 * Adapts VoiceCommandCallback to a UnityVoiceCommandListener by turning the slot-value Bundle into
 * a JSON string and forwarding the other arguments unchanged.
 */
package com.lorletix.assistant.api.unity.voicecommand;

import android.os.Bundle;
import android.util.Log;

import com.facebook.assistant.sdk.app.client.voicecommands.VoiceCommandCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityVoiceCommandListenerBinding extends VoiceCommandCallback {
  private static final String TAG = "Assistant:UVCBinding";

  private final UnityVoiceCommandListener mVoiceCommandListener;

  public UnityVoiceCommandListenerBinding(UnityVoiceCommandListener voiceCommandListener) {
    mVoiceCommandListener = voiceCommandListener;
  }

  @Override
  public void onCallback(
      String voiceCommandId,
      byte[] intentStructure,
      Bundle slotValues,
      String transcription,
      String interactionId,
      String phraseMatched) {

    String slotValuesExtraJson = null;

    try {
      JSONObject slotValuesExtra = new JSONObject();
      // Values are read with getString, so a non-string entry yields null, and putting null into a
      // JSONObject drops the key. For example, a bundle holding color="red" encodes as
      // {"color":"red"}.
      for (String key : slotValues.keySet()) {
        slotValuesExtra.put(key, slotValues.getString(key));
      }

      slotValuesExtraJson = slotValuesExtra.toString();
    } catch (JSONException e) {
      // If encoding fails, the listener still runs and receives null in place of the JSON.
      Log.e(TAG, "Could not encode slot values into json.", e);
    }

    mVoiceCommandListener.onCallback(
        voiceCommandId,
        intentStructure,
        slotValuesExtraJson,
        transcription,
        interactionId,
        phraseMatched);
  }
}
