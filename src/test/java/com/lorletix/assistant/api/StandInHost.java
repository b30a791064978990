package com.lorletix.assistant.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Android host's part for the tests and the example: builds the stand-in services and
 * hands their binders to the SDKs' connections.
 */
public final class StandInHost {
  private StandInHost() {}

  /** Builds a stand-in service with Robolectric and binds it under its class name. */
  public static <T extends Service> T start(Class<T> serviceClass) {
    T service = Robolectric.setupService(serviceClass);
    bind(serviceClass.getName(), service.onBind(null));
    return service;
  }

  /** Makes a bind to the component that the connection names for serviceName reach binder. */
  public static void bind(String serviceName, IBinder binder) {
    Intent intent = VoiceSDKConnection.getServiceIntent(serviceName);
    shadowOf(RuntimeEnvironment.getApplication())
        .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
  }

  /** A binder that answers nothing and keeps a copy of each message it gets. */
  public static IBinder recording(List<Message> received) {
    return new Messenger(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        received.add(Message.obtain(msg));
      }
    }).getBinder();
  }

  /** A listener as Unity's AndroidJavaProxy makes it: each call is handed on as "name[args]". */
  public static <T> T listener(Class<T> type, Consumer<String> calls) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          calls.accept(method.getName() + (args == null ? "" : Arrays.toString(args)));
          return null;
        }));
  }
}
