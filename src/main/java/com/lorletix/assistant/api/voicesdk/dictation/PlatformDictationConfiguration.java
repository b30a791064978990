package com.lorletix.assistant.api.voicesdk.dictation;

import android.os.Bundle;

/**
 * PlatformDictationConfiguration contains the settings of one dictation session.
 */
public class PlatformDictationConfiguration {
  public static final String BUNDLE_LOCALE = "locale";

  /**
   * The locale of the session, e.g. "en_US". Empty for the service's default.
   */
  public String locale = "";

  /**
   * Transforms these settings into a Bundle that the platform can read.
   *
   * @return A new Bundle holding the fields of this configuration.
   */
  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_LOCALE, locale);
    return bundle;
  }
}
