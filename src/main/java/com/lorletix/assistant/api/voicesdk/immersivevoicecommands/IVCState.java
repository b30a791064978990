package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.util.Log;

public class IVCState {

  /** Log tag. */
  private static final String TAG = "VoiceSDK:IVCState";

  /**
   * The state when no request is in progress.
   */
  public static final int IDLE = 0;

  /**
   * The state when the client is active and waiting for speech.
   */
  public static final int ACTIVE_WAITING_FOR_SPEECH = 1;

  /**
   * The state when the client is listening to the user.
   */
  public static final int LISTENING = 2;

  /**
   * The state when a request is being processed.
   */
  public static final int PROCESSING = 3;

  /**
   * Service states are single bits: 1, 2, 4 and 8.
   */
  private static final int VOICE_SDK_CLIENT_INIT_STATE = 1 << 0;
  private static final int VOICE_SDK_CLIENT_SEND_READY_STATE = 1 << 1;
  private static final int VOICE_SDK_CLIENT_SENDING_STATE = 1 << 2;
  private static final int VOICE_SDK_CLIENT_INIT_SEND_FINISH_STATE = 1 << 3;

  /**
   * Convert from a Voice SDK client state into an IVC state
   *
   * @param stateInService Voice SDK client state
   * @return IVC state
   */
  public static int fromVoiceSDKClientState(int stateInService) {
    // Only exact single-bit values are mapped. A combination such as 3 (INIT | SEND_READY), or any
    // other value, logs a warning and yields IDLE.
    switch (stateInService) {
      case VOICE_SDK_CLIENT_INIT_STATE:
        return IDLE;
      case VOICE_SDK_CLIENT_SEND_READY_STATE:
        return ACTIVE_WAITING_FOR_SPEECH;
      case VOICE_SDK_CLIENT_SENDING_STATE:
        return LISTENING;
      case VOICE_SDK_CLIENT_INIT_SEND_FINISH_STATE:
        return PROCESSING;
      default:
        Log.w(TAG, "Invalid status change " + stateInService);
        return IDLE;
    }
  }
}
