package com.zenlavex.irhost.mina;

/**
 * How the app currently reaches the gateways: UDP on the LAN, or TCP-style remote login through
 * the server.
 */
public enum SocketType {
	UDP, TCP
}
