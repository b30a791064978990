/*
 * Keeps a PlatformDictationSDK alive in a headless fragment tied to an activity. For a new tag,
 * createAndAttach adds a fragment holding an unconnected service, and onAttach connects it. For a
 * fragment already under the tag, it shuts down the old service, connects a fresh one and commits
 * an attach. onDetach shuts the service down and nulls it, and the next onAttach rebuilds it from
 * the version that the last createAndAttach stored statically.
 */
package com.lorletix.assistant.api.unity.dictation;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;

public class UnityDictationServiceFragment extends Fragment {
    private static final String TAG = "Assistant:UDSF";
    /**
     * Fixed for the process when the class is initialized, so repeated default calls find the same
     * fragment.
     */
    private static final String FRAGMENT_TAG =
            "Assistant:UDSF:" + SystemClock.elapsedRealtime();
    /**
     * Static, so every instance shares it, and onAttach uses the version from the most recent
     * createAndAttach call.
     */
    private static String mClientSDKVersion = "";

    private PlatformDictationSDK mDictationService;

    public static UnityDictationServiceFragment createAndAttach(
            Activity activity, String clientSDKVersion) {
        return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
    }

    public static UnityDictationServiceFragment createAndAttach(
            Activity activity, String tag, String clientSDKVersion) {
        UnityDictationServiceFragment fragment =
                (UnityDictationServiceFragment) activity.getFragmentManager()
                        .findFragmentByTag(tag);

        // Stored before branching, so a later rebuild in onAttach uses this call's version even
        // for a reused fragment.
        mClientSDKVersion = clientSDKVersion;

        if (fragment == null) {
            Log.d(TAG, "Creating and adding service fragment.");
            fragment = new UnityDictationServiceFragment();
            fragment.mDictationService = new PlatformDictationSDK(activity, clientSDKVersion);

            // The commit is queued, so the returned fragment already holds the service, but the
            // service is connected only once onAttach runs.
            activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
        } else {
            Log.d(TAG, "Re-attaching service fragment");

            // The previous service is shut down before it is replaced, so its connection is closed
            // before the new one is opened.
            if (fragment.mDictationService != null) {
                fragment.mDictationService.shutdown();
                fragment.mDictationService = null;
            }

            fragment.mDictationService = new PlatformDictationSDK(activity, clientSDKVersion);
            // The attach transaction does not run onAttach again, so the new service is connected
            // here.
            fragment.mDictationService.connect(activity);
            activity.getFragmentManager().beginTransaction().attach(fragment).commit();
        }

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A service built by the first createAndAttach is connected here. If onDetach cleared it,
        // a new one is built with the last stored version.
        if (mDictationService != null) {
            Log.d(TAG, "Assistant Dictation Fragment is attached.");
            mDictationService.connect(getActivity());
        } else {
            Log.d(TAG, "onAttach: Instantiating");
            mDictationService = new PlatformDictationSDK(getActivity(), mClientSDKVersion);
            mDictationService.connect(getActivity());
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "Assistant Dictation Fragment is deattached.");
        if (mDictationService != null) {
            mDictationService.shutdown();
            mDictationService = null;
        }

        super.onDetach();
    }

    public void detach() {
        FragmentManager fragmentManager = getFragmentManager();
        if(fragmentManager != null) {
            fragmentManager.beginTransaction().detach(this).commit();
        }
    }

    public PlatformDictationSDK getService() {
        return mDictationService;
    }
}
