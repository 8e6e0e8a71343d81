/*
 * Runs every screen of the game on one class, and each instance holds one mode: title loading (−1,
 * −2), shared-data loading (0), level loading (1), main menu (2), scrolling story (−3), or play
 * inside a level, which the level constructor marks with inLevel. The canvas keeps one current
 * screen and calls update() then paint(). A screen moves on by putting a new GameScreen into
 * canvas.currentScreen. run() loads data on a worker thread through the static pak reader
 * (openPak, readResource, closeStream), which keeps its stream, index and read position in statics
 * that all screens share. Settings and the ten best scores live in a two-record RecordStore named
 * "all".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen implements Runnable {
  /**
   * Set only by the level constructor; it sends update() and paint() into their level branches
   * whatever mode holds.
   */
  public boolean inLevel;
  public boolean wasUpdated;
  /**
   * True only while update() is calling run() on the caller's thread because wasUpdated was set.
   */
  public static boolean inUpdate;
  public static String[] levelFiles;
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  /**
   * drawSparkles picks an entry by remaining particle life: life 127 gives index 5 - 127*5/128 =
   * 1, life 64 gives 3, life 0 gives 5.
   */
  public static final byte[] blinkFrames = {2, 2, 1, 0, 1, 2};
  public static byte startLives;
  public static boolean introShown;
  public boolean showBlank;
  /**
   * Kept in descending order by finishGame; saved as the ten longs of record 2.
   */
  public static long[] bestScores = new long[10];
  /**
   * writeSave ORs saveFlags and saveMode into the first settings byte, and loadSave splits that
   * byte again with the masks 3 and 0x10.
   */
  public static byte saveFlags = 2;
  public static byte saveMode = 8;
  public static GameCanvas canvas;
  public static byte envIndex;
  public static String levelName;
  public static byte levelNo;
  public static int difficulty;
  public static boolean firstRun = true;
  public static Sprites splashImage;
  public static Sprites titleImage;
  public static Sprites menuIcon;
  public static boolean blinkOn;
  public static long lastBlinkTime;
  public static boolean splashDone;
  public static long splashStart;
  /**
   * Number of levels the level-select menu offers: case 18 of processInput sets maxIndex to
   * highestUnlocked - 1, and run() raises it when a later level starts.
   */
  public static byte highestUnlocked = 1;
  public boolean menuReady;
  public int screenWidth;
  public int screenHeight;
  /**
   * The level constructor chains through this((byte) -3), so a screen in a level also holds -3
   * here, and only inLevel tells it apart from a story screen.
   */
  public byte mode = -1;
  /**
   * Holds an x and y pair per particle, so it is twice as long as the other particle arrays.
   */
  public short[] particlePos;
  /**
   * Counts down from 127; a particle at 0 is respawned on the next advanceSparkles call.
   */
  public byte[] particleLife;
  public byte[] particleSpeed;
  public byte[] particleDrift;
  public boolean autoStart;
  public boolean titleLoaded;
  /**
   * Together with driftSign this sets the sideways speed of newly spawned particles when drift is
   * on.
   */
  public int driftRange = 5;
  public int driftSign = 1;
  public int visibleRows;
  public int textWidth;
  public byte storyType;
  public long storyClock;
  public String[] storyLines;
  public int lineHeight;
  public int storyY;
  public int storyEnd;
  public long lastStoryScroll;
  /**
   * Starts true so a screen that never calls setStory shows no scrolling text.
   */
  public boolean storyDone = true;
  public int fadeLevel;
  public byte fadeStep = 1;
  public boolean fading = true;
  public long lastFade;
  public static long playTime;
  public static byte[] surfaceTiles;
  public static byte[] env0Tiles;
  public static byte[] env3Tiles;
  public static byte[] speakerFrames;
  public static byte[] speakerAlt;
  public static boolean[] env0Decorated;
  public static boolean[] env0Solid;
  public static boolean[] env0Flags;
  public static boolean[] env3Decorated;
  public static boolean[] env3Solid;
  public static boolean[] env3Flags;
  public static byte[][] envTiles = new byte[4][];
  public static boolean[][] envDecorated = new boolean[4][];
  public static boolean[][] envSolid = new boolean[4][];
  public static boolean[][] envFlags = new boolean[4][];
  public boolean bossFight;
  public boolean introPlayed;
  public boolean droppingIn = true;
  public boolean flashing;
  public boolean slowMotion;
  public boolean flashScreen;
  public boolean menuOpen;
  public boolean frozen;
  public boolean dialogOpen;
  public boolean showNoise = true;
  public boolean boundsSet;
  public boolean cameraMoving;
  public boolean cameraLocked;
  public boolean cameraSmooth;
  public boolean firstFrame = true;
  public boolean lockScroll;
  /**
   * Values used here: 0 overlay menu, 1 play, 2 intro message, 3 game-over message, 4 completion
   * requested by completeLevel, 5 completion menu.
   */
  public byte state = 2;
  public byte speaker;
  public byte dialogPart;
  public byte slowMotionId = -1;
  public byte rainTicks;
  public byte savedState;
  public byte cameraPart = -1;
  public short energy;
  public int viewWidth;
  public int viewHeight;
  public int viewCenterX;
  public int viewCenterY;
  public int mapCols;
  public int mapRows;
  public int mapWidth;
  public int mapHeight;
  public int viewLeft;
  public int viewRight;
  public int scrollX;
  public int scrollY;
  public int cameraX;
  public int cameraY;
  public int lastCameraX;
  public int lastCameraY;
  /**
   * World coordinates are pixels shifted left by 10 (updateCamera rounds with + 512 >> 10), so
   * 1024 moves the camera one pixel per update.
   */
  public int cameraSpeed = 1024;
  public int flashCount;
  public int gameTick;
  public int barHeight;
  public int dialogPages;
  public int linesPerPage;
  public int dialogPage;
  public int bossMaxHealth;
  public int bossHealth;
  public int lastIndex = -1;
  public long animClock;
  public long realClock;
  public long effectClock;
  public long lastToggle;
  public long totalTicks;
  public long lastSample;
  public long completeTime;
  public long introTime;
  public String dialogScript;
  /**
   * Each PageCache here serves as the head of a linked list: its next field starts the chain, and
   * every node's owner holds the object the list works on.
   */
  public PageCache shots = new PageCache();
  public PageCache updaters = new PageCache();
  public PageCache effects = new PageCache();
  public PageCache mapEffects = new PageCache();
  public PageCache back = new PageCache();
  public PageCache front = new PageCache();
  public PageCache mid = new PageCache();
  public PageCache actors = new PageCache();
  public PageCache frontActors = new PageCache();
  public PageCache active = new PageCache();
  public PageCache pending = new PageCache();
  /**
   * Triggers queued here run once on the next update; update takes a snapshot and clears the list
   * before running it.
   */
  public PageCache tickList = new PageCache();
  /**
   * Parts whose counter fell to zero in setPartState wait here and run on the next update, after
   * the tickList entries.
   */
  public PageCache delayList = new PageCache();
  public PageCache camNode;
  public Entity camTarget;
  public MapActor player;
  public MapActor rival;
  public MapActor guard;
  public byte[] tileKinds;
  public byte[] tileArgs;
  public byte[][] tileMap;
  public byte[] tileData;
  public boolean[] solid;
  public boolean[] decorated;
  public boolean[] tileFlags;
  public String[] dialogLines;
  public PageCache[] parts;
  public PageCache[] spawners;
  public PageCache[] triggers;
  public Sprites[] tileSprites;
  public MapActor boss;
  public static byte lineSpacing;
  public static String[] menuItems;
  public static String[] menuLabels;
  public byte menuId = -1;
  public static int scrollPos;
  public static int maxIndex;
  public static boolean showCursor;
  public static boolean showLeft;
  public static boolean showRight;
  /**
   * Row index is the menu id. Entry 0 of a row is the title's string id, and the entries after it
   * are item string ids that processInput also reads as action codes. setMenu(7) rewrites entry 1
   * of row 7 to 25 or 26 by the mute state.
   */
  public static final int[][] menus = {
     {32, 18, 19, 20, 21, 22, 23, 24},
     {18, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
     {19}, {23}, {21, 36, 37, 38}, {30}, {22}, {20, 0}, {33, 27, 28, 19, 20, 23, 24}
  };
  public int lastMenuIndex;
  public static String pakPath;
  public static DataInputStream pakStream = null;
  public static String[] pakNames;
  public static int[] pakOffsets;
  public static int[] pakSizes;
  /**
   * Byte offset of pakStream inside the pak file; readResource compares it with an entry's offset
   * to decide between skipping forward and reopening.
   */
  public static int pakPosition;
  public static boolean pakLoaded;
  public static String lastImageSize = "";

  /**
   * Outside a level this raises showBlank. The title branch of update copies the flag onto the
   * story screen it makes, and paint then shows only the blinking prompt on it.
   */
  public void pauseIfIdle() {
    if (!inLevel) {
      showBlank = true;
    }
  }

  /**
   * Deleting the store first lets writeSave's two addRecord calls create records 1 and 2 afresh.
   * Without the delete, appended records would break loadSave's check for exactly two records. A
   * failed delete, for example when no store exists yet, is ignored.
   */
  public static final void save() {
    try {
      RecordStore.deleteRecordStore("all");
    } catch (Exception e) {
    }
    writeSave();
  }

  /**
   * Opens the store without creating it. A missing store, a record count other than two, or short
   * data all end in the catch, which closes the store and rewrites it through save() from the
   * current static values. That way a bad save is replaced by the defaults in memory.
   */
  public static final void loadSave() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("all", false);
      if (store == null) {
        throw new Exception();
      }
      if (store.getNumRecords() != 2) {
        throw new Exception();
      }
      ByteArrayInputStream settingsBytes = new ByteArrayInputStream(store.getRecord(1));
      DataInputStream settings = new DataInputStream(settingsBytes);
      // Record 1 layout: packed flags byte, highestUnlocked, a sound-on boolean, then difficulty.
      byte flags = settings.readByte();
      saveFlags = (byte) (flags & 3);
      saveMode = (byte) (flags & 0x10);
      highestUnlocked = settings.readByte();
      // Stored as "sound on", so it is negated into muted.
      Sprites.muted = !settings.readBoolean();
      difficulty = settings.readByte();
      settingsBytes.close();
      settings.close();
      ByteArrayInputStream scoreBytes = new ByteArrayInputStream(store.getRecord(2));
      DataInputStream scores = new DataInputStream(scoreBytes);
      // Record 2 holds exactly ten longs, one per bestScores slot, in table order.
      for (int i = 0; i < 10; i++) {
        bestScores[i] = scores.readLong();
      }
      store.closeRecordStore();
      scoreBytes.close();
      scores.close();
      return;
    } catch (Exception e) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception ignored) {
      }
      save();
    }
  }

  /**
   * Call only through save() or on an empty store, since addRecord appends. A new MIDP record
   * store numbers its records from 1, so settings become record 1 and scores become record 2, the
   * ids loadSave reads. Errors are swallowed after closing the store.
   */
  public static final void writeSave() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("all", true);
      ByteArrayOutputStream settingsBytes = new ByteArrayOutputStream();
      DataOutputStream settings = new DataOutputStream(settingsBytes);
      settings.writeByte(saveFlags | saveMode);
      settings.writeByte(highestUnlocked);
      settings.writeBoolean(!Sprites.muted);
      settings.writeByte(difficulty);
      byte[] settingsData = settingsBytes.toByteArray();
      store.addRecord(settingsData, 0, settingsData.length);
      settingsBytes.close();
      settings.close();
      ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
      DataOutputStream scores = new DataOutputStream(scoreBytes);
      for (int i = 0; i < 10; i++) {
        scores.writeLong(bestScores[i]);
      }
      byte[] scoreData = scoreBytes.toByteArray();
      store.addRecord(scoreData, 0, scoreData.length);
      scoreBytes.close();
      scores.close();
      store.closeRecordStore();
      return;
    } catch (Exception e) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Modes -1 and -2 start the loader with autoStart set, so run() marks titleLoaded instead of
   * switching to the menu. Mode 1 starts a thread that loads the current levelNo. Mode 2 builds a
   * main menu with three particles and plays track 0 at once. Other modes start no thread.
   */
  public GameScreen(byte mode) {
    screenWidth = GameCanvas.screenWidth;
    screenHeight = GameCanvas.screenHeight;
    this.mode = mode;
    switch (mode) {
      case -2:
      case -1:
        autoStart = true;
        new Thread(this).start();
        break;
      case 1:
        new Thread(this).start();
        break;
      case 2:
        Sprites.initHook();
        initBuffer(3);
        Sprites.playTrack(0);
        break;
      default:
        break;
    }
  }

  /**
   * Allocates len particles with every life at 0, so the first advanceSparkles call spawns all of
   * them.
   */
  public void initBuffer(int len) {
    particlePos = new short[len * 2];
    particleLife = new byte[len];
    particleSpeed = new byte[len];
    particleDrift = new byte[len];
  }

  public void update() {
    // A pending wasUpdated makes this call do nothing but run() on the calling thread, with
    // inUpdate marking that run.
    if (wasUpdated) {
      wasUpdated = false;
      inUpdate = true;
      run();
      inUpdate = false;
      return;
    }
    long now = System.currentTimeMillis();
    // Wall-clock blink shared by all screens through the static blinkOn: it flips when more than
    // 200 ms have passed since the last flip.
    if (now - lastBlinkTime > 200L) {
      lastBlinkTime = now;
      blinkOn = !blinkOn;
    }
    if (inLevel) {
      // On the first level frame, keys pressed while loading are dropped and the blank prompt is
      // removed.
      if (firstFrame) {
        showBlank = false;
        GameCanvas.keyState = 0;
      }
      // Copied each frame so paint draws the boss bar from current values.
      if (boss != null && bossFight) {
        bossMaxHealth = boss.maxHp;
        bossHealth = boss.hp;
      }
      // While the blank prompt shows, nothing else advances; any key clears both keyState and the
      // prompt.
      if (showBlank) {
        if (GameCanvas.keyState != 0) {
          GameCanvas.keyState = 0;
          showBlank = false;
        }
        return;
      }
      if (mode == 0) {
        return;
      }
      // Each update is a fixed step of 60 ticks whatever the real frame time; slow motion advances
      // animClock and effectClock by a third of that, 20.
      int ticks = 60;
      int slowTicks = ticks / 3;
      totalTicks += ticks;
      boolean disableControls = !introPlayed && state == 1;
      if (menuOpen) {
        processInput();
        return;
      }
      // State 4 becomes 5 only once: the completion menu opens, the score is tallied, and
      // completeTime marks when it started.
      if (state == 4) {
        state = 5;
        setMenu((byte) 5);
        Entity.tallyScore(this);
        completeTime = totalTicks;
      }
      // For the first 2000 ticks after completion, about 34 updates at 60 ticks each, keys are
      // discarded. After that the completion menu takes input and the level stops updating.
      if (state == 5) {
        disableControls = true;
        if (totalTicks - completeTime > 2000L) {
          processInput();
          return;
        }
        GameCanvas.keyState = 0;
      }
      // Bit 0x80 toggles the overlay menu except during the intro and game-over messages, where
      // keys must reach the switch below.
      if (state != 3 && state != 2) {
        if ((GameCanvas.keyState & 0x80) != 0) {
          toggleOverlay();
          return;
        }
      }
      if (!disableControls) {
        int keys = GameCanvas.keyState;
        switch (state) {
          case 2:
            // The intro message stays up for 3000 ticks unless a key is pressed; either way play
            // starts in state 1 with the key swallowed.
            if (totalTicks - introTime <= 3000L && keys == 0) {
              break;
            }
            state = 1;
            GameCanvas.keyState = 0;
            break;
          case 3:
            // On game over, any key adds Entity.bonus to the score and leaves the level with the
            // score recorded in the high-score table.
            if (keys != 0) {
              GameCanvas.keyState = 0;
              Entity.score += Entity.bonus;
              finishGame(true);
            }
            break;
          default:
            break;
        }
      }
      boolean advanceSecond = false;
      // Energy is sampled whenever animClock has moved more than 50 since the last sample. In slow
      // motion animClock gains 20 per update, so a sample falls every third update and full energy
      // of 255 lasts 51 samples, about 153 updates.
      if (animClock - lastSample > 50L) {
        advanceSecond = true;
        lastSample = animClock;
      }
      if (energy > 255) {
        energy = 255;
      }
      if (slowMotion) {
        animClock += slowTicks;
        realClock += ticks;
        effectClock += slowTicks;
        if (advanceSecond) {
          energy -= 5;
          if (energy <= 0) {
            energy = 0;
            stopSlowMotion();
          }
        }
        advanceSparkles(true);
      } else {
        animClock += ticks;
        realClock += ticks;
        effectClock += ticks;
      }
      // gameTick is 60 only when controls are disabled or in game over, and 0 otherwise.
      gameTick = 0;
      if (disableControls || state == 3) {
        gameTick = ticks;
      }
      // Both lists are copied and cleared before running, so nodes that queue triggers or parts
      // while executing land in the next update rather than this one. Nodes run from the last
      // child back to the first.
      PageCache[] currentTickList = tickList.children();
      tickList.clear();
      PageCache[] oldDelayList = delayList.children();
      delayList.clear();
      if (currentTickList != null) {
        for (int j = currentTickList.length - 1; j >= 0; j--) {
          currentTickList[j].execute();
        }
      }
      if (oldDelayList != null) {
        for (int j = oldDelayList.length - 1; j >= 0; j--) {
          oldDelayList[j].execute();
        }
      }
      if (player != null) {
        // The player's test point is the middle of its width at its worldY, in the same
        // fixed-point units as trigger boxes.
        int centerX = player.worldX + (player.width >> 1);
        int centerY = player.worldY;
        PageCache following;
        // triggers are sorted by their left edge
        for (PageCache node = active.next; node != null; node = following) {
          PageCache trigger = (PageCache) node.owner;
          following = node.next;
          // A kind-2 trigger fires once the point passes its left edge, whatever the height. A
          // kind-1 region fires only inside its whole box. Regions never end the scan, so a region
          // whose left edge is passed but whose box has not been entered stays active.
          if (trigger.minX < centerX) {
            if ((trigger.kind & 0xf) == 1) {
              if (centerX <= trigger.maxX && centerY >= trigger.minY && centerY <= trigger.maxY) {
                active.removeChild(node);
                trigger.execute();
                // Region triggers with mode 2, or with mode 0 and param -2, stay in pending
                // until the player leaves their box.
                if (trigger.mode == 0 && trigger.param == -2 || trigger.mode == 2) {
                  pending.addChild(trigger, null);
                }
              }
            } else {
              active.removeChild(node);
              trigger.execute();
            }
          } else if ((trigger.kind & 0xf) != 1) {
            // Since the list is ordered by minX, the first non-region trigger still ahead of the
            // player ends the scan.
            break;
          }
        }
        // Uses the same box as the entry test, so a trigger leaves pending only once the point is
        // outside its box on some side.
        for (PageCache node = pending.next; node != null; node = following) {
          PageCache trigger = (PageCache) node.owner;
          following = node.next;
          if (centerX < trigger.minX || centerX > trigger.maxX || centerY < trigger.minY || centerY > trigger.maxY) {
            pending.removeChild(node);
            // Leaving the box counts down the trigger's part once; altTrigger is then cleared so
            // later exits do not count again.
            if (trigger.altTrigger >= 0) {
              setPartState(trigger.altTrigger);
            }
            trigger.altTrigger = -1;
          }
        }
      }
      if (state == 1) {
        // The player is held static until it first lands. Then the intro counts as played, its
        // motion is reset, and its stats are set up.
        if (droppingIn) {
          if (player != null && player.onGround) {
            introPlayed = true;
            droppingIn = false;
            player.isStatic = false;
            player.velX = 0;
            player.velY = 0;
            player.lastMoveTime = 0L;
            player.setupStats();
          }
        } else {
          if (introPlayed && dialogOpen) {
            // The bar opens one pixel per update up to 38, and only at full height does the dialog
            // take input. Bit 0x2000 ends the whole dialog. Bit 0x20 turns a page, and turning
            // past the last page loads the next script entry through nextDialog, which reports
            // true when none is left.
            if (barHeight == 38) {
              showNoise = false;
              boolean done = false;
              if ((GameCanvas.keyState & 0x2000) != 0) {
                done = true;
                GameCanvas.keyState = 0;
                dialogPages = 0;
              }
              if ((GameCanvas.keyState & 0x20) != 0) {
                GameCanvas.keyState = 0;
                dialogPage++;
                if (dialogPage == dialogPages) {
                  done = nextDialog();
                }
              }
              // Finishing counts down the part that opened the dialog, then drops barHeight below
              // 38 so later updates take the branch below instead of reading pages.
              if (done) {
                dialogPages = 0;
                setPartState(dialogPart);
                dialogPart = -1;
                barHeight--;
              }
            } else {
              // While the bar is opening, bit 0x2000 snaps it straight to full height.
              if ((GameCanvas.keyState & 0x2000) != 0) {
                GameCanvas.keyState = 0;
                barHeight = 38;
              } else {
                barHeight++;
              }
            }
          }
          // frozen closes the bar at once. Otherwise it shrinks one pixel per update, or snaps
          // shut on bit 0x2000. dialogOpen clears once it reaches 0, and showNoise is restored so
          // the next opening starts with static.
          if (!introPlayed || frozen) {
            if (frozen) {
              barHeight = 0;
            }
            if (dialogOpen) {
              if (barHeight == 0) {
                dialogOpen = false;
              } else {
                if ((GameCanvas.keyState & 0x2000) != 0) {
                  GameCanvas.keyState = 0;
                  barHeight = 0;
                } else {
                  barHeight--;
                }
              }
              showNoise = true;
            }
          }
        }
      }
      // Play time accumulates only in state 1 before the intro is played and after the drop-in
      // ends.
      if (!introPlayed && !droppingIn && state == 1) {
        playTime += ticks;
      }
      // Each toggle, at least 150 animClock apart, uses one count, and flashing is forced off when
      // the count runs out. A count of 4 gives on, off, on, then off.
      if (flashCount > 0 && animClock - lastToggle > 150L) {
        lastToggle = animClock;
        flashing = !flashing;
        if (--flashCount == 0) {
          flashing = false;
        }
      }
      // The actor, shot and layer lists tick every update. The mid, effect and map-effect lists
      // tick only while controls are disabled or in game over.
      updateList(actors);
      updateList(frontActors);
      updateList(shots);
      updateList(back);
      updateList(front);
      if (disableControls || state == 3) {
        updateList(mid);
        updateList(effects);
        updateList(mapEffects);
      }
      // Actors listed in updaters are destroyed only after every list has ticked, so no list
      // changes while it is being walked. Every node in actors and frontActors must own a MapActor for
      // markList.
      markList(actors);
      markList(frontActors);
      for (PageCache node = updaters.next; node != null; node = node.next) {
        ((Entity) node.owner).destroy();
      }
      updaters.clear();
      // The camera moves after all movement, triggers and removals, so the frame is drawn from
      // final positions.
      updateCamera();
      if (firstFrame) {
        // The level's music starts on the first frame as track 1 + envIndex; track 0 is used for
        // menus and story.
        Sprites.playTrack(1 + envIndex);
        firstFrame = false;
      }
      return;
    }
    if (mode == 1) {
      return;
    }
    if (mode == -1 || mode == -2) {
      // The first time a title screen finishes loading, it hands over to story type 1 once;
      // introShown is static, so later title screens skip that. After that the splash shows for
      // 2000 ms of wall time, then the title waits for any key before the main menu.
      if (titleLoaded) {
        if (!introShown) {
          introShown = true;
          GameScreen screen = new GameScreen((byte) 1, true);
          screen.showBlank = showBlank;
          canvas.currentScreen = screen;
          return;
        }
        if (!splashDone) {
          if (splashStart == 0L) {
            splashStart = now;
          }
          if (now - splashStart > 2000L) {
            splashDone = true;
          }
        } else {
          if (GameCanvas.keyState != 0) {
            // Nulling both statics releases the title art; the menu screen never draws them.
            splashImage = null;
            titleImage = null;
            GameCanvas.keyState = 0;
            canvas.currentScreen = new GameScreen((byte) 2);
          }
        }
      }
      return;
    }
    if (mode == 2) {
      // The main menu takes input and moves its particles without drift; menuReady lets paint draw
      // only after the first update.
      processInput();
      advanceSparkles(false);
      menuReady = true;
    }
    if (mode == -3) {
      // Story particles drift with driftSign 1 and range 7, so each new one gets drift 7 +
      // Entity.random(7).
      driftSign = 1;
      driftRange = 7;
      advanceSparkles(true);
      boolean skip = false;
      showBlank = false;
      storyClock += 60L;
      // The fade runs at most once per 50 story ticks. It starts with fading true, fadeLevel 0 and
      // step 1: the first tick makes fadeLevel 1, which stops fading and turns the step to -1.
      // When the scroll ends and fading restarts, the next tick gives -1. Type 1 then goes to the
      // menu and type 2 acts as a skip.
      if (fading && storyClock - lastFade > 50L) {
        lastFade = storyClock;
        fadeLevel += fadeStep;
        if (fadeLevel <= 0) {
          fading = false;
          fadeLevel = -1;
          if (storyType == 1) {
            canvas.currentScreen = new GameScreen((byte) 2);
          } else if (storyType == 2) {
            skip = true;
          }
        } else if (fadeLevel > 0) {
          fading = false;
          fadeLevel = 0;
          fadeStep = -1;
        }
      }
      // With 60 ticks per update and a 70-tick gap, the text moves up 2 pixels every second update
      // until storyY reaches storyEnd.
      if (storyClock - lastStoryScroll > 70L && !storyDone) {
        lastStoryScroll = storyClock;
        storyY -= 2;
        if (storyY <= storyEnd) {
          storyDone = true;
          fading = true;
        }
      }
      int keys = GameCanvas.keyState;
      // Bit 0x2000 or an ended type-2 story leaves the story. Type 1 goes to the main menu. Type 2
      // ends the game with the score recorded, and finishGame puts up its own high-score screen.
      if ((keys & 0x2000) != 0 || skip) {
        GameCanvas.keyState = 0;
        switch (storyType) {
          case 1:
            canvas.currentScreen = new GameScreen((byte) 2);
            break;
          case 2:
            canvas.currentScreen = new GameScreen((byte) 2);
            finishGame(true);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * A dead particle is respawned at a random screen point with life 127, speed Entity.random(5) +
   * 5 and, when drift is asked, driftSign * (Entity.random(driftRange) + driftRange). A live
   * particle moves left by its drift and loses its speed from its life. Life is clamped at 0 so
   * the particle respawns next call.
   */
  public final void advanceSparkles(boolean drift) {
    for (int i = 0; i < particleLife.length; i++) {
      if (particleLife[i] == 0) {
        // A zero range is raised to 1 with a zero sign, so Entity.random is never asked for 0 and
        // drift comes out as 0.
        if (driftRange == 0) {
          driftRange = 1;
          driftSign = 0;
        }
        particleLife[i] = 127;
        particlePos[i * 2] = (short) Entity.random(screenWidth);
        particlePos[i * 2 + 1] = (short) Entity.random(screenHeight);
        particleSpeed[i] = (byte) (Entity.random(5) + 5);
        particleDrift[i] = drift ? (byte) (driftSign * (Entity.random(driftRange) + driftRange)) : (byte) 0;
      } else {
        particlePos[i * 2] -= particleDrift[i];
        particleLife[i] -= particleSpeed[i];
        if (particleLife[i] < 0) {
          particleLife[i] = 0;
        }
      }
    }
  }

  /**
   * Loads the item texts of menus[menu] and resets the scroll, arrows and cursor. maxIndex is the
   * zero-based index of the last item once the title is left out: menu 0 has eight entries, so
   * maxIndex is 6. Menus without a cursor show the wrapped lines in menuLabels instead, and
   * maxIndex then indexes those lines.
   */
  public void setMenu(byte menu) {
    if (menu == 7) {
      menus[menu][1] = !Sprites.muted ? 26 : 25;
    }
    textWidth = screenWidth - 10;
    lineSpacing = (byte) (smallFont.getHeight() + 1);
    visibleRows = 6;
    this.menuId = menu;
    showCursor = true;
    showRight = true;
    showLeft = menu != 0;
    scrollPos = 0;
    int[] ids = menus[menu];
    int length = ids.length;
    menuItems = new String[length];
    menuLabels = null;
    for (int i = 0; i < length; i++) {
      menuItems[i] = PageCache.getString(ids[i]);
    }
    maxIndex = length - 2;
    // The top and in-level menus reopen on the item chosen last, and the saved index is used only
    // once.
    if (menu == 0 || menu == 8) {
      scrollPos = lastMenuIndex;
      lastMenuIndex = 0;
    }
    // The difficulty menu opens with the cursor on the current difficulty.
    if (menu == 4) {
      scrollPos = difficulty;
      showLeft = true;
    }
    if (menu == 6) {
      menuLabels = new String[10];
      // Each line is the rank padded to two digits and the score padded to eight. Rank 3 with
      // score 1234 gives "-03-   00001234".
      for (int i = 0; i < 10; i++) {
        String rank = "" + (i + 1);
        if (rank.length() < 2) {
          rank = "0" + rank;
        }
        String score;
        for (score = "" + bestScores[i]; score.length() < 8; score = "0" + score) {
        }
        menuLabels[i] = "-" + rank + "-   " + score;
      }
      showRight = false;
      showCursor = false;
      showLeft = true;
      maxIndex = menuLabels.length - 1;
    } else if (menu == 5) {
      String text = "\n" + levelName + "\n\n" + PageCache.getString(29) + ' ';
      long total = Entity.count(false);
      String line;
      if (total == 0L) {
        line = text + "0.0%";
      } else {
        // percentage kept in 22.10 fixed point
        long ratio = (100L * Entity.count(true) << 10) / total;
        long whole = ratio >> 10;
        String head = text + whole + ".";
        String fraction = "" + (100L * (ratio - (whole << 10)) >> 10);
        if (fraction.length() < 2) {
          head = head + '0';
        }
        line = head + fraction + '%';
      }
      menuLabels = PageCache.wrapText(line, textWidth, smallFont);
      showLeft = false;
      showCursor = false;
      showRight = true;
      maxIndex = menuLabels.length - 1;
    } else if (menu == 3) {
      showRight = false;
      showCursor = false;
      showLeft = true;
      menuLabels = PageCache.wrapText(PageCache.getString(35), textWidth, smallFont);
      maxIndex = menuLabels.length - 1;
    } else if (menu == 2) {
      showRight = false;
      showCursor = false;
      showLeft = true;
      menuLabels = PageCache.wrapText(Sprites.creditsText, textWidth, smallFont);
      maxIndex = menuLabels.length - 1;
    }
    if (!showCursor) {
      scrollPos = visibleRows >> 1;
    }
    // Clears keys so the press that opened this menu does not also act on it.
    GameCanvas.keyState = 0;
  }

  public void drawMenu(Graphics graphics) {
    int last = maxIndex;
    int top = 5;
    int centerX = screenWidth >> 1;
    // The completion menu gets a filled and outlined band behind its title.
    if (menuId == 5) {
      int height = smallFont.getHeight();
      graphics.setColor(-15524793);
      graphics.fillRect(0, top - 5, screenWidth, top + height);
      graphics.setColor(-1);
      graphics.drawRect(-1, top - 5, screenWidth + 1, top + height);
    }
    graphics.setColor(-6511947);
    graphics.drawString(menuItems[0], centerX, top, Graphics.TOP | Graphics.HCENTER);
    int lineY = top + (lineSpacing + 10);
    // Offset 1 skips the title entry when items come from menuItems; label pages have no title
    // entry.
    int offset = 1;
    int color = 7825015;
    String[] lines = menuItems;
    if (!showCursor) {
      offset = 0;
      color = 15654382;
      lines = menuLabels;
    }
    int first = scrollPos - (visibleRows >> 1);
    if (last - scrollPos < visibleRows >> 1) {
      first = last - visibleRows;
    }
    if (first < 0) {
      first = 0;
    }
    int end = first + visibleRows;
    if (end > last) {
      end = last;
    }
    for (int i = first; i <= end; i++) {
      if (i == scrollPos && showCursor) {
        graphics.setColor(-1);
      } else {
        graphics.setColor(color);
      }
      graphics.drawString(lines[offset + i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
      lineY += lineSpacing;
    }
    if (showLeft) {
      Sprites icon = Sprites.gameSprites[22][1];
      icon.draw(graphics, 5, screenHeight - icon.height - 2);
    }
    if (showRight) {
      Sprites icon = Sprites.gameSprites[22][0];
      icon.draw(graphics, screenWidth - icon.width - 5, screenHeight - icon.height - 2);
    }
    Sprites[] arrows = Sprites.gameSprites[0];
    if (first > 0) {
      arrows[1].draw(graphics, centerX - (arrows[1].width >> 1), 10 + lineSpacing + 5 - arrows[0].height - 3);
    }
    if (end != last) {
      arrows[0].draw(graphics, centerX - (arrows[0].width >> 1), lineY + 1);
    }
  }

  public void processInput() {
    // A level screen that has not shown a menu yet opens the in-level menu 8; any other opens the
    // top menu 0.
    if (menuId == -1) {
      setMenu(inLevel ? (byte) 8 : (byte) 0);
    }
    int keys = GameCanvas.keyState;
    GameCanvas.keyState = 0;
    int step = 0;
    // Bit 2 moves up and bit 4 moves down; all keys are consumed here whether used or not.
    if ((keys & 2) != 0) {
      step = -1;
    } else if ((keys & 4) != 0) {
      step = 1;
    }
    if (step != 0) {
      int half = visibleRows >> 1;
      if (showCursor) {
        // The cursor wraps: with maxIndex 6, moving up from 0 gives (0 - 1 + 7) % 7 = 6. Text
        // pages clamp instead, so the window stops between half and maxIndex - half.
        scrollPos = (scrollPos + step + maxIndex + 1) % (maxIndex + 1);
      } else {
        scrollPos += step;
        if (scrollPos < half) {
          scrollPos = half;
        }
        if (scrollPos > maxIndex - half) {
          scrollPos = maxIndex - half;
        }
      }
    }
    // With no select bit, or on a page without a cursor, bits 0x20 and 0x40 work as the right soft
    // action and 0x80 as the left one. From the completion menu the right action frees the level
    // and loads the next levelNo.
    if ((keys & 0x20) == 0 && (keys & 0x40) == 0 || !showCursor) {
      if (((keys & 0x40) != 0 || (keys & 0x20) != 0) && showRight) {
        if (menuId == 5) {
          releaseLevel();
          levelNo++;
          canvas.currentScreen = new GameScreen((byte) 1);
        } else {
          setMenu((byte) 0);
        }
      }
      if ((keys & 0x80) != 0 && showLeft) {
        // In a level, the left action from menu 8 closes the overlay and from any other menu
        // returns to menu 8; outside a level it returns to the top menu.
        if (inLevel) {
          if (menuId == 8) {
            toggleOverlay();
          } else {
            setMenu((byte) 8);
          }
        } else {
          setMenu((byte) 0);
        }
      }
      return;
    }
    // The chosen item's action is the menu row entry after the title, at scrollPos + 1.
    int action = menus[menuId][scrollPos + 1];
    if (menuId == 0 || menuId == 8) {
      lastMenuIndex = scrollPos;
    }
    // In the level-select menu the cursor index is the level number; a new game starts with two
    // lives and a reset score.
    if (menuId == 1) {
      startLives = 2;
      levelNo = (byte) scrollPos;
      Entity.resetGame();
      canvas.currentScreen = new GameScreen((byte) 1);
      return;
    }
    // The chosen difficulty is saved at once. The switch below then sees one of the difficulty
    // string ids, which no case handles.
    if (menuId == 4) {
      difficulty = scrollPos;
      save();
      setMenu((byte) 0);
    }
    switch (action) {
      case 18:
        setMenu((byte) 1);
        // With only one level unlocked, the select menu is skipped and level 0 starts directly.
        if (highestUnlocked < 2) {
          startLives = 2;
          levelNo = 0;
          Entity.resetGame();
          canvas.currentScreen = new GameScreen((byte) 1);
          return;
        }
        // Narrows the select list to the unlocked levels.
        maxIndex = highestUnlocked - 1;
        break;
      case 19:
        setMenu((byte) 2);
        break;
      case 25:
      case 26:
        // Music is stopped and resumed so the new mute state takes effect, then saved.
        Sprites.muted = !Sprites.muted;
        Sprites.stopMusic();
        Sprites.resumeMusic();
        save();
        // reopen the options menu with the new label
      case 20:
        setMenu((byte) 7);
        break;
      case 21:
        setMenu((byte) 4);
        break;
      case 22:
        setMenu((byte) 6);
        return;
      case 23:
        setMenu((byte) 3);
        break;
      case 24:
        Main.stop();
        break;
      case 27:
        // Puts bit 0x80 back into keyState, so the next update's processInput reads it as the left
        // action in menu 8 and closes the overlay.
        GameCanvas.keyState = 128;
        break;
      case 28:
        // Leaves the level without adding to the high-score table.
        Entity.tallyScore(this);
        finishGame(false);
        return;
      default:
        break;
    }
  }

  public String difficultyName() {
    // String ids 36 onward follow difficulty order, the same ids that menu 4 lists as its items.
    return PageCache.getString(36 + difficulty);
  }

  public void drawSparkles(Graphics graphics) {
    int last = blinkFrames.length - 1;
    // Frame index is last - life * last / 128, so life 127 maps to blinkFrames[1] and life 0 to
    // blinkFrames[5].
    for (int i = 0; i < particleLife.length; i++) {
      Sprites.gameSprites[14][blinkFrames[last - particleLife[i] * last / 128]].draw(graphics, particlePos[i * 2], particlePos[i * 2 + 1]);
    }
  }

  public void paint(Graphics graphics) {
    if (inLevel) {
      if (showBlank) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (blinkOn) {
          graphics.setColor(-1);
          graphics.drawString(PageCache.getString(44), screenWidth >> 1, screenHeight - smallFont.getHeight() - 2 - 12, Graphics.TOP | Graphics.HCENTER);
        }
        return;
      }
      // Nothing is drawn until the level has a player. State 0 draws only the overlay menu on a
      // filled screen.
      if (mode != 0 && player != null) {
        if (state == 0) {
          graphics.setColor(-15524793);
          graphics.fillRect(0, 0, viewWidth, viewHeight);
          graphics.setFont(smallFont);
          drawMenu(graphics);
          return;
        }
        // Slow motion replaces the sky and parallax layers with a plain fill and particles.
        if (slowMotion) {
          graphics.setColor(-15524793);
          graphics.fillRect(0, 0, viewWidth, viewHeight);
          drawSparkles(graphics);
        } else {
          graphics.setColor(Sprites.bgColor);
          int skyY = Sprites.skyTop - barHeight;
          graphics.fillRect(0, skyY, GameCanvas.screenWidth, Sprites.skyBottom - Sprites.skyTop);
        }
        // scrollX and scrollY are zero or negative map offsets in pixels, so the first visible
        // tile is the offset divided by the 16-pixel tile size. Rows are capped at mapRows - 2.
        short firstCol = (short) (-scrollX / 16);
        short firstRow = (short) (-scrollY / 16);
        if (firstCol < 0) {
          firstCol = 0;
        }
        if (firstRow < 0) {
          firstRow = 0;
        }
        short lastCol = (short) (firstCol + viewWidth / 16);
        short lastRow = (short) (firstRow + viewHeight / 16);
        if (lastCol >= mapCols) {
          lastCol = (short) (mapCols - 1);
        }
        if (lastRow >= mapRows - 1) {
          lastRow = (short) (mapRows - 2);
        }
        int offsetX;
        // A negative scroll leaves the part-tile remainder: scrollX -37 gives firstCol 2 and
        // offsetX -5, so column 2 starts 5 pixels left of the screen.
        if (scrollX < 0) {
          offsetX = scrollX % 16;
        } else {
          offsetX = scrollX;
        }
        int offsetY;
        if (scrollY < 0) {
          offsetY = scrollY % 16;
        } else {
          offsetY = scrollY;
        }
        // Tile rows are drawn bottom-up: row 0 of tileMap is the bottom of the map, and rowY
        // starts one tile above the bottom edge, lifted by the dialog bar.
        int rowY = viewHeight - offsetY - 16 - barHeight;
        graphics.setColor(-256);
        if (!slowMotion) {
          if (Sprites.backLayer != null) {
            int layerY = viewHeight - Sprites.backLayer.height - barHeight;
            // The back layer scrolls at a third of the map speed and repeats across the view.
            for (int x = scrollX / 3 % Sprites.backLayer.width; x < viewWidth; x += Sprites.backLayer.width) {
              Sprites.backLayer.draw(graphics, x, layerY);
            }
          }
          // The front layer scrolls with the map and is drawn only while the view is near the
          // bottom rows, offset per environment by Entity.layerOffsets.
          if (Sprites.frontLayer != null && firstRow <= Sprites.frontLayer.height / 16 + 1) {
            int layerY = rowY + Entity.layerOffsets[envIndex] - (1 - firstRow) * 16;
            for (int x = scrollX % Sprites.frontLayer.width; x < viewWidth; x += Sprites.frontLayer.width) {
              Sprites.frontLayer.draw(graphics, x, layerY);
            }
          }
        }
        for (short row = firstRow; row <= lastRow; row++) {
          int x = offsetX;
          short col = firstCol;
          // Columns are drawn until x passes the view width; tile -1 is empty.
          while (x < viewWidth) {
            byte tile;
            if ((tile = tileMap[col][row]) != -1) {
              tileSprites[tile].drawAt(graphics, x, rowY);
            }
            x += 16;
            col++;
          }
          rowY -= 16;
        }
        // Later lists are drawn over earlier ones. The guard and rival are drawn between lists
        // unless their hp is -2.
        drawList(graphics, back);
        if (guard != null && guard.hp != -2) {
          guard.draw(graphics, scrollX, -scrollY - barHeight);
        }
        drawList(graphics, mid);
        drawList(graphics, frontActors);
        if (rival != null && rival.hp != -2) {
          rival.draw(graphics, scrollX, -scrollY - barHeight);
        }
        drawList(graphics, actors);
        drawList(graphics, shots);
        drawList(graphics, effects);
        drawList(graphics, mapEffects);
        // Energy bar: 39 pixels filled in proportion to energy out of 255, so 128 fills 19 pixels;
        // its colour changes below 100.
        graphics.setColor(-16777216);
        graphics.drawRect(132, viewHeight - 3 - 4, 40, 4);
        graphics.setColor(-1);
        graphics.fillRect(133, viewHeight - 3 - 4 + 1, 39, 3);
        graphics.setColor(energy < 100 ? -43657 : -16776961);
        graphics.fillRect(133, viewHeight - 3 - 4 + 1, energy * 39 / 255, 3);
        Sprites.gameSprites[5][0].draw(graphics, 127, viewHeight - 4 - 4);
        if (bossMaxHealth > 0) {
          int barX = Sprites.gameSprites[5][0].width + 7 + 40 + 5;
          int barY = viewHeight - 4 - 4;
          int barWidth = viewWidth - 2 - Sprites.gameSprites[22][0].width - barX;
          graphics.setColor(0, 0, 0);
          graphics.drawRect(barX, barY, barWidth, 6);
          graphics.setColor(255, 255, 255);
          graphics.fillRect(barX + 1, barY + 1, barWidth - 1, 5);
          barWidth--;
          // Fill is computed in 24.8 fixed point. For a 60-pixel inner bar with 5 of 20 health,
          // (60 * 5 << 8) / 20 >> 8 = 15 pixels.
          int fill = (barWidth * bossHealth << 8) / bossMaxHealth >> 8;
          graphics.setColor(204, 34, 153);
          graphics.fillRect(barX + 1, barY + 1, fill, 5);
        }
        if (dialogOpen) {
          graphics.setColor(-16777216);
          graphics.fillRect(0, viewHeight - barHeight, viewWidth, 2);
          graphics.setColor(-2434342);
          graphics.fillRect(0, viewHeight - barHeight + 2, viewWidth, barHeight - 2);
          if (showNoise) {
            if (barHeight > 6) {
              // static noise in the portrait box while the bar opens
              int lineY = viewHeight - barHeight + 4;
              int bottom = viewHeight - 2;
              int left = 2;
              int step = 5;
              int right = 34;
              for (; lineY <= bottom; lineY++) {
                for (int x = left; x <= right; x += step) {
                  int shade = Entity.randomSigned(200);
                  if (shade < 0) {
                    shade = -shade;
                  }
                  graphics.setColor(0xff000000 | shade | shade << 16);
                  graphics.drawLine(x, lineY, x + Math.min(step, right - x), lineY);
                }
              }
            }
          } else {
            // Speaker 0 always ends as portrait 3, and speaker n > 0 as n - 1. The portrait is
            // read from Sprites.miscSprites[3 + portrait].
            int portrait = 1 + speaker;
            if (portrait == 1) {
              portrait = Entity.randomSigned(5) == 1 ? 0 : 1;
            }
            if (portrait <= 1) {
              portrait = 3;
            } else {
              portrait -= 2;
            }
            int boxY = viewHeight - barHeight + 4;
            int boxX = 2;
            Sprites face = Sprites.miscSprites[3 + portrait][0];
            graphics.setColor(121, 64, 141);
            graphics.fillRect(boxX, boxY, 32, 32);
            graphics.setColor(0);
            graphics.drawRect(boxX, boxY, 32, 32);
            face.draw(graphics, boxX + (32 - face.width >> 1) + 1, boxY + (32 - face.height >> 1));
            // Shows linesPerPage lines of the current page, then the two key labels, each drawn
            // twice one pixel apart for a shadow.
            if (dialogPages > 0) {
              graphics.setColor(-16777216);
              graphics.setFont(smallFont);
              int height = smallFont.getHeight();
              int line = linesPerPage * dialogPage;
              int end = line + linesPerPage;
              if (end > dialogLines.length) {
                end = dialogLines.length;
              }
              int textY = viewHeight - barHeight + height / 2 + 4;
              int textX = 38;
              for (; line < end; line++) {
                graphics.drawString(dialogLines[line], textX, textY - 1, Graphics.TOP | Graphics.LEFT);
                textY += height;
              }
              String skipLabel = PageCache.getString(56) + PageCache.getString(42);
              String nextLabel = PageCache.getString(52) + PageCache.getString(43);
              graphics.setColor(0);
              graphics.drawString(skipLabel, 3, screenHeight - barHeight - height + 2 - 1, Graphics.TOP | Graphics.LEFT);
              graphics.drawString(nextLabel, screenWidth - menuIcon.width - 2, screenHeight - barHeight - height + 2 - 1, Graphics.TOP | Graphics.RIGHT);
              graphics.setColor(-1);
              graphics.drawString(skipLabel, 2, screenHeight - barHeight - height + 2 - 1 - 1, Graphics.TOP | Graphics.LEFT);
              graphics.drawString(nextLabel, screenWidth - menuIcon.width - 2 - 1, screenHeight - barHeight - height + 2 - 1 - 1, Graphics.TOP | Graphics.RIGHT);
            }
          }
        }
        if (flashing) {
          Sprites alert = Sprites.alertIcon;
          alert.draw(graphics, viewWidth - alert.width - 5, viewHeight - alert.height >> 1);
        }
        // A white flash lasts exactly one frame, since paint clears it.
        if (flashScreen) {
          flashScreen = false;
          graphics.setColor(-1);
          graphics.fillRect(0, 0, viewWidth, viewHeight);
        }
        String message = null;
        boolean blinkHint = false;
        switch (state) {
          case 0:
          case 5:
            // The completion menu appears only after the same 2000-tick delay that update uses
            // before taking its input.
            if (state != 0 && totalTicks - completeTime <= 2000L) {
              break;
            }
            Sprites.clearArea(graphics, screenWidth, screenHeight);
            graphics.setFont(smallFont);
            drawMenu(graphics);
            break;
          case 2:
            blinkHint = true;
            message = PageCache.getString(45);
            break;
          case 3:
            message = PageCache.getString(46);
            blinkHint = true;
            break;
          default:
            break;
        }
        if (message != null) {
          String[] lines = PageCache.wrapText(message, screenWidth - 10, titleFont);
          int height = smallFont.getHeight();
          graphics.setFont(smallFont);
          // The message block is centred vertically: (screenHeight - (height + 2) * lines) >> 1.
          int lineY = screenHeight - (height + 2) * lines.length >> 1;
          for (int i = 0; i < lines.length; i++) {
            Sprites.drawShadowText(graphics, lines[i], screenWidth >> 1, lineY);
            lineY += 2 + height;
          }
        }
        if (blinkOn && blinkHint) {
          graphics.setColor(0);
          graphics.drawString(PageCache.getString(44), (screenWidth >> 1) + 1, screenHeight - smallFont.getHeight() - 2 - 12 + 1, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(-1);
          graphics.drawString(PageCache.getString(44), screenWidth >> 1, screenHeight - smallFont.getHeight() - 2 - 12, Graphics.TOP | Graphics.HCENTER);
        }
        if (state == 1) {
          Sprites icon = menuIcon;
          icon.draw(graphics, 1, screenHeight - icon.height - barHeight - 1);
        }
        return;
      }
      return;
    }
    graphics.setFont(smallFont);
    switch (mode) {
      case -3: {
        // The story text box is 120 pixels high, centred in the space above the footer line. The
        // clip and the overlap test draw only lines that touch the box.
        int boxTop = screenHeight - lineHeight - 120 >> 1;
        int boxBottom = boxTop + 120;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (showBlank) {
          if (blinkOn) {
            graphics.setColor(-1);
            graphics.drawString(PageCache.getString(44), screenWidth >> 1, screenHeight - smallFont.getHeight() - 2 - 12, Graphics.TOP | Graphics.HCENTER);
          }
          return;
        }
        drawSparkles(graphics);
        graphics.setColor(-15524793);
        graphics.fillRect(0, boxTop, screenWidth, 121);
        graphics.setColor(-1);
        graphics.drawRect(-1, boxTop, screenWidth + 1, 121);
        graphics.setClip(0, boxTop, screenWidth, 120);
        graphics.setFont(smallFont);
        if (!storyDone) {
          int centerX = screenWidth >> 1;
          int lineY = this.storyY;
          int line = 0;
          for (; lineY < screenHeight && line < storyLines.length; lineY += lineHeight, line++) {
            if (lineY > boxTop - lineHeight && lineY < boxBottom) {
              graphics.setColor(-1);
              graphics.drawString(storyLines[line], centerX, lineY - 1, Graphics.TOP | Graphics.HCENTER);
            }
          }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int footerY = screenHeight - lineHeight;
        graphics.setColor(-1);
        graphics.drawLine(0, footerY - 1, screenWidth, footerY - 1);
        graphics.setColor(-11202219);
        graphics.fillRect(0, footerY + 1, screenWidth, screenHeight - footerY + 1);
        if (blinkOn) {
          footerY--;
          // The hint string has %B replaced by string 52 before it is drawn with a one-pixel
          // shadow.
          String hint = PageCache.replace(PageCache.getString(41), "%B", PageCache.getString(52));
          graphics.setColor(0);
          graphics.drawString(hint, (screenWidth >> 1) - 1, footerY + 4 - 1, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(-1);
          graphics.drawString(hint, screenWidth >> 1, footerY + 3 - 1, Graphics.TOP | Graphics.HCENTER);
        }
        return;
      }
      case -2:
      case 0:
      case 1:
        break;
      case -1:
        // Until the loader sets titleLoaded, this falls through to the loading text below.
        if (titleLoaded) {
          if (splashDone) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            titleImage.draw(graphics, screenWidth - titleImage.width >> 1, screenHeight - titleImage.height >> 1);
            if (blinkOn) {
              graphics.setColor(-1);
              graphics.drawString(PageCache.getString(44), screenWidth >> 1, screenHeight - smallFont.getHeight() - 12, Graphics.TOP | Graphics.HCENTER);
            }
          } else {
            graphics.setColor(-1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            splashImage.draw(graphics, screenWidth - splashImage.width >> 1, screenHeight - splashImage.height >> 1);
          }
          return;
        }
        break;
      case 2:
        // The menu draws only after its first update has set menuReady.
        if (!menuReady) {
          return;
        }
        graphics.setColor(18, 28, 70);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawSparkles(graphics);
        drawMenu(graphics);
        return;
      default:
        return;
    }
    // Modes -2, 0 and 1, and a title screen still loading, all show the loading text centred.
    if (mode == 1) {
      graphics.setColor(-15524793);
    } else {
      graphics.setColor(0);
    }
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(-1);
    graphics.drawString(GameCanvas.loadingText, screenWidth >> 1, (screenHeight >> 1) - 1, Graphics.TOP | Graphics.HCENTER);
  }

  public static void closePak() {
    closeStream();
    pakNames = null;
    pakOffsets = null;
    pakSizes = null;
  }

  // a pak starts with the header size and an index of name, offset and size
  public static void openPak(String name) {
    // Entry offsets are stored relative to the end of the header and made absolute here. Sizes are
    // read as signed shorts. After the index the stream sits at headerSize, which readResource
    // relies on. A failure leaves the index as far as it was read.
    try {
      pakPath = "/" + name + ".pak";
      closeStream();
      pakStream = new DataInputStream(GameScreen.class.getResourceAsStream(pakPath));
      short headerSize = pakStream.readShort();
      short count = pakStream.readShort();
      pakNames = new String[count];
      pakOffsets = new int[count];
      pakSizes = new int[count];
      for (int i = 0; i < count; i++) {
        pakNames[i] = pakStream.readUTF();
        pakOffsets[i] = pakStream.readInt() + headerSize;
        pakSizes[i] = pakStream.readShort();
      }
      pakPosition = headerSize;
      return;
    } catch (Exception e) {
    }
  }

  public void run() {
    // Modes 0, -1 and -2 load shared data; mode 1 loads a level. Story screens do nothing here.
    if (mode != -3) {
      if (mode == 0 || mode == -1 || mode == -2) {
        // Shared data loads only once, while Sprites.gameSprites is null. The reads from 2.dat must
        // follow the file's layout exactly, since no entry is named.
        if (Sprites.gameSprites == null) {
          try {
            if (!pakLoaded) {
              pakLoaded = true;
              openPak("all");
            }
            // Animations from 1.dat load only while Entity.weaponFrames is still null.
            if (Entity.weaponFrames == null) {
              DataInputStream stream = new DataInputStream(openStream("1.dat"));
              Entity.loadAnimations(stream);
              stream.close();
            }
            DataInputStream stream = new DataInputStream(openStream("2.dat"));
            // 2.dat starts with the level file names; levelNo indexes this list when a level
            // loads.
            levelFiles = new String[stream.readByte()];
            for (int i = 0; i < levelFiles.length; i++) {
              levelFiles[i] = stream.readUTF();
            }
            Entity.kindFrames = PageCache.readBytes(stream);
            Entity.kindWidths = PageCache.readBytes(stream);
            Entity.kindHeights = PageCache.readBytes(stream);
            Entity.kindScores = readInts(stream);
            Entity.kindSounds = readShortTable(stream);
            Entity.kindSpeeds = PageCache.readBytes(stream);
            Entity.kindJumps = PageCache.readBytes(stream);
            Entity.kindTimers = readShorts(stream);
            Entity.kindPoints = readInts(stream);
            Entity.kindBonuses = readInts(stream);
            Entity.kindDelays = readShorts(stream);
            Entity.kindDamage = PageCache.readBytes(stream);
            Entity.kindHealth = PageCache.readBytes(stream);
            Entity.kindDrops = readByteTable(stream);
            Entity.kindGravity = PageCache.readBytes(stream);
            Entity.kindMasks = readLongs(stream);
            Entity.kindSolid = readBooleans(stream);
            Entity.kindLayers = PageCache.readBytes(stream);
            Entity.kindOffsetsX = PageCache.readBytes(stream);
            Entity.kindOffsetsY = PageCache.readBytes(stream);
            surfaceTiles = PageCache.readBytes(stream);
            env0Decorated = readBooleans(stream);
            env0Solid = readBooleans(stream);
            env0Flags = readBooleans(stream);
            env0Tiles = PageCache.readBytes(stream);
            env3Decorated = readBooleans(stream);
            env3Solid = readBooleans(stream);
            env3Flags = readBooleans(stream);
            env3Tiles = PageCache.readBytes(stream);
            speakerFrames = PageCache.readBytes(stream);
            speakerAlt = PageCache.readBytes(stream);
            envDecorated[0] = env0Decorated;
            envDecorated[3] = env3Decorated;
            envSolid[0] = env0Solid;
            envSolid[3] = env3Solid;
            envTiles[0] = env0Tiles;
            envTiles[3] = env3Tiles;
            envFlags[0] = env0Flags;
            envFlags[3] = env3Flags;
            Entity.shotFrames = PageCache.readBytes(stream);
            Entity.shotSpeeds = PageCache.readBytes(stream);
            Entity.shotRanges = PageCache.readBytes(stream);
            Entity.shotDamage = PageCache.readBytes(stream);
            Entity.shotWidths = PageCache.readBytes(stream);
            Entity.shotHeights = PageCache.readBytes(stream);
            Entity.shotPatterns = readIntTable(stream);
            Entity.shotTimings = readIntTable(stream);
            Entity.effectFrames = PageCache.readBytes(stream);
            Entity.effectSpeeds = PageCache.readBytes(stream);
            Entity.effectLifetimes = PageCache.readBytes(stream);
            Entity.effectWidths = PageCache.readBytes(stream);
            Entity.effectHeights = PageCache.readBytes(stream);
            Entity.effectColors = PageCache.readBytes(stream);
            Entity.effectScores = readInts(stream);
            Entity.effectPoints = readInts(stream);
            Entity.layerOffsets = PageCache.readBytes(stream);
            Entity.skyMargins = PageCache.readBytes(stream);
            // Each of 29 poses has 12 slots. Slots 0 to 3 always take the base frames, and each
            // slot whose mask bit is set reads its own frames, overriding the base. A mask with
            // bits 12 and 1 gives base frames in slots 0, 2, 3 and 6 to 9, own frames in slot 1,
            // and null in 4, 5, 10 and 11.
            int poseCount = 29;
            int slotCount = 12;
            byte[][][] poses = new byte[poseCount][slotCount][];
            for (int pose = 0; pose < poseCount; pose++) {
              short mask = stream.readShort();
              byte[] base = PageCache.readBytes(stream);
              // the top bit shares the base frames with slots 6 to 9
              if ((mask & 1 << slotCount) != 0) {
                poses[pose][8] = base;
                poses[pose][6] = base;
                poses[pose][9] = base;
                poses[pose][7] = base;
              }
              poses[pose][1] = base;
              poses[pose][0] = base;
              poses[pose][3] = base;
              poses[pose][2] = base;
              for (int slot = 0; slot < slotCount; slot++) {
                if ((mask & 1 << slot) != 0) {
                  poses[pose][slot] = PageCache.readBytes(stream);
                }
              }
            }
            Entity.poseFrames = poses;
            stream.close();
            Sprites.initSprites();
            Sprites.loadGameSprites();
            menuIcon = Sprites.gameSprites[0][0];
            Sprites.startMusic();
            Sprites.playTrack(0);
            closeStream();
            // The misc pak's splash and title rows load only on the first run.
            if (firstRun) {
              firstRun = false;
              closeStream();
              openPak("misc");
              Sprites.loadSpriteRow(0, Sprites.miscSprites, "m");
              Sprites.loadSpriteRow(10, Sprites.miscSprites, "m");
              closeStream();
              closePak();
              // The splash images are held here and removed from Sprites.miscSprites. Clearing these two
              // fields at the title then releases them.
              splashImage = Sprites.miscSprites[0][0];
              titleImage = Sprites.miscSprites[10][0];
              Sprites.miscSprites[0] = null;
              Sprites.miscSprites[10] = null;
            }
          } catch (Exception e) {
          }
        }
        // The stream closes even when loading failed. A title screen then waits for input, and any
        // other loader goes straight to the main menu.
        closeStream();
        if (!autoStart) {
          canvas.currentScreen = new GameScreen((byte) 2);
        } else {
          titleLoaded = true;
        }
        return;
      }
      // Starting a level at or past the unlocked frontier raises highestUnlocked to levelNo + 1
      // and saves: with 3 unlocked, level 3 makes it 4. Level 10 is not loaded; it starts the
      // ending story instead.
      if (levelNo + 1 >= highestUnlocked) {
        if (levelNo == 10) {
          GameScreen screen = new GameScreen((byte) 2, true);
          screen.showBlank = showBlank;
          canvas.currentScreen = screen;
          return;
        }
        highestUnlocked = (byte) (levelNo + 1);
        save();
      }
      try {
        // Levels 0 to 4 read from the env1 pak and later ones from env2.
        if (levelNo < 5) {
          openPak("env1");
        } else {
          openPak("env2");
        }
        DataInputStream stream = new DataInputStream(openStream("_" + levelFiles[levelNo]));
        // Level header: an ignored byte, the string id of the level name, an ignored byte, the
        // environment index, then another ignored byte before the map.
        stream.readByte();
        byte nameId = stream.readByte();
        stream.readByte();
        levelName = PageCache.getString(nameId);
        envIndex = stream.readByte();
        stream.readByte();
        Runtime.getRuntime().gc();
        GameScreen screen = new GameScreen(stream);
        canvas.currentScreen = screen;
      } catch (Exception e) {
      }
    }
  }

  /**
   * All the readers below share one format: a signed count byte, then the values. A count of zero
   * or less gives null rather than an empty array, so callers must allow null entries.
   */
  public static short[] readShorts(DataInputStream stream) throws Exception {
    short[] values = null;
    byte count = stream.readByte();
    if (count > 0) {
      values = new short[count];
      for (int i = 0; i < count; i++) {
        values[i] = stream.readShort();
      }
      return values;
    }
    return values;
  }

  public static int[] readInts(DataInputStream stream) throws Exception {
    int[] values = null;
    byte count = stream.readByte();
    if (count > 0) {
      values = new int[count];
      for (int i = 0; i < count; i++) {
        values[i] = stream.readInt();
      }
      return values;
    }
    return values;
  }

  public static long[] readLongs(DataInputStream stream) throws Exception {
    long[] values = null;
    byte count = stream.readByte();
    if (count > 0) {
      values = new long[count];
      for (int i = 0; i < count; i++) {
        values[i] = stream.readLong();
      }
      return values;
    }
    return values;
  }

  public static boolean[] readBooleans(DataInputStream stream) throws Exception {
    boolean[] values = null;
    byte count = stream.readByte();
    if (count > 0) {
      values = new boolean[count];
      for (int i = 0; i < count; i++) {
        values[i] = stream.readBoolean();
      }
      return values;
    }
    return values;
  }

  /**
   * Table rows come from readInts, so a row can be null when its count is zero.
   */
  public static int[][] readIntTable(DataInputStream stream) throws Exception {
    byte count = stream.readByte();
    int[][] table = new int[count][];
    for (int i = 0; i < count; i++) {
      table[i] = readInts(stream);
    }
    return table;
  }

  public static byte[][] readByteTable(DataInputStream stream) throws Exception {
    byte count = stream.readByte();
    byte[][] table = new byte[count][];
    for (int i = 0; i < count; i++) {
      table[i] = PageCache.readBytes(stream);
    }
    return table;
  }

  public static short[][] readShortTable(DataInputStream stream) throws Exception {
    byte count = stream.readByte();
    short[][] table = new short[count][];
    for (int i = 0; i < count; i++) {
      table[i] = readShorts(stream);
    }
    return table;
  }

  public static ByteArrayInputStream openStream(String name) throws Exception {
    return new ByteArrayInputStream(readResource(name));
  }

  public static Image loadImage(String name) throws Exception {
    byte[] data = readResource(name);
    lastImageSize = "" + data.length;
    return Image.createImage(data, 0, data.length);
  }

  /**
   * Finds the entry by a linear name search and returns null when no entry has that name.
   * Sequential reads in index order never reopen the file. pakPosition moves to the entry's end
   * before readFully.
   */
  public static byte[] readResource(String name) throws Exception {
    for (int i = 0; i < pakNames.length; i++) {
      if (name.equals(pakNames[i])) {
        // the pak stream only reads forward, reopen it to go back
        if (pakOffsets[i] < pakPosition || pakStream == null) {
          closeStream();
          pakStream = new DataInputStream(GameScreen.class.getResourceAsStream(pakPath));
          pakPosition = 0;
        }
        pakStream.skip(pakOffsets[i] - pakPosition);
        byte[] data = new byte[pakSizes[i]];
        pakPosition = pakOffsets[i] + pakSizes[i];
        pakStream.readFully(data);
        return data;
      }
    }
    return null;
  }

  /**
   * Resets pakPosition with the stream, so the next readResource reopens the pak from the start.
   */
  public static void closeStream() {
    if (pakStream != null) {
      try {
        pakStream.close();
        pakStream = null;
        pakPosition = 0;
      } catch (Exception e) {
      }
    }
  }

  /**
   * Chains to mode -3 with no thread, 20 particles and track 0. Type 1 tells story 39 and clears
   * that cached string afterwards; type 2 tells story 40.
   */
  public GameScreen(byte storyType, boolean story) {
    this((byte) -3);
    Sprites.playTrack(0);
    this.storyType = storyType;
    initBuffer(20);
    switch (storyType) {
      case 1:
        setStory(39);
        PageCache.strings[39] = null;
        break;
      case 2:
        setStory(40);
        break;
      default:
        break;
    }
  }

  public void setStory(int textId) {
    // Lines are wrapped to the screen width less 3 pixels each side, after %U is replaced by the
    // difficulty name.
    storyLines = PageCache.wrapText(PageCache.replace(PageCache.getString(textId), "%U", difficultyName()), screenWidth - 3 - 3, smallFont);
    lineHeight = smallFont.getHeight() + 1;
    // Scrolling stops once every line plus one spare line has passed above the top of the screen.
    storyEnd = -(lineHeight * (storyLines.length + 1));
    storyDone = false;
    // The text starts 5 pixels below the box bottom. With screenHeight 208 and lineHeight 13, the
    // box top is (208 - 13 - 120) >> 1 = 37, so the text starts at 162.
    storyY = (screenHeight - lineHeight - 120 >> 1) + 120 + 5;
  }

  /**
   * Builds a level from a stream positioned after the level header: sprites, tile map, triggers,
   * items, spawners, parts and ground rows, then the entity setup and the active trigger list.
   * Load errors are swallowed, and the trigger loop after the try still needs triggers to exist.
   */
  public GameScreen(DataInputStream stream) {
    this((byte) -3);
    inLevel = true;
    MapActor.shieldedTurret = null;
    MapActor.bossChaser = null;
    viewWidth = GameCanvas.screenWidth;
    viewHeight = GameCanvas.screenHeight;
    viewCenterX = GameCanvas.screenWidth / 2;
    viewCenterY = GameCanvas.screenHeight / 2;
    try {
      PageCache.game = this;
      Sprites.loadLevel(levelNo);
      closeStream();
      // Extra sprite rows depend on the level number. Row 3 + difficulty of miscSprites holds the
      // portraits that paint reads with the same offset.
      if (levelNo == 9) {
        openPak("env1");
        Sprites.loadSpriteRow(3, Sprites.env0Sprites, "o");
        closeStream();
      }
      openPak("misc");
      if (levelNo == 9) {
        Sprites.loadSpriteRow(1, Sprites.miscSprites, "m");
      }
      if (levelNo == 8) {
        Sprites.loadSpriteRow(2, Sprites.miscSprites, "m");
      }
      Sprites.loadSpriteRow(3 + difficulty, Sprites.miscSprites, "m");
      if (levelNo == 9) {
        Sprites.loadSpriteRow(6, Sprites.miscSprites, "m");
      }
      if (levelNo == 8) {
        Sprites.loadSpriteRow(7, Sprites.miscSprites, "m");
      }
      if (levelNo == 3 || levelNo == 4 || levelNo == 7 || levelNo == 8) {
        Sprites.loadSpriteRow(8, Sprites.miscSprites, "m");
      }
      if (levelNo == 4 || levelNo == 6 || levelNo == 7 || levelNo == 9) {
        Sprites.loadSpriteRow(9, Sprites.miscSprites, "m");
      }
      closeStream();
      closePak();
      tileSprites = Sprites.tileSet;
      decorated = envDecorated[envIndex];
      solid = envSolid[envIndex];
      this.tileData = envTiles[envIndex];
      tileFlags = envFlags[envIndex];
      // The high bit of the column count is masked off; the row count is used as read.
      mapCols = stream.readShort() & 0x7fff;
      mapRows = stream.readShort();
      mapWidth = mapCols * 16;
      mapHeight = mapRows * 16;
      tileMap = new byte[mapCols][mapRows];
      // rows are stored top down and run-length encoded
      for (int row = 0; row < mapRows; row++) {
        for (int col = 0; col < mapCols; col++) {
          byte value = stream.readByte();
          // A byte with the high bit set starts a run: its low 7 bits give the length and the next
          // byte the tile. 0x83 then 5 fills three cells with tile 5; col moves 2 ahead here and
          // the loop adds the third.
          if ((value & 0x80) != 0) {
            byte tile = stream.readByte();
            byte run = (byte) ((value & 0x7f) - 1);
            col += run;
            for (; run >= 0; run--) {
              tileMap[col - run][mapRows - 1 - row] = tile;
            }
          } else {
            // A literal copies bit 6 into bit 7, so 0x7F becomes -1, the empty tile, while values
            // below 0x40 stay as they are.
            tileMap[col][mapRows - 1 - row] = (byte) (value | (value & 0x40) << 1);
          }
        }
      }
      // decorated tiles get their variant from the end of the tile set
      byte[] variants = new byte[tileSprites.length];
      // Tile ids are walked downward, and each decorated tile takes the next free id from the top.
      // With ten sprites and tiles 9 and 4 decorated, tile 9 maps to 9 and tile 4 to 8.
      int spare = tileSprites.length - 1;
      for (int tile = spare; tile >= 0; tile--) {
        if (decorated[tile]) {
          variants[tile] = (byte) spare;
          spare--;
        }
      }
      for (int col = 0; col < mapCols; col++) {
        for (int row = mapRows - 1; row >= 0; row--) {
          if (tileMap[col][row] == 255) {
            tileMap[col][row] = -1;
          }
          byte tile = tileMap[col][row];
          // A solid tile with the environment's surface tile directly above it, at row + 1, is
          // swapped for its variant. The top row has no row above it.
          if (tile != -1 && solid[tile] && row > 0 && row < mapRows - 1 && tileMap[col][row + 1] == surfaceTiles[envIndex] && variants[tile] > 0) {
            tileMap[col][row] = variants[tile];
          }
        }
      }
      byte triggerCount = stream.readByte();
      triggers = new PageCache[triggerCount];
      for (int i = 0; i < triggerCount; i++) {
        // The second constructor argument tells PageCache which record is being read: 0 triggers,
        // 1 spawners, 2 parts.
        triggers[i] = new PageCache(stream, (byte) 0);
      }
      byte itemCount = stream.readByte();
      if (itemCount > 0) {
        // Items are kind and argument pairs that spawnItems looks up by index.
        tileArgs = new byte[itemCount];
        tileKinds = new byte[itemCount];
        for (int i = 0; i < itemCount; i++) {
          tileKinds[i] = stream.readByte();
          tileArgs[i] = stream.readByte();
        }
      }
      byte spawnerCount = stream.readByte();
      if (spawnerCount > 0) {
        spawners = new PageCache[spawnerCount];
        for (int i = 0; i < spawnerCount; i++) {
          spawners[i] = new PageCache(stream, (byte) 1);
        }
      }
      byte partCount = stream.readByte();
      parts = new PageCache[partCount];
      for (int i = 0; i < partCount; i++) {
        parts[i] = new PageCache(stream, (byte) 2);
      }
      stream.close();
      closeStream();
      closePak();
      // Every column starts covered, so its lowest solid tile cannot be taken as a platform.
      boolean[] covered = new boolean[mapCols];
      for (int i = 0; i < mapCols; i++) {
        covered[i] = true;
      }
      Entity.groundRows = new byte[mapCols];
      // the lowest open surface of a column is its ground, solid runs above it are platforms
      for (int row = 0; row < mapRows - 1; row++) {
        for (int col = 0; col < mapCols; col++) {
          byte tile = tileMap[col][row];
          if (tile != -1 && solid[tile]) {
            // In a column whose ground is already found, a solid tile starts a platform. The run
            // extends right through solid tiles, becomes one PageCache of that length, and the
            // scan resumes after it.
            if (!covered[col]) {
              int start = col;
              col++;
              for (; col < mapCols; col++) {
                byte next = tileMap[col][row];
                if (next == -1 || !solid[next]) {
                  break;
                }
              }
              new PageCache(start, row, col - start);
              col--;
              continue;
            }
            // The row loop stops at mapRows - 2, so row + 1 is always inside the map. A solid tile
            // with nothing solid above marks the column's ground row.
            byte above = tileMap[col][row + 1];
            covered[col] = above != -1 && solid[above];
            if (!covered[col]) {
              Entity.groundRows[col] = (byte) row;
            }
          }
        }
      }
    } catch (Exception e) {
    }
    Entity.startLevel(this);
    for (int i = 0; i < triggers.length; i++) {
      byte kind = (byte) (triggers[i].kind & 0xf);
      // Kind-0 triggers run on the first update. Kinds 1 and 2 go into active, before the first
      // node with a larger or equal left edge, which keeps the list ordered by minX.
      if (kind == 0) {
        queueTrigger(i);
      } else if (kind == 2 || kind == 1) {
        int left = triggers[i].minX;
        PageCache node;
        for (node = active.next; node != null && ((PageCache) node.owner).minX < left; node = node.next) {
        }
        active.addChild(triggers[i], node);
      }
    }
    initBuffer(30);
    System.gc();
    GameCanvas.keyState = 0;
    showBlank = false;
  }

  public void queueTrigger(int index) {
    tickList.addChild(triggers[index], null);
  }

  /**
   * Each call counts the part down by one, and the part runs on the next update once its counter
   * reaches zero or less. A part starting at 2 needs two calls. A negative index is ignored.
   */
  public void setPartState(int index) {
    if (index < 0) {
      return;
    }
    if (--parts[index].state <= 0) {
      delayList.addChild(parts[index], null);
    }
  }

  /**
   * update turns state 4 into the completion menu on its next call; bossHealth 0 empties the boss
   * bar.
   */
  public void completeLevel() {
    introPlayed = true;
    state = 4;
    bossHealth = 0;
  }

  public void handleEvent(byte type, byte arg, PageCache source, boolean flag) {
    // Only type 0 with arg 0 is handled: the player is made at the source position in pixels with
    // the start lives, and the camera moves to it at once.
    if (type == 0 && arg == 0) {
      player = new MapActor((byte) 0, source.x >> 10, source.y >> 10, actors, (byte) difficulty);
      player.lives = startLives;
      updateCamera();
    }
  }

  public void spawnItems(byte[] items, int x, int y, boolean scatter, PageCache source) {
    if (items != null) {
      // Items are spawned from the last to the first. Kinds -1, 0 and 14 make nothing.
      for (int i = items.length - 1; i >= 0; i--) {
        byte item = items[i];
        byte kind = tileKinds[item];
        byte arg = tileArgs[item];
        switch (kind) {
          case -1:
          case 0:
          case 14:
            break;
          case 12: {
            // One tile is 16 pixels, 16384 in fixed point. Twenty projectiles start 96 pixels left
            // of the view, one row above that column's ground. Each moves left by 90000 / (j + 1)
            // and on by a twentieth of the view height.
            int stepY = (viewHeight << 10) / 20;
            int dropX = viewLeft - 98304;
            int dropY = (Entity.groundRows[dropX / 16384] + 1) * 16384;
            int spread = 90000;
            for (int j = 0; j < 20; j++) {
              dropX -= spread / (j + 1);
              dropY += stepY;
              Entity.spawnProjectile(null, this, (byte) 7, dropX >> 10, dropY >> 10, 0);
            }
            rainTicks = 20;
            break;
          }
          default:
            // Scattered items get a random starting velocity; others start at rest.
            if (scatter) {
              new Entity(x >> 10, y >> 10, Entity.random(4), 5 + Entity.randomSigned(3), kind, arg).source = source;
              break;
            }
            new Entity(x >> 10, y >> 10, 0, 0, kind, arg).source = source;
            break;
        }
      }
      return;
    }
  }

  public void attachActor(PageCache target, byte kind, short arg) {
    if (kind == 4) {
      return;
    }
    target.sprite = new Entity(target, kind, arg);
  }

  public void spawnEnemies(PageCache source, byte spawnerIndex, boolean atSource) {
    PageCache spawner = spawners[spawnerIndex];
    int sourceX = source.x;
    int sourceY = source.y;
    // spawner.mode is the number of enemies, and source.state grows by one per enemy.
    for (int i = 0; i < spawner.mode; i++) {
      source.state++;
      int spawnX = sourceX;
      int spawnY = sourceY;
      if (!atSource) {
        // viewLeft equals viewRight only before updateCamera has ever run, since it sets them at
        // least 40000 apart.
        if (this.viewLeft == viewRight) {
          updateCamera();
        }
        int cameraCenter = this.lastCameraX;
        // The low nibble of the spawner kind picks the side: 0 left, 1 right, 2 a random side.
        int side = spawner.kind & 0xf;
        if (side == 2) {
          side = Entity.randomSigned(2);
        }
        if (side < 0) {
          side = -side;
        }
        int edge;
        int offset;
        if (side == 0) {
          edge = this.viewLeft;
          offset = -1;
        } else {
          edge = viewRight;
          offset = 1;
        }
        // Enemies appear one tile outside the chosen view edge, kept within columns 1 to mapCols -
        // 3, one row above ground, with a small random x offset.
        int col = edge / 16384 + offset;
        if (col < 1) {
          col = 1;
        }
        if (col >= mapCols - 2) {
          col = mapCols - 3;
        }
        int row = Entity.groundRows[col] + 1;
        spawnX = col * 16384 + Entity.randomSigned(2048);
        spawnY = row * 16384 + 10240;
      }
      // Spawn x is kept 24 pixels from both level edges.
      if (spawnX < 24576) {
        spawnX = 24576;
      }
      if (spawnX + 24576 >= Entity.levelWidth) {
        spawnX = Entity.levelWidth - 24577;
      }
      // Flipped spawners put their enemies in frontActors with side 1; others go to actors with
      // side 0.
      new MapActor(source, spawner, spawner.param, (byte) spawner.count, spawnX, spawnY, spawner.flipped ? frontActors : actors).side = spawner.flipped ? (byte) 1 : (byte) 0;
    }
  }

  public void stopSlowMotion() {
    slowMotion = false;
    slowMotionId = -1;
  }

  /**
   * Drops the level-wide statics so the next level starts without them.
   */
  public void releaseLevel() {
    Sprites.releaseSprites();
    Entity.hitCache = null;
    PageCache.game = null;
    PageCache.poolHead = null;
    PageCache.poolTail = null;
    Entity.groundRows = null;
    Entity.spawnCache = null;
  }

  /**
   * The menu screen is made first. When recording, the score goes into the descending table before
   * the first smaller entry, and the last entry drops off. With [900, 500, ...] a score of 600
   * lands at index 1, and an equal score goes below existing ones. Saving happens only when the
   * table changed.
   */
  public void finishGame(boolean record) {
    releaseLevel();
    canvas.currentScreen = new GameScreen((byte) 2);
    if (record) {
      Entity.tallyScore(this);
      long score = Entity.score;
      Entity.score = 0L;
      boolean inserted = false;
      long[] scores = bestScores;
      for (int i = 0; i < 10 && !inserted; i++) {
        if (scores[i] < score) {
          inserted = true;
          for (int j = 9; j > i; j--) {
            scores[j] = scores[j - 1];
          }
          scores[i] = score;
        }
      }
      if (inserted) {
        save();
      }
      // showRight and showLeft are static, so setting them after setMenu(6) changes the arrows of
      // the new screen's score menu.
      canvas.currentScreen.setMenu((byte) 6);
      showRight = true;
      showLeft = false;
    }
    System.gc();
  }

  public void showIntro() {
    state = 2;
    GameCanvas.keyState = 0;
    // The intro message times out 3000 ticks after this.
    introTime = totalTicks;
  }

  public void showGameOver() {
    state = 3;
    GameCanvas.keyState = 0;
  }

  /**
   * Opening saves the play state and shows menu 8 from its first item; closing restores the saved
   * state.
   */
  public void toggleOverlay() {
    GameCanvas.keyState = 0;
    lastMenuIndex = 0;
    if (menuOpen) {
      state = savedState;
    } else {
      savedState = state;
      state = 0;
      setMenu((byte) 8);
    }
    menuOpen = !menuOpen;
  }

  public void updateList(PageCache list) {
    for (PageCache node = list.next; node != null; node = node.next) {
      ((Entity) node.owner).update();
    }
  }

  /**
   * Runs only after the update pass, and every node must own a MapActor.
   */
  public void markList(PageCache list) {
    PageCache node = list.next;
    while (node != null) {
      MapActor actor = (MapActor) node.owner;
      node = node.next;
      actor.canSwitchTarget = true;
    }
  }

  // takes the next "$"-separated entry of the dialog script; the second character picks the speaker
  public boolean nextDialog() {
    if (this.dialogScript != null && this.dialogScript.length() != 0) {
      String script = this.dialogScript;
      int end = script.length();
      // The script starts with "$"; this entry runs to the next "$" after position 0, or to the
      // end. Character 1 picks the speaker, the text starts at character 2, and the rest stays in
      // dialogScript from its "$".
      int marker = script.indexOf("$", 1);
      if (marker != -1) {
        end = marker;
      }
      char speakerCode = script.charAt(1);
      // '0' takes speakerFrames by difficulty, '1' takes speaker 0, and any other code takes
      // speakerFrames through speakerAlt.
      if (speakerCode == '0') {
        speaker = speakerFrames[difficulty];
      } else if (speakerCode == '1') {
        speaker = 0;
      } else {
        speaker = speakerFrames[speakerAlt[difficulty]];
      }
      String text = script.substring(2, end);
      this.dialogScript = this.dialogScript.substring(end, this.dialogScript.length());
      dialogLines = PageCache.wrapText(PageCache.replace(PageCache.replace(text, "%U", difficultyName()), "%B", PageCache.getString(52)), viewWidth - 40, smallFont);
      // Pages hold as many lines as fit in 34 pixels. With a 12-pixel font that is 2 lines, so 5
      // lines make 3 pages.
      linesPerPage = 34 / smallFont.getHeight();
      dialogPages = dialogLines.length / linesPerPage;
      if (dialogLines.length % linesPerPage != 0) {
        dialogPages++;
      }
      dialogPage = 0;
      // false means a new entry was loaded; true means the script is used up.
      return false;
    }
    dialogPages = 0;
    dialogPage = 0;
    dialogLines = null;
    return true;
  }

  public void drawList(Graphics graphics, PageCache list) {
    for (PageCache node = list.next; node != null; node = node.next) {
      ((Entity) node.owner).draw(graphics, scrollX, -scrollY - barHeight);
    }
  }

  public void updateCamera() {
    // When neither moving nor locked, the camera sits on the player's centre.
    if (!cameraMoving && !cameraLocked) {
      if (player != null) {
        this.cameraX = player.worldX + player.width / 2;
        this.cameraY = player.worldY + player.height / 2;
      }
    } else if (cameraMoving) {
      int targetX;
      int targetY;
      if (camNode != null) {
        targetX = camNode.x;
        targetY = camNode.y;
      } else {
        targetX = camTarget.worldX + camTarget.width / 2;
        targetY = camTarget.worldY + camTarget.height / 2;
      }
      // Each axis steps by cameraSpeed toward the target and stops on it. Without smoothing the
      // camera jumps there at once.
      if (targetX < this.cameraX) {
        this.cameraX -= cameraSpeed;
        if (this.cameraX < targetX) {
          this.cameraX = targetX;
        }
      } else {
        this.cameraX += cameraSpeed;
        if (this.cameraX > targetX) {
          this.cameraX = targetX;
        }
      }
      if (targetY < this.cameraY) {
        this.cameraY -= cameraSpeed;
        if (this.cameraY < targetY) {
          this.cameraY = targetY;
        }
      } else {
        this.cameraY += cameraSpeed;
        if (this.cameraY > targetY) {
          this.cameraY = targetY;
        }
      }
      if (!cameraSmooth) {
        this.cameraX = targetX;
        this.cameraY = targetY;
      }
      // On arrival the camera's part counts down. The lock ends only when the target was the
      // player.
      if (this.cameraX == targetX && this.cameraY == targetY) {
        cameraMoving = false;
        if (cameraPart >= 0) {
          setPartState(cameraPart);
        }
        cameraPart = 0;
        if (camTarget == player) {
          cameraLocked = false;
        }
      }
    }
    int x = this.cameraX;
    int y = this.cameraY;
    // The camera centre is held half a view width inside the scroll bounds.
    int margin = viewCenterX << 10;
    if (x < Entity.minScrollX + margin) {
      x = Entity.minScrollX + margin;
    }
    if (x > Entity.maxScrollX - margin) {
      x = Entity.maxScrollX - margin;
    }
    lastCameraX = x;
    lastCameraY = y;
    // The active range reaches 20000 units past each view edge; spawnEnemies places enemies just
    // outside it.
    viewLeft = x - margin - 20000;
    viewRight = x + margin + 20000;
    // Adds 512 so the shift rounds to the nearest pixel.
    int pixelX = x + 512 >> 10;
    int pixelY = y + 512 >> 10;
    // scrollX stays between viewWidth - mapWidth and 0. With a view centre of 88 and the camera at
    // pixel 50, 38 is clamped to 0.
    scrollX = (short) (viewCenterX - pixelX);
    if (scrollX > 0) {
      scrollX = 0;
    } else if (scrollX < viewWidth - this.mapWidth) {
      scrollX = (short) (viewWidth - this.mapWidth);
    }
    scrollY = (short) (viewCenterY - pixelY);
    // scrollY is capped at 16 pixels per Sprites.maxScrollRows, and lockScroll holds it at that
    // cap.
    if (scrollY > 16 * Sprites.maxScrollRows || lockScroll) {
      scrollY = 16 * Sprites.maxScrollRows;
    }
  }

  public void setCameraTarget(PageCache node, Entity target, byte part, boolean smooth, byte speed) {
    cameraLocked = true;
    cameraMoving = true;
    camTarget = target;
    this.camNode = node;
    this.cameraPart = part;
    cameraSmooth = smooth;
    // Speed is given in pixels per update and stored in fixed point.
    cameraSpeed = speed << 10;
  }

  public void setBounds(int min, int max) {
    Entity.minScrollX = min;
    Entity.maxScrollX = max;
    boundsSet = true;
  }

  /**
   * Restores the full map width as scroll bounds and returns the camera to its last clamped
   * position.
   */
  public void resetBounds() {
    Entity.minScrollX = 0;
    Entity.maxScrollX = mapWidth << 10;
    boundsSet = false;
    cameraX = lastCameraX;
    cameraY = lastCameraY;
  }

  public void stop() {
  }
}
