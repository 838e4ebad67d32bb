/*
 * Checks a keyword against a TCP server. It connects to the given host on a fixed port, sends the
 * SHA-1 digest of a fixed prefix joined with the keyword, reads a 20-byte reply and tells the
 * listener whether the reply equals the digest it sent. startAutoSwitch runs the connection on a
 * new thread, and sendMessage writes from a further thread through the shared stream fields.
 * callback compares the two stored digests, and reset clears every field so that a later start can
 * run.
 */
package com.pelsavio.homenetworksecurity.service;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;

public class AutoSwitchAgent {
	public static final String TAG = AutoSwitchAgent.class.getSimpleName();
	
	/**
	 * Connect timeout and read timeout in milliseconds; a read that waits longer than READ_TIMEOUT
	 * throws, and the error path reports the result.
	 */
	private static final int SOCKET_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;
	private static final int SERVER_PORT = 25656;
	
	/**
	 * Makes startAutoSwitch ignore a second start; reset clears it after each reply or error.
	 */
	private boolean mRun = false;
	
	private DataOutputStream mBufferOut;
	private DataInputStream mBufferIn;
	private String mHost = null;
	private String mKeyword=null;
	private byte[] mServerMessage;
	private byte[] mClientMessage;
	
	public onMessageReceived mMessageListener = null;

   	public AutoSwitchAgent(onMessageReceived messageListener) {
   		mMessageListener = messageListener;
	}
   	
	/**
	 * Returns the 20-byte SHA-1 digest of the UTF-8 bytes of text, or null if hashing fails.
	 */
	public static byte[] SHA1(String text) {
	    byte[] sha1hash = null;
	    try {
	        MessageDigest md;
	        md = MessageDigest.getInstance("SHA-1");
	        byte[] textBytes = text.getBytes("UTF-8");
	        md.update(textBytes, 0, textBytes.length);
	        sha1hash = md.digest();
	        
	    } catch(Exception e) {
	    	Log.e(TAG, "SHA1: Error", e);
	    }
	    return sha1hash;
	}
	
	private void sendMessage(final String message) {
		Log.d(TAG, "sendMessage");
		Runnable sendThread = new Runnable() {
			public void run() {
				if (mBufferOut != null) {
					try {
						// Stored before writing so that callback can compare the reply against it.
						mClientMessage = SHA1(message);
						mBufferOut.write(mClientMessage);
						mBufferOut.flush();
					} catch(Exception e) {
						Log.e(TAG, "Write error", e);
					}
				}
			}
		};
		Thread thread = new Thread(sendThread);
      	thread.start();
	}
	
	private void callback() {
		if (mMessageListener != null) {
			// False when either digest is missing, so an error before any reply reports no match.
			Boolean checkMatch = ((mServerMessage != null) && (mClientMessage != null) && Arrays.equals(mServerMessage, mClientMessage));
			
			mMessageListener.messageReceived(checkMatch);
		}
	}
	
	/**
	 * Only the output stream is closed here; the socket is closed by the finally block in
	 * startAutoSwitch.
	 */
	private void reset() {
		mRun = false;
		if (mBufferOut != null) {
			try {
				mBufferOut.flush();
				mBufferOut.close();
			} catch (Exception e) {
		    	Log.e(TAG, "Buffer release error", e);
			}
		}
       	mBufferIn = null;
       	mBufferOut = null;
       	mHost = null;
       	mKeyword = null;
       	mServerMessage = null;
		mClientMessage = null;
	}
	
	public void startAutoSwitch(final String host, final String keyword) {
		if (mRun)	return;
		mRun = true;
		mHost = host;
		mKeyword = keyword;
		
		Runnable listenThread = new Runnable() {
			public void run() {
				try {
					byte[] buffer;
					
                   	Log.d("AutoSwitch Agent", "C: Connecting..." + host + ":" + SERVER_PORT);
                   	
                   	Socket socket = new Socket();
                   	socket.connect(new InetSocketAddress(mHost, SERVER_PORT), SOCKET_TIMEOUT);
                   	try {
                		socket.setSoTimeout(READ_TIMEOUT);
						mBufferOut = new DataOutputStream(socket.getOutputStream());
						mBufferIn = new DataInputStream(socket.getInputStream());
						sendMessage("Hello!Diamond" + mKeyword);				
						// Sized to a SHA-1 digest, which is what the reply is compared with.
						buffer = new byte[20];
						// Runs once per connection, because reset inside the loop clears mRun
						// after the first reply.
						while(mRun) {
							// The whole 20-byte reply; an early end of stream throws and is reported.
							mBufferIn.readFully(buffer, 0, 20);
							mServerMessage = buffer;
							callback();
							reset();
						}
					} catch (Exception e) {
						Log.e("TCP", "S: Error", e);
						callback();
						reset();
					} finally {
						socket.close();
					}
               	} catch (Exception e) {
                   	Log.e("TCP", "C: Error", e);
					callback();
					reset();
               	}
			}
		};
		Thread thread = new Thread(listenThread);
      	thread.start();
	}
	
	public interface onMessageReceived {
    	public void messageReceived(Boolean check);
   	}
}
