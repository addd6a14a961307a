/*
 * Runs NetworkThread against a local HttpServer: handle unseals each request with the thread's own
 * cipher, asks the current Answer for records and seals them back. Because of that, the field
 * thread must be set before that thread's first request arrives. start points
 * NetworkThread.serverAddress at the server's port, and stop restores it and closes the thread.
 * One test instead runs StandInServer.main and checks the server list a centre thread brings back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** NetworkThread against local HTTP servers that the Server-Address setting points it at. */
public class NetworkThreadTest {
	/** What the server answers to the n-th request (counted from 1) carrying one {seq, cmd, i32}. */
	interface Answer {
		/**
		 * hit counts requests from 1 across the test, so an Answer can reply differently to a
		 * resent request.
		 */
		byte[][] records(int hit, byte seq, int cmd, int value) throws Exception;
	}

	/** A request whose payload is one int and whose answer is one int. */
	static final class Probe implements Actionable {
		/**
		 * Volatile because it is set on the network thread and polled by the test thread; -1 means
		 * no answer yet.
		 */
		volatile int answer = -1;

		public void writeTo(int cmd, DataOutputStream out) throws Exception {
			out.writeInt(cmd * 100);
		}

		public void readFrom(int cmd, DataInputStream in) throws Exception {
			answer = in.readInt();
		}
	}

	HttpServer server;
	volatile int hits;
	volatile Answer answer;
	volatile NetworkThread thread;
	String savedAddress;

	@Before
	public void start() throws Exception {
		// Waiting for stage below 1000 lets the client's own start-up threads be made before
		// serverAddress changes, so they do not reach this server.
		Harness.startMidlet("127.0.0.1:8080");
		// the client's own centre threads (stages 1001 and 1004) are made before the address changes
		Harness.await(() -> MainCanvas.networkThread != null && MainCanvas.stage < 1000, 10000);
		// Port 0 lets the system pick a free port, read back two lines below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/test/GameComm", this::handle);
		server.start();
		savedAddress = NetworkThread.serverAddress;
		NetworkThread.serverAddress = "127.0.0.1:" + server.getAddress().getPort();
		// The path here matches the context created above; the host that is reached comes from
		// serverAddress.
		NetworkThread.serverUrl = "http://xy.game.example:8000/test/GameComm";
	}

	@After
	public void stop() {
		if (thread != null)
			thread.close();
		NetworkThread.serverAddress = savedAddress;
		server.stop(0);
	}

	void handle(HttpExchange ex) throws java.io.IOException {
		try {
			DataInputStream in = new DataInputStream(ex.getRequestBody());
			// Skips an 8-byte prefix, checks a header byte of 128, skips a UTF string, then reads
			// the sealed batch by its short length.
			in.readFully(new byte[8]);
			assertEquals(128, in.read());
			in.readUTF();
			byte[] sealed = new byte[in.readShort()];
			in.readFully(sealed);
			// Decrypts with the thread's own cipher, so this needs the field thread to hold the
			// thread that sent the request.
			DataInputStream batch = new DataInputStream(new java.io.ByteArrayInputStream(thread.cipher.decrypt(sealed)));
			byte seq = batch.readByte();
			int cmd = batch.read();
			int value = batch.readInt();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			byte[][] records = answer.records(++hits, seq, cmd, value);
			for (int i = 0; i < records.length; i++) {
				byte[] data = thread.cipher.encrypt(records[i]);
				// Each response record is framed as byte 1, a short length and the sealed bytes.
				out.write(1);
				out.writeShort(data.length);
				out.write(data);
			}
			ex.sendResponseHeaders(200, body.size());
			ex.getResponseBody().write(body.toByteArray());
		} catch (Exception e) {
			// Any exception here gets a 500 answer instead of a body.
			ex.sendResponseHeaders(500, -1);
		}
		ex.close();
	}

	/** seq, hasCmd 1, cmd, i32 value. */
	static byte[] record(byte seq, int cmd, int value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(seq);
		out.writeByte(1);
		out.writeByte(cmd);
		out.writeInt(value);
		return bytes.toByteArray();
	}

	/** At start-up the centre (the stand-in server) answers 150 with its server list, and its thread becomes the channel. */
	@Test
	public void centreAnswersServerListAndBecomesTheChannel() throws Exception {
		StandInServer.main(new String[] { "0" });
		String standIn = StandInServer.url.substring(7, StandInServer.url.indexOf('/', 7));
		Channel channel = MainCanvas.network;
		int serverType = MainCanvas.serverType;
		try {
			NetworkThread.serverAddress = standIn;
			MainCanvas.serverType = 0;
			// The five-argument constructor makes a centre thread; serverType 0 is checked below
			// to become 1 once the list arrives.
			thread = new NetworkThread(MainCanvas.packetIO, 1, new ObjectCache(), new Hashtable(), "http://xy.game.example:8000/center/GameComm");
			thread.send(MainCanvas.packetIO, 150);
			// busy is set by send itself, before any answer comes.
			assertTrue(MainCanvas.busy);
			assertTrue(Harness.await(() -> MainCanvas.network == thread, 5000));
			assertTrue(Harness.await(() -> !MainCanvas.busy, 1000));
			assertEquals(StandInServer.url, ((String[]) MainCanvas.serverEntries.elementAt(0))[1]);
			assertEquals(1, MainCanvas.serverType);
			// After the answer, nothing is left queued or waiting for a reply.
			assertEquals(0, thread.queue.size);
			assertTrue(thread.pending.isEmpty());
		} finally {
			// The test replaces the client's channel and server type, so both are put back even
			// when an assertion fails.
			MainCanvas.network = channel;
			MainCanvas.serverType = serverType;
		}
	}

	/** An unknown seq drops the rest of that response: the request is answered by the next one. */
	@Test
	public void answerToUnknownSeqDropsTheRestOfTheResponse() throws Exception {
		// The first response is a record with seq 1 and no command, then the answer 1; the second
		// response answers with its hit number, 2. Getting 2 shows the rest of the first response
		// was dropped and the request went out again.
		answer = (hit, seq, cmd, value) -> hit == 1 ? new byte[][] { { 1, 0 }, record(seq, cmd, 1) }
				: new byte[][] { record(seq, cmd, hit) };
		thread = new NetworkThread(MainCanvas.packetIO, 13);
		final Probe probe = new Probe();
		thread.enqueue(probe, 46);
		assertTrue(Harness.await(() -> probe.answer != -1, 5000));
		assertEquals(2, probe.answer);
		assertFalse(thread.stopped);
	}

	/** Both key chains, as the two constructors build them; new credentials reach only the next game thread. */
	@Test
	public void keyChainsRoundTripAndNewLoginRekeysTheNextGameThread() throws Exception {
		// The centre and game constructors each build their own cipher, and each must decrypt what
		// it encrypts.
		NetworkThread centre = new NetworkThread(MainCanvas.packetIO, 1, new ObjectCache(), new Hashtable(), "http://xy.game.example:8000/center/GameComm");
		thread = new NetworkThread(MainCanvas.packetIO, 13);
		byte[] plain = PacketCipherTest.bytes(37, 5);
		assertArrayEquals(plain, centre.cipher.decrypt(centre.cipher.encrypt(plain)));
		assertArrayEquals(plain, thread.cipher.decrypt(thread.cipher.encrypt(plain)));
		PacketCipher centreKey = centre.cipher;
		byte[] oldGame = thread.cipher.encrypt(plain);
		String account = PacketIO.defaultAccount;
		try {
			PacketIO.defaultAccount = "777";
			centre.setLogin(PacketIO.defaultAccount, PacketIO.defaultPassword);
			// setLogin keeps the centre thread's cipher object in place.
			assertSame(centreKey, centre.cipher);
			thread.close();
			thread = new NetworkThread(MainCanvas.packetIO, 13);
			// A game thread made after the account changes seals the same bytes differently, so
			// the new login reaches its key.
			assertFalse(java.util.Arrays.equals(oldGame, thread.cipher.encrypt(plain)));
		} finally {
			// The account and login are restored and the centre thread closed even if an assertion
			// fails.
			PacketIO.defaultAccount = account;
			centre.setLogin(account, PacketIO.defaultPassword);
			centre.close();
		}
	}
}
