package com.lorletix.assistant.api.voicesdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * This class is responsible for managing connection to a VoiceSDKPlatformService instance.
 * It exposes bind and unbind methods to establish and teardown the connection, and a
 * send method to queue up messages to be sent to the remote service.
 */
public abstract class VoiceSDKConnection implements ServiceConnection {
  private static final String TAG = "VoiceSDKConnection";
  public static final String PACKAGE_NAME = "com.lorletix.assistant";
  // This is the Android package name of the Oculus Assistant implementation.
  // It is where all services are located.

  /** Session used when identifying this connection to the server. */
  private String mSession;

  /** Used to send messages to the server if connected. */
  private Messenger mServiceMessenger = null;

  /** Used to execute safely outbound messages on a per-connection basis. */
  private final SafeServiceExecutor mSafeServiceExecutor = new SafeServiceExecutor();

  /** Used to track if this connection is currently establishing. */
  private final AtomicBoolean mIsConnecting = new AtomicBoolean();

  /** Used to handle messages sent back to this client. */
  private Handler mResponseHandler;

  private final String mService;

  private Context mContext;

  private IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider;

  /**
   * Constructs an instance of {@link VoiceSDKConnection} to the specified service. This
   * service must be enabled in the manifest e.g.
   * <service android:name="<serviceName>">
   *   <intent-filter>
   *     <action android:name="com.lorletix.assistant.ENTRY_SERVICE"/>
   *   </intent-filter>
   * </service>
   * @param context Context of the calling process.
   * @param serviceName Class name of the service inside the Oculus Assistant `PACKAGE_NAME`,
   *                  e.g. `com.lorletix.assistant.service.util.VoiceSDKCoreService`.
   * @param iVoiceSDKMetadataProvider An interface to the client SDK's information so the
   *    core service may fetch it
   */

  public VoiceSDKConnection (Context context, String serviceName, IVoiceSDKMetadataProvider iVoiceSDKMetadataProvider) {
    mService = serviceName;
    mContext = context;
    // Replies are handled on the Looper of the thread that constructs this connection, so that
    // thread must have one.
    mResponseHandler = new Handler(Looper.myLooper()) {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        onHandleMessage(msg);
      }
    };
    // One random session per connection. It goes into the bind intent and into every outbound
    // bundle, and the server uses it to identify this client.
    this.mSession = UUID.randomUUID().toString();
    mIVoiceSDKMetadataProvider = iVoiceSDKMetadataProvider;
  }

  /**
   * Constructs an instance of {@link VoiceSDKConnection} to the specified service with a given
   * session ID. This service must be enabled in the manifest e.g.
   * <service android:name="<serviceName>">
   *   <intent-filter>
   *     <action android:name="com.lorletix.assistant.ENTRY_SERVICE"/>
   *   </intent-filter>
   * </service>
   * @param context Context of the calling process.
   * @param serviceName Class name of the service inside the Oculus Assistant `PACKAGE_NAME`,
   *                  e.g. `com.lorletix.assistant.service.util.VoiceSDKCoreService`.
   * @param session The session ID to be passed when registering with the server.
   * @param iVoiceSDKMetadataProvider An interface to the client SDK's information so the
   *    core service may fetch it
   */
  public VoiceSDKConnection(Context context, String serviceName, String session, IVoiceSDKMetadataProvider iVoiceSDKMetadataProvider) {
    mContext = context;
    mService = serviceName;
    // As in the other constructor, replies are delivered on the constructing thread's Looper.
    mResponseHandler = new Handler(Looper.myLooper()) {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        onHandleMessage(msg);
      }
    };
    // The caller's session is used unchanged. PlatformDictationSDK passes its subscriber ID here
    // and later checks replies against it.
    this.mSession = session;
    mIVoiceSDKMetadataProvider = iVoiceSDKMetadataProvider;
  }


  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    Log.d(TAG, "Connection to Voice SDK Platform Service established.");
    // The messenger must be set before the executor is marked ready. Runnables released by
    // setReady call mServiceMessenger.send and would hit null otherwise.
    mServiceMessenger = new Messenger(service);
    mIsConnecting.set(false);
    mSafeServiceExecutor.setReady(true);
    onServiceConnected();
  }

  @Override /* android.content.ServiceConnection */
  public final void onServiceDisconnected(ComponentName name) {
    Log.d(TAG, "Voice SDK Platform Service disconnected.");
    // The executor is marked not ready before the messenger is nulled, so later sends go through
    // bind-and-queue instead of reaching a null messenger.
    mSafeServiceExecutor.setReady(false);
    mIsConnecting.set(false);
    mServiceMessenger = null;
    onServiceDisconnected();
  }

  protected void onServiceConnected() {}

  protected void onServiceDisconnected() {}

  /**
   * Abstract definition of a handler for messages received from the server.
   * @param msg A message that represent an RPC.
   */
  public abstract void onHandleMessage(Message msg);

  /**
   * Convenience method to send a basic message with no data to the service.
   * @param messageType Message type integer matching the type specified in message.what.
   */
  public void send(int messageType) {
    send(messageType, null);
  }

  /**
   * Convenience method to send a basic message with no data to the service.
   * @param messageType Message type integer matching the type specified in message.what.
   * @param onSending callback, can be null, which will be invoked on sending
   */
  public void send(int messageType, @Nullable ISending onSending) {
    send(obtain(messageType), onSending);
  }

  /**
   * Sends a message to the server.
   * @param message the message to send.
   */
  public void send(Message message) {
    send(message, null);
  }

  /**
   * Sends a message to the server.
   * @param message the message to send.
   * @param onSending callback, can be null, which will be invoked on sending
   */
  public void send(Message message, ISending onSending) {
    executeOrConnect(() -> {
      // A replyTo already set by the caller is kept. Otherwise replies go to mResponseHandler.
      if (message.replyTo == null) {
        message.replyTo = new Messenger(mResponseHandler);
      }
      try {
        Bundle bundle = message.getData() == null ? new Bundle() : message.getData();
        // The session is written before onSending runs, so the callback can read it. The version
        // keys are written after the callback, so they override any same-named keys it puts.
        bundle.putString("session", mSession);
        if (null != onSending) {
          onSending.onSend(bundle);
        }
        if (null != mIVoiceSDKMetadataProvider) {
          bundle.putString("clientSDKVersion", mIVoiceSDKMetadataProvider.getClientSDKVersion());
          bundle.putString("coreBridgeSDKVersion", mIVoiceSDKMetadataProvider.getCoreBridgeSDKVersion());
        }
        message.setData(bundle);

        // This runs only once the executor is ready, so the messenger is set. A RemoteException is
        // logged and the message is dropped, with no retry.
        mServiceMessenger.send(message);
      } catch (RemoteException e) {
        Log.e(TAG, e.getMessage(), e);
      }
    });
  }

  /**
   * Constructs the intent to be used to initiate the binding relationship between the
   * client and the platform service. Only to be used by a client service implementation.
   *
   * @param serviceName the component name to associate the server side componnet
   * @return the intent/relation that can be used to bind to the service via the activity manager
   */
  public static Intent getServiceIntent(String serviceName) {
    Intent intent = new Intent();
    // The explicit component pins the service to PACKAGE_NAME. The action must match the service's
    // manifest intent-filter.
    intent.setComponent(new ComponentName(PACKAGE_NAME, serviceName));
    intent.setAction("com.lorletix.assistant.ENTRY_SERVICE");
    return intent;
  }

  /**
   * If already bound, executes the runnable; otherwise it starts binding, then executes it.
   * @param runnable action to execute on service ready.
   */
  private void executeOrConnect(Runnable runnable) {
    // When ready, the runnable runs synchronously on the caller's thread. Otherwise bind is
    // started before the runnable is handed to the executor.
    if (mSafeServiceExecutor.isReady()) {
      runnable.run();
    } else {
      bind(mContext);
      mSafeServiceExecutor.safeExecute(runnable);
    }
  }

  /**
   * Starts the binding of this connection with the Voice SDK Platform Service.
   * @param context Context of the service hosting this connection.
   */
  public void bind(Context context) {
    this.mContext = context;
    // This skips bindService while a bind is pending or a messenger is already held, so repeated
    // sends do not stack bindings.
    if (!mIsConnecting.get() && mServiceMessenger == null) {
      Intent intent = getServiceIntent(mService);
      // The session also travels in the bind intent, not only in message bundles.
      intent.putExtra("session", mSession);

      if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
        Log.d(TAG, "Service bind succeeded.");
        mIsConnecting.set(true);
      } else {
        Log.e(TAG, "Service bind failed.");
        // A bind failure is reported through onHandleMessage as type 2, the same path as server
        // replies. obtain fills in this connection's session so session checks on the receiver
        // pass.
        Message msg = obtain(2);
        msg.getData().putString("error", "ServiceBindFailed");
        msg.getData().putString("errorMessage", "Could not bind to service.");
        onHandleMessage(msg);
      }
    }
  }

  /**
   * Tears down an active connection between the client and Voice SDK Platform Service.
   */
  public void unbind() {
    try {
      // Android throws IllegalArgumentException when the connection is not bound, for example on a
      // second unbind. Here that is only logged.
      mContext.unbindService(this);
    } catch (IllegalArgumentException ex ) {
      Log.e(TAG, "Exception during unbind", ex);
    }
    // Android calls no onServiceDisconnected after an unbind, so the state is cleared here as
    // there: later sends bind again instead of reaching the released messenger.
    mSafeServiceExecutor.setReady(false);
    mIsConnecting.set(false);
    mServiceMessenger = null;
  }

  /**
   * Constructs message with the correct replyTo field and what field set.
   * @param what Will be placed in the 'what' field of the message.
   * @return A message object with the correct values set.
   */
  public Message obtain(int what) {
    Bundle bundle = new Bundle();
    bundle.putString("session", mSession);

    Message message = Message.obtain();
    // Each message gets a new Messenger wrapping mResponseHandler, so replies come back to
    // onHandleMessage.
    message.replyTo = new Messenger(mResponseHandler);
    message.what = what;
    message.setData(bundle);
    return message;
  }

  /**
   * The interface for a callback on this connection for a send operation.
   */
  public interface ISending {
    void onSend(Bundle messageData);
  }

  /**
   * Returns if there is an active connection to the service.
   * @return True if currently bound. False, otherwise.
   */

  public boolean isConnectedToService() {
    // Null until onServiceConnected and again after onServiceDisconnected or unbind, so it is false
    // while a bind is only pending.
    return null != mServiceMessenger;
  }
}
