/*
 * Keeps one RFCOMM link at a time, either by accepting on a listening server socket or by
 * connecting out to a chosen device, each attempt on its own thread. That thread posts
 * MESSAGE_CONNECTED once linked, then one MESSAGE_LINE per newline-terminated line read, and
 * MESSAGE_LOST when the link ends or an outgoing connect fails, unless stop() cleared it first.
 * listen and connect both call stop first, so a new attempt closes the previous listener and
 * socket, and write sends on whichever socket is current.
 */
package com.galvolix.android.galaxyreversi.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/** One RFCOMM link; arg1 of MESSAGE_CONNECTED is 1 when this side connected. */
public class BluetoothService {
	public static final int MESSAGE_CONNECTED = 1;
	public static final int MESSAGE_LINE = 2;
	public static final int MESSAGE_LOST = 3;

	/**
	 * Both devices must use this same UUID for the listener and the outgoing socket to meet.
	 */
	static final UUID SERVICE_UUID = UUID.fromString("5d2c8a3e-7f41-4b6e-9a0d-3c1e2f4b6a81");

	private final BluetoothAdapter adapter;
	private final Handler handler;
	private BluetoothServerSocket serverSocket;
	/**
	 * volatile because the link thread sets it while write and stop read it on the main thread.
	 */
	private volatile BluetoothSocket socket;

	public BluetoothService(BluetoothAdapter adapter, Handler handler) {
		this.adapter = adapter;
		this.handler = handler;
	}

	public synchronized void listen() {
		stop();
		try {
			serverSocket = adapter.listenUsingRfcommWithServiceRecord("GalaxyReversi", SERVICE_UUID);
			link(serverSocket, null);
		} catch (IOException e) {
			// the radio is off
		}
	}

	public synchronized void connect(BluetoothDevice device) {
		adapter.cancelDiscovery();
		stop();
		link(null, device);
	}

	private void link(final BluetoothServerSocket server, final BluetoothDevice device) {
		new Thread() {
			@Override
			public void run() {
				BluetoothSocket linked = null;
				try {
					if (server != null) {
						linked = server.accept();
						// Closing the listener after one accept limits the service to a single
						// incoming link.
						server.close();
					} else {
						BluetoothSocket opened = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
						opened.connect();
						linked = opened;
					}
					socket = linked;
					handler.obtainMessage(MESSAGE_CONNECTED, device != null ? 1 : 0, 0).sendToTarget();
					BufferedReader in = new BufferedReader(new InputStreamReader(linked.getInputStream()));
					for (String line; (line = in.readLine()) != null;) {
						handler.obtainMessage(MESSAGE_LINE, line).sendToTarget();
					}
				} catch (IOException e) {
					// the link broke or could not be made, or stop() closed it
				}
				// A failed connect is lost; a link or listener that stop() closed is not.
				if (linked == null ? device != null : socket == linked) {
					handler.obtainMessage(MESSAGE_LOST).sendToTarget();
				}
			}
		}.start();
	}

	public synchronized void write(String line) {
		try {
			if (socket != null) {
				socket.getOutputStream().write((line + "\n").getBytes());
			}
		} catch (IOException e) {
			// the reading thread reports the lost link
		}
	}

	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		serverSocket = null;
		socket = null;
	}
}
