package com.selvetra.ks;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the relay SDK's connection (the vendor library is not to be had): one TCP connection to the relay,
 * one request written whole, then the reply's 44-byte header and its body read exactly.
 */
public class KSConnection {
	private static final int CONNECT_TIMEOUT = 10000;

	private final Socket mSocket = new Socket();
	private final DataInputStream mIn;

	public KSConnection(String aHost, int aPort) throws KSConnectionException {
		try {
			mSocket.connect(new InetSocketAddress(aHost, aPort), CONNECT_TIMEOUT);
			mIn = new DataInputStream(mSocket.getInputStream());
		} catch (IOException e) {
			throw new KSConnectionException(e);
		}
	}

	public void send(byte[] aData) throws IOException {
		mSocket.getOutputStream().write(aData);
		mSocket.getOutputStream().flush();
	}

	public void receiveHeader(byte[] aHeader) throws IOException {
		mIn.readFully(aHeader);
	}

	public void receiveData(byte[] aData) throws IOException {
		mIn.readFully(aData);
	}

	public void close() throws KSConnectionException {
		try {
			mSocket.close();
		} catch (IOException e) {
			throw new KSConnectionException(e);
		}
	}
}
