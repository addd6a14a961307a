/*
 * Encodes outgoing request bodies and decodes server replies, both keyed by one shared command id,
 * and marks the client as blocked or busy while a request is outstanding. Before a request, the
 * caller puts its arguments in the data field; writeTo turns them into the body for that id, and
 * readFrom applies the reply to static state on MainCanvas, PlayerData, Guild, BaseMenu, Item and
 * other classes. A few replies (9, 10, 29, 86) read data back, and readFrom's finally block clears
 * it. Some replies start a follow-up request at once: unknown players, batched actions and items,
 * and chunked stage loads. notifyWait either blocks on a shared buffer's monitor for command 0 or
 * toggles MainCanvas.busy for the others.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The instance kept in MainCanvas.packetIO is handed to every NetworkThread or MapSession built in
 * the login reply, so all traffic shares this one data field and must not overlap.
 */
public final class PacketIO implements PacketListener {
    /**
     * Filled by reply 148 and echoed back by request 150, joined to sessionTick with '@'. For
     * example, seed 42 and tick 7 are sent as the string "42@7".
     */
    public static long sessionSeed = 0L;
    public static long sessionTick = 0L;
    /**
     * Account passed to network.setLogin. Reply 148 replaces it, and record set 12 saves it before
     * the live connection is updated.
     */
    public static String defaultAccount = "123123";
    /**
     * Partner of defaultAccount for setLogin. Reply 149 replaces it, clears Packet.cipher, saves
     * record set 12 and updates the live connection.
     */
    public static String defaultPassword = "1021";
    /**
     * Filled by login replies 9 and 10 and passed unchanged as the two credential strings of
     * request 1 on the new connection.
     */
    public static String loginName = "";
    public static String loginToken = "";
    /**
     * Set by server notice -9, just before command 8 is sent.
     */
    public static boolean disconnected = false;
    /**
     * Tile coordinates taken from replies 5 and 136. On the wire Y comes before X, so the reads
     * are in that order.
     */
    public static byte mapX;
    public static byte mapY;
    /**
     * Argument for the request in flight. Its type depends on the command: Integer, Short, Byte,
     * int[], short[], String[] or Object[]. A mismatch throws ClassCastException, and a missing
     * boxed value throws NullPointerException on unboxing. readFrom sets it back to null in its
     * finally block.
     */
    public Object data;
    /**
     * Chat prefixes compared with the first three characters of an incoming line in reply 138.
     * Each entry is exactly three characters long. The index of the match picks both a value from
     * tagColors and a chat tab, so the order of entries matters.
     */
    public String[] bracketTags = {"\u3010\u5bc6\u3011", "\u3016\u5bc6\u3017", "\u3016\u7559\u3017", "\u3010\u7559\u3011",
            "\u3016\u9ed1\u3017", "\u3010\u533a\u3011", "\u3010\u4e16\u3011", "\u3010\u5e2e\u3011",
            "\u3010\u961f\u3011", "\u3010\u9635\u3011", "\u3010\u8d38\u3011", "\u3010\u7ba1\u3011"};
    /**
     * Passed to ChatController.addMessage with a tagged chat line, indexed in parallel with
     * bracketTags. Both arrays hold twelve entries, so every tag index has a value.
     */
    public int[] tagColors = {15142352, 16360995, 16360995, 16360995, 16777215, 15142352, 16360995, 65280, 16048403, 65280,
            14942335, 16580352};

    /**
     * Writes the body for cmdId. Ids with no case, such as 8, send an empty body. writeByte keeps
     * only the low 8 bits and writeShort the low 16, so an int 300 passed to writeByte goes out as
     * 44.
     */
    public final void writeTo(int cmdId, DataOutputStream stream) throws Exception {
        switch (cmdId) {
            case 0:
                // Sends the current tile and level - 1. readFrom builds levels as (state & 3) + 1,
                // so levels 1 to 4 travel as 0 to 3.
                stream.writeByte(PlayerData.current.tileX);
                stream.writeByte(PlayerData.current.tileY);
                stream.writeByte(PlayerData.current.level - 1);
                // No other case clears data; for the rest it stays set until readFrom's finally
                // block runs.
                this.data = null;
                return;
            case 1: {
                // data is {name, token}, which reply 9 or 10 fills from its own stream. After the
                // two strings come the player id and the version string "1." plus the version.
                String[] credentials = (String[]) this.data;
                MainCanvas.writeString(stream, credentials[0]);
                MainCanvas.writeString(stream, credentials[1]);
                stream.writeInt(MainCanvas.playerData.playerId);
                MainCanvas.writeString(stream, "1." + Tribe.version);
                return;
            }
            case 2:
                // A second sign-in form that uses the stored player name in place of credentials,
                // plus the same version string.
                MainCanvas.writeString(stream, PlayerData.playerName);
                MainCanvas.writeString(stream, "1." + Tribe.version);
                return;
            case 3: {
                // data is int[2]: the first element as an int, the second as one byte.
                int[] values = (int[]) this.data;
                stream.writeInt(values[0]);
                stream.writeByte(values[1]);
                return;
            }
            case 4:
            case 17:
            case 21:
            case 22:
            case 30:
            case 53:
            case 78:
            case 93:
            case 95:
            case 112:
            case 152:
                // Each of these commands takes a boxed Integer in data and sends it as a 4-byte
                // int.
                stream.writeInt((Integer) this.data);
                return;
            case 5: {
                Object[] args;
                // data is {int[3], String}. The string is written first, then the three ints as
                // single bytes.
                int[] values = (int[]) (args = (Object[]) this.data)[0];
                MainCanvas.writeString(stream, (String) args[1]);
                stream.writeByte(values[0]);
                stream.writeByte(values[1]);
                stream.writeByte(values[2]);
                return;
            }
            case 6:
            case 109:
                // These commands send a constant -1 and do not read data.
                stream.writeInt(-1);
                return;
            case 7: {
                // Sends the ids that reply 0 queued in objectCache for players tagged "?". The id
                // is the first element of each snapshot row. The cache is emptied afterwards, so
                // the next reply 0 starts a new batch. A null snapshot sends a count of 0 and no
                // ids.
                Object[][] queueData = MainCanvas.objectCache.snapshot();
                // The count is one byte, so it is cast to byte before it is written.
                byte queueSize = 0;
                if (queueData != null) {
                    queueSize = (byte) queueData.length;
                }
                stream.writeByte(queueSize);
                for (int queueIndex = 0; queueIndex < queueSize; queueIndex++) {
                    stream.writeInt((Integer) queueData[queueIndex][0]);
                }
                MainCanvas.objectCache.clear();
                return;
            }
            case 9: {
                // data is String[2], written in order. Case 10 below is the same with three
                // strings.
                String[] values = (String[]) this.data;
                MainCanvas.writeString(stream, values[0]);
                MainCanvas.writeString(stream, values[1]);
                return;
            }
            case 10: {
                String[] values = (String[]) this.data;
                MainCanvas.writeString(stream, values[0]);
                MainCanvas.writeString(stream, values[1]);
                MainCanvas.writeString(stream, values[2]);
                return;
            }
            case 11: {
                // The current tile comes first, then an int and two bytes from int[3].
                stream.writeByte(PlayerData.current.tileX);
                stream.writeByte(PlayerData.current.tileY);
                int[] values = (int[]) this.data;
                stream.writeInt(values[0]);
                stream.writeByte(values[1]);
                stream.writeByte(values[2]);
                return;
            }
            case 16:
            case 141: {
                // Only element 1 is sent. Element 0 is present in data but not used by these
                // commands.
                int[] values = (int[]) this.data;
                stream.writeByte(values[1]);
                return;
            }
            case 19:
            case 25:
            case 28:
            case 31:
            case 36:
            case 40:
            case 54: {
                // Same layout as case 3: an int id followed by one byte.
                int[] values = (int[]) this.data;
                stream.writeInt(values[0]);
                stream.writeByte(values[1]);
                return;
            }
            case 23:
                // The lock state is read from the live player, not from data.
                stream.writeBoolean(PlayerData.current.isLocked);
                return;
            case 27: {
                // A first element of 100 means the second element holds the byte to send; any
                // other first element is sent itself. {100, 3} sends 3, and {5, 3} sends 5.
                int[] values = (int[]) this.data;
                if (values[0] == 100) {
                    stream.writeByte(values[1]);
                } else {
                    stream.writeByte(values[0]);
                }
                return;
            }
            case 29: {
                // data is an Object[] that reply 29 reads again afterwards. Only args[1] goes out
                // here, and reply 29 stores that same string as the nickname.
                Object[] args = (Object[]) this.data;
                MainCanvas.writeString(stream, (String) args[1]);
                return;
            }
            case 32:
                // Sends the page number and a page size of 20. Reply 32 answers with two ints and
                // then the friend list.
                stream.writeInt(MainCanvas.pageNo);
                stream.writeInt(20);
                return;
            case 33: {
                int[] values = (int[]) this.data;
                // Only values[0] is sent, narrowed to a byte.
                stream.writeByte(values[0]);
                return;
            }
            case 38:
                // The menu name comes first, then the same paging pair as request 32.
                MainCanvas.writeString(stream, BaseMenu.menuName);
                stream.writeInt(MainCanvas.pageNo);
                stream.writeInt(20);
                return;
            case 39:
                stream.writeInt(((int[]) this.data)[0]);
                return;
            case 41:
            case 71:
            case 140:
            case 142:
            case 143:
            case 144:
                // These commands take a boxed Short in data.
                stream.writeShort(((Short) this.data).shortValue());
                return;
            case 47: {
                // Sends at most 25 queued actions per packet, taking each from the head and
                // removing it once written. Reply 47 asks again while any remain, so 60 actions go
                // out as 25, 25 and 10 over three exchanges. Each entry is {Integer, Byte, Byte}.
                int actionCount = BaseMenu.pendingActions.size();
                if (actionCount > 25) {
                    actionCount = 25;
                }
                stream.writeByte(actionCount);
                for (int actionIndex = 0; actionIndex < actionCount; actionIndex++) {
                    Object[] actionSlot = (Object[]) BaseMenu.pendingActions.firstElement();
                    stream.writeInt((Integer) actionSlot[0]);
                    stream.writeByte(((Byte) actionSlot[1]).byteValue());
                    stream.writeByte(((Byte) actionSlot[2]).byteValue());
                    BaseMenu.pendingActions.removeElementAt(0);
                }
                return;
            }
            case 52:
                // Sends a constant -1 as a short; data is not read.
                stream.writeShort(-1);
                return;
            case 57:
            case 100:
            case 105:
            case 106:
            case 116:
            case 121:
            case 122:
            case 133:
                // These commands take a boxed Byte in data.
                stream.writeByte(((Byte) this.data).byteValue());
                return;
            case 58:
                // The channel is computed from the index of the player's active entry, not from
                // data.
                stream.writeByte(ChatController.channelOf(MainCanvas.playerData.getActive().index));
                return;
            case 64: {
                Object[] args;
                // data is {byte[2], String}: two bytes, then the string, then the page number and
                // page size 20.
                byte[] bytes = (byte[]) (args = (Object[]) this.data)[0];
                stream.writeByte(bytes[0]);
                stream.writeByte(bytes[1]);
                MainCanvas.writeString(stream, (String) args[1]);
                stream.writeInt(MainCanvas.pageNo);
                stream.writeInt(20);
                return;
            }
            case 66: {
                // Sends five fields from int[5]: int, byte, int, int, byte.
                int[] values = (int[]) this.data;
                stream.writeInt(values[0]);
                stream.writeByte(values[1]);
                stream.writeInt(values[2]);
                stream.writeInt(values[3]);
                stream.writeByte(values[4]);
                return;
            }
            case 80: {
                // data is {String, Byte}.
                Object[] args = (Object[]) this.data;
                MainCanvas.writeString(stream, (String) args[0]);
                stream.writeByte(((Byte) args[1]).byteValue());
                return;
            }
            case 82: {
                // Sends a short and a byte from int[2], then the client clock pair. Requests 84,
                // 87, 88 and 139 end with the same pair.
                int[] values = (int[]) this.data;
                stream.writeShort(values[0]);
                stream.writeByte(values[1]);
                stream.writeLong(MainCanvas.startTime);
                stream.writeLong(MainCanvas.lastTime);
                return;
            }
            case 84: {
                Object[] args;
                // data is {short[2], String}. The two shorts come first, then the string and the
                // clock pair.
                short[] shorts = (short[]) (args = (Object[]) this.data)[0];
                stream.writeShort(shorts[0]);
                stream.writeShort(shorts[1]);
                MainCanvas.writeString(stream, (String) args[1]);
                stream.writeLong(MainCanvas.startTime);
                stream.writeLong(MainCanvas.lastTime);
                return;
            }
            case 85:
                // Copies autoAttack into the player's hidden flag before sending it. Reply 85 does
                // the same with the server's value, so the two stay in step.
                MainCanvas.playerData.hidden = PlayerData.current.autoAttack;
                stream.writeBoolean(PlayerData.current.autoAttack);
                return;
            case 86: {
                // data is {count, id1, id2, ...}, and each request sends at most two ids, taken
                // from the end. For {5,a,b,c,d,e} the first request sends d and e. Reply 86 lowers
                // the count to 3 and queues the array again, so the next request sends b and c.
                // Then count 1 sends a alone, and the chain stops.
                short[] stageIds = (short[]) this.data;
                // A count of 0 sends only the count byte.
                if (stageIds[0] <= 2) {
                    stream.writeByte(stageIds[0]);
                    for (int index = 0; index < stageIds[0]; index++) {
                        stream.writeShort(stageIds[index + 1]);
                    }
                    return;
                }
                stream.writeByte(2);
                for (int index = 0; index < 2; index++) {
                    // Ids start at index 1, so indexes count-1 and count are the last two ids
                    // still pending.
                    stream.writeShort(stageIds[stageIds[0] - 1 + index]);
                }
                return;
            }
            // Command 87 writes a boxed Integer before the clock pair that 88 sends on its own.
            case 87:
                stream.writeInt((Integer) this.data);
                // falls through to write the client clock
            case 88:
                stream.writeLong(MainCanvas.startTime);
                stream.writeLong(MainCanvas.lastTime);
                return;
            case 90:
                // Sends an empty string; data is not read.
                MainCanvas.writeString(stream, "");
                return;
            case 92:
                MainCanvas.writeString(stream, (String) this.data);
                return;
            case 94: {
                // Batches like request 47: at most 25 pending items per packet, each sent as its
                // id and price and then removed. Reply 94 queues the request again while items
                // remain.
                int itemCount = BaseMenu.pendingItems.size();
                if (itemCount > 25) {
                    itemCount = 25;
                }
                stream.writeByte(itemCount);
                for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                    Item pendingItem = (Item) BaseMenu.pendingItems.firstElement();
                    stream.writeInt(pendingItem.id);
                    stream.writeInt(pendingItem.price);
                    BaseMenu.pendingItems.removeElementAt(0);
                }
                return;
            }
            case 96: {
                int[] values = (int[]) this.data;
                stream.writeInt(values[0]);
                stream.writeInt(values[1]);
                stream.writeInt(values[2]);
                stream.writeByte(values[3]);
                return;
            }
            case 99:
                // A boxed Integer sent as a single byte.
                stream.writeByte(((Integer) this.data).intValue());
                return;
            case 110: {
                int[] values = (int[]) this.data;
                stream.writeByte(values[0]);
                stream.writeInt(values[1]);
                stream.writeInt(values[2]);
                return;
            }
            case 114: {
                Object[] args = (Object[]) this.data;
                stream.writeInt((Integer) args[0]);
                MainCanvas.writeString(stream, (String) args[1]);
                MainCanvas.writeString(stream, (String) args[2]);
                MainCanvas.writeString(stream, (String) args[3]);
                stream.writeInt((Integer) args[4]);
                return;
            }
            case 115:
                MainCanvas.writeString(stream, "");
                MainCanvas.writeString(stream, (String) this.data);
                return;
            case 117: {
                int[] values = (int[]) this.data;
                stream.writeByte(values[0]);
                stream.writeInt(values[1]);
                return;
            }
            case 119: {
                int[] values = (int[]) this.data;
                stream.writeByte(values[0]);
                stream.writeInt(values[1]);
                stream.writeInt(values[2]);
                return;
            }
            case 120: {
                int[] values = (int[]) this.data;
                stream.writeInt(values[0]);
                stream.writeInt(values[1]);
                stream.writeByte(values[2]);
                return;
            }
            case 123: {
                int[] values = (int[]) this.data;
                // Writes the length, then each element as a pair of bytes (index, value). {4, 7}
                // sends 2, 0, 4, 1, 7.
                int length = values.length;
                stream.writeByte(length);
                for (int index = 0; index < length; index++) {
                    stream.writeByte(index);
                    stream.writeByte(values[index]);
                }
                return;
            }
            case 124:
                // Sends a constant zero byte.
                stream.writeByte(0);
                return;
            case 125: {
                int[] values = (int[]) this.data;
                stream.writeInt(values[0]);
                stream.writeByte(values[1]);
                stream.writeInt(values[2]);
                return;
            }
            case 129: {
                int[] values = (int[]) this.data;
                stream.writeByte(values[0]);
                stream.writeInt(values[1]);
                stream.writeInt(values[2]);
                stream.writeInt(values[3]);
                stream.writeInt(values[4]);
                stream.writeInt(values[5]);
                return;
            }
            case 132: {
                Object[] args = (Object[]) this.data;
                // args[0] is a boxed Integer but is written as one byte.
                stream.writeByte((Integer) args[0]);
                MainCanvas.writeString(stream, (String) args[1]);
                MainCanvas.writeString(stream, (String) args[2]);
                return;
            }
            case 135: {
                int[] values = (int[]) this.data;
                stream.writeShort(values[0]);
                stream.writeInt(values[1]);
                stream.writeByte(values[2]);
                return;
            }
            case 137:
                // Same paging pair as request 32, but with a page size of 10.
                stream.writeInt(MainCanvas.pageNo);
                stream.writeInt(10);
                return;
            case 138: {
                Object[] args = (Object[]) this.data;
                stream.writeInt((Integer) args[0]);
                MainCanvas.writeString(stream, (String) args[1]);
                return;
            }
            case 139:
                // A boxed Integer written as one byte, followed by the client clock pair.
                stream.writeByte((Integer) this.data);
                stream.writeLong(MainCanvas.startTime);
                stream.writeLong(MainCanvas.lastTime);
                return;
            case 147: {
                int[] values = (int[]) this.data;
                stream.writeByte(values[0]);
                stream.writeInt(values[1]);
                stream.writeByte(values[2]);
                return;
            }
            case 150:
                // Joins the two session values from replies 148 and 149 with '@', as traced at
                // sessionSeed.
                MainCanvas.writeString(stream, "" + sessionSeed + "@" + sessionTick);
                return;
            case 153: {
                Object[] args = (Object[]) this.data;
                stream.writeInt((Integer) args[0]);
                stream.writeByte(((Byte) args[1]).byteValue());
                return;
            }
            // Commands with no case send no body.
            default:
                return;
        }
    }

    /**
     * Applies the reply for cmdId. Ids below 226 go through the main switch. Cases 32, 38 and 145
     * break out of it into the friend-list parser that follows. Higher ids are shifted down into
     * negative notice codes. On any exception the method prints it, shows it with the id and
     * record count, clears busy and rethrows.
     */
    public final void readFrom(int cmdId, DataInputStream stream) throws Exception {
        // Declared outside the switch so the error text can report how many records the failing
        // reply announced.
        int recordCount = 0;
        try {
            if (cmdId < 226) {
                switch (cmdId) {
                    case 0:
                        // Rebuilds the follow target from scratch. It starts as the local player
                        // when that player is host; any listed panel that is both full and host
                        // replaces it.
                        MainCanvas.followTarget = null;
                        if (PlayerData.current.isHost) {
                            MainCanvas.followTarget = PlayerData.current;
                        }
                        Guild.detailList = new Vector<>();
                        // Counts come from stream.read(), which gives an unsigned byte from 0 to
                        // 255.
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            // All five fields are read before the range check and before the inner
                            // try. A record that is skipped or fails therefore still leaves the
                            // stream at the start of the next one.
                            byte col = stream.readByte();
                            byte row = stream.readByte();
                            byte state = stream.readByte();
                            int playerId = stream.readInt();
                            int look = stream.readInt();
                            // A record with a negative row or column is read but not shown.
                            if (row >= 0 && col >= 0) {
                                try {
                                    // The low two bits of state give a level from 1 to 4.
                                    byte level = (byte) ((state & 3) + 1);
                                    PlayerData player;
                                    // A "?" tag means the player's details are unknown. The id
                                    // goes into objectCache, and request 7 near the end of this
                                    // reply asks for all such ids at once.
                                    if ((player = PlayerData.getPlayer(playerId)).tag.equals("?")) {
                                        MainCanvas.objectCache.put(new Integer(playerId), null);
                                    } else {
                                        Object existing;
                                        DetailPanel panel;
                                        // On the first sighting a panel is created, placed at the
                                        // row and column, and cached by player id so later replies
                                        // reuse it.
                                        if ((existing = Guild.playerCache.get(new Integer(playerId))) == null) {
                                            Guild.initPanel(panel = new DetailPanel(), 0, playerId, player.name);
                                            panel.level = level;
                                            Guild.addPanel(panel);
                                            Guild.placePanel(panel, row, col, level, MainCanvas.mapListener);
                                            panel.row = row;
                                            panel.col = col;
                                            Guild.playerCache.put(new Integer(panel.playerId), panel);
                                        } else {
                                            (panel = (DetailPanel) existing).path.removeAllElements();
                                            // A cached panel that is not visible is added and
                                            // placed again. A visible one is only added again when
                                            // it has no queued frames and is not full and locked
                                            // without being host; it is not placed again. In both
                                            // branches the stored row and column are updated.
                                            if (!Guild.visibleDetails.contains(panel)) {
                                                panel.level = level;
                                                Guild.addPanel(panel);
                                                Guild.placePanel(panel, row, col, level, MainCanvas.mapListener);
                                            } else if (panel.frames.isEmpty()
                                                    && (!panel.isFull || panel.isFull && (panel.isHost || !panel.isLocked))) {
                                                panel.level = level;
                                                Guild.addPanel(panel);
                                            }
                                            panel.row = row;
                                            panel.col = col;
                                        }
                                        // The look word is laid out as: top byte skin tone, bits
                                        // 21-23 hair style, bits 19-20 face type plus 10, bit 0
                                        // hidden. 0x01A80005 gives skin 1, hair 5, face 11 and
                                        // hidden true. The mask 0x1ffffc keeps bits 2-20,
                                        // including the face bits, as status flags; here that is
                                        // 0x080004.
                                        player.skinTone = (byte) (look >> 24);
                                        player.hairStyle = (byte) ((look & 0xe00000) >> 21);
                                        player.faceType = (byte) (10 + ((look & 0x180000) >> 19));
                                        player.hidden = (look & 1) == 1;
                                        Guild.applyLook(panel, player.skinTone, player.hairStyle, player.faceType, player.hidden);
                                        player.bits = look & 0x1ffffc;
                                        panel.statusFlags = player.bits;
                                        Guild.refreshPanel(panel);
                                        Guild.detailList.addElement(panel);
                                        // Stamps the panel with half the current frame counter,
                                        // truncated to a byte.
                                        panel.slot = (byte) (Listener.frameCounter / 2);
                                        // The remaining state bits are: 4 visible, 8 full, 16
                                        // host, 32 locked, 64 highlight. The panel is enabled when
                                        // bit 128 is clear.
                                        panel.visible = (state & 4) == 4;
                                        panel.isFull = (state & 8) == 8;
                                        panel.isHost = (state & 0x10) == 16;
                                        panel.isLocked = (state & 0x20) == 32;
                                        panel.highlight = (state & 0x40) == 64;
                                        panel.enabled = (state & 0x80) != 128;
                                        if (panel.isFull && panel.isHost) {
                                            MainCanvas.followTarget = panel;
                                        }
                                    }
                                } catch (Exception e) {}
                            }
                        }
                        // If no follow target was found, a visible local player with a history has
                        // its lock released and its history reset. Releasing the lock queues
                        // request 23, which then sends false. A history counts as present when its
                        // first slot is not -1, and resetting writes -1 into every slot.
                        if (MainCanvas.followTarget == null && PlayerData.current.visible && MainCanvas.historyX[0] != -1) {
                            if (PlayerData.current.isLocked) {
                                PlayerData.current.isLocked = false;
                                MainCanvas.queueMessage(null, 23);
                            }
                            for (int index = 0; index < MainCanvas.historyX.length; index++) {
                                MainCanvas.historyX[index] = -1;
                                MainCanvas.historyY[index] = -1;
                            }
                        }
                        // Sends request 7 for the unknown players queued above. Without it their
                        // panels are never created.
                        if (MainCanvas.objectCache.size > 0) {
                            MainCanvas.network.send(this, 7);
                        }
                        // Set once a player list has been fully processed.
                        Guild.ready = true;
                        return;
                    case 1:
                        // Reads eight bytes into the shared buffer; they are not used after that.
                        stream.readFully(Buffers.buffer, 0, 8);
                        BaseMenu.lastActive = System.currentTimeMillis();
                        recordCount = stream.read();
                        // Replaces the rank list. Each entry is {name, {roleId, roleType}}.
                        MainCanvas.rankList.removeAllElements();
                        for (int index = 0; index < recordCount; index++) {
                            int roleId = stream.readInt();
                            String name = MainCanvas.readString(stream);
                            byte roleType = stream.readByte();
                            MainCanvas.rankList.addElement(new Object[]{name, new int[]{roleId, roleType}});
                        }
                        // Command 193 runs when no player id is set yet, or when at least one
                        // record arrived. A set id with an empty list does nothing.
                        if (MainCanvas.playerData.playerId == 0) {
                            GameEventHandler.handleCommand(193, null);
                            return;
                        }
                        if (recordCount > 0) {
                            GameEventHandler.handleCommand(193, null);
                        }
                        return;
                    case 2:
                        stream.readFully(Buffers.buffer, 0, 8);
                        PlayerData.playerName = MainCanvas.readString(stream);
                        // If no server name is selected, the first server entry is used before
                        // record set 1 is saved.
                        if (MainCanvas.accountFields[0].length() == 0) {
                            MainCanvas.accountFields = (String[]) MainCanvas.serverEntries.elementAt(0);
                        }
                        MainCanvas.saveRecords(1);
                        return;
                    case 4:
                        // Replaces the role list with {name, Integer id} entries. Only a non-empty
                        // list clears busy and runs command 195.
                        MainCanvas.roleList.removeAllElements();
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            int roleId = stream.readInt();
                            String name = MainCanvas.readString(stream);
                            MainCanvas.roleList.addElement(new Object[]{name, new Integer(roleId)});
                        }
                        if (recordCount > 0) {
                            MainCanvas.busy = false;
                            GameEventHandler.handleCommand(195, null);
                        }
                        return;
                    case 5: {
                        int playerId = stream.readInt();
                        // A different id replaces the whole player object; the same id keeps the
                        // existing one.
                        if (MainCanvas.playerData.playerId != playerId) {
                            MainCanvas.playerData = new PlayerData(playerId, 2);
                        }
                        // Reads a short and discards it.
                        stream.readShort();
                        // Y is read before X, as in reply 136.
                        mapY = stream.readByte();
                        mapX = stream.readByte();
                        // If the tile is not walkable, the player is put at the spawn returned by
                        // findSpawn(-1) instead.
                        if (PosCheck.isWalkable(mapX, mapY)) {
                            Guild.placePanel(PlayerData.current, mapX, mapY, PlayerData.current.level, MainCanvas.mapListener);
                        } else {
                            Guild.placeAtSpawn(PlayerData.current, MainCanvas.mapListener.findSpawn(-1), PlayerData.current.level,
                                    MainCanvas.mapListener);
                        }
                        Guild.currentMapName = PlayerData.current.mapName;
                        Guild.currentMapId = PlayerData.current.mapId;
                        ChatController.enterMap(PlayerData.current.mapName, PlayerData.current.mapId, MainCanvas.mapListener);
                        // The fields after this point are read in a fixed order and must match the
                        // server's layout exactly, or every later read shifts.
                        PlayerData.honor = stream.readInt();
                        PlayerData.merit = stream.readInt();
                        PlayerData.prestige = stream.readInt();
                        PlayerData.mailCount = stream.readByte();
                        PlayerData.gold = stream.readInt();
                        PlayerData.silver = stream.readInt();
                        PlayerData.coupons = stream.readInt();
                        PlayerData.points = stream.readInt();
                        MainCanvas.playerData.nickname = MainCanvas.readString(stream);
                        MainCanvas.mode = stream.readByte();
                        PlayerData.titleText = MainCanvas.readString(stream);
                        PlayerData.subTitle = MainCanvas.readString(stream);
                        PlayerData.rankName = MainCanvas.readString(stream);
                        PlayerData.guildTag = MainCanvas.readString(stream);
                        PlayerData.titleId = stream.readShort();
                        PlayerData.notice = MainCanvas.readString(stream);
                        // Resets group flags, equipment, nearby players, cached selections and
                        // status for the new map. Stage 1 and game state 4 are set before the
                        // panel refresh.
                        PlayerData.current.isHost = false;
                        PlayerData.current.visible = false;
                        PlayerData.equipSlots = new Item[8];
                        MainCanvas.nearbyPlayers.removeAllElements();
                        MenuItem.selectionCache.clear();
                        MainCanvas.stage = 1;
                        MainCanvas.gameState = 4;
                        PlayerData.current.statusFlags = 0;
                        PlayerData.waitTime = 0;
                        PlayerData.current.inCombat = false;
                        PlayerData.isVip = false;
                        PlayerData.isFrozen = false;
                        Guild.refreshPanel(PlayerData.current);
                        // The selected server becomes defaultServer, which reply 9 later uses to
                        // choose the game connection.
                        MainCanvas.accountFields = MainCanvas.defaultServer;
                        return;
                    }
                    case 6:
                    case 7:
                    case 12:
                    case 14:
                        // Parsing is delegated to the player object. Reply 6 also resets the phase
                        // of menu 1.
                        MainCanvas.playerData.readFrom(cmdId, stream);
                        if (cmdId == 6 && GameData.currentMenu.id == 1) GameData.currentMenu.phase = 0;
                        return;
                    case 8:
                        // Closes the connection and leaves MainCanvas.network null until a new one
                        // is made.
                        MainCanvas.network.close();
                        MainCanvas.network = null;
                        return;
                    case 9:
                    case 10: {
                        // Login reply. The name and token are kept for request 1. The name and
                        // password the user typed come back from data, which must be a String[2].
                        loginName = MainCanvas.readString(stream);
                        loginToken = MainCanvas.readString(stream);
                        String[] credentials;
                        PlayerData.playerName = (credentials = (String[]) this.data)[0];
                        PlayerData.playerPassword = credentials[1];
                        BaseMenu.lastActive = System.currentTimeMillis();
                        // With a known player id the client switches servers. The selected entry,
                        // or the first one when its name is empty, gives fields 1-4. serverType
                        // then picks the transport: 1 gives NetworkThread type 13, other values
                        // below 10 give type 12, values above 11 other than 14 pass through, and
                        // 10, 11 and 14 use MapSession.
                        if (MainCanvas.playerData.playerId > 0) {
                            MainCanvas.defaultServer = MainCanvas.accountFields[0].length() > 0 ? MainCanvas.accountFields
                                    : (String[]) MainCanvas.serverEntries.elementAt(0);
                            NetworkThread.serverUrl = MainCanvas.defaultServer[1];
                            MapSession.host = MainCanvas.defaultServer[2];
                            MapSession.user = MainCanvas.defaultServer[3];
                            MapSession.token = MainCanvas.defaultServer[4];
                            MainCanvas.network = MainCanvas.serverType == 1 ? new NetworkThread(MainCanvas.packetIO, 13)
                                    : MainCanvas.serverType < 10 ? new NetworkThread(MainCanvas.packetIO, 12)
                                    : MainCanvas.serverType > 11 && MainCanvas.serverType != 14
                                            ? new NetworkThread(MainCanvas.packetIO, MainCanvas.serverType)
                                            : new MapSession(MainCanvas.packetIO, MainCanvas.serverType);
                            // Request 1 goes out on the new connection with the name and token
                            // just read.
                            MainCanvas.sendMessage(new String[]{loginName, loginToken}, 1);
                            return;
                        }
                        // With no player id yet, command 188 runs instead of connecting.
                        GameEventHandler.handleCommand(188, null);
                        return;
                    }
                    case 13: {
                        boolean involvesSelf = false;
                        // Each hit record is an id, a target type, a value, a short effect and an
                        // extra int. All records are read before any is applied, so the first and
                        // last can be looked at together.
                        byte actionType = stream.readByte();
                        int[][] targets = new int[recordCount = stream.read()][5];
                        for (int index = 0; index < recordCount; index++) {
                            targets[index][0] = stream.readInt();
                            targets[index][1] = stream.readByte();
                            targets[index][2] = stream.readInt();
                            targets[index][3] = stream.readShort();
                            targets[index][4] = stream.readInt();
                            // The exchange counts as involving the player when a type-0 record
                            // names the local player, or names the follow target while the player
                            // is locked.
                            if (targets[index][1] == 0 && (targets[index][0] == MainCanvas.playerData.playerId
                                    || MainCanvas.followTarget != null && PlayerData.current.isLocked
                                    && targets[index][0] == MainCanvas.followTarget.playerId)) {
                                involvesSelf = true;
                            }
                        }
                        for (int index = 0; index < recordCount; index++) {
                            try {
                                int targetId = targets[index][0];
                                byte targetType = (byte) targets[index][1];
                                int value = targets[index][2];
                                short effect = (short) targets[index][3];
                                int extra = targets[index][4];
                                // Type 0 is found with findPlayer, type 1 with findMonster and
                                // type 2 with findMenuItem. Any other type is ignored.
                                if (targetType == 0) {
                                    PlayerData player;
                                    if (targetId == MainCanvas.playerData.playerId) {
                                        player = MainCanvas.playerData;
                                        // The flash and hit time are set only when value is below
                                        // the player's current hp.
                                        if (value - player.hp < 0) {
                                            PlayerData.current.hurtFlash = true;
                                            PlayerData.lastHitTime = System.currentTimeMillis();
                                        }
                                    } else {
                                        player = PlayerData.findPlayer(targetId);
                                    }
                                    if (player != null) {
                                        DetailPanel source;
                                        // In a hit with more than one record, the first record is
                                        // linked to the last one, unless the first is the local
                                        // player. Since index is 0, the source is the target's own
                                        // panel. How the last target is looked up depends on its
                                        // type.
                                        if (index == 0 && recordCount > 1 && targetId != MainCanvas.playerData.playerId
                                                && (source = Guild.findPanel(targets[0][0])) != null) {
                                            DetailPanel lastTarget = null;
                                            if (targets[recordCount - 1][1] == 0) {
                                                lastTarget = Guild.findPanel(targets[recordCount - 1][0]);
                                            } else if (targets[recordCount - 1][1] == 1) {
                                                lastTarget = Listener.findMonster(targets[recordCount - 1][0]).detail;
                                            } else if (targets[recordCount - 1][1] == 2) {
                                                lastTarget = Listener.findMenuItem(targets[recordCount - 1][0]).panel;
                                            }
                                            if (lastTarget != null) {
                                                source.parent = lastTarget;
                                            }
                                        }
                                        // Each call gets the record index plus the first record's
                                        // id and type, so every target can tell which record
                                        // started the action.
                                        Guild.applyHit(player, actionType, value, effect, extra, index, targets[0][0],
                                                targets[0][1], involvesSelf);
                                    }
                                } else if (targetType == 1) {
                                    MapData monster;
                                    if ((monster = Listener.findMonster(targetId)) != null) {
                                        // When the first record is a monster, it is linked only to
                                        // a player panel as the last target.
                                        if (index == 0 && recordCount > 1) {
                                            DetailPanel lastTarget = null;
                                            if (targets[recordCount - 1][1] == 0) {
                                                lastTarget = Guild.findPanel(targets[recordCount - 1][0]);
                                            }
                                            if (lastTarget != null) {
                                                monster.detail.parent = lastTarget;
                                            }
                                        }
                                        Guild.applyHit(monster, actionType, value, extra, index, targets[0][0], targets[0][1],
                                                involvesSelf);
                                    }
                                } else {
                                    MenuItem menuItem;
                                    if (targetType == 2 && (menuItem = Listener.findMenuItem(targetId)) != null) {
                                        Guild.applyHit(menuItem, actionType, value, extra, index, targets[0][0], targets[0][1],
                                                involvesSelf);
                                    }
                                }
                            } catch (Exception e) {}
                        }
                        // Sets pendingMove when all of these hold: the action id is non-negative,
                        // observing is on, mapFlags for the action is 0, and the first record is
                        // the player or, while locked, the follow target.
                        if (actionType >= 0 && Guild.observing && Resources.mapFlags[actionType] == 0 && targets[0][1] == 0
                                && (targets[0][0] == MainCanvas.playerData.playerId || PlayerData.current.isLocked
                                && MainCanvas.followTarget != null && targets[0][0] == MainCanvas.followTarget.playerId)) {
                            Guild.pendingMove = true;
                        }
                        return;
                    }
                    case 15: {
                        // Clears movement and pending slots, zeroes energy and hp, sets status bit
                        // 4 and shows the server text. The leading short is read and discarded.
                        PlayerData.current.path.removeAllElements();
                        Listener.slotStates[0] = 0;
                        PlayerData.pendingCount = 0;
                        stream.readShort();
                        String text = MainCanvas.readString(stream);
                        PlayerData.current.energy = 0;
                        MainCanvas.playerData.hp = 0;
                        PlayerData.current.statusFlags |= 4;
                        MainCanvas.showMessage(16, 100, text, 2);
                        return;
                    }
                    case 16:
                        // A true value clears the player's status bits. The lock is released
                        // either way.
                        if (stream.readBoolean()) {
                            MainCanvas.playerData.bits = 0;
                        }
                        PlayerData.current.isLocked = false;
                        return;
                    case 18:
                        // Group list. The history is reset. The local player becomes host only if
                        // listed first, and visible only if listed at all. The first entry's panel
                        // becomes the follow target.
                        recordCount = stream.read();
                        MainCanvas.nearbyPlayers.removeAllElements();
                        PlayerData.current.isHost = false;
                        PlayerData.current.visible = false;
                        for (int index = 0; index < MainCanvas.historyX.length; index++) {
                            MainCanvas.historyX[index] = -1;
                            MainCanvas.historyY[index] = -1;
                        }
                        MainCanvas.followTarget = null;
                        for (int index = 0; index < recordCount; index++) {
                            int playerId;
                            PlayerData player;
                            if ((playerId = stream.readInt()) == MainCanvas.playerData.playerId) {
                                PlayerData.current.isHost = index == 0;
                                PlayerData.current.visible = true;
                                player = MainCanvas.playerData;
                            } else {
                                player = PlayerData.getPlayer(playerId);
                            }
                            // The indexOf check keeps a player sent twice from appearing twice.
                            if (MainCanvas.nearbyPlayers.indexOf(player) == -1) {
                                MainCanvas.nearbyPlayers.addElement(player);
                            }
                            if (index == 0) {
                                MainCanvas.followTarget = Guild.findPanel(playerId);
                            }
                        }
                        return;
                    case 19:
                    case 25:
                    case 28:
                    case 31:
                    case 40:
                    case 54:
                        // These replies show the server's int message id and text.
                        MainCanvas.showMessage(cmdId, stream.readInt(), MainCanvas.readString(stream), 2);
                        return;
                    case 20:
                        PlayerData.current.isHost = false;
                        PlayerData.current.visible = false;
                        MainCanvas.nearbyPlayers.removeAllElements();
                        return;
                    case 23:
                        PlayerData.current.isLocked = stream.readBoolean();
                        return;
                    case 26:
                    case 102:
                    case 105:
                        // A new Friend parses the rest of the reply, using the command id to
                        // choose the layout.
                        new Friend(0).readFrom(cmdId, stream);
                        return;
                    case 27:
                    case 141:
                        MainCanvas.showMessage(cmdId, 100, MainCanvas.readString(stream), 2);
                        return;
                    case 29: {
                        // Reads back the Object[] sent by request 29 and stores args[1] as the
                        // nickname.
                        Object[] args = (Object[]) this.data;
                        MainCanvas.playerData.nickname = (String) args[1];
                        MainCanvas.mode = 1;
                        GameEventHandler.leaveScreen();
                        return;
                    }
                    case 32:
                    case 38:
                        // Reads two ints, then breaks out of the switch into the friend-list
                        // parser.
                        MainCanvas.posX = stream.readInt();
                        MainCanvas.posY = stream.readInt();
                        break;
                    case 37:
                        MainCanvas.playerData.nickname = MainCanvas.readString(stream);
                        PlayerData.guildName = MainCanvas.readString(stream);
                        PlayerData.guildRank = stream.readInt();
                        MainCanvas.mode = stream.readByte();
                        PlayerData.moveType = stream.readByte();
                        PlayerData.guildMp = stream.readInt();
                        PlayerData.fp = stream.readInt();
                        PlayerData.xp = stream.readInt();
                        PlayerData.tp = stream.readInt();
                        // Mode 0 zeroes fp, guild mp and guild rank after reading them.
                        if (MainCanvas.mode == 0) {
                            PlayerData.fp = 0;
                            PlayerData.guildMp = 0;
                            PlayerData.guildRank = 0;
                        }
                        return;
                    case 41:
                        recordCount = stream.read();
                        // Replaces the quest list. Each quest is built from a leading type byte
                        // read here, then parses the rest itself.
                        Quest.quests.removeAllElements();
                        for (int index = 0; index < recordCount; index++) {
                            Quest quest;
                            (quest = new Quest()).readFrom(stream.read(), stream);
                            Quest.quests.addElement(quest);
                            quest.showProgress();
                        }
                        return;
                    case 43: {
                        Quest quest;
                        (quest = new Quest()).readFrom(cmdId, stream);
                        // Status 3 becomes 10, is marked accepted and goes to command 23 without
                        // entering the list. Any other status is added only if indexOf finds no
                        // match.
                        if (quest.questStatus == 3) {
                            quest.questStatus = 10;
                            quest.accepted = true;
                            GameEventHandler.handleCommand(23, quest);
                            return;
                        }
                        if (Quest.quests.indexOf(quest) == -1) {
                            Quest.quests.addElement(quest);
                            quest.showProgress();
                        }
                        return;
                    }
                    case 44: {
                        // Sorts items into equipped, warehouse, allItems or pendingSlot by
                        // appending; no list is cleared first. For category 21, effect 4 sets
                        // battleMode and effect 6 sets inSiege. If no effect 5 item arrives,
                        // observing is turned off.
                        boolean observeFound = false;
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            ItemSlot slot;
                            if ((slot = ItemSlot.read(stream)).item.category == 21) {
                                Item.equipped.addElement(slot);
                                int effectType;
                                // The effect type is the low byte of refId.
                                if ((effectType = slot.item.refId & 0xff) == 4) {
                                    Guild.battleMode = true;
                                }
                                if (effectType == 5) {
                                    observeFound = true;
                                }
                                if (effectType == 6) {
                                    Guild.inSiege = true;
                                }
                            } else {
                                Vector target;
                                if (slot.item.category == 24) {
                                    // Category 24 with subKind 0 goes to the warehouse, subKind 1
                                    // becomes the pending slot, and any other subKind is dropped.
                                    if (slot.item.subKind != 0) {
                                        if (slot.item.subKind == 1) {
                                            ChatController.pendingSlot = slot;
                                        }
                                        continue;
                                    }
                                    target = Item.warehouse;
                                } else {
                                    target = Item.allItems;
                                }
                                target.addElement(slot);
                            }
                        }
                        if (!observeFound) {
                            Guild.observing = false;
                        }
                        return;
                    }
                    case 46: {
                        // Menu 44 has its phase reset. Here currentMenu is checked for null before
                        // use.
                        if (GameData.currentMenu != null && GameData.currentMenu.id == 44) GameData.currentMenu.phase = 0;
                        ItemSlot slot;
                        byte category = (slot = ItemSlot.read(stream)).item.category;
                        // the answer to a potion's use (ItemUtil.canUseItem): the next one may go
                        if (category == 2) MainCanvas.pendingUses[0] = MainCanvas.pendingUses[1];
                        // Category 3 advances pendingBuys the same way the line above advances
                        // pendingUses.
                        if (category == 3) MainCanvas.pendingBuys[0] = MainCanvas.pendingBuys[1];
                        Item item = slot.item;
                        if (category == 21) {
                            int index = Item.equipped.indexOf(slot);
                            int effectType;
                            if ((effectType = slot.item.refId & 0xff) == 4) {
                                // Count 0 ends battle mode and also turns off auto attack and
                                // hidden. The first skill-bar slot then shows icon 55 with item
                                // 203 while in battle mode, otherwise icon 13 with item 1000.
                                // Reply 98 field 12 treats 1000 as skill index 0.
                                if (slot.count == 0) {
                                    Guild.battleMode = false;
                                    PlayerData.current.autoAttack = false;
                                    MainCanvas.playerData.hidden = false;
                                } else {
                                    Guild.battleMode = true;
                                }
                                BaseMenu.skillBarDirty = true;
                                if (Guild.battleMode) {
                                    BaseMenu.slotNames[0][0] = "<\u56fe\u680755>\u6218\u9a6c";
                                    BaseMenu.slotIcons[0][0] = 55;
                                    BaseMenu.slotItems[0][0] = 203;
                                } else {
                                    BaseMenu.slotNames[0][0] = "<\u56fe\u680713>\u666e\u901a\u653b\u51fb";
                                    BaseMenu.slotIcons[0][0] = 13;
                                    BaseMenu.slotItems[0][0] = 1000;
                                }
                            } else if (effectType == 5) {
                                if (slot.count == 0) {
                                    Guild.observing = false;
                                }
                            } else if (effectType == 6) {
                                Guild.inSiege = slot.count != 0;
                            }
                            // A known equipped slot is removed when its count is 0, otherwise it
                            // takes the new count. An unknown slot is appended, even with count 0.
                            if (index != -1) {
                                if (slot.count == 0) {
                                    Item.equipped.removeElementAt(index);
                                    return;
                                }
                                ((ItemSlot) Item.equipped.elementAt(index)).count = slot.count;
                                return;
                            }
                            Item.equipped.addElement(slot);
                            return;
                        }
                        // Category 23 updates quest progress. The quest is found by the item's
                        // refId, and the reward with a matching id takes the count, read as
                        // unsigned 0 to 255. The progress line is shown, and showProgress runs
                        // even when no reward matched.
                        if (category == 23) {
                            Quest quest;
                            if ((quest = Quest.findById((short) item.refId)) != null) {
                                for (int index = 0; index < quest.rewardIds.length; index++) {
                                    if (quest.rewardIds[index] == item.id) {
                                        quest.rewardCounts[index] = 0xff & slot.count;
                                        MainCanvas.infoPanel.showMessage(quest.rewardNames[index] + quest.rewardCounts[index]
                                                + "/" + quest.requiredCounts[index], 16711680);
                                        break;
                                    }
                                }
                                quest.showProgress();
                            }
                            return;
                        }
                        int index;
                        // For a known slot, count 0 removes it and any other count updates it in
                        // place. In categories 41 to 92 the new slot object replaces the old one
                        // when kept, and its item is cached by id.
                        if ((index = Item.allItems.indexOf(slot)) != -1) {
                            ItemSlot existing = (ItemSlot) Item.allItems.elementAt(index);
                            if (slot.count == 0) {
                                Item.allItems.removeElementAt(index);
                            } else {
                                existing.count = slot.count;
                            }
                            if (slot.item.category >= 41 && slot.item.category <= 92) {
                                if (slot.count != 0) {
                                    Item.allItems.setElementAt(slot, index);
                                }
                                Item.cache.put(new Integer(slot.item.id), slot.item);
                            }
                            return;
                        }
                        // A new item with a positive count is added through addToList with a limit
                        // argument of 100.
                        if (slot.count > 0) {
                            Item.addToList(slot.item, slot.count, Item.allItems, 100);
                            return;
                        }
                        // An unknown item with count 0 or less only refreshes a matching equipment
                        // slot and the cache, and only in categories 41 to 92.
                        if (slot.item.category >= 41 && slot.item.category <= 92) {
                            for (int equipIndex = 0; equipIndex < 8; equipIndex++) {
                                if (PlayerData.equipSlots[equipIndex] != null && PlayerData.equipSlots[equipIndex].id == item.id) {
                                    PlayerData.equipSlots[equipIndex] = item;
                                    break;
                                }
                            }
                            Item.cache.put(new Integer(slot.item.id), slot.item);
                        }
                        return;
                    }
                    case 47:
                        // Keeps the batching of request 47 going until pendingActions is empty.
                        if (BaseMenu.pendingActions.size() > 0) {
                            MainCanvas.sendMessage(null, 47);
                        }
                        return;
                    case 52:
                        new MenuItem().readFrom(cmdId, stream);
                        return;
                    case 55: {
                        // The quest is matched against the menu item's actions, stored as {Byte 0,
                        // Quest}. Status 5 removes the list entry and the matching action. Any
                        // other status updates the matching action or appends a new one.
                        // computeState then recalculates the menu item.
                        short menuItemId = stream.readShort();
                        Quest quest;
                        (quest = new Quest()).readFrom(stream.read(), stream);
                        MenuItem menuItem = Listener.findMenuItem(menuItemId);
                        int index = Quest.quests.indexOf(quest);
                        if (quest.questStatus == 5 && index != -1) {
                            Quest existing;
                            (existing = (Quest) Quest.quests.elementAt(index)).questStatus = 0;
                            Quest.quests.removeElement(existing);
                        }
                        if (menuItem != null && menuItem.actions != null) {
                            if (quest.questStatus == 5) {
                                for (int actionIndex = 0; actionIndex < menuItem.actions.size(); actionIndex++) {
                                    Object[] action;
                                    Quest actionQuest;
                                    if (((Byte) (action = (Object[]) menuItem.actions.elementAt(actionIndex))[0]).byteValue() == 0
                                            && (actionQuest = (Quest) action[1]).questId == quest.questId) {
                                        // Returning right after the removal means the index shift
                                        // inside actions is never seen by the loop.
                                        menuItem.actions.removeElementAt(actionIndex);
                                        actionQuest.questStatus = 5;
                                        menuItem.computeState();
                                        return;
                                    }
                                }
                                return;
                            }
                            for (int actionIndex = 0; actionIndex < menuItem.actions.size(); actionIndex++) {
                                Object[] action;
                                Quest actionQuest;
                                if (((Byte) (action = (Object[]) menuItem.actions.elementAt(actionIndex))[0]).byteValue() == 0
                                        && (actionQuest = (Quest) action[1]).questId == quest.questId) {
                                    actionQuest.questStatus = quest.questStatus;
                                    menuItem.computeState();
                                    return;
                                }
                            }
                            menuItem.actions.addElement(new Object[]{new Byte((byte) 0), quest});
                            menuItem.computeState();
                        }
                        return;
                    }
                    case 56: {
                        // Sets the menu item to state 2. The hint and status 2 are stored on both
                        // the listed quest and the matching action. Lookups use a probe Quest with
                        // only the id set.
                        short menuItemId = stream.readShort();
                        short questId = stream.readShort();
                        String hint = MainCanvas.readString(stream);
                        MenuItem menuItem;
                        if ((menuItem = Listener.findMenuItem(menuItemId)) != null) {
                            menuItem.applyState((byte) 2);
                        }
                        Quest probe;
                        (probe = new Quest()).questId = questId;
                        int index = Quest.quests.indexOf(probe);
                        // If the quest is not listed, this blank Quest is what gets appended to
                        // the actions below.
                        Quest existing = new Quest();
                        if (index != -1) {
                            (existing = (Quest) Quest.quests.elementAt(index)).questHint = hint;
                            existing.questStatus = 2;
                        }
                        MenuItem target;
                        if ((target = Listener.findMenuItem(menuItemId)) != null && target.actions != null) {
                            for (int actionIndex = 0; actionIndex < target.actions.size(); actionIndex++) {
                                Object[] action;
                                Quest actionQuest;
                                if (((Byte) (action = (Object[]) target.actions.elementAt(actionIndex))[0]).byteValue() == 0
                                        && (actionQuest = (Quest) action[1]).questId == probe.questId) {
                                    actionQuest.questHint = hint;
                                    actionQuest.questStatus = 2;
                                    target.computeState();
                                    return;
                                }
                            }
                            target.actions.addElement(new Object[]{new Byte((byte) 0), existing});
                            target.computeState();
                        }
                        return;
                    }
                    case 58:
                        // A value of 1 resets the active entry's index to 0.
                        if (stream.readByte() == 1) {
                            MainCanvas.playerData.getActive().index = 0;
                        }
                        return;
                    case 59:
                        // Appends to the auction listings; each listing reads its own leading type
                        // byte.
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            Auction auction;
                            (auction = new Auction()).readFrom(stream.read(), stream);
                            Auction.listings.addElement(auction);
                        }
                        return;
                    case 60: {
                        // Rebuilds every map object. Each map sends a name, a signed tile code, a
                        // raw id and a list of objects. mapLevels holds two bytes per map.
                        MainCanvas.mapListener.objects.removeAllElements();
                        MapData.mapNames = new String[recordCount = stream.read()];
                        MapData.mapLevels = new byte[recordCount * 2];
                        for (byte mapIndex = 0; mapIndex < recordCount; mapIndex++) {
                            MapData.mapNames[mapIndex] = MainCanvas.readString(stream);
                            short tileCode;
                            boolean isSpecial;
                            // A negative code clears isSpecial and is negated. The code packs x in
                            // its two low decimal digits and y above them, so -1234 gives
                            // isSpecial false, x 34 and y 12.
                            if (!(isSpecial = (tileCode = stream.readShort()) >= 0)) {
                                tileCode = (short) -tileCode;
                            }
                            byte tileX = (byte) (tileCode % 100);
                            byte tileY = (byte) (tileCode / 100);
                            int rawId = stream.readInt();
                            short objectCount = stream.readShort();
                            for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
                                MapData mapObject;
                                (mapObject = new MapData()).mapIndex = mapIndex;
                                mapObject.isSpecial = isSpecial;
                                mapObject.tileX = tileX;
                                mapObject.tileY = tileY;
                                mapObject.rawId = rawId;
                                mapObject.code = stream.readShort();
                                mapObject.offsetX = stream.readByte();
                                mapObject.offsetY = stream.readByte();
                                // The middle object, at index count/2 (2 of 5, 2 of 4), supplies
                                // the map's two level bytes. A map with no objects leaves them at
                                // 0.
                                if (objectIndex == objectCount / 2) {
                                    MapData.mapLevels[mapIndex * 2] = mapObject.offsetX;
                                    MapData.mapLevels[mapIndex * 2 + 1] = mapObject.offsetY;
                                }
                                MainCanvas.mapListener.objects.addElement(mapObject);
                                mapObject.attach(MainCanvas.mapListener);
                            }
                        }
                        return;
                    }
                    case 61: {
                        // Marks every object whose code is listed. An object that was marked but
                        // is no longer listed is unmarked and detached. Unmarked, unlisted objects
                        // are left alone.
                        short[] codes = new short[recordCount = stream.read()];
                        for (int index = 0; index < recordCount; index++) {
                            codes[index] = stream.readShort();
                        }
                        for (int index = 0; index < MainCanvas.mapListener.objects.size(); index++) {
                            MapData mapObject = (MapData) MainCanvas.mapListener.objects.elementAt(index);
                            boolean found = false;
                            for (int codeIndex = 0; codeIndex < recordCount; codeIndex++) {
                                if (codes[codeIndex] == mapObject.code) {
                                    mapObject.marked = true;
                                    found = true;
                                    break;
                                }
                            }
                            // Detach runs only for objects that were marked, so repeated replies
                            // do not detach twice.
                            if (!found && mapObject.marked) {
                                mapObject.marked = false;
                                mapObject.detach(MainCanvas.mapListener);
                            }
                        }
                        return;
                    }
                    case 62:
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            MenuItem menuItem;
                            if ((menuItem = Listener.findMenuItem(stream.readShort())) != null) {
                                // Each listed menu item and its panel count go back to 0. Unknown
                                // codes are skipped.
                                menuItem.state = 0;
                                menuItem.panel.count = 0;
                            }
                        }
                        return;
                    case 63:
                        // Unmarks and detaches every marked map object.
                        for (int index = 0; index < MainCanvas.mapListener.objects.size(); index++) {
                            MapData mapObject;
                            if ((mapObject = (MapData) MainCanvas.mapListener.objects.elementAt(index)).marked) {
                                mapObject.marked = false;
                                mapObject.detach(MainCanvas.mapListener);
                            }
                        }
                        return;
                    case 64:
                        // Replaces the bid list after reading two ints, then resets the phase of
                        // the current menu.
                        Auction.bids.removeAllElements();
                        MainCanvas.posX = stream.readInt();
                        MainCanvas.posY = stream.readInt();
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            Auction bid;
                            (bid = new Auction()).id = stream.readInt();
                            bid.text = MainCanvas.readString(stream);
                            Auction.bids.addElement(bid);
                        }
                        GameData.currentMenu.phase = 0;
                        return;
                    case 68:
                        // Marks the listed world objects; unknown codes are skipped.
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            MapData mapObject;
                            if ((mapObject = Listener.findWorldObjectByCode(stream.readShort())) != null) {
                                mapObject.marked = true;
                            }
                        }
                        return;
                    case 69: {
                        MapData mapObject;
                        if ((mapObject = Listener.findWorldObjectByCode(stream.readShort())) != null) {
                            mapObject.marked = true;
                        }
                        return;
                    }
                    case 70:
                        // Clears the marked flag on the separate markers list, not on objects.
                        for (int index = 0; index < MainCanvas.mapListener.markers.size(); index++) {
                            ((MapData) MainCanvas.mapListener.markers.elementAt(index)).marked = false;
                        }
                        return;
                    case 76:
                        new Request().readFrom(cmdId, stream);
                        return;
                    case 81: {
                        int value = stream.readInt();
                        byte updateType;
                        // Type 1 is a look word for the local player, decoded as in reply 0. Type
                        // 2 sets VIP for 46 or frozen for 49. Type 3 stores the wait time, and
                        // inCombat stays set while it is positive.
                        if ((updateType = stream.readByte()) == 1) {
                            MainCanvas.playerData.skinTone = (byte) (value >> 24);
                            MainCanvas.playerData.hairStyle = (byte) ((value & 0xe00000) >> 21);
                            MainCanvas.playerData.faceType = (byte) (10 + ((value & 0x180000) >> 19));
                            MainCanvas.playerData.hidden = (value & 1) == 1;
                            Guild.applyLook(PlayerData.current, MainCanvas.playerData.skinTone,
                                    MainCanvas.playerData.hairStyle, MainCanvas.playerData.faceType,
                                    MainCanvas.playerData.hidden);
                            MainCanvas.playerData.bits = value & 0x1ffffc;
                            PlayerData.current.statusFlags = MainCanvas.playerData.bits;
                            Guild.refreshPanel(PlayerData.current);
                            return;
                        }
                        if (updateType == 2) {
                            if (value == 46) {
                                PlayerData.isVip = true;
                                return;
                            }
                            if (value == 49) {
                                PlayerData.isFrozen = true;
                            }
                            return;
                        }
                        if (updateType == 3) {
                            PlayerData.waitTime = value;
                            if (value > 0) {
                                PlayerData.current.inCombat = true;
                                return;
                            }
                            PlayerData.current.inCombat = false;
                        }
                        return;
                    }
                    case 82: {
                        short actionId = stream.readShort();
                        byte step = stream.readByte();
                        // length includes the stage id, so the body is length - 2: a length of 10
                        // is a 2-byte id plus an 8-byte body. A length of 0 or less loads nothing
                        // but still clears the cache and applies the action.
                        short length = stream.readShort();
                        if (length > 0) {
                            short stageId = stream.readShort();
                            byte[] body = new byte[length - 2];
                            stream.readFully(body, 0, body.length);
                            // The stage reset uses the action id divided by 1000, so 12005 resets
                            // stage 12.
                            Listener.resetStage((short) (actionId / 1000));
                            Listener.loadStage(stageId, body);
                        }
                        PlayerData.cache.clear();
                        Listener.applyAction(actionId, step);
                        return;
                    }
                    case 85:
                        PlayerData.current.autoAttack = stream.readBoolean();
                        MainCanvas.playerData.hidden = PlayerData.current.autoAttack;
                        return;
                    case 86: {
                        recordCount = stream.read();
                        // Resets by the server time in thousands, then loads each length-prefixed
                        // stage the same way as reply 82.
                        Listener.resetStage((short) (MainCanvas.serverTime / 1000));
                        for (int index = 0; index < recordCount; index++) {
                            short length;
                            if ((length = stream.readShort()) > 0) {
                                short stageId = stream.readShort();
                                byte[] body = new byte[length - 2];
                                stream.readFully(body, 0, body.length);
                                Listener.loadStage(stageId, body);
                            }
                        }
                        short[] pending;
                        // This is the short[] that request 86 sent; see the trace there. A count
                        // above two drops by two and the array is queued again, so the next
                        // request sends the ids still pending.
                        if ((pending = (short[]) this.data)[0] > 2) {
                            pending[0] -= 2;
                            MainCanvas.queueMessage(pending, 86);
                        }
                        return;
                    }
                    case 88: {
                        // Clears the group. If the time differs from the stored server time,
                        // request 88 is sent with the client clock.
                        short time = stream.readShort();
                        PlayerData.current.isHost = false;
                        PlayerData.current.visible = false;
                        MainCanvas.nearbyPlayers.removeAllElements();
                        if (MainCanvas.serverTime != time) {
                            MainCanvas.network.send(this, 88);
                        }
                        // Removes quests with negative ids. Stepping back after each removal keeps
                        // the quest that shifts into place from being skipped.
                        for (int index = 0; index < Quest.quests.size(); index++) {
                            if (((Quest) Quest.quests.elementAt(index)).questId < 0) {
                                Quest.quests.removeElementAt(index);
                                index--;
                            }
                        }
                        return;
                    }
                    case 89:
                        BaseMenu.notice = MainCanvas.readString(stream);
                        return;
                    case 90:
                        recordCount = stream.read();
                        // Reads and discards three strings per record so the stream stays aligned.
                        for (int index = 0; index < recordCount * 3; index++) {
                            MainCanvas.readString(stream);
                        }
                        return;
                    case 91:
                    case 99:
                        recordCount = stream.read();
                        // Appends to nameList without clearing it.
                        for (int index = 0; index < recordCount; index++) {
                            MainCanvas.nameList.addElement(MainCanvas.readString(stream));
                        }
                        return;
                    case 92: {
                        short length;
                        // A positive length stores the bytes in BaseMenu.sign and shows a notice.
                        // Request 92 later sends back a string in data.
                        if ((length = stream.readShort()) > 0) {
                            BaseMenu.sign = new byte[length];
                            stream.readFully(BaseMenu.sign, 0, BaseMenu.sign.length);
                            MainCanvas.infoPanel.showMessage("Nh\u1ea5n f\u00edm#nh\u00e2\u0323p ma\u0303 xa\u0301c nh\u00e2\u0323n ch\u1ed1ng auto\uff01\uff01",
                                    16711680);
                        }
                        return;
                    }
                    case 94:
                        // Keeps the batching of request 94 going until pendingItems is empty.
                        if (BaseMenu.pendingItems.size() > 0) {
                            MainCanvas.queueMessage(null, 94);
                        }
                        return;
                    case 95:
                        // Replaces the shop list. Each entry carries an id, name, kind, a count
                        // byte and a price.
                        Item.shopItems.removeAllElements();
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            ItemSlot slot;
                            (slot = new ItemSlot()).item = new Item();
                            slot.item.id = stream.readInt();
                            slot.item.name = MainCanvas.readString(stream);
                            slot.item.kind = stream.readByte();
                            slot.count = stream.readByte();
                            slot.item.price = stream.readInt();
                            Item.shopItems.addElement(slot);
                        }
                        return;
                    case 97: {
                        // Codes 1 to 9 choose which text field receives the string. Code 8 also
                        // saves record set 1. Other codes are ignored.
                        byte field = stream.readByte();
                        String text = MainCanvas.readString(stream);
                        if (field == 1) {
                            PlayerData.titleText = text;
                            return;
                        }
                        if (field == 2) {
                            PlayerData.subTitle = text;
                            return;
                        }
                        if (field == 3) {
                            PlayerData.guildTag = text;
                            return;
                        }
                        if (field == 4) {
                            MainCanvas.playerData.homeName = text;
                            return;
                        }
                        if (field == 5) {
                            MainCanvas.playerData.nickname = text;
                            return;
                        }
                        if (field == 6) {
                            PlayerData.rankName = text;
                            return;
                        }
                        if (field == 7) {
                            PlayerData.playerPassword = text;
                            return;
                        }
                        if (field == 8) {
                            PlayerData.playerName = text;
                            MainCanvas.saveRecords(1);
                            return;
                        }
                        if (field == 9) {
                            PlayerData.notice = text;
                        }
                        return;
                    }
                    case 98: {
                        // The code chooses which number receives the int; codes without a branch
                        // are ignored.
                        byte field = stream.readByte();
                        int value = stream.readInt();
                        if (field == 1) {
                            PlayerData.gold = value;
                            return;
                        }
                        if (field == 2) {
                            PlayerData.silver = value;
                            return;
                        }
                        if (field == 4) {
                            PlayerData.points = value;
                            return;
                        }
                        if (field == 5) {
                            MainCanvas.mode = (byte) value;
                            return;
                        }
                        if (field == 7) {
                            PlayerData.luck = value;
                            return;
                        }
                        if (field == 11) {
                            PlayerData.coupons = value;
                            return;
                        }
                        if (field == 12) {
                            // Code 12 refreshes every skill-bar cooldown. Values 1000 to 1099 use
                            // skillData[value % 1000][1], 214 uses limitB and 215 uses limitC;
                            // other values are skipped. Element 0 is set to element 1, so 1003
                            // resets skill 3's array.
                            for (int row = 0; row < BaseMenu.slotItems.length; row++) {
                                for (int col = 0; col < BaseMenu.slotItems[row].length; col++) {
                                    int[] cooldown;
                                    if (BaseMenu.slotItems[row][col] >= 1000 && BaseMenu.slotItems[row][col] < 1100) {
                                        int skillIndex = BaseMenu.slotItems[row][col] % 1000;
                                        cooldown = (int[]) ((Object[]) Resources.skillData[skillIndex])[1];
                                    } else if (BaseMenu.slotItems[row][col] == 214) {
                                        cooldown = MainCanvas.limitB;
                                    } else {
                                        if (BaseMenu.slotItems[row][col] != 215) {
                                            continue;
                                        }
                                        cooldown = MainCanvas.limitC;
                                    }
                                    cooldown[0] = cooldown[1];
                                }
                            }
                            return;
                        }
                        if (field == 13) {
                            MainCanvas.playerData.getActive().stats[5] = (short) value;
                            return;
                        }
                        if (field == 14) {
                            PlayerData.titleId = (short) value;
                            return;
                        }
                        if (field == 15) {
                            PlayerData.honor = value;
                            return;
                        }
                        if (field == 16) {
                            PlayerData.merit = value;
                            return;
                        }
                        if (field == 17) {
                            PlayerData.prestige = value;
                            return;
                        }
                        if (field == 18) {
                            // Also shows a new-mail notice in the info panel.
                            PlayerData.mailCount = value;
                            MainCanvas.infoPanel.showMessage("B\u1ea1n c\u00f3 1 mail m\u1edbi,h\u00e3y ki\u1ec3m tra h\u1ed9p th\u01b0 \u0111\u1ebfn\uff01",
                                    16711680);
                            return;
                        }
                        if (field == 19) {
                            ChatController.chatChannel = value;
                            return;
                        }
                        if (field == 20) {
                            ChatController.chatTarget = value;
                            return;
                        }
                        // Durability is written only when a pending slot exists.
                        if (field == 21 && ChatController.pendingSlot != null) {
                            ChatController.pendingSlot.item.durability = value;
                        }
                        return;
                    }
                    case 101: {
                        byte mode;
                        // 0 clears highlight. 1 and 2 set highlight and enable or disable the
                        // player. Any other value only sets highlight.
                        if ((mode = stream.readByte()) == 0) {
                            PlayerData.current.highlight = false;
                            return;
                        }
                        PlayerData.current.highlight = true;
                        if (mode == 1) {
                            PlayerData.current.enabled = true;
                            return;
                        }
                        if (mode == 2) {
                            PlayerData.current.enabled = false;
                        }
                        return;
                    }
                    case 106:
                        // Changes a 1-based line to 0-based, so 0 becomes -1.
                        BaseMenu.selectedLine = (byte) (stream.readByte() - 1);
                        return;
                    case 107: {
                        new Combat().readFrom(cmdId, stream);
                        byte activeIndex;
                        // With no active entry the index counts as 1. A positive index resets the
                        // page offset, loads record set 6 + index unless the canvas is locked, and
                        // refreshes the slots.
                        if ((activeIndex = MainCanvas.playerData.active == null ? 1
                                : MainCanvas.playerData.getActive().index) > 0) {
                            PlayerData.current.pageOffset = 0;
                            if (!MainCanvas.locked) {
                                MainCanvas.loadRecords(6 + activeIndex);
                            }
                            GameEventHandler.refreshSlots();
                        }
                        return;
                    }
                    case 109:
                        MainCanvas.infoText = MainCanvas.readString(stream);
                        return;
                    case 111:
                        BaseMenu.buyList.removeAllElements();
                        BaseMenu.sellList.removeAllElements();
                        recordCount = stream.read();
                        // For menu 126, an empty reply moves to phase 2 with an empty placeholder
                        // list; otherwise the phase becomes 0.
                        if (GameData.currentMenu.id == 126) {
                            if (recordCount == 0) {
                                GameData.currentMenu.phase = 2;
                                GameData.currentMenu.activeList = new Object[]{new Object[]{null, null}, new Vector<>()};
                            } else {
                                GameData.currentMenu.phase = 0;
                            }
                        }
                        // A positive direction goes to buyList, zero or negative to sellList. Each
                        // entry is {id, direction, amount, price}.
                        for (int index = 0; index < recordCount; index++) {
                            int entryId = stream.readInt();
                            byte direction = stream.readByte();
                            int amount = stream.readInt();
                            int price = stream.readInt();
                            (direction > 0 ? BaseMenu.buyList : BaseMenu.sellList)
                                    .addElement(new int[]{entryId, direction, amount, price});
                        }
                        return;
                    case 113: {
                        BaseMenu.entries.removeAllElements();
                        // The count here is read with readByte rather than read(). Entries are
                        // {title, Byte type, three strings}.
                        byte entryCount = stream.readByte();
                        for (int index = 0; index < entryCount; index++) {
                            String title = MainCanvas.readString(stream);
                            byte entryType = stream.readByte();
                            String first = MainCanvas.readString(stream);
                            String second = MainCanvas.readString(stream);
                            String third = MainCanvas.readString(stream);
                            BaseMenu.entries.addElement(new Object[]{title, new Byte(entryType), first, second, third});
                        }
                        return;
                    }
                    case 116:
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            ItemSlot slot;
                            (slot = new ItemSlot()).count = 1;
                            slot.item = new Item();
                            byte itemType = stream.readByte();
                            slot.item.readFrom(itemType, stream);
                            Item.rewardItems.addElement(slot);
                        }
                        return;
                    case 118:
                        BaseMenu.titleList.removeAllElements();
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            byte titleType = stream.readByte();
                            String title = MainCanvas.readString(stream);
                            BaseMenu.titleList.addElement(new Object[]{title, new Byte(titleType)});
                        }
                        return;
                    case 120: {
                        int messageId = stream.readInt();
                        int extra = stream.readInt();
                        MainCanvas.showMessage(cmdId, messageId, MainCanvas.readString(stream), 2, extra);
                        return;
                    }
                    case 124:
                        stream.readByte();
                        // Skips a leading byte, then appends messages to messageList without
                        // clearing it.
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            int messageId = stream.readInt();
                            String title = MainCanvas.readString(stream);
                            Message message;
                            (message = new Message(messageId, title)).text = MainCanvas.readString(stream);
                            message.count = stream.readByte();
                            MainCanvas.messageList.addElement(message);
                        }
                        return;
                    case 126:
                    case 127:
                        new Auction().readFrom(cmdId, stream);
                        return;
                    case 133:
                        // For menu 149, an empty reply moves to phase 2 with a list that wraps the
                        // menu's previous activeList.
                        MenuItem.pending.removeAllElements();
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            int messageId = stream.readInt();
                            String title = MainCanvas.readString(stream);
                            Message message;
                            (message = new Message(messageId, title)).text = MainCanvas.readString(stream);
                            MenuItem.pending.addElement(message);
                        }
                        if (GameData.currentMenu.id == 149) {
                            if (recordCount == 0) {
                                GameData.currentMenu.phase = 2;
                                GameData.currentMenu.activeList = new Object[]{new Object[]{null, null},
                                        new Object[]{new Vector<>(), GameData.currentMenu.activeList}};
                                return;
                            }
                            GameData.currentMenu.phase = 0;
                        }
                        return;
                    case 134: {
                        // Builds a question message with a fixed title, the cost and the number of
                        // choices.
                        short cost = stream.readShort();
                        int messageId = stream.readInt();
                        Message message;
                        (message = new Message(messageId, "Tr\u0103\u0301c nghi\u00ea\u0323m")).text = MainCanvas.readString(stream);
                        message.count = stream.readByte();
                        message.cost = cost;
                        int position = 0;
                        String text = message.text;
                        boolean missingChoice = false;
                        // turn each "n " choice marker into a selectable link
                        for (int choice = 1; choice <= message.count; choice++) {
                            // Each choice n searches for "n " from the previous match and wraps it
                            // as a link. For "Q 1 yes 2 no" with two choices, "1 " and then "2 "
                            // are each replaced in place.
                            String label = choice + " ";
                            // If any marker is missing, the in-place edits are discarded and a
                            // line of links for every choice is appended to the original text.
                            if ((position = text.indexOf(label, position)) <= -1) {
                                missingChoice = true;
                                break;
                            }
                            String before = text.substring(0, position);
                            // The two characters of a one-digit label are cut out; the link adds
                            // the digit back inside it.
                            String after = text.substring(position + 2, text.length());
                            text = before + "<\u786e\u5b9a" + label + ">" + after;
                        }
                        if (missingChoice) {
                            message.text = message.text + "\r\n\u9009\u62e9\u7b54\u6848\uff1a";
                            for (int choice = 1; choice <= message.count; choice++) {
                                message.text = message.text + "<\u786e\u5b9a" + choice + " >  ";
                            }
                        } else {
                            message.text = text;
                        }
                        // Flushes pending events, then leaves screens until menu 157 or 0 is on
                        // top. If 157 is already showing, it gets the message as pendingMessage;
                        // otherwise command 157 opens it.
                        ItemUtil.flushPendingEvents();
                        while (GameData.currentMenu.id != 157 && GameData.currentMenu.id != 0) {
                            GameEventHandler.leaveScreen();
                        }
                        if (GameData.currentMenu.id != 157) {
                            GameEventHandler.handleCommand(157, message);
                            ChatController.chatPanel.showPrompt(message.text);
                            return;
                        }
                        BaseMenu.pendingMessage = message;
                        ChatController.chatPanel.showPrompt(message.text);
                        return;
                    }
                    case 136:
                        // Y is read before X, as in reply 5. Movement is cleared and any parent
                        // link released before the player is placed.
                        mapY = stream.readByte();
                        mapX = stream.readByte();
                        try {
                            PlayerData.current.path.removeAllElements();
                            PlayerData.pendingCount = 0;
                            if (PlayerData.current.parent != null) {
                                PlayerData.current.parent.attached = false;
                                PlayerData.current.parent = null;
                            }
                            if (PosCheck.isWalkable(mapX, mapY)) {
                                Guild.placePanel(PlayerData.current, mapX, mapY, PlayerData.current.level, MainCanvas.mapListener);
                                Guild.currentMapName = PlayerData.current.mapName;
                                Guild.currentMapId = PlayerData.current.mapId;
                            } else {
                                Guild.placeAtSpawn(PlayerData.current, MainCanvas.mapListener.findSpawn(-1),
                                        PlayerData.current.level, MainCanvas.mapListener);
                                Guild.currentMapName = PlayerData.current.mapName;
                                Guild.currentMapId = PlayerData.current.mapId;
                                // The spawn fallback also records the spawn point it used.
                                Listener.spawnPoint = MainCanvas.mapListener.spawnPoints[MainCanvas.mapListener.findSpawn(-1)];
                            }
                            ChatController.enterMap(PlayerData.current.mapName, PlayerData.current.mapId, MainCanvas.mapListener);
                            Listener.targetX = -1;
                            Listener.targetY = -1;
                            Listener.slotStates[0] = 0;
                            return;
                        } catch (Exception e) {
                            // Errors here are printed and swallowed, so the outer handler and its
                            // rethrow are not reached.
                            e.printStackTrace();
                            return;
                        }
                    case 137:
                        MainCanvas.posX = stream.readInt();
                        MainCanvas.posY = stream.readInt();
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            int senderId = stream.readInt();
                            String header;
                            // The header ends with a 12-character suffix. The name is everything
                            // before it, and the time is its first 11 characters. A 20-character
                            // header gives name characters 0-7 and time 8-18. A header shorter
                            // than 12 throws.
                            String time = (header = MainCanvas.readString(stream)).substring(header.length() - 12,
                                    header.length() - 1);
                            String senderName = header.substring(0, header.length() - 12);
                            ChatController.addMessage("<\u89d2\u8272" + senderName + "," + senderId + ">" + time + ":"
                                    + MainCanvas.readString(stream), 15142352, BaseMenu.tabSystem);
                        }
                        return;
                    case 138:
                        try {
                            int senderId = stream.readInt();
                            String text = MainCanvas.readString(stream);
                            // Lines from blocked senders, and lines containing the markup tag, are
                            // dropped.
                            if (!Friend.blockList.isEmpty() && Friend.blockList.contains(new Friend(senderId))
                                    || text.indexOf("<\u989c\u8272") > -1) {
                                return;
                            }
                            int tagIndex = 0;
                            int tagLength = -1;
                            if (text.length() >= 3) {
                                String prefix = text.substring(0, 3);
                                // Stops at the first entry equal to the line's first three
                                // characters. A line shorter than three characters keeps tagLength
                                // -1.
                                for (int index = 0; index < bracketTags.length; index++) {
                                    if (prefix.equals(bracketTags[index])) {
                                        tagLength = 3;
                                        tagIndex = index;
                                    }
                                    if (tagLength != -1) {
                                        break;
                                    }
                                }
                            }
                            int colon;
                            // A tagged line with a colon is rebuilt around a sender link. Tags 5,
                            // 6 and 9 go to the area tab, 0-4 to private, 8 to team, 7 to guild
                            // and 10 to trade; tag 11 stays on tab 0.
                            if ((colon = text.indexOf(":")) != -1 && tagLength != -1) {
                                String senderName = text.substring(3, colon);
                                String tag = text.substring(0, 3);
                                // The body starts at the colon, so the colon is kept.
                                String body = text.substring(colon, text.length());
                                String line = tag + "<\u89d2\u8272" + senderName + "," + senderId + ">" + body;
                                byte tab = 0;
                                if (tagIndex > 4 && tagIndex < 7 || tagIndex > 8 && tagIndex < 10) {
                                    tab = (byte) BaseMenu.tabArea;
                                } else if (tagIndex >= 0 && tagIndex < 5) {
                                    tab = (byte) BaseMenu.tabPrivate;
                                } else if (tagIndex == 8) {
                                    tab = (byte) BaseMenu.tabTeam;
                                } else if (tagIndex == 7) {
                                    tab = (byte) BaseMenu.tabGuild;
                                } else if (tagIndex == 10) {
                                    tab = (byte) BaseMenu.tabTrade;
                                }
                                ChatController.addMessage(line, tagColors[tagIndex], tab);
                                return;
                            }
                            byte tab = 0;
                            // Untagged lines use a fixed value. Sender -2 goes to the system tab
                            // and -6 to the notice tab; both are also shown in the info panel,
                            // normalized when the text spans lines.
                            if (senderId == -2) {
                                tab = (byte) BaseMenu.tabSystem;
                            } else if (senderId == -6) {
                                tab = (byte) BaseMenu.tabNotice;
                            }
                            ChatController.addMessage(text, 16777215, tab);
                            if (senderId != -2 && senderId != -6) {
                                return;
                            }
                            if (text.indexOf("\n") == -1) {
                                MainCanvas.infoPanel.showMessage(text, 16711680);
                                return;
                            }
                            MainCanvas.infoPanel.showMessage(TextUtil.normalize(text), 16711680);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    case 142: {
                        // Replaces nameList with one string followed by a counted list of strings.
                        MainCanvas.nameList.removeAllElements();
                        MainCanvas.nameList.addElement(MainCanvas.readString(stream));
                        recordCount = stream.read();
                        for (int index = 0; index < recordCount; index++) {
                            MainCanvas.nameList.addElement(MainCanvas.readString(stream));
                        }
                        return;
                    }
                    case 145:
                        break;
                    case 147: {
                        // A byte comes before the int message id and the text.
                        byte extra = stream.readByte();
                        MainCanvas.showMessage(cmdId, stream.readInt(), MainCanvas.readString(stream), 2, (int) extra);
                        return;
                    }
                    case 148:
                        // The new account and seed are saved, and the live connection, if any,
                        // gets the new login.
                        PacketIO.defaultAccount = MainCanvas.readString(stream);
                        PacketIO.sessionSeed = stream.readLong();
                        MainCanvas.saveRecords(12);
                        if (MainCanvas.network != null) {
                            MainCanvas.network.setLogin(PacketIO.defaultAccount, defaultPassword);
                        }
                        return;
                    case 149:
                        // Drops the cipher, then saves and updates the login. sessionTick is read
                        // last.
                        defaultPassword = MainCanvas.readString(stream);
                        Packet.cipher = null;
                        MainCanvas.saveRecords(12);
                        if (MainCanvas.network != null) {
                            MainCanvas.network.setLogin(PacketIO.defaultAccount, defaultPassword);
                        }
                        sessionTick = stream.readLong();
                        return;
                    case 150: {
                        boolean found = false;
                        recordCount = stream.read();
                        MainCanvas.serverEntries.removeAllElements();
                        for (int index = 0; index < recordCount; index++) {
                            // Each entry is sized like accountFields, but only its first five
                            // fields are read.
                            String[] server = new String[MainCanvas.accountFields.length];
                            for (int field = 0; field < 5; field++) {
                                server[field] = MainCanvas.readString(stream);
                            }
                            // While Tribe.isRunning, fields 3 and 4 get a prefix: the server URL
                            // from its tenth character onward.
                            if (Tribe.isRunning) {
                                String serverUrl;
                                String basePath = (serverUrl = Tribe.getServerUrl()).substring(9, serverUrl.length());
                                server[3] = basePath + "/" + server[3];
                                server[4] = basePath + "/" + server[4];
                            }
                            // The entry whose name matches the selected one replaces it. If
                            // nothing matches, the name is cleared, and the empty-name checks in
                            // replies 2 and 9 then fall back to the first entry.
                            if (MainCanvas.accountFields[0] != null && MainCanvas.accountFields[0].equals(server[0])) {
                                MainCanvas.accountFields = server;
                                found = true;
                            }
                            MainCanvas.serverEntries.addElement(server);
                        }
                        if (!found) {
                            MainCanvas.accountFields[0] = "";
                        }
                        // Saved as record set 5. Menus 187 and 188 have their phase reset.
                        MainCanvas.saveRecords(5);
                        if (GameData.currentMenu != null
                                && (GameData.currentMenu.id == 188 || GameData.currentMenu.id == 187)) {
                            GameData.currentMenu.phase = 0;
                        }
                        return;
                    }
                    case 151: {
                        ItemSlot slot;
                        (slot = new ItemSlot()).item = new Item();
                        // The item is looked up by a probe slot holding only the id: first in the
                        // warehouse, then against the pending slot. If neither matches, the fresh
                        // probe is filled in.
                        slot.item.id = stream.readInt();
                        int index;
                        if ((index = Item.warehouse.indexOf(slot)) > -1) {
                            slot = (ItemSlot) Item.warehouse.elementAt(index);
                        } else if (ChatController.pendingSlot != null && ChatController.pendingSlot.item.id == slot.item.id) {
                            slot = ChatController.pendingSlot;
                        }
                        slot.count = 1;
                        slot.item.category = 24;
                        if (slot.item.payload == null) {
                            slot.item.payload = new char[2];
                        }
                        slot.item.name = MainCanvas.readString(stream);
                        slot.item.subKind = stream.readByte();
                        slot.item.kind = stream.readByte();
                        slot.item.durability = stream.readInt();
                        slot.item.maxDurability = stream.readInt();
                        slot.item.statA = stream.readShort();
                        slot.item.statB = stream.readShort();
                        slot.item.statC = stream.readShort();
                        slot.item.statD = stream.readShort();
                        slot.item.statE = stream.readShort();
                        // When the item is not in the warehouse: with no pending slot, subKind 0
                        // adds it and 1 makes it pending. A different pending slot is kept, and
                        // subKind 0 adds the item. The same pending item with subKind 0 moves into
                        // the warehouse and pending is cleared.
                        if (index < 0) {
                            if (ChatController.pendingSlot == null) {
                                if (slot.item.subKind == 0) {
                                    Item.warehouse.addElement(slot);
                                    return;
                                }
                                if (slot.item.subKind == 1) {
                                    ChatController.pendingSlot = slot;
                                }
                                return;
                            }
                            if (ChatController.pendingSlot.item.id != slot.item.id) {
                                if (slot.item.subKind == 0) {
                                    Item.warehouse.addElement(slot);
                                }
                                return;
                            }
                            if (ChatController.pendingSlot.item.id == slot.item.id && slot.item.subKind == 0) {
                                Item.warehouse.addElement(slot);
                                ChatController.pendingSlot = null;
                            }
                            return;
                        }
                        // When the item is in the warehouse, subKind 1 makes it the pending slot
                        // and any positive subKind removes it from the warehouse.
                        if (index > -1) {
                            if (slot.item.subKind == 1) {
                                ChatController.pendingSlot = (ItemSlot) Item.warehouse.elementAt(index);
                            }
                            if (slot.item.subKind > 0) {
                                Item.warehouse.removeElementAt(index);
                            }
                        }
                        return;
                    }
                    case 152: {
                        BaseMenu.mountName = MainCanvas.readString(stream);
                        BaseMenu.mountMode = stream.readByte();
                        BaseMenu.mountInfo = MainCanvas.readString(stream);
                        BaseMenu.scale = stream.readByte();
                        // A short of 1 reads the offset and sets tier to 10 + offset. Bonuses come
                        // from the pending slot as stat * scale / 100, so 250 at scale 40 gives
                        // 100. With no pending slot every bonus, including crit, becomes 0.
                        if (stream.readShort() == 1) {
                            BaseMenu.offset = stream.readByte();
                            PlayerData.current.tier = (byte) (10 + BaseMenu.offset);
                            if (ChatController.pendingSlot == null) {
                                PlayerData.hpBonus = 0;
                                PlayerData.mpBonus = 0;
                                PlayerData.atkBonus = 0;
                                PlayerData.defBonus = 0;
                                PlayerData.spdBonus = 0;
                                PlayerData.critBonus = 0;
                                return;
                            }
                            PlayerData.hpBonus = ChatController.pendingSlot.item.statA * BaseMenu.scale / 100;
                            PlayerData.mpBonus = ChatController.pendingSlot.item.statB * BaseMenu.scale / 100;
                            PlayerData.atkBonus = ChatController.pendingSlot.item.statC * BaseMenu.scale / 100;
                            PlayerData.defBonus = ChatController.pendingSlot.item.statD * BaseMenu.scale / 100;
                            PlayerData.spdBonus = ChatController.pendingSlot.item.statE * BaseMenu.scale / 100;
                            return;
                        }
                        // Any other short reads a full trade slot after the offset and a skipped
                        // byte. Its stats give the bonuses the same way; crit bonus is not
                        // changed.
                        ChatController.tradeSlot = new ItemSlot();
                        ChatController.tradeSlot.item = new Item();
                        ChatController.tradeSlot.item.category = 24;
                        ChatController.tradeSlot.item.payload = new char[2];
                        BaseMenu.offset = stream.readByte();
                        stream.readByte();
                        ChatController.tradeSlot.item.id = stream.readInt();
                        ChatController.tradeSlot.item.name = MainCanvas.readString(stream);
                        ChatController.tradeSlot.item.subKind = stream.readByte();
                        ChatController.tradeSlot.item.kind = stream.readByte();
                        ChatController.tradeSlot.item.durability = stream.readInt();
                        ChatController.tradeSlot.item.maxDurability = stream.readInt();
                        ChatController.tradeSlot.item.statA = stream.readShort();
                        ChatController.tradeSlot.item.statB = stream.readShort();
                        ChatController.tradeSlot.item.statC = stream.readShort();
                        ChatController.tradeSlot.item.statD = stream.readShort();
                        ChatController.tradeSlot.item.statE = stream.readShort();
                        PlayerData.hpBonus = ChatController.tradeSlot.item.statA * BaseMenu.scale / 100;
                        PlayerData.mpBonus = ChatController.tradeSlot.item.statB * BaseMenu.scale / 100;
                        PlayerData.atkBonus = ChatController.tradeSlot.item.statC * BaseMenu.scale / 100;
                        PlayerData.defBonus = ChatController.tradeSlot.item.statD * BaseMenu.scale / 100;
                        PlayerData.spdBonus = ChatController.tradeSlot.item.statE * BaseMenu.scale / 100;
                        return;
                    }
                    default:
                        return;
                }
                // friend list shared by commands 32, 38 and 145
                Friend.friendList.removeAllElements();
                recordCount = stream.read();
                for (int index = 0; index < recordCount; index++) {
                    int friendId = stream.readInt();
                    Friend friend;
                    (friend = new Friend(friendId)).name = MainCanvas.readString(stream);
                    if (cmdId == 32) {
                        friend.status = stream.readByte();
                    }
                    Friend.friendList.addElement(friend);
                }
                if (GameData.currentMenu.id == 226) GameData.currentMenu.phase = 0;
                if (cmdId == 38) {
                    GameEventHandler.leaveScreen();
                    GameEventHandler.handleCommand(156, null);
                }
                return;
            }
            // commands at 226 and above are server notices, mapped to negative codes
            MainCanvas.busy = false;
            // Ids 226 to 255 become -30 to -1. Ids 256 and above stay non-negative and end at the
            // final throw.
            if ((cmdId -= 256) == -1) {
                String text;
                if ((text = MainCanvas.readString(stream)) != null) {
                    MainCanvas.showMessage(-1, 1, text, -1);
                }
                return;
            }
            // Code -10 is read with no body and does nothing.
            if (cmdId == -10) {
                return;
            }
            if (cmdId == -11) {
                // The connection is closed before the text is shown.
                String text = MainCanvas.readString(stream);
                MainCanvas.network.close();
                MainCanvas.showMessage(-11, 1, text, -1);
                return;
            }
            if (cmdId == -12) {
                String text;
                // A non-empty text is shown; screen 194 opens unless it is already current.
                if ((text = MainCanvas.readString(stream)).length() > 0) {
                    MainCanvas.showMessage(-1, 1, text, -1);
                }
                MainCanvas.busy = false;
                if (GameData.currentMenu.id != 194) {
                    GameEventHandler.handleCommand(194, null);
                }
                return;
            }
            // Throws, so the catch below shows the error, clears busy and rethrows it.
            if (cmdId == -3) {
                throw new Exception("Ma\u0323ng r\u01a1\u0301t\uff01");
            }
            if (cmdId == -9) {
                MainCanvas.showMessage(-9, 1, MainCanvas.readString(stream), -1);
                disconnected = true;
                // Sends command 8, whose body is empty in writeTo.
                MainCanvas.sendMessage(null, 8);
                return;
            }
            if (cmdId == -13) {
                String text;
                if ((text = MainCanvas.readString(stream)) != null && text.length() > 0) {
                    // Appends a question to the text and shows it with option mode 1. Code -14
                    // below uses mode 2 and adds nothing.
                    MainCanvas.showMessage(-13, 1,
                            text + "Ba\u0323n mu\u00f4\u0301n ti\u00ea\u0301p tu\u0323c ch\u01a1i ?", 1, (byte) 1);
                }
                return;
            }
            if (cmdId == -14) {
                String text;
                if ((text = MainCanvas.readString(stream)) != null && text.length() > 0) {
                    MainCanvas.showMessage(-14, 1, text, 1, (byte) 2);
                }
                return;
            }
            if (cmdId == -15) {
                // Reads the text and discards it.
                MainCanvas.readString(stream);
                return;
            }
            if (cmdId == -16) {
                String url = MainCanvas.readString(stream);
                try {
                    // Asks the MIDlet's platformRequest to open the URL; any failure is ignored.
                    MainCanvas.midlet.platformRequest(url);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            if (cmdId == -17) {
                String text = MainCanvas.readString(stream);
                MainCanvas.network.close();
                MainCanvas.showMessage(-17, 1, text, -1);
                return;
            }
            if (cmdId == -18) {
                String text = MainCanvas.readString(stream);
                MainCanvas.network.close();
                // Closes the connection like -11 and -17, but shows the text under code -100.
                MainCanvas.showMessage(-100, 1, text, -1);
                return;
            }
            // Any other negative code sends its text back as a UTF-8 Packet under the same code,
            // but only when a connection exists.
            if (cmdId < 0) {
                String text = MainCanvas.readString(stream);
                Packet packet;
                (packet = new Packet()).payload = text.getBytes("utf-8");
                if (MainCanvas.network != null) {
                    MainCanvas.network.send(packet, cmdId);
                }
                return;
            }
            // Reached only for ids 256 and above.
            throw new Exception("\u0110ia\u0323 ph\u01b0\u01a1ng\uff01");
        } catch (Exception e) {
            e.printStackTrace();
            // The shown text joins the exception, the command id and the record count, so a failed
            // parse names the reply and its size.
            MainCanvas.showMessage(-1, 1, e.toString() + "cmd: " + cmdId + "reccnt:" + recordCount, -1);
            MainCanvas.busy = false;
            throw e;
        } finally {
            // Runs on success, early return and rethrow alike, so a reply never sees the previous
            // request's data.
            this.data = null;
        }
    }

    /**
     * Called around an exchange, with waiting true before and false after.
     */
    public final void notifyWait(int cmdId, boolean waiting) {
        boolean busy = false;
        // For command 0, a true value blocks on the shared buffer's monitor for up to ten seconds,
        // and a false value wakes one waiter. An interrupt ends the wait early and is ignored.
        if (cmdId == 0) {
            synchronized (Buffers.buffer) {
                if (!waiting) {
                    Buffers.buffer.notify();
                    return;
                }

                try {
                    Buffers.buffer.wait(10000L);
                } catch (InterruptedException e) {
                }
            }

        } else {
            // Commands 7, 8, 78, 82, 85 and 138 leave busy unchanged. For any other command, busy
            // follows waiting, and idleSince is reset to 0 whenever waiting is true.
            if (cmdId != 7 && cmdId != 8 && cmdId != 78 && cmdId != 82 && cmdId != 85 && cmdId != 138) {
                if (waiting) {
                    MainCanvas.idleSince = 0L;
                    busy = true;
                }

                MainCanvas.busy = busy;
            }

        }
    }
}
