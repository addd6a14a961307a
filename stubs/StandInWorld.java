// Stand-in game server for local runs and tests (Java SE); not part of the client. The world of StandInServer:
// the state read from the data file (format at the top of stubs/world.txt) and the answer to every request.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StandInWorld {
	final Map<String, List<String[]>> rows = new HashMap<>(); // kind -> the data file's lines of that kind, split at '|'
	final Map<String, Integer> me = new HashMap<>(); // the own role's numbers: gold, hp, row, col, ...
	final Map<Integer, String[]> items = new HashMap<>();
	final Map<String, Map<Integer, Integer>> held = new HashMap<>(); // bag, equip, ware, shop: item id -> count
	final Map<Integer, int[]> quest = new HashMap<>(); // quest id -> {status, kills}
	final Map<Integer, Integer> mobHp = new HashMap<>();
	final Map<Integer, Long> dead = new HashMap<>(); // monster id -> when it is back
	final List<String[]> chat = new ArrayList<>();
	final List<Rec> later = new ArrayList<>();
	final Map<Integer, Object[]> answered = new HashMap<>(); // seq -> {request key, records, time}
	String nick;
	int party;

	StandInWorld(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), java.nio.charset.StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			rows.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
		}
		for (String[] f : all("stat")) me.put(f[1], Integer.valueOf(f[2]));
		for (String[] f : all("item")) items.put(Integer.valueOf(f[1]), f);
		for (String s : new String[] {"bag", "equip", "ware", "shop"}) {
			held.put(s, new LinkedHashMap<>());
			for (String[] f : all(s)) held.get(s).put(Integer.valueOf(f[1]), Integer.valueOf(f[2]));
		}
		for (String[] f : all("quest")) quest.put(Integer.valueOf(f[1]), new int[2]);
		for (String[] f : all("mob")) mobHp.put(Integer.valueOf(f[1]), Integer.valueOf(f[5]));
		nick = one("role")[2];
	}

	List<String[]> all(String kind) {
		return rows.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	String[] one(String kind) {
		return all(kind).get(0);
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	Rec rec(List<Rec> out, int seq, int cmd) {
		Rec r = new Rec(seq, cmd);
		out.add(r);
		return r;
	}

	Rec push(int cmd) {
		return rec(later, -1, cmd);
	}

	/** Answers one request with a record carrying its seq (and any pushes); a resent request gets the same records. */
	void answer(int seq, int cmd, Object[] v, List<Rec> out) {
		String key = cmd + Arrays.deepToString(v);
		Object[] last = answered.get(seq);
		if (last != null && last[0].equals(key) && System.currentTimeMillis() - (Long) last[2] < 20000) {
			out.addAll((List<Rec>) last[1]);
			return;
		}
		for (String[] mob : all("mob")) // a dead monster is back after 30 s, at full hit points
			if (dead.getOrDefault(num(mob[1]), Long.MAX_VALUE) < System.currentTimeMillis()) {
				dead.remove(num(mob[1]));
				mobHp.put(num(mob[1]), num(mob[5]));
				push(13).b(0).b(1).i(num(mob[1])).b(1).i(num(mob[5])).h(0).i(0);
			}
		List<Rec> mine = new ArrayList<>();
		try {
			reply(seq, cmd, v, mine);
		} catch (RuntimeException e) { // e.g. an id the world does not know: a bare acknowledgement
			e.printStackTrace();
			mine.clear();
			rec(mine, seq, -1);
		}
		answered.put(seq, new Object[] {key, mine, System.currentTimeMillis()});
		out.addAll(mine);
	}

	void reply(int seq, int cmd, Object[] v, List<Rec> out) {
		Rec r;
		switch (cmd) {
		case 150: // server list: the game URL on this same server
			rec(out, seq, 150).b(1).s("Stand-in").s(StandInServer.url).s("127.0.0.1").s("").s("");
			return;
		case 9: // login, either order of name and password
		case 10: { // register: the first two strings become the account
			String[] acc = one("account");
			String first = (String) v[0], second = (String) v[1];
			if (cmd == 10) {
				acc[1] = first;
				acc[2] = second;
			} else if (!(first.equals(acc[1]) && second.equals(acc[2]) || first.equals(acc[2]) && second.equals(acc[1]))) {
				rec(out, seq, 255).s("Sai tài khoản hoặc mật khẩu");
				return;
			}
			rec(out, seq, cmd).s(acc[1]).s("token-" + acc[1]);
			return;
		}
		case 2: // quick account
			rec(out, seq, 2).i(0).i(0).s(one("account")[1]);
			return;
		case 1: // game login: session id, role list
			r = rec(out, seq, 1).i(0).i(0).b(all("role").size());
			for (String[] f : all("role")) r.i(num(f[1])).s(f[2]).b(num(f[3]));
			return;
		case 4: // role list
			r = rec(out, seq, 4).b(all("role").size());
			for (String[] f : all("role")) r.i(num(f[1])).s(f[2]);
			return;
		case 3: // choose role (id, choice); other confirmations are acknowledged
			if (all("role").stream().noneMatch(f -> num(f[1]) == (Integer) v[0])) {
				rec(out, seq, -1);
				return;
			}
		case 5: // create or choose role by name: enter the world
			if (cmd == 5 && all("role").stream().noneMatch(f -> f[2].equals(v[0])) && ((String) v[0]).length() > 0)
				one("role")[2] = nick = (String) v[0];
			enter(seq, out);
			return;
		case 0: { // position report: remember it, answer the players around (a party member follows: 8 | 0x20)
			me.put("col", (Integer) v[0]);
			me.put("row", (Integer) v[1]);
			r = rec(out, seq, 0).b(all("player").size());
			for (String[] f : all("player")) r.b(num(f[4])).b(num(f[3])).b(4 | (party == num(f[1]) ? 8 | 0x20 : 0)).i(num(f[1])).i(num(f[5]));
			return;
		}
		case 109:
			rec(out, seq, 109).s(one("info")[1]);
			return;
		case 118:
			r = rec(out, seq, 118).b(all("title").size());
			for (String[] f : all("title")) r.b(num(f[1])).s(f[2]);
			return;
		case 41: // quest log (-1) or an NPC's quests
		case 34: { // an NPC's quest offers
			List<String[]> qs = new ArrayList<>();
			for (String[] f : all("quest")) {
				int status = quest.get(num(f[1]))[0];
				if ((Integer) v[0] == -1 ? status == 1 || status == 2 : num(f[2]) == (Integer) v[0] && status != 5 && (cmd == 41 || status == 0)) qs.add(f);
			}
			r = rec(out, seq, cmd).b(qs.size());
			for (String[] f : qs) {
				if (cmd == 34) r.h(num(f[1])).s(f[3]).s(f[4]);
				else quest(r.b(43), f);
			}
			return;
		}
		case 42: { // quest: 0 accept, 1 hand in, 2 drop
			String[] f = questById((Integer) v[1]);
			int[] progress = quest.get(num(f[1]));
			rec(out, seq, 42);
			if ((Integer) v[0] == 0 && progress[0] == 0) {
				progress[0] = 1;
				quest(push(43), f);
			} else if ((Integer) v[0] == 1 && progress[0] == 2) {
				progress[0] = 5;
				gold(num(f[9]));
				quest(push(55).h(num(f[2])).b(43), f);
			} else if ((Integer) v[0] == 2) drop(progress, f);
			return;
		}
		case 35: { // drop quest
			String[] f = questById((Integer) v[0]);
			drop(quest.get(num(f[1])), f);
			rec(out, seq, 35);
			return;
		}
		case 138: { // chat: back on its channel; a private line also to the sender. An NPC's service code ("gm...")
			// gets a system line. Item links come as <图片N> and go out as <图片,N>, the form the chat renderer reads.
			int to = (Integer) v[0];
			String text = ((String) v[1]).replaceAll("<图片([0-9]*)>", "<图片,$1>");
			if (to == -3 && text.startsWith("gm")) {
				rec(out, seq, -1);
				push(138).i(-2).s("Đã nhận yêu cầu " + text + ".");
				return;
			}
			String tag = to == -1 ? "【队】" : to == -3 ? "【区】" : to == -4 ? "【世】" : to == -5 ? "【帮】" : to == -7 ? "【阵】" : "【密】";
			rec(out, seq, 138).i(myId()).s(tag + nick + ":" + text);
			chat.add(new String[] {"" + myId(), nick + new SimpleDateFormat("MM-dd HH:mm").format(new Date()) + ")", text});
			return;
		}
		case 137: { // chat history, 10 a page
			int page = (Integer) v[0], from = Math.min(chat.size(), page * 10), to = Math.min(chat.size(), from + 10);
			r = rec(out, seq, 137).i(page).i((chat.size() + 9) / 10).b(to - from);
			for (String[] line : chat.subList(from, to)) r.i(num(line[0])).s(line[1]).s(line[2]);
			return;
		}
		case 23: // follow flag
		case 85: // auto attack
			rec(out, seq, cmd).b((Integer) v[0]);
			return;
		case 95: // open a shop
			r = rec(out, seq, 95).b(held.get("shop").size());
			for (Map.Entry<Integer, Integer> e : held.get("shop").entrySet()) {
				String[] it = items.get(e.getKey());
				r.i(e.getKey()).s(it[2]).b(num(it[4])).b(e.getValue()).i(num(it[5]));
			}
			return;
		case 52: // NPC goods (own bag for the sell list of PacketIO, -1)
		case 50: { // storage chest
			Map<Integer, Integer> list = held.get(cmd == 50 ? "ware" : (Integer) v[0] == -1 ? "bag" : "shop");
			r = rec(out, seq, cmd).b(list.size());
			for (Map.Entry<Integer, Integer> e : list.entrySet()) {
				String[] it = items.get(e.getKey());
				r.i(e.getKey()).s(it[2]).b(num(it[3]));
				if (cmd == 50) r.b(0).i(e.getValue());
				else r.b(num(it[4])).h(num(it[5]));
			}
			return;
		}
		case 114: // card top-up
		case 115: // code
			rec(out, seq, 255).s("Chưa thanh toán: thẻ hoặc mã không được chấp nhận.");
			return;
		case 32: // friend list, 20 a page
		case 145: { // alliance list
			r = rec(out, seq, cmd);
			if (cmd == 32) r.i((Integer) v[0]).i(1);
			r.b(all("friend").size());
			for (String[] f : all("friend")) {
				r.i(num(f[1])).s(f[2]);
				if (cmd == 32) r.b(num(f[3]));
			}
			return;
		}
		case 38: { // guild search by name
			r = rec(out, seq, 38).i((Integer) v[1]).i(1);
			List<String[]> gs = new ArrayList<>();
			for (String[] f : all("guild")) if (f[2].contains((String) v[0])) gs.add(f);
			r.b(gs.size());
			for (String[] f : gs) r.i(num(f[1])).s(f[2]);
			return;
		}
		case 29: // found a guild: the client takes the name from its own request
			rows.put("guild", new ArrayList<>(Arrays.asList(new String[][] {{"guild", "1", (String) v[0], "1"}})));
			me.put("guild", 1);
			rec(out, seq, 29);
			guildInfo();
			return;
		case 33: // guild: 1 leave, 2 disband, 3 upgrade, 4/5 donate, 6 tokens
			rec(out, seq, 33);
			int op = (Integer) v[0];
			if (op == 1 || op == 2) me.put("guild", 0);
			if (op == 4 || op == 5) gold(op == 4 ? -2000 : -10000);
			guildInfo();
			return;
		case 124: // predictions: topic, its question with the two choices, 2 (the count it is answered with)
			r = rec(out, seq, 124).b(0).b(all("predict").size());
			for (String[] f : all("predict")) r.i(num(f[1])).s(f[2]).s(f[3]).b(2);
			return;
		case 147: // a prediction answered {2, topic, choice}
			rec(out, seq, -1);
			for (String[] f : all("predict")) if (num(f[1]) == (Integer) v[1]) push(138).i(-2).s(f[2] + ": đã ghi dự đoán " + v[2] + ".");
			return;
		case 133: // mailbox
			r = rec(out, seq, 133).b(all("mail").size());
			for (String[] f : all("mail")) r.i(num(f[1])).s(f[2]).s(f[3]);
			return;
		case 132: // {kind, to, text}: 0 a letter, 1 money (the text is the sum), 2 the guild notice {2, title, text}
			rec(out, seq, 132);
			if ((Integer) v[0] == 1) gold(-Math.abs(Integer.parseInt(((String) v[2]).trim())));
			if ((Integer) v[0] == 2) push(89).s((String) v[2]);
			else if (v[1].equals(nick)) { // to oneself: it arrives in the mailbox
				all("mail").add(new String[] {"mail", "" + (100 + all("mail").size()), nick, (String) v[2]});
				push(98).b(18).i(all("mail").size());
			}
			return;
		case 64: { // auction search
			r = rec(out, seq, 64).i((Integer) v[3]).i(1).b(all("auction").size());
			for (String[] f : all("auction")) r.i(num(f[1])).s(listing(f));
			return;
		}
		case 111: // gold market
			market(rec(out, seq, 111));
			return;
		case 112: { // a gold market order taken: amount × price paid for a sell order (-1), received for a buy order (1);
			// the order leaves the list, which comes again
			String[] f = null;
			for (String[] m : all("market")) if (num(m[1]) == (Integer) v[0]) f = m;
			int sum = f == null ? 0 : num(f[2]) * num(f[3]) * num(f[4]);
			if (f == null || me.get("gold") + sum < 0) {
				rec(out, seq, 255).s(f == null ? "Lệnh này không còn." : "Không đủ vàng.");
				return;
			}
			all("market").remove(f);
			gold(sum);
			market(rec(out, seq, 111));
			return;
		}
		case 121: // an NPC's trade list
		case 104: // an NPC's talk
		case 83: // coach destinations
			npcList(seq, cmd, v, out);
			return;
		case 89:
			rec(out, seq, 89).s(one("info")[1]);
			return;
		case 99: // 6: the own points; 4, 5, 7: the roles by level (the other players are level 1)
			r = rec(out, seq, 99);
			if ((Integer) v[0] == 6) {
				r.b(4).s("Danh dự: " + me.get("honor")).s("Công trạng: " + me.get("merit")).s("Uy danh: " + me.get("prestige"));
				r.s("Điểm: " + me.get("points"));
				return;
			}
			r.b(1 + all("player").size()).s("1. " + nick + " (cấp " + me.get("level") + ")");
			for (int i = 0; i < all("player").size(); i++) r.s((i + 2) + ". " + all("player").get(i)[2] + " (cấp 1)");
			return;
		case 142: // war info: the city, then the guilds
			r = rec(out, seq, 142).s("Thành: " + one("map")[2]).b(all("guild").size());
			for (String[] f : all("guild")) r.s(f[2]);
			return;
		case 27: // a service of the marriage NPCs (3..10) comes back as a prompt of two choices, answered with 1 or 2
			if ((Integer) v[0] >= 3) rec(out, seq, 27).s("Yêu cầu " + v[0] + ": làm ngay? 1 Đồng ý 2 Thôi");
			else {
				rec(out, seq, -1);
				if ((Integer) v[0] == 1) push(138).i(-2).s("Đã nhận yêu cầu 27.");
			}
			return;
		case 16: // the death dialog's choice: 1 revive at the spawn, 2 where one fell; full hit points
			me.put("hp", me.get("maxhp"));
			rec(out, seq, 16).b(1);
			if ((Integer) v[0] == 1) {
				String[] spawn = one("spawn");
				me.put("row", num(spawn[1]));
				me.put("col", num(spawn[2]));
				push(136).b(me.get("col")).b(me.get("row"));
			}
			push(81).i(0).b(1); // the own look again: its status bits (4 = dead) cleared
			bars();
			return;
		case 19: // party invitation answered: 1 = yes
			if ((Integer) v[1] == 1) {
				party = (Integer) v[0];
				rec(out, seq, 18).b(2).i(myId()).i(party);
			} else rec(out, seq, -1);
			return;
		case 20: // leave the party
			party = 0;
			rec(out, seq, 20);
			return;
		case 17: // invite a player: they ask to join (prompt 19), the answer is request 19
			rec(out, seq, -1);
			push(19).i((Integer) v[0]).s(playerName((Integer) v[0]) + " muốn vào nhóm của bạn. 1 Đồng ý 2 Từ chối");
			return;
		case 11: { // attack (col, row, target, ...): the player hits, a monster hits back or dies
			int id = (Integer) v[2], hp = mobHp.getOrDefault(id, 0), dmg = me.get("attack");
			if (hp == 0) {
				rec(out, seq, -1);
				return;
			}
			String[] mob = mob(id);
			mobHp.put(id, hp = Math.max(0, hp - dmg));
			rec(out, seq, 13).b(0).b(2).i(myId()).b(0).i(me.get("hp")).h(0).i(0).i(id).b(1).i(hp).h(0).i(dmg);
			if (hp == 0) {
				dead.put(id, System.currentTimeMillis() + 30000);
				gold(num(mob[7]));
				push(76).b(1).i(num(mob[8])).s(items.get(num(mob[8]))[2]);
				for (String[] f : all("quest")) {
					int[] progress = quest.get(num(f[1]));
					if (progress[0] == 1 && mob[4].startsWith(f[7]) && ++progress[1] >= num(f[8])) {
						progress[0] = 2;
						push(56).h(num(f[2])).h(num(f[1])).s(f[4]);
					}
				}
				return;
			}
			me.put("hp", Math.max(0, me.get("hp") - num(mob[6])));
			push(13).b(0).b(2).i(id).b(1).i(hp).h(0).i(0).i(myId()).b(0).i(me.get("hp")).h(0).i(num(mob[6]));
			bars();
			if (me.get("hp") == 0) push(15).h(0).s(mob[4] + " đã đánh bại bạn. 1 Hồi sinh ở làng 2 Hồi sinh tại chỗ");
			return;
		}
		case 45: { // item template
			item(rec(out, seq, 45), (Integer) v[0]);
			return;
		}
		case 78: // use an item: one fewer in the bag; a potion heals
			take("bag", (Integer) v[0], 1);
			if (num(items.get((Integer) v[0])[3]) == 4) me.put("hp", Math.min(me.get("maxhp"), me.get("hp") + 50));
			bars();
			rec(out, seq, 78);
			return;
		case 94: // sell {item, price}...: the stack leaves the bag for the price (none: the shop price)
			for (Object g : (Object[]) v[0]) {
				Object[] e = (Object[]) g;
				int id = (Integer) e[0], count = held.get("bag").getOrDefault(id, 0);
				take("bag", id, count);
				gold((Integer) e[1] > 0 ? (Integer) e[1] : count * num(items.get(id)[5]));
			}
			rec(out, seq, 94);
			return;
		case 96: { // buy {item, count, 0, place}
			int id = (Integer) v[0], count = (Integer) v[1], cost = count * num(items.get(id)[5]);
			if (!held.get("shop").containsKey(id) || me.get("gold") < cost) {
				rec(out, seq, 255).s("Không mua được.");
				return;
			}
			gold(-cost);
			take("bag", id, -count);
			rec(out, seq, 96);
			return;
		}
		case 47: // moves {item, count, place}: place 0 bag (from the chest or worn), 1 chest, 2 worn, 3 thrown away
			for (Object g : (Object[]) v[0]) {
				Object[] e = (Object[]) g;
				int id = (Integer) e[0], count = (Integer) e[1], to = (Integer) e[2];
				String from = to != 0 ? "bag" : held.get("ware").containsKey(id) ? "ware" : "equip";
				count = Math.min(count, held.get(from).getOrDefault(id, 0));
				take(from, id, count);
				if (to < 3) take(to == 0 ? "bag" : to == 1 ? "ware" : "equip", id, -count);
				if (to == 2 || from.equals("equip")) own(push(6));
			}
			rec(out, seq, 47);
			return;
		case 36: { // exchange offer taken {trade id, 0}: give the items it asks, get the one it offers
			String[] f = null;
			for (String[] t : all("trade")) if (num(t[1]) == (Integer) v[0]) f = t;
			if (f == null || held.get("bag").getOrDefault(num(f[4]), 0) < num(f[5])) {
				rec(out, seq, 255).s("Không đủ vật phẩm để đổi.");
				return;
			}
			take("bag", num(f[4]), num(f[5]));
			take("bag", num(f[6]), -num(f[7]));
			rec(out, seq, 36);
			return;
		}
		case 84: { // travel {row, col}, name: to that place on the map
			rec(out, seq, 84);
			me.put("row", (Integer) v[0]);
			me.put("col", (Integer) v[1]);
			push(136).b(me.get("col")).b(me.get("row"));
			return;
		}
		case 66: { // put up for auction {item, count, new price, price, 0}
			int id = (Integer) v[0];
			take("bag", id, Math.min((Integer) v[1], held.get("bag").getOrDefault(id, 0)));
			String[] f = {"auction", "" + (100 + all("auction").size()), "" + id, "" + v[2]};
			all("auction").add(f);
			rec(out, seq, 66);
			push(126).i(num(f[1])).s(listing(f));
			return;
		}
		case 110: { // bid {1, auction, price}: a bid at the asking price buys the item
			String[] f = null;
			for (String[] a : all("auction")) if (num(a[1]) == (Integer) v[1]) f = a;
			if (f == null || (Integer) v[2] < num(f[3]) || me.get("gold") < (Integer) v[2]) {
				rec(out, seq, 255).s("Giá không đủ.");
				return;
			}
			all("auction").remove(f);
			gold(-(Integer) v[2]);
			take("bag", num(f[2]), -1);
			rec(out, seq, 110);
			push(127).i(num(f[1]));
			return;
		}
		case 44: // bag
			bag(rec(out, seq, 44));
			return;
		case 6: // own player
			own(rec(out, seq, 6));
			return;
		case 7: // the players asked for
			r = rec(out, seq, 7).b(((Object[]) v[0]).length);
			for (Object group : (Object[]) v[0]) player(r.i((Integer) ((Object[]) group)[0]), (Integer) ((Object[]) group)[0]);
			return;
		case 26: // block list
			r = rec(out, seq, 26).b(all("block").size());
			for (String[] f : all("block")) r.i(num(f[1])).s(f[2]);
			return;
		case 24: { // friend operation {id, type, name}: 1 befriend, 2 block, other: unfriend and unblock
			int id = (Integer) v[0], type = (Integer) v[1];
			String[] f = {"", "" + id, (String) v[2], "1"};
			all("friend").removeIf(g -> num(g[1]) == id);
			all("block").removeIf(g -> num(g[1]) == id);
			if (type == 1) all("friend").add(f);
			else if (type == 2) all("block").add(f);
			rec(out, seq, 24);
			if (type == 2) push(102).i(id).s(f[2]);
			else if (type != 1) push(105).i(id);
			return;
		}
		case 130: { // crafting list of a level
			List<String[]> cs = new ArrayList<>();
			for (String[] f : all("craft")) if (num(f[2]) == (Integer) v[0]) cs.add(f);
			r = rec(out, seq, 130).b(cs.size());
			for (String[] f : cs) r.i(num(f[1])).s(f[3]);
			return;
		}
		case 59: // auction listings
			r = rec(out, seq, 59).b(all("auction").size());
			for (String[] f : all("auction")) r.b(0).i(num(f[1])).s(listing(f));
			return;
		case 107: // skill set in use: index, 6 stats
			rec(out, seq, 107).b(1).h(0).h(0).h(0).h(0).h(0).h(0);
			return;
		case 58: // skill set chosen
			rec(out, seq, 58).b(0);
			return;
		case 77: // loot answer: accepted item ids enter the bag
			for (Object g : (Object[]) v[0]) if ((Integer) ((Object[]) g)[0] != 0) take("bag", (Integer) ((Object[]) g)[0], -1);
			rec(out, seq, -1);
			return;
		case 86: // map stages by id
			r = rec(out, seq, 86).b(((Object[]) v[0]).length);
			for (Object group : (Object[]) v[0]) stage(r, (Integer) ((Object[]) group)[0]);
			return;
		case 82: // scripted step answered: nothing more to load
			rec(out, seq, 82).h((Integer) v[0]).b((Integer) v[1]).h(0);
			return;
		case 116: // reward preview: u8 n, n×{u8 45, ITEM45}
			item(rec(out, seq, 116).b(1).b(45), num(one("shop")[1]));
			return;
		case 135: { // quiz: cost -1 starts it; each answer is judged and the next question (134) follows
			List<String[]> questions = all("quiz");
			int question = (Integer) v[1];
			if ((Integer) v[0] != -1 && question >= 1 && question <= questions.size())
				push(138).i(-2).s(num(questions.get(question - 1)[3]) == (Integer) v[2] ? "Đúng!" : "Sai.");
			rec(out, seq, -1);
			if ((Integer) v[0] == -1) question = 0;
			if (question < questions.size()) push(134).h(0).i(question + 1).s(questions.get(question)[1]).b(num(questions.get(question)[2]));
			return;
		}
		case 8: // log out: the client closes its channel
			rec(out, seq, 8);
			return;
		default: // everything else is acknowledged; an NPC service also gets a system line (with its first value)
			rec(out, seq, -1);
			if (",57,87,117,119,122,125,129,139,140,143,144,".contains("," + cmd + ","))
				push(138).i(-2).s("Đã nhận yêu cầu " + cmd + " (" + v[0] + ").");
		}
	}

	String[] mob(int id) {
		for (String[] f : all("mob")) if (num(f[1]) == id) return f;
		return null;
	}

	/** Takes count of an item out of a list (negative: puts them in) and tells the client the new count (46). */
	void take(String list, int id, int count) {
		int left = held.get(list).getOrDefault(id, 0) - count;
		if (left > 0) held.get(list).put(id, left);
		else held.get(list).remove(id);
		if (list.equals("bag")) slot(push(46), id, Math.max(left, 0)); // 46 is the bag's own update
	}

	/** ItemSlot.read: i8 count, ITEM45. */
	Rec slot(Rec r, int id, int count) {
		return item(r.b(count), id);
	}

	/** ITEM45 (Item.readFrom(45)): i8 category, i32 id, u16 refId (the icon: the id here), str name, i8 kind, u16 2n, n chars of description. */
	Rec item(Rec r, int id) {
		String[] it = items.get(id);
		String[] stats = it[6].matches("[0-9,]+") ? it[6].split(",") : null; // numbers: the stats ItemUtil reads
		r.b(num(it[3])).i(id).h(id).s(it[2]).b(num(it[4])).h(2 * (stats != null ? stats.length : it[6].length()));
		if (stats != null) for (String stat : stats) r.h(num(stat));
		else for (char c : it[6].toCharArray()) r.h(c);
		return r;
	}

	/** PLAYER (PlayerData): str name, str tag, i8 avatar, i16 level, i8 rank, i8 school, i32 hp, maxHp, mp, maxMp, energy. */
	Rec player(Rec r, int id) {
		if (id != myId()) return r.s(playerName(id)).s("").b(0).h(1).b(0).b(0).i(100).i(100).i(50).i(50).i(0);
		r.s(nick).s("").b(0).h(me.get("level")).b(0).b(0).i(me.get("hp")).i(me.get("maxhp")).i(me.get("mp")).i(me.get("maxmp"));
		return r.i(0);
	}

	/** 6: PLAYER, unlock bits, u8 n, n×{i8 place, ITEM45} worn. */
	void own(Rec r) {
		player(r, myId()).b(31).b(held.get("equip").size());
		int place = 0;
		for (int id : held.get("equip").keySet()) item(r.b(place++), id);
	}

	/** 111: u8 n, n×{i32 id, i8 direction, i32 amount, i32 price}. */
	void market(Rec r) {
		r.b(all("market").size());
		for (String[] f : all("market")) r.i(num(f[1])).b(num(f[2])).i(num(f[3])).i(num(f[4]));
	}

	String listing(String[] f) {
		return items.get(num(f[2]))[2] + " - " + f[3];
	}

	/** u8 n, n×ItemSlot: the bag. */
	void bag(Rec r) {
		r.b(held.get("bag").size());
		for (Map.Entry<Integer, Integer> e : held.get("bag").entrySet()) slot(r, e.getKey(), e.getValue());
	}

	/** The own bars changed: push 12. */
	void bars() {
		push(12).i(myId()).i(me.get("hp")).i(me.get("mp"));
	}

	int myId() {
		return num(one("role")[1]);
	}

	String playerName(int id) {
		for (String[] f : all("player")) if (num(f[1]) == id) return f[2];
		return "?";
	}

	String[] questById(int id) {
		for (String[] f : all("quest")) if (num(f[1]) == id) return f;
		return null;
	}

	void drop(int[] progress, String[] f) {
		progress[0] = progress[1] = 0;
		quest(push(55).h(num(f[2])).b(43), f, 5);
		progress[0] = 0;
	}

	void gold(int delta) {
		me.put("gold", me.get("gold") + delta);
		push(98).b(1).i(me.get("gold"));
	}

	void guildInfo() {
		boolean inGuild = me.getOrDefault("guild", 0) > 0;
		push(37).s(nick).s(inGuild ? one("guild")[2] : "").i(inGuild ? num(one("guild")[3]) : 0).b(inGuild ? 1 : 0).b(0).i(0).i(0).i(0).i(0);
	}

	/** QUEST (Quest.readFrom(43)) with the quest's current status. */
	void quest(Rec r, String[] f) {
		quest(r, f, quest.get(num(f[1]))[0]);
	}

	void quest(Rec r, String[] f, int status) {
		r.b(status).h(num(f[1])).s(f[3]).s(f[4]).s(f[5]);
		if (status == 1 || status == 2) r.b(1).h(num(f[6])).s(f[7]).b(quest.get(num(f[1]))[1]).b(num(f[8]));
		if (status != 4 && status != 5 && status != 6 && status != 8 && status != 10) r.b(1).h(num(f[9])).s("Bạc").b(3).b(1);
	}

	void npcList(int seq, int cmd, Object[] v, List<Rec> out) {
		String kind = cmd == 121 ? "trade" : cmd == 83 ? "coach" : (Integer) v[0] == -2 ? "notice" : "talk"; // -2: the notice board
		Rec r = rec(out, seq, cmd);
		r.b(all(kind).size());
		for (String[] f : all(kind)) {
			if (cmd == 83) r.s(f[1]).h(num(f[2])).h(num(f[3]));
			else if (kind.equals("notice")) r.i(0).s(f[1]);
			else r.i(num(f[1])).s(f[2]);
			if (cmd == 121) r.s(f[3]);
		}
	}

	/** i16 length, i16 stage id, the stage body (Listener.read: one stage is the whole map, its id the map id); else length 0. */
	Rec stage(Rec r, int id) {
		String[] map = one("map");
		if (id != num(map[1])) return r.h(0);
		Rec body = new Rec().u(map[2]).b(num(map[3])).b(num(map[4])).h(num(map[5]));
		for (String[] row : all("tiles")) for (int i = 1; i < row.length; i++) body.h(num(row[i]));
		body.b(0).b(0).b(all("spawn").size());
		for (String[] f : all("spawn")) body.h(num(f[1]) * num(map[3]) + num(f[2]));
		body.b(all("npc").size());
		for (String[] f : all("npc")) body.h(num(f[1])).b(num(f[2])).b(num(f[3])).b(num(f[4])).b(num(f[5])).u(f[6]).i(0);
		body.b(all("mob").size());
		for (String[] f : all("mob")) body.i(num(f[1])).b(num(f[2])).b(num(f[3])).u(f[4]).i(mobHp.get(num(f[1])));
		body.b(0);
		return r.h(body.buf.size() + 2).h(id).add(body);
	}

	/** Enter the world: the map stage first (push 82, action map id * 1000), then answer 5 at the remembered position. */
	void enter(int seq, List<Rec> out) {
		stage(rec(out, -1, 82).h(me.get("map") * 1000).b(0), me.get("map"));
		bag(push(44));
		push(107).b(1).h(0).h(0).h(0).h(0).h(0).h(0); // the skill set in use: the client loads its slot bar (record 7)
		Rec r = rec(out, seq, 5);
		r.i(myId());
		r.h(me.get("map"));
		r.b(me.get("col"));
		r.b(me.get("row"));
		for (String s : new String[] {"honor", "merit", "prestige"}) r.i(me.get(s));
		r.b(all("mail").size());
		for (String s : new String[] {"gold", "silver", "coupons", "points"}) r.i(me.get(s));
		r.s(nick);
		r.b(me.getOrDefault("guild", 0) > 0 ? 1 : 0);
		r.s("").s("").s("").s(me.getOrDefault("guild", 0) > 0 ? one("guild")[2] : "");
		r.h(0);
		r.s(one("notice")[1]);
	}

	/** One response record (always plaintext, type 0): seq (-1 = push), then the command (none: -1) and its payload. */
	static final class Rec {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		Rec() {
		}

		Rec(int seq, int cmd) {
			b(seq);
			if (cmd >= 0) b(1).b(cmd);
			else b(0);
		}

		Rec b(int x) {
			buf.write(x);
			return this;
		}

		Rec h(int x) {
			return b(x >> 8).b(x);
		}

		Rec i(int x) {
			return h(x >> 16).h(x);
		}

		Rec add(Rec r) {
			buf.write(r.buf.toByteArray(), 0, r.buf.size());
			return this;
		}

		Rec u(String s) {
			try {
				new java.io.DataOutputStream(buf).writeUTF(s);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return this;
		}

		Rec s(String s) {
			b(s.length());
			for (char c : s.toCharArray()) h(c);
			return this;
		}

		void writeTo(OutputStream os) throws IOException {
			os.write(0);
			os.write(buf.size() >> 8);
			os.write(buf.size());
			buf.writeTo(os);
		}
	}
}
