/*
 * Holds a PlatformLogger in a headless fragment so logging stays connected while the fragment is
 * attached. The first createAndAttach for a tag adds the fragment with a built logger, which
 * onAttach connects. A later call with the same tag shuts down the existing logger, connects a new
 * one and commits an attach. onDetach shuts down and clears the logger, and onAttach then rebuilds
 * it using the version that createAndAttach stored last.
 */
package com.lorletix.assistant.api.unity.logging;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.logging.PlatformLogger;

public class UnityPlatformLoggerServiceFragment extends Fragment {
    private static final String TAG = "Assistant:UVSDKLogger";
    /**
     * Evaluated once when the class is initialized, so within one process the default tag stays
     * the same and default calls reuse one fragment.
     */
    private static final String FRAGMENT_TAG =
            "Assistant:UVSDKLogger:" + SystemClock.elapsedRealtime();
    /**
     * Static and shared, so the latest createAndAttach wins; onAttach reads it only when it has to
     * rebuild the logger.
     */
    private static String mClientSDKVersion = "";

    private PlatformLogger mVoiceSDKLogger;

    public static UnityPlatformLoggerServiceFragment createAndAttach(
            Activity activity, String clientSDKVersion) {
        return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
    }

    public static UnityPlatformLoggerServiceFragment createAndAttach(
            Activity activity, String tag, String clientSDKVersion) {
        UnityPlatformLoggerServiceFragment fragment =
                (UnityPlatformLoggerServiceFragment) activity.getFragmentManager()
                        .findFragmentByTag(tag);

        mClientSDKVersion = clientSDKVersion;

        if (fragment == null) {
            fragment = new UnityPlatformLoggerServiceFragment();
            fragment.mVoiceSDKLogger = new PlatformLogger(activity, clientSDKVersion);

            Log.d(TAG, "Creating and adding service fragment.");
            // Queued rather than run at once, so the returned fragment holds an unconnected logger
            // until onAttach.
            activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
        } else {
            Log.d(TAG, "Re-attaching fragment");
            // The previous logger is shut down first, so its connection does not outlive the
            // reference.
            if (fragment.mVoiceSDKLogger != null) {
                fragment.mVoiceSDKLogger.shutdown();
                fragment.mVoiceSDKLogger = null;
            }

            fragment.mVoiceSDKLogger = new PlatformLogger(activity, clientSDKVersion);
            // onAttach does not run again on attach, so the logger built above is connected here.
            fragment.mVoiceSDKLogger.connect(activity);
            activity.getFragmentManager().beginTransaction().attach(fragment).commit();
        }

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A logger built by the first createAndAttach is connected here. If onDetach cleared it,
        // one is rebuilt with the stored version.
        if (mVoiceSDKLogger != null) {
            Log.d(TAG, "VoiceSDK logger Fragment is attached.");
            mVoiceSDKLogger.connect(getActivity());
        } else {
            Log.d(TAG, "onAttach: Instantiating");
            mVoiceSDKLogger = new PlatformLogger(getActivity(), mClientSDKVersion);
            mVoiceSDKLogger.connect(getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mVoiceSDKLogger != null) {
            Log.d(TAG, "VoiceSDK logger Fragment is detached.");
            mVoiceSDKLogger.shutdown();
            mVoiceSDKLogger = null;
        }
    }

    public void detach() {
        // Requires the fragment to still be added; a null fragment manager here would throw.
        getFragmentManager().beginTransaction().detach(this).commit();
    }

    public PlatformLogger getService() {
        return mVoiceSDKLogger;
    }
}
