/*
 * Owns a VoiceCommandSDK in a headless fragment attached to an activity. createAndAttach returns
 * any fragment already under the tag as it is, or else adds a new one with a service built from
 * the activity. onDetach shuts the service down and clears it. initializeApp recreates the service
 * only when it is null, and activate forwards an app id with a fixed device type.
 */
package com.lorletix.assistant.api.unity.voicecommand;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.assistant.sdk.app.client.core.DeviceType;
import com.facebook.assistant.sdk.app.client.voicecommands.VoiceCommandSDK;

public class UnityVoiceCommandServiceFragment extends Fragment {
  private static final String TAG = "Assistant:UVCSF";
  /**
   * Set once per process when the class is initialized, so default-tag calls return the same
   * fragment.
   */
  private static final String FRAGMENT_TAG = "Assistant:UVCSF:" + SystemClock.elapsedRealtime();

  private VoiceCommandSDK mVoiceCommandService;

  public static UnityVoiceCommandServiceFragment createAndAttach(
      Activity activity, String clientSDKVersion) {
    return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
  }

  public static UnityVoiceCommandServiceFragment createAndAttach(
      Activity activity, String tag, String clientSDKVersion) {
    UnityVoiceCommandServiceFragment fragment =
        (UnityVoiceCommandServiceFragment) activity.getFragmentManager().findFragmentByTag(tag);

    if (fragment == null) {
      fragment = new UnityVoiceCommandServiceFragment();
      fragment.mVoiceCommandService = new VoiceCommandSDK(activity);

      Log.d(TAG, "Creating and adding fragment.");
      activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
    }

    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.d(TAG, "Assistant VoiceCommand Fragment is attached.");
  }

  /**
   * After onDetach clears the service, this recreates it with the no-argument constructor; an
   * existing service is left in place.
   */
  public void initializeApp() {
    if (mVoiceCommandService == null) {
      mVoiceCommandService = new VoiceCommandSDK();
    }
  }

  @Override
  public void onDetach() {
    Log.d(TAG, "Assistant VoiceCommand Fragment is detached.");
    if (mVoiceCommandService != null) {
      mVoiceCommandService.shutdown();
      mVoiceCommandService = null;
    }
    super.onDetach();
  }

  public void detach() {
    getFragmentManager().beginTransaction().detach(this).commit();
  }

  public VoiceCommandSDK getService() {
    return mVoiceCommandService;
  }

  public void activate(String appId, boolean inDevelopment) {
    // Needs a non-null service, from createAndAttach or initializeApp, or this call throws.
    mVoiceCommandService.activate(appId, inDevelopment, DeviceType.OCULUS);
  }

}
