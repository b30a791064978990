/*
 * Checks that UnityVoiceCommandListenerBinding passes every argument through unchanged except the
 * slot Bundle, which becomes a JSON object of its string entries only: place=home is kept and the
 * int count=2 is dropped.
 */
package com.lorletix.assistant.api.unity.voicecommand;

import static org.junit.Assert.assertArrayEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityVoiceCommandListenerBindingTest {
  @Test
  public void passesTheCommandOnWithItsStringSlotsAsJson() {
    Object[] got = new Object[6];
    UnityVoiceCommandListenerBinding binding = new UnityVoiceCommandListenerBinding(
        (id, intent, slots, transcription, interactionId, phrase) -> System.arraycopy(
            new Object[] {id, intent, slots, transcription, interactionId, phrase}, 0, got, 0, 6));
    byte[] intent = {1, 2, 3};
    Bundle slots = new Bundle();
    slots.putString("place", "home");
    slots.putInt("count", 2);

    binding.onCallback("cmd-1", intent, slots, "go home", "interaction-1", "go <place>");

    assertArrayEquals(new Object[] {"cmd-1", intent, "{\"place\":\"home\"}", "go home",
        "interaction-1", "go <place>"}, got);
  }
}
