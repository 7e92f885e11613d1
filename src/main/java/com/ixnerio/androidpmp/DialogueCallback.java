/*
 * Answers one pending request over a socket: write sends a single int, flushes it, and closes the
 * socket in the finally block whether or not the write succeeded, so each callback can reply only
 * once.
 */
package com.ixnerio.androidpmp;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class DialogueCallback {
	//channel info
	Socket sock;
	//object information
	String pkg;
	int op;
	//Communication objects
	ObjectOutputStream oos;

	public DialogueCallback(String pkg, int op, ObjectOutputStream oos, Socket sock) {
		this.pkg = pkg;
		this.op = op;
		this.oos = oos;
		this.sock = sock;
	}

	public void write(int result) {
		try {
			oos.writeInt(result);
			oos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
