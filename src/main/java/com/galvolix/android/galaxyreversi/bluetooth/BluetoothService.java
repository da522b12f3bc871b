package com.galvolix.android.galaxyreversi.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One RFCOMM link to another device. The handler, on the main thread, gets MESSAGE_CONNECTED (arg1
 * is 1 when this side connected, 0 when it accepted), MESSAGE_LINE for each line read (obj) and
 * MESSAGE_LOST.
 */
public class BluetoothService {
	public static final int MESSAGE_CONNECTED = 1;
	public static final int MESSAGE_LINE = 2;
	public static final int MESSAGE_LOST = 3;

	static final UUID SERVICE_UUID = UUID.fromString("5d2c8a3e-7f41-4b6e-9a0d-3c1e2f4b6a81");

	private final BluetoothAdapter adapter;
	private final Handler handler;
	private BluetoothServerSocket serverSocket;
	private BluetoothSocket socket;
	private OutputStream out;

	public BluetoothService(BluetoothAdapter adapter, Handler handler) {
		this.adapter = adapter;
		this.handler = handler;
	}

	/** Waits in the background for one incoming connection. */
	public synchronized void listen() {
		stop();
		try {
			serverSocket = adapter.listenUsingRfcommWithServiceRecord("GalaxyReversi", SERVICE_UUID);
			link(serverSocket, null);
		} catch (IOException e) {
			// no listening without the radio
		}
	}

	/** Opens a connection to device in the background. */
	public synchronized void connect(BluetoothDevice device) {
		adapter.cancelDiscovery();
		stop();
		link(null, device);
	}

	private void link(final BluetoothServerSocket server, final BluetoothDevice device) {
		new Thread() {
			@Override
			public void run() {
				BluetoothSocket linked;
				try {
					if (server != null) {
						linked = server.accept();
						server.close();
					} else {
						linked = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
						linked.connect();
					}
					synchronized (BluetoothService.this) {
						socket = linked;
						out = linked.getOutputStream();
					}
				} catch (IOException e) {
					if (device != null) {
						handler.obtainMessage(MESSAGE_LOST).sendToTarget();
					}
					return;
				}
				handler.obtainMessage(MESSAGE_CONNECTED, device != null ? 1 : 0, 0).sendToTarget();
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(linked.getInputStream()));
					for (String line; (line = in.readLine()) != null;) {
						handler.obtainMessage(MESSAGE_LINE, line).sendToTarget();
					}
				} catch (IOException e) {
					// the link broke
				}
				synchronized (BluetoothService.this) {
					// stop() has cleared socket when the link was closed on purpose.
					if (socket == linked) {
						handler.obtainMessage(MESSAGE_LOST).sendToTarget();
					}
				}
			}
		}.start();
	}

	/** Sends one line; without a link nothing is sent. */
	public synchronized void write(String line) {
		try {
			if (out != null) {
				out.write((line + "\n").getBytes());
				out.flush();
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
		out = null;
	}
}
