/*
 * Checks UnityIVCServiceFragment at client version 57.0 against a running IVCService: a voice
 * request and then a text request reach the listener through the requestId overloads, and a second
 * fragment under the same tag leaves exactly one bound connection.
 */
package com.lorletix.assistant.api.unity.immersivevoicecommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorletix.assistant.api.StandInHost;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCEventsListener;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCSDK;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.WitRuntimeConfiguration;
import com.lorletix.assistant.service.voicesdk.immersivevoicecommands.IVCService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityIVCServiceFragmentTest {
  @Test
  public void voiceAndTextRequestsReachTheListener() {
    IVCService service = StandInHost.start(IVCService.class);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    IVCSDK sdk = UnityIVCServiceFragment.createAndAttach(activity, "57.0").getService();
    List<String> calls = new ArrayList<>();
    sdk.setListener(StandInHost.listener(IVCEventsListener.class, calls::add));
    WitRuntimeConfiguration config = new WitRuntimeConfiguration();
    config.clientName = "wit-unity";
    // Set before the first idle, so the config is delivered before any request starts.
    sdk.setRuntimeConfig(config);
    shadowOf(Looper.getMainLooper()).idle();

    sdk.activate();
    shadowOf(Looper.getMainLooper()).idle();
    // Right after activate both the request and the mic are active, and deactivate clears both.
    assertTrue(sdk.isActive() && sdk.isMicActive());
    // hear feeds two words at level 0.5. Each word produces a mic level, a partial transcription
    // of the phrase so far, and a partial response whose JSON text field holds that phrase.
    service.hear("turn left", 0.5f);
    sdk.deactivate();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(sdk.isActive() || sdk.isMicActive());
    // The text request skips listening and mic events and goes from creation straight to the full
    // transcription, response and completion, under request-2 because request ids count up.
    sdk.activate("go home", "{}");
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of("onRequestCreated[request-1]", "onStartListening[request-1]",
        "onMicLevelChanged[0.5, request-1]", "onPartialTranscription[turn, request-1]",
        "onPartialResponse[{\"text\":\"turn\"}, request-1]", "onMicLevelChanged[0.5, request-1]",
        "onPartialTranscription[turn left, request-1]",
        "onPartialResponse[{\"text\":\"turn left\"}, request-1]",
        "onStoppedListening[0, request-1]", "onFullTranscription[turn left, request-1]",
        "onResponse[{\"text\":\"turn left\"}, request-1]", "onRequestCompleted[request-1]",
        "onRequestCreated[request-2]", "onFullTranscription[go home, request-2]",
        "onResponse[{\"text\":\"go home\"}, request-2]", "onRequestCompleted[request-2]"), calls);
  }

  @Test
  public void secondCreateAndAttachConnectsTheNewService() {
    StandInHost.start(IVCService.class);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Both attaches use the tag "again"; the second is checked without an idle, right after
    // createAndAttach returns.
    UnityIVCServiceFragment.createAndAttach(activity, "again", "57.0");
    shadowOf(Looper.getMainLooper()).idle();
    UnityIVCServiceFragment.createAndAttach(activity, "again", "57.0");

    assertEquals(1,
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
  }
}
