/*
 * Stand-in for the platform app's logger service (a host program on the headset, not rebuilt
 * here). It records what PlatformLogger sends, so that the host can show it, and sends no reply.
 */
package com.lorletix.assistant.service.voicesdk.logging;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.lorletix.assistant.service.voicesdk.StandInService;

import java.util.ArrayList;
import java.util.List;

public class PlatformLoggerService extends StandInService {
  /**
   * What was logged, in order: 2001 interaction start, 2002 end with success, 2003 end with
   * failure, 2004 interaction point and 2005 annotation, each with the values it carried.
   */
  public final List<Message> logged = new ArrayList<>();

  @Override
  protected void onRequest(int what, Bundle data, Messenger replyTo) {
    if (what >= 2001 && what <= 2005) {
      Message entry = Message.obtain(null, what);
      entry.setData(new Bundle(data));
      logged.add(entry);
    }
  }
}
