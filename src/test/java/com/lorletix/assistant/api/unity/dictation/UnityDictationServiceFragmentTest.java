/*
 * Exercises the versioned UnityDictationServiceFragment against either a running
 * PlatformDictationService or a recording binder that never answers; with the recording binder,
 * answer writes the service's replies by hand. The cases cover a full dictation, the configuration
 * carried by the start message, filtering of replies by session and interaction, bind failures,
 * the client-side timeout, and replacing a fragment under the same tag. Every step idles the main
 * looper because requests and replies are Messenger messages handled there.
 */
package com.lorletix.assistant.api.unity.dictation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.lorletix.assistant.api.StandInHost;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationConfiguration;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationListener;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;
import com.lorletix.assistant.service.voicesdk.StandInService;
import com.lorletix.assistant.service.voicesdk.dictation.PlatformDictationService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityDictationServiceFragmentTest {
  private static final String SERVICE = PlatformDictationService.class.getName();

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final List<String> calls = new CopyOnWriteArrayList<>();
  /**
   * Messages seen by the recording binder; the replyTo of the first one is where answer sends
   * replies.
   */
  private final List<Message> received = new ArrayList<>();

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Attaches a fragment under tag at client version 60.0, sets the shared listener and idles so
   * the bind completes. Different tags give separate fragments, and the last test shows that the
   * same tag replaces the earlier one.
   */
  private PlatformDictationSDK attach(String tag) {
    PlatformDictationSDK sdk =
        UnityDictationServiceFragment.createAndAttach(activity, tag, "60.0").getService();
    sdk.setListener(StandInHost.listener(PlatformDictationListener.class, calls::add));
    idle();
    return sdk;
  }

  /**
   * Runs one dictation and returns the calls expected from it. hear at level 12 yields one mic
   * level, then one partial per word as the phrase grows ("hello", then "hello world"), the final
   * transcription and onStopped, all under interaction-1.
   */
  private static List<String> dictate(PlatformDictationService service, PlatformDictationSDK sdk) {
    sdk.startDictation();
    idle();
    service.hear("hello world", 12);
    idle();
    sdk.stopDictation();
    idle();
    return List.of("onStart[interaction-1]", "onMicAudioLevel[interaction-1, 12]",
        "onPartialTranscription[interaction-1, hello]",
        "onPartialTranscription[interaction-1, hello world]",
        "onFinalTranscription[interaction-1, hello world]", "onStopped[interaction-1]");
  }

  /** Sends the client a reply as the service would. */
  private void answer(int what, String session, Object... keysAndValues) {
    // keysAndValues alternate between keys and values, and the idle delivers the reply to the
    // client.
    StandInService.reply(received.get(0).replyTo, what, session, keysAndValues);
    idle();
  }

  @Test
  public void dictatesAPhraseThroughTheFragment() {
    PlatformDictationService service = StandInHost.start(PlatformDictationService.class);
    PlatformDictationSDK sdk =
        UnityDictationServiceFragment.createAndAttach(activity, "60.0").getService();
    sdk.setListener(StandInHost.listener(PlatformDictationListener.class, calls::add));
    idle();

    assertEquals(dictate(service, sdk), calls);
  }

  @Test
  public void startMessageCarriesTheConfiguration() {
    // Nothing answers on this binder, so received holds exactly what the client sent.
    StandInHost.bind(SERVICE, StandInHost.recording(received));
    PlatformDictationConfiguration configuration = new PlatformDictationConfiguration();
    configuration.locale = "fr_FR";

    attach("config").startDictation(configuration);
    idle();

    // The configuration travels in the second message, after a first one with code 3009, as a
    // nested Bundle under "configuration" holding toBundle's locale key.
    assertEquals(3009, received.get(0).what);
    assertEquals(3001, received.get(1).what);
    Bundle sent = received.get(1).getData().getBundle("configuration");
    assertEquals("fr_FR", sent.getString("locale"));
  }

  @Test
  public void activeDictationRefusesDuplicatesAndIgnoresOtherSessionsAndInteractions()
{
    StandInHost.bind(SERVICE, StandInHost.recording(received));
    PlatformDictationSDK sdk = attach("rules");
    sdk.startDictation();
    idle();
    // Session id the client put in its first message; only replies that carry it are acted on.
    String session = received.get(0).getData().getString("session");

    // A second start while one is active is refused at once with DuplicateRequest and an empty
    // interactionId.
    sdk.startDictation();
    // Outcome per reply: a state from "another" session is ignored; lowercase "listening" for this
    // session starts i1 and gives onStart[i1]; 3004 from another session or from interaction i2 is
    // dropped; the INACTIVE state for i2 gives no callback; the error for i1 is passed on, and
    // isActive is false afterwards.
    answer(3007, "another", "transcriptionState", "LISTENING", "interactionId", "i0");
    answer(3007, session, "transcriptionState", "listening", "interactionId", "i1");
    answer(3004, "another", "interactionId", "i1", "transcriptionResponse", "not mine");
    answer(3004, session, "interactionId", "i2", "transcriptionResponse", "old");
    answer(3004, session, "interactionId", "i1", "transcriptionResponse", "mine");
    answer(3007, session, "transcriptionState", "INACTIVE", "interactionId", "i2");
    answer(3008, session, "interactionId", "i1", "errorType", "Network", "errorMessage", "lost");

    assertEquals(List.of("onError[, DuplicateRequest, A dictation session is already active]",
        "onStart[i1]", "onPartialTranscription[i1, mine]", "onError[i1, Network, lost]"), calls);
    assertFalse(sdk.isActive());
  }

  @Test
  public void serviceThatCannotBeReachedIsReported() {
    // Between them, an unbindable component and bindService throwing SecurityException yield one
    // onError with ServiceBindFailed and one onServiceNotAvailable, and the denied SDK reports
    // isSupported false.
    shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
        VoiceSDKConnection.getServiceIntent(SERVICE).getComponent());
    attach("unbindable");
    shadowOf(RuntimeEnvironment.getApplication())
        .setThrowInBindService(new SecurityException("not allowed"));
    PlatformDictationSDK denied = attach("denied");

    assertEquals(List.of("onError[, ServiceDenied, ServiceBindFailed]",
        "onServiceNotAvailable[ServiceDenied, Cannot connect to the service]"), calls);
    assertFalse(denied.isSupported());
  }

  @Test
  public void noAnswerForEightSecondsIsAClientTimeout() throws Exception {
    // Nothing answers the start, so after the eight-second limit the client reports ClientTimeout
    // with an empty interactionId, clears its request and sends one more message, with code 3010.
    StandInHost.bind(SERVICE, StandInHost.recording(received));
    PlatformDictationSDK sdk = attach("silent");
    sdk.startDictation();
    idle();

    // Real time has to pass, so the test sleeps 8500 ms, a margin past the limit; the idle then
    // delivers what the timeout queued.
    Thread.sleep(8500);
    idle();

    assertEquals(List.of("onError[, ClientTimeout, Client timed out while waiting for the "
        + "platform dictation service to respond]"), calls);
    assertFalse(sdk.isRequestActive());
    assertEquals(3010, received.get(received.size() - 1).what);
  }

  @Test
  public void secondCreateAndAttachShutsTheFirstServiceDown() {
    // Two attaches under one tag: the first fragment unbinds and leaves one bound connection, and
    // calls equals a single dictation's sequence, so the first SDK's listener receives nothing.
    PlatformDictationService service = StandInHost.start(PlatformDictationService.class);
    PlatformDictationSDK first = attach("again");
    PlatformDictationSDK second = attach("again");

    assertNotSame(first, second);
    assertEquals(1,
        shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    assertEquals(1,
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    assertEquals(dictate(service, second), calls);
  }
}
