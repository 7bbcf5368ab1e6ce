package ch.dunes.util.network;

import ch.dunes.log.IgnoredException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This machine's host name and the names and addresses it is reached by, as they go into the
 * subject alternative names of a generated certificate.
 */
public class IPHelper {

	/**
	 * The local host's name, or "localhost" when the local host cannot be resolved.
	 */
	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			IgnoredException.ignore(e);
			return "localhost";
		}
	}

	/**
	 * The names of the local host; the addresses are not looked up in reverse.
	 */
	public static String[] getExternalHostnames() {
		return new String[] { getHostname() };
	}

	/**
	 * The addresses of the network interfaces that are up, without loopback and link-local
	 * addresses. IPv6 addresses are given without a "%zone" suffix.
	 */
	public static String[] getExternalIPAddresses() {
		List<String> addresses = new ArrayList<String>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
						String hostAddress = address.getHostAddress();
						int zone = hostAddress.indexOf('%');
						addresses.add(zone < 0 ? hostAddress : hostAddress.substring(0, zone));
					}
				}
			}
		} catch (SocketException e) {
			IgnoredException.ignore(e);
		}
		return addresses.toArray(new String[addresses.size()]);
	}
}
