/*
 * Tracks network availability as a ConnectivityManager callback, setting a volatile flag on
 * onAvailable and clearing it on onLost. The first instance built is kept statically and read by
 * isConnected, so an instance must exist before that call.
 */
package com.drarimex.onesource.android.biometric;

import android.net.ConnectivityManager;
import android.net.Network;

public class NetworkMonitor extends ConnectivityManager.NetworkCallback {

  private static NetworkMonitor instance;

  private volatile boolean connected = false;

  public NetworkMonitor() {
    if (instance == null) {
      instance = this;
    }
  }

  public static boolean isConnected() {
    return instance.connected;
  }

  @Override
  public void onAvailable(Network network) {
    connected = true;
  }

  @Override
  public void onLost(Network network) {
    connected = false;
  }
}
