package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.os.Bundle;

/**
 * WitRuntimeConfiguration contains the configuration necessary for communicating with Wit.
 */
public class WitRuntimeConfiguration {
  /**
   * toBundle and fromBundle share these keys, and the bridge and platform read the same format.
   * Renaming a key breaks the round trip with the other side, and a new field needs an entry in
   * both methods.
   */
  public static final String BUNDLE_WIT_CONFIG = "witConfiguration";
  public static final String BUNDLE_MIN_KEEPALIVE_VOLUME = "minKeepAliveVolume";
  public static final String BUNDLE_MIN_KEEPALIVE_TIME = "minKeepAliveTimeInSeconds";
  public static final String BUNDLE_MIN_TRANSCRIPTION_KEEPALIVE_TIME =
      "minTranscriptionKeepAliveTimeInSeconds";
  public static final String BUNDLE_MAX_RECORDING_TIME = "maxRecordingTime";
  public static final String BUNDLE_SOUND_WAKE_THRESHOLD = "soundWakeThreshold";
  public static final String BUNDLE_MIC_BUFFER_LENGTH = "micBufferLengthInSeconds";
  public static final String BUNDLE_PREFERRED_ACTIVATION_OFFSET = "preferredActivationOffset";
  public static final String BUNDLE_SAMPLE_LENGTH_MS = "sampleLengthInMs";
  public static final String BUNDLE_MAX_CONCURRENT_REQUESTS = "maxConcurrentRequests";
  public static final String BUNDLE_ALWAYS_RECORD = "alwaysRecord";
  public static final String BUNDLE_SEND_AUDIO_TO_WIT = "sendAudioToWit";
  /**
   * IVCSDK checks this field for "wit-unity" to decide whether partial responses are delivered.
   */
  public static final String BUNDLE_CLIENT_NAME = "clientName";
  public static final String BUNDLE_SERVER_VERSION = "serverVersion";
  public static final String BUNDLE_SERVER_HOST = "serverHost";

  // ---------------------------------------------------------------------------------------------
  // Fields

  public WitConfiguration witConfiguration = new WitConfiguration();

  /**
   * The minimum sound volume threshold to cancel the keepalive
   */
  public float minKeepAliveVolume = 0.0005f;

  /**
   * Number of seconds to wait after sound ends before stopping recording
   */
  public float minKeepAliveTimeInSeconds = 2.0f;

  /**
   * Number of seconds to wait after finished speaking before requesting stop based on preliminary
   * results
   */
  public float minTranscriptionKeepAliveTimeInSeconds = 1.0f;

  /**
   * Maximum recording time in seconds.
   */
  public float maxRecordingTime = 20.0f;

  /**
   * The minimum sound volume threshold to wake up and begin processing a Wit activation
   */
  public float soundWakeThreshold = 0.0005f;

  /**
   * Sample length in milliseconds. Generally speaking it should be smaller than the mic buffer
   * length.
   */
  public int sampleLengthInMs = 10;

  /**
   * The length of the mic buffer in seconds.
   */
  public float micBufferLengthInSeconds = 1.0f;

  /**
   * Max concurrent Requests.
   */
  public int maxConcurrentRequests = 5;

  /**
   * Whether audio is sent to Wit. Defaults to true.
   */
  public boolean sendAudioToWit = true;

  public float preferredActivationOffset = -0.5f;

  /**
   * A string that each client should set identifying themselves. This is used to switch logic
   * based on who the client is.
   */
  public String clientName = "";

  /**
   * The version of the server that requests will be sent to.
   */
  public String serverVersion = "";

  /**
   * The server host that requests will be sent to.
   */
  public String serverHost = "";

  /**
   * Whether to always record.
   */
  public boolean alwaysRecord = false;

  // ---------------------------------------------------------------------------------------------
  // Public API

  /**
   * WitRuntimeConfiguration defines parameters that override defaults to customize interactions with
   * backend Wit.ai servers.
   */
  public WitRuntimeConfiguration() {}

  /**
   * Transforms this set of parameters into a Bundle that the bridge and platform can use to update
   * themselves.
   *
   * @return A Bundle object containing the fields of WitRuntimeConfiguration that are used by the bridge and
   *         platform.
   * @see WitRuntimeConfiguration#fromBundle for how the bundle is using internally
   */
  public Bundle toBundle() {
    // A new Bundle is built on each call, with the Wit settings nested under their own key rather
    // than flattened.
    Bundle bundle = new Bundle();
    bundle.putBundle(BUNDLE_WIT_CONFIG, witConfiguration.toBundle());
    bundle.putFloat(BUNDLE_MIN_KEEPALIVE_VOLUME, minKeepAliveVolume);
    bundle.putFloat(BUNDLE_MIN_KEEPALIVE_TIME, minKeepAliveTimeInSeconds);
    bundle.putFloat(BUNDLE_MIN_TRANSCRIPTION_KEEPALIVE_TIME, minTranscriptionKeepAliveTimeInSeconds);
    bundle.putFloat(BUNDLE_MAX_RECORDING_TIME, maxRecordingTime);
    bundle.putFloat(BUNDLE_SOUND_WAKE_THRESHOLD, soundWakeThreshold);
    bundle.putFloat(BUNDLE_MIC_BUFFER_LENGTH, micBufferLengthInSeconds);
    bundle.putFloat(BUNDLE_PREFERRED_ACTIVATION_OFFSET, preferredActivationOffset);
    // sampleLengthInMs is in milliseconds while micBufferLengthInSeconds is in seconds. The
    // defaults of 10 ms and 1.0 s make the buffer 100 sample lengths long.
    bundle.putInt(BUNDLE_SAMPLE_LENGTH_MS, sampleLengthInMs);
    bundle.putInt(BUNDLE_MAX_CONCURRENT_REQUESTS, maxConcurrentRequests);
    bundle.putBoolean(BUNDLE_SEND_AUDIO_TO_WIT, sendAudioToWit);

    bundle.putBoolean(BUNDLE_ALWAYS_RECORD, alwaysRecord);
    bundle.putString(BUNDLE_CLIENT_NAME, clientName);
    bundle.putString(BUNDLE_SERVER_VERSION, serverVersion);
    bundle.putString(BUNDLE_SERVER_HOST, serverHost);
    return bundle;
  }

  /**
   * A convenience method that reads the structured data from a Bundle to fill the properties of
   * WitRuntimeConfiguration.
   *
   * @param bundle a Bundle object containing the fields of WitRuntimeConfiguration that are used by
   *        the bridge and platform.
   * @return this configuration, updated with the values found in the bundle.
   * @see WitRuntimeConfiguration#toBundle for how the data is added to the Bundle
   */
  public WitRuntimeConfiguration fromBundle(Bundle bundle) {
    // Updates this object in place and returns it. A null bundle changes nothing.
    if (bundle == null) {
      return this;
    }

    if (bundle.containsKey(BUNDLE_WIT_CONFIG)) {
      Bundle witBundle = bundle.getBundle(BUNDLE_WIT_CONFIG);
      // A present but null nested bundle is still passed on as an empty Bundle. An absent key
      // leaves witConfiguration untouched.
      if (witBundle == null) {
        witBundle = new Bundle();
      }
      witConfiguration.fromBundle(witBundle);
    }
    // Each read falls back to the current value. Absent keys and values of the wrong type keep
    // what the object already holds. For strings, a stored null also keeps the current value.
    minKeepAliveVolume = bundle.getFloat(BUNDLE_MIN_KEEPALIVE_VOLUME, minKeepAliveVolume);
    minKeepAliveTimeInSeconds = bundle.getFloat(BUNDLE_MIN_KEEPALIVE_TIME, minKeepAliveTimeInSeconds);
    minTranscriptionKeepAliveTimeInSeconds =
        bundle.getFloat(BUNDLE_MIN_TRANSCRIPTION_KEEPALIVE_TIME, minTranscriptionKeepAliveTimeInSeconds);
    maxRecordingTime = bundle.getFloat(BUNDLE_MAX_RECORDING_TIME, maxRecordingTime);
    soundWakeThreshold = bundle.getFloat(BUNDLE_SOUND_WAKE_THRESHOLD, soundWakeThreshold);
    micBufferLengthInSeconds = bundle.getFloat(BUNDLE_MIC_BUFFER_LENGTH, micBufferLengthInSeconds);
    preferredActivationOffset =
        bundle.getFloat(BUNDLE_PREFERRED_ACTIVATION_OFFSET, preferredActivationOffset);
    sampleLengthInMs = bundle.getInt(BUNDLE_SAMPLE_LENGTH_MS, sampleLengthInMs);
    maxConcurrentRequests = bundle.getInt(BUNDLE_MAX_CONCURRENT_REQUESTS, maxConcurrentRequests);
    sendAudioToWit = bundle.getBoolean(BUNDLE_SEND_AUDIO_TO_WIT, sendAudioToWit);

    alwaysRecord = bundle.getBoolean(BUNDLE_ALWAYS_RECORD, alwaysRecord);
    clientName = bundle.getString(BUNDLE_CLIENT_NAME, clientName);
    serverVersion = bundle.getString(BUNDLE_SERVER_VERSION, serverVersion);
    serverHost = bundle.getString(BUNDLE_SERVER_HOST, serverHost);
    return this;
  }
}
