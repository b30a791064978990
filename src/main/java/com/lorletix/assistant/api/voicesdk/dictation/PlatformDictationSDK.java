package com.lorletix.assistant.api.voicesdk.dictation;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PlatformDictationSDK is responsible for managing the lifecycle of a Platform Dictation
 * interaction with the Voice SDK server. This class exposes simple interaction by
 * allowing the requester to register callbacks and startDictation/stopDictation methods.
 * Transcription results from the server are returned to this client through the listener.
 * <p>
 * The client of this class should follow a particular sequence of calls and is required
 * to call optional methods to avoid leaking resources. Below is the required sequence.
 * <ol>
 *   <li> Construct a new instance of the PlatformDictationSDK.
 *   <li> Optionally call setListener to setup a listener for this requester. If not set, the
 *        requester will not receive any callbacks.
 *   <li> Call connect(). This may happen during the application's onCreate lifecycle.
 *   <li> Begin a dictation session by calling startDictation().
 *   <li> Optionally call stopDictation() to manually signal to the server to end the dictation
 *        request.
 *   <li> If you do not have a listener set, the SDK will ignore incoming messages.
 *   <li> Optionally call setListener() with the listener callback set to null to remove the
 *        current listener. This may occur in an application's onStop lifecycle.
 *   <li> Optionally call shutdown() when you no longer need to listen to transcriptions in order
 *        to free up the resources associated with the dictation client.
 * </ol>
 */
public class PlatformDictationSDK {
  /**
   * May be null. Every callback path checks for null before calling it.
   */
  private PlatformDictationListener mListener;

  private static final String TAG = PlatformDictationSDK.class.getSimpleName();
  /**
   * Empty until a LISTENING state arrives. Interaction-scoped messages for any other ID are
   * ignored.
   */
  private String mCurrentInteractionId = "";
  private static final String SERVICE_PLATFORM_DICTATION =
      "com.lorletix.assistant.service.voicesdk.dictation.PlatformDictationService";

  /**
   * 8000 ms, an 8 second wait for any response before a ClientTimeout error.
   */
  private static final int WAITING_TIMEOUT_MS = 8000;

  /**
   * Starts at 0 and goes back to 0 at each LISTENING, so a session's first reported level of 0
   * produces no onMicAudioLevel call.
   */
  private int mLastVolume = 0;

  /**
   * Set from startDictation until cleanup. mIsDictationActive only covers LISTENING until the
   * session ends.
   */
  private final AtomicBoolean mIsRequestActive = new AtomicBoolean(false);
  private final AtomicBoolean mIsDictationActive = new AtomicBoolean(false);
  private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);
  private boolean mIsSupported = true;

  /**
   * Passed to the connection as its session, so it is both sent with every message and required on
   * every reply.
   */
  private final String mSubscriberID;
  private Timer mTimeoutTimer;
  private TimerTask mTimeoutTimerTask;
  private final VoiceSDKConnection mServiceConnection;
  private Context mContext;
  private String mClientSDKVersion = "";

  private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider =
      new IVoiceSDKMetadataProvider() {
        @Override
        public String getClientSDKVersion() {
          return mClientSDKVersion;
        }

        @Override
        public String getCoreBridgeSDKVersion() {
          // Sent as coreBridgeSDKVersion with every outbound message.
          return "platformDictation_v0.0.1";
        }
      };

  /**
   * Constructs the Platform Dictation SDK and creates a new subscriber ID.
   * @param context The Android context from the running application.
   * @param sdkVersion Version name of the SDK.
   */
  public PlatformDictationSDK(Context context, String sdkVersion) {
    mContext = context;
    mClientSDKVersion = sdkVersion;
    mSubscriberID = UUID.randomUUID().toString();
    mServiceConnection =
        new VoiceSDKConnection(
            mContext, SERVICE_PLATFORM_DICTATION, mSubscriberID, mIVoiceSDKMetadataProvider) {
          @Override
          public void onHandleMessage(Message msg) {
            PlatformDictationSDK.this.onHandleMessage(msg);
          }
        };
  }

  /**
   * Clears any tasks previously scheduled (if any) and schedules a new timeout task. This
   * should be called after every time a request to the platform dictation service has been
   * sent.
   */
  private void resetTimeoutTimer() {
    // One Timer is created lazily and reused until shutdown cancels it. Only one task is pending
    // at a time, because the previous task is cancelled before a new one is scheduled.
    if (mTimeoutTimer == null) {
      mTimeoutTimer = new Timer();
    }
    if (mTimeoutTimerTask != null) {
      mTimeoutTimerTask.cancel();
    }
    mTimeoutTimerTask =
        new TimerTask() {
          @Override
          public void run() {
            // The Timer runs on its own thread, so this onError and cleanup happen off the handler
            // thread. If the request already ended, nothing happens.
            if (mIsRequestActive.get()) {
              if (mListener != null) {
                mListener.onError(
                    "",
                    "ClientTimeout",
                    "Client timed out while waiting for the platform dictation service to respond");
              }
              cleanup();
            }
          }
        };
    mTimeoutTimer.schedule(mTimeoutTimerTask, WAITING_TIMEOUT_MS);
  }

  private void cancelTimeoutTask() {
    if (mTimeoutTimerTask != null) {
      mTimeoutTimerTask.cancel();
      mTimeoutTimerTask = null;
    }
  }

  /**
   * Handler for messages received from the server. Parses and routes to the appropriate
   * listener callback.
   * @param msg The message from the server to parse and route.
   */
  private void onHandleMessage(Message msg) {
    Log.d(TAG, "Message received of type: " + msg.what);

    // Replies whose session is not mSubscriberID are dropped. That includes a missing session.
    String receivedSubscriberId = msg.getData().getString("session");
    if (receivedSubscriberId == null || !receivedSubscriberId.equals(mSubscriberID)) {
      Log.e(
          TAG,
          "Subscriber ID mismatch. Expected: "
              + mSubscriberID
              + " received: "
              + receivedSubscriberId);
      return;
    }

    // The method returns before the switch, so without a listener no state change or cleanup
    // happens for this message either.
    if (mListener == null) {
      Log.e(TAG, "No listener registered.");
      return;
    }

    Bundle bundle = msg.getData();
    String interactionId;
    switch (msg.what) {
      // A generic service error. It has no interaction ID and ends the request.
      case 1:
        {
          String serviceErrorMessage = bundle.getString("error", "");
          mListener.onError(
              "", "Unknown", serviceErrorMessage);
          Log.e(TAG, "Error: " + serviceErrorMessage);
          cleanup();
          break;
        }
      // Also produced locally by VoiceSDKConnection when bindService fails; then "error" is
      // "ServiceBindFailed".
      case 2:
        {
          String serviceErrorMessage = bundle.getString("error", "ServiceDenied");
          mListener.onError(
              "", "ServiceDenied", serviceErrorMessage);
          Log.e(TAG, "Service access denied. Error: " + serviceErrorMessage);
          cleanup();
          break;
        }
      case 3004:
        {
          interactionId = bundle.getString("interactionId", "");
          if (mCurrentInteractionId.equals(interactionId)) {
            mListener.onPartialTranscription(
                interactionId, bundle.getString("transcriptionResponse", ""));
            // Any matching transcript cancels, rather than re-arms, the timeout. No client timeout
            // applies until the next resetTimeoutTimer.
            cancelTimeoutTask();
          }
          break;
        }
      case 3005:
        {
          interactionId = bundle.getString("interactionId", "");
          if (mCurrentInteractionId.equals(interactionId)) {
            mListener.onFinalTranscription(
                interactionId, bundle.getString("transcriptionResponse", ""));
            cancelTimeoutTask();
          }
          break;
        }
      case 3006:
        {
          interactionId = bundle.getString("interactionId", "");
          if (mCurrentInteractionId.equals(interactionId)) {
            // A missing key falls back to the last level, so it produces no callback. Example: 0
            // then 12 reports 12; a second 12 reports nothing.
            int newVolume = bundle.getInt("micVolume", mLastVolume);
            if (newVolume != mLastVolume) {
              mListener.onMicAudioLevel(interactionId, newVolume);
              mLastVolume = newVolume;
            }
          }
          break;
        }
      case 3007:
        {
          interactionId = bundle.getString("interactionId", "");
          // Upper-casing with Locale.ENGLISH makes matching case-insensitive regardless of the
          // device locale.
          String state = bundle.getString("transcriptionState", "").toUpperCase(Locale.ENGLISH);
          Log.d(TAG, "DictationStateMessage with state " + state + ", interaction id " + interactionId);
          switch (state) {
            case "LISTENING":
              // LISTENING adopts the incoming interaction ID without checking it. Any other state
              // is ignored.
              this.mCurrentInteractionId = interactionId;
              mLastVolume = 0;
              mIsDictationActive.set(true);
              this.mListener.onStart(interactionId);
              cancelTimeoutTask();
              break;
            case "INACTIVE":
            case "IDLE":
              // If the state changes to inactive before listening was started or if
              // there is a mismatched interaction ID, we should just no-op.
              if (mCurrentInteractionId.equals(interactionId)) {
                mIsDictationActive.set(false);
                this.mListener.onStopped(interactionId);
                cleanup();
              }
              break;
          }
          break;
        }
        case 3008:
        {
          interactionId = bundle.getString("interactionId", "");

          // Check against any interaction Id mismatches before notifying the client of an error.
          if (mCurrentInteractionId.equals(interactionId)) {
            final String errorType =
                bundle.getString(
                    "errorType", "UNKNOWN");
            final String errorMessage = bundle.getString("errorMessage", "");
            mListener.onError(interactionId, errorType, errorMessage);
            cleanup();
          }
          break;
        }

      default:
        {
          Log.e(TAG, "Unknown msg type received: " + msg.what);
        }
    }
  }

  /**
   * Obtains a message object to be sent to the server.
   * @param messageType The type of message being created.
   * @param messageData The data to attach to the message.
   * @return Message object with the message type and data.
   */
  private static Message obtainMessage(int messageType, Bundle messageData) {
    // No replyTo or session is set here. VoiceSDKConnection.send adds both before sending.
    Message msg = Message.obtain();
    msg.what = messageType;
    msg.setData(messageData);
    return msg;
  }

  /**
   * Performs any necessary operations needed to be guaranteed to be called whenever
   * the active session has reached a terminal state.
   */
  private void cleanup() {
    cancelTimeoutTask();
    mIsDictationActive.set(false);
    // Unregistering the client can only be done once.
    if (mIsRequestActive.getAndSet(false)) {
      unregisterClient();
    }
  }

  /**
   * Notifies the server that this client is not awaiting further messages for the specific
   * interaction.
   */
  private void unregisterClient() {
    // If the connection is not ready, this send triggers a bind and queues the message.
    mServiceConnection.send(obtainMessage(3010,
        new Bundle()));
  }

  /**
   * Registers the client for a specific interaction.
   */
  private void registerClient() {
    mServiceConnection.send(obtainMessage(3009, new Bundle()));
  }

  /**
   * Internal method to reduce duplicated code between different startDictation methods.
   * @param dictationConfig The PlatformDictationConfiguration an integrator may optionally
   *                        include
   */
  private void startDictationInternal(PlatformDictationConfiguration dictationConfig) {
    if (mIsRequestActive.get()) {
      if (mListener != null) {
        mListener.onError(
            "",
            "DuplicateRequest",
            "A dictation session is already active");
      }
      Log.e(TAG, "A dictation session is already active");
      return;
    }
    // The flag must be true before the timer is armed, or the timeout task would see no active
    // request. 3009 register is sent before 3001 start.
    mIsRequestActive.set(true);
    resetTimeoutTimer();
    registerClient();

    Bundle messageData = new Bundle();
    if (dictationConfig != null) {
      messageData.putBundle("configuration", dictationConfig.toBundle());
    }
    mServiceConnection.send(obtainMessage(3001, messageData));
  }

  /**
   * Establishes connection with the Platform Dictation Service.
   * Expected to be called during the calling application's onCreate lifecycle step.
   * @return True if a context was available to connect with. False, otherwise.
   */
  public boolean connect() {
    // True only means a context was present. It says nothing about whether binding succeeded.
    if (mContext != null) {
      this.connect(mContext);
      return true;
    }
    return false;
  }

  /**
   * Updates the context and establishes connection with the Platform Dictation Service.
   * Should only be used if a null or old Android context was passed into the constructor.
   * @param context The Android context from the running application.
   */
  public void connect(Context context) {
    try {
      this.mContext = context;
      // A false return from bindService is reported as a type 2 message, not an exception, and the
      // bound flag is still set. Only a SecurityException is caught here.
      mServiceConnection.bind(context);
      mIsBoundToService.set(true);
    } catch (SecurityException ex) {
      Log.e(TAG, ex.getMessage(), ex);
      // Nothing in this class sets this back to true.
      mIsSupported = false;
      if (mListener != null) {
        mListener.onServiceNotAvailable("ServiceDenied", "Cannot connect to the service");
      }
    }
  }

  /**
   * Terminates the connection between the client and the Platform Dictation Service. Also ends any
   * pending requests if any.
   */
  public void shutdown() {
    // cleanup runs first, so an active request's 3010 unregister is handed to the connection
    // before unbinding.
    cleanup();
    if (mTimeoutTimer != null) {
      mTimeoutTimer.cancel();
      mTimeoutTimer = null;
    }
    if (mIsBoundToService.get()) {
      mServiceConnection.unbind();
      mIsBoundToService.set(false);
    }
  }

  /**
   * Returns whether or not the service is considered supported or not.
   *
   * @return True if the client application has access to the Platform Dictation Service. False,
   *     otherwise.
   */
  public boolean isSupported() {
    return mIsSupported;
  }

  /**
   * Returns if a dictation request is active.
   * @return True if there is one. False, otherwise.
   */
  public boolean isActive() {
    // True only from LISTENING until the session ends. isRequestActive covers the wider span.
    return mIsDictationActive.get();
  }

  /**
   * Returns whether a dictation request is active or not. A request is considered from the moment
   * client called startDictation until the session is cleaned up.
   *
   * @return True if there is an active request. False, otherwise.
   */
  public boolean isRequestActive() {
    return mIsRequestActive.get();
  }

  /**
   * Establishes the specified PlatformDictationListener callback.
   * @param listener Current callback or null will clear any currently active callback.
   */
  public void setListener(PlatformDictationListener listener) {
    this.mListener = listener;
  }

  /**
   * Starts a Platform Dictation session with the Service.
   */
  public void startDictation() {
    // A null config means default settings are used
    this.startDictation(null);
  }

  /**
   * Starts a Platform Dictation session with the Service using the given
   * PlatformDictationConfiguration to configure the session.
   *
   * @param dictationConfiguration The dictation configuration settings to use for the session. A
   *                               null value for this parameter means default settings will be
   *                               used for all fields.
   */
  public void startDictation(PlatformDictationConfiguration dictationConfiguration) {
    startDictationInternal(dictationConfiguration);
  }

  /**
   * Signals to the Platform Dictation Service that there are no more parts of a spoken
   * utterance.
   */
  public void stopDictation() {
    if (!mIsRequestActive.get()) {
      Log.e(TAG, "No active dictation session");
      return;
    }

    mServiceConnection.send(obtainMessage(3002, new Bundle()));
    // Re-arms the 8 second timeout, which an earlier transcript may have cancelled, so the service
    // must answer the stop.
    resetTimeoutTimer();
  }
}
