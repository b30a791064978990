/*
 * Keeps an IVCSDK voice-command service connected while a headless fragment is attached to an
 * activity. A first createAndAttach adds the fragment with a built service, which onAttach
 * connects. A repeat call with the same tag shuts the old service down, builds and connects a new
 * one, then commits an attach. onDetach shuts down and clears the service, and onAttach rebuilds
 * it from the static version set by the latest createAndAttach.
 */
package com.lorletix.assistant.api.unity.immersivevoicecommands;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCSDK;

public class UnityIVCServiceFragment extends Fragment {
    private static final String TAG = "Assistant:UVSDKSF";
    /**
     * Fixed once per process when the class is initialized, so default-tag calls keep finding the
     * same fragment.
     */
    private static final String FRAGMENT_TAG =
            "Assistant:UVSDKSF:" + SystemClock.elapsedRealtime();
    /**
     * Shared by all instances, and each createAndAttach overwrites it.
     */
    private static String mClientSDKVersion = "";

    private IVCSDK mVoiceCommandService;

    public static UnityIVCServiceFragment createAndAttach(
            Activity activity, String clientSDKVersion) {
        return createAndAttach(activity, FRAGMENT_TAG, clientSDKVersion);
    }

    public static UnityIVCServiceFragment createAndAttach(
            Activity activity, String tag, String clientSDKVersion) {
        UnityIVCServiceFragment fragment =
                (UnityIVCServiceFragment) activity.getFragmentManager().findFragmentByTag(tag);

        // Set before either branch runs, so both branches and any later onAttach rebuild see this
        // version.
        mClientSDKVersion = clientSDKVersion;

        if (fragment == null) {
            Log.d(TAG, "Creating and adding service fragment.");
            fragment = new UnityIVCServiceFragment();
            fragment.mVoiceCommandService = new IVCSDK(activity, clientSDKVersion);

            // commit() is queued, so the service in the returned fragment is not connected until
            // onAttach runs.
            activity.getFragmentManager().beginTransaction().add(fragment, tag).commit();
        } else {
            Log.d(TAG, "Re-attaching fragment");

            // Shutting down the old service first closes its connection before a new service takes
            // the field.
            if (fragment.mVoiceCommandService != null) {
                fragment.mVoiceCommandService.shutdown();
                fragment.mVoiceCommandService = null;
            }

            fragment.mVoiceCommandService = new IVCSDK(activity, clientSDKVersion);
            // attach does not trigger onAttach again, so the new service is connected here.
            fragment.mVoiceCommandService.connect(activity);
            activity.getFragmentManager().beginTransaction().attach(fragment).commit();
        }

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the first createAndAttach built the service, it is connected here. After onDetach
        // cleared it, a new one is built from the stored version.
        if (mVoiceCommandService != null) {
            Log.d(TAG, "Assistant VoiceCommand Fragment is attached.");
            mVoiceCommandService.connect(getActivity());
        } else {
            Log.d(TAG, "onAttach: Instantiating");
            mVoiceCommandService = new IVCSDK(getActivity(), mClientSDKVersion);
            mVoiceCommandService.connect(getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mVoiceCommandService != null) {
            Log.d(TAG, "Assistant VoiceCommand Fragment is deattached.");
            mVoiceCommandService.shutdown();
            mVoiceCommandService = null;
        }
    }

    public void detach() {
        // Expects the fragment to still be added, since getFragmentManager() is dereferenced
        // without a check.
        getFragmentManager().beginTransaction().detach(this).commit();
    }

    public IVCSDK getService() {
        return mVoiceCommandService;
    }
}
