/*
 * A J2ME full-screen canvas that runs the app's own game thread. That thread loads resources while
 * a splash screen shows a progress bar, then loops: it handles at most one queued key, updates the
 * game, paints into the off-screen buffer and sleeps until the frame time is used up. An int state
 * picks the screen (splash, intro images, language list, main and level menus, help, score list,
 * name entry, game), and changeState moves between screens, resets the per-screen flags and passes
 * any state it does not handle to LiftyShiftyGame. Most fields are static and are shared between
 * the game thread and the host's callbacks for keys, show/hide, commands and resize, so the
 * painting and keyLock flags keep key handling and painting apart. The language index, sound and
 * vibration flags, the player name and the game's data are kept in a record store through
 * loadConfig and saveConfig.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores the instance in the static field me, through which the static methods
 * reach repaint, serviceRepaints, the display and the command listener.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable, CommandListener {
  /**
   * prevState is the screen that changeState last left; handleScoreKey and handleLanguageKey use
   * it to go back, and gameOver and advanceSplash overwrite it with 1 so those screens return to
   * the main menu.
   */
  private static int prevState = -1, pendingState = -1;
  /**
   * Carries one key from keyPressed on the host's event thread to handleKeyInput on the game
   * thread; 0 means none, and a newer key overwrites one not yet taken.
   */
  private static int pressedKey = 0;
  private static final Random rnd = new Random();

  /**
   * super(false) leaves key events enabled, so keys arrive through keyPressed and keyReleased. The
   * splash images are loaded before the thread starts because the first paint in run draws them.
   */
  public GameCanvas(Init app, Display d) {
    super(false);
    setFullScreenMode(true);
    me = this;
    splashLogo = GraphicsUtil.loadImage("/de1.png");
    progressBar = GraphicsUtil.loadImage("/de2.png");
    GraphicsUtil.setCanvas(this);
    KeyState.init(this);
    midlet = app;
    this.display = d;
    this.display.setCurrent(this);
    // Five cells for the name on the name-entry screen; handleNameEntryKey also limits the cursor
    // to positions 0 to 4.
    nameChars = new char[5];
    System.gc();
    // The thread is started last, once every field that run reads has been set.
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * When the canvas is hidden during a running game, the game is left through pauseGame, which may
   * return a state, defer the exit to the end of a paint, or open the main menu itself. Held keys
   * are cleared so none stays pressed on return, and the music stops.
   */
  public void hideNotify() {
    int res = -1;
    paintfirst = true;
    if (state == 2 && fSubstate == 0) {
      res = pauseGame();
      // Clearing checkmusic keeps the menu from starting the theme until showNotify raises it
      // again.
      checkmusic = 0;
    }
    KeyState.pressedKeys = 0;
    stopMusic();
    if (res != -1) {
      changeState(res);
    }
  }

  /**
   * On return, a running game is left in the same way; pauseGame does nothing when fSubstate is
   * already 1. checkmusic is raised so the next menu, help, score or name-entry paint restarts the
   * theme.
   */
  public void showNotify() {
    int res = -1;
    paintfirst = true;
    if (state == 2) {
      res = pauseGame();
    }
    checkmusic = 1;
    KeyState.pressedKeys = 0;
    if (res != -1) {
      changeState(res);
    }
  }

  private static Graphics g;

  /**
   * Called by the host and by run once per frame. Apart from the flushing pass, it draws into
   * bufferGraphics rather than the Graphics passed in, and then flushes that buffer to the screen.
   */
  public void paint(Graphics alg) {
    // A paint that arrives while flushGraphics runs is the host showing the buffer; super.paint
    // shows it, and the game must not draw over it again.
    if (flushing) {
      super.paint(alg);
      return;
    }
    paintCount++;
    boolean doPaint = true;
    // splashState 1 means the app is ending: the run loop stops, so nothing more is drawn.
    if (splashState == 1) {
      painting = 0;
      return;
    }
    // Blocks a second paint while one is running or a key is being handled. The run loop and the
    // repaint in setLoadProgress both enter here. The wait screen bypasses this guard.
    if (waitScreen == 0 && (painting == 1 || keyLock)) {
      return;
    }
    painting = 1;
    if (bufferGraphics == null) {
      bufferGraphics = getGraphics();
    }
    alg = bufferGraphics;
    // While changeState shows the loading screen, renderer draws it; run clears waitScreen on its
    // next pass so the new screen can paint.
    if (waitScreen == 1) {
      renderer.paintLoading(alg);
      flushGraphics();
      painting = 0;
      return;
    }
    g = alg;
    if (menuFont != null) {
      GraphicsUtil.setFont(g, menuFont);
    }
    // The clip is reset because earlier screens leave narrower clips set on the shared buffer.
    g.setClip(0, 0, w, h);
    if (state != -1) {
      if (state == 0) {
        drawSplash(g);
      } else if (state == 11) {
        drawIntroImages(g);
      } else if (state == 12) {
        drawLanguageMenu(g);
      } else if (state == 1 || state == 20) {
        // Only the main menu starts the theme here, once for each checkmusic request and only with
        // sound on.
        if (state == 1 && checkmusic == 1 && soundOff == 0) {
          checkmusic = 0;
          playMusic(mTheme, 0);
          paintfirst = true;
        }
        g.setClip(0, 0, w, h);
        GraphicsUtil.setColor(g, 0);
        GraphicsUtil.fillRect(g, 0, 0, w, h);
        if (state == 20) {
          drawMenu(g, levelMenu);
        } else {
          drawMenu(g, mainMenu);
        }
        // paletteFrame steps through the 16 palette entries, one per frame, and wraps to 0, giving
        // the caption its pulsing colour.
        paletteFrame++;
        paletteFrame %= palette.length;
      } else if (state == 3) {
        drawHelp(g);
      } else if (state == 2) {
        if (fSubstate == 0) {
          // A false result from the game's paint suppresses the empty bars and the side labels for
          // this frame.
          doPaint &= LiftyShiftyGame.paint(g, paintfirst);
          // state is tested again because the game's paint may have left the game screen;
          // paintfirst and frameTime are taken only while it is still running.
          if (state == 2) {
            paintfirst = false;
            frameTime = LiftyShiftyGame.frameTime;
          }
          // While a label slides out (bboff above 0 with its timer set), the bar area under each
          // shown label is redrawn with drawEmptyBar, since the label now covers less of it.
          if (doPaint && bboff > 0 && bbtime != 0) {
            if (mLeftText != null || mLeftImage != null) {
              LiftyShiftyGame.drawEmptyBar(alg, mLeftX, mLeftY, mLeftW, mLeftH);
            }
            if (mRightText != null || mRightImage != null) {
              LiftyShiftyGame.drawEmptyBar(alg, mRightX, mRightY, mRightW, mRightH);
            }
          }
        }
      } else if (state == 26) {
        drawNameEntry(g);
      } else if (state == 25) {
        drawScores(g);
      } else if (state == 5) {
        // Screen 5 ends the app: the first paint blacks out the screen, and splashState 1 then
        // stops the run loop.
        if (paintfirst) {
          GraphicsUtil.setColorRgb(g, 0, 0, 0);
          GraphicsUtil.fillRect(g, 0, 0, w, h);
        }
        splashState = 1;
        return;
      } else {
        // Any state not handled above is drawn by the game class.
        doPaint &= LiftyShiftyGame.paintScreen(alg, state);
      }
    }
    if (doPaint) {
      // The third argument is the label's anchor, the x offset of its segment in the soft-key
      // image strip.
      drawSideLabel(alg, 0, mLeftAnchor);
      drawSideLabel(alg, 1, mRightAnchor);
    }
    flushGraphics();
    // An exit that pauseGame deferred because it arrived mid-paint is finished here,
    // after the frame was flushed. Without a state from exitToMenu, the main menu opens on index
    // 1, which is entry 4.
    if (exitDeferred == 1) {
      int res = LiftyShiftyGame.exitToMenu();
      exitDeferred = 0;
      if (res != -1) {
        changeState(res);
      } else {
        menuIndex = 1;
        changeState(1);
      }
    }
    painting = 0;
  }

  /**
   * volatile because the game thread sets it while paint reads it on the host's thread during the
   * flush.
   */
  private volatile boolean flushing;

  /**
   * The host repaints the canvas during a flush; that paint shows the off-screen buffer. Inside
   * the host's own paint, a further repaint request would run the game's paint once more.
   */
  public void flushGraphics() {
    flushing = true;
    // On the game thread the buffer is pushed directly; any other thread has pending repaints
    // serviced instead.
    if (Thread.currentThread() == gameThread) {
      super.flushGraphics();
    } else {
      serviceRepaints();
    }
    flushing = false;
  }

  /**
   * Runs on the host's event thread: KeyState records the held key, and pressedKey queues it for
   * the game thread. A key code of 0 is recorded but never queued.
   */
  public void keyPressed(int key) {
    KeyState.pressKey(key);
    if (key != 0) {
      pressedKey = key;
    }
  }

  public void keyReleased(int key) {
    KeyState.releaseKey(key);
  }

  /**
   * Turns the two soft-key commands into soft-key presses. Labels are compared with ==, so a
   * command matches only when both hold the same String instance.
   */
  public void commandAction(Command cmd, Displayable arg1) {
    if (leftCommand != null && leftCommand.getLabel() == cmd.getLabel()) {
      me.keyPressed(KeyState.getSoftLeftKey());
    } else if (rightCommand != null && rightCommand.getLabel() == cmd.getLabel()) {
      me.keyPressed(KeyState.getSoftRightKey());
    }
  }

  /**
   * aresized makes the next menu paint centre the logo again and the next help paint lay the text
   * out again for the new size.
   */
  public void sizeChanged(int aw, int ah) {
    LiftyShiftyGame.setScreenSize(aw, ah);
    w = aw;
    h = ah;
    paintfirst = true;
    aresized = 1;
  }

  /**
   * softKeyImage is a strip of three equal segments: offset 0 is the menu label, one third is
   * cancel and two thirds is ok, each one third of the image wide. With a 90 px strip, ok starts
   * at 60 and is 30 wide. The menu label goes on the right in the game, help, score and -1 and 4
   * screens; ok goes on the right in the language and name-entry screens, and name entry also puts
   * cancel on the left.
   */
  public static void refreshSoftKeys() {
    if (state == 4 || state == 25 || state == -1 || state == 3 || state == 2) {
      if (helps == 0) {
        setSideLabel(menuLabel, 1, softKeyImage, 0, softKeyImage.getWidth() / 3);
      }
    } else if (state == 12 || state == 26) {
      setSideLabel(okLabel, 1, softKeyImage, softKeyImage.getWidth() * 2 / 3, softKeyImage.getWidth() / 3);
    }
    if (state == 26) {
      setSideLabel(cancelLabel, 0, softKeyImage, softKeyImage.getWidth() * 1 / 3, softKeyImage.getWidth() / 3);
    }
  }

  /**
   * Sets the text or image for side 0 (left) or side 1 (right) and places its box in that bottom
   * corner. An image label is segmentOffset wide, or the full image width when segmentOffset is 0.
   * A text label is as wide as its text plus one space (dw) and one label font height (ch) tall. A
   * null text with no image returns before the box and the slide timer are touched; any other call
   * resets bbtime and bboff so the label shows in full again.
   */
  private static void setSideLabel(String text, int side, Image image, int imageSetCutPointer, int segmentOffset) {
    int additionalRequiredPixels = 0;
    if (side == 0) {
      mLeftText = text;
      mLeftImage = image;
      if (mLeftImage == null) {
        if (mLeftText != null) {
          int tw = GraphicsUtil.stringWidth(labelFont, mLeftText);
          // Two text labels share the wider width: left text 30 + dw 4 = 34 against a right label
          // of 40 gives both 40, and the right label is moved to the right edge again to fit.
          if (mRightText != null) {
            mLeftW = Math.max(tw + dw, mRightW);
            if (mRightImage == null) {
              mRightW = mLeftW;
              mRightX = w - mRightW;
              mRightY = h - mRightH;
            }
          } else {
            mLeftW = tw + dw;
          }
          mLeftH = ch;
        } else {
          return;
        }
      } else {
        if (segmentOffset != 0) {
          mLeftW = segmentOffset;
        } else {
          mLeftW = mLeftImage.getWidth();
        }
        mLeftH = mLeftImage.getHeight();
        // The anchor is the x offset of the segment within the strip; drawSideLabel shifts the
        // image left by it.
        mLeftAnchor = imageSetCutPointer;
      }
      mLeftX = 0;
      mLeftY = h - mLeftH;
    } else if (side == 1) {
      mRightText = text;
      mRightImage = image;
      if (mRightImage == null) {
        if (mRightText != null) {
          int tw = GraphicsUtil.stringWidth(labelFont, mRightText);
          if (mLeftText != null) {
            mRightW = Math.max(tw + dw, mLeftW);
            if (mLeftImage == null) {
              mLeftW = mRightW;
              mLeftX = 0;
              mLeftY = h - mLeftH;
            }
          } else {
            mRightW = tw + dw;
          }
          mRightH = ch;
        } else {
          return;
        }
      } else {
        if (segmentOffset != 0) {
          mRightW = segmentOffset;
        } else {
          mRightW = mRightImage.getWidth();
        }
        mRightH = mRightImage.getHeight();
        mRightAnchor = imageSetCutPointer;
      }
      mRightX = w - mRightW;
      mRightY = h - mRightH;
    }
    bbtime = 0;
    bboff = 0;
  }

  /**
   * Only hides the label; the box fields keep their values until setSideLabel sets them again.
   */
  public static void clearSideLabel(int side) {
    if (side == 0) {
      mLeftText = null;
      mLeftImage = null;
    } else if (side == 1) {
      mRightText = null;
      mRightImage = null;
    }
  }

  /**
   * cutY is the x offset of the segment in a strip image: the image is drawn at x - cutY inside a
   * clip of the label's box, so only that segment shows.
   */
  public static void drawSideLabel(Graphics alg, int side, int cutY) {
    int textWidth = -1;
    int x, y, labelWidth, labelHeight;
    String s;
    Image image;
    if (side == 0) {
      x = mLeftX;
      y = mLeftY;
      labelWidth = mLeftW;
      labelHeight = mLeftH;
      s = mLeftText;
      image = mLeftImage;
    } else {
      x = mRightX;
      y = mRightY;
      labelWidth = mRightW;
      labelHeight = mRightH;
      s = mRightText;
      image = mRightImage;
    }
    if (s == null && image == null) {
      return;
    }
    // -1 marks a label that has finished sliding out; it stays hidden until setSideLabel or
    // changeState clears bboff.
    if (bboff < 0) {
      return;
    }
    // Labels slide out of view after 7.5 seconds
    if (bbtime != 0) {
      if (System.currentTimeMillis() - bbtime > 7500) {
        // After that the label sinks one pixel every 125 ms: 8 seconds after the timer started,
        // bboff is (8000 - 7500) / 125 = 4. When bboff reaches the taller label's height, the
        // label is hidden for good.
        bboff = (int) ((System.currentTimeMillis() - bbtime - 7500) / 125);
      }
      if (bboff >= Math.max(mLeftH, mRightH)) {
        bboff = -1;
        bbtime = 0;
        return;
      }
    }
    if (s != null) {
      textWidth = GraphicsUtil.stringWidth(labelFont, s);
    }
    int ox = alg.getClipX();
    int oy = alg.getClipY();
    int ow = alg.getClipWidth();
    int oh = alg.getClipHeight();
    // Clipping to the shortened box makes the label sink below the bottom edge as bboff grows; the
    // caller's clip is restored afterwards.
    alg.setClip(x, y + bboff, labelWidth, labelHeight - bboff);
    if (image != null) {
      GraphicsUtil.drawImage(alg, image, x - cutY, y + bboff, 0);
    } else {
      GraphicsUtil.setColor(alg, 0xFF0000);
      GraphicsUtil.fillRoundRect(alg, x, y + bboff, labelWidth, labelHeight - bboff, 5, 5);
      GraphicsUtil.setColor(alg, 0xFFFFFF);
      GraphicsUtil.setFont(alg, labelFont);
      // The text is centred in the red rounded box, both across and from top to bottom.
      GraphicsUtil.drawString(alg, s, x + (labelWidth - textWidth) / 2, bboff + y + (labelHeight - ch) / 2, 0);
    }
    alg.setClip(ox, oy, ow, oh);
  }

  /**
   * Loading happens on this thread: initResources shows its progress through setLoadProgress, and
   * the loop then runs until splashState becomes 1. Each pass handles at most one queued key,
   * updates the game only while it is running and not left, ends a wait screen, and paints one
   * frame. After the loop, the music stops, the settings are saved and the app is destroyed.
   */
  public void run() {
    exitDeferred = 0;
    if (bufferGraphics == null) {
      bufferGraphics = getGraphics();
    }
    // Shows the splash at once, before any resource is loaded.
    repaint();
    serviceRepaints();
    w = getWidth();
    h = getHeight();
    textPanel = new TextLayout();
    LiftyShiftyGame.setScreenSize(w, h);
    // keyLock is cleared before loading, so keys pressed on the splash are handled while
    // initResources runs; until loading ends, handleSplashKey acts only on soft right.
    keyLock = false;
    initResources();
    while (splashState == 0) {
      long start = System.currentTimeMillis();
      handleKeyInput();
      if (state == 2 && fSubstate == 0) {
        LiftyShiftyGame.update();
      }
      // The loading screen raised by changeState lasts only until this pass: it stops here, and
      // the new screen is painted in full.
      if (waitScreen == 1) {
        renderer.requestStop();
        waitScreen = 0;
        paintfirst = true;
      }
      paint(bufferGraphics);
      long elapsed = System.currentTimeMillis() - start;
      // Pads each pass to frameTime ms: with frameTime 80 and 30 ms of work, it sleeps 50 ms. Longer
      // passes run on without sleeping.
      if (elapsed < frameTime) {
        try {
          Thread.sleep(frameTime - elapsed);
        } catch (Exception e) {
        }
      }
    }
    stopMusic();
    saveConfig();
    try {
      midlet.destroyApp(false);
    } catch (Exception e) {
    }
  }

  /**
   * Takes the queued key only when no paint runs and no other key is being handled; keyLock marks
   * the handling so paint skips frames meanwhile. The first key in the game, score or help screens
   * starts the timer that slides the side labels out. Outside the game, held keys are cleared
   * after each handled key.
   */
  private static void handleKeyInput() {
    int next = -1;
    if (pressedKey != 0 && painting != 1 && !keyLock) {
      int key = pressedKey;
      pressedKey = 0;
      keyLock = true;
      if ((state == 2 || state == 25 || state == 3) && bbtime == 0) {
        bbtime = System.currentTimeMillis();
      }
      switch (state) {
        case 0:
          handleSplashKey(key);
          break;
        case 1:
          moveSelection(key, mainMenu, 1);
          break;
        case 2:
          handleInGameKey(key);
          break;
        case 3:
          handleHelpKey(key);
          break;
        case 5:
          splashState = 1;
          return;
        case 11:
          handleSplashSkip(key);
          break;
        case 12:
          handleLanguageKey(key);
          break;
        case 20:
          moveSelection(key, levelMenu, 1);
          break;
        case 25:
          handleScoreKey(key);
          break;
        case 26:
          handleNameEntryKey(key);
          break;
        default:
          // Other screens belong to the game class, which returns the next state, or a value below
          // 0 to stay.
          next = LiftyShiftyGame.screenKeyPressed(key, state);
          break;
      }
      if (next > -1) {
        changeState(next);
      }
      keyLock = false;
      if (state != 2) {
        KeyState.pressedKeys = 0;
      }
    }
  }

  /**
   * Progress only grows: a value not above the current one is ignored (14 after 15 in
   * initResources), and values over 100 are capped at 100. Each accepted value forces an immediate
   * repaint, so the splash bar moves on while loading blocks the thread.
   */
  public static void setLoadProgress(int load, String loading) {
    if (load <= loadProgress) {
      return;
    }
    if (load > 100) {
      loadProgress = 100;
    } else {
      loadProgress = load;
    }
    me.repaint();
    me.serviceRepaints();
  }

  private static int loadProgress, playingTrack;

  /**
   * Runs once, guarded by initialized, on the game thread and before the main loop. Fonts come in
   * three tiers by screen size: if either side is 120 px or less, the smallest set is used; 230 px
   * or less gives the middle set; otherwise the largest. A 128 by 160 screen gets the middle set.
   */
  private static void initResources() {
    if (initialized == 1) {
      return;
    }
    playingTrack = -2;
    labelFont = GraphicsUtil.createFont(0, 0, 8);
    if (h <= 120 || w <= 120) {
      menuFont = GraphicsUtil.createFont(0, 0, 8);
      scoresFont = GraphicsUtil.createFont(32, 0, 8);
      nameFont = GraphicsUtil.createFont(0, 1, 0);
    } else if (h <= 230 || w <= 230) {
      menuFont = GraphicsUtil.createFont(0, 1, 0);
      scoresFont = GraphicsUtil.createFont(32, 1, 0);
      nameFont = GraphicsUtil.createFont(0, 1, 16);
    } else {
      menuFont = GraphicsUtil.createFont(0, 1, 16);
      scoresFont = GraphicsUtil.createFont(32, 1, 16);
      nameFont = GraphicsUtil.createFont(0, 1, 16);
    }
    setLoadProgress(0, "[init Menu]");
    menuLabel = "Stop";
    me.setCommandListener(me);
    setLoadProgress(5, null);
    // readok is 1 only when a saved config was read in full; the sound, vibration and language
    // settings below are applied only then.
    readok = loadConfig();
    setLoadProgress(10, null);
    music = new SoundPlayer(5);
    music.setVolume(60);
    if (readok == 1) {
      if (soundOff == 1) {
        music.setMuted(true);
      }
    }
    setLoadProgress(15, null);
    setLoadProgress(14, "[init Device]");
    device = new Haptics(me.display);
    if (readok == 1) {
      if (vibrationOff == 1) {
        Haptics.setVibrationDisabled(true);
      }
    }
    Haptics.setEnabled(true);
    setLoadProgress(17, null);
    setLoadProgress(21, "[reading Scores]");
    // Builds {-1, 0, 1, 2, 3, 127, -1}: separators at both ends, levels 0 to 3, and 127 as the
    // entry that leads back to the main menu.
    levelMenu = new byte[7];
    for (int i = 1; i < levelMenu.length - 2; i++) {
      levelMenu[i] = (byte) (i - 1);
    }
    levelMenu[0] = -1;
    levelMenu[levelMenu.length - 2] = 127;
    levelMenu[levelMenu.length - 1] = -1;
    // An empty table is filled with 10 entries from the game class.
    scores = new HighScores("HiS", 10);
    setLoadProgress(28, null);
    if (scores.getCount() == 0) {
      setLoadProgress(35, null);
      LiftyShiftyGame.initHighScores(10);
    }
    setLoadProgress(38, "[loading Font]");
    GraphicsUtil.loadFont("/font.png");
    GraphicsUtil.setBitmapFont(true);
    setLoadProgress(42, "[loading Language]");
    textBuffer = new StringBuffer();
    text = new Localizer("/t");
    setLoadProgress(49, null);
    // A saved language index is applied only while it is still within the pages that were loaded.
    if (readok == 1) {
      if (languageIndex < Localizer.getPageCount()) {
        Localizer.selectPage((String) Localizer.getPages().elementAt(languageIndex));
      }
    }
    okLabel = Localizer.getText("mok");
    cancelLabel = Localizer.getText("mca");
    menuLabel = Localizer.getText("m");
    setLoadProgress(56, "[loading Images]");
    mlogo = GraphicsUtil.loadImage("/m.png");
    // The menu logo also serves as the background of the score and name-entry screens.
    if ("/m.png".equals("/m.png")) {
      backgroundImage = mlogo;
    }
    setLoadProgress(59, null);
    introIndex = 0;
    // The first intro image is "/bi0"; if it fails to load, introImage is null and advanceSplash
    // skips the intro.
    introImage = GraphicsUtil.loadImage("/bi" + introIndex);
    setLoadProgress(70, null);
    if (backgroundImage == null) {
      backgroundImage = GraphicsUtil.loadImage("/m.png");
    }
    setLoadProgress(63, "[loading Music]");
    mTheme = music.load("/ti.mid");
    renderer = new GraphicsUtil();
    LiftyShiftyGame.loadAssets();
    // dw (space width) and ch (label font height) size the text side labels.
    dw = GraphicsUtil.charWidth(labelFont, ' ');
    ch = GraphicsUtil.getFontHeight(labelFont);
    softKeyImage = GraphicsUtil.loadImage("/bts.png");
    setLoadProgress(100, "");
    System.gc();
    // Setting loadedTime starts the splash's one-second auto-advance, never before loading ends.
    loadedTime = System.currentTimeMillis();
    // Makes the first menu paint start the theme.
    checkmusic = 1;
    paintCount = 0;
    initialized = 1;
  }

  /**
   * Switches to screen st. 10 and 15 are toggles: they flip sound or vibration, save, refresh the
   * caption and return without leaving the screen. In the level menu a choice starts that level
   * and 127 returns to the main menu. Targets not handled here go to LiftyShiftyGame.openScreen,
   * and its result becomes the state; a result of 2 restarts the game. When reloadgame is set, the
   * method ends in the game (state 2).
   */
  private static void changeState(int st) {
      reloadgame = 0;
      resetgame = 0;
      dlx = 0;

      // Asking for the current screen does nothing, and the flags above stay cleared.
      if (state == st) {
          return;
      }

      // Records the screen being left and its menu index, except when leaving the level menu or
      // for the toggles, so back navigation can return there.
      if (state != 20 && prevState != state && st != 10 && st != 15) {
          prevState = state;
          savedMenuIndex = menuIndex;
      }
      // Coming back to the main menu restores its saved index from screens above 50, and from
      // screens above 4 only while no game is in progress (menuLocked 0).
      if (state > 50 && st == 1) {
          menuIndex = savedMenuIndex;
      } else {
          if (state > 4 && st == 1) {
              if (menuLocked == 0) {
                  menuIndex = savedMenuIndex;
              }
          }
      }

      // Sound toggle
      if (st == 10) {
          if (soundOff == 1) {
              soundOff = 0;
              music.setMuted(false);
              music.setVolume(60);
              checkmusic = 1;
          } else {
              music.setVolume(0);
              soundOff = 1;
              music.setMuted(true);
              stopMusic();
              checkmusic = 0;
          }
          saveConfig();
          // The caption is rebuilt so the new on or off state shows at once.
          menuCaption = getMenuLabel(mainMenu[menuIndex]);
          return;
      }

      // Vibration toggle
      if (st == 15) {
          if (vibrationOff == 1) {
              vibrationOff = 0;
              Haptics.setVibrationDisabled(false);
          } else {
              vibrationOff = 1;
              Haptics.setVibrationDisabled(true);
          }
          saveConfig();
          menuCaption = getMenuLabel(mainMenu[menuIndex]);
          return;
      }

      prevMainState = state;
      // The loading screen is shown for the score list, the language list, level picks other than
      // back, resume (4), and the main menu. For the main menu it is left out when coming from
      // help, scores, name entry, the language list or the intro; a target of 5 is never in the
      // list. Only targets up to 50 show it.
      boolean showWait = true;
      if (state == 3 || state == 25 || state == 26 || state == 12 || state == 11 || st == 5) {
          showWait = false;
      }
      if ((st == 25 || state == 26 && st == 25 || st == 12
              || state == 20 && st != 127 || st == 4 || st == 1 && showWait)) {
          if (st <= 50) {
              waitScreen = 1;
              renderer.start();
          }
      }
      try {
          Thread.sleep(100);
      } catch (Exception e) {
      }
      busy = 1;
      clearSideLabel(0);
      clearSideLabel(1);
      helps = 0;
      // Start in the main menu opens the level menu first, with index 1 (level 0) selected.
      if (st == 2 && state == 1) {
          st = 20;
          menuIndex = 1;
      } else if (state == 20) {
          // Back (127) returns to the main menu with index 2, the Start entry.
          if (st == 127) {
              st = 1;
              initMainMenu();
              menuIndex = 2;
          } else {
              // The level-menu index maps to the level: levelMenu[1] holds 0, so index 1 starts
              // level 0.
              restartLevel = menuIndex - 1;
              reloadgame = 1;
              resetgame = 1;
          }
      } else if (st == 5) {
          stopMusic();
      } else if (st == 1) {
          initMainMenu();
      } else if (st == 4) {
          stopMusic();
          LiftyShiftyGame.resume();
          reloadgame = 1;
      } else if (st == 25) {
          if (state != 26 && state != 1) {
              checkmusic = 1;
          }
          clearScoreCache();
      } else if (st == 26) {
          resetAnimState();
      } else if (st == 12) {
          initLanguageMenu();
      } else if (st == 3) {
          doNothing();
      } else if (st != 11) {
          if (state == 1) {
              savedMenuIndex = menuIndex;
          }
          int res = LiftyShiftyGame.openScreen(state, st);
          if (res == 2) {
              st = res;
              reloadgame = 1;
              resetgame = 1;
          } else {
              st = res;
          }
      }
      // The screen just left is recorded if it was not already.
      if (prevState != state && st != 10 && st != 15) {
          prevState = state;
          savedMenuIndex = menuIndex;
      }
      state = st;
      refreshSoftKeys();
      paintfirst = true;
      bbtime = 0;
      bboff = 0;
      aresized = 1;
      // Entering the game: the menu images are freed, the game's frame time is taken, state is
      // forced to 2 whatever st was, and with resetgame a new level starts at restartLevel.
      if (reloadgame == 1) {
          reloadgame = 0;
          releaseImages();
          frameTime = LiftyShiftyGame.frameTime;
          state = 2;
          refreshSoftKeys();
          fSubstate = 0;
          if (resetgame == 1) {
              resetgame = 0;
              stopMusic();
              startNewLevel();
          }
      }
      busy = 0;
      System.gc();
  }

  /**
   * menuLocked 1 makes the main menu show the resume entry (4) from now on.
   */
  private static void startNewLevel() {
    LiftyShiftyGame.startLevel(restartLevel);
    fSubstate = 0;
    menuLocked = 1;
  }

  /**
   * Leaves the running game for the menu. fSubstate 1 marks the game as left, so a second call
   * does nothing. During a paint, the exit is deferred to the end of that paint. Otherwise
   * exitToMenu may return a state for the caller to switch to, and -1 opens the main menu here on
   * index 1, the resume entry 4.
   */
  private static int pauseGame() {
    if (fSubstate == 0) {
      fSubstate = 1;
      if (painting == 1) {
        // finish after the current paint
        exitDeferred = 1;
        return -1;
      }
      int res = LiftyShiftyGame.exitToMenu();
      if (res != -1) {
        return res;
      }
      menuIndex = 1;
      changeState(1);
    }
    return -1;
  }

  /**
   * Ends a game: the resume entry is hidden (menuLocked 0). A rank of 0 from findRank is taken as
   * no place in the table and opens the score list; any other rank opens name entry. prevState and
   * menuIndex are set after changeState, so that leaving either screen returns to the main menu on
   * Start.
   */
  public static void gameOver(boolean checksubmit, int userresult) {
      clearSideLabel(0);
      clearSideLabel(1);
      menuLocked = 0;
      menuIndex = 2;
      if (checksubmit) {
          if (scores.findRank(userresult) == 0) {
              changeState(25);
              prevState = 1;
              menuIndex = 2;
          } else {
              namePos = 0;
              allowedChars = null;
              cResulted = 0;
              nameSubmitted = 0;
              newScore = userresult;
              changeState(26);
              prevState = 1;
              menuIndex = 2;
          }
      } else {
          initMainMenu();
          changeState(1);
      }
  }

  /**
   * Soft right leaves the game; every other key goes to the game class.
   */
  private static void handleInGameKey(int key) {
    if (KeyState.isSoftRight(key)) {
      resumePending();
      return;
    }
    LiftyShiftyGame.keyPressed(key);
  }

  /**
   * Leaves the game through pauseGame and switches to any state it returns.
   */
  public static void resumePending() {
    int res = pauseGame();
    if (res != -1) {
      changeState(res);
    }
  }

  /**
   * Leads on from the splash: to the intro images if the first one loaded; otherwise, with more
   * than one language, to the language list unless a valid saved choice exists; otherwise to the
   * main menu. The splash images are then dropped, since no later screen draws them.
   */
  private static void advanceSplash() {
    if (introImage != null) {
      introTime = 0;
      changeState(11);
    } else if (Localizer.getPageCount() > 1) {
      if (readok == 1 && languageIndex < Localizer.getPageCount()) {
        changeState(1);
        splashLogo = null;
        progressBar = null;
        System.gc();
        return;
      }
      languageIndex = Localizer.defaultPage;
      changeState(12);
      prevState = 1;
      savedMenuIndex = 2;
    } else {
      changeState(1);
    }
    splashLogo = null;
    progressBar = null;
    System.gc();
  }

  /**
   * Soft right quits at any time; any other key advances only once loading has finished.
   */
  private static void handleSplashKey(int key) {
    if (KeyState.isSoftRight(key)) {
      stopMusic();
      splashState = 1;
      return;
    }
    if (initialized == 1) {
      advanceSplash();
    }
  }

  /**
   * Keys are polled here as well, because while initResources runs the main loop has not started,
   * and this paint, driven by setLoadProgress, is the only place they are seen.
   */
  private static final void drawSplash(Graphics alg) {
    handleKeyInput();
    int cw = me.getWidth();
    int ch = me.getHeight();
    GraphicsUtil.setColor(alg, 0xFFFFFF);
    GraphicsUtil.fillRect(alg, 0, 0, cw, ch);
    // Auto-advance after 1 second
    long splashShowTime = 1000;
    if (loadedTime != 0 && loadedTime + splashShowTime < System.currentTimeMillis()) {
        advanceSplash();
        return;
    }
    if (splashLogo != null && progressBar != null) {
        // The logo and the bar are stacked with a 3 px gap, and the pair is centred vertically.
        GraphicsUtil.drawImage(alg, splashLogo, 0, (ch - (splashLogo.getHeight() + progressBar.getHeight() + 3)) / 2, Graphics.HCENTER);
    if (loadProgress != 0) {
    // The bar grows from the centre outwards: a 100 px bar at 40 percent gets (100 - 40) / 2 = 30
    // px covered on each side, so the middle 40 px show.
    int rr = (progressBar.getWidth() - (progressBar.getWidth() * loadProgress) / 100) / 2;
        int yy = (ch - (splashLogo.getHeight() + progressBar.getHeight() + 3)) / 2 + splashLogo.getHeight() + 3;
        int xx = (cw - progressBar.getWidth()) / 2;
        GraphicsUtil.drawImage(alg, progressBar, xx, yy, 0);
        // Cover the not yet loaded part of the progress bar on both sides
        if (loadProgress < 100) {
            GraphicsUtil.setColor(alg, 0xFFFFFF);
            GraphicsUtil.fillRect(alg, xx, yy, rr, progressBar.getHeight());
            GraphicsUtil.fillRect(alg, xx + progressBar.getWidth() - rr, yy, rr, progressBar.getHeight());
        }
    }
}
}

  /**
   * Runs when the intro timer ends or a key is pressed. While introIndex is below 3, it only
   * restarts the timer and asks for a redraw of the image held in introImage; from 3 on, it leaves
   * the intro by the same rules as advanceSplash.
   */
  private static void skipSplash() {
    if (introIndex < 3) {
      introTime = 0;
      paintfirst = true;
      return;
    }
    if (Localizer.getPageCount() > 1) {
      if (readok == 1 && languageIndex < Localizer.getPageCount()) {
        changeState(1);
        introImage = null;
        System.gc();
        return;
      }
      languageIndex = Localizer.defaultPage;
      changeState(12);
      prevState = 1;
      savedMenuIndex = 2;
    } else {
      changeState(1);
    }
    introImage = null;
    System.gc();
  }

  /**
   * Each timer expiry shows the image already loaded: bi0 is drawn, bi1 is loaded on the next
   * frame, and 3 seconds later skipSplash gets bi1 drawn. After bi2 has been shown, the load
   * raises introIndex to 3, so the next expiry leaves the intro.
   */
  private static void drawIntroImages(Graphics alg) {
    if (introTime == 0) {
      introTime = System.currentTimeMillis();
    }
    // For each image: draw introImage, then at once load the next image into it, which is shown
    // once the timer runs out. A missing image leaves introImage null, and nothing is drawn then.
    if (introTime != 0 && introTime + INTRO_IMAGE_TIME < System.currentTimeMillis()) {
      skipSplash();
    } else if (paintfirst && introImage != null) {
      paintfirst = false;
      GraphicsUtil.setColor(alg, 0xFFFFFF);
      GraphicsUtil.fillRect(alg, 0, 0, w, h);
      GraphicsUtil.drawImage(alg, introImage, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
      checknext = true;
    } else if (checknext) {
      // load the next intro image after the current one was shown
      introTime = 0;
      introImage = GraphicsUtil.loadImage("/bi" + ++introIndex);
      System.gc();
      checknext = false;
    }
  }

  /**
   * Any key is treated the same as the timer running out.
   */
  private static void handleSplashSkip(int key) {
    skipSplash();
  }

  /**
   * Returns the position of a char in allowedChars; chars outside the set map to 0.
   */
  private static int allowedCharIndex(char l) {
    // A linear scan; a char that appears twice yields its first position.
    for (int i = 0; i < allowedChars.length(); i++) {
      if (allowedChars.charAt(i) == l) return i;
    }
    return 0;
  }

  /**
   * Clears the screen to black, then draws the logo, loading it again if releaseImages dropped it.
   */
  private static void drawBackground(Graphics g) {
    GraphicsUtil.setColor(g, 0);
    GraphicsUtil.fillRect(g, 0, 0, w, h);
    if (backgroundImage == null) {
      if (mlogo != null && "/m.png".equals("/m.png")) {
        backgroundImage = mlogo;
      } else {
        backgroundImage = GraphicsUtil.loadImage("/m.png");
      }
    }
    if (backgroundImage != null) {
      GraphicsUtil.drawImage(g, backgroundImage, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /**
   * Resets the name-entry arrow animation and asks for the theme on that screen's first paint.
   */
  private static void resetAnimState() {
    checkmusic = 1;
    ix = 0;
    arrowDistance = 2;
    cFrames = 1;
  }

  /**
   * Shows five character cells with animated arrows above and below the selected one. The layout
   * and the starting name are built when allowedChars is null, once per visit. The submit flag set
   * by handleNameEntryKey is handled at the next paint, which saves the name and score and opens
   * the score list.
   */
  private static void drawNameEntry(Graphics alg) {
    int i, x, ay;
    GraphicsUtil.setFont(alg, nameFont);
    // Layout is computed once per entry, since gameOver clears allowedChars.
    if (allowedChars == null) {
      allowedChars = Localizer.getText("sch");
      nameTitle = Localizer.getText("sti");
      StringBuffer s = new StringBuffer();
      rankText = s.append(Localizer.getText("sgr")).append(" ").append(scores.findRank(newScore)).toString();
      // The cells are filled from the saved player name, and any left over get the first allowed
      // char; the default "LUMPY" fills all five.
      for (i = 0; i < nameChars.length && i < playerName.length(); i++) {
        nameChars[i] = playerName.charAt(i);
      }
      for (; i < nameChars.length; i++) {
        nameChars[i] = allowedChars.charAt(0);
      }
      charIndex = allowedCharIndex(nameChars[0]);
      cellWidth = 0;
      for (i = 0; i < allowedChars.length(); i++) {
        int cw = GraphicsUtil.charWidth(nameFont, allowedChars.charAt(i));
        if (cw > cellWidth) {
          cellWidth = cw;
        }
      }
      // The cell width is the widest allowed char rounded up to even, so the arrow halves meet at
      // arrowSize / 2.
      if ((cellWidth & 1) != 0) {
        cellWidth++;
      }
      charHeight = GraphicsUtil.getFontHeight(nameFont);
      arrowSize = cellWidth;
      arrowSize &= ~0x01;
      // Spare width, after reserving one extra cell at each side, is shared among the four gaps
      // and capped at one cell. w 176 and cellWidth 10 give (176 - 70) / 4 = 26, capped to 10, and
      // nameX = (176 - 50 - 40) / 2 = 43.
      charGap = w - cellWidth * (nameChars.length + 2);
      if (charGap > 0) {
        charGap /= (nameChars.length - 1);
        if (charGap > cellWidth) {
          charGap = cellWidth;
        }
      } else {
        charGap = 0;
      }
      nameX = (w - cellWidth * nameChars.length - charGap * (nameChars.length - 1)) / 2;

      nameTitleX = (w - GraphicsUtil.stringWidth(menuFont, nameTitle)) / 2;
      rankTextX = (w - GraphicsUtil.stringWidth(menuFont, rankText)) / 2;

      // The name row sits at two thirds of the height, with the title and rank text above it. With
      // h 208 and charHeight 16: nameRowY 138, nameTitleY (138 - 32) / 2 = 53, and rankTextY (138
      // - 53 - 16) / 2 + 53 = 87.
      nameRowY = (h * 2) / 3;
      nameTitleY = ((nameRowY - 2 * charHeight) / 2);
      rankTextY = (((nameRowY - nameTitleY - charHeight)) / 2) + nameTitleY;
    }
    // selectedScore becomes the 0-based row that drawScores highlights. The config is saved so the
    // next entry starts with this name, and the name is trimmed before it goes into the table.
    if (nameSubmitted == 1) {
      nameSubmitted = 0;
      selectedScore = scores.findRank(newScore) - 1;
      playerName = new String(nameChars);
      saveConfig();
      scores.add(playerName.trim(), newScore);
      scores.save(true);
      changeState(25);
      prevState = 1;
      savedMenuIndex = 2;
      return;
    }
    // The first paint clears the whole screen and starts the theme; later frames redraw only the
    // name area.
    if (paintfirst) {
      if (checkmusic == 1) {
        checkmusic = 0;
        playMusic(mTheme, 0);
      }
      paintfirst = false;
      alg.setClip(0, 0, w, h);
    } else {
      // Covers the cells plus one extra cell on each side, from two char heights above the row
      // down over a five-char-height band.
      alg.setClip(nameX - cellWidth, nameRowY - charHeight - charHeight, cellWidth * (nameChars.length + 2) + (nameChars.length - 1) * charGap, 3 * charHeight + 2 * charHeight);
    }
    drawBackground(alg);
    for (i = 0; i < nameChars.length; i++) {
      // Each char is centred in its cell, shifted right by 1 px.
      x = 1 + (cellWidth - GraphicsUtil.charWidth(nameFont, nameChars[i])) / 2;
      GraphicsUtil.setColor(alg, 0xFFFFFF);
      GraphicsUtil.drawChar(alg, nameChars[i], nameX + i * (cellWidth + charGap) + x, nameRowY, 0x80);
    }
    if (++paletteIndex >= palette.length) {
      paletteIndex = 0;
    }
    GraphicsUtil.setFont(alg, menuFont);
    GraphicsUtil.drawString(alg, nameTitle, nameTitleX, nameTitleY, 0x80);
    GraphicsUtil.drawString(alg, rankText, rankTextX, rankTextY, 0x80);
    GraphicsUtil.setFont(alg, nameFont);
    // The arrow distance bounces from 2 to arrowSize / 4 + 2 to animate them.
    if (arrowDistance++ >= arrowSize / 4 + 2) {
      arrowDistance = 2;
    }

    x = 1 + (cellWidth - GraphicsUtil.charWidth(nameFont, nameChars[namePos])) / 2;
    int xx = nameX + namePos * (cellWidth + charGap);
    int tx = 0;
    int ty = 0;
    // arrows above and below the selected character
    for (i = -1; i < 2; i++) {
      ay = ty + nameRowY - arrowDistance;
      alg.drawLine(tx + xx + i, ay, tx + xx + i + arrowSize / 2, ay - arrowSize / 2);
      alg.drawLine(tx + xx + arrowSize / 2 + i, ay - arrowSize / 2, tx + xx + i + arrowSize, ay);

      ay = ty + nameRowY + arrowDistance + charHeight;
      alg.drawLine(tx + xx + i, ay, tx + xx + i + arrowSize / 2, ay + arrowSize / 2);
      alg.drawLine(tx + xx + arrowSize / 2 + i, ay + arrowSize / 2, tx + xx + i + arrowSize, ay);
    }
    // The selected char is drawn again last, on top of the arrows.
    GraphicsUtil.drawChar(alg, nameChars[namePos], xx + x, nameRowY, 0x80);
  }

  /**
   * Soft left cancels to the main menu without saving. Left and right move the cursor, held within
   * cells 0 to 4, and pick up that cell's char position. Down and up step through allowedChars.
   */
  private static void handleNameEntryKey(int key) {
    if (KeyState.isSoftLeft(key)) {
      changeState(1);
      return;
    }
    if (KeyState.isLeft(key)) {
      if (namePos > 0) {
        namePos--;
      }
      charIndex = allowedCharIndex(nameChars[namePos]);
    } else if (KeyState.isRight(key)) {
      namePos++;
      if (namePos >= 5) {
        namePos = 4;
      }
      charIndex = allowedCharIndex(nameChars[namePos]);
    } else if (KeyState.isDown(key)) {
      // Up and down cycle through allowedChars, wrapping at both ends.
      if (charIndex > 0) {
        charIndex--;
      } else {
        charIndex = allowedChars.length() - 1;
      }
      nameChars[namePos] = allowedChars.charAt(charIndex);
    } else if (KeyState.isUp(key)) {
      charIndex++;
      if (charIndex >= allowedChars.length()) {
        charIndex = 0;
      }
      nameChars[namePos] = allowedChars.charAt(charIndex);
    } else if (KeyState.isSoftRight(key) || KeyState.isFire(key)) {
      nameSubmitted = 1;
    }
  }

  private static void clearScoreCache() {
    scoreLines = null;
  }

  /**
   * Builds the text rows once per visit (while scoreLines is null), then scrolls the list one
   * pixel per frame and colours the rows from the palette.
   */
  private static void drawScores(Graphics alg) {
    int i;
    if (bboff > 0 && bbtime != 0) {
      paintfirst = true;
    }
    GraphicsUtil.setFont(alg, scoresFont);
    if (scoreLines == null) {
      int gap = 0;
      scoreLength = -1;
      widthDiff = GraphicsUtil.charWidth(scoresFont, 'W') - GraphicsUtil.charWidth(scoresFont, '.');
      scrollDirection = 0;
      StringBuffer s = new StringBuffer(16);
      StringBuffer s2 = new StringBuffer(16);
      scoreLines = new StringBuffer[scores.getCount()];
      for (i = 0; i < scoreLines.length; i++) {
        scoreLines[i] = new StringBuffer(20);
      }
      // Ranks are 1-based. Each row is the name padded or cut to 5 chars, followed by the score
      // padded on the left to the length of the first row's score: with 12000 first, 950 becomes "
      // 950". gap stays 0.
      for (i = 1; i <= scores.getCount(); i++) {
        s.setLength(0);
        s.append(scores.getName(i));
        for (int k = s.length(); k < 5; k++) {
          s.append(' ');
        }
        s.setLength(5);
        s2.setLength(0);
        s2.append(scores.getScore(i));
        if (scoreLength == -1) {
          scoreLength = s2.length();
          gap = 0;
        } else {
          for (int k = s2.length(); k < scoreLength; k++) {
            s2.insert(0, ' ');
          }
        }
        scoreLines[i - 1].append(s);
        for (int k = 0; k < gap; k++) {
          scoreLines[i - 1].append(' ');
        }
        scoreLines[i - 1].append(s2);
      }
      scoresTitle = Localizer.getText("msc");
      scoresTitleX = (w - GraphicsUtil.stringWidth(scoresFont, scoresTitle)) / 2;
      rowHeight = GraphicsUtil.getFontHeight(scoresFont);

      if (widthDiff == 0) {
        wideCharW = GraphicsUtil.charWidth(scoresFont, 'W');
      } else {
        wideCharW = GraphicsUtil.charWidth(scoresFont, 'W') - 1;
      }
      scoresHeight = scoreLines.length * rowHeight;
      // Rows span the width less 14 px, leaving a 7 px margin on each side.
      rowWidth = w - 14;
      rowX = (w - rowWidth) / 2;
      lineLength = scoreLines[0].length();
      // The list starts three font heights down and ends one font height above the bottom.
      listTop = 3 * rowHeight;
      viewHeight = h - listTop - rowHeight;
      // Rows are 1.5 font heights, then stretched to fill a short list. rowHeight 12 becomes 18, 10
      // rows make 180, and a 200 px view adds (200 - 180 - 1) / 10 = 1, giving 19.
      rowHeight += (rowHeight / 2);
      scoresHeight = scoreLines.length * rowHeight;
      if (scoresHeight < viewHeight) {
        rowHeight += (((viewHeight - scoresHeight) - 1) / scoreLines.length);
        scoresHeight = scoreLines.length * rowHeight;
      }
      // The list starts just below the view and scrolls up into it.
      scrollY = viewHeight;
      scoresTitleY = (listTop - rowHeight) / 2;
      if (scoresTitleY <= 0) {
        scoresTitleY = 1;
      }
    }
    // Normal frames redraw only the list area; the first paint, or a side label sliding out,
    // redraws the whole screen.
    if (!paintfirst && (bboff <= 0 || bbtime == 0)) {
      alg.setClip(0, listTop - 1, w, viewHeight + 1);
      drawBackground(alg);
      alg.setClip(0, listTop - 1, w, viewHeight);
    } else {
      if (checkmusic == 1) {
        checkmusic = 0;
        playMusic(mTheme, 0);
      }
      paintfirst = false;
      alg.setClip(0, 0, w, h);
      drawBackground(alg);
      alg.setClip(0, listTop - 1, w, viewHeight);
    }
    if (++paletteIndex >= palette.length) {
      paletteIndex = 0;
    }
    // scroll the list up and down
    if (scrollDirection == 0) {
      if (viewHeight - scoresHeight > 0) {
        if (--scrollY <= 0) {
          scrollDirection ^= 1;
        }
      } else if (--scrollY < viewHeight - scoresHeight) {
        scrollDirection ^= 1;
      }
    } else if (viewHeight - scoresHeight < 0 && ++scrollY >= 0) {
      scrollDirection ^= 1;
    }
    int xx;
    int yy;
    int tx = paletteIndex;
    // Rows outside the view are skipped. Each drawn row takes the next or previous palette entry,
    // stepping with the scroll direction, so a light band moves through the rows.
    for (i = 0; i < scoreLines.length; i++) {
      yy = scrollY + listTop + i * rowHeight;
      if (!(listTop <= yy + rowHeight && listTop + viewHeight >= yy)) {
        continue;
      }
      String s = scoreLines[i].toString();
      if (scrollDirection == 0) {
        if (--tx < 0) {
          tx = palette.length - 1;
        }
      } else {
        tx++;
        if (tx >= palette.length) {
          tx = 0;
        }
      }
      // xx skips the padding spaces before the score, so the digits can be right-aligned at rowX +
      // rowWidth.
      for (xx = lineLength - scoreLength; xx < scoreLength && s.charAt(xx) == ' '; xx++) {
      }
      // The row just entered has its red channel forced to 0xF0.
      if (i == selectedScore) {
        GraphicsUtil.setColor(alg, palette[tx] | 0xf00000);
      } else {
        GraphicsUtil.setColor(alg, palette[tx]);
      }

      GraphicsUtil.drawSubstring(alg, s, 0, 5, rowX, yy, 0);
      GraphicsUtil.drawSubstring(alg, s, xx, s.length() - xx, rowX + rowWidth - GraphicsUtil.stringWidth(scoresFont, s.substring(xx, xx + (s.length() - xx))), yy, 0);
    }
    alg.setClip(0, 0, w, h);
    alg.setClip(0, 0, w, h);
    GraphicsUtil.setColor(alg, palette[paletteIndex]);
    GraphicsUtil.drawString(alg, scoresTitle, scoresTitleX, scoresTitleY, 0x80);
  }

  /**
   * Soft keys or fire return to the screen recorded in prevState, and the rows are dropped so the
   * next visit rebuilds them.
   */
  private static void handleScoreKey(int key) {
    if (KeyState.isSoftLeft(key) || KeyState.isSoftRight(key) || KeyState.isFire(key)) {
      changeState(prevState);
      scoreLines = null;
      System.gc();
    }
  }

  private static void doNothing() {
  }

  /**
   * The help text is parsed and laid out again whenever aresized is set (each changeState and each
   * resize). The panel is repainted only on the first paint, on a scroll change, or while a side
   * label slides out.
   */
  private static void drawHelp(Graphics alg) {
    if (bboff > 0 && bbtime != 0) {
      paintfirst = true;
    }
    if (checkmusic == 1) {
      checkmusic = 0;
      playMusic(mTheme, 0);
    }
    if (aresized == 1) {
      helpScrollOffset = -1;
      aresized = 0;
      textPanel.clear();
      textPanel.parseMarkup(Localizer.getText("h"));
      textPanel.parseMarkup("");
      GraphicsUtil.layoutText(textPanel, w, h);
    }
    if (paintfirst || helpScrollOffset != textPanel.getScrollOffset()) {
      helpScrollOffset = textPanel.getScrollOffset();
      paintfirst = false;
      GraphicsUtil.setColor(alg, 0xDF701E);
      GraphicsUtil.fillRect(alg, 0, 0, w, h);
      GraphicsUtil.setColor(alg, 0xFFFFFF);
      textPanel.paint(alg, true, true);
    }
  }

  /**
   * Up and down scroll the help text, left and right page through it, and fire or soft right close
   * it to the main menu.
   */
  private static void handleHelpKey(int key) {
    if (KeyState.isUp(key)) {
      textPanel.scroll(-1);
    } else if (KeyState.isDown(key)) {
      textPanel.scroll(1);
    } else if (KeyState.isLeft(key)) {
      textPanel.pageUp();
    } else if (KeyState.isRight(key)) {
      textPanel.pageDown();
    } else if (KeyState.isFire(key) || KeyState.isSoftRight(key)) {
      textPanel.clear();
      changeState(1);
    }
  }

  /**
   * Without a selected page, the ok label falls back to the literal "Ok".
   */
  private static void initLanguageMenu() {
    if (Localizer.getCurrentName() == null) {
      okLabel = "Ok";
    }
    arrowWidth = Math.max(GraphicsUtil.charWidth(menuFont, '<'), GraphicsUtil.charWidth(menuFont, '>'));
  }

  private static int helpScrollOffset = -1;

  /**
   * Up and down move through the pages, held within range. On confirm, the page is applied and
   * saved unless it is already the current one and the config was read. The screen then returns to
   * prevState if it is 50 or above, and to the main menu otherwise.
   */
  private static void handleLanguageKey(int key) {
    if (KeyState.isUp(key)) {
      if (languageIndex > 0) {
        languageIndex--;
      }
    } else if (KeyState.isDown(key)) {
      languageIndex++;
      if (languageIndex >= Localizer.getPageCount()) {
        languageIndex = Localizer.getPageCount() - 1;
      }
    } else if (KeyState.isSoftLeft(key) || KeyState.isFire(key) || KeyState.isSoftRight(key)) {
      if (!(readok != 0 && Localizer.getCurrentName() != null
          && Localizer.getCurrentName().compareTo((String) Localizer.getPages().elementAt(languageIndex)) == 0)) {
        Localizer.selectPage((String) Localizer.getPages().elementAt(languageIndex));
        menuLabel = Localizer.getText("m");
        okLabel = Localizer.getText("mok");
        cancelLabel = Localizer.getText("mca");
        saveConfig();
      }
      if (prevState >= 50) {
        changeState(prevState);
        menuIndex = savedMenuIndex;
      } else {
        changeState(1);
      }
      return;
    }
  }

  /**
   * Lists the language page names, centred vertically. The whole list is redrawn on the first
   * paint, on a change of selection, or while a label slides out; every frame, the selected row is
   * repainted in the cycling palette colour with moving arrows.
   */
  private static void drawLanguageMenu(Graphics alg) {
    int i, lh, count;
    Vector list;
    String name;

    if (paintfirst || languageIndex != prevListIndex || bboff > 0 && bbtime != 0) {
      lh = GraphicsUtil.getFontHeight(GraphicsUtil.getFont(alg));
      count = Localizer.getPageCount();
      list = Localizer.getPages();
      prevListIndex = languageIndex;
      paintfirst = false;

      // The gap between rows is computed once (reh starts at -1): free height over the number of
      // gaps, held between 0 and one line. With h 208, lh 16 and three pages, (208 - 48) / 2 = 80
      // is capped to 16.
      if (reh < 0) {
        reh = (h - (lh * count)) / (count - 1);
        if (reh > lh) {
          reh = lh;
        } else if (reh < 0) {
          reh = 0;
        }
      }

      // yy is first the top of the centred list; after the loop it is moved to the selected row,
      // which later frames redraw.
      yy = (h - (lh * count) - ((count - 1) * reh)) / 2;
      if (yy < 0) {
        yy = 0;
      }

      GraphicsUtil.setColor(alg, 0xDF701E);
      GraphicsUtil.fillRect(alg, 0, 0, w, h);
      GraphicsUtil.setColor(alg, 0xFFFFFF);
      for (i = 0; i < count; i++) {
        name = (String) list.elementAt(i);
        if (i == languageIndex) {
          drawScrollingText(alg, 1, '<', '>', yy + i * (lh + reh), arrowWidth, name, palette, 0xFFFFFF, true, 1, w, 0);
          menuCaption = name;
        }
        GraphicsUtil.setColor(alg, 0xFFFFFF);
        GraphicsUtil.drawString(alg, name, 0, yy + i * (lh + reh), 129);
      }

      yy += languageIndex * (lh + reh);
    }
    paletteFrame++;
    paletteFrame %= palette.length;
    GraphicsUtil.setColor(alg, 0xDF701E);
    GraphicsUtil.fillRect(alg, 0, yy, w, GraphicsUtil.getFontHeight(GraphicsUtil.getFont(alg)));
    GraphicsUtil.setColor(alg, palette[paletteFrame]);
    GraphicsUtil.drawString(alg, menuCaption, 0, yy, 129);
    drawScrollingText(alg, 1, '<', '>', yy, arrowWidth, menuCaption, palette, 0xFFFFFF, true, 0, w, 0);
  }

  /**
   * visibleEntries counts the entries that can be selected: negative ids are separators, 4 is
   * hidden while menuLocked is 0, and 12 is hidden with a single language.
   */
  public static void setMenuData(byte[] map) {
    int c;
    mainMenu = map;
    visibleEntries = 0;
    // visibleEntries counts the entries shown, with the same hiding rules as moveSelection.
    for (c = 0; c < mainMenu.length; c++) {
      if (mainMenu[c] < 0) {
        continue;
      }
      if (mainMenu[c] == 4 && menuLocked == 0) {
        continue;
      }
      if (mainMenu[c] == 12) {
        if (Localizer.getPageCount() <= 1) {
          continue;
        }
      }
      visibleEntries++;
    }
  }

  /**
   * Menu ids are the states passed to changeState: 4 resume, 2 start, 3 help, 25 scores, 10 and 15
   * the toggles, 12 language and 5 quit, while 51 and 52 go to the game class; -1 entries are
   * separators that moveSelection skips.
   */
  private static void initMainMenu() {
    clearSideLabel(0);
    clearSideLabel(1);
    arrowWidth = Math.max(GraphicsUtil.charWidth(menuFont, '<'), GraphicsUtil.charWidth(menuFont, '>'));
    // The theme is asked for when arriving from the game, or before the caption position has first
    // been set.
    if (state == 2 || (state < 1 && captionY == 0)) {
      checkmusic = 1;
    }
    // Gets the logo back after releaseImages dropped it, sharing it with the background when that
    // is still loaded.
    if (mlogo == null) {
      if ("/m.png".equals("/m.png")) {
        if (backgroundImage == null) {
          mlogo = GraphicsUtil.loadImage("/m.png");
          backgroundImage = mlogo;
        } else {
          mlogo = backgroundImage;
        }
      } else {
        mlogo = GraphicsUtil.loadImage("/m.png");
      }
    }
    setMenuData(new byte[]{-1, 4, 2, 3, 25, 52, -1, 10, 15, 12, -1, 51, 5, -1, -1});
    b_draw_main_menu = 1;
  }

  /**
   * Called on entering the game; drawBackground, drawMenu and initMainMenu load the image again
   * when needed.
   */
  private static void releaseImages() {
    mlogo = null;
    backgroundImage = null;
    System.gc();
  }

  /**
   * On a full redraw the logo is centred again after a resize, and the caption's y position is
   * computed once. The logo, the title from the game class and the caption are drawn every frame,
   * followed by the moving caption text.
   */
  public static void drawMenu(Graphics alg, byte[] menu) {
    int clr = 0;
    if (b_draw_main_menu == 1 || paintfirst || menuCaption == null) {
      if (aresized == 1) {
        aresized = 0;
        if (mlogo != null) {
          logoX = (w - mlogo.getWidth()) / 2;
          logoY = (h - mlogo.getHeight()) / 2;
        }
      }
      paintfirst = true;
      b_draw_main_menu = 0;
      if (captionY == 0) {
        if (mlogo != null) {
          // The caption goes 100 px below the logo's bottom less one font height, and stays on
          // screen: with h 208, an 80 px logo and a 16 px font, 144 + 100 - 16 = 228, and since
          // 228 + 16 > 208 it is moved to 192.
          captionY = ((h - mlogo.getHeight()) / 2) + mlogo.getHeight() + 100 - GraphicsUtil.getFontHeight(GraphicsUtil.getFont(alg));
          if (captionY + GraphicsUtil.getFontHeight(GraphicsUtil.getFont(alg)) > h) {
            captionY = h - GraphicsUtil.getFontHeight(GraphicsUtil.getFont(alg));
          }
        } else {
          captionY = h - 100 - GraphicsUtil.getFontHeight(GraphicsUtil.getFont(alg));
        }
      }
    }

    int titleY;
    m_sliding = 1;
    if (m_sliding == 1) {
      m_sliding = 0;
      // The caption text is read each frame from the entry at menuIndex.
      menuCaption = getMenuLabel(menu[menuIndex]);
      if (mlogo == null) {
        mlogo = GraphicsUtil.loadImage("/m.png");
      }
      if (mlogo != null) {
        GraphicsUtil.drawImage(alg, mlogo, logoX, logoY, 0);
      }

      // paintTitle may return a new caption y; 0 keeps the old one.
      titleY = LiftyShiftyGame.paintTitle(alg, true, captionY);
      GraphicsUtil.drawString(alg, menuCaption, 0, captionY, 129);
    } else {
      titleY = LiftyShiftyGame.paintTitle(alg, paintfirst, captionY);
    }
    if (titleY != 0) {
      captionY = titleY;
    }
    alg.setClip(0, 0, w, h);
    paintfirst = false;
    GraphicsUtil.setColor(alg, palette[paletteFrame]);
    GraphicsUtil.drawString(alg, menuCaption, 0, captionY, 129);
    // With arrowCount -1 no arrows are drawn; the call still centres the caption, storing
    // captionX, and steps the marquee counters.
    drawScrollingText(alg, -1, '<', '>', captionY, 10, menuCaption, palette, 0xADAD5E, true, 1, w, 0);
  }

  /**
   * Down, or right when page is 1, steps forward to the next selectable entry; up, or left when
   * page is 1, steps back; soft left or fire passes the entry's id to changeState. In the main
   * menu, resume (4) is skipped while menuLocked is 0, and language (12) is skipped with a single
   * language.
   */
  public static void moveSelection(int key, byte[] menu, int page) {
    m_sliding = 1;
    if (KeyState.isDown(key) || (page == 1 && KeyState.isRight(key))) {
      // skip separators and hidden entries
      while (true) {
        menuIndex++;
        if ((menu[menuIndex] >= 0)
            && (state != 1 || menu[menuIndex] != 4 || menuLocked != 0)) {
          if (state != 1 || menu[menuIndex] != 12) {
            return;
          }
          if (Localizer.getPageCount() > 1) {
            return;
          }
        }
        // Both ends of each menu are -1 separators, so wrapping lands on a real entry: going
        // forward, the index reaches the last slot, resets to 0 and then moves to 1.
        if (menuIndex == menu.length - 1) {
          menuIndex = 0;
        }
      }
    } else if (KeyState.isUp(key) || (page == 1 && KeyState.isLeft(key))) {
      while (true) {
        menuIndex--;
        if ((menu[menuIndex] >= 0)
            && (state != 1 || menu[menuIndex] != 4 || menuLocked != 0)) {
          if (state != 1 || menu[menuIndex] != 12) {
            return;
          }
          if (Localizer.getPageCount() > 1) {
            return;
          }
        }
        if (menuIndex == 0) {
          menuIndex = menu.length - 1;
        }
      }
    } else if (KeyState.isSoftLeft(key) || KeyState.isFire(key)) {
      changeState(menu[menuIndex]);
    }
  }

  /**
   * Main-menu ids map to localized texts, and the sound and vibration entries add their on or off
   * state. Level-menu ids map to "mmo" plus the level number, and 127 to the back text. Any other
   * id is labelled by the game class.
   */
  public static String getMenuLabel(int id) {
    if (state == 1) {
        if (id == -1) {
            return "n/a";
        }
        if (id == 4) {
            if (menuLocked == 1) {
                return Localizer.getText("mre");
            } else {
                // When the resume entry is hidden, asking for its label returns an empty string
                // and moves the selection to Start (index 2).
                menuIndex = 2;
            }
            return "";
        }
        if (id == 2) {
            return Localizer.getText("mst");
        }
        if (id == 3) {
            return Localizer.getText("mhe");
        }
        if (id == 10) {
            textBuffer.setLength(0);
            textBuffer.append(Localizer.getText("mso"));
            textBuffer.append(" ");
            return textBuffer.append(soundOff == 1 ? Localizer.getText("off") : Localizer.getText("on")).toString();
        }
        if (id == 15) {
            textBuffer.setLength(0);
            textBuffer.append(Localizer.getText("mvi"));
            textBuffer.append(" ");
            textBuffer.append(vibrationOff == 1 ? Localizer.getText("off") : Localizer.getText("on"));
            return textBuffer.toString();
        }
        if (id == 25) {
            return Localizer.getText("msc");
        }
        if (id == 12) {
            return Localizer.getText("mla");
        }
        if (id == 5) {
            return Localizer.getText("mqu");
        }
        return LiftyShiftyGame.getLabel(id, state);
    } else {
        if (state == 20) {
            if (id < 127) {
                return Localizer.getText("mmo" + id);
            }
            return Localizer.getText("mba");
        }
        return LiftyShiftyGame.getLabel(id, state);
    }
  }

  /**
   * A leading nonzero byte marks stored data; it is followed by the language index, the sound and
   * vibration flags, the player name and the game's own data, in the order saveConfig writes them.
   * Returns 1 only when all of it was read. A failure part way through returns 0, but fields
   * already read keep their new values.
   */
  private static int loadConfig() {
    int b = 0;
    byte[] hdr = GraphicsUtil.loadRecord(RECORD_CONFIG);
    if (hdr == null) {
      return 0;
    }
    ByteArrayInputStream stream = new ByteArrayInputStream(hdr);
    DataInputStream ds = new DataInputStream(stream);
    try {
      if (ds.readByte() != 0) {
        languageIndex = ds.readInt();
        soundOff = ds.readByte();
        vibrationOff = ds.readByte();
        playerName = ds.readUTF();
        LiftyShiftyGame.load(ds);
        b = 1;
      }
    } catch (Exception e) {
    }
    try {
      ds.close();
    } catch (Exception e) {
    }
    try {
      stream.close();
    } catch (Exception e) {
    }
    return b;
  }

  /**
   * Writes the fields in the order loadConfig reads them, with a leading 1 as the marker; readok
   * becomes 1 once the record has been stored.
   */
  public static void saveConfig() {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream ds = new DataOutputStream(stream);
    try {
      ds.writeByte(1);
      ds.writeInt(languageIndex);
      ds.writeByte(soundOff);
      ds.writeByte(vibrationOff);
      ds.writeUTF(playerName);
      LiftyShiftyGame.save(ds);
      GraphicsUtil.saveRecord(RECORD_CONFIG, stream.toByteArray());
      readok = 1;
    } catch (Exception e) {
    }
    try {
      ds.close();
    } catch (Exception e) {
    }
    try {
      stream.close();
    } catch (Exception e) {
    }
  }

  private static int arrowWidth;

  /**
   * Draws arrowCount copies of sc1 stepping left from the text's left edge and of sc2 stepping
   * right from its right edge, each in the next palette entry, so the colours run along the rows.
   * marqueeStep moves the arrows one pixel per call within arrowWidth, making them crawl. baseline
   * true swaps the two chars and reverses the crawl. scr pushes both rows outward. captionX and
   * the counters are static and shared between callers.
   */
  public static void drawScrollingText(Graphics alg, int arrowCount, char sc1, char sc2, int y, int scr, String marquee, int[] palette, int currentColor, boolean baseline, int typeMode, int drawWidth, int xShift) {
    if (arrowWidth == 0) {
      arrowWidth = Math.max(GraphicsUtil.charWidth(menuFont, sc1),
                      GraphicsUtil.charWidth(menuFont, sc2));
    }
    // typeMode 1 centres the text and stores its left edge in captionX, which later calls reuse.
    if (typeMode == 1) {
      captionX = ((drawWidth - GraphicsUtil.stringWidth(GraphicsUtil.getFont(alg), marquee)) / 2) + xShift;
    }
    if (arrowCount == 0) {
      // arrowCount 0 fits as many arrows as the left margin holds: captionX 40 with arrowWidth 8
      // gives 6.
      arrowCount = (captionX / arrowWidth) + 1;
    }
    marqueeColor++;
    marqueeColor %= palette.length;
    if (baseline) {
      if (++marqueeStep >= arrowWidth) {
        marqueeStep = 0;
      }
      char tmp = sc1;
      sc1 = sc2;
      sc2 = tmp;
    } else if (--marqueeStep < 0) {
      marqueeStep = arrowWidth - 1;
    }
    int pcc = marqueeColor;
    int pnc;
    // pnc starts at marqueeColor + arrowCount, wrapped into the palette.
    for (pnc = marqueeColor + arrowCount; pnc >= palette.length; pnc -= palette.length) {
    }
    // With captionX 40, marqueeStep 2, scr 10 and arrowWidth 8, leftX is 24, and for six arrows
    // the outermost is drawn at 24 + (1 - 6) * 8 = -16.
    int leftX = captionX + marqueeStep - scr - arrowWidth;
    int rightX = captionX - marqueeStep + scr - arrowWidth + GraphicsUtil.stringWidth(GraphicsUtil.getFont(alg), marquee) + arrowCount * arrowWidth;
    for (int i2 = 0; i2 < arrowCount; i2++) {
      pcc++;
      pcc %= palette.length;
      if (--pnc < 0) {
        pnc = palette.length - 1;
      }
      int rightColor;
      int leftColor;
      if (baseline) {
        rightColor = pcc;
        leftColor = pnc;
      } else {
        leftColor = pcc;
        rightColor = pnc;
      }
      int k = (i2 + 1 - arrowCount) * arrowWidth;
      int rx = rightX + k;
      int lx = k + leftX;
      GraphicsUtil.setColor(alg, palette[leftColor]);
      GraphicsUtil.drawChar(alg, sc1, lx, y, 0);
      GraphicsUtil.setColor(alg, palette[rightColor]);
      GraphicsUtil.drawChar(alg, sc2, rx, y, 0);
    }
  }

  public static void playMusic(int track, int loops) {
    // playingTrack holds the track last played; stopMusic sets it to -2 and a finite loop count sets
    // it to -1. A repeated endless request for the same track does not restart it. With soundOff 1,
    // nothing plays.
    if (loops == 0 && playingTrack == track) {
      return;
    }
    if (music == null) {
      return;
    }
    if (soundOff == 0) {
      playingTrack = track;
      music.play(track, loops);
    }
    if (loops != 0 && playingTrack > -1) {
      playingTrack = -1;
    }
  }

  /**
   * -2 matches no track, so the next playMusic call plays whatever it is given.
   */
  public static void stopMusic() {
    playingTrack = -2;
    if (music != null) {
      music.stop(0);
    }
  }

  /**
   * 1 asks the next menu, help, score or name-entry paint to start the theme; that paint sets it
   * back to 0.
   */
  public static int checkmusic;
  public static int waitScreen = 0;
  private static Graphics bufferGraphics;
  /**
   * Set to 1 to end the run loop and so the app.
   */
  private static int splashState;
  private static int initialized;
  /**
   * 1 while paint runs; handleKeyInput and pauseGame wait on it or defer.
   */
  private static int painting;
  /**
   * 0 while the game runs on state 2; pauseGame sets it to 1 when the game is left.
   */
  private static int fSubstate;
  private static int readok;
  public static int restartLevel;
  /**
   * Set by pauseGame when it is called during a paint; paint completes the exit after flushing.
   */
  private static int exitDeferred;
  private static boolean checknext;
  /**
   * true until run clears it before loading, so no key is handled earlier.
   */
  public static boolean keyLock = true;

  public static GameCanvas me;
  public static Thread gameThread;

  /**
   * 0 until loading ends; it then starts the splash's auto-advance timer.
   */
  private static long loadedTime;
  public static int mTheme = -1;
  /**
   * Requests a full redraw from the current screen on its next paint.
   */
  public static boolean paintfirst = true;
  public static Font scoresFont;
  private static Font nameFont;
  public static Font labelFont;
  public static Font menuFont;
  private static int paintCount = 0;
  /**
   * Target length of one loop pass in ms; it is replaced by the game's value on entering the game.
   */
  private static int frameTime = 80;
  /**
   * How long each intro image stays, in ms.
   */
  private static final int INTRO_IMAGE_TIME = 3000;
  private static Image progressBar;
  private static Image splashLogo;
  private static Image softKeyImage;
  private static Image introImage;
  private static long introTime;
  private static int introIndex;
  private static Image backgroundImage;
  public static Image mlogo;
  public static HighScores scores;
  public static Haptics device;
  public static SoundPlayer music;
  public static Localizer text;
  public static String playerName = "LUMPY";
  /**
   * 0-based score row to highlight; -1 highlights none.
   */
  public static int selectedScore = -1;
  public static GraphicsUtil renderer = null;
  public static TextLayout textPanel;
  public static StringBuffer textBuffer;
  public static Command leftCommand;
  public static Command rightCommand;

  public Display display;
  public boolean paused;
  public boolean active;
  public static int w;
  public static int h;

  private static final String RECORD_CONFIG = "Cfg";
  public static final String loadingKey = "mlo";
  private static String menuLabel;

  /**
   * Sixteen greys ramping up to white and back down, so stepping an index through it gives a
   * pulse.
   */
  public static final int[] palette = {
    0x202020, 0x404040, 0x606060, 0x808080, 0xA0A0A0,
    0xC0C0C0, 0xE0E0E0, 0xF0F0F0, 0xFFFFFF, 0xF0F0F0,
    0xE0E0E0, 0xC0C0C0, 0xA0A0A0,
    0x808080, 0x606060, 0x404040
  };

  public static byte[] mainMenu;
  private static byte[] levelMenu;
  public static int visibleEntries;
  public static int languageIndex;
  /**
   * How far the side labels have sunk, in pixels; -1 once they are hidden.
   */
  private static int bboff;
  /**
   * Time in ms of the first key on the screen, which starts the label slide; 0 while no slide is
   * timed.
   */
  private static long bbtime;
  private static int prevListIndex;
  private static int yy;
  /**
   * Row gap of the language list; -1 until first computed.
   */
  private static int reh = -1;
  public static int savedMenuIndex;
  private static int prevMainState = -1;
  private static int savedState = -1;
  public static int soundOff;
  public static int vibrationOff;
  /**
   * 1 while a level has been started and gameOver has not ended it; the main menu then offers
   * resume.
   */
  public static int menuLocked;
  private static int helps = 0;
  private static int reloadgame;
  private static int resetgame;
  private static int dlx;
  private static int busy = 0;
  private static int aresized = 1;
  private static int ix;

  /**
   * Position in the current menu array, not a menu id.
   */
  public static int menuIndex = 2;

  public static int b_draw_main_menu = 1;
  private static int paletteIndex;
  private static int paletteFrame;
  /**
   * Id of the current screen; paint, handleKeyInput and changeState dispatch on it.
   */
  private static int state = 0;

  private static int nameSubmitted;
  private static int cResulted;
  private static int cFrames;
  private static int arrowDistance;
  private static char[] nameChars;

  private static int rowHeight;
  private static int rowX;
  private static int arrowSize;
  private static int charHeight;
  private static int cellWidth;
  private static int charGap;
  private static int nameRowY;
  private static int scrollY = -1;
  private static int scrollDirection;
  private static int wideCharW;
  private static int rowWidth;
  private static int scoresHeight;
  private static int listTop;
  private static int viewHeight;
  private static int lineLength;
  private static int widthDiff;
  private static int scoreLength;
  private static int scoresTitleY;
  private static int scoresTitleX;
  private static String scoresTitle;
  private static StringBuffer[] scoreLines;

  private static String okLabel;
  private static String cancelLabel;
  private static String menuCaption;
  private static int nameX;
  private static int namePos;
  private static int charIndex;
  private static int newScore;

  /**
   * Boxes of the left and right side labels, kept at the bottom corners by setSideLabel.
   */
  private static int mLeftX, mLeftY, mLeftW, mLeftH, mRightX, mRightY,
          mRightW, mRightH;
  private static String mLeftText;
  private static String mRightText;
  private static Image mLeftImage;
  private static Image mRightImage;
  /**
   * x offsets of the side labels' segments in the soft-key strip.
   */
  private static int mLeftAnchor;
  private static int mRightAnchor;
  /**
   * ch is the label font's height and dw the width of a space in it; both size text side labels.
   */
  public static int ch;
  private static int dw;

  private static int nameTitleY;
  private static int rankTextY;
  private static int rankTextX;
  private static int nameTitleX;
  private static String nameTitle;
  private static String rankText;
  private static String allowedChars;

  public static int logoX;
  public static int logoY;
  private static int captionY;
  public static int m_sliding = 1;
  private static int marqueeStep = 0;
  private static int captionX;
  private static int marqueeColor;

  public static Init midlet;
}
