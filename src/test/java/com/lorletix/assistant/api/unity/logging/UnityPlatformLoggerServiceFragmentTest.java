/*
 * Checks that a PlatformLogger obtained through UnityPlatformLoggerServiceFragment delivers each
 * log call to PlatformLoggerService as one message, in call order, with its fields and the client
 * version, and that destroying the Activity unbinds it. A second fragment under the same tag
 * leaves exactly one bound connection.
 */
package com.lorletix.assistant.api.unity.logging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.lorletix.assistant.api.StandInHost;
import com.lorletix.assistant.api.voicesdk.logging.PlatformLogger;
import com.lorletix.assistant.service.voicesdk.logging.PlatformLoggerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityPlatformLoggerServiceFragmentTest {
  @Test
  public void logsReachTheServiceInOrderUntilTheActivityIsDestroyed() {
    PlatformLoggerService service = StandInHost.start(PlatformLoggerService.class);
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    PlatformLogger logger =
        UnityPlatformLoggerServiceFragment.createAndAttach(controller.get(), "61.0").getService();
    shadowOf(Looper.getMainLooper()).idle();

    // Codes per call: start is 2001, point 2004, annotation 2005 and failed end 2003. The times
    // are passed on as the given strings, as the start's "100" shows.
    logger.logInteractionStart("req-7", "100");
    logger.logInteractionPoint("asr_done", "150");
    logger.logAnnotation("mode", "voice");
    logger.logInteractionEndFailure("200", "Timeout");
    shadowOf(Looper.getMainLooper()).idle();
    controller.destroy();

    assertEquals(4, service.logged.size());
    Bundle start = service.logged.get(0).getData();
    assertEquals(2001, service.logged.get(0).what);
    assertEquals("req-7", start.getString("request_id"));
    assertEquals("100", start.getString("request_start_time"));
    // The version given to createAndAttach arrives as clientSDKVersion in each message's data.
    assertEquals("61.0", start.getString("clientSDKVersion"));
    assertEquals(2004, service.logged.get(1).what);
    assertEquals("asr_done", service.logged.get(1).getData().getString("log_point"));
    assertEquals(2005, service.logged.get(2).what);
    // An annotation's key and value are joined with "::" into one log_annotation field: mode and
    // voice give mode::voice.
    assertEquals("mode::voice", service.logged.get(2).getData().getString("log_annotation"));
    Bundle end = service.logged.get(3).getData();
    assertEquals(2003, service.logged.get(3).what);
    assertEquals("Timeout", end.getString("error_message"));
    // One unbound connection after destroy: the fragment's logger is shut down along with the
    // Activity.
    assertEquals(1,
        shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void secondCreateAndAttachConnectsTheNewLogger() {
    StandInHost.start(PlatformLoggerService.class);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityPlatformLoggerServiceFragment.createAndAttach(activity, "again", "61.0");
    shadowOf(Looper.getMainLooper()).idle();
    UnityPlatformLoggerServiceFragment.createAndAttach(activity, "again", "61.0");

    assertEquals(1,
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
  }
}
