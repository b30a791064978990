/*
 * Attaches a headless fragment that owns a PlatformDictationSDK for as long as the fragment is
 * attached to an activity. createAndAttach reuses a fragment already registered under the tag, or
 * else adds a new one. onAttach then builds and connects the service, and onDetach shuts it down
 * and clears it.
 */
package com.lorletix.assistant.api.unity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;

public class UnityDictationServiceFragment extends Fragment {
  private static final String TAG = "Assistant:UDSF";
  /**
   * Computed once when the class is initialized, so every default-tag call in one process looks up
   * the same fragment.
   */
  private static final String FRAGMENT_TAG =
      "AssistantManagerFragment-" + SystemClock.elapsedRealtime();

  private PlatformDictationSDK mDictationService;

  public static UnityDictationServiceFragment createAndAttach(Activity activity) {
    return createAndAttach(activity, FRAGMENT_TAG);
  }

  public static UnityDictationServiceFragment createAndAttach(Activity activity, String tag) {
    UnityDictationServiceFragment fragment =
        (UnityDictationServiceFragment) activity.getFragmentManager().findFragmentByTag(tag);
    if (fragment == null) {
      fragment = new UnityDictationServiceFragment();
      Log.d(TAG, "Creating and adding fragment.");
      // commit() is queued, so onAttach and its connect run after this method has returned.
      activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
    }

    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.d(TAG, "Assistant Dictation Fragment is attached.");
    mDictationService = new PlatformDictationSDK(getContext(), "");
    mDictationService.connect();
  }

  @Override
  public void onDetach() {
    Log.d(TAG, "Assistant Dictation Fragment is deattached.");
    mDictationService.shutdown();
    mDictationService = null;
    super.onDetach();
  }

  public void detach() {
    getFragmentManager().beginTransaction().detach(this).commit();
  }

  @Deprecated
  public PlatformDictationSDK getService() {
    return mDictationService;
  }
}
