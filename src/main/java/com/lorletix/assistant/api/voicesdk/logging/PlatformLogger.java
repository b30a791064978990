package com.lorletix.assistant.api.voicesdk.logging;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends logging events to the platform's logger service.
 */
public class PlatformLogger {
  private static final String TAG = PlatformLogger.class.getSimpleName();

  private static final String SERVICE_PLATFORM_LOGGER =
      "com.lorletix.assistant.service.voicesdk.logging.PlatformLoggerService";

  private Context mContext;
  private VoiceSDKConnection mServiceConnection;
  private String mClientSDKVersion = "";

  // Atomic bool for checking the state of the binding operation
  private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);

  /**
   * Instance of {@link IVoiceSDKMetadataProvider} to provide information about client and platform
   * sdk versions
   */
  private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider =
      new IVoiceSDKMetadataProvider() {
        @Override
        public String getCoreBridgeSDKVersion() {
          return "platformLogger_v0.0.1";
        }

        @Override
        public String getClientSDKVersion() {
          // Reports the client version passed to the constructor.
          return mClientSDKVersion;
        }
      };

  public PlatformLogger(Context context, String clientSDKVersion) {
    mContext = context;
    mClientSDKVersion = clientSDKVersion;
    mServiceConnection =
        new VoiceSDKConnection(mContext, SERVICE_PLATFORM_LOGGER, mIVoiceSDKMetadataProvider) {
          // Replies from the service are ignored; this logger only sends.
          @Override
          public void onHandleMessage(Message msg) {}
        };
  }

  /**
   * Explicitly connect to the platform's logger service with a Context established during
   * {@link #PlatformLogger(Context, String)} Note: The {@link #shutdown()} method must be called
   * later to cleanly tear down the connection.
   *
   * @return True if the connection attempt was initiated; false otherwise.
   */
  public boolean connect() {
    // Returns true whenever a Context is held, whether or not the bind then succeeds.
    if (mContext != null) {
      connect(mContext);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Explicitly connect to the platform's logger service with the given Context. Note: The
   * {@link #shutdown()} method must be called later to cleanly tear down the connection.
   *
   * @param context The value of {@link #mContext} will be replaced with {@code context}
   */
  public void connect(Context context) {
    try {
      // The new Context replaces the constructor's one and is used by later connect() calls too.
      mContext = context;
      mServiceConnection.bind(mContext);
      // Set only after bind returns without throwing, so shutdown() unbinds only a connection that
      // bind accepted.
      mIsBoundToService.set(true);
    } catch (SecurityException ex) {
      Log.e(TAG, ex.getMessage(), ex);
    }
  }

  /** This method handles shutdown for this PlatformLogger instance. */
  public void shutdown() {
    // We only need to undo a bind if we actually succeeded in binding earlier.
    if (mIsBoundToService.get()) {
      mServiceConnection.unbind();
      // Clearing the flag makes repeated shutdown() calls skip unbind.
      mIsBoundToService.set(false);
    }
  }

  public void logInteractionStart(String requestId, String requestStartTime) {
    Bundle bundle = new Bundle();
    bundle.putString("request_id", requestId);
    bundle.putString("request_start_time", requestStartTime);

    Message message = Message.obtain();
    // Each log method uses its own message code so the service can tell the events apart.
    message.what = 2001;
    message.setData(bundle);

    mServiceConnection.send(message);
  }

  public void logInteractionEndSuccess(String requestEndTime) {
    Bundle bundle = new Bundle();
    bundle.putString("request_end_time", requestEndTime);

    Message message = Message.obtain();
    message.what = 2002;
    message.setData(bundle);

    mServiceConnection.send(message);
  }

  public void logInteractionEndFailure(String requestEndTime, String errorMessageType) {
    Bundle bundle = new Bundle();
    bundle.putString("request_end_time", requestEndTime);
    // The error type is sent under the "error_message" key.
    bundle.putString("error_message", errorMessageType);

    Message message = Message.obtain();
    message.what = 2003;
    message.setData(bundle);

    mServiceConnection.send(message);
  }

  public void logInteractionPoint(String interactionPointName, String interactionPointTime) {
    Bundle bundle = new Bundle();
    bundle.putString("log_point", interactionPointName);
    bundle.putString("interaction_point_time", interactionPointTime);

    Message message = Message.obtain();
    message.what = 2004;
    message.setData(bundle);

    mServiceConnection.send(message);
  }

  public void logAnnotation(String annotationKey, String annotationValue) {
    Bundle bundle = new Bundle();
    // Key and value travel as one string joined by "::", so ("mode", "voice") is sent as
    // "mode::voice".
    bundle.putString("log_annotation", annotationKey + "::" + annotationValue);

    Message message = Message.obtain();
    message.what = 2005;
    message.setData(bundle);

    mServiceConnection.send(message);
  }
}
