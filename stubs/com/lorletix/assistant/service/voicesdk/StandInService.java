/*
 * Stand-in for the platform app (a host program on the headset, not rebuilt here): the piece that
 * its stand-in services share. Each answers the SDKs through a Messenger, and the device's
 * microphone is stood in by hear(), which the host calls with what the user says.
 */
package com.lorletix.assistant.service.voicesdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StandInService extends Service {
  private static final String TAG = "StandInService";

  /** A request that listens to the microphone, and the words that it has heard so far. */
  protected static final class Listening {
    public final String session;
    public final String id;
    public final Messenger replyTo;
    public final StringBuilder heard = new StringBuilder();

    public Listening(String session, String id, Messenger replyTo) {
      this.session = session;
      this.id = id;
      this.replyTo = replyTo;
    }
  }

  /** The requests that listen now, by the client's session. */
  protected final Map<String, Listening> mListening = new LinkedHashMap<>();

  private int mLastId = 0;

  private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      onRequest(msg.what, msg.getData(), msg.replyTo);
    }
  });

  @Override
  public IBinder onBind(Intent intent) {
    return mMessenger.getBinder();
  }

  /** Handles one message of a client; data holds the client's "session". */
  protected abstract void onRequest(int what, Bundle data, Messenger replyTo);

  /** Called for each request that listens, each time it hears a word. */
  protected void onHeard(Listening listening, float loudness) {}

  /**
   * The microphone: the user says phrase at the given loudness. Each word is heard in turn by
   * every request that listens; nothing is heard while none does.
   */
  public void hear(String phrase, float loudness) {
    for (String word : phrase.split("\\s+")) {
      if (word.isEmpty()) {
        continue;
      }
      for (Listening listening : new ArrayList<>(mListening.values())) {
        listening.heard.append(listening.heard.length() == 0 ? "" : " ").append(word);
        onHeard(listening, loudness);
      }
    }
  }

  /** A new id for an interaction or request, e.g. "request-1". */
  protected String newId(String kind) {
    return kind + "-" + (++mLastId);
  }

  /** Sends what to a client with its session and the given keys and values. */
  public static void reply(Messenger to, int what, String session, Object... keysAndValues) {
    Bundle data = new Bundle();
    data.putString("session", session);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      String key = (String) keysAndValues[i];
      Object value = keysAndValues[i + 1];
      if (value instanceof Integer) {
        data.putInt(key, (Integer) value);
      } else if (value instanceof Float) {
        data.putFloat(key, (Float) value);
      } else if (value instanceof Long) {
        data.putLong(key, (Long) value);
      } else if (value instanceof Double) {
        data.putDouble(key, (Double) value);
      } else {
        data.putString(key, (String) value);
      }
    }
    Message msg = Message.obtain(null, what);
    msg.setData(data);
    try {
      to.send(msg);
    } catch (RemoteException e) {
      Log.e(TAG, "Client is gone", e);
    }
  }
}
