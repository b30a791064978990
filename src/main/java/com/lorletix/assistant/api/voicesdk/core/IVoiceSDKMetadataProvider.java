package com.lorletix.assistant.api.voicesdk.core;

/**
 * Gives the connection the client SDK's information, which it sends with every message so that
 * the core service may read it.
 */
public interface IVoiceSDKMetadataProvider {
  String getClientSDKVersion();

  String getCoreBridgeSDKVersion();
}
