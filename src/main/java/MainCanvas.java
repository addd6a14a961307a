/*
 * Drives the game's single screen: a full-screen canvas whose run() loop is the game tick and
 * whose paint() draws whichever phase gameState and stage select. Key and pointer callbacks only
 * record input in static fields (keyCode, pendingKey, menuKey and the touch panels), and each tick
 * consumes that input in order through processMenuAction, handleInput and then a repaint request.
 * paint() walks a staged boot loader one stage per frame, then hands off to menu rendering or the
 * world view. While menuOpen is set, paint also draws the head of messageQueue, or a requestQueue
 * prompt, as a modal dialog on top. In the world the tick also picks targets, fires auto-fight
 * skills and counts cooldowns down by the measured frame time, while settings, account, combos and
 * skill-bar pages persist in one record store whose ids and byte layouts saveRecords, loadRecords
 * and initRecordStore must keep identical.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static and shared by the input callbacks, the run() loop and paint(); only
 * logoImage, running, responseCache, headers and introTimer belong to the instance. run() keeps
 * looping until running is cleared, either by gameState 14 in paint or by the cancel codes in
 * handleInput.
 */
public final class MainCanvas extends FullCanvas implements Runnable
{

  /**
   * Loads record 5 first, which replaces serverEntries with the stored list and creates a default
   * store if none exists. Only then is the built-in entry appended, so right after construction it
   * follows any stored entries.
   */
  public MainCanvas(Tribe midlet)
  {
    setFullScreenMode(true);
    MainCanvas.midlet = midlet;
    MainCanvas.screenDisplay = Display.getDisplay(midlet);
    // The arguments are the MIDP constants FACE_PROPORTIONAL (64), STYLE_PLAIN (0) and SIZE_SMALL
    // (8).
    ChatController.font = Font.getFont(64, 0, 8);
    loadRecords(5);
    // A server entry must hold at least accountFields.length (5) strings, because saveRecords
    // writes and loadRecords reads exactly that many per entry.
    serverEntries.addElement(new String[] {
        "VN sever", "http://203.0.113.10:8080/xiayi/GameComm", "203.0.113.10:8899/71.49/xiayi1",
        "203.0.113.10:8899/71.49/xiayi1", "203.0.113.10:8899/71.49/xiayi1"
    });
  }

  /**
   * Normalises device key codes before anything else. Codes ±20, ±21 and ±22 become -5, -6 and -7,
   * the select, left and right codes that drawKeypad also produces for OK, L and R. Letters of a
   * QWERTY block fold onto phone-keypad characters: r t y / f g h / v b n become '1' to '9', m
   * becomes '0', u '*' and j '#', so a keyboard device plays like a keypad. The remapped value
   * then goes either to the open dialog or to the menu.
   */
  public final synchronized void keyPressed(int key)
  {
    switch(key)
    {
    case -22:
    case 22: // '\026'
      key = -7;
      break;

    case -21:
    case 21: // '\025'
      key = -6;
      break;

    case -20:
    case 20: // '\024'
      key = -5;
      break;

    case 118: // 'v'
      key = 55;
      break;

    case 106: // 'j'
      key = 35;
      break;

    case 104: // 'h'
      key = 54;
      break;

    case 109: // 'm'
      key = 48;
      break;

    case 103: // 'g'
      key = 53;
      break;

    case 102: // 'f'
      key = 52;
      break;

    case 114: // 'r'
      key = 49;
      break;

    case 121: // 'y'
      key = 51;
      break;

    case 116: // 't'
      key = 50;
      break;

    case 117: // 'u'
      key = 42;
      break;

    case 110: // 'n'
      key = 57;
      break;

    case 98: // 'b'
      key = 56;
      break;
    }
    // keyCode keeps the last remapped key for run(), which only checks it for -7 while paused.
    keyCode = key;

    // While a dialog is open, '*' and '#' act as the left and right soft keys (-6, -7). Select is
    // handled at once through GameEventHandler.handleAction, and any other key waits in pendingKey
    // for handleInput on the next tick.
    if(menuOpen)
    {
      if(key == 42)
      {
        pendingKey = -6;
        return;
      }
      if(key == 35)
      {
        pendingKey = -7;
        return;
      }
      // The panel choice matches paint. A request prompt (dialogBlocked) and messages of kind 0 or
      // above 100 live in chatPanel, and all other kinds in the full-screen bottomPanel. The head
      // of messageQueue is taken to be the open message.
      if(key == -5)
      {
        if(!dialogBlocked)
        {
          Message message = (Message)messageQueue.firstElement();
          byte msgKind = message.kind;
          if(msgKind == 0 || msgKind > 100)
          {
            GameEventHandler.handleAction(chatPanel);
            return;
          }
          GameEventHandler.handleAction(bottomPanel);
          return;
        }
        GameEventHandler.handleAction(chatPanel);
        return;
      } else
      {
        pendingKey = key;
        return;
      }
    }

    // Outside dialogs the key is left for processMenuAction, which hands it to
    // GameEventHandler.handleKey on the next tick and then clears it.
    MainCanvas.menuKey = key;

    // A key is also held as a movement key only on the base screen (frame id 0) and only when no
    // message is waiting.
    if(GameData.currentMenu != null && GameData.currentMenu.id == 0 && MainCanvas.messageQueue.isEmpty())
      PlayerData.pendingSoftKey = keyCode;
  }

  /**
   * Repeats go through the same remapping and routing, so holding a key keeps feeding both the
   * menu and the movement key.
   */
  public final void keyRepeated(int key)
  {
    keyPressed(key);
  }

  /**
   * Only the held movement key is dropped. menuKey and pendingKey stay for the tick to consume, so
   * releasing a key before the tick runs does not lose the press.
   */
  public final void keyReleased(int key)
  {
    PlayerData.pendingSoftKey = 0;
  }

  /**
   * Pointer events go to touchState while a dialog is open and otherwise to the current menu
   * frame; with no frame they are dropped. touchEvent 1 marks a press or drag and 2 a release, and
   * the drawing code acts on these and resets the field to 0 once consumed. A drag moves only
   * touchX/touchY, so pressX/pressY keep the press point.
   */
  public final void pointerDragged(int x, int y)
  {
    if(menuOpen)
    {
      touchState.touchX = x;
      touchState.touchY = y;
      touchState.touchEvent = 1;
      return;
    }
    if(GameData.currentMenu == null)
    {
      return;
    } else
    {
      GameData.currentMenu.touchX = x;
      GameData.currentMenu.touchY = y;
      GameData.currentMenu.touchEvent = 1;
      return;
    }
  }

  public final void pointerPressed(int x, int y)
  {
    // Setting pointerDown makes drawMapView show the cursor image.
    pointerDown = true;
    if(menuOpen)
    {
      touchState.touchX = x;
      touchState.touchY = y;
      touchState.pressX = x;
      touchState.pressY = y;
      touchState.touchEvent = 1;
      return;
    }
    if(GameData.currentMenu == null)
    {
      return;
    } else
    {
      GameData.currentMenu.touchX = x;
      GameData.currentMenu.touchY = y;
      GameData.currentMenu.pressX = x;
      GameData.currentMenu.pressY = y;
      GameData.currentMenu.touchEvent = 1;
      return;
    }
  }

  /**
   * A release stores the point as both touch and press position with event 2, which is what the
   * tap handlers in drawHud, drawMapView, drawKeypad and handleMapTouch wait for.
   */
  public final void pointerReleased(int x, int y)
  {
    if(menuOpen)
    {
      touchState.touchX = x;
      touchState.touchY = y;
      touchState.pressX = x;
      touchState.pressY = y;
      touchState.touchEvent = 2;
      return;
    }
    if(GameData.currentMenu == null)
    {
      return;
    } else
    {
      GameData.currentMenu.touchX = x;
      GameData.currentMenu.touchY = y;
      GameData.currentMenu.pressX = x;
      GameData.currentMenu.pressY = y;
      GameData.currentMenu.touchEvent = 2;
      return;
    }
  }

  /**
   * Each pass is one tick: input is applied before the repaint request, world logic runs after it,
   * and the pass is padded to at least 100 ms. Any exception in a tick is caught so the loop
   * survives. The loop ends only when running is cleared; then the auto-fight setting is saved,
   * the MIDlet is destroyed and a platform request may open a page.
   */
  public final void run()
  {
    while(running)
      try
      {
        long time = System.currentTimeMillis();
        animTimer++;
        // While paused, every key is swallowed each tick; -7, the right soft key, also ends the
        // pause.
        if(paused)
        {
          if(keyCode == -7)
            paused = false;
          keyCode = 0;
          PlayerData.pendingSoftKey = 0;
        }
        // The order matters. processMenuAction copies pendingKey into touchState.keyAction before
        // handleInput consumes it, and both are reset afterwards, so a key acts in one tick only.
        processMenuAction();
        handleInput(pendingKey);
        pendingKey = 0;
        touchState.keyAction = 0;
        // repaint only queues a paint of the whole screen; paint runs later on the UI thread, not
        // inside this call.
        repaint(0, 0, ChatController.screenWidth, ChatController.screenHeight);
        // World logic runs only in the world (gameState 4, stage 2) and only once a menu frame
        // exists.
        if(gameState == 4 && stage == 2)
        {
          if(GameData.currentMenu != null)
          {
            // hideNotify sets mapDirty and drawWorld clears it, so this branch runs while the
            // world is not being painted. It advances the player's path and every detail's state
            // the way drawWorld's non-drawing branch does, and clears the hover cell.
            if(mapDirty)
            {
              if(!PlayerData.current.path.isEmpty())
              {
                Guild.refreshDetail(PlayerData.current, mapListener);
                mapRedraw = true;
              }
              Guild.visibleDetails.removeAllElements();
              for(int i = 0; i < mapListener.detailList.size(); i++)
              {
                MapData mapData = (MapData)mapListener.detailList.elementAt(i);
                // Status bit 4 hides a detail; nothing in this loop sets hidden back to false, and
                // hidden details are not refreshed.
                if(!mapData.hidden && (mapData.detail.statusFlags & 4) == 4)
                  mapData.hidden = true;
                Guild.clearDetailState(mapData.detail);
                if(!mapData.hidden)
                  Guild.refreshDetail(mapData.detail, mapListener);
              }
              Listener.hoverX = -1;
              Listener.hoverY = -1;
            }
            // With no active target, entries are taken from the front of Guild.targetQueue until
            // one has a count above 0, and entries with count 0 are dropped. If the queue is
            // already empty and auto-fight is switched off, auto-fighting stops and its pending
            // list is cleared.
            if(PlayerData.current.activeDetail == null)
              if(!Guild.targetQueue.isEmpty())
              {
                // Each pass removes one element, so the loop ends once the queue empties even if
                // no entry qualifies.
                do
                {
                  if(Guild.targetQueue.isEmpty())
                    break;
                  DetailPanel next = (DetailPanel)Guild.targetQueue.firstElement();
                  Guild.targetQueue.removeElement(next);
                  if(next.count > 0)
                  {
                    PlayerData.current.activeDetail = next;
                    PlayerData.current.activeDetail.selected = true;
                    break;
                  }
                } while(true);
              } else
              if(!Guild.autoFightEnabled)
              {
                Guild.autoFighting = false;
                BaseMenu.pendingList.removeAllElements();
              }
            // The else below belongs to the inner test. An index inside skillData fires that
            // skill, and an index past it that is 100 or more, for example 103, is queued as a
            // combo.
            if(Guild.autoFighting)
              if(PlayerData.current.skillIndex < Resources.skillData.length)
              {
                Object skillEntry[] = (Object[])Resources.skillData[PlayerData.current.skillIndex];
                int skillInfo[] = (int[])skillEntry[1];
                // entry[1] holds the two-value pair that drawCooldown draws as an arc. When its
                // second value exceeds 2000 and the two values differ, while a target is selected
                // and not locked, the skill is swapped for BaseMenu.lastSlot before firing.
                if(skillInfo[1] > 2000 && skillInfo[0] != skillInfo[1] && PlayerData.current.activeDetail != null && !PlayerData.current.activeDetail.isLocked)
                  PlayerData.current.skillIndex = BaseMenu.lastSlot;
                GameEventHandler.useSkill(PlayerData.current.skillIndex);
              } else
              if(PlayerData.current.skillIndex >= 100)
                GameEventHandler.queueComboSkill(PlayerData.current.skillIndex);
          }
        }
        long elapsed;
        // Pads the tick to 100 ms and counts a short tick as exactly 100 ms, while a slow tick
        // keeps its real length. A 30 ms tick sleeps 70 ms and counts 100; a 250 ms tick counts
        // 250, so cooldowns follow wall time.
        if((elapsed = System.currentTimeMillis() - time) < 100L)
        {
          Thread.sleep(100L - elapsed);
          elapsed = 100L;
        }
        if(gameState == 4 && stage == 2)
        {
          // Cooldowns count down only in the world, by the tick's elapsed milliseconds.
          Resources.tickCooldown((int)elapsed, limitA);
          Resources.tickCooldown((int)elapsed, limitB);
          Resources.tickCooldown((int)elapsed, limitC);
          Resources.tickCooldown((int)elapsed, Resources.globalCooldown);
          Resources.tick((int)elapsed);
        }
      }
      catch(Exception e)
      {
        // After a failed tick all pending input is dropped, so the same key cannot trigger the
        // failure again on the next pass.
        keyCode = pendingKey = 0;
        touchState.keyAction = 0;
        menuKey = 0;
        e.printStackTrace();
      }

    // Shutdown runs in a fixed order. The auto-fight flag (record 4) is saved, runFinished is
    // raised and the MIDlet is destroyed. Then at most one platform request is made: the update
    // download when platformUpdate is set; otherwise, if openWebOnExit, a promotion page for promo
    // builds or a portal page carrying the player name and version.
    saveRecords(4);
    runFinished = true;
    midlet.notifyDestroyed();
    try
    {
      if(platformUpdate)
      {
        midlet.platformRequest(updateUrl);
        return;
      }
      if(openWebOnExit)
      {
        if(isPromoBuild)
        {
          midlet.platformRequest("http://promo.partner.example/a091111_netgame_forum_promotion/index.pih?fid=4082&cid=108");
          return;
        }
        midlet.platformRequest((new StringBuffer()).append("http://wap.game.example/?username=").append(PlayerData.playerName).append("&version=").append(Tribe.version)
          .toString());
      }
    }
    catch(Exception ex) { }
    return;
  }

  // A PacketIO of its own per message: its writeTo lays out data for the code, and it reads the reply.
  public static void sendMessage(Object data, int code)
  {
    PacketIO packet = new PacketIO();
    packet.data = data;
    if(network != null)
      network.send(packet, code);
  }

  /**
   * Works like sendMessage but hands the packet to the channel's enqueue rather than send; with no
   * channel the message is silently dropped.
   */
  public static void queueMessage(Object data, int code)
  {
    PacketIO packet = new PacketIO();
    packet.data = data;
    if(network != null)
      network.enqueue(packet, code);
  }

  /**
   * Resources load lazily on the first paint, before anything is drawn, because the panels used
   * below (infoPanel, chatPanel, bottomPanel) are created there.
   */
  public final void paint(Graphics g)
  {
    if(firstPaint)
    {
      firstPaint = false;
      loadResources();
    }
    try
    {
      frameCounter++;
      g.setFont(ChatController.font);
      // gameState picks the phase: 0 is boot loading, 1 menus, 4 the world, and 14 stops run().
      // Any other value draws its number and queues a code -11 message, and handleInput's cancel
      // case returns to menu frame 186 for that code.
      switch(gameState)
      {
      case 0: // '\0'
        updateStage(g);
        break;

      case 1: // '\001'
        PanelRenderer.render(g);
        break;

      case 4: // '\004'
        paintMapLoading(g);
        break;

      case 14: // '\016'
        running = false;
        break;

      default:
        g.setColor(0xffffff);
        g.drawString((new StringBuffer()).append("gamestates:").append(MainCanvas.gameState).toString(), 20, 20, 0);
        showMessage(-11, 1, (new StringBuffer()).append("m_GameStates default:").append(gameState).toString(), -1);
        break;
      }
      // The dialog overlay is drawn after the phase, on top of it, whenever a message or request
      // is pending and menuOpen is set. A request prompt (dialogBlocked) counts as kind 0.
      if((!messageQueue.isEmpty() || !requestQueue.isEmpty()) && menuOpen)
      {
        byte msgKind = !dialogBlocked ? ((Message)messageQueue.firstElement()).kind : 0;
        if(msgKind == 0 || msgKind > 100)
        {
          // The chat dialog sits in a 176-px area centred on screen. If its lines need less than
          // the panel height, it shrinks to fit and is centred 20 px above the middle, clamped to
          // the top. For example, with lineHeight 16 (134 / 16 = 8 rows), 3 lines on a 320-px
          // screen give height 48 and y = (320 - 48) / 2 - 20 = 116.
          chatPanel.setBounds((ChatController.screenWidth - 176) / 2 + 5, (ChatController.screenHeight - 176) / 2, 162, 134);
          int startX = MainCanvas.chatPanel.x;
          int startY = MainCanvas.chatPanel.y;
          int width = MainCanvas.chatPanel.width;
          int height = MainCanvas.chatPanel.height;
          int maxLines = height / ChatPanel.lineHeight;
          int lineCount;
          if((lineCount = MainCanvas.chatPanel.lines.size()) < maxLines)
          {
            height = lineCount * ChatPanel.lineHeight;
            MainCanvas.chatPanel.y = startY = (ChatController.screenHeight - height) / 2 - 20;
            if(startY < 0)
              MainCanvas.chatPanel.y = startY = 0;
          }
          // The box height is passed in rows, rounded up: 50 px at lineHeight 16 gives 3 + 1 = 4
          // rows.
          PanelRenderer.drawBox(g, BaseMenu.uiImages[BaseMenu.themeIndex << 1], startX - 4, startY - 7, width + 12, height / ChatPanel.lineHeight
            + (height % ChatPanel.lineHeight != 0 ? 1 : 0), ChatPanel.lineHeight, 0);
          MainCanvas.chatPanel.touch = touchState;
          MainCanvas.chatPanel.draw(g, false);
        } else
        {
          // Other kinds fill the screen: a title picked by kind, the message in bottomPanel, and
          // soft-key labels in the bottom corners. Kind 5 uses its own fixed pair of labels.
          PanelRenderer.drawBackground(g, dialogTouch, 0, 0, ChatController.screenWidth, ChatController.screenHeight, true);
          bottomPanel.draw(g, false);
          String s = "Th\u00f4ng b\u00e1o chung";
          if(msgKind == 1)
            s = "Phi\u00ean ba\u0309n NEW";
          else
          if(msgKind == 3)
            s = "Tr\u01a1\u0323 giu\u0301p na\u0323p ti\u00ea\u0300n";
          else
          if(msgKind == 4)
            s = "Nh\u0103\u0301c nh\u01a1\u0309";
          else
          if(msgKind == 5)
            s = "N\u00f4\u0323i quy";
          ChatController.drawText(g, s, ChatController.screenWidth / 2, 9 + (ChatController.boxHeight - ChatController.textHeight) / 2, 17, 0xffff00);
          int tempY = (ChatController.screenHeight - 9 - ChatController.boxHeight) + (ChatController.boxHeight - ChatController.textHeight) / 2;
          ChatController.drawText(g, msgKind != 5 ? touchState.optionLabels[1] : "Ch\u1ea5p nh\u1eadn", 15, tempY, 0, 0xffff00);
          ChatController.drawText(g, msgKind != 5 ? touchState.optionLabels[2] : "T\u01b0\u0300 ch\u1ed1i", ChatController.screenWidth - 15, tempY, 24, 0xffff00);
          int tempH = ChatController.screenHeight - 9 - ChatController.boxHeight;
          // A release on the left third of the bottom bar acts as -6 and on the right third as -7,
          // fed through pendingKey like the keys; the middle third does nothing.
          if(ChatController.hitTest(touchState.touchX, touchState.touchY, 1, 1, 0, tempH, ChatController.screenWidth / 3, ChatController.boxHeight))
          {
            if(touchState.touchEvent == 2)
            {
              touchState.touchEvent = 0;
              pendingKey = -6;
            }
          } else
          if(ChatController.hitTest(touchState.touchX, touchState.touchY, 1, 1, (ChatController.screenWidth * 2) / 3, tempH, ChatController.screenWidth / 3,
            ChatController.boxHeight) && touchState.touchEvent == 2)
          {
            touchState.touchEvent = 0;
            pendingKey = -7;
          }
        }
      }
      infoPanel.paint(g);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // The pause mark is drawn after the try block, so it still appears when drawing above failed.
    if(paused)
      drawCornerIcon(g, ChatController.screenWidth - 25, 20);
    // Screen types 3 and 12, for which stage 1004 loads the full frame sets, get a garbage
    // collection after every frame.
    if(screenType == 3 || screenType == 12)
      Runtime.getRuntime().gc();
  }

  private static void drawCornerIcon(Graphics g, int x, int y)
  {
    DrawHelper.draw(g, 4, 8, -1, -1, Resources.pauseMarkFrames, null, x, y, 0, 0, true, (byte)1);
  }

  /**
   * Draws the boot screen: logo, two text lines and a 124x7 frame holding up to 20 six-pixel
   * segments. segments = 20 * progress / 100, so progress 40 gives 8 segments (48 px), and 100
   * gives 20 segments (120 px) inside the frame.
   */
  private void paintProgressBar(Graphics g, int progress)
  {
    int color = 0xf39800;
    short barX = (short)((ChatController.screenWidth - 122) / 2);
    short barY = (short)(ChatController.screenHeight - 15);
    g.setColor(0);

    g.fillRect(0, 0, ChatController.screenWidth, ChatController.screenHeight);
    if(logoImage != null)
      g.drawImage(logoImage, ChatController.screenWidth / 2, ChatController.screenHeight / 2 - 70, 17);
    g.setColor(0xF39800);
    g.drawString("V\u00f5 l\u00e2m 3 vi\u1ec7t h\u00f3a by vnteam", ChatController.screenWidth / 2, barY - 5 - ChatController.textHeight, 33);
    g.drawString("Ch\u00fac c\u00e1c b\u1ea1n vui v\u1ebd!!", ChatController.screenWidth / 2, barY - 5, 33);
    g.setColor(0x5a3502);

    g.fillRect(barX, barY, 124, 1);
    g.fillRect(barX, barY + 6, 124, 1);
    g.fillRect(barX, barY, 1, 7);
    g.fillRect(barX + 124 - 1, barY, 1, 7);
    byte segments = (byte)((20 * progress) / 100);
    g.setColor(color);
    byte segment = 0;
    while(segment < segments)
    {
      g.fillRect(barX + 2 + segment * 6, barY + 2, 6, 3);
      g.setColor(color);
      segment++;
    }
  }

  /**
   * One stage runs per paint, so the progress bar is redrawn between loading steps. The cases are
   * out of order, but the transitions run 1 (intro), 100, then 1000 up to 1010, then 3, which
   * leaves boot for the menus. Exceptions reach paint's catch, and a stage that throws before
   * setting the next stage runs again on the next paint.
   */
  private void updateStage(Graphics g)
    throws Exception
  {
    switch(stage)
    {
    // With Tribe.isRunning an intro image shows for 26 paints, until introTimer passes 25;
    // otherwise the stage is skipped at once.
    case 1: // '\001'
      if(Tribe.isRunning)
      {
        if(ChatController.screenHeight > 208)
        {
          g.setColor(0xff9000);
          g.fillRect(0, 0, ChatController.screenWidth, ChatController.screenHeight);
        }
        g.drawImage(introImages[0], ChatController.screenWidth / 2, ChatController.screenHeight / 2, 3);
        introTimer++;
        if(introTimer > 25)
          stage = 100;
      } else
      {
        stage = 100;
      }
      break;

    // The last stage frees the logo and intro image and, once only, creates the off-screen map
    // buffer and its two edge buffers: a 16-px wide column and an 8-px tall row. It then switches
    // gameState to 1 and opens menu frame 186.
    case 3: // '\003'
      logoImage = null;
      if(Tribe.isRunning)
        introImages[0] = null;
      if(mapBuffer == null)
      {
        mapBuffer = Image.createImage(Listener.bufferWidth, Listener.bufferHeight);
        bufferGraphics = mapBuffer.getGraphics();
        edgeBuffers = new Image[2];
        edgeBuffers[0] = Image.createImage(16, Listener.bufferHeight);
        edgeBuffers[1] = Image.createImage(Listener.bufferWidth, 8);
        edgeGraphicsV = edgeBuffers[0].getGraphics();
        edgeGraphicsH = edgeBuffers[1].getGraphics();
      }
      gameState = 1;
      GameData.currentMenu = GameEventHandler.pushFrame(null, null, 186);
      GameEventHandler.buildMenu(186);
      break;

    // Loads the ten UI skin images and the account record, and shows the logo on black.
    case 100: // 'd'
      BaseMenu.uiImages = new Image[10];
      for(int i = 0; i < BaseMenu.uiImages.length; i++)
          BaseMenu.uiImages[i] = ChatController.loadImage("/sk" + i + ".h");
      loadRecords(1);
      g.setColor(0);
      g.fillRect(0, 0, ChatController.screenWidth, ChatController.screenHeight);
      g.drawImage(logoImage, ChatController.screenWidth / 2, ChatController.screenHeight / 2 - 50, 17);
      stage = 1000;
      break;

    case 1003:
      ResourceLoader.loadGroup("/gb/", 3, ResourceLoader.groupCache);
      ChatController.loadFrame(3, DrawHelper.gbGroup, "/gb/");
      stage = 1004;
      break;

    case 1004:
      // Starts a second network thread only outside Tribe, and only when responseCache already
      // holds entries.
      if(!Tribe.isRunning && responseCache.size > 0)
        new NetworkThread(packetIO, 2, responseCache, headers, "http://xy.game.example:8000/center/GameComm");
      ChatController.loadFrame(20, DrawHelper.gbGroup, "/gb/");
      ChatController.loadFrame(21, DrawHelper.gbGroup, "/gb/");
      // Screen types 3 and 12 preload every frame in the listed ranges now; other types load only
      // a few groups and frames.
      if(screenType == 3 || screenType == 12)
      {
        for(int i = 0; i < 26; i++)
          ChatController.loadFrame(i + 1, DrawHelper.skGroup, "/sk/");

        for(int i = 5; i < 14; i++)
          ChatController.loadFrame(i, DrawHelper.gbGroup, "/gb/");

        for(int i = 0; i < 4; i++)
        {
          for(int j = 0; j < 5; j++)
            ChatController.loadFrame(30 + (i * 10 + j), DrawHelper.gbGroup, "/gb/");

        }

      } else
      {
        Guild.loadGroup(4, 1);
        Guild.loadGroup(4, 8);
        ChatController.loadFrame(1, DrawHelper.skGroup, "/sk/");
        ChatController.loadFrame(23, DrawHelper.skGroup, "/sk/");
      }
      stage = 1005;
      break;

    case 1006:
      TaskIcons.taskImages = new Image[3];
      for(int i = 0; i < TaskIcons.taskImages.length; i++)
        TaskIcons.taskImages[i] = ChatController.loadImage("/taskc" + i + ".h");
      TaskIcons.npcImages = new Image[3];
      for(int i = 0; i < TaskIcons.npcImages.length; i++)
        TaskIcons.npcImages[i] = ChatController.loadImage("/npcTB" + i + ".h");
      letterImage = ChatController.loadImage("/letter.h");
      BaseMenu.smileyImages = new Image[9];
      for(int i = 0; i < BaseMenu.smileyImages.length; i++)
        BaseMenu.smileyImages[i] = ChatController.loadImage((new StringBuffer()).append("/sm/").append(i).append(".h").toString());

      stage = 1007;
      break;

    // Either starts a loader thread (under Tribe) or creates the network thread and queues code
    // 150 on it. The yield and 200 ms sleep run on the paint thread, giving the new thread time
    // before the next stage.
    case 1001:
      if(Tribe.isRunning)
        new LoaderThread(1).start();
      else
      {
        networkThread = new NetworkThread(packetIO, 1, responseCache, headers, "http://xy.game.example:8000/center/GameComm");
        networkThread.enqueue(packetIO, 150);
      }
      Thread.yield();
      Thread.sleep(200L);
      stage = 1002;
      break;

    case 1005:
      ResourceLoader.loadGroup("/gb/", 1, ResourceLoader.groupCache);
      ChatController.loadFrame(1, DrawHelper.gbGroup, "/gb/");
      stage = 1006;
      break;

    case 1002:
      ResourceLoader.loadGroup("/gb/", 2, ResourceLoader.groupCache);
      ChatController.loadFrame(2, DrawHelper.gbGroup, "/gb/");
      stage = 1003;
      break;

    // Reads the account, settings, player id, session and auto-fight records before the first
    // graphics group.
    case 1000:
      loadRecords(1);
      loadRecords(2);
      loadRecords(6);
      loadRecords(12);
      loadRecords(4);
      ResourceLoader.loadGroup("/gb/", 0, ResourceLoader.groupCache);
      ChatController.loadFrame(0, DrawHelper.gbGroup, "/gb/");
      EmoticonPicker.emoticonSheet = ChatController.loadImage("/face.h");
      stage = 1001;
      break;

    case 1007:
      BaseMenu.initUi();
      for(int i = 75; i < 99; i++)
        Listener.loadTile(i);

      stage = 1008;
      break;

    case 1008:
      for(int i = 4; i < 25; i++)
        Listener.loadTile(i);

      stage = 1009;
      break;

    case 1009:
      for(int i = 25; i < 45; i++)
        Listener.loadTile(i);

      for(int i = 125; i < 137; i++)
        Listener.loadTile(i);

      stage = 1010;
      break;

    // Finishes the tile preload and starts a loader thread in mode -1 before handing over to stage
    // 3.
    case 1010:
      for(int i = 100; i < 125; i++)
        Listener.loadTile(i);

      (new LoaderThread(-1)).start();
      stage = 3;
      break;
    }
    // The bar shows the stage just selected: after case 1004 runs, stage is 1005 and the bar shows
    // 50 percent.
    if(stage >= 1000)
       paintProgressBar(g, (stage - 1000) * 10);
  }

  /**
   * Entered with stage 1 once per map entry. That case sets up the world and falls through into
   * case 2 in the same paint, and case 2 then repeats every frame.
   */
  private static void paintMapLoading(Graphics g)
  {
    try
    {
      switch(stage)
      {
        // Saves the account and player id, reloads combos, resets the skill index and opens frame
        // 0, the base screen that input routing elsewhere checks for.
        case 1: // '\001'
          saveRecords(1);
          saveRecords(6);
          loadRecords(3);
          PlayerData.current.skillIndex = 0;
          GameData.currentMenu = GameEventHandler.pushFrame(null, null, 0);
          ChatController.overlayPanel.clear();
          mapRedraw = true;
          if(featureFlags[5])
            soundPlayer.play(Listener.soundId);
          PlayerData.current.frame = (byte)(MainCanvas.playerData.avatarIndex % 4);
          // Eight feature flags (0, 1, 6, 7, 8, 10, 9, 2) are packed, one call per bit position 0
          // to 7, into the byte sent with code 100.
          byte m = ChatController.setFlagBit(featureFlags[0], 0, (byte)0);
          m = ChatController.setFlagBit(featureFlags[1], 1, m);
          m = ChatController.setFlagBit(featureFlags[6], 2, m);
          m = ChatController.setFlagBit(featureFlags[7], 3, m);
          m = ChatController.setFlagBit(featureFlags[8], 4, m);
          m = ChatController.setFlagBit(featureFlags[10], 5, m);
          m = ChatController.setFlagBit(featureFlags[9], 6, m);
          m = ChatController.setFlagBit(featureFlags[2], 7, m);
          // These requests go out through queueMessage in this order; the player's own id gets a
          // null entry in objectCache before the code 7 request.
          queueMessage(null, 26);
          queueMessage(new Short((short)-1), 41);
          queueMessage(null, 109);
          queueMessage(null, 118);
          queueMessage(new Byte(m), 100);
          objectCache.put(new Integer(playerData.playerId), null);
          queueMessage(null, 7);
          LoaderThread.mode = 0;
          PlayerData.current.loggedIn = false;
          paused = false;
          ChatController.mapCache.setBounds((ChatController.screenWidth - 124) / 2, (ChatController.screenHeight - 14 - 112) / 2, 124, 112);
          ChatController.screenBox.setBounds(ChatController.screenBox.x, (ChatController.screenHeight - 22) - BaseMenu.visibleRows * ChatPanel.lineHeight,
            ChatController.screenWidth, BaseMenu.visibleRows * ChatPanel.lineHeight);
          stage = 2;
        case 2: // '\002'
          // Panels are rendered while Listener.loading is set; otherwise the screen shows plain
          // loading text on black.
          if(Listener.loading)
          {
            PanelRenderer.render(g);
          } else
          {
            g.setColor(0);
            g.fillRect(0, 0, ChatController.screenWidth, ChatController.screenHeight);
            g.setColor(0xffffff);
            g.drawString("\u0110ang qua map...\u2026", ChatController.screenWidth / 2, ChatController.screenHeight / 2, 17);
          }
          break;
        default:
          break;
      }
    }
    catch(Exception exc)
    {
      exc.printStackTrace();
    }
  }

  /**
   * Draws each map object of kinds 0 to 6 with a fixed tile image; other kinds draw nothing.
   * Images are centred on their tile horizontally, rest on the tile's bottom edge and sit 50 px
   * lower, as in all world drawing. Hidden objects are not drawn but still count for hover: when
   * the player's position falls in an object's image box, lastHoverIndex becomes its id, or -1 if
   * it is hidden. An object that no longer contains the player clears the index only if it was the
   * one recorded.
   */
  private static void drawSprites(Graphics g, int scrollX, int scrollY, Listener map)
  {
    for(int i = 0; i < map.mapObjects.size(); i++)
    {
      MapData mapData = (MapData)map.mapObjects.elementAt(i);
      // tileOffset is called with tileY before tileX.
      int position[] = map.tileOffset(mapData.tileY, mapData.tileX);
      Image image = null;
      if(mapData.kind == 0)
        image = Listener.loadTile(98);
      else
      if(mapData.kind == 1)
        image = Listener.loadTile(74);
      else
      if(mapData.kind == 2)
        image = Listener.loadTile(82);
      else
      if(mapData.kind == 3)
        image = Listener.loadTile(95);
      else
      if(mapData.kind == 4)
        image = Listener.loadTile(163);
      else
      if(mapData.kind == 5)
        image = Listener.loadTile(166);
      else
      if(mapData.kind == 6)
        image = Listener.loadTile(173);
      if(image != null)
      {
        // For example, tileW 32 and an image 20 wide give x = position[0] - scrollX - 16 + 6.
        int x = (0 + position[0]) - scrollX - (Listener.tileW / 2) + (Listener.tileW - image.getWidth()) / 2;
        int y = (50 + position[1]) - scrollY + Listener.tileH - image.getHeight();

        if(!mapData.hidden) {
          g.drawImage(image, x, y , 0);
          int px = (0 + position[0]) - scrollX;
          int py = (50 + position[1]) - scrollY + Listener.tileH;
          DrawHelper.draw(g, 4, 9, -1, -1, mapData.overlayFrames, null, px, py, 0, 0, true, (byte)0);
        }
        if(ChatController.hitTest(PlayerData.current.posX, PlayerData.current.posY, 1, 1, (position[0] - image.getWidth() / 2), (position[1] + 16) - image.getHeight(), image.getWidth(), image.getHeight()))
        {
          lastHoverIndex = !mapData.hidden ? mapData.id : -1;
          continue;
        }
        if(lastHoverIndex == mapData.id)
          lastHoverIndex = -1;
      }
    }
  }

  /**
   * Each slot has one fixed byte layout that loadRecords reads back field for field, so the two
   * methods must change together. setRecord overwrites an id that initRecordStore has created. Any
   * failure while writing deletes the whole store and reloads records 1 and 2, which rebuilds
   * every record from defaults and replaces the in-memory account and settings with them.
   */
  public static synchronized void saveRecords(int slot)
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("XYOL2010", true);
      try
      {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream outStream = new DataOutputStream(byteArrayOutputStream);
        // Slot 7 is redirected to the active skill set's page, giving 6 plus the index, so each
        // page keeps its own record.
        if(slot == 7)
          slot = playerData.getActive().index + 6;
        // The account record holds the name, the password, startupMode, then one string per
        // accountFields entry.
        if(slot == 1)
        {
          writeString(outStream, PlayerData.playerName);
          writeString(outStream, PlayerData.playerPassword);
          outStream.writeByte(startupMode);
          for(int i = 0; i < accountFields.length; i++)
            writeString(outStream, accountFields[i]);

        } else
        if(slot == 2)
        {
          // The flag count is written first, so loadRecords reads back exactly as many flags as
          // were stored.
          outStream.writeByte(featureFlags.length);
          for(int i = 0; i < featureFlags.length; i++)
            outStream.writeBoolean(featureFlags[i]);

          outStream.writeByte(BaseMenu.visibleRows);
          outStream.writeByte(BaseMenu.themeIndex);
          outStream.writeByte(BaseMenu.selectedPage);
          outStream.writeByte(BaseMenu.selectedTab);
        } else
        if(slot == 3)
        {
          for(int i = 0; i < BaseMenu.comboTable.length; i++)
          {
            writeString(outStream, BaseMenu.comboNames[i]);
            for(int j = 0; j < BaseMenu.comboTable[i].length; j++)
            {
              outStream.writeInt(BaseMenu.comboTable[i][j]);
              writeString(outStream, BaseMenu.comboDescs[i][j]);
            }

          }

        } else
        if(slot == 4)
        {
          outStream.writeBoolean(Guild.autoFightEnabled);
        } else
        if(slot == 5)
        {
          // The count is stored in one byte and loadRecords reads it back as a signed byte.
          int count = serverEntries.size();
          outStream.writeByte(count);
          for(int i = 0; i < count; i++)
          {
            String entry[] = (String[])serverEntries.elementAt(i);
            for(int j = 0; j < accountFields.length; j++)
              writeString(outStream, entry[j]);

          }

        } else
        if(slot == 6)
        {
          outStream.writeInt(playerData.playerId);
        }
        else
        if(slot == 7 || slot == 8 || slot == 9 || slot == 10 || slot == 11)
        {
          // records 7 to 11 each hold one page of the skill bar
          outStream.writeByte(BaseMenu.slotPage);
          for(int i = 0; i < BaseMenu.slotItems.length; i++)
          {
            for(int j = 0; j < BaseMenu.slotItems[i].length; j++)
            {
              outStream.writeInt(BaseMenu.slotItems[i][j]);
              outStream.writeInt(BaseMenu.slotIcons[i][j]);
              writeString(outStream, BaseMenu.slotNames[i][j]);
            }

          }

        }
        else if(slot == 12)
        {
          outStream.writeLong(PacketIO.sessionSeed);
          outStream.writeLong(PacketIO.sessionTick);
          writeString(outStream, PacketIO.defaultAccount);
          writeString(outStream, PacketIO.defaultPassword);
        }
        // The bytes are taken before the streams close; closing these in-memory streams does not
        // touch the copied array.
        byte rsBuffer[] = byteArrayOutputStream.toByteArray();
        recordStore.setRecord(slot, rsBuffer, 0, rsBuffer.length);
        outStream.close();
        byteArrayOutputStream.close();
      }
      catch(Exception e)
      {
        // Recovery closes and deletes the store, and setting recordStore to null keeps the finally
        // block from closing it again.
        e.printStackTrace();
        recordStore.closeRecordStore();
        RecordStore.deleteRecordStore("XYOL2010");
        recordStore = null;
        loadRecords(1);
        loadRecords(2);
      }
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
    finally
    {
      try
      {
        if(recordStore != null)
          recordStore.closeRecordStore();
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Record ids follow the order in which initRecordStore adds them. Ids 1 to 6 are account,
   * settings, combos, guild flag, server list and player id; ids 7 to 11 are the skill-bar pages;
   * id 12 is session data. Any read failure deletes the whole store, so the next call rebuilds it
   * from defaults. Reads and writes take one lock, as the network thread (reply 107) and the paint
   * thread both reach the store.
   */
  public static synchronized void loadRecords(int index)
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("XYOL2010", true);
      if(recordStore.getNumRecords() == 0)
        initRecordStore(recordStore);
      byte recordData[] = recordStore.getRecord(index);
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
      DataInputStream inputStream = new DataInputStream(byteArrayInputStream);
      if(index == 1)
      {
        PlayerData.playerName = readString(inputStream);
        PlayerData.playerPassword = readString(inputStream);
        if(Tribe.isRunning)
        {
          PlayerData.playerName = Tribe.getAppId();
          PlayerData.playerPassword = Tribe.getChannelId();
        }
        GameData.account = PlayerData.playerName;
        GameData.password = PlayerData.playerPassword;
        startupMode = inputStream.readByte();
        for(int i = 0; i < accountFields.length; i++)
          accountFields[i] = readString(inputStream);

      } else
      if(index == 2)
      {
        byte count = inputStream.readByte();
        for(int i = 0; i < count; i++)
          featureFlags[i] = inputStream.readBoolean();

        BaseMenu.visibleRows = inputStream.readByte();
        BaseMenu.themeIndex = inputStream.readByte();
        BaseMenu.selectedPage = inputStream.readByte();
        BaseMenu.selectedTab = inputStream.readByte();
      } else
      if(index == 3)
      {
        for(int i = 0; i < BaseMenu.comboTable.length; i++)
        {
          BaseMenu.comboNames[i] = readString(inputStream);
          for(int j = 0; j < BaseMenu.comboTable[i].length; j++)
          {
            BaseMenu.comboTable[i][j] = inputStream.readInt();
            BaseMenu.comboDescs[i][j] = readString(inputStream);
          }

        }

      } else
      if(index == 4)
      {
        Guild.autoFightEnabled = inputStream.readBoolean();
      } else
      if(index == 5)
      {
        MainCanvas.serverEntries.removeAllElements();
        byte count = inputStream.readByte();
        for(int i = 0; i < count; i++)
        {
          String entry[] = new String[accountFields.length];
          for(int j = 0; j < accountFields.length; j++)
            entry[j] = readString(inputStream);

          MainCanvas.serverEntries.addElement(entry);
        }

      } else
      if(index == 6)
      {
        playerData.playerId = inputStream.readInt();
      }
      else
      if(index == 7 || index == 8 || index == 9 || index == 10 || index == 11)
      {
        mapLoaded = true;
        BaseMenu.slotPage = inputStream.readByte();
        for(int i = 0; i < BaseMenu.slotItems.length; i++)
        {
          for(int j = 0; j < BaseMenu.slotItems[i].length; j++)
          {
            BaseMenu.slotItems[i][j] = inputStream.readInt();
            BaseMenu.slotIcons[i][j] = inputStream.readInt();
            BaseMenu.slotNames[i][j] = readString(inputStream);
          }

        }

      }
      else if(index == 12)
      {
        PacketIO.sessionSeed = inputStream.readLong();
        PacketIO.sessionTick = inputStream.readLong();
        PacketIO.defaultAccount = readString(inputStream);
        PacketIO.defaultPassword = readString(inputStream);
      }
      inputStream.close();
      byteArrayInputStream.close();
    }
    catch(Exception exception)
    {
      try
      {
        exception.printStackTrace();
        if(recordStore != null)
          recordStore.closeRecordStore();
        RecordStore.deleteRecordStore("XYOL2010");
        recordStore = null;
      }
      catch(RecordStoreException ex)
      {
        ex.printStackTrace();
      }
    }
    finally
    {
      try
      {
        if(recordStore != null)
          recordStore.closeRecordStore();
      }
      catch(RecordStoreException ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Called by loadRecords only for an empty store. addRecord gives a new store ids 1, 2, 3 and so
   * on in order, so the twelve records here must be added in the id order that loadRecords and
   * saveRecords use, each in the same layout. If a write fails, the records after it are never
   * added, and a later getRecord on one of them fails inside loadRecords.
   */
  private static void initRecordStore(RecordStore recordStore)
  {
    try
    {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream outStream = new DataOutputStream(byteArrayOutputStream);
      // The default account has an empty name and password, the current startupMode and five empty
      // account fields.
      writeString(outStream, "");
      writeString(outStream, "");
      outStream.writeByte(startupMode);
      for(int i = 0; i < accountFields.length; i++)
          writeString(outStream, "");

      byte dataBytes[] = byteArrayOutputStream.toByteArray();
      recordStore.addRecord(dataBytes, 0, dataBytes.length);
      outStream.close();
      byteArrayOutputStream.close();
      byteArrayOutputStream = new ByteArrayOutputStream();
      outStream = new DataOutputStream(byteArrayOutputStream);
      outStream.writeByte(featureFlags.length);
      for(int i = 0; i < featureFlags.length; i++)
          outStream.writeBoolean(i != 5 && i != 4);

      outStream.writeByte(BaseMenu.visibleRows);
      outStream.writeByte(BaseMenu.themeIndex);
      outStream.writeByte(BaseMenu.selectedPage);
      outStream.writeByte(BaseMenu.selectedTab);
      dataBytes = byteArrayOutputStream.toByteArray();
      recordStore.addRecord(dataBytes, 0, dataBytes.length);
      outStream.close();
      byteArrayOutputStream.close();
      byteArrayOutputStream = new ByteArrayOutputStream();
      outStream = new DataOutputStream(byteArrayOutputStream);
      for(int i = 0; i < BaseMenu.comboTable.length; i++)
      {
        // Combo defaults are named "Combo" plus the index, and every step gets id 0 with a fixed
        // label.
        writeString(outStream, (new StringBuffer()).append("Combo").append(i).toString());
        for(int j = 0; j < BaseMenu.comboTable[i].length; j++)
        {
          outStream.writeInt(0);
          writeString(outStream, "Tr\u00f4\u0301ng");
        }

      }

      dataBytes = byteArrayOutputStream.toByteArray();
      recordStore.addRecord(dataBytes, 0, dataBytes.length);
      outStream.close();
      byteArrayOutputStream.close();
      byteArrayOutputStream = new ByteArrayOutputStream();
      outStream = new DataOutputStream(byteArrayOutputStream);
      outStream.writeBoolean(Guild.autoFightEnabled);
      dataBytes = byteArrayOutputStream.toByteArray();
      recordStore.addRecord(dataBytes, 0, dataBytes.length);
      outStream.close();
      byteArrayOutputStream.close();
      byteArrayOutputStream = new ByteArrayOutputStream();
      outStream = new DataOutputStream(byteArrayOutputStream);
      int count = serverEntries.size();
      outStream.writeByte(count);
      for(int i = 0; i < count; i++)
      {
        String entry[] = (String[])serverEntries.elementAt(i);
        for(int j = 0; j < accountFields.length; j++)
          writeString(outStream, entry[j]);

      }

      dataBytes = byteArrayOutputStream.toByteArray();
      recordStore.addRecord(dataBytes, 0, dataBytes.length);
      outStream.close();
      byteArrayOutputStream.close();
      byteArrayOutputStream = new ByteArrayOutputStream();
      outStream = new DataOutputStream(byteArrayOutputStream);
      outStream.writeInt(playerData.playerId);
      dataBytes = byteArrayOutputStream.toByteArray();
      recordStore.addRecord(dataBytes, 0, dataBytes.length);
      outStream.close();
      byteArrayOutputStream.close();
      // Records 7 to 11 are five identical skill-bar pages built from the savedSlot defaults, not
      // from the live slot arrays.
      for(int i = 0; i < 5; i++)
      {
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        DataOutputStream tmpStream = new DataOutputStream(bufferStream);
        tmpStream.writeByte(BaseMenu.slotPage);
        for(int j = 0; j < BaseMenu.savedSlotIds.length; j++)
        {
          for(int k = 0; k < BaseMenu.savedSlotIds[j].length; k++)
          {
            tmpStream.writeInt(BaseMenu.savedSlotIds[j][k]);
            tmpStream.writeInt(BaseMenu.savedSlotIcons[j][k]);
            writeString(tmpStream, BaseMenu.savedSlotNames[j][k]);
          }

        }

        dataBytes = bufferStream.toByteArray();
        recordStore.addRecord(dataBytes, 0, dataBytes.length);
        tmpStream.close();
        bufferStream.close();
      }

      ByteArrayOutputStream lastStream = new ByteArrayOutputStream();
      DataOutputStream lastDataStream = new DataOutputStream(lastStream);
      lastDataStream.writeLong(PacketIO.sessionSeed);
      lastDataStream.writeLong(PacketIO.sessionTick);
      writeString(lastDataStream, PacketIO.defaultAccount);
      writeString(lastDataStream, PacketIO.defaultPassword);
      dataBytes = lastStream.toByteArray();
      recordStore.addRecord(dataBytes, 0, dataBytes.length);
      lastDataStream.close();
      lastStream.close();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Reads the writeString format: one unsigned length byte, then that many two-byte chars. At end
   * of stream read() returns -1, so the loop never runs and an empty string comes back.
   */
  public static String readString(DataInputStream in)
    throws IOException
  {
    int length = in.read();
    StringBuffer strBuf = new StringBuffer();
    for(int j = 0; j < length; j++)
        strBuf.append(in.readChar());

    return strBuf.toString();
  }

  /**
   * The format is the low 8 bits of length(), then each char as two big-endian bytes, so strings
   * of up to 255 chars read back. "Hi" is written as 02 00 48 00 69.
   */
  public static void writeString(DataOutputStream out, String str)
    throws IOException
  {
    out.writeByte(str.length());
    out.writeChars(str);
  }

  /**
   * Kinds -1 and 1 get layout markup appended to the text, one tag group for -1 and two for 1,
   * each sized from chatPanel.width minus margins; other kinds keep their text. The message is
   * queued only if indexOf, which compares with Message.equals, finds no equal entry. The new
   * object is returned either way, so a value a caller sets on it reaches the queue only when it
   * was added.
   */
  public static synchronized Message showMessage(int code, int id, String text, int kind)
  {
    if(kind == -1)
    {
      String msg = (new StringBuffer()).append(text).append("\r\n<\u5b9a\u4f4d").append((chatPanel.width - 10) - ChatController.lineSpacing * 2).append("><\u786e\u5b9a\u8fd4\u56de>")
                          .toString();

      text = msg;
    } else
    if(kind == 1)
    {
      String msg = (new StringBuffer()).append(text).append("\r\n<\u786e\u5b9a\u662f><\u5b9a\u4f4d").append((chatPanel.width - 10) - ChatController.lineSpacing).append("><\u786e\u5b9a\u5426>")
                          .toString();
      text = msg;
    }

    Message message = new Message(code, id, text, kind);
    if (messageQueue.indexOf(message) == -1)  messageQueue.addElement(message);
    return message;
  }

  /**
   * Sets value on the returned message, under the queuing rule of the overload above.
   */
  public static void showMessage(int code, int id, String text, int kind, int value)
  {
    showMessage(code, id, text, kind).value = value;
  }

  /**
   * Works like the overload above but also sets extra, which handleInput uses as the friend name
   * for code 24.
   */
  public static synchronized void addMessageWithText(int code, int id, String text, int kind, int value, String extra)
  {
    Message message = showMessage(code, id, text, kind);
    message.value = value;
    message.extra = extra;
  }

  /**
   * The int kind goes to the constructor, then bkind replaces message.kind, the field that paint
   * and handleInput branch on; no markup is appended.
   */
  public static synchronized void showMessage(int code, int id, String text, int kind, byte bkind)
  {
    Message message = new Message(code, id, text, kind);
    message.kind = bkind;
    if (messageQueue.indexOf(message) == -1)
      messageQueue.addElement(message);
  }

  /**
   * Called when the canvas is hidden. In the world, mapDirty makes run() keep stepping details
   * without painting, and the sound player stops if music (flag 5) is on.
   */
  public final void hideNotify()
  {
    if(gameState == 4 && stage == 2)
      mapDirty = true;
    if(soundPlayer != null && featureFlags != null && featureFlags[5])
      soundPlayer.stop();
  }

  /**
   * Creates the map listener, the local player record and the tap marker (focusDetail) that
   * handleMapTouch places.
   */
  private static void initGame()
  {
    mapListener = new Listener();
    Listener.init();
    playerData = new PlayerData(-1, 2);
    focusDetail = new DetailPanel();
    Guild.initMarker(focusDetail, -1, -2, 111);
    PlayerData.current.actionState = 6;
    GameEventHandler.resetSession();
  }

  /**
   * Draws a frame of panelBar pieces around a bar area barWidth = screenWidth / 5 wide, starting
   * 34 px right of x; on a 240-px screen that runs from x + 34 to x + 82. Each line row is one
   * band of the empty track. HP fills rows 1 to 4 and MP rows 7 to 10, with end caps drawn when
   * the value is above zero and when it is full.
   */
  private static void drawStatusBar(Graphics g, PlayerData playerData, int x, int y)
  {
    int barWidth = ChatController.screenWidth / 5;
    int sx = x + 34;
    int endtooth = sx + barWidth;
    ChatController.drawRegion(g, BaseMenu.panelBar, x, y, 0, 0, 34, 19, 0);
    ChatController.drawRegion(g, BaseMenu.panelBar, endtooth, y, 34, 0, 12, 15, 0);
    g.setColor(0);
    g.drawLine(sx, y, endtooth, y);
    g.drawLine(sx, y + 5, endtooth, y + 5);
    g.drawLine(sx, y + 6, endtooth, y + 6);
    g.drawLine(sx, y + 11, endtooth, y + 11);
    g.drawLine(sx, y + 12, endtooth, y + 12);
    g.drawLine(sx, y + 14, endtooth, y + 14);
    g.setColor(0x545454);
    g.drawLine(sx, y + 1, endtooth, y + 1);
    g.drawLine(sx, y + 4, endtooth, y + 4);
    g.drawLine(sx, y + 7, endtooth, y + 7);
    g.drawLine(sx, y + 10, endtooth, y + 10);
    g.setColor(0x838383);
    g.drawLine(sx, y + 2, endtooth, y + 2);
    g.drawLine(sx, y + 8, endtooth, y + 8);
    g.setColor(0x7f7f7f);
    g.drawLine(sx, y + 3, endtooth, y + 3);
    g.drawLine(sx, y + 9, endtooth, y + 9);
    g.setColor(0x829776);
    g.drawLine(sx, y + 13, endtooth, y + 13);

      if(playerData.hp > 0)
        ChatController.drawRegion(g, BaseMenu.panelBar, x + 29, y + 1, 36, 15, 5, 4, 0);
      if(playerData.hp == playerData.maxHp)
        ChatController.drawRegion(g, BaseMenu.panelBar, endtooth, y + 1, 36, 15, 5, 4, 2);
      if(playerData.mp > 0)
        ChatController.drawRegion(g, BaseMenu.panelBar, x + 29, y + 7, 41, 15, 5, 4, 0);
      if(playerData.mp == playerData.maxMp)
        ChatController.drawRegion(g, BaseMenu.panelBar, endtooth, y + 7, 41, 15, 5, 4, 2);
      // The bars scale to one fifth of the screen width; a zero maxHp or maxMp (stats not yet
      // received) leaves the bar empty. For example, hp 50 of 200 with barWidth = 48 gives 12 px.
      int hpWidth = playerData.maxHp == 0 ? 0 : (barWidth * playerData.hp) / playerData.maxHp;
      g.setColor(0x7b0800);
      g.drawLine(sx, y + 1, sx + hpWidth, y + 1);
      g.drawLine(sx, y + 4, sx + hpWidth, y + 4);

      g.setColor(0xf78938);
      g.drawLine(sx, y + 2, sx + hpWidth, y + 2);
      g.setColor(0xff000b);
      g.drawLine(sx, y + 3, sx + hpWidth, y + 3);
      int mpWidth = playerData.maxMp == 0 ? 0 : (barWidth * playerData.mp) / playerData.maxMp;
      g.setColor(0x3fa8);
      g.drawLine(sx, y + 7, sx + mpWidth, y + 7);
      g.drawLine(sx, y + 10, sx + mpWidth, y + 10);
      g.setColor(0x1dcbea);
      g.drawLine(sx, y + 8, sx + mpWidth, y + 8);
      g.setColor(0x6cff);
      g.drawLine(sx, y + 9, sx + mpWidth, y + 9);
      ChatController.drawNumber(g, playerData.hp, sx, y + 1, 0xffffff);
      ChatController.drawNumber(g, playerData.mp, sx, y + 8, 0xffffff);

  }

  /**
   * Draws one 8x8 icon for each set bit of mask above its low 3 bits, bit n taking column n of
   * iconsSheet, in rows of screenWidth / 5 / 8 icons. Mask 0x28 gives 0b101, so icons 0 and 2 fill
   * positions 0 and 1, and a 240-px screen fits 6 per row. At most 21 icons are drawn; a negative
   * mask stays negative under >>, so that limit is what ends the loop.
   */
  private static void drawBitmask(Graphics g, int x, int y, int mask)
  {
    int pos = 0;
    int count = 0;
    int col =  ChatController.screenWidth / 5 / 8;
    int i = mask >> 3;
    while(i != 0)
    {
      if(i % 2 != 0)
      {
        ChatController.drawTile(g, BaseMenu.iconsSheet, x + (pos % col) * 8, y + (pos / col) * 8, count * 8, 0, 8, 8);
        pos++;
      }
      i >>= 1;
      count++;
      if(pos > 20)
        break;
    }
  }

  /**
   * The own-player card (type 3) shows avatar, bars, mail and slot alerts, energy and status
   * icons. Taps on it open command 9 (mail), 163 (the first enabled of slotA, slotB, slotC) or 1
   * (the card). The selected target's card follows on the right. Taps count only on the base frame
   * (touch.id 0) and only on release, and each consumed tap resets touchEvent.
   */
  private void drawHud(Graphics g, TouchPanel touch)
  {
    if(PlayerData.current.type == 3)
    {
      g.drawImage(BaseMenu.tabIcons[MainCanvas.playerData.avatarIndex % 4], 2, 5, 0);
      drawStatusBar(g, MainCanvas.playerData, 0, 4);
      int x = 46 + ChatController.screenWidth / 5;
      ChatController.drawRegion(g, MainCanvas.letterImage, x, 4, 0, 0, 11, 7, 0);
      // frameCounter % 6 > 3 holds on 2 frames of every 6, so with mail waiting the second letter
      // icon blinks; with none it stays drawn.
      if(PlayerData.mailCount > 0 && MainCanvas.frameCounter % 6L > 3L || PlayerData.mailCount == 0)
        ChatController.drawRegion(g, MainCanvas.letterImage, x, 4, 11, 0, 11, 7, 0);
      ChatController.drawNumber(g, PlayerData.mailCount, x + 11, 6, 0xffffff);
      if(ChatController.slotEnabled[BaseMenu.slotA])
      {
        if(MainCanvas.frameCounter % 6L > 3L)
          EmoticonPicker.drawIcon(g, 69, x - 3, 9, null);
      } else
      if(ChatController.slotEnabled[BaseMenu.slotB])
      {
        if(MainCanvas.frameCounter % 6L > 3L)
          EmoticonPicker.drawIcon(g, 211, x, 12, null);
      } else
      if(ChatController.slotEnabled[BaseMenu.slotC] && MainCanvas.frameCounter % 6L > 3L)
        EmoticonPicker.drawIcon(g, 61, x - 3, 9, null);
      int y = 4 + BaseMenu.panelBar.getHeight();
      g.drawImage(BaseMenu.goldIcon, 2, y - 9, 0);
      ChatController.drawDigits(g, BaseMenu.digitFont, MainCanvas.playerData.energy, 2 + BaseMenu.goldIcon.getWidth(), y - 9, 5, 7, 1);
      drawBitmask(g, 33, 18, MainCanvas.playerData.bits);
      if(touch.id == 0)
        if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, x, 4, 11, 7))
        {
          if(touch.touchEvent == 2)
          {
            touch.touchEvent = 0;
            GameEventHandler.handleCommand(9, null);
          }
        } else
        if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, x, 12, 11, 9))
        {
          if(touch.touchEvent == 2)
          {
            touch.touchEvent = 0;
            if(ChatController.slotEnabled[BaseMenu.slotA])
            {
              BaseMenu.activeSlot = BaseMenu.slotA;
              GameEventHandler.handleCommand(163, null);
            } else
            if(ChatController.slotEnabled[BaseMenu.slotB])
            {
              BaseMenu.activeSlot = BaseMenu.slotB;
              GameEventHandler.handleCommand(163, null);
            } else
            if(ChatController.slotEnabled[BaseMenu.slotC])
            {
              BaseMenu.activeSlot = BaseMenu.slotC;
              GameEventHandler.handleCommand(163, null);
            }
          }
        } else
        if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, 0, 4, 46, 19) && touch.touchEvent == 2)
        {
          touch.touchEvent = 0;
          GameEventHandler.handleCommand(1, null);
        }
    }
    if(PlayerData.current.activeDetail != null && PlayerData.current.activeDetail.selected)
    {
      String title = PlayerData.current.activeDetail.title;
      int x = 46 + ChatController.screenWidth / 5 + 15;
      int y = 4 + BaseMenu.panelBar.getHeight();
      int command;
      Friend friend;
      // Targets other than types 0 and 3 get a name box on the right. Type 1 is drawn in red with
      // any text from '(' on removed, and only type 2 reacts to a tap, with command 24.
      if(PlayerData.current.activeDetail.type != 3 && PlayerData.current.activeDetail.type != 0)
      {
        int nameColor = 65280;
        if(PlayerData.current.activeDetail.type == 1)
        {
          int index;
          if((index = title.indexOf("(")) > -1)
            title = title.substring(0, index);
          nameColor = 0xff0000;
        }
        int width = ChatController.font.stringWidth(title);
        int boxX = ChatController.screenWidth - (width + 20);
        PanelRenderer.drawStrip(g, BaseMenu.uiImages[BaseMenu.themeIndex << 1], boxX, 4, width + 20, ChatController.boxHeight, 0, 1);
        ChatController.drawText(g, title, boxX + 10, 4 + (ChatController.boxHeight - ChatController.textHeight) / 2, 0, nameColor);
        if(touch.id != 0 || PlayerData.current.activeDetail.type != 2 || !ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, boxX, 4, 46, 19) || touch.touchEvent != 2)
          return;
        touch.touchEvent = 0;
        command = 24;
        friend = null;
      } else
      {
        // Player targets show a full card: type 3 means the local player, and others are looked up
        // by playerId. A tap builds a Friend from the target and sends command 38.
        PlayerData tempData = PlayerData.current.activeDetail.type == 3 ? MainCanvas.playerData : PlayerData.find(PlayerData.current.activeDetail.playerId);
        g.drawImage(BaseMenu.tabIcons[tempData.avatarIndex % 4], x + 2, 5, 0);
        g.drawImage(BaseMenu.goldIcon, x + 2, y - 9, 0);
        ChatController.drawDigits(g, BaseMenu.digitFont, tempData.energy, x + 2 + BaseMenu.goldIcon.getWidth(), y - 9, 5, 7, 1);
        drawStatusBar(g, tempData, x, 4);
        ChatController.drawText(g, tempData.name, x, y, 0, 0xffff00);
        drawBitmask(g, x + 33, 18, tempData.bits);
        if(touch.id != 0 || !ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, x, 4, 46, 19) || touch.touchEvent != 2)
          return;
        touch.touchEvent = 0;
        friend = new Friend(PlayerData.current.activeDetail.playerId);
        friend.name = tempData.name;
        command = 38;
      }
      GameEventHandler.handleCommand(command, friend);
    }
  }

  /**
   * Draws the world HUD over the map: a download bar along the top, the nearby-player list, the
   * chat panel, the on-screen keypad, the area name and position, and the skill bar with cooldown
   * arcs, then the tap marker and drawHud. Taps here change menuKey, pendingSoftKey or the active
   * target rather than acting directly.
   */
  private void drawMapView(Graphics g, TouchPanel touch)
  {
    g.setColor(0);
    g.drawRect(0, 0, ChatController.screenWidth, 3);
    g.setColor(0x838383);
    g.fillRect(1, 1, ChatController.screenWidth - 2, 2);
    // Bar width = (screenWidth - 1) * loaded / total. For 100000 of 400000 bytes on a 240-px
    // screen that is 239 * 100000 / 400000 = 59.
    if(PlayerData.totalBytes > 0)
    {
      int scaled;
      int divisor;
      if(PlayerData.loadedBytes < 200000)
      {
        scaled = (ChatController.screenWidth - 1) * PlayerData.loadedBytes;
        divisor = PlayerData.totalBytes;
      } else
      {
        // large values are scaled down first so the product stays in int range
        scaled = PlayerData.loadedBytes / 2000 * (ChatController.screenWidth - 1);
        divisor = PlayerData.totalBytes / 2000;
      }
      int barWidth = scaled / divisor;
      g.setColor(0xebfe00);
      g.drawLine(1, 1, barWidth, 1);
      g.setColor(0x419700);
      g.drawLine(1, 2, barWidth, 2);
    }
    g.setColor(0);
    for(int i = 1; i < 10; i++)
    {
      int cursorX = (i * ChatController.screenWidth) / 10;
      g.drawLine(cursorX, 1, cursorX, 3);
    }

    int row = 0;
    // The local player gets no row. Other players take rows 1, 2 and so on, each 20 + textHeight
    // tall, starting 32 px lower on screens at least 480 high and 16 px lower otherwise. Tapping a
    // row looks up a detail with that playerId and type 0 in Guild.detailList and makes it the
    // selected target.
    for(int i = 0; i < nearbyPlayers.size(); i++)
    {
      int drawIndex;
      PlayerData tempData = (PlayerData)nearbyPlayers.elementAt(i);
      if(tempData.playerId == playerData.playerId)
        drawIndex = 0;
      else
      {
        drawIndex = ++row;
        int rowY = 24 + (ChatController.screenHeight >= 480 ? 32 : 16) + 2 + (drawIndex - 1) * (20 + ChatController.textHeight);
        if(!menuOpen && touch.id == 0 && ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, 0, rowY, 59, 20 + ChatController.textHeight) && touch.touchEvent == 2)
        {
          touch.touchEvent = 0;
          DetailPanel detail = new DetailPanel();
          detail.playerId = tempData.playerId;
          detail.type = 0;
          int index;
          if((index = Guild.detailList.indexOf(detail)) > -1)
          {
            ChatController.lastDetail = PlayerData.current.activeDetail;
            if(ChatController.lastDetail != null)
              ChatController.lastDetail.selected = false;
            PlayerData.current.activeDetail = (DetailPanel)Guild.detailList.elementAt(index);
            PlayerData.current.activeDetail.selected = true;
          }
        }
        g.drawImage(BaseMenu.tabIcons[tempData.avatarIndex % 4], 0, rowY, 0);
        g.drawImage(BaseMenu.goldIcon, 27, rowY + 8, 0);
        ChatController.drawDigits(g, BaseMenu.digitFont, tempData.energy, 27 + BaseMenu.goldIcon.getWidth(), rowY + 8, 5, 7, 1);
        // The small gauges skip players whose max HP or MP is still 0, so no division by zero
        // occurs.
        if(tempData.maxHp > 0)
          ChatController.drawGauge(g, 27, rowY, (tempData.hp * 32) / tempData.maxHp, 32, 0);
        if(tempData.maxMp > 0)
          ChatController.drawGauge(g, 27, rowY + 3, (tempData.mp * 32) / tempData.maxMp, 32, 1);
        ChatController.drawText(g, tempData.name, 0, rowY + 16, 0, 0xff33ff);
      }
      if(i == 0)
        g.drawImage(BaseMenu.arrowImage, 1, 42 + (drawIndex - 1) * (20 + ChatController.textHeight), 0);
    }

    // The keypad takes 160 px on screens 480 high or more, 100 px below that, and nothing when
    // keypadMode is 0; the skill bar and chat sit above it.
    if(keypadMode > 0)
    {
      panelHeight = 160;
      if(ChatController.screenHeight < 480)
        panelHeight = 100;
    } else
    {
      panelHeight = 0;
    }
    // Centres columnCount slots of 22 px plus a 15-px end piece; columnCount 9 on a 240-px screen
    // gives (240 - 15 - 198) / 2 = 13.
    int barX = (ChatController.screenWidth - 15 - ChatController.columnCount * 22) / 2;
    int barY = ChatController.screenHeight - 22 - panelHeight;
    drawChatPanel(g, ChatController.screenBox, panelHeight);
    if(pointerDown)
      g.drawImage(BaseMenu.cursorImage, 0, 25, 0);
    drawKeypad(g, touch, panelHeight);
    if(mapListener != null && PlayerData.current.activeDetail == null)
    {
      if(featureFlags[3])
        mapListener.renderDetails(g);
      ChatController.drawText(g, (new StringBuffer()).append(mapListener.areaName).append("(").append(PlayerData.current.tileX).append(",").append(PlayerData.current.tileY).append(
                     ")").toString(), ChatController.screenWidth, 12, 24, 0xffffff);
    }
    g.drawImage(BaseMenu.slotImages[0], barX - 10, barY, 0);
    g.drawImage(BaseMenu.slotImages[2], barX + 22 * ChatController.columnCount, barY, 0);
    // With a pending task, the task button and an NPC image above it show only on 2 of every 6
    // frames; without one, the button stays.
    if(BaseMenu.pendingTask == null || frameCounter % 6L > 3L)
      g.drawImage(BaseMenu.slotImages[3], ChatController.screenWidth - 15, barY - 2, 0);
    if(BaseMenu.pendingTask != null && frameCounter % 6L > 3L)
      g.drawImage(TaskIcons.npcImages[0], ChatController.screenWidth - 10, barY - 2 - 20, 0);
    // A release on the end piece acts as key '0' (48), and on the right-hand button as -7.
    if(touch.id == 0)
    {
      if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, barX + 22 * ChatController.columnCount, barY - 10, 9, 32))
      {
        if(touch.touchEvent == 2)
        {
          touch.touchEvent = 0;
          menuKey = 48;
        }
      } else
      if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, ChatController.screenWidth - 15, barY - 10, 15, 32) && touch.touchEvent == 2)
      {
        touch.touchEvent = 0;
        menuKey = -7;
      }
    }
    if(PlayerData.bubbleCount > 0)
    {
      int x = (ChatController.screenWidth - 50) / 2;
      int y = barY - 10;
      for(int i = 0; i < PlayerData.bubbleCount; i++)
      {
        g.setColor(BaseMenu.colors[BaseMenu.themeIndex][1]);
        g.drawRect(x + 10 * i, y, 10, 10);
        g.setColor(0);
        g.drawRect(x + 10 * i + 1, y + 1, 8, 8);
        g.setColor(0xe9ff00);
        g.fillRect(x + 10 * i + 2, y + 2, 7, 7);
        g.setColor(0);
        g.drawRect(x + 10 * i + 3, y + 3, 4, 4);
      }

    }
    // visibleRange returns the first and end slot indexes to show out of 9, kept around
    // lastSlotIndex for columnCount columns.
    int arr[] = ChatController.visibleRange(lastSlotIndex, 9, ChatController.columnCount);
    for(int i = arr[0]; i < arr[1]; i++)
    {
      int x = barX + (i - arr[0]) * 22;
      int y = barY;
      g.drawImage(BaseMenu.slotImages[1], x, y, 0);
      int slotIcon;
      if((slotIcon = BaseMenu.slotIcons[BaseMenu.slotPage][i]) >= 0)
      {
        EmoticonPicker.drawIcon(g, slotIcon, x + 3, y + 5, null);
        if(GameData.currentMenu.id == 0 && ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, x, y - 10, 22, 32))
        {
          int slotFunction = BaseMenu.slotItems[BaseMenu.slotPage][i];
          // A press shows the slot's name (the text after '>') in a strip above it, shifted left
          // to stay on screen. Functions 179 to 182 become held movement keys -1, -2, -3 and -4,
          // the codes the keypad arrows send for up, down, left and right. A release clears the
          // held key and, for other functions, sends the pressed slot's digit key: lastSlotIndex 2
          // gives menuKey 51, '3'.
          if(touch.touchEvent == 1)
          {
            lastSlotIndex = i;
            String text;
            if(!(text = BaseMenu.slotNames[BaseMenu.slotPage][i]).equals(""))
            {
              String name = text.substring(text.indexOf(">") + 1, text.length());
              int width = ChatController.font.stringWidth(name) + 20;
              int height = ChatController.boxHeight;
              int px = x;
              if(x + width > ChatController.screenWidth)
                px = ChatController.screenWidth - width - 4;
              int py = y - height;
              PanelRenderer.drawStrip(g, BaseMenu.uiImages[(BaseMenu.themeIndex << 1) + 1], px, py, width, height, 1, 1);
              ChatController.drawText(g, name, px + 10, py + ((height - ChatController.textHeight) / 2), 0, 0xffffff);
              if(slotFunction == 179)
              {
                PlayerData.pendingSoftKey = -1;
              } else
              if(slotFunction == 180)
              {
                PlayerData.pendingSoftKey = -2;
              } else
              if(slotFunction == 182)
              {
                PlayerData.pendingSoftKey = -4;
              } else
              if(slotFunction == 181)
                PlayerData.pendingSoftKey = -3;
            }
          } else
          if(touch.touchEvent == 2)
          {
            PlayerData.pendingSoftKey = 0;
            touch.touchEvent = 0;
            if(slotFunction != 179 && slotFunction != 180 && slotFunction != 181 && slotFunction != 182)
              menuKey = 49 + lastSlotIndex;
          }
        }
        // Cooldown arcs: item 214 uses limitB, 215 uses limitC, and items 1000 to 1099 use the
        // pair of skill item % 1000. Skills whose flag 2 to 6 is not unlocked get the bag image. A
        // skill with no pair skips the rest of the slot, including its number below, and flag-0
        // skills also show the global cooldown in a second colour without a number.
        if(BaseMenu.slotItems[BaseMenu.slotPage][i] == 214)
          drawCooldown(g, barX, barY, i - arr[0], 22, 677887, limitB, true);
        else
        if(BaseMenu.slotItems[BaseMenu.slotPage][i] == 215)
          drawCooldown(g, barX, barY, i - arr[0], 22, 677887, limitC, true);
        else
        if(BaseMenu.slotItems[BaseMenu.slotPage][i] >= 1000 && BaseMenu.slotItems[BaseMenu.slotPage][i] < 1100)
        {
          int j = BaseMenu.slotItems[BaseMenu.slotPage][i] % 1000;
          if(Resources.skillFlags[j] == 2 && !PlayerData.unlockA || Resources.skillFlags[j] == 3 && !PlayerData.unlockB || Resources.skillFlags[j] == 4 && !PlayerData.unlockC ||
            Resources.skillFlags[j] == 5 && !PlayerData.unlockD || Resources.skillFlags[j] == 6 && !PlayerData.unlockE)
            g.drawImage(BaseMenu.bagImage, x + 3, y + 5, 0);
          Object skillEntry[];
          if((skillEntry = (Object[])Resources.skillData[j])[1] == null)
            continue;
          int cooldown[] = (int[])skillEntry[1];
          drawCooldown(g, barX, barY, i - arr[0], 22, 677887, cooldown, true);
          if(Resources.skillFlags[j] == 0)
            drawCooldown(g, barX, barY, i - arr[0], 22, 11272445, Resources.globalCooldown, false);
        }
      }
      ChatController.drawNumber(g, i + 1, barX + (i - arr[0]) * 22 + 4, barY + 7, 0xffffff);
    }

    Guild.drawAnimated(g, focusDetail, focusDetail.posX - ChatController.scrollX, focusDetail.posY - ChatController.scrollY, 0, 0, focusDetail.frames, (byte)2, false);
    drawHud(g, touch);
  }

  /**
   * Draws a pie over slot i while the pair's first value is below the second. The pie starts at 12
   * o'clock (MIDP angles run counter-clockwise from 3 o'clock), spans 360 * range[0] / range[1]
   * degrees and is clipped to the 17x17 icon. {1500, 6000} gives 90 degrees with the number 1
   * (1500 / 1000); a pair with equal values, as limitA to limitC start, draws nothing.
   */
  private static void drawCooldown(Graphics g, int x, int y, int i, int slotWidth, int color, int range[], boolean showNumber)
  {
    if(range[1] > range[0] && range[1] > 0)
    {
      int angle;
      if((angle = (360 * range[0]) / range[1]) > 0 && angle < 360)
      {
        g.setColor(color);
        g.setClip(x + i * slotWidth + 2, y + 4, 17, 17);
        g.fillArc((x + i * slotWidth + 2 + 8) - 12, (y + 4 + 8) - 12, 24, 24, 90, angle);
        g.setClip(0, 0, ChatController.screenWidth, ChatController.screenHeight);
        if(showNumber)
          ChatController.drawNumber(g, range[0] / 1000, x + i * slotWidth + 4, y + 4 + 6 + 2, 0xff0000);
      }
    }
  }

  /**
   * Draws the touch keypad under the world view. Mode 1 has an L button, a 3x4 grid of 1 to 9, *,
   * 0 and #, and an R button; mode 2 has a 5x4 grid with the digits around a cross of arrows and
   * OK. Presses highlight the cell and turn movement slots into held keys, and releases set
   * menuKey so the tick handles them like key presses.
   */
  private void drawKeypad(Graphics g, TouchPanel touch, int height)
  {
    if(keypadMode == 0)
      return;
    int top = ChatController.screenHeight - height;
    int left = ChatController.screenWidth / 5;
    int sepV = height / 4;
    String text = "";

    drawBackdrop(g, 0, top, ChatController.screenWidth, height, true);
    g.setColor(0xffffff);
    if(keypadMode == 1)
    {
      if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, 0, top, left, height))
      {
        if(touch.touchEvent == 2)
        {
          touch.touchEvent = 0;
          menuKey = -6;
        } else
        if(touch.touchEvent == 1)
        {
          g.setColor(0xff0000);
          g.fillRoundRect(1, top, left, height - 2, 6, 6);
        }
      }
      g.setColor(0xffffff);
      g.drawRoundRect(1, top, left, height - 2, 6, 6);
      g.drawString("L", 0 + left / 2, top + height / 2 - ChatController.textHeight / 2, 17);
      // In mode 1 the grid fills the space the two side buttons leave, split in three, and basex
      // centres the rounding remainder. On a 240-px screen, left is 48, seperator is (240 - 100) /
      // 3 = 46 and basex is 48 + 2 + 1 = 51, so the R button starts at 51 + 1 + 138 = 190.
      int seperator = (ChatController.screenWidth - (left + 2) * 2) / 3;
      int basex = 0 + left + 2 + (ChatController.screenWidth - (left + 2) * 2 - seperator * 3) / 2;
      for(int r = 0; r < 4; r++)
      {
        for(int c = 0; c < 3; c++)
        {
          if(r < 3)
          {
            text = (new StringBuffer()).append("").append(r * 3 + c + 1).toString();
          } else
          if(r == 3)
            if(c == 0)
              text = "*";
            else
            if(c == 1)
              text = "0";
            else
            if(c == 2)
              text = "#";
          if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, basex + c * seperator, top + r * sepV, seperator, sepV))
          {
            if(r < 3)
            {
              // Digit cells map to slots 0 to 8 of the current page, so cell r*3 + c works like
              // digit key '1' + r*3 + c.
              int index = BaseMenu.slotItems[BaseMenu.slotPage][r * 3 + c];
              if(touch.touchEvent == 1)
              {
                if(index == 179)
                  PlayerData.pendingSoftKey = -1;
                else
                if(index == 180)
                  PlayerData.pendingSoftKey = -2;
                else
                if(index == 181)
                  PlayerData.pendingSoftKey = -3;
                else
                if(index == 182)
                  PlayerData.pendingSoftKey = -4;
                g.setColor(0xff0000);
                g.fillRoundRect(basex + 1 + c * seperator, top + r * sepV, seperator - 2, sepV - 2, 6, 6);
              } else
              if(touch.touchEvent == 2)
              {
                PlayerData.pendingSoftKey = 0;
                touch.touchEvent = 0;
                if(index != 179 && index != 180 && index != 181 && index != 182)
                  menuKey = 49 + r * 3 + c;
              }
            } else
            if(r == 3)
              if(touch.touchEvent == 2)
              {
                touch.touchEvent = 0;
                if(c == 0)
                  menuKey = 42;
                else
                if(c == 1)
                  menuKey = 48;
                else
                if(c == 2)
                  menuKey = 35;
              } else
              if(touch.touchEvent == 1)
              {
                g.setColor(0xff0000);
                g.fillRoundRect(basex + 1 + c * seperator, top + r * sepV, seperator - 2, sepV - 2, 6, 6);
              }
          }
          g.setColor(0xffffff);
          g.drawRoundRect(basex + 1 + c * seperator, top + r * sepV, seperator - 2, sepV - 2, 6, 6);
          g.drawString(text, basex + c * seperator + seperator / 2, top + r * sepV + sepV / 2 - ChatController.textHeight / 2, 17);
        }

      }
      int lidx = basex + 1 + 3 * seperator;
      if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, lidx, top, ChatController.screenWidth - lidx, height))
      {
        if(touch.touchEvent == 2)
        {
          touch.touchEvent = 0;
          menuKey = -7;
        } else
        if(touch.touchEvent == 1)
        {
          g.setColor(0xff0000);
          g.fillRoundRect(lidx, top, (ChatController.screenWidth - lidx) - 2, height - 2, 6, 6);
        }
      }
      g.setColor(0xffffff);
      g.drawRoundRect(lidx, top, (ChatController.screenWidth - lidx) - 2, height - 2, 6, 6);
      g.drawString("R", lidx + (ChatController.screenWidth - lidx) / 2, top + height / 2 - ChatController.textHeight / 2, 17);
      return;
    }
    if(keypadMode == 2)
    {
      // arrow triangle half-sizes, clamped to fit inside a cell
      int sepH = left / 5;
      int sepA = sepV / 4;
      if(sepH * 2 >= sepV - 2)
        sepH = (sepV - 2) / 2;
      if(sepA * 2 >= left - 2)
        sepA = (left - 2) / 2;
      // Mode 2 labels by row: L * blank # R, then 1 2 up 3 4, then 5 left OK right 6, then 7 8
      // down 9 0. The arrows are the unlabelled cells, picked out by basekey = r * 5 + c: 7 is up,
      // 11 left, 13 right and 17 down.
      for(int r = 0; r < 4; r++)
      {
        for(int c = 0; c < 5; c++)
        {
          int curx = 0 + c * left + left / 2;
          int cury = top + r * sepV + sepV / 2;
          if(r == 0)
          {
            text = c != 0 ? c != 2 ? c != 4 ? c != 1 ? c != 3 ? "" : "#" : "*" : "R" : "" : "L";
          } else
          if(r == 1)
          {
            text = c != 0 ? c != 1 ? c != 3 ? c != 4 ? "" : "4" : "3" : "2" : "1";
          } else
          if(r == 2)
            text = c != 0 ? c != 2 ? c != 4 ? "" : "6" : "OK" : "5";
          else
          if(r == 3)
            text = c != 0 ? c != 1 ? c != 4 ? c != 3 ? "" : "9" : "0" : "8" : "7";
          if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, 0 + c * left, top + r * sepV, left, sepV))
          {
            // Numbered cells follow the mode-1 rules, with 0 acting as key 48.
            if(text != "" && ChatController.isNumeric(text))
            {
              int catg;
              if((catg = Integer.parseInt(text)) > 0)
              {
                int slotItem = BaseMenu.slotItems[BaseMenu.slotPage][catg - 1];
                if(touch.touchEvent == 1)
                {
                  if(slotItem == 179)
                    PlayerData.pendingSoftKey = -1;
                  else
                  if(slotItem == 180)
                    PlayerData.pendingSoftKey = -2;
                  else
                  if(slotItem == 181)
                    PlayerData.pendingSoftKey = -3;
                  else
                  if(slotItem == 182)
                    PlayerData.pendingSoftKey = -4;
                  g.setColor(0xff0000);
                  g.fillRoundRect(1 + c * left, top + r * sepV, left - 2, sepV - 2, 6, 6);
                } else
                if(touch.touchEvent == 2)
                {
                  PlayerData.pendingSoftKey = 0;
                  touch.touchEvent = 0;
                  if(slotItem != 179 && slotItem != 180 && slotItem != 181 && slotItem != 182)
                    menuKey = 49 + (catg - 1);
                }
              } else
              if(catg == 0)
                if(touch.touchEvent == 2)
                {
                  touch.touchEvent = 0;
                  menuKey = 48;
                } else
                if(touch.touchEvent == 1)
                {
                  g.setColor(0xff0000);
                  g.fillRoundRect(1 + c * left, top + r * sepV, left - 2, sepV - 2, 6, 6);
                }
            } else
            {
              int basekey = r * 5 + c;
              if(touch.touchEvent == 1)
              {
                // An arrow press sets menuKey to -1, -3, -4 or -2 and also passes it through
                // keyPressed. With no dialog open, on the base screen with no waiting message,
                // that makes it the held movement key, and the release below calls keyReleased to
                // drop it.
                if(basekey == 7)
                  MainCanvas.menuKey = -1;
                else
                if(basekey == 11)
                  MainCanvas.menuKey = -3;
                else
                if(basekey == 13)
                  MainCanvas.menuKey = -4;
                else
                if(basekey == 17)
                  MainCanvas.menuKey = -2;
                if(MainCanvas.menuKey != 0)
                  keyPressed(MainCanvas.menuKey);
                g.setColor(0xff0000);
                g.fillRoundRect(1 + c * left, top + r * sepV, left - 2, sepV - 2, 6, 6);
              } else
              if(touch.touchEvent == 2)
              {
                touch.touchEvent = 0;
                if(text.equals("OK"))
                  MainCanvas.menuKey = -5;
                else
                if(text.equals("L"))
                  MainCanvas.menuKey = -6;
                else
                if(text.equals("R"))
                  MainCanvas.menuKey = -7;
                else
                if(text.equals("*"))
                  MainCanvas.menuKey = 42;
                else
                if(text.equals("#"))
                  MainCanvas.menuKey = 35;
                if(basekey == 7 || basekey == 11 || basekey == 13 || basekey == 17)
                  keyReleased(MainCanvas.menuKey);
              }
            }
          }
          g.setColor(0xffffff);
          g.drawRoundRect(1 + c * left, top + r * sepV, left - 2, sepV - 2, 6, 6);
          if(r == 1)
          {
            if(c == 2)
              g.fillTriangle(curx - sepH, cury + sepA, curx, cury - sepA, curx + sepH, cury + sepA);
          } else
          if(r == 2)
          {
            if(c == 1)
              g.fillTriangle(curx - sepA, cury, curx + sepA, cury - sepH, curx + sepA, cury + sepH);
            else
            if(c == 3)
              g.fillTriangle(curx - sepA, cury - sepH, curx + sepA, cury, curx - sepA, cury + sepH);
          } else
          if(r == 3 && c == 2)
          {
            g.fillTriangle(curx - sepH, cury - sepA, curx, cury + sepA, curx + sepH, cury - sepA);
          }
          if(!text.equals(""))
            g.drawString(text, curx, cury - ChatController.textHeight / 2, 17);
        }

      }

    }
  }

  /**
   * Clips to the rectangle, then fills it with the theme's third colour or tiles the background
   * image over it, with partial tiles at the right and bottom edges; height 100 with 32-px tiles
   * needs 4 rows. With resetClip false, the clip stays on the rectangle for the caller to draw
   * into.
   */
  private static void drawBackdrop(Graphics g, int x, int y, int width, int height, boolean resetClip)
  {
    g.setClip(x, y, width, height);

    if (background == null)
    {
        g.setColor(BaseMenu.colors[BaseMenu.themeIndex][2]);
        g.fillRect(x, y, width, height);
    }
    else
    {
        int tileW = background.getWidth();
        int tileH = background.getHeight();
        int rows = height / tileH + (height % tileH == 0 ? 0 : 1);
        int cols = width / tileW + (width % tileW ==  0 ? 0 : 1);

        for(int row = 0; row < rows; row++)
            for(int col = 0; col < cols; col++)
                g.drawImage(background, x + col * tileW, y + row * tileH, 0);
    }
    if(resetClip)
        g.setClip(0, 0, ChatController.screenWidth, ChatController.screenHeight);
  }

  /**
   * Shows recent chat above the skill bar and keypad while fadeHint is set, shrunk to its line
   * count when there are fewer lines than visibleRows. While the lines fit, animFrames counts up
   * on each call; at 50 the panel is cleared and fadeHint turned off, so a short exchange
   * disappears after 50 paints. Longer content does not count and stays.
   */
  private static void drawChatPanel(Graphics g, ChatPanel chatpanel, int bottomOffset)
  {
    if(BaseMenu.visibleRows <= 0 || chatpanel.lines.isEmpty() || !ChatController.fadeHint)
      return;
    int height = chatpanel.height;
    if(chatpanel.lines.size() < BaseMenu.visibleRows)
      height = chatpanel.lines.size() * ChatPanel.lineHeight;
    if(chatpanel.lines.size() <= BaseMenu.visibleRows && chatpanel.animFrames < 50)
      chatpanel.animFrames++;
    chatpanel.y = (ChatController.screenHeight - 22 - height) - bottomOffset;
    drawBackdrop(g, chatpanel.x, chatpanel.y, chatpanel.width, height, false);
    chatpanel.draw(g, false);
    g.setClip(0, 0, ChatController.screenWidth, ChatController.screenHeight);
    if(chatpanel.animFrames >= 50)
    {
      chatpanel.clickIndex = 0;
      chatpanel.clear();
      ChatController.fadeHint = false;
      chatpanel.animFrames = 0;
      chatpanel.hold = 0;
    }
  }

  /**
   * Draws and steps the world. With fullRedraw it renders tiles, markers, objects, details and the
   * HUD and reacts to map taps; without it, drawing is skipped and only detail state advances.
   * Either way the player's path, movement, camera, cancellation by movement keys, party following
   * and map.step() run, so each call advances the world by one step.
   */
  public final void drawWorld(Graphics g, TouchPanel touch, Listener map, boolean fullRedraw)
  {
    mapDirty = false;
    g.setClip(0, 0, ChatController.screenWidth, ChatController.screenHeight);
    // A camera move since the last call forces map.updateView below.
    if(ChatController.lastScrollX != ChatController.scrollX || ChatController.lastScrollY != ChatController.scrollY)
    {
      mapRedraw = true;
      ChatController.lastScrollX = ChatController.scrollX;
      ChatController.lastScrollY = ChatController.scrollY;
    }
    String text = "";
    int tempX = 0;
    int tempY = 0;
    if(fullRedraw)
    {
      Listener.renderTiles(bufferGraphics, map, ChatController.scrollX, ChatController.scrollY);
      Listener.blitBuffer(g, mapBuffer, 0, 0, ChatController.scrollX, ChatController.scrollY);
      // Markers are drawn for regions holding details (count above 0) when their 36x24 box
      // overlaps the screen. The label of the last such marker is kept and drawn later, above the
      // sprites.
      for(int i = 0; i < map.detailIds.length; i++)
        if(map.detailCounts[i] > 0)
        {
          int coords[] = map.regionCoords(map.detailIds[i]);
          int markX = 0 + coords[0] - ChatController.scrollX;
          int markY = 50 + coords[1] + 8 - ChatController.scrollY;
          if(ChatController.hitTest(markX - 18, markY - 12, 36, 24, 0, 0, ChatController.screenWidth, ChatController.screenHeight))
          {
            DrawHelper.draw(g, 4, Resources.markerIcons[0], -1, -1, Resources.markerIcons, null, markX, markY, 0, 0, true, (byte)1);
            text = map.detailLabels[i];
            tempX = markX;
            tempY = markY;
          }
        }

    } else
    {
      Listener.hoverX = -1;
      Listener.hoverY = -1;
    }
    if(mapRedraw)
      map.updateView(ChatController.scrollX, ChatController.scrollY, ChatController.screenWidth, ChatController.screenHeight);
    if(fullRedraw)
    {
      drawSprites(g, ChatController.scrollX, ChatController.scrollY, map);
      drawDetails(g, touch, map);
      if(!text.equals(""))
        ChatController.drawText(g, text, tempX, tempY - 30, 33, 0xffff00);
      drawMapView(g, touch);
    } else
    {
      for(int i = 0; i < map.detailList.size(); i++)
      {
        MapData mapData = (MapData)map.detailList.elementAt(i);
        if(!mapData.hidden && (mapData.detail.statusFlags & 4) == 4)
          mapData.hidden = true;
        Guild.clearDetailState(mapData.detail);
        if(!mapData.hidden)
        {
          Guild.refreshDetail(mapData.detail, map);
        }
      }
    }
    // The hint gauge grows with the global frame counter, 60 * frameCounter / 40 px (30 px at
    // frame 20), and is switched off from frame 40 on.
    if(ChatController.showHint)
    {
      ChatController.drawGauge(g, 0 + PlayerData.current.posX - ChatController.scrollX - 30, 50 + PlayerData.current.posY - ChatController.scrollY, (int)frameCounter * 60 / 40, 60, 2);
      if(frameCounter >= 40L)
        ChatController.showHint = false;
    }
    if(touch.touchEvent == 2)
    {
      int dx = 50;
      int dy = 32;
      if(ChatController.screenHeight < 480)
      {
        dx = 40;
        dy = 16;
      }
      // A release on the top-left box (50x32, or 40x16 below 480 px height) advances keypadMode
      // through wrapIndex with 3, cycling the keypad through modes 0, 1 and 2.
      if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, 0, 25, dx, dy))
      {
        keypadMode++;
        keypadMode = ChatController.wrapIndex(keypadMode, 3);
        touch.touchEvent = 0;
      }
    }
    mapRedraw = false;
    if(fullRedraw)
      handleMapTouch(touch, PlayerData.current, map);
    if(!PlayerData.current.path.isEmpty())
    {
      Guild.refreshDetail(PlayerData.current, map);
      mapRedraw = true;
    }
    // Movement input applies only on the base frame, with no animation frames pending, and when
    // the player is in combat or not locked.
    if(GameData.currentMenu.id == 0 && PlayerData.current.frames.isEmpty() && (PlayerData.current.inCombat || !PlayerData.current.isLocked))
      Guild.handleMove(PlayerData.pendingSoftKey, PlayerData.current, map);
    ChatController.centerOn(PlayerData.current.posX, PlayerData.current.posY, map);
    // Holding a movement key cancels automation the same way a map tap does in handleMapTouch. An
    // empty type-2 target is dropped, pending actions and the path are cleared, a lock is released
    // with code 23, and auto-fight stops.
    if(PlayerData.pendingSoftKey == -1 || PlayerData.pendingSoftKey == -2 || PlayerData.pendingSoftKey == -3 || PlayerData.pendingSoftKey == -4)
    {
      if(PlayerData.current.activeDetail != null && PlayerData.current.activeDetail.type == 2 && PlayerData.current.activeDetail.count == 0)
      {
        PlayerData.current.activeDetail.selected = false;
        PlayerData.current.activeDetail = null;
      }
      BaseMenu.slotEnabledFlag = false;
      BaseMenu.pendingList.removeAllElements();
      PlayerData.current.path.removeAllElements();
      Listener.slotStates[0] = 0;
      if(PlayerData.current.isLocked)
      {
        PlayerData.current.isLocked = false;
        queueMessage(null, 23);
      }
      Guild.autoFighting = false;
    }
    // Followers walk to entries of the stored leader trail: entry 2 for the first follower that
    // moves, then every second entry, or entry 4 and every fourth while the player fights without
    // autoMove. Three followers use entries 2, 4, 6 or 4, 8, 12. Only locked followers not in
    // combat move and advance the index, and other players also need a detail with their playerId
    // in the player cache and Guild.detailList. An entry still at -1 sends the follower to the
    // leader's current position.
    if(followTarget != null)
    {
      // keep a short trail of leader positions for the party members to follow
      if(historyX[0] != followTarget.posX || historyY[0] != followTarget.posY)
      {
        for(int i = historyX.length - 1; i >= 1; i--)
        {
          historyX[i] = historyX[i - 1];
          historyY[i] = historyY[i - 1];
        }

        historyX[0] = followTarget.posX;
        historyY[0] = followTarget.posY;
      }
      int objIdx = 2;
      if(PlayerData.current.inCombat && !PlayerData.current.autoMove)
        objIdx = 4;
      int currentX = followTarget.posX;
      int currentY = followTarget.posY;
      for(int j = 0; j < nearbyPlayers.size(); j++)
      {
        PlayerData player = (PlayerData)nearbyPlayers.elementAt(j);
        int playerId = player.playerId;
        Object cached = Guild.playerCache.get(new Integer(playerId));
        DetailPanel detail = new DetailPanel();
        detail.playerId = player.playerId;
        DetailPanel follower;
        if(playerId != playerData.playerId && playerId != -1)
        {
          if(cached == null || !Guild.detailList.contains(detail))
            continue;
          follower = (DetailPanel)cached;
        } else
        {
          follower = PlayerData.current;
        }
        if(!follower.inCombat && follower.isLocked)
        {
          if(historyX[objIdx] != -1 && historyY[objIdx] != -1)
            Guild.moveTo(follower, historyX[objIdx], historyY[objIdx], map);
          else
            Guild.moveTo(follower, currentX, currentY, map);
          if(PlayerData.current.inCombat && !PlayerData.current.autoMove)
            objIdx += 4;
          else
            objIdx += 2;
          if(playerId == playerData.playerId || playerId == -1)
          {
            Guild.lastX = PlayerData.current.posX;
            Guild.lastY = PlayerData.current.posY;
          }
        }
      }

    }
    map.step();
    if(fullRedraw)
    {
      // The overlay switches by animTimer, which run() raises once per tick of at least 100 ms.
      // Within each three blocks of 3000 ticks, block 2 draws the overlay, block 0 the alternate
      // form, and block 1 nothing, and only while flag 4 is on.
      if(animTimer / 3000L % 3L == 2L && featureFlags[4])
        overlay.draw(g);
      if(animTimer / 3000L % 3L == 0L && featureFlags[4])
        overlay.drawAlt(g);
    }
  }

  /**
   * Draws one visible detail at its screen position (world x, world y + 50, minus scroll) and
   * handles taps that select it. Drawing errors are printed and selection still runs, but monsters
   * whose map entry is hidden cannot be selected.
   */
  private static void drawDetailEntry(Graphics g, TouchPanel touch, int index)
  {
    DetailPanel detail = (DetailPanel)Guild.visibleDetails.elementAt(index);
    try
    {
      Guild.drawDetail(g, detail, 0 + detail.posX - ChatController.scrollX, 50 + detail.posY - ChatController.scrollY, 0, 0, true, detail.mirrored);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    if(detail.type == 1 && Listener.findMonster(detail.playerId).hidden)
      return;
    // Selection needs a press inside the world area and within a 20x40 box above the detail's
    // feet (or a release on another detail: a tap shorter than a frame leaves only its release).
    // Tapping the current target again sends select (-5).
    if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, 0, 24, ChatController.screenWidth, ChatController.screenHeight - 48 - panelHeight) && !menuOpen && touch.id == 0 &&
      ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, 0 + detail.posX - 10 - ChatController.scrollX, 50 + detail.posY - 40 - ChatController.scrollY, 20, 40))
      if(touch.touchEvent == 1 || touch.touchEvent == 2 && detail != PlayerData.current.activeDetail)
      {
        touch.touchEvent = 0;
        ChatController.lastDetail = PlayerData.current.activeDetail;
        PlayerData.current.activeDetail = detail;
        PlayerData.current.activeDetail.selected = true;
        Guild.visibleDetails.indexOf(detail);
        if(ChatController.lastDetail != null && ChatController.lastDetail != PlayerData.current.activeDetail)
          ChatController.lastDetail.selected = false;
        Guild.faceTarget(PlayerData.current);
        if(ChatController.lastDetail != null && ChatController.lastDetail == PlayerData.current.activeDetail)
          menuKey = -5;
      } else
      if(GameData.currentMenu.touchEvent == 2)
        touch.touchEvent = 0;
  }

  /**
   * For each visible detail, walks the regions in order and records the last one whose check
   * returns true in its first value, stopping at the first region whose second value is false; -1
   * means none. Results {true, true} for region 0 and {true, false} for region 1 give slot 1
   * without checking region 2.
   */
  private static byte[] buildSlotIndex(int indices[], Listener map)
  {
    byte result[] = new byte[indices.length];
    for(int i = 0; i < indices.length; i++)
    {
      int slot = -1;
      for(int j = 0; j < map.regions.size(); j++)
      {
        int region[] = (int[])map.regions.elementAt(j);
        boolean results[];
        if((results = map.checkDetail((DetailPanel)Guild.visibleDetails.elementAt(indices[i]), region))[0])
          slot = j;
        if(!results[1])
          break;
      }

      result[i] = (byte)slot;
    }

    return result;
  }

  /**
   * Sets depth order. Details in no region are drawn first, then each region followed by the
   * details assigned to it, so a detail covers its own region and is covered by later ones.
   */
  private void drawDetails(Graphics g, TouchPanel touch, Listener map)
  {
    int indices[] = Guild.collectDetails(PlayerData.current, map, map.detailSlots, map.detailList);
    byte slots[] = buildSlotIndex(indices, map);
    for(int i = 0; i < indices.length; i++)
      if(slots[i] == -1)
        drawDetailEntry(g, touch, indices[i]);

    for(int j = 0; j < map.regions.size(); j++)
    {
      map.drawRegion(g, (int[])map.regions.elementAt(j));
      for(int i = 0; i < indices.length; i++)
        if(slots[i] == j)
          drawDetailEntry(g, touch, indices[i]);

    }

  }

  /**
   * Status bits are tested in the order 0x400, 0x200, 4, and the first set bit wins. An empty
   * string means none is set, and then map taps may move the player.
   */
  public static String getTipText()
  {
    if((PlayerData.current.statusFlags & 0x400) == 1024)
      return "B\u1ea1n b\u1ecb tr\u00fang chi\u00eau kh\u00f3a ch\u00e2n\uff01";
    if((PlayerData.current.statusFlags & 0x200) == 512)
      return "\u00c1i ch\u00e0! G\u1eb7p m\u1eb9 cao th\u1ee7 r\u1ed3i\uff01";
    if((PlayerData.current.statusFlags & 4) == 4)
      return "T\u1ea1m bi\u1ec7t ch\u00fa m\u00e0y nh\u00e9, \u0111\u1ee9ng \u0111\u00f3 \u0111\u1ee3i anh!!!";
    else
      return "";
  }

  /**
   * Turns a tap on the world into a walk. Taps are discarded while a dialog is open, off the base
   * frame or while a movement key is held. Taps over the nearby-player list, already handled by
   * drawMapView earlier in drawWorld, are also discarded.
   */
  private static void handleMapTouch(TouchPanel touch, DetailPanel ownerDetail, Listener listener)
  {
    if(menuOpen || GameData.currentMenu.id != 0 || PlayerData.pendingSoftKey != 0)
    {
      touch.touchEvent = 0;
      return;
    }
    if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, 0, 24, 60, nearbyPlayers.size() * (20 + ChatController.textHeight)))
    {
      touch.touchEvent = 0;
      return;
    }
    if(touch.touchEvent == 2)
    {
      // Only releases inside the world area count: below the 24-px top strip and above the bottom
      // 58 px plus the keypad.
      if(ChatController.hitTest(touch.touchX, touch.touchY, 1, 1, 0, 24, ChatController.screenWidth, ChatController.screenHeight - 58 - panelHeight))
      {
        BaseMenu.slotEnabledFlag = false;
        if(PlayerData.current.activeDetail != null && PlayerData.current.activeDetail.type == 2 && PlayerData.current.activeDetail.count == 0)
        {
          PlayerData.current.activeDetail.selected = false;
          PlayerData.current.activeDetail = null;
        }
        String tipText;
        // A status tip from getTipText is shown instead of moving.
        if(!(tipText = getTipText()).equals(""))
        {
          infoPanel.showMessage(tipText, 0xff0000);
          touch.touchEvent = 0;
          return;
        }
        if(PlayerData.current.isLocked)
        {
          PlayerData.current.isLocked = false;
          queueMessage(null, 23);
        }
        Guild.autoFighting = false;
        Listener.slotStates[0] = 0;
        focusDetail.posX = touch.touchX + ChatController.scrollX;
        focusDetail.posY = touch.touchY + ChatController.scrollY;
        // Two entries of frame 111 are queued on the tap marker, which is drawn at the tapped
        // world point.
        focusDetail.frames.addElement(new byte[] {
          111, 0, 0, 0
        });
        focusDetail.frames.addElement(new byte[] {
          111, 0, 0, 0
        });
        // Converts the screen point to a tile by adding the scroll and subtracting the world's
        // 50-px offset. The goal id is xTile * tilesPerRow + yTile, so with tilesPerRow 40, tile
        // (3, 5) gives 125. A non-walkable tile leaves the path unchanged.
        int xTile = listener.tileIndexX((ChatController.scrollX + touch.touchX) - 0, (ChatController.scrollY + touch.touchY) - 50);
        int yTile = listener.tileIndexY((ChatController.scrollX + touch.touchX) - 0, (ChatController.scrollY + touch.touchY) - 50);
        short tileId = listener.tileId(ownerDetail.posX, ownerDetail.posY);
        if(PosCheck.isWalkable(xTile, yTile))
        {
          int target;
          PosCheck.goal = (short)(target = xTile * listener.tilesPerRow + yTile);
          PosCheck.findPathTo(tileId, target, ownerDetail.path);
        }
      }
      touch.touchEvent = 0;
    }
  }

  /**
   * While paused nothing is applied, not even keyAction. Otherwise pendingKey is exposed as
   * touchState.keyAction for this tick, and menuKey is handed to the current frame once; with no
   * frame it is kept until one exists.
   */
  private static void processMenuAction()
  {
    if(paused)
      return;
    touchState.keyAction = pendingKey;
    if(GameData.currentMenu == null)
      return;
    if(menuKey == 0)
      return;
    GameEventHandler.handleKey(menuKey);
    menuKey = 0;
  }

  /**
   * Runs the modal dialogs once per tick, using the key from pendingKey. A message at the head of
   * messageQueue takes priority unless a request prompt is blocking; the first tick opens it and
   * later ticks apply keys to it. With no message, requestQueue entries are asked one label at a
   * time. When neither applies, dialogBlocked is cleared, which lets a queued message open on the
   * next tick.
   */
  private synchronized void handleInput(int key)
  {
    if(!messageQueue.isEmpty() && !dialogBlocked)
    {
      Message message = (Message)messageQueue.firstElement();
      int code = message.code;
      int id = message.target;
      int buttons = message.buttons;
      byte kind = message.kind;
      if(!menuOpen)
      {
        String text;
        // A message with empty text is dropped without opening. Kind 0 opens in chatPanel, and
        // other kinds in bottomPanel.
        if((text = message.text).equals(""))
        {
          messageQueue.removeElementAt(0);
          menuOpen = false;
          return;
        }
        menuOpen = true;
        if(kind == 0)
        {
          chatPanel.showPrompt(text);
          return;
        }
        bottomPanel.showPrompt(text);
        return;
      }
      // A code-16 message closes as soon as player status bit 4 is clear, and the key below is
      // still applied against it.
      if(code == 16 && (PlayerData.current.statusFlags & 4) != 4)
      {
        messageQueue.removeElement(message);
        menuOpen = false;
      }
      switch (key)
      {
      // For back keys in code entry (kind above 100), the last typed digit is deleted and the
      // input line rewritten; that line is the second-to-last line of chatPanel, as the code 120
      // prompt builds it. In kind 0 the keys scroll left.
      case -8:
      case -3:
        if(kind > 100)
        {
          if(!MainCanvas.inputText.equals(""))
          {
            MainCanvas.inputText = MainCanvas.inputText.substring(0, MainCanvas.inputText.length() - 1);
            chatPanel.lines.setElementAt((new StringBuffer()).append("<\u8f93\u5165\u6587\u5b57").append(MainCanvas.inputText).append(">").toString(),
              chatPanel.lines.size() - 2);
            return;
          }
          break;
        }
        if(kind == 0)
        {
          chatPanel.scrollLeft();
          return;
        }
        break;

      // Code entry compares the typed digits with the last four digits of the player id: id 123456
      // expects "3456". A match sends {target, value, 1} with the message code.
      case -6:
      case -5:
        if(kind > 100)
        {
          codeRequired = false;
          if(MainCanvas.inputText.equals(String.valueOf(playerData.playerId % 10000)))
          {
            messageQueue.removeElement(message);
            menuOpen = false;
            sendMessage(new int[] {
              id, message.value, 1
            }, code);
            MainCanvas.inputText = "";
            return;
          }
          infoPanel.showMessage("Ma\u0303 s\u00f4\u0301 sai\uff01", 0xff0000);
          return;
        }
        // Code 92 sends the typed text itself, and closes only when something was typed.
        if(code == 92)
        {
          if(MainCanvas.inputText.length() > 0)
          {
            storeMode = false;
            messageQueue.removeElement(message);
            menuOpen = false;
            sendMessage(MainCanvas.inputText, code);
            MainCanvas.inputText = "";
          }
          return;
        }
        // With a single button, select closes the message and sends or runs the action for its
        // code; codes without a case send {target, 0}.
        if(buttons == 1)
        {
          messageQueue.removeElement(message);
          menuOpen = false;
          int value = message.value;
          String name = message.extra;
          message = null;
          if(code == 105)
          {
            network.setLogin(MainCanvas.userName, MainCanvas.userPassword);
            return;
          }
          if(code == -101)
            return;
          if(code == 110)
          {
            try
            {
              MainCanvas.midlet.platformRequest(wapUrl);
              return;
            }
            catch(ConnectionNotFoundException ex)
            {
              return;
            }
          }
          if(code == 111)
          {
            GameEventHandler.handleCommand(197, new Object[] {
              new Integer(id), wapUrl
            });
            return;
          }
          if(code == 111)
          {
            sendMessage(new Object[] {
              new Integer(id), PlayerData.playerName, "", "", new Integer(60)
            }, 111);
            return;
          }
          if(code == 113)
          {
            GameEventHandler.handleCommand(196, null);
            return;
          }
          if(code == 24)
          {
            Friend friend = new Friend(id);
            friend.type = (byte)value;
            friend.name = name;
            network.send(friend, 24);
            return;
          }
          if(code == 82)
          {
            sendMessage(new int[] {
              id, value
            }, 82);
            Listener.setSlot((short)id, (short)(byte)value);
            return;
          }
          if(code == 51)
          {
            pendingMail.close();
            pendingMail = null;
            return;
          }
          if(code == -13 || code == -14)
            break;
          if(code == -15)
            return;
          if(code == 1001)
          {
            Quest record = Quest.findById((short)id);
            Quest.updateState(record, 2, (short)0);
            GameData.currentMenu.optionLabels[1] = "\u0110a\u0303 xoa\u0301 NV";
            return;
          }
          if(code == 1002)
          {
            Combat.find((byte)id).start();
            return;
          }
          if(code == 1147)
          {
            GameEventHandler.closeSession();
            GameEventHandler.leaveScreen();
            return;
          }
          if(code == 1247)
          {
            GameEventHandler.queueAction(id);
            return;
          }
          if(code == 1248)
          {
            sendMessage(new int[] {
              11, 0, 0, 0, 0, 0
            }, 129);
            return;
          }
          if(code == 129)
          {
            sendMessage(new int[] {
              3, value, id, 0, 0, 0
            }, 129);
            return;
          }
          if(code == 153)
          {
            sendMessage(new Object[] {
              new Integer(id), new Byte((byte)2)
            }, 153);
            return;
          }
          if(code == 3)
          {
            sendMessage(new int[] {
              id, value
            }, 3);
            return;
          }
          sendMessage(new int[] {
            id, 0
          }, code);
        }
        if(code == -200)
          startupMode = 2;
        // A message whose buttons is -1 falls through to the cancel handling below, which removes it.
        if(buttons != -1)
          return;

      // This is the cancel path, also reached by a message whose buttons is -1. Multi-choice
      // messages of normal kind ignore it and wait for a digit. Otherwise the message closes and
      // some codes change phase: -10 enters the world, -11, -9 and -101 return to menu frame 186
      // (-101 instead leaves frame 191 if it is open), -100 stops the loop, and -17 and -13 stop
      // it with an update request.
      case -7:
        if(kind > 100)
          codeRequired = false;
        if(code == -200)
        {
          startupMode = 2;
          messageQueue.removeElement(message);
          menuOpen = false;
          return;
        }
        if(buttons > 1 && kind <= 100)
          return;
        messageQueue.removeElement(message);
        menuOpen = false;
        if(code == -10)
        {
          gameState = 4;
          stage = 2;
          LoaderThread.mode = 0;
          return;
        }
        if(code == -101)
        {
          if(GameData.currentMenu.id == 191)
          {
            GameEventHandler.leaveScreen();
            GameEventHandler.buildMenu(GameData.currentMenu.id);
            return;
          }
          gameState = 1;
          GameData.currentMenu = GameEventHandler.pushFrame(null, null, 186);
          GameEventHandler.buildMenu(186);
          return;
        }
        if(code == -11 || code == -9)
        {
          gameState = 1;
          GameData.currentMenu = GameEventHandler.pushFrame(null, null, 186);
          GameEventHandler.buildMenu(186);
          return;
        }
        if(code == -100)
        {
          running = false;
          return;
        }
        if(code == -17 || code == -13)
        {
          running = false;
          platformUpdate = true;
          return;
        }
        break;

      case -4:
        if(kind == 0)
          chatPanel.scrollRight();
        break;

      // Up and down scroll the panel the message opened in: bottomPanel for kinds 1 to 100,
      // chatPanel otherwise.
      case -2:
        if(kind != 0 && kind <= 100)
        {
          bottomPanel.scrollDown();
          return;
        }
        chatPanel.scrollDown();
        return;

      case -1:
        if(kind != 0 && kind <= 100)
        {
          bottomPanel.scrollUp();
          return;
        }
        chatPanel.scrollUp();
        return;

      case 48: // '0'
      case 49: // '1'
      case 50: // '2'
      case 51: // '3'
      case 52: // '4'
      case 53: // '5'
      case 54: // '6'
      case 55: // '7'
      case 56: // '8'
      case 57: // '9'
        // In code entry, a digit is appended only while fewer than 8 are typed.
        if(kind > 100)
        {
          if(MainCanvas.inputText.length() < 8)
            MainCanvas.inputText = (new StringBuffer()).append(MainCanvas.inputText).append(key - 48).toString();
          chatPanel.lines.setElementAt((new StringBuffer()).append("<\u8f93\u5165\u6587\u5b57").append(MainCanvas.inputText).append(">").toString(),
            chatPanel.lines.size() - 2);
          return;
        }
        // For multi-choice messages the digit is the choice and must be 1 to buttons: with 3
        // buttons, key '2' gives choice 2 and '5' is ignored.
        if(id > 0 && buttons > 1)
        {
          byte choice;
          if((choice = (byte)(key - 48)) <= buttons && choice != 0)
          {
            if(code == 120)
            {
              // Choice 1 of code 120 turns the message into code entry. Its kind becomes 120,
              // above 100, and chatPanel is rebuilt with the last four digits of the player id, an
              // input line second-to-last and a closing line.
              if(choice == 1)
              {
                message.kind = 120;
                MainCanvas.inputText = "";
                codeRequired = true;
                chatPanel.showPrompt("Trung ho\u0323c");
                chatPanel.appendLine((new StringBuffer()).append("Ma\u0303 s\u00f4\u0301  ").append(playerData.playerId % 10000).toString());
                chatPanel.appendLine((new StringBuffer()).append("<\u8f93\u5165\u6587\u5b57").append(MainCanvas.inputText).append(">").toString());
                chatPanel.appendLine((new StringBuffer()).append("Game VL3<\u5b9a\u4f4d").append((chatPanel.width - 10) - ChatController.lineSpacing * 2).append(
                  "><\u786e\u5b9a\u8fd4\u56de>").toString());
                break;
              }
              messageQueue.removeElement(message);
              menuOpen = false;
              sendMessage(new int[] {
                id, message.value, 2
              }, code);
              return;
            }
            if(code == 147)
            {
              messageQueue.removeElement(message);
              menuOpen = false;
              sendMessage(new int[] {
                message.value, id, choice
              }, code);
              return;
            }
            if(code == -102)
            {
              messageQueue.removeElement(message);
              menuOpen = false;
              if(choice == 2)
                GameEventHandler.leaveScreen();
              return;
            }
            messageQueue.removeElement(message);
            menuOpen = false;
            if(code == -200)
            {
              startupMode = choice + 1;
              return;
            }
            sendMessage(new int[] {
              id, choice
            }, code);
          }
          return;
        }
        break;

      default:
        break;
      }
      return;
    }
    // Requests older than 30 seconds are dropped unanswered.
    if(!requestQueue.isEmpty())
    {
      Request request = (Request)requestQueue.firstElement();
      if(System.currentTimeMillis() - request.time > 30000L)
      {
        requestQueue.removeElement(request);
        menuOpen = false;
        return;
      }
      if(menuOpen)
      {
        switch (key)
        {
        case -6:
        case -5:
          // Select stores the default for the current label and falls into -7, which leaves the
          // value unchanged; either way the index advances. Past the last label, the index is
          // stepped back and the request is queued with code 77. With 3 labels, the third answer
          // makes the index 3, which becomes 2 before sending.
          request.values[request.index] = request.defaults[request.index];
        case -7:
          request.index++;
          if(request.index >= request.defaults.length)
          {
            request.index--;
            network.enqueue(request, 77);
            requestQueue.removeElement(request);
          }
          menuOpen = false;
          break;

        default:
          break;
        }
        return;
      }
      // Each label is asked in its own prompt, and dialogBlocked keeps messages from opening over
      // it.
      chatPanel.showPrompt((new StringBuffer()).append(request.labels[request.index]).append(" Ba\u0323n mu\u00f4\u0301n nh\u0103\u0323t mo\u0301n \u0111\u00f4\u0300 na\u0300y kh\u00f4ng?\r\n<\u786e\u5b9a\u662f><\u5b9a\u4f4d").append((chatPanel.width - 10) - ChatController.lineSpacing).append(
        "><\u786e\u5b9a\u5426>").toString());
      menuOpen = true;
      dialogBlocked = true;
      return;
    }
    dialogBlocked = false;
  }

  /**
   * Example of the version file: "1502" gives version "150" with audio on and music off, and after
   * screenType is set the version becomes "15." + screenType + "." + "150", for example
   * "15.10.150" on a 240-px screen. After the file, the method sets up fonts, buffer size, images,
   * the overlay, game objects and the three panels, which paint and handleInput rely on.
   */
  private void loadResources()
  {
    try
    {
      DataInputStream dataInput = new DataInputStream(getClass().getResourceAsStream("/vn.bin"));
      byte buffer[] = new byte[128];
      int bytesRead = 0;
      int readCount = 0;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      while((bytesRead = dataInput.read(buffer, 0, 128)) != -1)
        bos.write(buffer, 0, bytesRead);
      dataInput.close();
      // all digits but the last form the version, the last digit selects the build flags
      readCount = Integer.parseInt(new String(bos.toByteArray()), 10);
      isPromoBuild = readCount / 10 == 448 || readCount / 10 == 304;
      Tribe.version = (new StringBuffer()).append("").append(readCount / 10).toString();
      audioFlag = readCount % 10 == 1 || readCount % 10 == 3;
      if(readCount % 10 == 2)
      {
        audioFlag = true;
        musicFlag = false;
      }
      bos.close();
    }
    catch(IOException exc) { }
    ChatController.initFonts();

    Listener.bufferWidth = ChatController.screenWidth;
    Listener.bufferHeight = ChatController.screenHeight;
    try
    {
      background = Image.createImage("/wt.png");
    }
    catch(IOException ex) { }
    // Screens 240 px wide or more use the large logo.
    logoImage = ChatController.screenWidth >= 240 ? ChatController.loadImage("/logob.h") : ChatController.loadImage("/logos.h");
    if(Tribe.isRunning)
    {
      introImages = new Image[2];
      for(int i = 0; i < introImages.length; i++)
          introImages[i] = ChatController.loadImage((new StringBuffer()).append("/qq").append(i).append(".h").toString());

    }
    overlay = new Overlay(ChatController.screenWidth, ChatController.screenHeight);
    initGame();
    chatPanel = new ChatPanel((ChatController.screenWidth - 176) / 2 + 5, (ChatController.screenHeight - 176) / 2, 162, 134);
    infoPanel = new ChatPanel(0, 26 + 9, ChatController.screenWidth, 20);
    bottomPanel = new ChatPanel(10, 9 + ChatController.boxHeight + 7, ChatController.screenWidth - 23, (ChatController.screenHeight - 18 - ChatController.boxHeight * 2) + 2 - 14);
    bottomPanel.alpha = 128;
    // Only these four widths set screenType; any other width keeps its current value.
    if(ChatController.screenWidth == 176)
        screenType = 1;
    else if(ChatController.screenWidth == 208)
        screenType = 2;
    else if(ChatController.screenWidth == 240)
        screenType = 10;
    else if(ChatController.screenWidth == 320)
        screenType = 11;

    updateUrl = "http://xy.game.example:7000/qudao/0/xynokia.jar";
    Tribe.version = (new StringBuffer()).append("15.").append(screenType).append(".").append(Tribe.version).toString();
  }

  public static boolean audioFlag = false;
  public static boolean musicFlag = true;
  public static boolean vipFlag = false;
  /**
   * Five entries: the account fields stored in record 1, and also the number of strings in every
   * server entry.
   */
  public static String accountFields[] = new String[5];
  public static String passwordFields[] = new String[5];
  public static boolean openWebOnExit = true;
  public static Vector pendingEvents = new Vector();
  public static byte pageIndex = 0;
  public static boolean mapLoaded = false;
  public static String userName = "";
  public static String userPassword = "";
  public static boolean isPromoBuild = false;
  public static String wapUrl = "http://wap.game.example";
  public static int startupMode = 0;
  public static String welcomeText = "Vui lo\u0300ng ghe\u0301 la\u0323i, na\u0323p ti\u00ea\u0300n";
  public static Mail pendingMail = null;
  public static Vector serverEntries = new Vector();
  public static Vector pendingUpdates = new Vector();
  public static Vector pendingResults = new Vector();
  public static long startTime = 0L;
  public static long lastTime = 0L;
  public static DetailPanel followTarget = null;
  /**
   * Indices used here: 3 shows map details, 4 the overlay and 5 music. Flags 0, 1, 2 and 6 to 10
   * are packed into the code 100 byte on map entry, and record 2 stores the whole array.
   */
  public static boolean featureFlags[] = new boolean[11];
  public static PacketIO packetIO = new PacketIO();
  public static byte loadStep;
  public static int retryCount = 0;
  public static int errorCount = 0;
  public static int waitCount = 0;
  public static short lastMapId = 0;
  public static ChatPanel chatPanel;
  /**
   * Holds the modal messages; the head is the one shown while menuOpen is set.
   */
  public static Vector messageQueue = new Vector();
  /**
   * Holds the queued requests that handleInput asks one label at a time.
   */
  public static Vector requestQueue = new Vector();
  public static Vector nearbyPlayers = new Vector(4);
  public static ChatPanel infoPanel;
  public static ChatPanel bottomPanel;
  public static boolean runFinished = false;
  public static Channel network;
  public static Channel networkThread;
  public static Vector effectList = new Vector(16);
  public static ObjectCache objectCache = new ObjectCache(63);
  /**
   * gameState is 0 for boot, 1 for menus, 4 for the world and 14 for exit; stage is the step
   * within the phase.
   */
  public static int gameState = 0;
  public static int stage = 1;
  public static String updateUrl = "";
  public static boolean platformUpdate = false;
  public static boolean paused = false;
  public Image logoImage;
  public static Image introImages[];
  public static Image background;
  public static Image letterImage;
  public static EmoticonPicker emoticonPicker = new EmoticonPicker();
  public static InputScreen inputScreen = new InputScreen();
  public static Tribe midlet;
  public static Display screenDisplay;
  public static PlayerData playerData = new PlayerData();
  public static int keyCode;
  public boolean running = true;
  public static long frameCounter = 0L;
  public static long animTimer = 0L;
  /**
   * Set while a request prompt occupies the dialog, so message handling waits.
   */
  public static boolean dialogBlocked;
  public static String inputText = "";
  /**
   * Holds the dialog key from the input callbacks until handleInput consumes it on the next tick.
   */
  public static int pendingKey;
  public static boolean touchEnabled;
  public static boolean pointerDown;
  /**
   * Touch state for dialogs; menu frames carry their own touch fields.
   */
  public static TouchPanel touchState = new TouchPanel();
  public static TouchPanel dialogTouch = new TouchPanel();
  public ObjectCache responseCache = new ObjectCache();
  public Hashtable headers = new Hashtable(4);
  public byte introTimer;
  public static SoundPlayer soundPlayer = new SoundPlayer();
  public static Graphics bufferGraphics;
  public static Graphics edgeGraphicsV;
  public static Graphics edgeGraphicsH;
  public static int lastHoverIndex = -1;
  /**
   * Set by hideNotify in the world and cleared by drawWorld.
   */
  public static boolean mapDirty = false;
  public static Listener mapListener;
  public static DetailPanel focusDetail;
  /**
   * Forces map.updateView in drawWorld; camera moves and path steps set it.
   */
  public static boolean mapRedraw = true;
  public static Image mapBuffer;
  public static Image edgeBuffers[];
  /**
   * keypadMode is 0 for no keypad, 1 for the keypad with soft keys, and 2 for the arrow pad.
   */
  public static int keypadMode;
  public static int panelHeight = 0;
  public static int lastSlotIndex;
  /**
   * A cooldown pair drawn by drawCooldown and passed to Resources.tickCooldown on each world tick.
   */
  public static int limitA[] = {
    2000, 2000
  };
  public static int limitB[] = {
    6000, 6000
  };
  public static int limitC[] = {
    6000, 6000
  };
  /**
   * The leader trail for following, newest entry first; -1 marks entries not yet filled.
   */
  public static int historyX[] = {
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
  };
  public static int historyY[] = {
    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
  };
  /**
   * Holds the menu key waiting for processMenuAction; on-screen taps set it too.
   */
  public static int menuKey;
  /**
   * True while a dialog is open; it routes keys and pointer events to the dialog.
   */
  public static boolean menuOpen;
  public static boolean codeRequired;
  public static boolean storeMode;
  public static boolean firstPaint = true;
  public static Overlay overlay = null;
  public static int screenType;
  public static boolean busy;
  public static String[] defaultServer;
  public static long idleSince;
  public static String infoText;
  public static boolean locked;
  public static Vector messageList = new Vector();
  public static byte mode;
  public static Vector nameList = new Vector();
  public static int serverType;
  public static boolean networkReady;
  public static int pageNo;
  public static int[] pendingBuys = new int[2];
  public static int[] pendingUses = new int[2];
  public static int posX;
  public static int posY;
  public static Vector rankList = new Vector();
  public static Vector roleList = new Vector();
  public static short selectedId;
  public static int serverTime;
  public static int sortMode;
}
