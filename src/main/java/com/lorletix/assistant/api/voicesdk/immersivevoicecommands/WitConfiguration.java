package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import android.os.Bundle;

/**
 * WitConfiguration contains the settings of the Wit app, nested in {@link WitRuntimeConfiguration}.
 */
public class WitConfiguration {
  public static final String BUNDLE_CLIENT_ACCESS_TOKEN = "clientAccessToken";

  /**
   * The client access token of the Wit app.
   */
  public String clientAccessToken = "";

  /**
   * @return A new Bundle holding the fields of this configuration.
   */
  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putString(BUNDLE_CLIENT_ACCESS_TOKEN, clientAccessToken);
    return bundle;
  }

  /**
   * Updates this configuration in place from a Bundle; absent keys keep the current value.
   *
   * @param bundle a Bundle made by {@link #toBundle()}.
   * @return this configuration.
   */
  public WitConfiguration fromBundle(Bundle bundle) {
    clientAccessToken = bundle.getString(BUNDLE_CLIENT_ACCESS_TOKEN, clientAccessToken);
    return this;
  }
}
