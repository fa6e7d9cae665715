/*
 * Abstract base that stores a remote endpoint's address and port for subclasses, along with the
 * negative control message codes they share.
 */
package com.intel.sdi.networkthing;

import java.net.InetAddress;

public abstract class NetworkObject {

	/**
	 * Host stays null and port stays zero until their setters are called.
	 */
	protected InetAddress host;
	protected int port;
	// Control message codes; negative so they don't clash with regular values
	protected final int PAIRED_MESSAGE = -1;
	protected final int UNPAIRED_MESSAGE = -2;
	protected final int STILL_ALIVE_MESSAGE = -3;
	protected final int GAME_TYPE_MESSAGE = -4;

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return this.port;
	}

	public void setHost(InetAddress host)
	{
		this.host = host;
	}

	public InetAddress getHost()
	{
		return this.host;
	}
}
