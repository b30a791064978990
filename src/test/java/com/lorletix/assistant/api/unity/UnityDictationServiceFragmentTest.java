/*
 * Checks the older unity.UnityDictationServiceFragment, whose createAndAttach takes no version: a
 * full dictation reaches the listener, and destroying the Activity shuts the fragment's service
 * down.
 */
package com.lorletix.assistant.api.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorletix.assistant.api.StandInHost;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationListener;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;
import com.lorletix.assistant.service.voicesdk.dictation.PlatformDictationService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityDictationServiceFragmentTest {
  @Test
  public void dictatesAndIsShutDownWithTheActivity() {
    PlatformDictationService service = StandInHost.start(PlatformDictationService.class);
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    UnityDictationServiceFragment fragment =
        UnityDictationServiceFragment.createAndAttach(controller.get());
    // Idled before getService is read and the listener is set, so the fragment's attach and bind
    // have run first.
    shadowOf(Looper.getMainLooper()).idle();
    PlatformDictationSDK sdk = fragment.getService();
    List<String> calls = new ArrayList<>();
    sdk.setListener(StandInHost.listener(PlatformDictationListener.class, calls::add));

    sdk.startDictation();
    shadowOf(Looper.getMainLooper()).idle();
    service.hear("good morning", 5);
    sdk.stopDictation();
    shadowOf(Looper.getMainLooper()).idle();
    controller.destroy();

    // Indexes 4 and 5 come after onStart, onMicAudioLevel and the two partial transcriptions, one
    // per word.
    assertEquals("onFinalTranscription[interaction-1, good morning]", calls.get(4));
    assertEquals("onStopped[interaction-1]", calls.get(5));
    // After destroy the fragment hands out null, and exactly one service connection has been
    // unbound: the one the fragment opened.
    assertNull(fragment.getService());
    assertEquals(1,
        shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }
}
