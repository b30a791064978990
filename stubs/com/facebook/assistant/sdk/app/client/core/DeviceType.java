/*
 * Stand-in for the platform's voice-command client SDK, which no registry serves: only what this
 * project calls. The real SDK comes with the platform app on a headset.
 */
package com.facebook.assistant.sdk.app.client.core;

/** The kind of device that voice commands are activated for. */
public enum DeviceType {
  OCULUS
}
