/*
 * Stand-in for the platform app's Immersive Voice Commands service (a host program on the headset,
 * not rebuilt here). It answers IVCSDK; the host plays the microphone through hear(). Its response
 * object is JSON built from the text heard or given: {"text": ...}.
 */
package com.lorletix.assistant.service.voicesdk.immersivevoicecommands;

import android.os.Bundle;
import android.os.Messenger;

import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCState;
import com.lorletix.assistant.service.voicesdk.StandInService;

import java.util.Collections;

import org.json.JSONObject;

public class IVCService extends StandInService {
  @Override
  protected void onRequest(int what, Bundle data, Messenger replyTo) {
    String session = data.getString("session");
    switch (what) {
      case 1001: {
        Listening listening = new Listening(session, newId("request"), replyTo);
        mListening.put(session, listening);
        reply(replyTo, 1011, session, "requestId", listening.id);
        reply(replyTo, 1012, session, "requestId", listening.id);
        reply(replyTo, 1018, session, "requestId", listening.id, "state", IVCState.LISTENING);
        break;
      }
      case 1002: {
        Listening listening = mListening.get(session);
        if (listening == null || !listening.id.equals(data.getString("requestId", listening.id))) {
          break;
        }
        mListening.remove(session);
        if (data.getBoolean("abort")) {
          reply(replyTo, 1006, session, "requestId", listening.id);
          reply(replyTo, 1018, session, "requestId", listening.id, "state", IVCState.IDLE);
        } else {
          reply(replyTo, 1013, session, "requestId", listening.id, "stopReason", 0);
          complete(replyTo, session, listening.id, listening.heard.toString());
        }
        break;
      }
      case 1003: {
        String requestId = newId("request");
        reply(replyTo, 1011, session, "requestId", requestId);
        complete(replyTo, session, requestId, data.getString("text", ""));
        break;
      }
    }
  }

  @Override
  protected void onHeard(Listening listening, float loudness) {
    String text = listening.heard.toString();
    reply(listening.replyTo, 1010, listening.session, "requestId", listening.id, "level", loudness);
    reply(listening.replyTo, 1016, listening.session, "requestId", listening.id, "text", text);
    reply(listening.replyTo, 1007, listening.session, "requestId", listening.id,
        "json", response(text));
  }

  private static void complete(Messenger to, String session, String requestId, String text) {
    reply(to, 1017, session, "requestId", requestId, "text", text);
    reply(to, 1008, session, "requestId", requestId, "json", response(text));
    reply(to, 1009, session, "requestId", requestId);
    reply(to, 1018, session, "requestId", requestId, "state", IVCState.IDLE);
  }

  private static String response(String text) {
    return new JSONObject(Collections.singletonMap("text", text)).toString();
  }
}
