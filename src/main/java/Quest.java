/*
 * Models one quest as an Actionable exchanged over MainCanvas.network: command 43 replies fill its
 * text and its requirement and reward lists, command 42 carries a state change, and command 35
 * sends only its id. Each quest renders into its own ChatPanel. The static registry lets findById
 * and detail replies find earlier copies, while advanceState removes the quest's action from its
 * NPC's menu.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * @classDescription 任务类
 */
public final class Quest implements Actionable {
	/**
	 * Searched by questId through equals.
	 */
	public static Vector quests;
	public short questId;
	public String questName;
	public String questHint;
	public String questDescription;
	public byte state;
	public byte questStatus;
	public short npcId;
	public short[] rewardIds;
	public String[] rewardNames;
	public int[] rewardCounts;
	public int[] requiredCounts;
	public boolean accepted;
	public short[] itemIds;
	public String[] itemNames;
	public byte[] itemTypes;
	public byte[] itemAmounts;
	public ChatPanel dialog = new ChatPanel(10, 9
			+ ChatController.boxHeight + 7, ChatController.screenWidth - 23,
			ChatController.screenHeight - 18 - ChatController.boxHeight * 2 + 2
					- 14);

	static {
		quests = new Vector(16);
	}

	private void showDetails() {
		dialog.showPrompt(questHint);
		if (!questDescription.equals("")) {
			dialog.appendLine("Trả nhiệm vụ\r\n" + questDescription);
		}
		showRewards();
	}

	public final void showProgress() {
		// Statuses 6, 8 and 10 show nothing; each requirement prints as name, count, slash,
		// target, e.g. name3/5.
		if (questStatus == 6 || questStatus == 8 || questStatus == 10) {
			return;
		}
		dialog.showPrompt("Trả nhiệm vụ\r\n" + questDescription);
		for (int i = 0; i < rewardNames.length; ++i) {
			dialog.appendLine(rewardNames[i] + rewardCounts[i] + "/"
					+ requiredCounts[i]);
		}
		showRewards();
	}

	/**
	 * 显示任务提示
	 */
	private void showHint() {
		dialog.showPrompt(questHint);
	}

	/**
	 * 显示奖励
	 */
	private void showRewards() {
		if (itemIds == null) {
			return;
		}
		dialog.appendLine("Phần thưởng");
		for (int i = 0; i < itemIds.length; ++i) {
			short itemId = itemIds[i];
			byte itemType = itemTypes[i];
			// Types 3 and 4 keep an amount in itemIds, shown unsigned (a stored -1 prints 65535);
			// type 1 shows the id and an unsigned count; other types show the name.
			if (itemType == 3) {
				dialog.appendLine("Ti\u00ea\u0300n th\u01b0\u01a1\u0309ng: <\u6570\u91cf" + (65535 & itemIds[i]) + ">");
			} else if (itemType == 1) {
				dialog.appendLine("<\u7269\u54c1" + itemId + " Số lượng" + (255 & itemAmounts[i]) + ">");
			} 
			else if(itemType == 4)
			{
			dialog.appendLine("Thưởng điểm KN: <\u6570\u91cf" + (65535 & itemIds[i]) + ">");
			}
			else {
				dialog.appendLine(itemNames[i]);
			}
		}
	}

	public static Quest findById(short id) {
		// The probe needs only the id, because equals compares questId alone.
		Quest quest = new Quest();
		quest.questId = id;
		int index = quests.indexOf(quest);
		return index != -1 ? (Quest) quests.elementAt(index) : null;
	}

	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof Quest) {
			if (((Quest) obj).questId == this.questId)
				return true;
			return false;
		}
		return false;
	}

	public static void updateState(Quest quest, int newState, short npcId) {
		quest.npcId = npcId;
		quest.state = (byte) newState;
		// Accepted quests use send, which drops a duplicate 42, and they advance in readFrom when
		// the reply arrives. Others are queued directly and advanced now, so each path advances
		// once.
		if (quest.accepted) {
			MainCanvas.network.send(quest, 42);
		} else {
			MainCanvas.network.enqueue(quest, 42);
			quest.advanceState(quest.state);
		}
	}

	public static void sendDelete(Quest quest) {
		MainCanvas.network.send(quest, 35);
	}

	private void advanceState(byte newState) {
		// In state 0, status 10 just becomes 1; otherwise the NPC's type-0 action for this quest
		// gets status 9 if it was 7, else 1, and is removed.
		if (newState == 0) {
			if (questStatus == 10) {
				questStatus = 1;
				return;
			}
			MenuItem menuItem = Listener.findMenuItem(npcId);
			if (menuItem == null)
				return;
			int size = menuItem.actions.size();
			for (int i = 0; i < size; ++i) {
				Object[] objs = (Object[]) menuItem.actions.elementAt(i);
				byte actionType = ((Byte) objs[0]).byteValue();
				if (actionType == 0 && ((Quest) objs[1]).questId == this.questId) {
					((Quest) objs[1]).questStatus = (byte) ((((Quest) objs[1]).questStatus == 7) ? 9
							: 1);
					menuItem.actions.removeElementAt(i);
					menuItem.computeState();
					return;
				}
			}
		} else if (newState == 1) {
			// State 1 also takes the quest out of the registry, and the action becomes 9 if it was
			// 8, else 2; other states change nothing.
			if (quests.indexOf(this) != -1) {
				quests.removeElement(this);
			}
			MenuItem menuItem = Listener.findMenuItem(npcId);
			if (menuItem == null)
				return;
			int size = menuItem.actions.size();
			for (int i = 0; i < size; ++i) {
				Object[] objs = (Object[]) menuItem.actions.elementAt(i);
				byte actionType = ((Byte) objs[0]).byteValue();
				if (actionType == 0 && ((Quest) objs[1]).questId == this.questId) {
					((Quest) objs[1]).questStatus = (byte) ((((Quest) objs[1]).questStatus == 8) ? 9
							: 2);
					menuItem.actions.removeElementAt(i);
					menuItem.computeState();
					return;
				}
			}
		}
	}

	public final void writeTo(int cmd, DataOutputStream dataOutputStream)
			throws Exception {
		// Command 42 sends the state byte and shows the hint when the state is 1; every command
		// but 43 then sends questId.
		if (cmd == 42) {
			dataOutputStream.writeByte(state);
			if (state == 1) {
				showHint();
			}
		}
		if (cmd != 43) {
			dataOutputStream.writeShort(questId);
		}
	}

	public final void readFrom(int cmd, DataInputStream dataInputStream)
			throws Exception {
		try {
			// Layout: status, id, three strings, a requirement list for status 1 or 2, then a
			// reward list unless the status is 4, 5, 6, 8 or 10; each list starts with a count
			// byte.
			if (cmd == 43) {
				questStatus = dataInputStream.readByte();
				questId = dataInputStream.readShort();
				questName = MainCanvas.readString(dataInputStream);
				questHint = MainCanvas.readString(dataInputStream);
				questDescription = MainCanvas.readString(dataInputStream);
				byte length = 0;
				if (questStatus == 1 || questStatus == 2) {
					length = dataInputStream.readByte();
					rewardIds = new short[length];
					rewardNames = new String[length];
					rewardCounts = new int[length];
					requiredCounts = new int[length];
					for (int j = 0; j < length; ++j) {
						rewardIds[j] = dataInputStream.readShort();
						rewardNames[j] = MainCanvas.readString(dataInputStream);
						rewardCounts[j] = (255 & dataInputStream.readByte());
						requiredCounts[j] = (255 & dataInputStream.readByte());
					}
				}
				if (questStatus != 4 && questStatus != 5 && questStatus != 8 && questStatus != 10 && questStatus != 6) {
					length = dataInputStream.readByte();
					itemIds = new short[length];
					itemNames = new String[length];
					itemTypes = new byte[length];
					itemAmounts = new byte[length];
					for (int k = 0; k < length; ++k) {
						itemIds[k] = dataInputStream.readShort();
						itemNames[k] = MainCanvas.readString(dataInputStream);
						itemTypes[k] = dataInputStream.readByte();
						itemAmounts[k] = dataInputStream.readByte();
					}
				}
				// Status 4 or 10 takes the text of the registered quest with this id, and status 4
				// also takes its status; with no match, the read values stay.
				if (questStatus == 4 || questStatus == 10) {
					for (int l = 0; l < quests.size(); ++l) {
						Quest quest = (Quest) quests.elementAt(l);
						if (quest.questId == this.questId) {
							questName = quest.questName;
							questHint = quest.questHint;
							questDescription = quest.questDescription;
							if (questStatus != 10) {
								questStatus = quest.questStatus;
							}
							break;
						}
					}
				}
				showDetails();
			} else {
				// A 42 reply advances only accepted quests, matching updateState. Any exception,
				// such as from a negative count byte, is swallowed and leaves the fields partly
				// read.
				if (cmd == 42) {
					if (!accepted) {
						return;
					}
					advanceState(state);
					return;
				}
				return;
			}
		} catch (Exception e) {
		}
	}

}
