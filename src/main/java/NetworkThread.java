/*
 * Runs a background HTTP client: send and enqueue put Actionable requests on the queue, and run
 * packs every queued request into one encrypted POST. It then decodes the reply frames and passes
 * each to the Actionable that asked or, for pushes, to the static listener. Requests stay queued
 * until a reply echoes their sequence byte, so unanswered ones are resent each round. checkIdle,
 * called with the current time, replaces a thread whose send stalls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkThread extends Thread implements NetConstants, Channel {
	public boolean stopped;
	/**
	 * Keyed by sequence Byte; each value is an Object[] of sequence, command Integer and
	 * Actionable.
	 */
	public ObjectCache queue;
	public Actionable responseHandler;
	/**
	 * Maps a command Integer to its Actionable while that command awaits its reply; send uses it
	 * to drop duplicates.
	 */
	public Hashtable pending;
	public int protocol;
	public static PacketIO listener;
	public String url = "";
	public String path = "";
	public String onlineHost = "";
	public static int failCount = 0;
	public static String serverUrl;
	public static String serverAddress;
	/**
	 * Shared by all threads and runs from 2 to 127, so -1 never names a request and is left to
	 * mark pushes.
	 */
	public static byte sequence = 2;
	public long lastActive;
	/**
	 * run sets 1 before writing the body and 3 after it; checkIdle moves 1 to 2 and 3 to 4,
	 * stamping lastActive.
	 */
	public byte connState = 4;
    
	public HttpConnection connection;
	public DataOutputStream outStream;
	public DataInputStream inStream;
	
	public static PacketCipher sharedCipher = null; 
	public static PacketCipher sharedCipherAlt = null;
	public static String taskKeyPart="renwu";
	public static String itemKeyPart="wupin";
	
	public PacketCipher cipher = null;
	
	public NetworkThread(PacketIO packetIO, int protocol, ObjectCache queue, Hashtable hashTable, String url) {
	
		try{
			if (sharedCipher == null) {
				// Derive the shared key by passing the seed through three engines in turn.
				byte[] key = ((taskKeyPart + itemKeyPart).getBytes());
				cipher =new PacketCipher(ProtocolFactory.create(2), key);
				key = cipher.encrypt(key);
				cipher = new PacketCipher(ProtocolFactory.create(0), key);
				key = cipher.encrypt(key);
				cipher = new PacketCipher(ProtocolFactory.create(1), key);
				sharedCipher = cipher;
			}else{
			    cipher = sharedCipher;
			}						
		}catch (Exception ee)
		{
		    ee.printStackTrace();
		}
		
		this.queue = queue;
		this.pending = hashTable;
		this.protocol = protocol;
		listener = packetIO;
		parseUrl(url);
		start();
	}

	public NetworkThread(PacketIO packetIO, int protocol) {
		this.protocol = protocol;
		setLogin(PacketIO.defaultAccount, PacketIO.defaultPassword);
		this.queue = new ObjectCache();
		this.pending = new Hashtable(16);
		listener = packetIO;
		parseUrl(serverUrl);
		start();
	}
	
	private void parseUrl(String url) {
		int i;
		if ((i = url.indexOf("/", 7)) != -1) {
			this.url = url.substring(7, i);
			path = url.substring(i, url.length());
			// The JAD's Server-Address, when set, stands for every host: centre, game server and gateway.
			String gateway = "10.0.0.172:80";
			if (serverAddress != null) {
				this.url = gateway = serverAddress;
			}
			// These protocols connect to the gateway and pass the real host as onlineHost, which
			// run sends in X-Online-Host.
			if (protocol == 12 || protocol == 10 || protocol == 2 || protocol == 14) {
				onlineHost = this.url;
				this.url = ("http://" + gateway + path);
			} else {
				this.url = ("http://" + this.url + path);
			}
		}

		MainCanvas.networkReady = false;
	}

	public final synchronized void close() {
		stopped = true;
		queue.clear();
		pending.clear();
		notify();
	}

	public final void run() {
		while (!stopped) {
			try {
					synchronized (this) {
					if (queue.size == 0) {
							yield();
							wait();
						}
					}
				if (stopped) {
					return;
				}

				int cmdCount;
				int cmdCode;
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				Object currentQueue[][] = null;
				connection = (HttpConnection) Connector.open(url);
				if ((protocol == 12 || protocol == 10 || protocol == 2 || protocol == 14)){
					connection.setRequestProperty("X-Online-Host", onlineHost);
				}
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				outStream = new DataOutputStream(byteArrayOutputStream);
				currentQueue = queue.snapshot();
				// Entries are written from the last snapshot entry to the first, each as sequence
				// byte, command byte, then the Actionable's payload.
				for (cmdCount = 0; cmdCount < currentQueue.length; cmdCount++) {
					Object objects[] = (Object[]) currentQueue[currentQueue.length - 1 - cmdCount][1];
					cmdCode = ((Integer) objects[1]).intValue();
					outStream.writeByte(((Byte) objects[0]).byteValue());
					outStream.writeByte(cmdCode);
					try {
						((Actionable) objects[2]).writeTo(cmdCode, this.outStream);
					} catch (Exception e) {
						MainCanvas.showMessage(-1, 1, "L\u00f4\u0303i gia\u0309i ne\u0301n cmd:" + cmdCode + " " + e, -1);
						// Rethrowing abandons the whole batch; the outer catch swallows it, and
						// the queue is resent next round.
						throw e;
					}
				}
				DataOutputStream dataOutputStream = connection.openDataOutputStream();
				// Body: 8-byte header, byte 128, version string, then the encrypted batch prefixed
				// by its length as a short.
				dataOutputStream.write(NetConstants.HEADER, 0, 8);
				String clientVersion = "1." + Tribe.version;
				dataOutputStream.write(128);
				dataOutputStream.writeUTF(clientVersion);
				byte currentPacket[] = cipher.encrypt(byteArrayOutputStream.toByteArray());
						connState = 1;
				dataOutputStream.writeShort(currentPacket.length);
				dataOutputStream.write(currentPacket, 0, currentPacket.length);
					dataOutputStream.close();
				byteArrayOutputStream.reset();
				outStream.close();
					outStream = null;
					connState = 3;
				int responseCode = this.connection.getResponseCode();
				if (responseCode != 200) {
					Thread.sleep(2000L);
					continue;
				}
				this.inStream = this.connection.openDataInputStream();
				// failCount rises on each 200 reply and drops to 0 for each decoded frame, so more
				// than 10 frameless replies in a row stop the thread.
				countFailure();
				do {
					int responseType;
					// Each frame is a type byte, a length short and data, decrypted when type is
					// 1. End of stream ends the reply, and the data's first byte echoes a sequence
					// or is -1 for a push.
					if ((responseType = this.inStream.read()) <= -1) {
						break;
					}
					byte responseData[] = new byte[this.inStream
							.readShort()];
					this.inStream.readFully(responseData);
					if ((byte) responseType == 1) {
						responseData = cipher.decrypt(responseData);
					}
					DataInputStream dataInputStream;
					byte responseCmd = (dataInputStream = new DataInputStream(
							new ByteArrayInputStream(responseData)))
							.readByte();
						failCount = 0;
					if (responseCmd == -1) {
						responseHandler = listener;
							} else {
						// Taking the answered request out of the queue stops it being sent again.
						Object responseObj[] = (Object[]) queue
								.remove(new Byte(responseCmd));
								if (responseObj == null) {
									if (MainCanvas.serverType == 1
									&& this.protocol == 2)
									MainCanvas.serverType = this.protocol;
								if (this.protocol < 10) {
									close();
									}
									break;
								}
								responseHandler = (Actionable) responseObj[2];
								// Freeing the command lets send queue it again; notifyWait with
								// false pairs with the true given in send.
								pending.remove(responseObj[1]);
						listener.notifyWait(
								((Integer) responseObj[1]).intValue(), false);
							}
					// a packet without a command carries nothing to dispatch
					if (dataInputStream.readByte() == 0) {
						continue;
					}
					if ((cmdCode = dataInputStream.read()) < 0) {
							throw new EOFException();
						}
						// Commands above 226 go to the listener. While serverType is below 10 it
						// becomes this protocol, unless it is 2 and protocol is below 10, and
						// command 150 makes this thread MainCanvas.network.
						if (cmdCode > 226) {
							responseHandler = listener;
						} else if (MainCanvas.serverType < 10) {
							if (MainCanvas.serverType != 2 || protocol >= 10) {
								MainCanvas.serverType = protocol;
							}
							if (cmdCode == 150) {
								MainCanvas.network = this;
							}
						}
					responseHandler.readFrom(cmdCode, dataInputStream);
				} while (true);
			} catch (Exception e) {
				// the request is retried on the next pass
			} finally {
				try {
					if (inStream != null) {
						inStream.close();
						inStream = null;
					}
				} catch (Exception e) {
				}
				try {
					if (connection != null) {
						connection.close();
						connection = null;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public final synchronized void enqueue(Actionable actionable, int cmd) {
		queue.put(new Byte(sequence),
				new Object[] { new Byte(sequence), new Integer(cmd), actionable });
		// Wraps 127 back to 2, e.g. 126, 127, 2, 3; enqueue never consults pending.
		sequence = sequence == 127 ? (byte) 2
				: (byte) (sequence + 1);
				notify();
	}

	public final void send(Actionable actionable, int cmd) {
		// A command already pending has its Actionable replaced in pending but is not queued
		// again.
		if (pending.put(new Integer(cmd), actionable) != null) {
			return;
		}
		enqueue(actionable, cmd);
		listener.notifyWait(cmd, true);
	}

	private void countFailure() {
		if (++failCount > 10) {
			MainCanvas.networkReady = false;
			MainCanvas.showMessage(-100, 1, "Mạng bị gián đoạn,hãy khởi động lại trò chơi. ", -1);
					stopped = true;
				}
			}
			
	/**
	 * A send left in state 2 for 25000 ms or more is replaced by a new NetworkThread, and this one
	 * is closed; mode 0 also sends command 0 for the listener.
	 */
	public final void checkIdle(int mode, long now) {
		if (connState == 1 || connState == 3) {
			lastActive = now;
			connState = (byte) (connState + 1);
		} else if (connState == 2) {
			if (now - lastActive >= 25000L) {
				MainCanvas.network = new NetworkThread(listener, protocol);
				close();
			}
		}
		if (mode == 0) {
			send(listener, mode);
		}
			}

	/**
	 * The game key, derived from the account and password. New ones (pushes 148, 149) reach the
	 * centre thread, which keeps its own key: the next game thread derives the game key again.
	 */
	public final void setLogin(String account, String password) {
		if (protocol < 10) {
			sharedCipherAlt = null;
			return;
		}
		if(sharedCipherAlt != null){
			cipher = sharedCipherAlt;
			return;
		}
		byte[] keyBytes = ("guaiwu" + account + "jiaoyou").getBytes();
		// Each character, read as a digit, picks an engine keyed with the current key, which
		// re-encrypts that key. Password 01 runs RC2 then RC5-32, and the kept cipher is engine 1
		// with the result. An empty password throws at charAt(-1).
		for (int i = 0; i < password.length(); i++) {
			int engineIndex = password.charAt(i) - '0';
			cipher = new PacketCipher(ProtocolFactory.create(engineIndex), keyBytes);
			try {
				keyBytes = cipher.encrypt(keyBytes);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		int lastIndex = password.charAt(password.length() - 1) - '0';
		cipher = new PacketCipher(ProtocolFactory.create(lastIndex), keyBytes);
		sharedCipherAlt = cipher;		
	}
	
}
