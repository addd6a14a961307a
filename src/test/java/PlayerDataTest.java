/*
 * Each test writes a reply body field by field into a byte buffer, replays it through
 * `PacketIO.readFrom` or `Combat.readFrom` with its command number, and then checks the static
 * state that the reply changed. Before each test, `clear()` empties the player cache, replaces the
 * own player and opens a fresh buffer. The MIDlet itself starts only once for the class.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The player table, replies 6 / 7 / 13 / 107, the block list and the dialog queue. */
public class PlayerDataTest {
	/**
	 * The reply body of the current test, recreated before every test so that no bytes carry over.
	 */
	ByteArrayOutputStream bytes;
	DataOutputStream out;

	/**
	 * The MIDlet is started once for the whole class, and every test uses the static state it sets
	 * up.
	 */
	@BeforeClass
	public static void midlet() throws Exception {
		Harness.startMidlet("127.0.0.1:8080");
	}

	@Before
	public void clear() {
		// With the cache empty, id 9 is unknown at the start of the first test.
		PlayerData.cache.clear();
		MainCanvas.playerData = new PlayerData(5, 2);
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	/**
	 * Each call returns a new reader from the first written byte, so a test that reads several
	 * replies must share one reader.
	 */
	DataInputStream in() {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** PLAYER: str name, str tag, i8 avatar, i16 level, i8 rank, i8 school, i32 hp, maxHp, mp, maxMp, energy. */
	void player(String name, int hp) throws Exception {
		// The tag is written empty, so after reply 7 the placeholder's "?" tag is replaced.
		MainCanvas.writeString(out, name);
		MainCanvas.writeString(out, "");
		out.writeByte(1);
		out.writeShort(12);
		out.writeByte(3);
		out.writeByte(4);
		out.writeInt(hp);
		out.writeInt(200);
		out.writeInt(50);
		out.writeInt(60);
		out.writeInt(7);
	}

	@Test
	public void unknownPlayerIsAPlaceholderUntilReply7() throws Exception {
		assertNull(PlayerData.findPlayer(9));
		// getPlayer registers the placeholder in the cache, which is why find returns the same
		// object.
		PlayerData placeholder = PlayerData.getPlayer(9);
		assertEquals("?", placeholder.tag);
		assertSame(placeholder, PlayerData.find(9));
		// A leading byte 1 and the id 9 come before the record, and readFrom fills the existing
		// placeholder instead of adding a new one.
		out.writeByte(1);
		out.writeInt(9);
		player("Bob", 150);
		new PacketIO().readFrom(7, in());
		assertSame(placeholder, PlayerData.findPlayer(9));
		assertEquals("Bob", placeholder.name);
		assertEquals(150, placeholder.hp);
		assertFalse(placeholder.tag.equals("?"));
	}

	@Test
	public void reply6FillsTheOwnPlayerAndTheEquipmentGetByIdFinds() throws Exception {
		player("Me", 180);
		// After the own record come bytes that set the unlock flags and then an equipment entry
		// with id 77 and name "sword"; the test expects that entry in equipSlots[3].
		out.writeByte(3);
		out.writeByte(1);
		out.writeByte(3);
		out.writeByte(45);
		out.writeInt(77);
		out.writeShort(0);
		MainCanvas.writeString(out, "sword");
		out.writeByte(1);
		out.writeShort(0);
		new PacketIO().readFrom(6, in());
		PlayerData me = MainCanvas.playerData;
		assertEquals("Me", me.name);
		assertEquals(12, me.level);
		assertEquals(4, me.getSkill().skillLevel);
		assertTrue(PlayerData.unlockA && PlayerData.unlockB && !PlayerData.unlockC);
		assertEquals("sword", Item.getById(77).name);
		assertSame(PlayerData.equipSlots[3], Item.getById(77));
	}

	@Test
	public void lowerOwnHpInReply13MarksAHit() throws Exception {
		// Own hp starts at 100, so the 80 in the reply is a drop, and hurtFlash is cleared first
		// so that only this reply can set it.
		MainCanvas.playerData.hp = 100;
		PlayerData.current.hurtFlash = false;
		out.writeByte(-1);
		out.writeByte(1);
		out.writeInt(5);
		out.writeByte(0);
		out.writeInt(80);
		out.writeShort(0);
		out.writeInt(0);
		new PacketIO().readFrom(13, in());
		assertTrue(PlayerData.current.hurtFlash);
	}

	@Test
	public void reply107MakesTheSetActiveAndFindKnowsIt() throws Exception {
		// Before any reply 107, the active set has index 1.
		assertEquals(1, MainCanvas.playerData.getActive().index);
		// Set index 3 and six stats 0, 10, …, 50, so stats[5] is 5 × 10 = 50.
		out.writeByte(3);
		for (int i = 0; i < 6; i++)
			out.writeShort(i * 10);
		Combat set = new Combat();
		set.readFrom(107, in());
		assertSame(set, MainCanvas.playerData.getActive());
		assertSame(set, Combat.find((byte) 3));
		assertEquals(50, Combat.find((byte) 3).stats[5]);
	}

	@Test
	public void blockListKeepsOneEntryPerId() throws Exception {
		// One stream holds three replies read in turn: 26 lists (4, "a"), 102 adds (4, "a") again,
		// and 105 removes id 4.
		out.writeByte(1);
		out.writeInt(4);
		MainCanvas.writeString(out, "a");
		out.writeInt(4);
		MainCanvas.writeString(out, "a");
		out.writeInt(4);
		DataInputStream in = in();
		PacketIO io = new PacketIO();
		io.readFrom(26, in);
		io.readFrom(102, in);
		assertEquals(1, Friend.blockList.size());
		assertTrue(Friend.blockList.contains(new Friend(4)));
		io.readFrom(105, in);
		assertTrue(Friend.blockList.isEmpty());
	}

	@Test
	public void anEqualDialogIsQueuedOnce() {
		// The queue is emptied first; the two identical calls leave one entry, and the third,
		// which differs only in its second argument, adds a second.
		MainCanvas.messageQueue.removeAllElements();
		MainCanvas.showMessage(19, 1, "join?", 2);
		MainCanvas.showMessage(19, 1, "join?", 2);
		MainCanvas.showMessage(19, 2, "join?", 2);
		assertEquals(2, MainCanvas.messageQueue.size());
	}
}
