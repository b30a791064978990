/*
 * Stand-in for the platform app's dictation service (a host program on the headset, not rebuilt
 * here). It answers PlatformDictationSDK; the host plays the microphone through hear().
 */
package com.lorletix.assistant.service.voicesdk.dictation;

import android.os.Bundle;
import android.os.Messenger;

import com.lorletix.assistant.service.voicesdk.StandInService;

import java.util.HashMap;
import java.util.Map;

public class PlatformDictationService extends StandInService {
  /** Registered clients by session; only these hear the microphone. */
  private final Map<String, Messenger> mClients = new HashMap<>();

  @Override
  protected void onRequest(int what, Bundle data, Messenger replyTo) {
    String session = data.getString("session");
    switch (what) {
      case 3009:
        mClients.put(session, replyTo);
        break;
      case 3010:
        mClients.remove(session);
        break;
      case 3001: {
        Listening listening = new Listening(session, newId("interaction"), replyTo);
        mListening.put(session, listening);
        reply(replyTo, 3007, session,
            "transcriptionState", "LISTENING", "interactionId", listening.id);
        break;
      }
      case 3002: {
        Listening listening = mListening.remove(session);
        if (listening != null) {
          reply(replyTo, 3005, session, "interactionId", listening.id,
              "transcriptionResponse", listening.heard.toString());
          reply(replyTo, 3007, session,
              "transcriptionState", "INACTIVE", "interactionId", listening.id);
        }
        break;
      }
    }
  }

  @Override
  protected void onHeard(Listening listening, float loudness) {
    Messenger client = mClients.get(listening.session);
    if (client != null) {
      reply(client, 3006, listening.session,
          "interactionId", listening.id, "micVolume", (int) loudness);
      reply(client, 3004, listening.session,
          "interactionId", listening.id, "transcriptionResponse", listening.heard.toString());
    }
  }
}
