/*
 * Scans the device's network interfaces and answers true at the first one that is up and not the
 * loopback. It does not test whether any host can be reached.
 */
package net.mivorio.dev626263.app615903;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network: a network interface that is up and is not the loopback.
 */
public class NetworkChecker {

    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && ! networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces could be listed, so there is no network
        }
        return false;
    }
}
