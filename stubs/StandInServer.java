// Stand-in game server for local runs and tests (Java SE); not part of the client. It answers the client's own
// protocol (PROTOCOL.md) from the world in a small data file:
//   java -cp target/classes:<bcprov jar> StandInServer [port=8080] [data=stubs/world.txt]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer implements HttpHandler {
	// Request payloads by command, as the client's writers lay them out (PacketIO.writeTo and the other
	// Actionables); '|' separates the layouts of different writers of one command. b byte, h short, i int,
	// l long, s string, x short length + bytes, n(...) unsigned byte count of groups. Unlisted: no payload.
	static final String LAYOUTS = "0=bbb 1=ssis 2=ss 3=ib 4,6,17,21,22,30,39,45,53,78,93,95,109,112,152=i 5=sbbb"
			+ " 7=n(i) 9=ss 10=sss 11=bbibb 16,23,27,33,57,58,85,99,100,105,106,116,122,124,133,141=b"
			+ " 19,25,28,31,36,40,54,153=ib 29,90,92=s 32,137=ii 38=sii 34,35,41,52,71,104,140,142,143,144=h"
			+ " 42=bh 47=n(ibb) 50= 64=bbsii 66=ibiib 80=sb 82=hbll 83=h| 84=hhsll 86=n(h) 87=ill 88=ll 94=n(ii)"
			+ " 96=iiib 110,119=bii 114=isssi 115=ss 117=bi 120=iib 121=h|b 123=n(bb) 125=ibi 129=biiiii"
			+ " 132=bss 135=hib 138=is 139=bll 147=bib 150=s 24=ibs 77=n(i) 130=b";
	static final Map<Integer, String[]> layout = new HashMap<>();
	static String url;
	static StandInWorld world;
	static PacketCipher centre, game;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		for (String entry : LAYOUTS.split(" ")) {
			String[] kv = entry.split("=", -1);
			for (String cmd : kv[0].split(",")) layout.put(Integer.valueOf(cmd), kv[1].split("\\|", -1));
		}
		// the key chains of NetworkThread (PROTOCOL.md 2.1, 2.2) with its default account "123123" / "1021"
		byte[] key = "renwuwupin".getBytes();
		key = new PacketCipher(ProtocolFactory.create(2), key).encrypt(key);
		key = new PacketCipher(ProtocolFactory.create(0), key).encrypt(key);
		centre = new PacketCipher(ProtocolFactory.create(1), key);
		key = "guaiwu123123jiaoyou".getBytes();
		for (char c : "1021".toCharArray()) key = new PacketCipher(ProtocolFactory.create(c - '0'), key).encrypt(key);
		game = new PacketCipher(ProtocolFactory.create(1), key);
		world = new StandInWorld(args.length > 1 ? args[1] : "stubs/world.txt");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/xiayi/GameComm";
		server.createContext("/", new StandInServer());
		server.start();
		System.out.println("stand-in server on " + url);
	}

	public void handle(HttpExchange ex) throws IOException {
		// Gateway-style requests (X-Online-Host) carry the same path; the path alone picks the cipher.
		boolean isCentre = ex.getRequestURI().getPath().startsWith("/center/");
		PacketCipher cipher = isCentre ? centre : game;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			DataInputStream in = new DataInputStream(ex.getRequestBody());
			in.readFully(new byte[9]); // session id, 0x80
			in.readUTF(); // client version
			byte[] data = new byte[in.readShort()];
			in.readFully(data);
			List<Object[]> batch = new ArrayList<>();
			if (!parse(cipher.decrypt(data), 0, batch)) throw new IOException("batch does not parse");
			List<StandInWorld.Rec> out = new ArrayList<>();
			synchronized (world) {
				for (Object[] req : batch) {
					if ((Integer) req[1] != 0) System.out.println("request " + req[1] + " " + java.util.Arrays.deepToString((Object[]) req[2]));
					world.answer((Integer) req[0], (Integer) req[1], (Object[]) req[2], out);
				}
				if (!isCentre) out.addAll(world.later);
				world.later.clear();
			}
			for (StandInWorld.Rec r : out) r.writeTo(body);
			ex.sendResponseHeaders(200, body.size());
		} catch (Exception e) {
			e.printStackTrace();
			body.reset();
			ex.sendResponseHeaders(500, -1);
		}
		OutputStream os = ex.getResponseBody();
		body.writeTo(os);
		os.close();
	}

	/** Splits the batch from pos on into {seq, cmd, values}; tries each writer's layout until the rest parses. */
	static boolean parse(byte[] bytes, int pos, List<Object[]> out) {
		if (pos == bytes.length) return true;
		if (pos + 2 > bytes.length) return false;
		int cmd = bytes[pos + 1] & 255;
		String[] alts = cmd >= 226 ? new String[] {"x"} : layout.getOrDefault(cmd, new String[] {""});
		for (String alt : alts) {
			List<Object> values = new ArrayList<>();
			int[] cursor = {pos + 2};
			if (!fields(bytes, cursor, alt, 0, alt.length(), values)) continue;
			int size = out.size();
			out.add(new Object[] {(int) bytes[pos], cmd, values.toArray()});
			if (parse(bytes, cursor[0], out)) return true;
			while (out.size() > size) out.remove(size);
		}
		return false;
	}

	static boolean fields(byte[] bytes, int[] cursor, String format, int from, int to, List<Object> values) {
		for (int i = from; i < to; i++) {
			char c = format.charAt(i);
			int size = c == 'b' ? 1 : c == 'h' ? 2 : c == 'i' ? 4 : c == 'l' ? 8 : 1;
			if (cursor[0] + size > bytes.length) return false;
			long num = 0;
			for (int j = 0; j < size; j++) num = num << 8 | bytes[cursor[0] + j] & 255;
			cursor[0] += size;
			if (c == 'b') values.add((int) (byte) num);
			else if (c == 'h') values.add((int) (short) num);
			else if (c == 'i') values.add((int) num);
			else if (c == 'l') values.add(num);
			else if (c == 's') {
				if (cursor[0] + 2 * num > bytes.length) return false;
				char[] chars = new char[(int) num];
				for (int j = 0; j < chars.length; j++, cursor[0] += 2) chars[j] = (char) ((bytes[cursor[0]] & 255) << 8 | bytes[cursor[0] + 1] & 255);
				values.add(new String(chars));
			} else if (c == 'x') {
				cursor[0]--;
				if (cursor[0] + 2 > bytes.length) return false;
				int len = (bytes[cursor[0]] & 255) << 8 | bytes[cursor[0] + 1] & 255;
				if ((cursor[0] += 2 + len) > bytes.length) return false;
				values.add(len);
			} else { // n(...): num is the count
				int end = format.indexOf(')', i);
				List<Object> groups = new ArrayList<>();
				for (int g = 0; g < num; g++) {
					List<Object> one = new ArrayList<>();
					if (!fields(bytes, cursor, format, i + 2, end, one)) return false;
					groups.add(one.toArray());
				}
				values.add(groups.toArray());
				i = end;
			}
		}
		return true;
	}
}
