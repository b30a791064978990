/*
 * Runs each Unity-facing fragment end to end against services started in-process through
 * StandInHost, and prints every listener call so the output shows what a Unity player would
 * receive. The run has five steps: a dictation through both dictation fragments, an IVC voice
 * request and then a text request, four logger calls read back from the logger service's logged
 * list, and a voice command activation plus one callback relayed through
 * UnityVoiceCommandListenerBinding. Requests and replies are Messenger messages handled on the
 * main looper, so each step idles the looper before the effects of what it sent can be seen.
 */
package com.lorletix.assistant.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.lorletix.assistant.api.unity.dictation.UnityDictationServiceFragment;
import com.lorletix.assistant.api.unity.immersivevoicecommands.UnityIVCServiceFragment;
import com.lorletix.assistant.api.unity.logging.UnityPlatformLoggerServiceFragment;
import com.lorletix.assistant.api.unity.voicecommand.UnityVoiceCommandListener;
import com.lorletix.assistant.api.unity.voicecommand.UnityVoiceCommandListenerBinding;
import com.lorletix.assistant.api.unity.voicecommand.UnityVoiceCommandServiceFragment;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationListener;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCEventsListener;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCSDK;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.WitRuntimeConfiguration;
import com.lorletix.assistant.api.voicesdk.logging.PlatformLogger;
import com.lorletix.assistant.service.voicesdk.dictation.PlatformDictationService;
import com.lorletix.assistant.service.voicesdk.immersivevoicecommands.IVCService;
import com.lorletix.assistant.service.voicesdk.logging.PlatformLoggerService;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Unity player's part for every fragment, with Robolectric as Android and the
 * stand-ins of stubs/ as the platform app. What the user says is the stand-in microphone's input:
 * mvn -B -q test -Dtest=UnityHostExample -Dsay="..."
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
  /**
   * Client version handed to each versioned fragment; from major version 57 on, IVC events carry a
   * requestId.
   */
  private static final String VERSION = "57.0";

  /**
   * Drains the main looper, where the Messenger handlers run, so queued sends and replies are
   * delivered before the next step.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A listener proxy, as Unity's AndroidJavaProxy is, that prints each call it receives. */
  private static <T> T printing(Class<T> type) {
    // Prints each call under its step heading with a two-space indent; StandInHost.listener
    // formats calls as name[args].
    return StandInHost.listener(type, call -> System.out.println("  " + call));
  }

  /**
   * Drives one dictation. The listener is set before startDictation, and the first idle lets the
   * start reach the service. hear then feeds the phrase at mic level 40, and the last idle
   * delivers the stop and the final callbacks.
   */
  private static void dictate(PlatformDictationService service, PlatformDictationSDK sdk,
      String say) {
    sdk.setListener(printing(PlatformDictationListener.class));
    sdk.startDictation();
    idle();
    service.hear(say, 40);
    sdk.stopDictation();
    idle();
  }

  @Test
  public void run() {
    // The phrase comes from the say system property and defaults to "open the door". It is used in
    // every step: as dictation and IVC input, as text, as a log annotation and as slot values.
    String say = System.getProperty("say", "open the door");
    // setup() takes the Activity through create, start and resume, and each createAndAttach
    // attaches its fragment to this one Activity.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Each start registers the service's binder under its class name, so the connections the
    // fragments open reach these instances; logged is read back in step 4.
    PlatformDictationService dictation = StandInHost.start(PlatformDictationService.class);
    IVCService ivc = StandInHost.start(IVCService.class);
    PlatformLoggerService logged = StandInHost.start(PlatformLoggerService.class);

    System.out.println("1. Dictation, UnityDictationServiceFragment: \"" + say + "\"");
    dictate(dictation,
        UnityDictationServiceFragment.createAndAttach(activity, VERSION).getService(), say);

    System.out.println("2. Dictation, the older unity.UnityDictationServiceFragment");
    com.lorletix.assistant.api.unity.UnityDictationServiceFragment older =
        com.lorletix.assistant.api.unity.UnityDictationServiceFragment.createAndAttach(activity);
    // The older fragment takes no version and is idled before getService is read, the same order
    // its own test uses.
    idle();
    dictate(dictation, older.getService(), say);

    System.out.println("3. Immersive voice commands, UnityIVCServiceFragment: voice, then text");
    IVCSDK sdk = UnityIVCServiceFragment.createAndAttach(activity, VERSION).getService();
    sdk.setListener(printing(IVCEventsListener.class));
    // The runtime config is set and then delivered by the idle before the first activate.
    WitRuntimeConfiguration config = new WitRuntimeConfiguration();
    config.clientName = "wit-unity";
    sdk.setRuntimeConfig(config);
    idle();
    sdk.activate();
    idle();
    // hear is called while the voice request is listening, between activate and deactivate; 0.6 is
    // the mic level the listener then prints.
    ivc.hear(say, 0.6f);
    sdk.deactivate();
    idle();
    // The two-argument activate sends text instead of audio, so this request prints no listening
    // or mic events.
    sdk.activate(say, "{}");
    idle();

    System.out.println("4. Logging, UnityPlatformLoggerServiceFragment; the logger service got:");
    PlatformLogger logger =
        UnityPlatformLoggerServiceFragment.createAndAttach(activity, VERSION).getService();
    // Times are passed as strings of epoch milliseconds; the logging test shows they reach the
    // service unchanged.
    logger.logInteractionStart("example-1", String.valueOf(System.currentTimeMillis()));
    logger.logInteractionPoint("transcribed", String.valueOf(System.currentTimeMillis()));
    logger.logAnnotation("phrase", say);
    logger.logInteractionEndSuccess(String.valueOf(System.currentTimeMillis()));
    idle();
    // After the idle, logged holds one message per logger call, in call order, and each is printed
    // as its code and data Bundle.
    for (Message entry : logged.logged) {
      System.out.println("  " + entry.what + " " + entry.getData());
    }

    System.out.println("5. Voice commands, UnityVoiceCommandServiceFragment, then one relayed");
    // activate with true runs the voice command SDK in development mode; the SDK reports what it
    // did under the log tag VoiceCommandSDK, which is read back here from ShadowLog.
    UnityVoiceCommandServiceFragment.createAndAttach(activity, VERSION).activate("example", true);
    ShadowLog.getLogsForTag("VoiceCommandSDK").forEach(
        item -> System.out.println("  VoiceCommandSDK: " + item.msg));
    // Each word becomes a string slot, so "open the door" yields word1=open, word2=the and
    // word3=door; the binding turns these into the JSON object the Unity listener receives.
    Bundle slots = new Bundle();
    String[] words = say.split("\\s+");
    for (int i = 0; i < words.length; i++) {
      slots.putString("word" + (i + 1), words[i]);
    }
    // The binding is called directly, with the phrase's UTF-8 bytes as the intent structure and
    // the phrase as the transcription and the matched phrase.
    new UnityVoiceCommandListenerBinding(printing(UnityVoiceCommandListener.class)).onCallback(
        "example-command", say.getBytes(StandardCharsets.UTF_8), slots, say, "interaction-x", say);
  }
}
