package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class for interacting with a system service from Voice SDK.
 */
public class IVCSDK {
  /**
   * Class name of the system service used to set up the connection.
   */
  private static final String SERVICE_IVC =
      "com.lorletix.assistant.service.voicesdk.immersivevoicecommands.IVCService";

  /** Log tag. */
  private static final String TAG = "VoiceSDK:IVCSDK";

  /**
   * Waiting timeout in milliseconds.
   */
  private static final int WAITING_TIMEOUT_MS = 8000;

  /**
   * Indicates whether the service is supported or not.
   */
  private boolean mIsSupported = true;

  /** The context provided by the constructor. */
  private Context mContext;

  /** The ClientSDKVersion that was provided by the constructor. */
  private String mClientSDKVersion = "";

  /**
   * Configuration for Wit
   */
  private WitRuntimeConfiguration mConfig;

  /**
   * Listener used for events relating to this connection.
   */
  private IVCEventsListener mListener;

  /**
   * The connection to the system service that sends and receives messages to and from it.
   */
  private final VoiceSDKConnection mVoiceSDKConnection;

  /**
   * Whether the connection is actively bound to the protected service.
   */
  private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);

  /**
   * Whether the microphone has started listening.
   */
  private boolean mIsMicActive;

  /**
   * The interface used to fulfill the metadata request for the Core Bridge state.
   */
  private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider =
      new IVoiceSDKMetadataProvider() {
        @Override
        public String getCoreBridgeSDKVersion() {
          return "platformVoiceCommands_v0.0.1";
        }

        @Override
        public String getClientSDKVersion() {
          return mClientSDKVersion;
        }
      };

  private int mCurrentState;

  private boolean shouldSendPartialResponses = false;

  /**
   * clientSDKVersion should have the form "major.minor..." because the version checks parse the
   * part before the first dot.
   */
  public IVCSDK(Context context, String clientSDKVersion) {
    mContext = context;
    mClientSDKVersion = clientSDKVersion;
    mVoiceSDKConnection =
        new VoiceSDKConnection(context, SERVICE_IVC, mIVoiceSDKMetadataProvider) {
          @Override
          public void onHandleMessage(Message msg) {
            IVCSDK.this.onHandleMessage(msg);
          }
        };
  }

  /**
   * Handle messages that are received from the system service and pass them to the listener or
   * handle them as necessary.
   *
   * @param msg The message to handle. This is received from the system service.
   */
  private void onHandleMessage(Message msg) {
    // With no listener the whole message is dropped, including the state (1018) and mic (1012)
    // updates, so isActive, isRequestActive and isMicActive only change once a listener is set.
    if (mListener == null) {
      Log.w(TAG, "No listener added to receive responses from system service.");
      return;
    }

    // A missing requestId reads as an empty string, which makes every event fall back to the
    // listener overload without an id.
    String requestId = msg.getData().getString("requestId", "");

    /*
     * The request id is passed to the listener only when the service provided one and the client
     * major version is at least 57.
     */
    boolean newEventsSupported = !requestId.isEmpty() && clientVersionIsAtLeast(57);

    // Codes not listed here are ignored. The state (1018), access denied (2) and duration (1019)
    // events never pass a request id.
    switch (msg.what) {
      case 1:
        String error = msg.getData().getString("error", "");
        String errorMessage = msg.getData().getString("errorMessage", "");
        String errorBody = msg.getData().getString("json", "");
        if (newEventsSupported) {
          mListener.onError(error, errorMessage, errorBody, requestId);
        } else {
          mListener.onError(error, errorMessage, errorBody);
        }
        Log.e(TAG, "Platform returned an error: " + error + " - " + errorMessage + "\n" + errorBody);
        break;
      case 1018:
        // Stored as received, or IDLE when absent. isActive and isRequestActive rely on the
        // IVCState constants being ordered IDLE < ACTIVE_WAITING_FOR_SPEECH < LISTENING <
        // PROCESSING.
        mCurrentState = msg.getData().getInt("state", IVCState.IDLE);
        break;
      case 2:
        String accessDeniedError = msg.getData().getString("error", "ServiceAccessDenied");
        String accessDeniedReason = msg.getData().getString("errorMessage", "Unknown Reason");
        mListener.onServiceNotAvailable(accessDeniedError, accessDeniedReason);
        break;
      case 1011:
        if (newEventsSupported) {
          mListener.onRequestCreated(requestId);
        } else {
          mListener.onRequestCreated();
        }
        break;
      case 1017:
        String full = msg.getData().getString("text", "");
        if (newEventsSupported) {
          mListener.onFullTranscription(full, requestId);
        } else {
          mListener.onFullTranscription(full);
        }
        break;
      case 1016:
        String partial = msg.getData().getString("text", "");
        if (newEventsSupported) {
          mListener.onPartialTranscription(partial, requestId);
        } else {
          mListener.onPartialTranscription(partial);
        }
        break;
      case 1007:
        // The flag starts false, so partial responses are dropped until setRuntimeConfig enables
        // them.
        if (shouldSendPartialResponses) {
          String partialResponse = msg.getData().getString("json", "{}");
          if (newEventsSupported) {
            mListener.onPartialResponse(partialResponse, requestId);
          } else {
            mListener.onPartialResponse(partialResponse);
          }
        }
        break;
      case 1008:
        String witResponse = msg.getData().getString("json", "{}");
        if (newEventsSupported) {
          mListener.onResponse(witResponse, requestId);
        } else {
          mListener.onResponse(witResponse);
        }
        break;
      case 1010:
        // A missing level reads as 0.0f.
        float level = msg.getData().getFloat("level");
        if (newEventsSupported) {
          mListener.onMicLevelChanged(level, requestId);
        } else {
          mListener.onMicLevelChanged(level);
        }
        break;
      case 1012:
        mIsMicActive = true;
        if (newEventsSupported) {
          mListener.onStartListening(requestId);
        } else {
          mListener.onStartListening();
        }
        break;
      case 1013:
        mIsMicActive = false;
        int stoppedReason = msg.getData().getInt("stopReason", 0);
        if (newEventsSupported) {
          mListener.onStoppedListening(stoppedReason, requestId);
        } else {
          mListener.onStoppedListening(stoppedReason);
        }
        break;
      case 1009:
        mIsMicActive = false;
        if (newEventsSupported) {
          mListener.onRequestCompleted(requestId);
        } else {
          mListener.onRequestCompleted();
        }
        break;
      case 1015:
        if (newEventsSupported) {
          mListener.onMinimumWakeThresholdHit(requestId);
        } else {
          mListener.onMinimumWakeThresholdHit();
        }
        break;
      case 1014:
        if (newEventsSupported) {
          mListener.onMicDataSent(requestId);
        } else {
          mListener.onMicDataSent();
        }
        break;
      case 1006:
        mIsMicActive = false;
        if (newEventsSupported) {
          mListener.onAborted(requestId);
        } else {
          mListener.onAborted();
        }
        break;
      case 1019:
        // Missing values read as 0.
        long finishTimestamp = msg.getData().getLong("finishTimestamp", 0);
        final double duration = msg.getData().getDouble("duration", 0);
        mListener.onAudioDurationTrackerFinished(finishTimestamp, duration);
        break;
    }
  }

  /**
   * Manually connect to the VoiceSDK service.
   *
   * @return True if the service is attempting to connect. False if the context is null and the
   *         connection was unable to be established.
   */
  public boolean connect() {
    // Returns true whenever a context exists, even if binding then fails; a SecurityException is
    // reported only through isSupported and the listener.
    if (mContext != null) {
      connect(mContext);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Binds to the system service using the given context.
   *
   * @param context The context used to open the connection to the system service.
   */
  public void connect(Context context) {
    try {
      mVoiceSDKConnection.bind(context);
      // Set only after bind returns without throwing, so shutdown never unbinds a failed binding.
      mIsBoundToService.set(true);
    } catch (SecurityException e) {
      // Nothing in this class sets mIsSupported back to true. The listener hears of the failure
      // only if it was set before connect.
      mIsSupported = false;
      if (mListener != null) {
        mListener.onServiceNotAvailable("SecurityException", e.getMessage());
      }
    }
  }

  /**
   * Unbinds from the system service if bound.
   */
  public void shutdown() {
    // Repeated calls, or calls without a successful connect, do nothing.
    if (mIsBoundToService.get()) {
      mVoiceSDKConnection.unbind();
      mIsBoundToService.set(false);
    }
  }

  /**
   * Sets the listener that receives events from the system service.
   *
   * @param listener The listener to notify.
   */
  public void setListener(IVCEventsListener listener) {
    mListener = listener;
  }

  /**
   * A convenience for determining if the client is in any state other than idle.
   *
   * @return True if the current state is not idle. False if idle.
   */
  public boolean isActive() {
    return mCurrentState > IVCState.IDLE;
  }

  /**
   * A convenience for determining if a Voice SDK request is actively being processed.
   *
   * @return True if the SDK is in the processing state. False if not.
   */
  public boolean isRequestActive() {
    return mCurrentState >= IVCState.PROCESSING;
  }

  /**
   * A convenience method for determining if the microphone is active.
   *
   * @return True if the microphone is active; False if not.
   */
  public boolean isMicActive() {
    return mIsMicActive;
  }

  public boolean isSupported() {
    return mIsSupported;
  }

  /**
   * Sets a WitRuntimeConfiguration object that is attached to every request sent to the system
   * service.
   *
   * @param config A WitRuntimeConfiguration object that contains a set of variables used within the
   *        platform to define the Wit lifecycle.
   */
  public void setRuntimeConfig(WitRuntimeConfiguration config) {
    Log.d(TAG, "Runtime configuration has been set.");
    mConfig = config;
    // Unity clients only receive partial responses from major version 44 on.
    if (config.clientName.equals("wit-unity")) {
      // Decided once, from the version given to the constructor: "44.0" enables partial responses,
      // "43.9" does not.
      shouldSendPartialResponses = clientVersionIsAtLeast(44);
    } else {
      shouldSendPartialResponses = true;
    }
  }

  /**
   * Check if the major version of mClientSDKVersion is at least a given major version.
   *
   * @return True if the major version in the mClientSDKVersion is greater than or equal to the
   *     minVersion, false otherwise.
   */
  private boolean clientVersionIsAtLeast(int minVersion) {
    boolean response = false;
    try {
      // The major version is the text before the first dot: "57.2.1" gives 57. With no dot,
      // substring(0, -1) throws, and non-numeric text fails parseInt; both return false, as an
      // empty version does.
      String major = mClientSDKVersion.substring(0, mClientSDKVersion.indexOf('.'));
      response = Integer.parseInt(major) >= minVersion;
    } catch (IndexOutOfBoundsException e) {
      Log.w(TAG, "Invalid clientSDKVersion format.", e);
    } catch (NumberFormatException e) {
      Log.w(TAG, "Invalid clientSDKVersion format.", e);
    }
    return response;
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers - Client Request API

  /**
   * Helper function to send requests, will only attach the WitRuntimeConfiguration config bundle
   *
   * @param what Request type
   */
  private void send(int what) {
    send(what, null);
  }

  /**
   * Helper function to send requests, will also attach the WitRuntimeConfiguration config bundle
   * along any other data that is needed
   *
   * @param what Request type
   * @param dataAssigner Function to add additional data to the Bundle that will be sent
   */
  private void send(int what, VoiceSDKConnection.ISending dataAssigner) {
    mVoiceSDKConnection.send(what, (data) -> {
      // The config is turned into a Bundle on every send, so setRuntimeConfig must be called
      // before any request, and later edits to that same object show up in later requests.
      data.putBundle("config", mConfig.toBundle());
      if (dataAssigner != null) {
        dataAssigner.onSend(data);
      }
    });
  }

  /**
   * Start the Voice SDK client and initiate a Request.
   */
  public void activate() {
    send(1001);
  }

  /**
   * Start the Voice SDK client and initiate a Request with additional options.
   *
   * @param requestOptionsJson a JSON object with custom start options.
   */
  public void activate(String requestOptionsJson) {
    send(1001, (data) -> {
      data.putString("options", requestOptionsJson);
    });
  }

  /**
   * Start the Voice SDK Client and initiate a Request immediately.
   */
  public void activateImmediately() {
    send(1001, (data) -> {
      data.putBoolean("immediately", true);
    });
  }

  /**
   * Start the Voice SDK Client and initiate a Request immediately, with additional options
   *
   * @param requestOptionsJson a JSON object with custom start options.
   */
  public void activateImmediately(String requestOptionsJson) {
    send(1001, (data) -> {
      data.putString("options", requestOptionsJson);
      data.putBoolean("immediately", true);
    });
  }

  /**
   * Start the Voice SDK Client and initiate a Request based on provided text.
   *
   * @param text The text to send with the request.
   * @param requestOptionsJson a JSON object with custom start options.
   */
  public void activate(String text, String requestOptionsJson) {
    // Text requests use code 1003, while voice activations use 1001.
    send(1003, (data) -> {
      data.putString("text", text);
      data.putString("options", requestOptionsJson);
    });
  }

  /**
   * Stop the recording of the Voice SDK Request.
   */
  public void deactivate() {
    send(1002);
  }

  /**
   * Deactivates the IVC and aborts the current request.
   */
  public void deactivateAndAbortRequest() {
    send(1002, (data) -> {
      data.putBoolean("abort", true);
    });
  }

  /**
   * Stop the recording of a specific Voice SDK Request.
   *
   * @param requestId The id of the request that should be stopped.
   */
  public void deactivate(String requestId) {
    // All deactivate variants send 1002. Only the "abort" and "requestId" keys tell them apart.
    send(1002, (data) -> {
      data.putString("requestId", requestId);
    });
  }

  /**
   * Deactivates the IVC and aborts a specific request.
   *
   * @param requestId The id of the request that should be aborted.
   */
  public void deactivateAndAbortRequest(String requestId) {
    send(1002, (data) -> {
      data.putBoolean("abort", true);
      data.putString("requestId", requestId);
    });
  }
}
