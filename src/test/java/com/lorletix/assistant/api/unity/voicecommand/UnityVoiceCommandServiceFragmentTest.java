/*
 * Follows UnityVoiceCommandServiceFragment through activation, Activity destroy and rebuild,
 * reading what the VoiceCommandSDK did from the messages it logs under the VoiceCommandSDK tag.
 */
package com.lorletix.assistant.api.unity.voicecommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.assistant.sdk.app.client.voicecommands.VoiceCommandSDK;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityVoiceCommandServiceFragmentTest {
  /**
   * Returns the SDK's log messages so far and clears the log, so each assertion sees only the
   * calls made since the previous one.
   */
  private static List<String> sdkLog() {
    List<String> log = ShadowLog.getLogsForTag("VoiceCommandSDK").stream()
        .map(item -> item.msg).collect(Collectors.toList());
    ShadowLog.clear();
    return log;
  }

  @Test
  public void activatesForTheHeadsetAndIsRebuiltAfterDetach() {
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    UnityVoiceCommandServiceFragment fragment =
        UnityVoiceCommandServiceFragment.createAndAttach(controller.get(), "1.0");
    shadowOf(Looper.getMainLooper()).idle();
    // Drops the lines logged while attaching, so the first check starts at activate.
    ShadowLog.clear();

    fragment.activate("app-id", true);
    controller.destroy();
    // activate logs the app id, the development flag and OCULUS; destroy logs shutdown and leaves
    // getService returning null.
    assertEquals(List.of("activate app-id inDevelopment=true OCULUS", "shutdown"), sdkLog());
    assertNull(fragment.getService());

    // initializeApp rebuilds the SDK once: the second call logs nothing and keeps the same
    // instance, which the later activate then uses.
    fragment.initializeApp();
    VoiceCommandSDK rebuilt = fragment.getService();
    fragment.initializeApp();
    fragment.activate("app-id", false);
    assertSame(rebuilt, fragment.getService());
    assertEquals(List.of("created", "activate app-id inDevelopment=false OCULUS"), sdkLog());
  }
}
