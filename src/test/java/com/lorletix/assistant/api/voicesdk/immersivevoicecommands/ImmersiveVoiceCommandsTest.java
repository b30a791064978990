package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.lorletix.assistant.api.StandInHost;
import com.lorletix.assistant.service.voicesdk.StandInService;
import com.lorletix.assistant.service.voicesdk.immersivevoicecommands.IVCService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveVoiceCommandsTest {
  private final List<String> calls = new ArrayList<>();

  private static void idle() {
    // StandInService handles messages through a Handler on the main Looper, so a sent message is
    // only handled when this runs.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private IVCSDK connect(String version, String clientName) {
    IVCSDK sdk = new IVCSDK(RuntimeEnvironment.getApplication(), version);
    sdk.setListener(StandInHost.listener(IVCEventsListener.class, calls::add));
    WitRuntimeConfiguration config = new WitRuntimeConfiguration();
    config.clientName = clientName;
    sdk.setRuntimeConfig(config);
    sdk.connect();
    return sdk;
  }

  /** The calls that a request activated on the stand-in makes when it hears "hi". */
  private List<String> hearHi(String version, String clientName) {
    IVCService service = StandInHost.start(IVCService.class);
    // hearHi is called several times within one test, and calls is shared, so it is cleared here
    // so that each result holds only this request's callbacks.
    calls.clear();
    connect(version, clientName).activate("{}");
    // The idle lets the service register the listening request before hear runs; StandInService
    // hears nothing while no request listens.
    idle();
    service.hear("hi", 1f);
    idle();
    // The copy keeps the returned list unchanged when a later call clears calls.
    return new ArrayList<>(calls);
  }

  @Test
  public void clientVersionAndNameDecideOverloadsAndPartialResponses() {
    String partial = "onPartialResponse[{\"text\":\"hi\"}]";
    // On activation the service's first reply is code 1011, so these versions, including one that
    // is not a number, must turn that reply into onRequestCreated.
    for (String version : new String[] {"56.9", "57", "x.1"}) {
      assertEquals(version, "onRequestCreated", hearHi(version, "other").get(0));
    }
    // For the wit-unity client, partial responses (code 1007, JSON {"text":"hi"}) start at version
    // 44.0; for any other client they arrive even at version 1.0.
    assertFalse(hearHi("43.9", "wit-unity").contains(partial));
    assertTrue(hearHi("44.0", "wit-unity").contains(partial));
    assertTrue(hearHi("1.0", "other").contains(partial));
  }

  @Test
  public void abortingAListeningRequestEndsIt() {
    // A freshly started service counts ids from zero, so the first request is "request-1", and the
    // abort has to name that id to pass the service's id check.
    StandInHost.start(IVCService.class);
    IVCSDK sdk = connect("57.0", "other");
    sdk.activate();
    idle();
    sdk.deactivateAndAbortRequest("request-1");
    idle();

    assertEquals("onAborted[request-1]", calls.get(calls.size() - 1));
    assertFalse(sdk.isActive() || sdk.isMicActive());
  }

  @Test
  public void otherCodesReachTheirCallbacksAndStateDecidesActivity() {
    List<Message> received = new ArrayList<>();
    // Nothing answers here on its own: the first recorded message supplies the SDK's session and
    // reply Messenger, so that each reply below is sent by hand.
    StandInHost.bind(IVCService.class.getName(), StandInHost.recording(received));
    IVCSDK sdk = connect("57.0", "other");
    sdk.activate();
    idle();
    Message request = received.get(0);
    String session = request.getData().getString("session");

    StandInService.reply(request.replyTo, 1, session, "requestId", "r", "error", "E",
        "errorMessage", "M", "json", "{}");
    StandInService.reply(request.replyTo, 2, session, "error", "E", "errorMessage", "M");
    StandInService.reply(request.replyTo, 1014, session, "requestId", "r");
    StandInService.reply(request.replyTo, 1015, session, "requestId", "r");
    StandInService.reply(request.replyTo, 1019, session, "requestId", "r",
        "finishTimestamp", 5L, "duration", 1.5);
    StandInService.reply(request.replyTo, 1018, session, "state", IVCState.PROCESSING);
    idle();
    // The callbacks come in the order of the replies, and the state reply 1018 adds no entry.
    assertEquals(List.of("onError[E, M, {}, r]", "onServiceNotAvailable[E, M]",
        "onMicDataSent[r]", "onMinimumWakeThresholdHit[r]",
        "onAudioDurationTrackerFinished[5, 1.5]"), calls);
    assertTrue(sdk.isActive() && sdk.isRequestActive());

    StandInService.reply(request.replyTo, 1018, session, "state", IVCState.LISTENING);
    idle();
    // LISTENING leaves the SDK active with no request active, while PROCESSING made a request
    // active.
    assertTrue(sdk.isActive() && !sdk.isRequestActive());

    // The listener is cleared first, so this checks that a state reply with no listener set still
    // completes, with the SDK reported as active afterwards.
    sdk.setListener(null);
    StandInService.reply(request.replyTo, 1018, session, "state", IVCState.IDLE);
    idle();
    assertTrue(sdk.isActive());
  }

  @Test
  public void runtimeConfigurationSurvivesItsBundle() {
    WitRuntimeConfiguration config = new WitRuntimeConfiguration();
    config.witConfiguration.clientAccessToken = "token";
    config.minKeepAliveVolume = 0.1f;
    config.minKeepAliveTimeInSeconds = 3f;
    config.minTranscriptionKeepAliveTimeInSeconds = 4f;
    config.maxRecordingTime = 5f;
    config.soundWakeThreshold = 0.2f;
    config.sampleLengthInMs = 20;
    config.micBufferLengthInSeconds = 2f;
    config.maxConcurrentRequests = 3;
    config.sendAudioToWit = false;
    config.preferredActivationOffset = 0.5f;
    config.clientName = "wit-unity";
    config.serverVersion = "20240101";
    config.serverHost = "example.test";
    config.alwaysRecord = true;
    // Every field holds a value other than its default, so a field that toBundle or fromBundle
    // dropped would change this string.
    String expected = config.toBundle().toString();

    assertEquals(expected, new WitRuntimeConfiguration().fromBundle(config.toBundle())
        .toBundle().toString());

    Bundle some = new Bundle();
    some.putString(WitRuntimeConfiguration.BUNDLE_CLIENT_NAME, "wit-unity");
    some.putInt(WitRuntimeConfiguration.BUNDLE_MAX_CONCURRENT_REQUESTS, 3);
    WitRuntimeConfiguration changed = new WitRuntimeConfiguration();
    changed.clientName = "wit-unity";
    changed.maxConcurrentRequests = 3;
    // A Bundle that holds only two keys changes only those two fields, and fromBundle(null)
    // returns the configuration unchanged, which allows the chain.
    assertEquals(changed.toBundle().toString(),
        new WitRuntimeConfiguration().fromBundle(some).fromBundle(null).toBundle().toString());
  }

  @Test
  public void onlySingleBitServiceStatesMap() {
    // Each of the four single bits maps to a state; a value with two bits set (3) or an unmapped
    // bit (16) gives IDLE.
    assertEquals(IVCState.IDLE, IVCState.fromVoiceSDKClientState(1));
    assertEquals(IVCState.ACTIVE_WAITING_FOR_SPEECH, IVCState.fromVoiceSDKClientState(2));
    assertEquals(IVCState.LISTENING, IVCState.fromVoiceSDKClientState(4));
    assertEquals(IVCState.PROCESSING, IVCState.fromVoiceSDKClientState(8));
    assertEquals(IVCState.IDLE, IVCState.fromVoiceSDKClientState(3));
    assertEquals(IVCState.IDLE, IVCState.fromVoiceSDKClientState(16));
  }
}
