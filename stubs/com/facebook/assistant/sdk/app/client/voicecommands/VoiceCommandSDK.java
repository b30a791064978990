/*
 * Stand-in for the platform's voice-command client SDK, which no registry serves: only what this
 * project calls. It logs what it is given and does nothing more. The real SDK comes with the
 * platform app on a headset.
 */
package com.facebook.assistant.sdk.app.client.voicecommands;

import android.app.Activity;
import android.util.Log;

import com.facebook.assistant.sdk.app.client.core.DeviceType;

public class VoiceCommandSDK {
  private static final String TAG = "VoiceCommandSDK";

  public VoiceCommandSDK(Activity activity) {
    Log.i(TAG, "created for " + activity);
  }

  public VoiceCommandSDK() {
    Log.i(TAG, "created");
  }

  public void activate(String appId, boolean inDevelopment, DeviceType deviceType) {
    Log.i(TAG, "activate " + appId + " inDevelopment=" + inDevelopment + " " + deviceType);
  }

  public void shutdown() {
    Log.i(TAG, "shutdown");
  }
}
