/*
 * Shows SafeServiceExecutor holding messages and then releasing them, through PlatformLogger.
 * Three log calls made before the bind completes are held and sent in order once the service is
 * ready, and a call made after that arrives fourth. Every message carries the same session id, the
 * client version and the logger's coreBridgeSDKVersion.
 */
package com.lorletix.assistant.api.voicesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.lorletix.assistant.api.StandInHost;
import com.lorletix.assistant.api.voicesdk.logging.PlatformLogger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafeServiceExecutorTest {
  @Test
  public void messagesWaitForTheServiceThenGoStraightThrough() {
    List<Message> received = new ArrayList<>();
    StandInHost.bind("com.lorletix.assistant.service.voicesdk.logging.PlatformLoggerService",
        StandInHost.recording(received));
    Application app = RuntimeEnvironment.getApplication();
    PlatformLogger logger = new PlatformLogger(app, "61.2");

    logger.logInteractionStart("r1", "100");
    logger.logInteractionPoint("heard", "150");
    logger.logAnnotation("mode", "voice");
    shadowOf(Looper.getMainLooper()).idle();
    // Made after the idle has completed the bind; it arrives fourth, with code 2002 for a
    // successful end.
    logger.logInteractionEndSuccess("200");
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(4, received.size());
    String session = received.get(0).getData().getString("session");
    assertNotNull(session);
    int[] codes = {2001, 2004, 2005, 2002};
    for (int i = 0; i < codes.length; i++) {
      Bundle data = received.get(i).getData();
      assertEquals(codes[i], received.get(i).what);
      assertEquals(session, data.getString("session"));
      assertEquals("61.2", data.getString("clientSDKVersion"));
      assertEquals("platformLogger_v0.0.1", data.getString("coreBridgeSDKVersion"));
    }
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

    // connect while already bound, then shutdown and connect again, still leave exactly one bound
    // connection.
    logger.connect();
    logger.shutdown();
    logger.connect();
    assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
  }
}
