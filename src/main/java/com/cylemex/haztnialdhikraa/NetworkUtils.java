/*
 * Reports whether any network interface other than loopback is up, using only java.net, so it can
 * run where no Context is at hand.
 */
package com.cylemex.haztnialdhikraa;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public class NetworkUtils {

    // True when a network interface other than loopback is up.
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces() can return null when there are no interfaces, and that counts
            // as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Up only means a non-loopback link exists; it says nothing about whether a remote
                // host can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ignored) {
        }
        // Reached when no interface qualifies, and also when listing or checking an interface
        // throws SocketException.
        return false;
    }
}
