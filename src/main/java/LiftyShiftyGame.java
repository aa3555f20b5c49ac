/*
 * Runs a trampoline game as one static module. loadAssets fills the image and table fields once.
 * startLevel builds a seeded tree scene into one off-screen image and scatters hazards over its
 * crown, trunk and limb areas. After that, update and paint alternate each frame, and update only
 * advances after paint has set frameDrawn. In a level, three bouncers walk in one at a time onto a
 * trampoline that the player slides left and right. Hazards they hit throw blood drops that score
 * when caught in buckets, and each landing ends that bouncer's turn with a cutscene. The title
 * animation, the credits and hazard-list screens and the saved unlock tier all share this static
 * state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is never instantiated; every field is static, so the level, title and menu-screen
 * methods see each other's changes. For example, paintScreen temporarily borrows scrollX and then
 * restores it.
 */
public final class LiftyShiftyGame {
    private static HighScores highScores;
    private static Haptics effects;
    private static Localizer strings;

    /**
     * Time in milliseconds of the last music start that went through; playMusic drops any request
     * that arrives less than 500 ms later.
     */
    private static long lastMusicTime;

    private static TextLayout menu;

    /**
     * Shared generator for all gameplay randomness, read as Math.abs(nextInt()) % n to get 0..n-1.
     * buildScene uses its own generator seeded from seed instead, so the same scenery can be
     * rebuilt.
     */
    public static Random random = new Random();

    public static int screenWidth;
    public static int screenHeight;
    public static int frameTime = 60;
    /**
     * Ten names that initHighScores puts into the high-score table. The name at index i gets 20000
     * * (i + 1) points, so the seeded scores run from 20000 to 200000.
     */
    private static final String[] playerNames = {"Lumpy", "Robin", "Kasi", "Tomek", "Jory", "Lenna", "Vash", "Oskar",
            "Mira", "Lifty"};
    /**
     * Handles returned by GameCanvas.music.load in loadMusic. The first is started by startLevel
     * and resume; the second is started once the third bouncer has been swept away.
     */
    private static int bgMusicId;
    private static int endMusicId;

    /**
     * Byte tables read from resources and always indexed together by a direction index. Flight
     * code uses power * gradientX[i] / 32 and power * gradientY[i] / 32 as horizontal and vertical
     * speeds, and gradientY[i] / gradientX[i] as the slope of direction i.
     */
    public static byte[] gradientX;
    public static byte[] gradientY;

    /**
     * Current direction index into the gradient tables. bounceOnTrampoline keeps it within 0..30,
     * and some hazards set it directly.
     */
    private static int trajectoryIndex;
    /**
     * Column of the current animation strip. Its range depends on mode: three walk columns, four
     * spin columns or two hit columns.
     */
    private static int heroFrame;
    /**
     * Size of the hero's current frame, recomputed by setMode whenever mode or powerLevel changes.
     * Every collision and landing test uses these values.
     */
    private static int heroWidth;
    private static int heroHeight;
    /**
     * Size step 0..3 of the bouncer. It selects which of four frame sets is drawn, multiplies
     * hazard points by powerLevel + 1, and raises the number of drops per fountain.
     */
    private static int powerLevel;
    /**
     * Hits left before the next power step. checkHazards raises powerLevel when a hit finds this
     * at 0 and then resets it to 2 to the power of the new level. Each hit decrements it, and so
     * does each refill of hazards.
     */
    private static int powerMultiplier;
    /**
     * Hero pose, with these values: 0 spinning, 1 hit, 2 squashed on the ground, 3 walking in. 4
     * means held by a fan; it is drawn with the spin frames and the flight clock is paused. -1
     * means hidden, which is set once the cutscene figure starts sweeping.
     */
    private static int mode;

    /**
     * For each bouncer, the offset of its three-column walking strip from its head image. It is
     * used for the walk-in frame size and for drawing, both in the level and on the title.
     */
    private static int[] gunOffsetX;
    private static int[] gunOffsetY;
    /**
     * Walking direction per bouncer index: 1 enters from the left moving right, -1 enters from the
     * right. startLevel randomizes it.
     */
    private static int[] facing;

    /**
     * Index 0..2 of the bouncer now in play. It selects that bouncer's row in every frame table
     * and in facing.
     */
    private static int character;

    /**
     * Number of bouncers that have landed this level, 0..3. lineup[round] is the next one, and 3
     * means the level is over.
     */
    private static int round;

    /**
     * The order in which the three bouncers appear, always a permutation of 0, 1 and 2 built in
     * startLevel.
     */
    private static int[] lineup;

    /**
     * Top-left corner of the hero. x is in scene coordinates; the screen shows scene x starting at
     * scrollX. y is in screen coordinates, because the scene image is exactly as tall as the
     * screen.
     */
    private static int heroX;
    private static int heroY;
    /**
     * Launch power of the current arc, recomputed on every bounce and by redirecting hazards. In
     * horizontal flight the vertical speed per tick is throwPower * gradientY / 32. In vertical
     * flight, throwPower itself is the vertical speed.
     */
    private static int throwPower;
    /**
     * Ticks since the current arc began. The flight formulas compute position from this value
     * directly rather than adding up velocities.
     */
    private static int moveTicks;
    /**
     * Height of the launch point above the screen bottom, taken as screenHeight - heroY at launch.
     * It is the constant term of every arc formula.
     */
    private static int fallHeight;
    /**
     * x where a vertical arc began; during such an arc the hero's x is computed from it.
     */
    private static int startX;
    /**
     * Horizontal sign of the arc: 1 for right, -1 for left. It flips when the hero reaches a
     * 15-pixel side margin, or when bounceOnTrampoline pushes trajectoryIndex below 0.
     */
    private static int direction;
    /**
     * Bouncer frame sets indexed [bouncer][powerLevel]. rotFrames are four-column spin strips,
     * which the title also uses, hitFrames are two-column strips, and squashedFrames are single
     * images. walkFrames and headFrames are indexed [bouncer][0 for right-facing, 1 for
     * left-facing].
     */
    public static Image[][] rotFrames;
    private static Image[][] hitFrames;
    private static Image[][] squashedFrames;
    private static Image[][] walkFrames;
    private static Image[][] headFrames;
    private static Image[] bouncerIcons;
    private static Image tombstone;

    /**
     * Scene x of the left edge of the trampoline pair. The pair is 2 * offsetX + 46 + bodyWidth =
     * 152 + bodyWidth pixels wide. Its bounce zone runs from offsetX to offsetX + 46 + bodyWidth
     * measured from this edge.
     */
    private static int menuX;
    /**
     * Screen y of the top of the pair. It is set so that one half-height cell of the body strip
     * ends exactly on groundLine.
     */
    private static int hudY;

    /**
     * Column 0..2 of the pair's body strip. It steps once per frame while the pair walks, forwards
     * when walking right and backwards when walking left.
     */
    private static int eyeFrame;
    /**
     * Vertical bob of 0 or 1 pixel for the left and right heads. Each toggles every frame while
     * grin flag 1 or 2 is set, and drops back to 0 otherwise.
     */
    private static int giggleFrame;
    private static int blinkFrame;

    /**
     * Bit set describing the pair. Bits 1 and 2 show the left and right grin; 4 and 8 show the
     * left and right eyes. 0x10 and 0x20 show a bloody bucket for one painted frame. 0x40 and 0x80
     * mark the pair walking off or back on screen.
     */
    private static int flags;

    /**
     * Extra trampoline width for each difficulty: 12, 8, 4 or 0 pixels. It is drawn as the middle
     * trampoline piece and added to the bounce zone.
     */
    private static int bodyWidth;

    /**
     * Trampoline sag frame 0..2. A bounce sets it to 1, update moves it to 2 and then back to 0,
     * and paint uses it to index the three lift tables.
     */
    private static int animStep;
    /**
     * Which figure of the pair wears a hat: the left one when true, the right one when false.
     * Exactly one hat is ever drawn.
     */
    private static boolean hasHat;

    /**
     * Three tables indexed by sag frame. liftOffsetX is the y offset of that frame inside the
     * trampoline image, liftHeights is its height, and liftOffsetY is where it sits below hudY.
     */
    private static int[] liftOffsetX;
    private static int[] liftHeights;
    private static int[] liftOffsetY;

    /**
     * Distance from menuX to the bounce zone. The zone is 46 + bodyWidth pixels wide, and the same
     * distance follows on the far side, so the pair spans 152 + bodyWidth pixels in total.
     */
    private static int offsetX;
    /**
     * Middle and bottom of sag frame 0, measured below hudY. A falling hero touches the trampoline
     * once its bottom reaches hudY + targetBottom; the sparkles and the minimap use targetY.
     */
    private static int targetY;
    private static int targetBottom;
    /**
     * How many trajectory indices the direction moves per unit of trampoline tilt:
     * gradientX.length / 20, but at least 1.
     */
    private static int moveStep;
    /**
     * Bounce-height steps: each arc is aimed so its top reaches y = maxBottom * level / maxLevel.
     * With maxLevel 1, level stays 0 and every bounce aims at the screen top. Only maxLevel 5 lets
     * level move, and it starts at 2.
     */
    private static int maxLevel;
    private static int level;

    /**
     * Lowest bottom edge among all crown, trunk and limb areas. It is the lowest target any arc is
     * ever aimed at.
     */
    private static int maxBottom;
    /**
     * Sparkle animation over the trampoline. -2 means idle and -1 means the fire key asked for it.
     * update then counts 0..5, which paint draws as frame countdown / 2, and then it returns to
     * -2.
     */
    private static int countdown;
    /**
     * Bounces since level last changed; every second bounce raises level by one, and the fire key
     * resets the count.
     */
    private static int shakeCounter;

    /**
     * Body strip of the pair, three columns by two rows. The left figure uses the top row and the
     * right figure the bottom row; the column is the walk frame.
     */
    private static Image liftyBody;
    private static Image liftyHead;
    private static Image liftyGrin;
    private static Image liftyEyes;
    private static Image liftyBucket;
    private static Image liftyBloodyBucket;
    private static Image liftyHat;

    private static Image shiftyHead;
    private static Image shiftyGrin;
    private static Image shiftyEyes;
    private static Image shiftyBucket;
    private static Image shiftyBloodyBucket;
    private static Image shiftyHat;

    /**
     * One image holding all three sag frames stacked vertically. Each frame has a left end, a
     * right end and a middle filler placed side by side.
     */
    private static Image trampoline;
    /**
     * Three sparkle images drawn stacked above the trampoline middle while countdown runs.
     */
    private static Image[] sparkles;

    /**
     * Scene position of the cutscene figure that walks in, sweeps up the landed hero and walks off
     * carrying the box.
     */
    private static int pileX;
    private static int pileY;

    /**
     * Where each of the two lumpyArms frames is drawn relative to the cutscene figure, in the
     * level and on the title.
     */
    private static int[] armOffsetX;
    private static int[] armOffsetY;

    /**
     * Frame counter for the cutscene figure. It holds the leg frame 0..4 while walking, or the
     * ticks of the sweep, where animIndex / 3 selects the arm and blood images.
     */
    private static int animIndex;
    /**
     * Cutscene stage: 0 none, 1 walking in, 2 sweeping, 3 walking off with the box. The odd stages
     * share the walking code and the walking images.
     */
    private static int cutsceneState;

    private static Image lumpyWalks;
    private static Image lumpySweeps;
    private static Image boxBlood;
    private static Image[] lumpyArms;
    private static Image[] lumpyLegs;
    private static Image[] lumpyBlood;

    /**
     * Scene x shown at the screen's left edge. It is negative when the scene is narrower than the
     * screen; the scene then stays centred and drawing is clipped to it.
     */
    public static int scrollX;
    /**
     * Bounds for scrolling: the player moving the pair drags scrollX between minScrollX and
     * maxScrollX. States 3 and 5 slide scrollX 11 pixels per frame until it equals targetScrollX.
     */
    private static int minScrollX;
    private static int maxScrollX;
    private static int targetScrollX;

    /**
     * bloodFountains[kind][frame] are two three-frame fountains drawn on the hero.
     * bloodSplats[size][variant] are flying drops. bloodPuddles[stage] are the three puddle images
     * a drop passes through on the ground.
     */
    private static Image[][] bloodFountains;
    private static Image[][] bloodSplats;
    private static Image[] bloodPuddles;

    /**
     * Number of bloodFx cells in use. Loops skip the pool when it is 0, and checkHazards stops
     * once all 10 are busy.
     */
    private static int activeFlashes;
    /**
     * Fixed pool of 10 effects. Kind 0 or 1 is a fountain whose x and y are relative to the hero,
     * kind 2 is a rising score popup in scene coordinates, and -1 marks a free cell.
     */
    private static Cell[] bloodFx;
    /**
     * Count of used cells in the fixed pool of 50 drops, so that every spawn loop can stop once
     * the pool is full.
     */
    private static int activeBlood;
    /**
     * Fixed pool of 50 drops. Kinds 0..2 are flying splats of that size, 3 is a ground puddle, 4
     * and 5 are bonus popups over the left and right bucket, and -1 marks a free cell.
     */
    private static Particle[] bloodDrops;
    /**
     * Pool of propCount hazards for the current scene. Each is built with its own index as id, so
     * a fountain can find its hazard again through props[target].
     */
    private static Sprite[] props;
    /**
     * The hazards currently placed, in placement order. paint, collision and ageing all walk this
     * list, and the first-aid box joins it while it is out.
     */
    private static Vector sprites;
    /**
     * Hazard images indexed by type 0..17. Types 7..13 are strips with itemFrameCounts[type - 7]
     * columns, types 14..16 are two-frame traps, and 17 is the first-aid box.
     */
    public static Image[] itemImages;
    public static Image rubberDuck;
    public static Image shark;
    public static Image[] flameImages;
    /**
     * Strip column counts for types 7..13, indexed by type - 7.
     */
    public static int[] itemFrameCounts;
    /**
     * Number of hazards per wave, derived by buildScene from the total placement area.
     */
    private static int propCount = 0;
    public static Image[] cloudImages;
    /**
     * Placement areas built by buildScene. Rect 0 spans all crowns. In mixed layouts, one area
     * follows for each small crown below the big-crown height. Then each tree gets a trunk area
     * followed by its limb areas. platWeights holds running percentage sums that pick an area in
     * proportion to its size.
     */
    private static int[] platX;
    private static int[] platY;
    private static int[] platW;
    private static int[] platH;
    private static int[] platWeights;
    /**
     * Seed for buildScene's own generator, drawn once per level.
     */
    private static int seed;

    /**
     * Index into buildScene's layout list. Difficulty 0 picks the single-tree layouts 6 and 7,
     * difficulty 1 the two-tree layouts 2..5, and difficulties 2 and 3 the three-tree layouts 0
     * and 1.
     */
    private static int sceneType;
    /**
     * Trees overlap by parallax / scaleDenominator of a crown's width. parallax is always 1;
     * scaleDenominator comes from startLevel.
     */
    private static int parallax;
    private static int scaleDenominator;
    /**
     * groundLine is the screen y of the ground, where a falling hero lands and flying drops turn
     * into puddles. groundTop is the bottom of a big trunk and the top of the band where ground
     * hazards are placed.
     */
    private static int groundLine;
    private static int groundTop;
    /**
     * Frames of screen shake left; paint jitters the view while this is positive.
     */
    private static int shakeTimer;
    /**
     * Number of trees in the layout. It is also the most stove or box hazards placed on the ground
     * per wave.
     */
    private static int treeCount;

    /**
     * The single first-aid box: type 17, id -1. It appears at random once powerLevel is above 0,
     * and collecting it lowers powerLevel by one.
     */
    private static Sprite heroProp;
    /**
     * Level score. Every addition caps it at Integer.MAX_VALUE instead of letting it overflow.
     */
    private static int score;
    /**
     * Number of extra hazard types unlocked, 0..7. Hazards are drawn from types 0 .. 6 +
     * unlockedTier. This is the only value load and save handle.
     */
    private static int unlockedTier = 0;
    /**
     * Colour theme 0..3 picked by buildScene. It also chooses the minimap colours.
     */
    private static int themeIndex;
    /**
     * Difficulty + 1; it multiplies the bucket bonus.
     */
    private static int roundNumber;

    /**
     * Level state machine: 0 unlock screen, 1 bouncer in flight, 2 walking to the trampoline, 3
     * landed and scrolling, 4 cutscene, 5 scrolling back, 6 pair walking back, 7 ending fade.
     */
    private static int state;
    /**
     * Frames since state 7 began. The fade closes over 15 frames, and finishLevel runs once this
     * passes 23.
     */
    private static int endTimer;
    /**
     * Hazard-list layout. menuRowHeight stays 0 until the list is first opened. menuRows is how
     * many rows are visible, menuCursor is the item in the top row, and arrowFrame drives the
     * arrow animation.
     */
    private static int menuRowHeight = 0;
    private static int menuRows;
    private static int menuCursor;
    private static int arrowFrame;

    /**
     * Title image drop: titleY falls with titleVelocity until it reaches the logo origin.
     */
    private static int titleY;
    private static int titleVelocity;
    /**
     * Title figure: current and target position, and titleState. 0 waits outside, 3 and 4 walk to
     * door 1 or door 0, 1 and 2 wait inside that door, and 5 and 6 walk away from it.
     * titleArmFrame is its strip column, titleBlink its head bob and titleIdle its pause
     * countdown.
     */
    private static int titleGuyX;
    private static int titleGuyY;
    private static int titleTargetX;
    private static int titleTargetY;
    private static int titleState;
    private static int titleArmFrame;
    private static int titleBlink;
    private static int titleIdle;

    /**
     * Hazard type the title figure carries over its head after leaving door 1; it is never 13.
     */
    private static int weaponIndex;

    /**
     * Tables per hazard type 0..16. itemHitCounts gives fountains per hit and itemPoints the base
     * points. minShakes is the drop count per fountain at power 0 and bloodSpray the count at
     * power 1; each further level adds the same difference again.
     */
    private static int[] itemHitCounts;
    private static int[] bloodSpray;
    private static int[] minShakes;
    private static int[] itemPoints;
    /**
     * Bucket bonus per drop size 0..2, multiplied by roundNumber.
     */
    private static int[] scoreBonuses;

    /**
     * Strip of ten digit glyphs side by side, with the glyph for digit d in column d.
     */
    private static Image digits;
    private static Image dollarSign;
    private static Image sceneImage;
    /**
     * Two-by-two cells: the columns are the two animation frames, the top row is the up arrow and
     * the bottom row the down arrow.
     */
    private static Image arrowsImage;
    private static Image titleImage = null;
    private static Image footerImage;
    private static Image menuArmLeft;
    private static Image menuArmRight;
    private static Image menuWalkingArms;
    private static Image dollarBag;
    private static Image mBucket;
    private static Image door0;
    private static Image door1;

    /**
     * Title cutscene figure: position, destination, stage, animation frame and wait before it
     * enters again. Stage 0 waits, 2 walks in, 1 sweeps and 3 walks out.
     */
    private static int rollX;
    private static int rollY;
    private static int rollTargetX;
    private static int rollTargetY;
    private static int rollState;
    private static int rollFrame;
    private static int rollDelay;

    /**
     * Title bouncer. A walker (state 1) crosses with enemyDir. A flyer (state 2) arcs across with
     * enemyStep, using enemyPose as its size and enemySpeed as its gradient index. enemyPower,
     * enemyTicks and enemyBaseY play the same roles as in the level arc. lastEnemy makes two
     * successive visitors differ.
     */
    private static int enemyX;
    private static int enemyY;
    private static int enemyTargetX;
    private static int enemyTargetY;
    private static int enemyState;
    private static int enemyFrame;
    private static int enemyDelay;
    private static int enemyDir;
    private static int enemyPose;
    private static int enemyPower;
    private static int enemySpeed;
    private static int enemyTicks;
    private static int enemyBaseY;
    private static int enemyStep;
    private static int lastEnemy;

    /**
     * Z-order for the title's up to three actors, sorted by drawY, the y of their feet. Actor 0 is
     * the pair member, 1 the cutscene figure and 2 the bouncer.
     */
    private static int[] drawOrder;
    private static int[] drawY;

    /**
     * Set by openScreen so the next paintScreen lays out the credits text once.
     */
    private static boolean creditsRequested;
    /**
     * Makes paintScreen repaint the credits; screenKeyPressed sets it after any key on that
     * screen.
     */
    private static boolean needsRepaint;

    private static Sprite[] menuItems;

    public static Image questionImage;

    private static boolean titleHasHat;
    private static boolean titleFacingRight;
    private static boolean frameDrawn;

    /**
     * Six key codes that, typed in a row, set cheatActivated.
     */
    private static final byte[] cheatCode = {52, 51, 48, 54, 50, 54};
    /**
     * The last six key codes, newest last.
     */
    private static byte[] keyHistory = new byte[6];
    /**
     * While set, finishing a level unlocks the next tier regardless of score, and game over is
     * reported without a score. startLevel clears it.
     */
    private static boolean cheatActivated;

    /**
     * Must run once, after setScreenSize, before any level or title painting. It takes the shared
     * device, score, text and panel objects from GameCanvas, loads every fixed image and table,
     * and reports progress from 70 to 100 percent.
     */
    public static void loadAssets() {
        effects = GameCanvas.device;
        highScores = GameCanvas.scores;
        strings = GameCanvas.text;
        menu = GameCanvas.textPanel;
        GameCanvas.setLoadProgress(70, null);
        loadMusic();
        gradientX = GraphicsUtil.readResource("/gradientsX.dat");
        gradientY = GraphicsUtil.readResource("/gradientsY.dat");
        // Sag-frame tables: frame 1 is the deepest, its source rows starting 19 pixels down in the
        // trampoline image.
        liftOffsetX = new int[]{0, 19, 41};
        liftHeights = new int[]{19, 22, 19};
        liftOffsetY = new int[]{19, 20, 16};
        liftyBody = GraphicsUtil.loadImage("lifty_shifty");
        liftyHead = GraphicsUtil.loadImage("lifty_head");
        liftyGrin = GraphicsUtil.loadImage("lifty_grin");
        liftyEyes = GraphicsUtil.loadImage("lifty_eyes");
        liftyBucket = GraphicsUtil.loadImage("lifty_bucket");
        liftyBloodyBucket = GraphicsUtil.loadImage("lifty_bloody_bucket");
        liftyHat = GraphicsUtil.loadImage("lifty_hat");
        shiftyHead = GraphicsUtil.loadImage("shifty_head");
        shiftyGrin = GraphicsUtil.loadImage("shifty_grin");
        shiftyEyes = GraphicsUtil.loadImage("shifty_eyes");
        shiftyBucket = GraphicsUtil.loadImage("shifty_bucket");
        shiftyBloodyBucket = GraphicsUtil.loadImage("shifty_bloody_bucket");
        shiftyHat = GraphicsUtil.loadImage("shifty_hat");
        trampoline = GraphicsUtil.loadImage("trampoline");
        GameCanvas.setLoadProgress(75, null);
        sparkles = new Image[3];
        for (int index = 0; index < 3; index++) {
            sparkles[index] = GraphicsUtil.loadImage(new StringBuffer().append("sparkles").append(index).toString());
        }
        // Walking-strip offsets for bouncers 0..2 relative to their heads. Bouncer 2's legs sit
        // left of and above its head's corner.
        gunOffsetX = new int[]{-1, -1, -14};
        gunOffsetY = new int[]{36, 23, -5};
        bouncerIcons = new Image[3];
        for (int index = 0; index < 3; index++) {
            bouncerIcons[index] = GraphicsUtil.loadImage(new StringBuffer().append("bouncer_icon").append(index).toString());
        }
        tombstone = GraphicsUtil.loadImage("tombstone");
        rotFrames = new Image[3][];
        hitFrames = new Image[3][];
        squashedFrames = new Image[3][];
        walkFrames = new Image[3][];
        headFrames = new Image[3][];
        // Each bouncer has four sizes (one per powerLevel) of its spin, hit and squashed frames.
        // Its walk strip and head come in a right-facing (0) and a left-facing (1) image.
        for (int bouncer = 0; bouncer < 3; bouncer++) {
            rotFrames[bouncer] = new Image[4];
            hitFrames[bouncer] = new Image[4];
            squashedFrames[bouncer] = new Image[4];
            walkFrames[bouncer] = new Image[2];
            headFrames[bouncer] = new Image[2];
            for (int size = 0; size < 4; size++) {
                rotFrames[bouncer][size] = GraphicsUtil.loadImage(
                        new StringBuffer().append("bouncer_rot").append(bouncer).append(size).toString());
                hitFrames[bouncer][size] = GraphicsUtil.loadImage(
                        new StringBuffer().append("bouncer_hit").append(bouncer).append(size).toString());
                squashedFrames[bouncer][size] = GraphicsUtil.loadImage(
                        new StringBuffer().append("bouncer_squashed").append(bouncer).append(size).toString());
            }
            walkFrames[bouncer][0] = GraphicsUtil.loadImage(
                    new StringBuffer().append("bouncer_walking_left").append(bouncer).toString());
            headFrames[bouncer][0] = GraphicsUtil.loadImage(
                    new StringBuffer().append("bouncer_head_left").append(bouncer).toString());
            walkFrames[bouncer][1] = GraphicsUtil.loadImage(
                    new StringBuffer().append("bouncer_walking_right").append(bouncer).toString());
            headFrames[bouncer][1] = GraphicsUtil.loadImage(
                    new StringBuffer().append("bouncer_head_right").append(bouncer).toString());
        }
        GameCanvas.setLoadProgress(80, null);
        lumpyWalks = GraphicsUtil.loadImage("lumpy_walks");
        lumpySweeps = GraphicsUtil.loadImage("lumpy_sweeps");
        boxBlood = GraphicsUtil.loadImage("lumpy_boxblood");
        armOffsetX = new int[]{28, 28};
        armOffsetY = new int[]{39, 27};
        lumpyArms = new Image[2];
        for (int index = 0; index < 2; index++) {
            lumpyArms[index] = GraphicsUtil.loadImage(new StringBuffer().append("lumpy_arm").append(index).toString());
        }
        lumpyLegs = new Image[5];
        for (int index = 0; index < 5; index++) {
            lumpyLegs[index] = GraphicsUtil.loadImage(new StringBuffer().append("lumpy_leg").append(index).toString());
        }
        lumpyBlood = new Image[3];
        for (int index = 0; index < 3; index++) {
            lumpyBlood[index] = GraphicsUtil.loadImage(new StringBuffer().append("lumpy_blood").append(index).toString());
        }
        bloodFountains = new Image[2][];
        for (int kind = 0; kind < 2; kind++) {
            bloodFountains[kind] = new Image[3];
            for (int frame = 0; frame < 3; frame++) {
                bloodFountains[kind][frame] = GraphicsUtil.loadImage(
                        new StringBuffer().append("blood_fountain").append(kind).append(frame).toString());
            }
        }
        bloodSplats = new Image[3][];
        for (int size = 0; size < 3; size++) {
            bloodSplats[size] = new Image[3];
            for (int variant = 0; variant < 3; variant++) {
                bloodSplats[size][variant] = GraphicsUtil.loadImage(
                        new StringBuffer().append("blood").append(size).append(variant).toString());
            }
        }
        bloodPuddles = new Image[3];
        for (int index = 0; index < 3; index++) {
            bloodPuddles[index] = GraphicsUtil.loadImage(new StringBuffer().append("blood_puddle").append(index).toString());
        }
        cloudImages = new Image[3];
        for (int index = 0; index < 3; index++) {
            cloudImages[index] = GraphicsUtil.loadImage(new StringBuffer().append("hazard_cloud").append(index).toString());
        }
        digits = GraphicsUtil.loadImage("numbers");
        dollarSign = GraphicsUtil.loadImage("dollar");
        GameCanvas.setLoadProgress(85, null);
        // itemFrameCounts[0] belongs to type 7. Types 14..16, which type 7 may turn into, are also
        // drawn as two-frame strips.
        itemFrameCounts = new int[]{2, 2, 2, 1, 1, 3, 2};
        // The load order differs from the slot order, so the slot index, not the file name,
        // defines what a hazard type is.
        itemImages = new Image[18];
        itemImages[2] = GraphicsUtil.loadImage("butchersknife");
        itemImages[5] = GraphicsUtil.loadImage("knife");
        itemImages[3] = GraphicsUtil.loadImage("axe");
        itemImages[4] = GraphicsUtil.loadImage("scissors");
        itemImages[0] = GraphicsUtil.loadImage("barbwire");
        itemImages[1] = GraphicsUtil.loadImage("saw");
        itemImages[8] = GraphicsUtil.loadImage("chainsaw");
        itemImages[9] = GraphicsUtil.loadImage("fan");
        itemImages[6] = GraphicsUtil.loadImage("nailboard");
        itemImages[11] = GraphicsUtil.loadImage("paddling_pool");
        // The shark and rubber duck are kept outside itemImages. placeHazards takes the pool's
        // (type 11) width from the shark.
        rubberDuck = GraphicsUtil.loadImage("rubber_duckie");
        shark = GraphicsUtil.loadImage("shark");
        itemImages[13] = GraphicsUtil.loadImage("crocodile");
        itemImages[12] = GraphicsUtil.loadImage("box");
        itemImages[10] = GraphicsUtil.loadImage("stove");
        flameImages = new Image[3];
        for (int index = 0; index < 3; index++) {
            flameImages[index] = GraphicsUtil.loadImage(new StringBuffer().append("flame").append(index).toString());
        }
        itemImages[7] = GraphicsUtil.loadImage("trap0");
        // The trap1..trap3 images go to slots 14..16, the trap types that a type-7 hazard may turn
        // into.
        for (int index = 1; index < 4; index++) {
            itemImages[14 + index - 1] = GraphicsUtil.loadImage(new StringBuffer().append("trap").append(index).toString());
        }
        GameCanvas.setLoadProgress(90, null);
        // Seventeen entries each, one per hazard type 0..16. Type 17, the first-aid box, never
        // scores.
        itemHitCounts = new int[]{1, 1, 1, 2, 2, 1, 2, 1, 2, 1, 1, 3, 3, 3, 1, 1, 1};
        bloodSpray = new int[]{3, 4, 5, 4, 3, 4, 4, 7, 4, 5, 7, 5, 4, 5, 7, 7, 7};
        minShakes = new int[]{2, 3, 3, 2, 1, 2, 3, 4, 2, 3, 5, 2, 1, 3, 4, 4, 4};
        itemPoints = new int[]{200, 250, 300, 500, 500, 750, 600, 750, 400, 450, 800, 700, 400, 700, 750, 750, 750};
        scoreBonuses = new int[]{50, 150, 250};
        itemImages[17] = GraphicsUtil.loadImage("firstaidbox");
        footerImage = GraphicsUtil.loadImage("navi_blood");
        menuArmLeft = GraphicsUtil.loadImage("menu_arm_left");
        menuArmRight = GraphicsUtil.loadImage("menu_arm_right");
        menuWalkingArms = GraphicsUtil.loadImage("menu_walking_arms");
        dollarBag = GraphicsUtil.loadImage("dollarbag");
        mBucket = GraphicsUtil.loadImage("m_bucket");
        GameCanvas.setLoadProgress(95, null);
        door0 = GraphicsUtil.loadImage("door0");
        door1 = GraphicsUtil.loadImage("door1");
        drawOrder = new int[3];
        drawY = new int[2];
        // Title actors start idle: the cutscene figure waits 70..129 frames and the bouncer 15..44
        // frames before first appearing.
        titleState = 0;
        rollState = 0;
        rollDelay = 70 + Math.abs(random.nextInt()) % 60;
        enemyState = 0;
        enemyDelay = 15 + Math.abs(random.nextInt()) % 30;
        lineup = new int[3];
        facing = new int[3];
        // The first-aid box is created once and reused every level. Its id of -1 keeps it apart
        // from props, whose ids are their indices.
        heroProp = new Sprite(-1);
        heroProp.type = 17;
        heroProp.width = itemImages[17].getWidth();
        heroProp.height = itemImages[17].getHeight();
        // Both effect pools are allocated once. startLevel and nextBouncer later free them only by
        // setting kind to -1.
        bloodFx = new Cell[10];
        for (int index = 0; index < 10; index++) {
            bloodFx[index] = new Cell();
        }
        bloodDrops = new Particle[50];
        for (int index = 0; index < 50; index++) {
            bloodDrops[index] = new Particle();
        }
        // Requests a collection of loading garbage before reporting completion.
        collectGarbage();
        GameCanvas.setLoadProgress(100, null);
    }

    /**
     * Draws the whole level background into sceneImage and fills the plat* placement areas,
     * drawing numbers only from a Random seeded with seed. The same seed, sceneType,
     * scaleDenominator and screen size therefore give the same scene. It picks a colour theme and
     * random limbs per tree, lays the trees out left to right with overlap, and shifts everything
     * so the scene has a 23-pixel margin. It then paints back to front, trims areas hidden under
     * crowns and turns the areas into placement weights.
     */
    private static void buildScene() {
        Random rng = new Random(seed);
        Image[] crowns = new Image[2];
        Image[] trunks = new Image[2];
        // Tree layouts indexed by sceneType, where 0 is a big tree and 1 a small tree.
        int[][] layouts = {{0, 1, 0}, {1, 0, 1}, {0, 0}, {0, 1}, {1, 0}, {1, 1}, {0}, {1}};
        Image[] limbs = new Image[8];
        Image[] flowers = new Image[3];
        // Themes 0 and 1 recolour the shared tree and scenery images through the palette tables
        // given to loadPalettedImage. Themes 2 and 3 both use the images unchanged.
        themeIndex = Math.abs(rng.nextInt()) % 4;
        Image scenery;
        Image treeLeft;
        Image treeRight;
        switch (themeIndex) {
            case 0:
                crowns[0] = GraphicsUtil.loadPalettedImage("big_tree_crown.png",
                        new short[]{94, 155, 173, 223, 112, 30, 90, 141, 150, 209, 92, 65, 97, 205, 229, 161, 128, 196,
                        97, 175, 222, 131, 100, 166, 97, 186, 225, 147, 115, 182});
                trunks[0] = GraphicsUtil.loadPalettedImage("big_tree_trunk.png",
                        new short[]{97, 205, 229, 161, 128, 196, 97, 175, 222, 131, 100, 166, 97, 186, 225, 147, 115,
                        182, 126, 195, 145, 221, 133, 122});
                crowns[1] = GraphicsUtil.loadPalettedImage("small_tree_crown.png",
                        new short[]{100, 191, 188, 189, 132, 219, 101, 181, 175, 171, 123, 182, 192, 150, 189, 205, 140,
                        196, 172, 111, 135, 164, 84, 133, 182, 132, 163, 164, 95, 148});
                trunks[1] = GraphicsUtil.loadPalettedImage("small_tree_trunk.png",
                        new short[]{192, 150, 189, 205, 140, 196, 172, 111, 135, 164, 84, 133, 182, 132, 163, 164, 95,
                        148, 126, 195, 145, 221, 133, 122});
                scenery = GraphicsUtil.loadPalettedImage("scenery.png",
                        new short[]{174, 225, 191, 230, 173, 143, 144, 214, 163, 226, 146, 100, 189, 240, 206, 241, 213,
                        113, 177, 225, 212, 215, 170, 178, 171, 220, 201, 201, 123, 79, 160, 209, 188, 181, 106, 63,
                        149, 198, 182, 148, 77, 36});
                limbs[0] = GraphicsUtil.loadPalettedImage("limb0.png", new short[]{97, 205, 229, 161, 128, 196});
                limbs[1] = GraphicsUtil.loadPalettedImage("limb1.png", new short[]{97, 205, 229, 161, 128, 196});
                limbs[2] = GraphicsUtil.loadPalettedImage("limb2.png", new short[]{97, 175, 222, 131, 100, 166});
                limbs[3] = GraphicsUtil.loadPalettedImage("limb3.png", new short[]{97, 175, 222, 131, 100, 166});
                limbs[4] = GraphicsUtil.loadPalettedImage("limb4.png", new short[]{192, 150, 189, 205, 140, 196});
                limbs[5] = GraphicsUtil.loadPalettedImage("limb5.png", new short[]{192, 150, 189, 205, 140, 196});
                limbs[6] = GraphicsUtil.loadPalettedImage("limb6.png", new short[]{172, 111, 135, 164, 84, 133});
                limbs[7] = GraphicsUtil.loadPalettedImage("limb7.png", new short[]{172, 111, 135, 164, 84, 133});
                treeLeft = GraphicsUtil.loadPalettedImage("tree_left.png", new short[]{148, 219, 167, 226, 146, 100});
                treeRight = GraphicsUtil.loadPalettedImage("tree_right.png", new short[]{148, 219, 167, 226, 146, 100});
                for (int index = 0; index < 3; index++) {
                    flowers[index] = GraphicsUtil.loadImage(new StringBuffer().append("leaf").append(index).toString());
                }
                break;
            case 1:
                crowns[0] = GraphicsUtil.loadPalettedImage("big_tree_crown.png",
                        new short[]{94, 155, 173, 148, 151, 255, 90, 141, 150, 127, 132, 236, 97, 205, 229, 161, 128,
                        196, 97, 175, 222, 131, 100, 166, 97, 186, 225, 147, 115, 182});
                trunks[0] = GraphicsUtil.loadPalettedImage("big_tree_trunk.png",
                        new short[]{97, 205, 229, 161, 128, 196, 97, 175, 222, 131, 100, 166, 97, 186, 225, 147, 115,
                        182, 126, 195, 145, 211, 84, 190});
                crowns[1] = GraphicsUtil.loadPalettedImage("small_tree_crown.png",
                        new short[]{100, 191, 188, 128, 187, 255, 101, 181, 175, 80, 144, 208, 192, 150, 189, 205, 140,
                        196, 172, 111, 135, 164, 84, 133, 182, 132, 163, 164, 95, 148});
                trunks[1] = GraphicsUtil.loadPalettedImage("small_tree_trunk.png",
                        new short[]{192, 150, 189, 205, 140, 196, 172, 111, 135, 164, 84, 133, 182, 132, 163, 164, 95,
                        148, 126, 195, 145, 211, 84, 190});
                scenery = GraphicsUtil.loadPalettedImage("scenery.png",
                        new short[]{174, 225, 191, 246, 116, 224, 144, 214, 163, 214, 91, 202, 189, 240, 206, 208, 15,
                        175, 177, 225, 212, 171, 12, 143, 171, 220, 201, 176, 127, 242, 160, 209, 188, 143, 96, 206,
                        149, 198, 182, 152, 70, 185});
                limbs[0] = GraphicsUtil.loadPalettedImage("limb0.png", new short[]{97, 205, 229, 161, 128, 196});
                limbs[1] = GraphicsUtil.loadPalettedImage("limb1.png", new short[]{97, 205, 229, 161, 128, 196});
                limbs[2] = GraphicsUtil.loadPalettedImage("limb2.png", new short[]{97, 175, 222, 131, 100, 166});
                limbs[3] = GraphicsUtil.loadPalettedImage("limb3.png", new short[]{97, 175, 222, 131, 100, 166});
                limbs[4] = GraphicsUtil.loadPalettedImage("limb4.png", new short[]{192, 150, 189, 205, 140, 196});
                limbs[5] = GraphicsUtil.loadPalettedImage("limb5.png", new short[]{192, 150, 189, 205, 140, 196});
                limbs[6] = GraphicsUtil.loadPalettedImage("limb6.png", new short[]{172, 111, 135, 164, 84, 133});
                limbs[7] = GraphicsUtil.loadPalettedImage("limb7.png", new short[]{172, 111, 135, 164, 84, 133});
                treeLeft = GraphicsUtil.loadPalettedImage("tree_left.png", new short[]{148, 219, 167, 234, 106, 212});
                treeRight = GraphicsUtil.loadPalettedImage("tree_right.png", new short[]{148, 219, 167, 234, 106, 212});
                for (int index = 0; index < 3; index++) {
                    flowers[index] = GraphicsUtil.loadImage(new StringBuffer().append("pink_flower").append(index).toString());
                }
                break;
            default:
                crowns[0] = GraphicsUtil.loadImage("big_tree_crown");
                trunks[0] = GraphicsUtil.loadImage("big_tree_trunk");
                crowns[1] = GraphicsUtil.loadImage("small_tree_crown");
                trunks[1] = GraphicsUtil.loadImage("small_tree_trunk");
                scenery = GraphicsUtil.loadImage("scenery");
                for (int index = 0; index < 8; index++) {
                    limbs[index] = GraphicsUtil.loadImage(new StringBuffer().append("limb").append(index).toString());
                }
                treeLeft = GraphicsUtil.loadImage("tree_left");
                treeRight = GraphicsUtil.loadImage("tree_right");
                for (int index = 0; index < 3; index++) {
                    flowers[index] = GraphicsUtil.loadImage(new StringBuffer().append("flower").append(index).toString());
                }
                break;
        }
        Image[] clouds = new Image[3];
        for (int index = 0; index < 3; index++) {
            clouds[index] = GraphicsUtil.loadImage(new StringBuffer().append("cloud").append(index).toString());
        }
        // branches[tree] holds pairs of (limb kind, vertical position) for every tree of the layout
        int[][] branches = new int[layouts[sceneType].length][];
        // limbRange is the spread of vertical limb positions for that crown. Big trees use limb
        // images 0..3 and small trees 4..7, the offset being limbBase.
        for (int tree = 0; tree < layouts[sceneType].length; tree++) {
            int limbRange;
            int limbBase;
            if (layouts[sceneType][tree] == 0) {
                limbRange = crowns[0].getHeight() - 81 + 46;
                limbBase = 0;
            } else {
                limbRange = crowns[1].getHeight() - 114 + 35;
                limbBase = 4;
            }
            // One of five branch patterns, chosen per tree: one left limb, one right limb, one of
            // each, two left limbs plus one right, or one left plus two right. Kinds 0 and 1 hang
            // left of the trunk and kinds 2 and 3 right of it.
            switch (Math.abs(rng.nextInt()) % 5) {
                case 0:
                    branches[tree] = new int[2];
                    branches[tree][0] = Math.abs(rng.nextInt()) % 2;
                    branches[tree][1] = Math.abs(rng.nextInt()) % limbRange;
                    break;
                case 1:
                    branches[tree] = new int[2];
                    branches[tree][0] = 2 + Math.abs(rng.nextInt()) % 2;
                    branches[tree][1] = Math.abs(rng.nextInt()) % limbRange;
                    break;
                case 2:
                    branches[tree] = new int[4];
                    branches[tree][0] = Math.abs(rng.nextInt()) % 2;
                    branches[tree][2] = 2 + Math.abs(rng.nextInt()) % 2;
                    for (int slot = 1; slot < branches[tree].length; slot += 2) {
                        branches[tree][slot] = Math.abs(rng.nextInt()) % limbRange;
                    }
                    break;
                case 3:
                    branches[tree] = new int[6];
                    branches[tree][0] = 0;
                    branches[tree][2] = 1;
                    branches[tree][4] = 2 + Math.abs(rng.nextInt()) % 2;
                    for (int slot = 1; slot < branches[tree].length; slot += 2) {
                        branches[tree][slot] = Math.abs(rng.nextInt()) % limbRange;
                    }
                    // The two left limbs (kinds 0 and 1) get sorted positions. Then, until the
                    // first sits at least the second limb's height above the second, each pass
                    // either lowers the first or raises the second. Once the second reaches the
                    // top of its range, only the first moves. Example: positions 30 and 40 with a
                    // 25-pixel limb must end with the first at most 25 below the second.
                    if (branches[tree][1] > branches[tree][3]) {
                        int swap = branches[tree][3];
                        branches[tree][3] = branches[tree][1];
                        branches[tree][1] = swap;
                    }
                    while (branches[tree][1] > branches[tree][3] - limbs[branches[tree][2] + limbBase].getHeight()) {
                        if (Math.abs(rng.nextInt()) % 2 == 0 && branches[tree][1] > 0) {
                            branches[tree][1]--;
                            continue;
                        }
                        if (branches[tree][3] < limbRange - 1) {
                            branches[tree][3]++;
                            continue;
                        }
                        branches[tree][1]--;
                    }
                    break;
                case 4:
                    branches[tree] = new int[6];
                    branches[tree][0] = Math.abs(rng.nextInt()) % 2;
                    branches[tree][2] = 2;
                    // branches[4] is still 0 here, so += 3 makes the third limb kind 3. This case
                    // therefore gives one left limb plus right limbs 2 and 3, separated the same
                    // way as in case 3.
                    branches[tree][4] += 3;
                    for (int slot = 1; slot < branches[tree].length; slot += 2) {
                        branches[tree][slot] = Math.abs(rng.nextInt()) % limbRange;
                    }
                    if (branches[tree][3] > branches[tree][5]) {
                        int swap = branches[tree][5];
                        branches[tree][5] = branches[tree][3];
                        branches[tree][3] = swap;
                    }
                    while (branches[tree][3] > branches[tree][5] - limbs[branches[tree][4] + limbBase].getHeight()) {
                        if (Math.abs(rng.nextInt()) % 2 == 0 && branches[tree][3] > 0) {
                            branches[tree][3]--;
                            continue;
                        }
                        if (branches[tree][5] < limbRange - 1) {
                            branches[tree][5]++;
                            continue;
                        }
                        branches[tree][3]--;
                    }
                    break;
                default:
                    break;
            }
        }
        // Each next layout tree starts one crown width after the previous tree, minus parallax /
        // scaleDenominator of the next crown's width, so the trees overlap. Example: 180-pixel
        // crowns with scaleDenominator 3 put tree 1 at 180 - 60 = 120.
        int[] treeX = new int[layouts[sceneType].length];
        treeX[0] = 0;
        int leftX = 0;
        // One outer tree stands on each side. Each is the opposite type of the layout tree next to
        // it and is raised by up to one eighth of its own crown height.
        int leftType = layouts[sceneType][0] ^ 1;
        int leftY = -(Math.abs(rng.nextInt()) % crowns[leftType].getHeight() / 8);
        int rightX = 0;
        int rightType = layouts[sceneType][layouts[sceneType].length - 1] ^ 1;
        int rightY = -(Math.abs(rng.nextInt()) % crowns[rightType].getHeight() / 8);
        // Difficulty 0 only uses one-tree layouts, which skip this block, so its scenes never use
        // the scaleDenominator that difficulty leaves unchanged.
        if (layouts[sceneType].length > 1) {
            treeX[1] = treeX[0] + crowns[layouts[sceneType][0]].getWidth()
                    - crowns[layouts[sceneType][1]].getWidth() * parallax / scaleDenominator;
            leftX = treeX[0] - crowns[leftType].getWidth() + crowns[leftType].getWidth() * parallax / scaleDenominator;
            rightX = treeX[1] + crowns[layouts[sceneType][1]].getWidth()
                    - crowns[layouts[sceneType][1]].getWidth() * parallax / scaleDenominator;
            if (layouts[sceneType].length > 2) {
                treeX[2] = treeX[1] + crowns[layouts[sceneType][1]].getWidth()
                        - crowns[layouts[sceneType][1]].getWidth() * parallax / scaleDenominator;
                rightX = treeX[2] + crowns[layouts[sceneType][2]].getWidth()
                        - crowns[rightType].getWidth() * parallax / scaleDenominator;
            }
        }
        // Area count: one crown area, plus one trunk area and one area per limb for each tree.
        // Mixed layouts add one extra area per small tree. firstTreeRect is the first trunk area,
        // after all crown areas. Example: layout {0, 1} with one limb per tree gives 1 + 2 + 2 + 1
        // = 6 areas, with firstTreeRect 2.
        int rectCount = 1;
        int smallTrees = 0;
        int firstTreeRect = 1;
        int mixed = 0;
        for (int tree = 0; tree < layouts[sceneType].length; tree++) {
            if (layouts[sceneType][0] != layouts[sceneType][tree]) {
                mixed = 1;
            }
            rectCount++;
            rectCount += branches[tree].length / 2;
            smallTrees += layouts[sceneType][tree];
        }
        if (mixed != 0) {
            rectCount += smallTrees;
            firstTreeRect += smallTrees;
        }
        platX = new int[rectCount];
        platY = new int[rectCount];
        platW = new int[rectCount];
        platH = new int[rectCount];
        platWeights = new int[rectCount];
        // Rect 0 covers all crowns from the first tree's left edge to the last tree's right edge.
        // In a mixed layout it only reaches the big-crown height, and each small crown's part
        // below that height gets its own area.
        platX[0] = treeX[0];
        platY[0] = 0;
        platW[0] = treeX[layouts[sceneType].length - 1]
                + crowns[layouts[sceneType][layouts[sceneType].length - 1]].getWidth() - treeX[0];
        int rect = 0;
        if (mixed != 0) {
            platH[0] = crowns[0].getHeight();
            for (int tree = 0; tree < layouts[sceneType].length; tree++) {
                if (layouts[sceneType][tree] == 1) {
                    rect++;
                    platX[rect] = treeX[tree];
                    platY[rect] = crowns[0].getHeight();
                    platW[rect] = crowns[1].getWidth();
                    platH[rect] = crowns[1].getHeight() - crowns[0].getHeight();
                }
            }
        } else {
            platH[rect] = crowns[layouts[sceneType][0]].getHeight();
        }
        // Trunk areas are 40 x 46 at x + 87 under a big crown and 35 x 35 at x + 81 under a small
        // one. Limb areas sit left of the trunk for kinds 0 and 1 and right of it (x + 127 or x +
        // 116) for kinds 2 and 3. Their bottoms sit at 81 or 114 plus the drawn position.
        for (int tree = 0; tree < layouts[sceneType].length; tree++) {
            rect++;
            if (layouts[sceneType][tree] == 0) {
                platX[rect] = treeX[tree] + 87;
                platY[rect] = crowns[0].getHeight();
                platW[rect] = 40;
                platH[rect] = 46;
                for (int limb = 0; limb < branches[tree].length; limb += 2) {
                    rect++;
                    platW[rect] = limbs[branches[tree][limb]].getWidth();
                    platH[rect] = limbs[branches[tree][limb]].getHeight();
                    if (branches[tree][limb] < 2) {
                        platX[rect] = treeX[tree] + 87 - platW[rect];
                    } else {
                        platX[rect] = treeX[tree] + 127;
                    }
                    platY[rect] = 81 + branches[tree][limb + 1] - platH[rect];
                }
            } else {
                platX[rect] = treeX[tree] + 81;
                platY[rect] = crowns[1].getHeight();
                platW[rect] = 35;
                platH[rect] = 35;
                for (int limb = 0; limb < branches[tree].length; limb += 2) {
                    rect++;
                    platW[rect] = limbs[branches[tree][limb] + 4].getWidth();
                    platH[rect] = limbs[branches[tree][limb] + 4].getHeight();
                    if (branches[tree][limb] < 2) {
                        platX[rect] = treeX[tree] + 81 - platW[rect];
                    } else {
                        platX[rect] = treeX[tree] + 116;
                    }
                    platY[rect] = 114 + branches[tree][limb + 1] - platH[rect];
                }
            }
        }
        // minX is the leftmost area edge; it is 0 or less because of left-hanging limbs. overhang
        // is how far limbs stick out past the crown area's right edge. Shifting everything right
        // by 23 - minX then leaves a 23-pixel margin on the left, and sceneWidth adds the same on
        // the right.
        int minX = 0;
        int maxX = platX[0] + platW[0];
        for (int other = firstTreeRect; other <= rect; other++) {
            if (platX[other] < minX) {
                minX = platX[other];
            }
            if (platX[other] + platW[other] > maxX) {
                maxX = platX[other] + platW[other];
            }
        }
        int overhang = maxX - (platX[0] + platW[0]);
        for (int tree = 0; tree < layouts[sceneType].length; tree++) {
            treeX[tree] += 23 - minX;
        }
        int leftDrawX = leftX + (23 - minX);
        int rightDrawX = rightX + (23 - minX);
        for (int other = 0; other <= rect; other++) {
            platX[other] += 23 - minX;
        }
        // Example: crowns ending at 300, a limb reaching -20 and another reaching 310 give a shift
        // of 43, a crown right edge of 343 and sceneWidth = 343 + 10 + 23 = 376. Both margins are
        // then 23 pixels, of which gameplay keeps 15 clear.
        int sceneWidth = platX[0] + platW[0] + overhang + 15 + 8;
        // The image is exactly screen height, which is why scene y and screen y coincide
        // everywhere in the level.
        sceneImage = Image.createImage(sceneWidth, screenHeight);
        Graphics graphics = sceneImage.getGraphics();
        // horizonY is where the scenery strip goes: the trunk bottoms minus 27 or 32 pixels, minus
        // the strip's height. When an outer tree is small, it moves up by the higher outer tree's
        // offset.
        int horizonY;
        if (layouts[sceneType].length > 1) {
            horizonY = crowns[1].getHeight() + trunks[1].getHeight() - 27 - scenery.getHeight();
            if (leftType == 1 || rightType == 1) {
                horizonY += Math.min(leftY, rightY);
            }
        } else if (smallTrees > 0) {
            horizonY = crowns[1].getHeight() + trunks[1].getHeight() - 27 - scenery.getHeight();
        } else {
            horizonY = crowns[0].getHeight() + trunks[0].getHeight() - 32 - scenery.getHeight();
        }
        // Sky colour down to the bottom of the strip, then ground colour below it; both depend on
        // the theme.
        switch (themeIndex) {
            case 0:
                GraphicsUtil.setColorRgb(graphics, 238, 236, 179);
                break;
            case 1:
                GraphicsUtil.setColorRgb(graphics, 255, 202, 233);
                break;
            default:
                GraphicsUtil.setColor(graphics, 11462625);
                break;
        }
        GraphicsUtil.fillRect(graphics, 0, 0, sceneWidth, horizonY + scenery.getHeight());
        switch (themeIndex) {
            case 0:
                GraphicsUtil.setColorRgb(graphics, 230, 173, 142);
                break;
            case 1:
                GraphicsUtil.setColorRgb(graphics, 245, 116, 223);
                break;
            default:
                GraphicsUtil.setColor(graphics, 11461055);
                break;
        }
        GraphicsUtil.fillRect(graphics, 0, horizonY + scenery.getHeight(), sceneWidth,
                screenHeight - horizonY - scenery.getHeight());
        // Tiles the scenery strip across the scene, starting at a random negative offset so the
        // seam falls in a different place in each scene.
        for (int x = -Math.abs(rng.nextInt()) % scenery.getWidth(); x < sceneWidth; x += scenery.getWidth()) {
            graphics.drawImage(scenery, x, horizonY, 0);
        }
        // One cloud chance per cloud width of scene, each taken with 50% chance. Each cloud is
        // centred on a random x and placed in the band between roughly the big-crown bottom and
        // the horizon. Math.max(1, ...) keeps the modulus positive when that band is empty.
        for (int count = sceneWidth / clouds[0].getWidth(); count > 0; count--) {
            if (Math.abs(rng.nextInt()) % 100 < 50) {
                int kind = Math.abs(rng.nextInt()) % 3;
                int cloudX = Math.abs(rng.nextInt()) % sceneWidth - clouds[kind].getWidth() / 2;
                int cloudY = Math.abs(rng.nextInt())
                        % Math.max(1, horizonY - crowns[0].getHeight() - clouds[kind].getHeight() / 2)
                        + crowns[0].getHeight() - clouds[kind].getHeight() / 2;
                graphics.drawImage(clouds[kind], cloudX, cloudY, 0);
            }
        }
        // Painting order is outer small trees, layout small trees, outer big trees, layout big
        // trees, then the edge trees and flowers, so big trees cover small ones. Limbs are drawn
        // at their untrimmed area positions, because trimming only happens afterwards.
        int smallRect = firstTreeRect;
        if (layouts[sceneType].length > 1) {
            // With 50% chance an outer tree gets one extra limb on the side facing the layout. The
            // left tree's limb hangs right of its trunk and the right tree's limb hangs left.
            if (leftType == 1) {
                graphics.drawImage(crowns[1], leftDrawX, leftY, 0);
                graphics.drawImage(trunks[1], leftDrawX + 56, leftY + crowns[1].getHeight(), 0);
                if (Math.abs(rng.nextInt()) % 100 < 50) {
                    int limb = Math.abs(rng.nextInt()) % 2 + 4 + 2;
                    int limbY = Math.abs(rng.nextInt()) % (crowns[1].getHeight() - 114 + 35);
                    graphics.drawImage(limbs[limb], leftDrawX + 116, 114 + limbY - limbs[limb].getHeight(), 0);
                }
            }
            if (rightType == 1) {
                graphics.drawImage(crowns[1], rightDrawX, rightY, 0);
                graphics.drawImage(trunks[1], rightDrawX + 56, rightY + crowns[1].getHeight(), 0);
                if (Math.abs(rng.nextInt()) % 100 < 50) {
                    int limb = Math.abs(rng.nextInt()) % 2 + 4;
                    int limbY = Math.abs(rng.nextInt()) % (crowns[1].getHeight() - 114 + 35);
                    graphics.drawImage(limbs[limb], rightDrawX + 81 - limbs[limb].getWidth(),
                            114 + limbY - limbs[limb].getHeight(), 0);
                }
            }
        }
        // smallRect starts on tree 0's trunk area. Each tree's ++ steps past its trunk area, so
        // the limb loop reads that tree's limb areas in the order they were built. Big-tree limbs
        // are skipped by count.
        if (smallTrees > 0) {
            for (int tree = 0; tree < layouts[sceneType].length; tree++) {
                smallRect++;
                if (layouts[sceneType][tree] == 1) {
                    graphics.drawImage(crowns[1], treeX[tree], 0, 0);
                    graphics.drawImage(trunks[1], treeX[tree] + 56, crowns[1].getHeight(), 0);
                    for (int limb = 0; limb < branches[tree].length; limb += 2) {
                        graphics.drawImage(limbs[branches[tree][limb] + 4], platX[smallRect], platY[smallRect], 0);
                        smallRect++;
                    }
                } else {
                    smallRect += branches[tree].length / 2;
                }
            }
        }
        if (layouts[sceneType].length > 1) {
            if (leftType == 0) {
                graphics.drawImage(crowns[0], leftDrawX, leftY, 0);
                graphics.drawImage(trunks[0], leftDrawX + 55, leftY + crowns[0].getHeight(), 0);
                if (Math.abs(rng.nextInt()) % 100 < 50) {
                    int limb = Math.abs(rng.nextInt()) % 2 + 2;
                    int limbY = Math.abs(rng.nextInt()) % (crowns[0].getHeight() - 81 + 46);
                    graphics.drawImage(limbs[limb], leftDrawX + 127, 81 + limbY - limbs[limb].getHeight(), 0);
                }
            }
            if (rightType == 0) {
                graphics.drawImage(crowns[0], rightDrawX, rightY, 0);
                graphics.drawImage(trunks[0], rightDrawX + 55, rightY + crowns[0].getHeight(), 0);
                if (Math.abs(rng.nextInt()) % 100 < 50) {
                    int limb = Math.abs(rng.nextInt()) % 2;
                    int limbY = Math.abs(rng.nextInt()) % (crowns[0].getHeight() - 81 + 46);
                    graphics.drawImage(limbs[limb], rightDrawX + 87 - limbs[limb].getWidth(),
                            81 + limbY - limbs[limb].getHeight(), 0);
                }
            }
        }
        // Same walk as for the small trees, drawing big crowns, trunks and limbs over everything
        // drawn so far.
        int bigRect = firstTreeRect;
        for (int tree = 0; tree < layouts[sceneType].length; tree++) {
            bigRect++;
            if (layouts[sceneType][tree] == 0) {
                graphics.drawImage(crowns[0], treeX[tree], 0, 0);
                graphics.drawImage(trunks[0], treeX[tree] + 55, crowns[0].getHeight(), 0);
                for (int limb = 0; limb < branches[tree].length; limb += 2) {
                    graphics.drawImage(limbs[branches[tree][limb]], platX[bigRect], platY[bigRect], 0);
                    bigRect++;
                }
            } else {
                bigRect += branches[tree].length / 2;
            }
        }
        // The edge trees hang from the top unless they are taller than screenHeight - 14; then
        // they move up so their bottom stays 14 pixels above the screen bottom. Their bottom
        // becomes groundLine. Example: a 208-pixel screen and a 220-pixel tree give treeTop -26
        // and groundLine 194.
        int treeTop = Math.min(0, -(14 - (screenHeight - treeLeft.getHeight())));
        graphics.drawImage(treeLeft, 0, treeTop, 0);
        graphics.drawImage(treeRight, sceneWidth - treeRight.getWidth(), treeTop, 0);
        // One flower attempt per flower width of the inner scene, each taken with 70% chance. A
        // flower goes 30 pixels in from either side, anywhere in the ground band, and is dropped
        // if it overlaps the lower trunk of an outer tree.
        for (int count = (sceneWidth - 60) / flowers[0].getWidth(); count > 0; count--) {
            if (Math.abs(rng.nextInt()) % 100 < 70) {
                int kind = Math.abs(rng.nextInt()) % 3;
                int flowerX = Math.abs(rng.nextInt()) % (sceneWidth - 60 - flowers[kind].getWidth()) + 30;
                int flowerY = Math.abs(rng.nextInt()) % (screenHeight - horizonY - scenery.getHeight()) + horizonY
                        + scenery.getHeight();
                // flowers must not cover the trunks of the outer and inner trees
                if (layouts[sceneType].length <= 1 || (leftType == 1
                        ? flowerY >= leftY + crowns[1].getHeight() + 124 || flowerX >= leftDrawX + 56 + 70
                        || flowerX + flowers[kind].getWidth() <= leftDrawX + 56 + 16
                        : flowerY >= leftY + crowns[0].getHeight() + 155 || flowerX >= leftDrawX + 55 + 86
                        || flowerX + flowers[kind].getWidth() <= leftDrawX + 55 + 19) && (rightType == 1
                        ? flowerY >= rightY + crowns[1].getHeight() + 124 || flowerX >= rightDrawX + 56 + 70
                        || flowerX + flowers[kind].getWidth() <= rightDrawX + 56 + 16
                        : flowerY >= rightY + crowns[0].getHeight() + 155 || flowerX >= rightDrawX + 55 + 86
                        || flowerX + flowers[kind].getWidth() <= rightDrawX + 55 + 19)) {
                    // The empty loop stops at the first layout tree whose lower trunk the flower
                    // overlaps; reaching the end means none does, and the flower is drawn.
                    int tree;
                    for (tree = 0; tree < layouts[sceneType].length && (layouts[sceneType][tree] == 1
                            ? flowerY >= crowns[1].getHeight() + 124 || flowerX >= treeX[tree] + 56 + 70
                            || flowerX + flowers[kind].getWidth() <= treeX[tree] + 56 + 16
                            : flowerY >= crowns[0].getHeight() + 155 || flowerX >= treeX[tree] + 55 + 86
                            || flowerX + flowers[kind].getWidth() <= treeX[tree] + 55 + 19); tree++) {}
                    if (tree == layouts[sceneType].length) {
                        graphics.drawImage(flowers[kind], flowerX, flowerY, 0);
                    }
                }
            }
        }
        // trim the trunk and limb areas where a crown above already covers them
        for (int other = firstTreeRect; other <= rect; other++) {
            // Three cases per pair of a crown area above and a tree area. A crown spanning the
            // area's full width cuts off the covered top. One covering its left part down to its
            // bottom moves its left edge right. One starting inside it and reaching its bottom
            // cuts its right part off. Covered pixels then stop counting toward placement weight.
            for (int cover = 0; cover < firstTreeRect; cover++) {
                if (platY[cover] <= platY[other]) {
                    if (platX[cover] <= platX[other]) {
                        if (platX[cover] + platW[cover] >= platX[other] + platW[other]) {
                            if (platY[cover] + platH[cover] > platY[other]) {
                                platH[other] = Math.max(0, platH[other] - (platY[cover] + platH[cover] - platY[other]));
                                platY[other] = platY[cover] + platH[cover];
                            }
                        } else if (platX[cover] + platW[cover] > platX[other]
                                && platY[cover] + platH[cover] >= platY[other] + platH[other]) {
                            platW[other] = Math.max(0, platX[other] + platW[other] - (platX[cover] + platW[cover]));
                            platX[other] = platX[cover] + platW[cover];
                        }
                    } else if (platX[cover] < platX[other] + platW[other]
                            && platY[cover] + platH[cover] >= platY[other] + platH[other]) {
                        platW[other] = platX[cover] - platX[other];
                    }
                }
            }
        }
        // propCount is one hazard per sixth of a big crown's area. Example: 54000 pixels of area
        // and a 150 x 120 crown give 54000 / 3000 = 18 hazards.
        int totalArea = 0;
        for (int other = 0; other < platWeights.length; other++) {
            totalArea += platW[other] * platH[other];
        }
        propCount = totalArea / (crowns[0].getWidth() * crowns[0].getHeight() / 6);
        int weightSum = 0;
        // Percentages are floored, so the leftover goes to rect 0 and the running sums end at
        // exactly 100. A roll of 0..99 then picks the first area whose sum exceeds it. Example:
        // 50, 30 and 20 become 50, 80 and 100, and a roll of 65 picks area 1.
        for (int other = 0; other < platWeights.length; other++) {
            platWeights[other] = platW[other] * platH[other] * 100 / totalArea;
            weightSum += platWeights[other];
        }
        platWeights[0] += 100 - weightSum;
        for (int other = 1; other < platWeights.length; other++) {
            platWeights[other] += platWeights[other - 1];
        }
        // Ground positions, tree count and the built sceneImage are all that outlive this method.
        groundLine = treeTop + treeLeft.getHeight();
        groundTop = crowns[0].getHeight() + trunks[0].getHeight();
        treeCount = layouts[sceneType].length;
        // Drops the scene-only images so they can be collected before play begins.
        for (int index = 0; index < layouts.length; index++) {
            layouts[index] = null;
        }
        for (int index = 0; index < 2; index++) {
            crowns[index] = null;
            trunks[index] = null;
        }
        for (int index = 0; index < 3; index++) {
            flowers[index] = null;
        }
        for (int index = 0; index < 8; index++) {
            limbs[index] = null;
        }
        for (int index = 0; index < 3; index++) {
            clouds[index] = null;
        }
        collectGarbage();
    }

    /**
     * Starts a level at difficulty 0..3; loadAssets and setScreenSize must already have run. It
     * sets the layout and trampoline parameters and builds the new scene. It then shuffles the
     * three bouncers, places the pair and the first wave of hazards, and enters the walk-in state.
     */
    public static void startLevel(int difficulty) {
        roundNumber = difficulty + 1;
        score = 0;
        // Difficulty narrows the trampoline (bodyWidth 12, 8, 4, 0) and sets how far the trees
        // overlap (scaleDenominator 5, 2..4 or 5..6). Only difficulty 3 allows five bounce-height
        // levels.
        switch (difficulty) {
            case 0:
                sceneType = 6 + Math.abs(random.nextInt()) % 2;
                bodyWidth = 12;
                maxLevel = 1;
                break;
            case 1:
                sceneType = 2 + Math.abs(random.nextInt()) % 4;
                bodyWidth = 8;
                scaleDenominator = 5;
                maxLevel = 1;
                break;
            case 2:
                sceneType = Math.abs(random.nextInt()) % 2;
                bodyWidth = 4;
                scaleDenominator = 2 + Math.abs(random.nextInt()) % 3;
                maxLevel = 1;
                break;
            case 3:
                sceneType = Math.abs(random.nextInt()) % 2;
                bodyWidth = 0;
                maxLevel = 5;
                scaleDenominator = 5 + Math.abs(random.nextInt()) % 2;
                break;
            default:
                break;
        }
        seed = random.nextInt();
        parallax = 1;
        // The old hazards and scene are released and collected before buildScene allocates the new
        // scene image.
        sprites = null;
        for (int index = 0; index < propCount; index++) {
            props[index] = null;
        }
        props = null;
        sceneImage = null;
        collectGarbage();
        buildScene();
        powerMultiplier = 1;
        round = 0;
        int used = 0;
        // Rejection sampling into a permutation, with used holding a bit per bouncer already
        // taken. Example: picks 2, then 2 again (rejected), then 0 give used = 5, after which only
        // 1 is accepted.
        for (int slot = 0; slot < 3; slot++) {
            do {
                lineup[slot] = Math.abs(random.nextInt()) % 3;
            } while ((1 << lineup[slot] & used) != 0);
            used |= 1 << lineup[slot];
        }
        character = lineup[0];
        powerLevel = 0;
        for (int slot = 0; slot < 3; slot++) {
            if (Math.abs(random.nextInt()) % 2 == 0) {
                facing[slot] = 1;
            } else {
                facing[slot] = -1;
            }
        }
        if (Math.abs(random.nextInt()) % 2 == 0) {
            hasHat = true;
        } else {
            hasHat = false;
        }
        eyeFrame = 0;
        giggleFrame = 0;
        blinkFrame = 0;
        flags = 0;
        animStep = 0;
        // A tilt of 1 moves the direction by moveStep indices; see bounceOnTrampoline.
        moveStep = Math.max(1, gradientX.length / 4 / 5);
        offsetX = 53;
        targetY = liftOffsetY[0] + liftHeights[0] / 2;
        targetBottom = liftOffsetY[0] + liftHeights[0];
        // Starts at the middle height step: 0 when maxLevel is 1, 2 when it is 5.
        level = maxLevel / 2;
        maxBottom = 0;
        // maxBottom comes from the areas after trimming, which may have shortened them.
        for (int rect = 0; rect < platY.length; rect++) {
            if (maxBottom < platY[rect] + platH[rect]) {
                maxBottom = platY[rect] + platH[rect];
            }
        }
        countdown = -2;
        // Centres the camera. A scene narrower than the screen gives a negative scrollX that both
        // bounds pin, so the scene is drawn centred and never scrolls.
        scrollX = (sceneImage.getWidth() - screenWidth) / 2;
        if (sceneImage.getWidth() <= screenWidth) {
            minScrollX = scrollX;
            maxScrollX = scrollX;
        } else {
            minScrollX = 0;
            maxScrollX = sceneImage.getWidth() - screenWidth;
        }
        // Centres the 152 + bodyWidth-pixel pair in the scene.
        menuX = (sceneImage.getWidth() - 152 - bodyWidth) / 2;
        // The pair's body cell is half the strip's height, so this puts its feet on groundLine.
        hudY = groundLine - liftyBody.getHeight() / 2;
        state = 2;
        // setMode(3) reads scrollX to put the bouncer just off screen, so the camera has to be set
        // first.
        setMode(3);
        cutsceneState = 0;
        // Allocated only now because buildScene just computed propCount.
        props = new Sprite[propCount];
        for (int index = 0; index < propCount; index++) {
            props[index] = new Sprite(index);
        }
        sprites = new Vector(propCount + 1);
        // State 1 marks the first wave; later refills place hazards in state 2.
        placeHazards(1);
        heroProp.state = 0;
        activeFlashes = 0;
        for (int index = 0; index < 10; index++) {
            bloodFx[index].kind = -1;
        }
        activeBlood = 0;
        for (int index = 0; index < 50; index++) {
            bloodDrops[index].kind = -1;
        }
        playMusic(bgMusicId, 0);
        // Discards keys pressed before the level started.
        KeyState.pressedKeys = 0;
        cheatActivated = false;
        // update does nothing until paint has drawn the first frame.
        frameDrawn = false;
    }

    /**
     * Sets the hero pose and resizes its frame. The walking pose (3) puts the bouncer just outside
     * the view on its entry side, with its feet on groundLine. Every other pose keeps the hero's
     * bottom-right corner fixed, which is also how a change of powerLevel is applied through
     * setMode(mode).
     */
    private static void setMode(int newMode) {
        int frameWidth = 0;
        int frameHeight = 0;
        mode = newMode;
        switch (newMode) {
            case 0:
            case 4:
                // Spin strips have four columns and hit strips two, so a frame is the strip width
                // divided by that.
                frameWidth = rotFrames[character][powerLevel].getWidth() / 4;
                frameHeight = rotFrames[character][powerLevel].getHeight();
                break;
            case 1:
                frameWidth = hitFrames[character][powerLevel].getWidth() / 2;
                frameHeight = hitFrames[character][powerLevel].getHeight();
                break;
            case 2:
                frameWidth = squashedFrames[character][powerLevel].getWidth();
                frameHeight = squashedFrames[character][powerLevel].getHeight();
                break;
            case 3:
                // Entering from the left, the bouncer's right edge sits at the screen's left edge,
                // or at the scene's left edge when the scene is narrower than the screen. Entering
                // from the right mirrors this.
                if (facing[character] == 1) {
                    heroWidth = Math.max(headFrames[character][0].getWidth(),
                            gunOffsetX[character] + walkFrames[character][0].getWidth() / 3);
                    heroHeight = gunOffsetY[character] + walkFrames[character][0].getHeight();
                    if (scrollX < 0) {
                        heroX = -heroWidth;
                    } else {
                        heroX = scrollX - heroWidth;
                    }
                } else {
                    heroWidth = Math.max(headFrames[character][1].getWidth(),
                            gunOffsetX[character] + walkFrames[character][1].getWidth() / 3);
                    heroHeight = gunOffsetY[character] + walkFrames[character][1].getHeight();
                    if (scrollX < 0) {
                        heroX = sceneImage.getWidth();
                    } else {
                        heroX = scrollX + screenWidth;
                    }
                }
                heroY = groundLine - heroHeight;
                heroFrame = 0;
                return;
            default:
                break;
        }
        // Keeps the bottom-right corner. Example: going from a 30 x 40 frame to a 20 x 36 frame
        // moves heroX by +10 and heroY by +4.
        heroX += heroWidth - frameWidth;
        heroY += heroHeight - frameHeight;
        heroWidth = frameWidth;
        heroHeight = frameHeight;
    }

    /**
     * Places one wave of propCount hazards and adds them to sprites in state newState. Each hazard
     * gets a random unlocked type and up to five tries at a spot. A spot is either on the ground
     * band or inside a weighted crown, trunk or limb area, and must not overlap anything placed
     * before.
     */
    private static void placeHazards(int newState) {
        int groundItems = 0;
        for (int index = 0; index < propCount; index++) {
            props[index].type = Math.abs(random.nextInt()) % (7 + unlockedTier);
            // Stove (10) and box (12) go on the ground. Once treeCount ground items are placed,
            // drawing one of them again repeats this index (the index-- below) with a fresh type.
            if (props[index].type != 12 && props[index].type != 10 || groundItems != treeCount) {
                // lift raises the chosen point so tall or raised hazards sit above their area:
                // type 6 by 1.5 spin-frame heights, types 5 and 16 by half their height, type 11
                // by 52 and type 10 by a flame's height.
                int lift = 0;
                props[index].height = itemImages[props[index].type].getHeight();
                if (props[index].type < 7) {
                    props[index].width = itemImages[props[index].type].getWidth();
                    if (props[index].type == 6) {
                        lift = 3 * rotFrames[character][0].getHeight() / 2;
                    } else if (props[index].type == 5) {
                        lift = props[index].height / 2;
                    }
                } else if (props[index].type == 7) {
                    // A type-7 roll becomes trap type 14, 15 or 16 three times out of four. All
                    // four trap images are two-frame strips.
                    int trap = Math.abs(random.nextInt()) % 4;
                    if (trap < 3) {
                        props[index].type = 14 + trap;
                        props[index].height = itemImages[props[index].type].getHeight();
                        if (props[index].type == 16) {
                            lift = props[index].height / 2;
                        }
                    } else {
                        lift = 3 * rotFrames[character][0].getHeight() / 2;
                    }
                    props[index].width = itemImages[props[index].type].getWidth() / 2;
                } else {
                    props[index].width = itemImages[props[index].type].getWidth()
                            / itemFrameCounts[props[index].type - 7];
                    if (props[index].type == 11) {
                        // The pool's box width comes from the shark, not from its own strip.
                        props[index].width = shark.getWidth() / 2 + 5;
                        lift = 52;
                    } else if (props[index].type == 10) {
                        lift = flameImages[2].getHeight();
                    }
                }
                // Up to five placement attempts. When all five fail, because the area was trimmed
                // away or because of overlaps, the hazard is left out of this wave.
                for (int attempt = 0; attempt < 5; attempt++) {
                    props[index].height = itemImages[props[index].type].getHeight();
                    int roll;
                    // roll -1 means a ground spot at a random x across the scene; otherwise roll
                    // 0..99 picks an area by weight. Type 7 goes on the ground 30% of the time and
                    // otherwise falls through to the weighted default. Type 13 always rolls 0, the
                    // first area with a nonzero weight.
                    switch (props[index].type) {
                        case 7:
                            if (Math.abs(random.nextInt()) % 100 < 30) {
                                props[index].y = groundTop + Math.abs(random.nextInt()) % ((groundLine - groundTop) / 5)
                                        - props[index].height;
                                roll = -1;
                                break;
                            }
                        default:
                            roll = Math.abs(random.nextInt()) % 100;
                            break;
                        case 10:
                            props[index].y = groundTop + Math.abs(random.nextInt()) % ((groundLine - groundTop) / 2)
                                    - props[index].height;
                            roll = -1;
                            break;
                        case 12:
                            props[index].y = groundTop + (groundLine - groundTop) / 2 - props[index].height;
                            roll = -1;
                            break;
                        case 13:
                            roll = 0;
                            break;
                    }
                    if (roll == -1) {
                        props[index].x = 15 + Math.abs(random.nextInt())
                                % (sceneImage.getWidth() - 30 - props[index].width);
                    } else {
                        int rect;
                        for (rect = 0; rect < platWeights.length && roll >= platWeights[rect]; rect++) {}
                        // The area is offset by half the hazard's size, so the hazard is centred
                        // on a random point inside it; lift then moves that point up.
                        int areaX = platX[rect] - props[index].width / 2;
                        int areaY = platY[rect] - (props[index].height / 2 + lift);
                        int areaW = platW[rect];
                        int areaH = platH[rect];
                        // The area is clamped to the 15-pixel margins. If it shrinks to nothing
                        // the attempt is skipped.
                        if (areaX < 15) {
                            areaW -= 15 - areaX;
                            areaX += 15 - areaX;
                        }
                        if (areaX + areaW + props[index].width > sceneImage.getWidth() - 15) {
                            areaW -= areaX + areaW + props[index].width - (sceneImage.getWidth() - 15);
                        }
                        if (areaW <= 0) {
                            continue;
                        }
                        if (areaY < 0) {
                            areaH += areaY;
                            areaY = 0;
                        }
                        if (areaH <= 0) {
                            continue;
                        }
                        // Type 13 only uses the top third of its area.
                        if (props[index].type == 13) {
                            areaH = Math.max(1, areaH / 3);
                        }
                        props[index].x = areaX + Math.abs(random.nextInt()) % areaW;
                        props[index].y = areaY + Math.abs(random.nextInt()) % areaH + lift;
                    }
                    // The pool's box grows 52 pixels upward and the stove's by a flame height, so
                    // overlap tests and later hit tests include the space above their images.
                    if (props[index].type == 11) {
                        props[index].y -= 52;
                        props[index].height = itemImages[props[index].type].getHeight() + 52;
                    } else if (props[index].type == 10) {
                        props[index].y -= flameImages[2].getHeight() + 2;
                        props[index].height += flameImages[2].getHeight() - 2;
                    }
                    int other;
                    // The empty loop stops at the first placed sprite that overlaps; reaching the
                    // end means the spot is free.
                    for (other = 0; other < sprites.size() && !((Sprite) sprites.elementAt(other)).intersects(
                            props[index].x, props[index].y, props[index].width, props[index].height); other++) {}
                    if (other == sprites.size()) {
                        props[index].state = newState;
                        props[index].frame = 0;
                        sprites.addElement(props[index]);
                        // Only ground placements of stove and box count toward the treeCount
                        // limit.
                        if (roll == -1 && props[index].type != 7) {
                            groundItems++;
                        }
                        break;
                    }
                }
            } else {
                index--;
            }
        }
    }

    /**
     * Stops the music and selects menu entry 1 on GameCanvas; the -1 goes back to the caller.
     */
    public static int exitToMenu() {
        GameCanvas.stopMusic();
        GameCanvas.menuIndex = 1;
        return -1;
    }

    /**
     * Restarts the level music, drops pending keys and clears frameDrawn so update waits for a
     * fresh paint.
     */
    public static void resume() {
        playMusic(bgMusicId, 0);
        KeyState.pressedKeys = 0;
        frameDrawn = false;
    }

    /**
     * Ends a level after the third bouncer. If a tier is still locked and the score reaches
     * (unlockedTier + 1) * 100000, or the cheat was typed, it shows the newly unlocked hazard in
     * state 0 and saves. Otherwise it reports game over, with the score only when no cheat was
     * used. Example: at tier 2, 300000 points unlock type 9.
     */
    private static void finishLevel() {
        if (unlockedTier < 7 && (score >= (unlockedTier + 1) * 100000 || cheatActivated)) {
            state = 0;
            scrollX = 0;
            activeFlashes = 0;
            activeBlood = 0;
            heroProp.state = 0;
            // props[0] is reused as the showcase sprite. Its size matches the hazard list's rows:
            // the pool is 10 pixels taller (52 - 42) and the stove a flame taller. The timers
            // start the box and trap animations in animateHazard.
            props[0].type = 7 + unlockedTier;
            props[0].state = 2;
            props[0].frame = 0;
            props[0].width = itemImages[props[0].type].getWidth() / itemFrameCounts[props[0].type - 7];
            if (props[0].type == 11) {
                props[0].height = itemImages[props[0].type].getHeight() + 52 - 42;
            } else if (props[0].type == 10) {
                props[0].height = itemImages[props[0].type].getHeight() + flameImages[0].getHeight();
            } else {
                props[0].height = itemImages[props[0].type].getHeight();
            }
            if (props[0].type == 12) {
                props[0].timer = 22;
            } else if (props[0].type == 7 || props[0].type >= 14) {
                props[0].timer = 25;
            }
            props[0].x = (screenWidth - props[0].width) / 2;
            props[0].y = (screenHeight - props[0].height) / 2;
            // Raised before GameCanvas.saveConfig runs.
            unlockedTier++;
            GameCanvas.saveConfig();
        } else if (cheatActivated) {
            GameCanvas.gameOver(false, 0);
        } else {
            GameCanvas.gameOver(true, score);
        }
    }

    /**
     * Handles a key during a level. From state 3 onward, fire skips the rest of the current
     * landing: after the third bouncer it ends the level, otherwise it switches to the next
     * bouncer and restarts the walk-in with the camera and pair centred. On the unlock screen,
     * fire leaves it. Every key also goes into the six-key history checked against cheatCode.
     */
    public static void keyPressed(int keyCode) {
        if (KeyState.isFire(keyCode)) {
            if (state >= 3) {
                if (round == 3) {
                    finishLevel();
                } else {
                    // nextBouncer returns early if the cutscene has already switched bouncers, so
                    // a late fire press does not reset twice.
                    nextBouncer();
                    scrollX = (sceneImage.getWidth() - screenWidth) / 2;
                    menuX = (sceneImage.getWidth() - 152 - bodyWidth) / 2;
                    state = 2;
                    setMode(3);
                }
            } else if (state == 0) {
                if (cheatActivated) {
                    GameCanvas.gameOver(false, 0);
                } else {
                    GameCanvas.gameOver(true, score);
                }
            }
        }
        // Shifts the history left by one and appends the new code, so keyHistory holds the last
        // six keys in order.
        int slot;
        for (slot = 0; slot < keyHistory.length - 1; slot++) {
            keyHistory[slot] = keyHistory[slot + 1];
        }
        keyHistory[slot] = (byte) keyCode;
        int matched;
        // Counts the matching leading entries; six in a row sets the flag, which stays set until
        // the next startLevel.
        for (matched = 0; matched < cheatCode.length && cheatCode[matched] == keyHistory[matched]; matched++) {}
        if (matched == cheatCode.length) {
            cheatActivated = true;
        }
    }

    /**
     * Switches to lineup[round] and resets everything tied to a single bouncer: faces, height
     * step, sparkles, power and both effect pools. It does nothing when that bouncer is already in
     * play.
     */
    private static void nextBouncer() {
        if (character == lineup[round]) {
            return;
        }
        eyeFrame = 0;
        giggleFrame = 0;
        blinkFrame = 0;
        flags = 0;
        level = maxLevel / 2;
        countdown = -2;
        powerMultiplier = 1;
        powerLevel = 0;
        character = lineup[round];
        cutsceneState = 0;
        activeFlashes = 0;
        for (int index = 0; index < 10; index++) {
            bloodFx[index].kind = -1;
        }
        activeBlood = 0;
        for (int index = 0; index < 50; index++) {
            bloodDrops[index].kind = -1;
        }
        // A first-aid box still in state 4 moves to state 3 and fades out.
        if (heroProp.state == 4) {
            heroProp.state = 3;
        }
    }

    /**
     * Advances one frame of the level. It does nothing on the unlock screen or until paint has
     * drawn the previous frame. It animates the pair's faces and the blood, runs the current
     * state's step, ages the hazards, and refills them when only the first-aid box or nothing is
     * left.
     */
    public static void update() {
        if (state != 0 && frameDrawn) {
            // Each figure's eyes open with a 3% chance per frame and, once open, close again with
            // a 30% chance.
            if ((flags & 4) == 0) {
                if (Math.abs(random.nextInt()) % 100 < 3) {
                    flags |= 4;
                }
            } else if (Math.abs(random.nextInt()) % 100 < 30) {
                flags ^= 4;
            }
            if ((flags & 8) == 0) {
                if (Math.abs(random.nextInt()) % 100 < 3) {
                    flags |= 8;
                }
            } else if (Math.abs(random.nextInt()) % 100 < 30) {
                flags ^= 8;
            }
            // After a bounce, the sag runs frames 1 and 2 with both pairs of eyes open, then
            // returns to 0 with them closed.
            if (animStep > 0) {
                animStep++;
                if (animStep == 3) {
                    animStep = 0;
                    flags &= ~4;
                    flags &= ~8;
                } else {
                    flags |= 4;
                    flags |= 8;
                }
            }
            // The loop condition re-reads activeBlood, so the scan ends early once drops freed in
            // this pass bring it to 0.
            for (int drop = 0; activeBlood > 0 && drop < 50; drop++) {
                if (bloodDrops[drop].kind != -1) {
                    // Bonus popups rise over 5 frames and keep the matching figure grinning.
                    if (bloodDrops[drop].kind >= 4) {
                        bloodDrops[drop].stage++;
                        if (bloodDrops[drop].stage == 5) {
                            bloodDrops[drop].kind = -1;
                            activeBlood--;
                        } else if (bloodDrops[drop].kind == 4) {
                            flags |= 1;
                        } else {
                            flags |= 2;
                        }
                    } else if (bloodDrops[drop].kind == 3) {
                        bloodDrops[drop].timer--;
                        if (bloodDrops[drop].timer <= 0) {
                            bloodDrops[drop].stage++;
                            if (bloodDrops[drop].stage >= 3) {
                                bloodDrops[drop].kind = -1;
                                activeBlood--;
                            } else {
                                bloodDrops[drop].x += (bloodPuddles[bloodDrops[drop].stage - 1].getWidth()
                                        - bloodPuddles[bloodDrops[drop].stage].getWidth()) / 2;
                                bloodDrops[drop].y += (bloodPuddles[bloodDrops[drop].stage - 1].getHeight()
                                        - bloodPuddles[bloodDrops[drop].stage].getHeight()) / 2;
                                bloodDrops[drop].timer = 3;
                            }
                        }
                    } else {
                        // Once a flying drop's bottom passes groundLine, it becomes a puddle
                        // centred under it, starting at stage 2 - size. The biggest drops (size 2)
                        // therefore show all three puddle stages and the smallest only the last.
                        bloodDrops[drop].update();
                        if (bloodDrops[drop].y
                                + bloodSplats[bloodDrops[drop].kind][bloodDrops[drop].variant].getHeight() > groundLine) {
                            bloodDrops[drop].x += bloodSplats[bloodDrops[drop].kind][bloodDrops[drop].variant].getWidth()
                                    / 2 - bloodPuddles[0].getWidth() / 2;
                            bloodDrops[drop].y = Math.min(groundLine,
                                    bloodDrops[drop].y - bloodPuddles[0].getHeight() / 2);
                            bloodDrops[drop].stage = 2 - bloodDrops[drop].kind;
                            bloodDrops[drop].kind = 3;
                            bloodDrops[drop].timer = 3;
                        }
                    }
                }
            }
            for (int fx = 0; activeFlashes > 0 && fx < 10; fx++) {
                if (bloodFx[fx].kind != -1) {
                    bloodFx[fx].frame++;
                    // Popups (kind 2) live 7 frames. When the last effect ends during flight, the
                    // hero returns from the hit pose to spinning, on spin frame 2 or 0 depending
                    // on direction.
                    if (bloodFx[fx].kind == 2) {
                        if (bloodFx[fx].frame == 7) {
                            activeFlashes--;
                            if (activeFlashes == 0 && state == 1) {
                                setMode(0);
                                if (direction >= 0) {
                                    heroFrame = 2;
                                } else {
                                    heroFrame = 0;
                                }
                            }
                            bloodFx[fx].kind = -1;
                        }
                    } else {
                        // A fountain keeps both figures grinning and throws its drops on its third
                        // frame.
                        flags |= 3;
                        if (bloodFx[fx].frame >= 3) {
                            Sprite hazard = props[bloodFx[fx].target];
                            // Drops per fountain grow linearly with powerLevel. Example: type 10
                            // gives 5 at power 0, 7 at power 1 and 11 at power 3.
                            int count = minShakes[hazard.type]
                                    + (bloodSpray[hazard.type] - minShakes[hazard.type]) * powerLevel;
                            int slot = 0;
                            int spawned = 0;
                            // slot stays within the pool: while activeBlood < 50, a free cell
                            // exists at or after the current slot.
                            while (activeBlood < 50 && spawned < count) {
                                if (bloodDrops[slot].kind == -1) {
                                    // quadrant picks the signs: 0 and 2 send the drop left
                                    // (variant 0), 1 and 3 right (variant 1). 0 and 1 move down
                                    // the screen and 2 and 3 up. A gradient index below 20
                                    // switches to variant 2.
                                    int quadrant = Math.abs(random.nextInt()) % 4;
                                    bloodDrops[slot].gradient = Math.abs(random.nextInt()) % gradientX.length;
                                    if (quadrant != 0 && quadrant != 2) {
                                        bloodDrops[slot].variant = 1;
                                        bloodDrops[slot].dirX = 1;
                                    } else {
                                        bloodDrops[slot].variant = 0;
                                        bloodDrops[slot].dirX = -1;
                                    }
                                    if (bloodDrops[slot].gradient < 20) {
                                        bloodDrops[slot].variant = 2;
                                    }
                                    if (quadrant < 2) {
                                        bloodDrops[slot].dirY = 1;
                                    } else {
                                        bloodDrops[slot].dirY = -1;
                                    }
                                    bloodDrops[slot].kind = Math.abs(random.nextInt()) % 3;
                                    // The drop starts on a circle around the fountain's centre,
                                    // with radius half the smaller side of the fountain frame,
                                    // offset along its gradient direction. range is its height
                                    // above the screen bottom.
                                    int radius = Math.min(bloodFountains[bloodFx[fx].kind][bloodFx[fx].frame - 1].getWidth(),
                                            bloodFountains[bloodFx[fx].kind][bloodFx[fx].frame - 1].getHeight()) / 2;
                                    bloodDrops[slot].x = heroX + bloodFx[fx].x
                                            + bloodDrops[slot].dirX * radius * gradientX[bloodDrops[slot].gradient] / 32;
                                    bloodDrops[slot].y = heroY + bloodFx[fx].y
                                            + bloodDrops[slot].dirY * radius * gradientY[bloodDrops[slot].gradient] / 32;
                                    bloodDrops[slot].range = screenHeight - bloodDrops[slot].y;
                                    bloodDrops[slot].ticks = 0;
                                    bloodDrops[slot].timer = 6 + Math.abs(random.nextInt()) % 6;
                                    spawned++;
                                    activeBlood++;
                                }
                                slot++;
                            }
                            switch (hazard.type) {
                                // The fan (type 9) repeats its fountain. Its timer, set to 2 on
                                // capture, re-arms this fountain at a new spot on the hero. At 0
                                // it releases the hero (mode 0) with 1 or 2 extra power and falls
                                // through to the scoring below.
                                case 9:
                                    hazard.timer--;
                                    if (hazard.timer == 0) {
                                        mode = 0;
                                        throwPower += 1 + Math.abs(random.nextInt()) % 2;
                                        break;
                                    }
                                    bloodFx[fx].kind = Math.abs(random.nextInt()) % 2;
                                    bloodFx[fx].x = heroWidth / 4 + Math.abs(random.nextInt()) % (heroWidth / 2);
                                    bloodFx[fx].y = heroHeight / 4 + Math.abs(random.nextInt()) % (heroHeight / 2);
                                    bloodFx[fx].frame = 0;
                                    continue;
                                // Types 10 to 13 score through addScorePopup when their own
                                // animation ends, so their fountains simply finish here.
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                    activeFlashes--;
                                    if (activeFlashes == 0 && state == 1) {
                                        setMode(0);
                                        if (direction >= 0) {
                                            heroFrame = 2;
                                        } else {
                                            heroFrame = 0;
                                        }
                                    }
                                    bloodFx[fx].kind = -1;
                                    continue;
                                default:
                                    break;
                            }
                            // The first fountain to finish for a hazard in state 5 sends it flying
                            // off (state 6, odd upward speed -3 to -11). That fountain becomes a
                            // popup worth itemPoints * (powerLevel + 1); later fountains for the
                            // same hazard just end. Example: type 3 at power 2 scores 1500.
                            if (hazard.state == 5) {
                                hazard.state = 6;
                                hazard.timer = -(Math.abs(random.nextInt()) % 5 * 2 + 3);
                                bloodFx[fx].kind = 2;
                                bloodFx[fx].points = itemPoints[hazard.type] * (powerLevel + 1);
                                if (Integer.MAX_VALUE - score > bloodFx[fx].points) {
                                    score += bloodFx[fx].points;
                                } else {
                                    score = Integer.MAX_VALUE;
                                }
                                bloodFx[fx].frame = 0;
                                bloodFx[fx].x = hazard.x + hazard.width / 2;
                                // The popup starts 2.5 to 3 digit heights down at least, centred
                                // on the hazard.
                                bloodFx[fx].y = Math.max(hazard.y,
                                        5 * (digits.getHeight() / 2) + Math.abs(random.nextInt()) % (digits.getHeight() / 2));
                            } else {
                                activeFlashes--;
                                bloodFx[fx].kind = -1;
                            }
                        }
                    }
                }
            }
            // The bouncer walks 12 pixels a frame. Reaching the pair's near edge picks a random
            // landing spot inside the bounce zone and launches the arc.
            if (state == 2) {
                int distance = 1;
                heroX += facing[character] * 12;
                heroFrame++;
                if (heroFrame >= 3) {
                    heroFrame = 0;
                }
                if (facing[character] == 1) {
                    if (heroX + heroWidth >= menuX) {
                        distance = menuX + offsetX - heroX + Math.abs(random.nextInt()) % (bodyWidth + 46 - heroWidth);
                        state = 1;
                    }
                } else if (heroX <= menuX + 78 + 74 + bodyWidth) {
                    distance = heroX - (menuX + offsetX + bodyWidth + 46) + heroWidth
                            + Math.abs(random.nextInt()) % (bodyWidth + 46 - heroWidth);
                    state = 1;
                }
                if (state == 1) {
                    heroFrame = 2;
                    trajectoryIndex = gradientX.length / 3;
                    direction = facing[character];
                    // dropHeight is the hero's height above the screen bottom when its bottom
                    // meets the trampoline, and fallHeight its height now. throwPower solves the
                    // flight formula for an arc that comes down at dropHeight after distance
                    // pixels: p² = -1.5 d² / ((dropHeight - fallHeight - d·gy/gx) · 2·gx²/1024).
                    // The +1 makes up for isqrt rounding down.
                    int dropHeight = screenHeight - (hudY + targetBottom - heroHeight);
                    fallHeight = screenHeight - heroY;
                    throwPower = 1 + isqrt(-distance * distance * 3 / 2
                            / ((dropHeight - fallHeight - distance * gradientY[trajectoryIndex] / gradientX[trajectoryIndex])
                            * 2 * gradientX[trajectoryIndex] * gradientX[trajectoryIndex] / 1024));
                    moveTicks = 0;
                    // Hazards still in state 1 move to state 2 when a bouncer takes off.
                    for (int index = 0; index < sprites.size(); index++) {
                        Sprite sprite = (Sprite) sprites.elementAt(index);
                        if (sprite.state == 1) {
                            sprite.state = 2;
                        }
                    }
                }
            } else if (state == 1) {
                // Left and right keys (bits 4 and 8) walk the pair 11 pixels, keep the bounce zone
                // 15 pixels from the scene edges and drag the camera along within its bounds. push
                // records the move, 1 for left and -1 for right, and tilts the next bounce.
                int push = 0;
                if ((KeyState.pressedKeys & 4) != 0) {
                    if (eyeFrame == 0) {
                        eyeFrame = 2;
                    } else {
                        eyeFrame--;
                    }
                    menuX -= 11;
                    if (menuX <= 15 - offsetX) {
                        menuX = 15 - offsetX;
                    }
                    if (menuX < scrollX) {
                        scrollX = menuX;
                        if (scrollX < minScrollX) {
                            scrollX = minScrollX;
                        }
                    }
                    push = 1;
                } else if ((KeyState.pressedKeys & 8) != 0) {
                    if (eyeFrame == 2) {
                        eyeFrame = 0;
                    } else {
                        eyeFrame++;
                    }
                    menuX += 11;
                    if (menuX + offsetX + 46 + bodyWidth > sceneImage.getWidth() - 15) {
                        menuX = sceneImage.getWidth() - 15 - (offsetX + 46 + bodyWidth);
                    }
                    if (menuX + 2 * offsetX + 46 + bodyWidth > scrollX + screenWidth) {
                        scrollX = menuX + 2 * offsetX + 46 + bodyWidth - screenWidth;
                        if (scrollX > maxScrollX) {
                            scrollX = maxScrollX;
                        }
                    }
                    push = -1;
                }
                // While the bouncer is powered up and no box is out, a box appears with chance 2 *
                // powerLevel in 750 per frame (6 in 750 at power 3). It is placed like a hazard in
                // a weighted area, and if all five attempts fail none appears this frame.
                if (powerLevel > 0 && heroProp.state == 0 && Math.abs(random.nextInt()) % 750 < 2 * powerLevel) {
                    for (int attempt = 0; attempt < 5; attempt++) {
                        int roll = Math.abs(random.nextInt()) % 100;
                        int rect;
                        for (rect = 0; rect < platWeights.length && roll >= platWeights[rect]; rect++) {}
                        int areaX = platX[rect] - heroProp.width / 2;
                        int areaY = platY[rect] - heroProp.height / 2;
                        int areaW = platW[rect];
                        int areaH = platH[rect];
                        if (areaX < 15) {
                            areaW -= 15 - areaX;
                            areaX += 15 - areaX;
                        }
                        if (areaX + areaW + heroProp.width > sceneImage.getWidth() - 15) {
                            areaW -= areaX + areaW + heroProp.width - (sceneImage.getWidth() - 15);
                        }
                        if (areaW > 0) {
                            if (areaY < 0) {
                                areaH += areaY;
                                areaY = 0;
                            }
                            if (areaH > 0) {
                                heroProp.x = areaX + Math.abs(random.nextInt()) % areaW;
                                heroProp.y = areaY + Math.abs(random.nextInt()) % areaH;
                                int other;
                                for (other = 0; other < sprites.size() && !((Sprite) sprites.elementAt(other))
                                        .intersects(heroProp.x, heroProp.y, heroProp.width, heroProp.height); other++) {}
                                if (other == sprites.size()) {
                                    heroProp.state = 2;
                                    heroProp.timer = 70;
                                    heroProp.frame = 0;
                                    sprites.addElement(heroProp);
                                    break;
                                }
                            }
                        }
                    }
                }
                // A drop or puddle touching the left figure's body cell becomes a bonus popup over
                // the left bucket (kind 4, bloody bucket and grin). Otherwise, one touching the
                // right figure's cell goes to the right bucket (kind 5).
                if (activeBlood > 0) {
                    for (int drop = 0; drop < 50; drop++) {
                        if (bloodDrops[drop].kind != -1 && bloodDrops[drop].kind < 4) {
                            int width;
                            int height;
                            int size;
                            if (bloodDrops[drop].kind == 3) {
                                width = bloodPuddles[bloodDrops[drop].stage].getWidth();
                                height = bloodPuddles[bloodDrops[drop].stage].getHeight();
                                size = 2 - bloodDrops[drop].stage;
                            } else {
                                width = bloodSplats[bloodDrops[drop].kind][bloodDrops[drop].variant].getWidth();
                                height = bloodSplats[bloodDrops[drop].kind][bloodDrops[drop].variant].getHeight();
                                size = bloodDrops[drop].kind;
                            }
                            if (hudY + liftyBody.getHeight() / 2 >= bloodDrops[drop].y && hudY < bloodDrops[drop].y + height
                                    && menuX + liftyBody.getWidth() / 3 >= bloodDrops[drop].x
                                    && menuX < bloodDrops[drop].x + width) {
                                flags |= 0x11;
                                bloodDrops[drop].kind = 4;
                            } else {
                                // The right figure's cell ends 152 + bodyWidth pixels from menuX,
                                // the far end of the pair.
                                int shiftyX = menuX + 39 + 37 + bodyWidth + 37 + 39 - liftyBody.getWidth() / 3;
                                if (hudY + liftyBody.getHeight() / 2 >= bloodDrops[drop].y
                                        && hudY < bloodDrops[drop].y + height
                                        && shiftyX + liftyBody.getWidth() / 3 >= bloodDrops[drop].x
                                        && shiftyX < bloodDrops[drop].x + width) {
                                    flags |= 0x22;
                                    bloodDrops[drop].kind = 5;
                                }
                            }
                            if (bloodDrops[drop].kind >= 4) {
                                bloodDrops[drop].stage = 0;
                                // The popup's x is relative to its bucket and y starts slightly
                                // above it. The bonus is scoreBonuses[size] * roundNumber, where a
                                // puddle counts as size 2 - stage. Example: a size-2 drop at
                                // difficulty 1 is worth 250 * 2 = 500.
                                bloodDrops[drop].x = Math.abs(random.nextInt()) % liftyBucket.getWidth();
                                bloodDrops[drop].y = -Math.abs(random.nextInt()) % digits.getHeight() / 2;
                                bloodDrops[drop].points = scoreBonuses[size] * roundNumber;
                                if (Integer.MAX_VALUE - score > bloodDrops[drop].points) {
                                    score += bloodDrops[drop].points;
                                } else {
                                    score = Integer.MAX_VALUE;
                                }
                            }
                        }
                    }
                }
                // Runs the sparkles from -1 through 5, then back to idle.
                if (countdown > -2) {
                    countdown++;
                    if (countdown == 6) {
                        countdown = -2;
                    }
                }
                // Position is recomputed from moveTicks each frame. The loops below test every
                // pixel between the old and new y, and every horizontal pixel, so a fast arc
                // cannot step through the trampoline, the ground or a hazard. Mode 4, held by a
                // fan, freezes both position and clock.
                if (mode != 4) {
                    if (throwPower * gradientX[trajectoryIndex] / 32 == 0) {
                        // vertical flight
                        heroX = startX + moveTicks * throwPower * gradientX[trajectoryIndex] / 32;
                        int previousY = heroY;
                        // Height after t ticks is throwPower * t - 3/4 t² + fallHeight: the
                        // vertical speed is throwPower and gravity takes 3/2 per tick. Example:
                        // power 20 at t 4 gives 80 - 12 = 68 pixels above the launch.
                        heroY = screenHeight - (throwPower * moveTicks - moveTicks * moveTicks * 3 / 2 / 2 + fallHeight);
                        int step;
                        if (heroY - previousY < 0) {
                            step = -1;
                        } else {
                            step = 1;
                        }
                        // Per pixel, the ground is checked first while falling. Next comes the
                        // trampoline, again only while falling and overlapping its zone by at
                        // least a quarter of the hero's width. Hazards are checked last.
                        for (int offset = 1; offset <= Math.abs(heroY - previousY); offset++) {
                            int testY = previousY + offset * step;
                            if (testY + heroHeight / 2 > groundLine && step == 1) {
                                landOnGround();
                                break;
                            }
                            if (testY + heroHeight >= hudY + targetBottom
                                    && heroX + heroWidth - heroWidth * 1 / 4 >= menuX + offsetX
                                    && heroX + heroWidth * 1 / 4 <= menuX + offsetX + bodyWidth + 46 && step == 1) {
                                heroY = testY;
                                bounceOnTrampoline(push);
                                break;
                            }
                            if (checkHazards(heroX, testY, step, -1)) {
                                break;
                            }
                        }
                    } else {
                        // Moves one horizontal pixel at a time, up to this tick's horizontal
                        // speed, and turns back at the 15-pixel margins. distance is the
                        // horizontal travel so far, from which the height follows.
                        int stopped = 0;
                        int pixel = 1;
                        flight: while (pixel <= throwPower * gradientX[trajectoryIndex] / 32) {
                            if (direction == 1 && heroX + heroWidth >= sceneImage.getWidth() - 15
                                    || direction == -1 && heroX <= 15) {
                                direction *= -1;
                            }
                            heroX += direction;
                            int distance = moveTicks * throwPower * gradientX[trajectoryIndex] / 32 + pixel;
                            int previousY = heroY;
                            // Height = -1.5 d² / (2 p² gx² / 1024) + d · gy / gx + fallHeight, the
                            // vertical arc rewritten in horizontal distance d.
                            heroY = screenHeight - (-distance * distance * 3 / 2
                                    / (2 * throwPower * throwPower * gradientX[trajectoryIndex]
                                    * gradientX[trajectoryIndex] / 1024)
                                    + distance * gradientY[trajectoryIndex] / gradientX[trajectoryIndex] + fallHeight);
                            int step;
                            if (heroY - previousY < 0) {
                                step = -1;
                            } else {
                                step = 1;
                            }
                            // Scans the vertical pixels for this step. Finishing the scan moves on
                            // to the next horizontal pixel. A landing (state 3), a bounce or a
                            // redirecting hazard ends the whole frame's movement through the
                            // labelled break.
                            int offset = 0;
                            while (true) {
                                if (offset <= Math.abs(heroY - previousY)) {
                                    int testY = previousY + offset * step;
                                    if (testY + heroHeight / 2 > groundLine && step == 1) {
                                        landOnGround();
                                    } else if (testY + heroHeight >= hudY + targetBottom
                                            && heroX + heroWidth - heroWidth * 1 / 4 >= menuX + offsetX
                                            && heroX + heroWidth * 1 / 4 <= menuX + offsetX + bodyWidth + 46
                                            && step == 1) {
                                        heroY = testY;
                                        // The arc's slope at d is gy / gx - 1.5 d / (p² gx² /
                                        // 1024). Its absolute value is compared with each table
                                        // slope gy[i] / gx[i], and the first equal index becomes
                                        // the new direction, or 0 if none matches.
                                        int slope = Math.abs(gradientY[trajectoryIndex] / gradientX[trajectoryIndex]
                                                - distance * 3 / 2 / (throwPower * throwPower * gradientX[trajectoryIndex]
                                                * gradientX[trajectoryIndex] / 1024));
                                        int angle;
                                        for (angle = 1; angle < gradientX.length; angle++) {
                                            if (slope == gradientY[angle] / gradientX[angle]) {
                                                trajectoryIndex = angle;
                                                break;
                                            }
                                        }
                                        if (angle == gradientX.length) {
                                            trajectoryIndex = 0;
                                        }
                                        bounceOnTrampoline(push);
                                        // A walk-in arc has no spin pose yet, so the first
                                        // horizontal bounce switches to it.
                                        if (mode == 3) {
                                            setMode(0);
                                        }
                                        stopped = 1;
                                    } else {
                                        if (!checkHazards(heroX, testY, step, distance)) {
                                            offset++;
                                            continue;
                                        }
                                        stopped = 1;
                                    }
                                }
                                if (state != 3 && stopped == 0) {
                                    pixel++;
                                    break;
                                }
                                break flight;
                            }
                        }
                    }
                    moveTicks++;
                }
                // The hit pose loops 2 frames; spinning runs 4 frames, forwards or backwards
                // depending on direction. Other poses hold still.
                if (mode != 0 && mode != 4) {
                    if (mode == 1) {
                        heroFrame++;
                        if (heroFrame == 2) {
                            heroFrame = 0;
                        }
                    }
                } else if (direction >= 0) {
                    heroFrame++;
                    if (heroFrame == 4) {
                        heroFrame = 0;
                    }
                } else {
                    heroFrame--;
                    if (heroFrame < 0) {
                        heroFrame = 3;
                    }
                }
                // While the bouncer is in the air still in its walking pose, both figures grin.
                if (mode == 3) {
                    flags |= 3;
                }
            } else if (state == 3) {
                // Slides the camera 11 pixels a frame toward the landing view without
                // overshooting.
                if (targetScrollX < scrollX) {
                    scrollX -= 11;
                    if (scrollX < targetScrollX) {
                        scrollX = targetScrollX;
                    }
                } else if (targetScrollX > scrollX) {
                    scrollX += 11;
                    if (scrollX > targetScrollX) {
                        scrollX = targetScrollX;
                    }
                }
                // The pair walks off in the direction landOnGround chose until it is fully past
                // the view edge, then the flag clears.
                if ((flags & 0x40) != 0) {
                    if (eyeFrame == 0) {
                        eyeFrame = 2;
                    } else {
                        eyeFrame--;
                    }
                    menuX -= 11;
                    if (menuX + 2 * offsetX + 46 + bodyWidth < scrollX) {
                        flags ^= 0x40;
                    }
                } else if ((flags & 0x80) != 0) {
                    if (eyeFrame == 2) {
                        eyeFrame = 0;
                    } else {
                        eyeFrame++;
                    }
                    menuX += 11;
                    if (menuX > scrollX + screenWidth) {
                        flags ^= 0x80;
                    }
                } else if (targetScrollX == scrollX) {
                    cutsceneState = 1;
                    animIndex = 0;
                    pileX = scrollX - lumpyWalks.getWidth();
                    pileY = groundLine - lumpyWalks.getHeight();
                    state = 4;
                }
                flags |= 3;
            } else if (state == 4) {
                // The walking stages (1 and 3) move the figure 10 pixels a frame. In stage 1 it
                // stops to sweep once its legs reach the hero.
                if ((cutsceneState & 1) != 0) {
                    if (pileX < scrollX + screenWidth) {
                        pileX += 10;
                        if (cutsceneState == 1 && pileX + 20 + lumpyLegs[animIndex].getWidth() >= heroX) {
                            if (pileX + 20 + lumpyLegs[animIndex].getWidth() >= heroX) {
                                cutsceneState = 2;
                                animIndex = 0;
                            }
                        } else {
                            animIndex++;
                            if (animIndex >= 5) {
                                animIndex = 0;
                            }
                        }
                    } else {
                        // Off the right edge, the next bouncer is set up. If the scene is wider
                        // than the screen, the camera first scrolls back to the centre (state 5)
                        // with the pair parked at the scene's right end. Otherwise the pair enters
                        // directly (state 6) from the side opposite the bouncer's entry.
                        nextBouncer();
                        if (sceneImage.getWidth() > screenWidth) {
                            targetScrollX = (sceneImage.getWidth() - screenWidth) / 2;
                            menuX = sceneImage.getWidth();
                            state = 5;
                        } else {
                            state = 6;
                            if (facing[character] == 1) {
                                flags |= 0x80;
                                menuX = sceneImage.getWidth();
                            } else {
                                flags |= 0x40;
                                menuX = -(152 + bodyWidth);
                            }
                        }
                    }
                } else {
                    // Sweeping lasts 18 frames: at frame 3 the hero disappears (mode -1), and at
                    // frame 18 the figure leaves carrying the box. After the third bouncer, the
                    // ending fade and tune start instead.
                    animIndex++;
                    if (animIndex / 3 == 1) {
                        mode = -1;
                    } else if (animIndex / 3 == 6) {
                        animIndex = 0;
                        cutsceneState = 3;
                        if (round == 3) {
                            endTimer = 0;
                            state = 7;
                            playMusic(endMusicId, 1);
                        }
                    }
                }
            } else if (state == 5) {
                if (targetScrollX < scrollX) {
                    scrollX -= 11;
                    if (scrollX < targetScrollX) {
                        scrollX = targetScrollX;
                    }
                } else if (targetScrollX > scrollX) {
                    scrollX += 11;
                    if (scrollX > targetScrollX) {
                        scrollX = targetScrollX;
                    }
                }
                // With the camera centred, the pair is placed just outside the view on the side
                // opposite the next bouncer's entry.
                if (targetScrollX == scrollX) {
                    state = 6;
                    if (facing[character] == 1) {
                        flags |= 0x80;
                        menuX = scrollX + screenWidth;
                    } else {
                        flags |= 0x40;
                        menuX = scrollX - (152 + bodyWidth);
                    }
                }
            } else if (state == 6) {
                // In this state 0x80 means walking left from the right side and 0x40 walking
                // right. On reaching the centred spot, the flag clears and the next walk-in
                // begins.
                if ((flags & 0x80) != 0) {
                    if (eyeFrame == 0) {
                        eyeFrame = 2;
                    } else {
                        eyeFrame--;
                    }
                    menuX -= 11;
                    if (menuX <= (sceneImage.getWidth() - 152 - bodyWidth) / 2) {
                        menuX = (sceneImage.getWidth() - 152 - bodyWidth) / 2;
                        state = 2;
                        setMode(3);
                        flags ^= 0x80;
                    }
                } else {
                    if (eyeFrame == 2) {
                        eyeFrame = 0;
                    } else {
                        eyeFrame++;
                    }
                    menuX += 11;
                    if (menuX >= (sceneImage.getWidth() - 152 - bodyWidth) / 2) {
                        menuX = (sceneImage.getWidth() - 152 - bodyWidth) / 2;
                        state = 2;
                        setMode(3);
                        flags ^= 0x40;
                    }
                }
            } else if (state == 7) {
                // After 23 fade frames the level ends; the return skips the rest of this frame's
                // work, including clearing frameDrawn.
                endTimer++;
                if (endTimer > 23) {
                    finishLevel();
                    return;
                }
            }
            // Hazards age while there is anything besides the active first-aid box in the list.
            if (!sprites.isEmpty() && (heroProp.state == 0 || sprites.size() != 1)) {
                for (int index = 0; index < sprites.size(); index++) {
                    Sprite sprite = (Sprite) sprites.elementAt(index);
                    // A fading sprite (3) counts frame down and is removed below 0. The index--
                    // keeps the loop on the element that moved into this slot.
                    if (sprite.state == 3) {
                        sprite.frame--;
                        if (sprite.frame < 0) {
                            sprite.state = 0;
                            sprites.removeElementAt(index);
                            index--;
                        }
                    } else {
                        // A falling sprite speeds up by 2 per frame from its negative start and is
                        // removed once past the screen bottom.
                        if (sprite.state == 6) {
                            sprite.timer += 2;
                            sprite.y += sprite.timer;
                            if (sprite.y >= screenHeight) {
                                sprite.state = 0;
                                sprites.removeElementAt(index);
                                index--;
                            }
                        }
                        // Animated types only age while active (4), hit (5), falling (6) or
                        // collected (7).
                        if (sprite.type >= 7 && sprite.state >= 4) {
                            switch (sprite.type) {
                                case 8:
                                case 9:
                                    sprite.frame++;
                                    if (sprite.frame == itemFrameCounts[sprite.type - 7]) {
                                        sprite.frame = 0;
                                    }
                                    break;
                                // Stove: once hit, it holds flame frame 2 for 4 frames, then fades
                                // out and scores. Otherwise it loops two idle frames.
                                case 10:
                                    sprite.frame++;
                                    if (sprite.state == 5) {
                                        sprite.timer--;
                                        if (sprite.timer == 0) {
                                            sprite.state = 3;
                                            sprite.frame = 2;
                                            addScorePopup(sprite);
                                            break;
                                        }
                                        if (sprite.frame == 3) {
                                            sprite.frame = 2;
                                        }
                                        flags |= 3;
                                        break;
                                    }
                                    if (sprite.frame == 2) {
                                        sprite.frame = 0;
                                    }
                                    break;
                                // Pool: once hit, each second frame counts timer down from 10,
                                // about 20 frames in all, then it flies off and scores. Otherwise
                                // it loops 8 frames.
                                case 11:
                                    sprite.frame++;
                                    if (sprite.state == 5) {
                                        if (sprite.frame == 2) {
                                            sprite.frame = 0;
                                            sprite.timer--;
                                            if (sprite.timer == 0) {
                                                sprite.state = 6;
                                                sprite.timer = -(Math.abs(random.nextInt()) % 5 * 2 + 3);
                                                addScorePopup(sprite);
                                                break;
                                            }
                                            flags |= 3;
                                        }
                                        break;
                                    }
                                    if (sprite.frame == 8) {
                                        sprite.frame = 0;
                                    }
                                    break;
                                // Box: once hit, it plays 6 frames and is then removed and scored.
                                case 12:
                                    if (sprite.state == 5) {
                                        sprite.frame++;
                                        if (sprite.frame == 6) {
                                            sprite.state = 0;
                                            sprites.removeElementAt(index);
                                            index--;
                                            addScorePopup(sprite);
                                            break;
                                        }
                                        flags |= 3;
                                    }
                                    break;
                                // Crocodile: once hit, each second frame counts timer down from 6,
                                // then it fades and scores. Otherwise it switches between two
                                // frames every 25..49 frames, and checkHazards only bites on frame
                                // 0.
                                case 13:
                                    if (sprite.state == 5) {
                                        sprite.frame++;
                                        if (sprite.frame == 2) {
                                            sprite.timer--;
                                            if (sprite.timer == 0) {
                                                sprite.state = 3;
                                                sprite.frame = 2;
                                                addScorePopup(sprite);
                                                break;
                                            }
                                            sprite.frame = 0;
                                            flags |= 3;
                                        }
                                        break;
                                    }
                                    sprite.timer--;
                                    if (sprite.timer == 0) {
                                        sprite.frame++;
                                        if (sprite.frame == 2) {
                                            sprite.frame = 0;
                                        }
                                        sprite.timer = 25 + Math.abs(random.nextInt()) % 25;
                                    }
                                    break;
                                // First-aid box: once collected (7) it follows the hero's centre.
                                // At timer 5, 17 frames after pickup, powerLevel drops by one, the
                                // hit countdown resets to 2^powerLevel and setMode resizes the
                                // hero around its bottom-right corner. The box is removed once
                                // timer passes 0. Uncollected, it fades when its 70-frame timer
                                // runs out.
                                case 17:
                                    sprite.timer--;
                                    if (sprite.state == 7) {
                                        if (sprite.timer == 5) {
                                            powerLevel--;
                                            powerMultiplier = 1;
                                            for (int shift = 0; shift < powerLevel; shift++) {
                                                powerMultiplier *= 2;
                                            }
                                            setMode(mode);
                                            break;
                                        }
                                        if (sprite.timer < 0) {
                                            sprite.state = 0;
                                            sprites.removeElementAt(index);
                                            index--;
                                            break;
                                        }
                                        sprite.x = heroX + (heroWidth - sprite.width) / 2;
                                        sprite.y = heroY + (heroHeight - sprite.height) / 2;
                                        break;
                                    }
                                    if (sprite.timer == 0) {
                                        sprite.state = 3;
                                        sprite.frame = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else if (state < 3) {
                placeHazards(2);
                powerMultiplier--;
            }
            // The head bob toggles every frame while the matching grin flag is set.
            if ((flags & 1) == 0) {
                giggleFrame = 0;
            } else {
                giggleFrame ^= 1;
            }
            if ((flags & 2) == 0) {
                blinkFrame = 0;
            } else {
                blinkFrame ^= 1;
            }
            // Makes the next call wait for paint.
            frameDrawn = false;
            return;
        }
    }

    /**
     * Scores a hazard whose own animation has finished. The first free effect cell becomes a popup
     * worth itemPoints * (powerLevel + 1); when all 10 cells are busy, the hazard scores nothing.
     */
    private static void addScorePopup(Sprite hazard) {
        int fx = 0;
        while (fx < 10) {
            if (bloodFx[fx].kind != -1) {
                fx++;
                continue;
            }
            bloodFx[fx].kind = 2;
            bloodFx[fx].points = itemPoints[hazard.type] * (powerLevel + 1);
            if (Integer.MAX_VALUE - score > bloodFx[fx].points) {
                score += bloodFx[fx].points;
            } else {
                score = Integer.MAX_VALUE;
            }
            bloodFx[fx].frame = 0;
            bloodFx[fx].x = hazard.x + hazard.width / 2;
            bloodFx[fx].y = Math.max(hazard.y,
                    5 * (digits.getHeight() / 2) + Math.abs(random.nextInt()) % (digits.getHeight() / 2));
            activeFlashes++;
            break;
        }
    }

    /**
     * Ends the current bouncer's flight: squashed pose across groundLine, camera aimed to centre
     * it, the pair told which way to leave, four puddles around it, any collected first-aid box
     * removed, round advanced and state 3 entered.
     */
    private static void landOnGround() {
        setMode(2);
        // The squashed frame is centred on groundLine but never placed below the screen bottom.
        heroY = Math.min(screenHeight - heroHeight, groundLine - heroHeight / 2);
        targetScrollX = Math.min(maxScrollX, Math.max(minScrollX, heroX - (screenWidth - heroWidth) / 2));
        // When no scrolling is needed, the pair leaves toward the nearer view edge. Otherwise it
        // walks against the scroll direction, out of the sliding view.
        if (targetScrollX == scrollX) {
            if (menuX - scrollX + offsetX < screenWidth - (menuX - scrollX + offsetX + 46 + bodyWidth)) {
                flags |= 0x40;
            } else {
                flags |= 0x80;
            }
        } else if (targetScrollX < scrollX) {
            flags |= 0x80;
        } else {
            flags |= 0x40;
        }
        // One puddle per side of the squashed frame (top, bottom, left, right), each jittered. The
        // loop also stops when the pool is full.
        int slot = 0;
        int placed = 0;
        while (activeBlood < 50 && placed < 4) {
            if (bloodDrops[slot].kind == -1) {
                activeBlood++;
                bloodDrops[slot].stage = 0;
                bloodDrops[slot].kind = 3;
                bloodDrops[slot].timer = 3;
                switch (placed) {
                    case 0:
                        bloodDrops[slot].x = heroX - bloodPuddles[0].getWidth() / 2
                                + Math.abs(random.nextInt()) % heroWidth;
                        bloodDrops[slot].y = heroY - Math.abs(random.nextInt()) % (bloodPuddles[0].getHeight() / 2);
                        break;
                    case 1:
                        bloodDrops[slot].x = heroX - bloodPuddles[0].getWidth() / 2
                                + Math.abs(random.nextInt()) % heroWidth;
                        bloodDrops[slot].y = heroY + heroHeight - bloodPuddles[0].getHeight() / 2
                                - Math.abs(random.nextInt()) % (bloodPuddles[0].getHeight() / 2);
                        break;
                    case 2:
                        bloodDrops[slot].x = heroX - Math.abs(random.nextInt()) % bloodPuddles[0].getWidth();
                        bloodDrops[slot].y = heroY - bloodPuddles[0].getHeight() / 2
                                + Math.abs(random.nextInt()) % heroHeight;
                        break;
                    case 3:
                        bloodDrops[slot].x = heroX + heroWidth - Math.abs(random.nextInt()) % bloodPuddles[0].getWidth();
                        bloodDrops[slot].y = heroY - bloodPuddles[0].getHeight() / 2
                                + Math.abs(random.nextInt()) % heroHeight;
                        break;
                    default:
                        break;
                }
                placed++;
            }
            slot++;
        }
        if (heroProp.state == 7) {
            heroProp.state = 0;
            sprites.removeElement(heroProp);
        }
        round++;
        state = 3;
        // Vibrates the device through the Haptics object from GameCanvas.
        effects.vibrate(800);
    }

    /**
     * Tests the hero at (posX, posY) against every active hazard for one scanned pixel. stepY is 1
     * when falling and -1 when rising; distance is the horizontal arc distance, or -1 in vertical
     * flight. A hit starts fountains and may raise power. Types 6, 9, 10, 11, 12 and 13 also
     * redirect the flight and make it return true, which ends the caller's scan; at most one
     * redirect happens per call.
     */
    private static boolean checkHazards(int posX, int posY, int stepY, int distance) {
        // Only the spin (0) and hit (1) poses touch hazards; squashed, walking and fan-held do
        // not.
        if (mode > 1) {
            return false;
        }
        boolean handled = false;
        for (int index = 0; index < sprites.size(); index++) {
            if (activeFlashes >= 10) {
                return false;
            }
            Sprite hazard = (Sprite) sprites.elementAt(index);
            // Only active hazards (state 4) can be hit. Hazards already hit, falling or fading are
            // ignored.
            if (hazard.state == 4) {
                int hit = 0;
                switch (hazard.type) {
                    // Hit boxes are fractions of the sprite. For example, type 1 is only its left
                    // three quarters and type 3 its left third; the hero's full box is used unless
                    // noted.
                    case 1:
                        if (posY + heroHeight >= hazard.y && posY < hazard.y + hazard.height && posX + heroWidth >= hazard.x
                                && posX < hazard.x + 3 * hazard.width / 4) {
                            hit = 1;
                        }
                        break;
                    case 2:
                        if (posY + heroHeight >= hazard.y + hazard.height / 4 && posY < hazard.y + hazard.height
                                && posX + heroWidth >= hazard.x && posX < hazard.x + 3 * hazard.width / 4) {
                            hit = 1;
                        }
                        break;
                    case 3:
                        if (posY + heroHeight >= hazard.y && posY < hazard.y + hazard.height && posX + heroWidth >= hazard.x
                                && posX < hazard.x + hazard.width / 3) {
                            hit = 1;
                        }
                        break;
                    case 4:
                        if (posY + heroHeight >= hazard.y && posY < hazard.y + 3 * hazard.height / 5
                                && posX + heroWidth >= hazard.x + 2 * hazard.width / 5 && posX < hazard.x + hazard.width) {
                            hit = 1;
                        }
                        break;
                    case 5:
                        if (posY + heroHeight >= hazard.y && posY < hazard.y + hazard.height
                                && posX + heroWidth >= hazard.x + 2 * hazard.width / 5 && posX < hazard.x + hazard.width) {
                            hit = 1;
                        }
                        break;
                    // Type 6 bounces a falling hero whose bottom is in its top half. In horizontal
                    // flight the direction is re-derived from the arrival slope, as on the
                    // trampoline. The new arc aims between halfway up and the current target
                    // height. Example: heroY 200 and target 40 give a new top between y 41 and y
                    // 120.
                    case 6:
                        if (stepY == 1 && !handled && posY + heroHeight >= hazard.y
                                && posY + heroHeight < hazard.y + hazard.height / 2
                                && posX + 4 * heroWidth / 5 >= hazard.x && posX + heroWidth / 5 < hazard.x + hazard.width) {
                            hit = 1;
                            if (distance != -1) {
                                int slope = Math.abs(gradientY[trajectoryIndex] / gradientX[trajectoryIndex]
                                        - distance * 3 / 2 / (throwPower * throwPower * gradientX[trajectoryIndex]
                                        * gradientX[trajectoryIndex] / 1024));
                                int angle;
                                for (angle = 1; angle < gradientX.length; angle++) {
                                    if (slope == gradientY[angle] / gradientX[angle]) {
                                        trajectoryIndex = angle;
                                        break;
                                    }
                                }
                                if (angle == gradientX.length) {
                                    trajectoryIndex = 0;
                                }
                            }
                            fallHeight = screenHeight - heroY;
                            // The launch power for a climb of H pixels satisfies H = (p·gy/32)² /
                            // 3, so p² = 3072·H / gy², written here as H * 2 * 32 * 32 * 3 / 2 /
                            // gy².
                            throwPower = isqrt((screenHeight - (heroY - (heroY - maxBottom * level / maxLevel) / 2
                                    - Math.abs(random.nextInt()) % ((heroY - maxBottom * level / maxLevel) / 2))
                                    - fallHeight) * 2 * 32 * 32 * 3 / 2
                                    / (gradientY[trajectoryIndex] * gradientY[trajectoryIndex]));
                            // A vertical arc starts its clock at 1 and pins x to startX.
                            if (throwPower * gradientX[trajectoryIndex] / 32 == 0) {
                                moveTicks = 1;
                                startX = heroX;
                            } else {
                                moveTicks = 0;
                            }
                            handled = true;
                        }
                        break;
                    // Trap 7 springs shut (frame 1) on a falling hero in its lower half.
                    case 7:
                        if (stepY == 1 && posY + heroHeight >= hazard.y + hazard.height / 2
                                && posY < hazard.y + hazard.height && posX + heroWidth >= hazard.x
                                && posX < hazard.x + hazard.width) {
                            hit = 1;
                            hazard.frame = 1;
                        }
                        break;
                    case 8:
                        if (posY + heroHeight >= hazard.y + hazard.height / 3 && posY < hazard.y + hazard.height
                                && posX + heroWidth >= hazard.x + hazard.width / 3 && posX < hazard.x + hazard.width) {
                            hit = 1;
                        }
                        break;
                    // The fan catches the hero, centres it in the fan's upper part and holds it
                    // (mode 4) for two fountains; see update.
                    case 9:
                        if (!handled && posY + heroHeight >= hazard.y && posY < hazard.y + 3 * hazard.height / 4
                                && posX + heroWidth >= hazard.x && posX < hazard.x + hazard.width) {
                            hit = 1;
                            heroX = hazard.x + hazard.width / 2 - heroWidth / 2;
                            heroY = hazard.y + 3 * hazard.height / 8 - heroHeight / 2;
                            if (mode != 0) {
                                setMode(0);
                            }
                            mode = 4;
                            hazard.timer = 2;
                            handled = true;
                        }
                        break;
                    // Stove flames: the hit box is the current flame image centred over the stove
                    // top. A hit throws the hero with a random index 0..15 in a random direction
                    // toward the target height, and shows the big flame (frame 2) for 4 frames.
                    case 10:
                        if (!handled && posY + heroHeight >= hazard.y + hazard.height
                                - itemImages[hazard.type].getHeight() - flameImages[hazard.frame].getHeight() + 2
                                && posY < hazard.y + hazard.height - itemImages[hazard.type].getHeight() + 2
                                && posX + 4 * heroWidth / 5 >= hazard.x
                                + (hazard.width - flameImages[hazard.frame].getWidth()) / 2
                                && posX + heroWidth / 5 < hazard.x + (hazard.width - flameImages[hazard.frame].getWidth()) / 2
                                + flameImages[hazard.frame].getWidth()) {
                            hit = 1;
                            trajectoryIndex = Math.abs(random.nextInt()) % 16;
                            fallHeight = screenHeight - heroY;
                            if (Math.abs(random.nextInt()) % 2 == 1) {
                                direction = 1;
                            } else {
                                direction = -1;
                            }
                            throwPower = isqrt((screenHeight - maxBottom * level / maxLevel - fallHeight) * 2 * 32 * 32
                                    * 3 / 2 / (gradientY[trajectoryIndex] * gradientY[trajectoryIndex]));
                            if (throwPower * gradientX[trajectoryIndex] / 32 == 0) {
                                moveTicks = 1;
                                startX = heroX;
                            } else {
                                moveTicks = 0;
                            }
                            hazard.frame = 2;
                            hazard.timer = 4;
                            handled = true;
                        }
                        break;
                    // Pool: a falling hero below the upper 52 pixels, inside the pool image's
                    // width, is launched straight up (index 0, vertical flight from here). The
                    // pool's 10-step hit animation starts.
                    case 11:
                        if (stepY == 1 && !handled && posY + heroHeight >= hazard.y + 52
                                && posY + heroHeight < hazard.y + hazard.height && posX + heroWidth / 2 >= hazard.x
                                && posX + heroWidth / 2 < hazard.x + itemImages[11].getWidth()) {
                            hazard.frame = 0;
                            hazard.timer = 10;
                            hit = 1;
                            trajectoryIndex = 0;
                            fallHeight = screenHeight - heroY;
                            throwPower = isqrt((screenHeight - maxBottom * level / maxLevel - fallHeight) * 2 * 32 * 32
                                    * 3 / 2 / (gradientY[trajectoryIndex] * gradientY[trajectoryIndex]));
                            moveTicks = 1;
                            startX = heroX;
                            handled = true;
                        }
                        break;
                    // Box: a falling hero in its upper part is thrown with index 15..29 in a
                    // random direction, and the screen shakes for 10 frames while the device
                    // vibrates.
                    case 12:
                        if (stepY == 1 && !handled && posY + heroHeight >= hazard.y + hazard.height / 4
                                && posY < hazard.y + hazard.height / 2 && posX + 4 * heroWidth / 5 >= hazard.x + hazard.width / 5
                                && posX + heroWidth / 5 < hazard.x + 4 * hazard.width / 5) {
                            hit = 1;
                            trajectoryIndex = 15 + Math.abs(random.nextInt()) % 15;
                            fallHeight = screenHeight - heroY;
                            if (Math.abs(random.nextInt()) % 2 == 1) {
                                direction = 1;
                            } else {
                                direction = -1;
                            }
                            throwPower = isqrt((screenHeight - maxBottom * level / maxLevel - fallHeight) * 2 * 32 * 32
                                    * 3 / 2 / (gradientY[trajectoryIndex] * gradientY[trajectoryIndex]));
                            if (throwPower * gradientX[trajectoryIndex] / 32 == 0) {
                                moveTicks = 1;
                                startX = heroX;
                            } else {
                                moveTicks = 0;
                            }
                            shakeTimer = 10;
                            effects.vibrate(1000);
                            handled = true;
                        }
                        break;
                    // Crocodile bites only on frame 0. It caps the index at 22, recomputing power
                    // for the target height, and moves the clock to throwPower * gy / 48. That is
                    // the tick at which gravity 3/2 has used up the vertical speed throwPower * gy
                    // / 32, so the arc carries on from its top.
                    case 13:
                        if (hazard.frame == 0 && !handled && posY + heroHeight >= hazard.y
                                && posY < hazard.y + 3 * hazard.height / 4
                                && posX + heroWidth >= hazard.x + 2 * hazard.width / 5
                                && posX < hazard.x + 4 * hazard.width / 5) {
                            hazard.timer = 6;
                            hit = 1;
                            if (trajectoryIndex > 22) {
                                trajectoryIndex = 22;
                                throwPower = isqrt((screenHeight - maxBottom * level / maxLevel - fallHeight) * 2 * 32
                                        * 32 * 3 / 2 / (gradientY[trajectoryIndex] * gradientY[trajectoryIndex]));
                            }
                            moveTicks = throwPower * gradientY[trajectoryIndex] / 48;
                            handled = true;
                        }
                        break;
                    // Directional traps: 14 catches a hero moving left in its left half, 15 one
                    // moving right in its right half, and 16 one rising into its top half.
                    case 14:
                        if (direction == -1 && posY + heroHeight >= hazard.y && posY < hazard.y + hazard.height
                                && posX + heroWidth >= hazard.x && posX < hazard.x + hazard.width / 2) {
                            hit = 1;
                            hazard.frame = 1;
                        }
                        break;
                    case 15:
                        if (direction == 1 && posY + heroHeight >= hazard.y && posY < hazard.y + hazard.height
                                && posX + heroWidth >= hazard.x + hazard.width / 2 && posX < hazard.x + hazard.width) {
                            hit = 1;
                            hazard.frame = 1;
                        }
                        break;
                    case 16:
                        if (stepY == -1 && posY + heroHeight >= hazard.y && posY < hazard.y + hazard.height / 2
                                && posX + heroWidth >= hazard.x && posX < hazard.x + hazard.width) {
                            hit = 1;
                            hazard.frame = 1;
                        }
                        break;
                    // Touching the first-aid box collects it (state 7, timer 22); it does not
                    // count as a hit.
                    case 17:
                        if (hazard.intersects(posX, posY, heroWidth, heroHeight)) {
                            hazard.state = 7;
                            hazard.timer = 22;
                        }
                        break;
                    default:
                        if (hazard.intersects(posX, posY, heroWidth, heroHeight)) {
                            hit = 1;
                        }
                        break;
                }
                // A hit puts the hazard in state 5 and starts up to itemHitCounts fountains in
                // free cells, each aimed at a random spot in the middle of the hero.
                if (hit == 1) {
                    hazard.state = 5;
                    int spawned = 0;
                    for (int fx = 0; fx < 10 && spawned < itemHitCounts[hazard.type]; fx++) {
                        if (bloodFx[fx].kind == -1) {
                            bloodFx[fx].kind = Math.abs(random.nextInt()) % 2;
                            bloodFx[fx].target = hazard.id;
                            bloodFx[fx].x = heroWidth / 4 + Math.abs(random.nextInt()) % (heroWidth / 2);
                            bloodFx[fx].y = heroHeight / 4 + Math.abs(random.nextInt()) % (heroHeight / 2);
                            bloodFx[fx].frame = 0;
                            flags |= 3;
                            giggleFrame = 0;
                            blinkFrame = 0;
                            // The first fountain switches to the hit pose, unless a fan holds the
                            // hero. heroFrame -1 becomes 0 after update's increment.
                            if (mode != 1 && mode != 4) {
                                setMode(1);
                                heroFrame = -1;
                            }
                            // Power rises when a hit finds the countdown already at 0. Starting
                            // from 1, the 2nd, 4th and 8th hits raise powerLevel to 1, 2 and 3
                            // (ignoring wave refills). setMode(mode) then resizes the frame.
                            if (powerMultiplier == 0 && powerLevel < 3) {
                                powerLevel++;
                                powerMultiplier = 1;
                                for (int shift = 0; shift < powerLevel; shift++) {
                                    powerMultiplier *= 2;
                                }
                                setMode(mode);
                            }
                            activeFlashes++;
                            spawned++;
                        }
                    }
                    // Decremented once per hit, whether or not an effect cell was free.
                    powerMultiplier--;
                }
            }
        }
        return handled;
    }

    /**
     * Bounces the hero off the trampoline. The contact point sets a tilt that, together with the
     * player's push, turns the direction index, and the height step may change. The method then
     * solves the launch power for the target height, adding one unit if isqrt's rounding would
     * leave the top too low, and restarts the arc clock and the sag animation.
     */
    private static void bounceOnTrampoline(int push) {
        // Tilt comes from ninths of the bounce zone: the left four ninths give -4..-1, the middle
        // ninth plus the remainder gives 0, the right four give 1..4, and outside the zone gives
        // ±5. Example: a 54-pixel zone has ninths of 6, so contact 10 gives -3, contact 27 gives 0
        // and contact 40 gives 2.
        int contact = heroX + heroWidth / 2 - (menuX + offsetX);
        int tilt;
        if (contact < 0) {
            tilt = -5;
        } else if (contact >= bodyWidth + 46) {
            tilt = 5;
        } else if (contact < (bodyWidth + 46) / 9 * 4) {
            tilt = contact / ((bodyWidth + 46) / 9) - 4;
        } else if (contact < (bodyWidth + 46) / 9 * 5 + (bodyWidth + 46) % 9) {
            tilt = 0;
        } else {
            tilt = (contact - ((bodyWidth + 46) / 9 * 5 + (bodyWidth + 46) % 9)) / ((bodyWidth + 46) / 9) + 1;
        }
        // A negative change raises the index when travelling right and lowers it when travelling
        // left; a positive change does the reverse. Dropping below 0 mirrors the index and flips
        // direction, and going above 30 caps it. Example: direction 1, index 4, change +3 with
        // moveStep 2 gives -2, so the hero continues at index 2 travelling left.
        int angleChange = tilt + push;
        if (angleChange < 0) {
            if (direction == 1) {
                trajectoryIndex += -angleChange * moveStep;
                if (trajectoryIndex > 30) {
                    trajectoryIndex = 30;
                }
            } else {
                trajectoryIndex -= -angleChange * moveStep;
                if (trajectoryIndex < 0) {
                    trajectoryIndex *= -1;
                    direction = 1;
                }
            }
        } else if (angleChange > 0) {
            if (direction == 1) {
                trajectoryIndex -= angleChange * moveStep;
                if (trajectoryIndex < 0) {
                    trajectoryIndex *= -1;
                    direction = -1;
                }
            } else {
                trajectoryIndex += angleChange * moveStep;
                if (trajectoryIndex > 30) {
                    trajectoryIndex = 30;
                }
            }
        }
        // Every second bounce raises the height step until maxLevel - 1.
        shakeCounter++;
        if (shakeCounter == 2) {
            if (level < maxLevel - 1) {
                level++;
            }
            shakeCounter = 0;
        }
        // With five height steps, a pending fire press (bit 0x10, consumed here) lowers the step,
        // starts the sparkles and restarts the two-bounce count.
        if (maxLevel > 1 && (KeyState.pressedKeys & 0x10) != 0) {
            KeyState.pressedKeys ^= 0x10;
            if (level > 0) {
                level--;
            }
            countdown = -1;
            shakeCounter = 0;
        }
        // Uses the vertical launch formula p² = 3072·H / gy² with H the climb from here to y =
        // maxBottom * level / maxLevel.
        fallHeight = screenHeight - heroY;
        throwPower = isqrt((screenHeight - maxBottom * level / maxLevel - fallHeight) * 2 * 32 * 32 * 3 / 2
                / (gradientY[trajectoryIndex] * gradientY[trajectoryIndex]));
        // apexTicks is the tick at which the vertical speed runs out. If the height there would
        // still be lower than the target plus 3/4 of the hero's height, one more unit of power is
        // added. In vertical flight the height uses throwPower directly, as the flight code does.
        int apexTicks = throwPower * gradientY[trajectoryIndex] / 48;
        if (throwPower * gradientX[trajectoryIndex] / 32 == 0) {
            if (screenHeight - (throwPower * apexTicks - apexTicks * apexTicks * 3 / 2 / 2 + fallHeight)
                    > 3 * heroHeight / 4 + maxBottom * level / maxLevel) {
                throwPower++;
            }
        } else {
            int apexDistance = apexTicks * throwPower * gradientX[trajectoryIndex] / 32;
            if (screenHeight - (-apexDistance * apexDistance * 3 / 2 / (2 * throwPower * throwPower
                    * gradientX[trajectoryIndex] * gradientX[trajectoryIndex] / 1024)
                    + apexDistance * gradientY[trajectoryIndex] / gradientX[trajectoryIndex] + fallHeight)
                    > 3 * heroHeight / 4 + maxBottom * level / maxLevel) {
                throwPower++;
            }
        }
        // Starts the sag. heroFrame is set one step before 0, so update's next step shows spin
        // frame 0 in either direction.
        animStep++;
        if (throwPower * gradientX[trajectoryIndex] / 32 == 0) {
            moveTicks = 1;
            startX = heroX;
        } else {
            moveTicks = 0;
        }
        if (direction >= 0) {
            heroFrame = -1;
        } else {
            heroFrame = 1;
        }
        flags |= 4;
        flags |= 8;
    }

    /**
     * Integer square root by Newton's method, starting from value itself. It returns the largest
     * root with root² <= value and expects value >= 0. Example: 50 goes 50, 25, 13, 8, 7 and
     * returns 7; 0 returns 0 at once.
     */
    private static int isqrt(int value) {
        int root;
        for (root = value; root * root > value || (root + 1) * (root + 1) <= value; root = (root + value / root) / 2) {}
        return root;
    }

    /**
     * Draws one frame of the level and, outside the unlock screen, sets frameDrawn so update may
     * run again. It returns false for the unlock screen and the final black frame, and true
     * otherwise. Layers go back to front: scene and puddles, standing hazards, the pair or
     * cutscene figure, falling hazards, the hero, effects, the first-aid box, sparkles, drops and
     * popups, the minimap, the HUD and the ending fade.
     */
    public static boolean paint(Graphics graphics, boolean full) {
        if (state == 0) {
            graphics.setColor(16761938);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            GraphicsUtil.drawString(graphics, strings.getText("unlocked"), screenWidth / 2, props[0].y / 2, 7);
            // The showcase hazard animates once per paint, since update does nothing in state 0.
            animateHazard(props[0]);
            props[0].draw(graphics, 0);
            return false;
        }
        int bucketX = -screenWidth;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // After the fade only black is drawn; setting frameDrawn lets update reach finishLevel.
        if (state == 7 && endTimer >= 23) {
            frameDrawn = true;
            return false;
        }
        // A shake offsets scrollX for this frame only, restored before the minimap, by 2..9 pixels
        // either way, and moves everything vertically by shakeY.
        int savedScrollX = scrollX;
        int shakeY = 0;
        if (shakeTimer > 0) {
            shakeTimer--;
            int jitterX = 2 + Math.abs(random.nextInt()) % 8;
            if (Math.abs(random.nextInt()) % 2 == 0) {
                jitterX *= -1;
            }
            scrollX += jitterX;
            int jitterY = 2 + Math.abs(random.nextInt()) % 8;
            if (Math.abs(random.nextInt()) % 2 == 0) {
                jitterY *= -1;
            }
            shakeY += jitterY;
        }
        // A scene narrower than the screen is clipped to its own rectangle, centred by the
        // negative scrollX.
        if (scrollX < 0) {
            graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
        }
        graphics.drawImage(sceneImage, -scrollX, -shakeY, 0);
        if (activeBlood > 0) {
            for (int drop = 0; drop < 50; drop++) {
                if (bloodDrops[drop].kind == 3) {
                    graphics.drawImage(bloodPuddles[bloodDrops[drop].stage], bloodDrops[drop].x - scrollX,
                            bloodDrops[drop].y - shakeY, 0);
                }
            }
        }
        // Non-falling hazards draw before the pair, so falling ones pass in front of it.
        for (int index = 0; index < sprites.size(); index++) {
            Sprite sprite = (Sprite) sprites.elementAt(index);
            if (sprite.state < 6) {
                sprite.draw(graphics, shakeY);
            }
        }
        if (scrollX < 0) {
            graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (cutsceneState == 2) {
            graphics.drawImage(lumpySweeps, pileX - scrollX, pileY - shakeY, 0);
        } else if ((cutsceneState & 1) != 0) {
            graphics.drawImage(lumpyWalks, pileX - scrollX, pileY - shakeY, 0);
            graphics.drawImage(lumpyLegs[animIndex], pileX - scrollX + 20, pileY - shakeY + 57, 0);
            if (cutsceneState == 3) {
                graphics.drawImage(boxBlood, pileX - scrollX + 50, pileY - shakeY + 58, 0);
            }
        } else {
            // Each figure is one cell of the body strip, with eyeFrame picking the column. Every
            // part is drawn under a fresh clip, first reset to the scene or screen, because
            // clipRect only narrows the current clip.
            int liftX = menuX - scrollX;
            graphics.clipRect(liftX, hudY - shakeY, liftyBody.getWidth() / 3, liftyBody.getHeight() / 2);
            graphics.drawImage(liftyBody, liftX - eyeFrame * (liftyBody.getWidth() / 3), hudY - shakeY, 0);
            // A bloody bucket shows for one painted frame per catch, since the flag clears here.
            if ((flags & 0x10) != 0) {
                graphics.drawImage(liftyBloodyBucket, liftX + 25, hudY - shakeY + 18, 0);
                flags &= ~0x10;
            } else {
                graphics.drawImage(liftyBucket, liftX + 25, hudY - shakeY + 18, 0);
            }
            // The trampoline is pieced together from one image: columns 0..36 are the left end,
            // columns from 74 give the bodyWidth-wide middle, and columns 37..73 are the right
            // end. Each piece is cut to the current sag frame's rows.
            int segmentX = liftX + 39;
            int segmentY = hudY - shakeY + liftOffsetY[animStep];
            if (scrollX < 0) {
                graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            graphics.clipRect(segmentX, segmentY, 37, liftHeights[animStep]);
            graphics.drawImage(trampoline, segmentX, segmentY - liftOffsetX[animStep], 0);
            segmentX += 37;
            if (scrollX < 0) {
                graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            graphics.clipRect(segmentX, segmentY, bodyWidth, liftHeights[animStep]);
            graphics.drawImage(trampoline, segmentX - 74, segmentY - liftOffsetX[animStep], 0);
            liftX += 33;
            int headY = hudY - shakeY + giggleFrame;
            if (scrollX < 0) {
                graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            graphics.drawImage(liftyHead, liftX, headY, 0);
            // Grin flags clear once drawn, so a grin only shows while update keeps setting them.
            if ((flags & 1) != 0) {
                graphics.drawImage(liftyGrin, liftX + 8, headY + 15, 0);
                flags &= ~1;
            }
            if ((flags & 4) != 0) {
                graphics.drawImage(liftyEyes, liftX + 7, headY + 6, 0);
            }
            if (hasHat) {
                graphics.drawImage(liftyHat, liftX + 2, headY - 3, 0);
            }
            int rightSegmentX = segmentX + bodyWidth;
            // The right figure uses the bottom row of the strip, and its head parts are offset
            // from the right side of its cell.
            int shiftyX = rightSegmentX + 37 + 39 - liftyBody.getWidth() / 3;
            if (scrollX < 0) {
                graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            graphics.clipRect(shiftyX, hudY - shakeY, liftyBody.getWidth() / 3, liftyBody.getHeight() / 2);
            graphics.drawImage(liftyBody, shiftyX - eyeFrame * (liftyBody.getWidth() / 3),
                    hudY - shakeY - liftyBody.getHeight() / 2, 0);
            // bucketX is kept for the right bucket's bonus popups; it stays -screenWidth while the
            // pair is not drawn.
            bucketX = shiftyX + liftyBody.getWidth() / 3 - 25 - shiftyBloodyBucket.getWidth();
            if ((flags & 0x20) != 0) {
                graphics.drawImage(shiftyBloodyBucket, bucketX, hudY - shakeY + 18, 0);
                flags &= ~0x20;
            } else {
                graphics.drawImage(shiftyBucket, shiftyX + liftyBody.getWidth() / 3 - 25 - shiftyBucket.getWidth(),
                        hudY - shakeY + 18, 0);
            }
            if (scrollX < 0) {
                graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            graphics.clipRect(rightSegmentX, segmentY, 37, liftHeights[animStep]);
            graphics.drawImage(trampoline, rightSegmentX - 37, segmentY - liftOffsetX[animStep], 0);
            int shiftyHeadX = shiftyX + (liftyBody.getWidth() / 3 - 33 - shiftyHead.getWidth());
            int shiftyHeadY = hudY - shakeY + blinkFrame;
            if (scrollX < 0) {
                graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            graphics.drawImage(shiftyHead, shiftyHeadX, shiftyHeadY, 0);
            if ((flags & 2) != 0) {
                graphics.drawImage(shiftyGrin, shiftyHeadX + shiftyHead.getWidth() - 8 - shiftyGrin.getWidth(),
                        shiftyHeadY + 15, 0);
                flags &= ~2;
            }
            if ((flags & 8) != 0) {
                graphics.drawImage(shiftyEyes, shiftyHeadX + shiftyHead.getWidth() - 7 - shiftyEyes.getWidth(),
                        shiftyHeadY + 6, 0);
            }
            if (!hasHat) {
                graphics.drawImage(shiftyHat, shiftyHeadX + shiftyHead.getWidth() - 2 - shiftyHat.getWidth(),
                        shiftyHeadY - 3, 0);
            }
        }
        for (int index = 0; index < sprites.size(); index++) {
            Sprite sprite = (Sprite) sprites.elementAt(index);
            if (sprite.state == 6) {
                sprite.draw(graphics, shakeY);
            }
        }
        // The hero is clipped to its frame and the strip shifted left by heroFrame frames. The
        // walking pose draws the legs strip and head separately, mirrored for left-facing
        // bouncers.
        int heroScreenX = heroX - scrollX;
        graphics.setClip(heroScreenX, heroY - shakeY, heroWidth, heroHeight);
        switch (mode) {
            case 0:
            case 4:
                graphics.drawImage(rotFrames[character][powerLevel], heroScreenX - heroWidth * heroFrame,
                        heroY - shakeY, 0);
                break;
            case 1:
                graphics.drawImage(hitFrames[character][powerLevel], heroScreenX - heroWidth * heroFrame,
                        heroY - shakeY, 0);
                break;
            case 2:
                graphics.drawImage(squashedFrames[character][powerLevel], heroScreenX, heroY - shakeY, 0);
                break;
            case 3:
                if (scrollX < 0) {
                    graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (facing[character] == 1) {
                    graphics.clipRect(heroScreenX + gunOffsetX[character], heroY - shakeY + gunOffsetY[character],
                            walkFrames[character][0].getWidth() / 3, walkFrames[character][0].getHeight());
                    graphics.drawImage(walkFrames[character][0], heroScreenX + gunOffsetX[character]
                            - walkFrames[character][0].getWidth() / 3 * heroFrame,
                            heroY - shakeY + gunOffsetY[character], 0);
                    if (scrollX < 0) {
                        graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
                    } else {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    graphics.drawImage(headFrames[character][0], heroScreenX, heroY - shakeY, 0);
                    break;
                }
                graphics.clipRect(heroScreenX + headFrames[character][1].getWidth() - gunOffsetX[character]
                        - walkFrames[character][1].getWidth() / 3, heroY - shakeY + gunOffsetY[character],
                        walkFrames[character][1].getWidth() / 3, walkFrames[character][1].getHeight());
                graphics.drawImage(walkFrames[character][1],
                        heroScreenX + headFrames[character][1].getWidth() - gunOffsetX[character]
                        - walkFrames[character][1].getWidth() / 3 - walkFrames[character][1].getWidth() / 3 * heroFrame,
                        heroY - shakeY + gunOffsetY[character], 0);
                if (scrollX < 0) {
                    graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                graphics.drawImage(headFrames[character][1], heroScreenX, heroY - shakeY, 0);
                break;
            default:
                break;
        }
        if (scrollX < 0) {
            graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // Popups rise half a digit height per frame. Fountains are centred on their point relative
        // to the hero.
        if (activeFlashes > 0) {
            for (int fx = 0; fx < 10; fx++) {
                if (bloodFx[fx].kind != -1) {
                    if (bloodFx[fx].kind == 2) {
                        drawNumber(graphics, bloodFx[fx].points, bloodFx[fx].x - scrollX,
                                bloodFx[fx].y - shakeY - bloodFx[fx].frame * digits.getHeight() / 2, 1);
                    } else {
                        graphics.drawImage(bloodFountains[bloodFx[fx].kind][bloodFx[fx].frame],
                                heroScreenX + bloodFx[fx].x
                                - bloodFountains[bloodFx[fx].kind][bloodFx[fx].frame].getWidth() / 2,
                                heroY - shakeY + bloodFx[fx].y
                                - bloodFountains[bloodFx[fx].kind][bloodFx[fx].frame].getHeight() / 2, 0);
                    }
                }
            }
        }
        // In its last frames a collected box shows as a cloud: timer 5..0 gives cloud frames 2, 2,
        // 1, 1, 0, 0. Before that it draws as itself.
        if (heroProp.state == 7) {
            if (heroProp.timer < 6) {
                graphics.drawImage(cloudImages[heroProp.timer / 2],
                        heroProp.x - scrollX + (heroProp.width - cloudImages[heroProp.timer / 2].getWidth()) / 2,
                        heroProp.y - shakeY + (heroProp.height - cloudImages[heroProp.timer / 2].getHeight()) / 2, 0);
            } else {
                heroProp.draw(graphics, shakeY);
                if (scrollX < 0) {
                    graphics.setClip(-scrollX, -shakeY, sceneImage.getWidth(), screenHeight);
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            }
        }
        // Sparkle frame countdown / 2 is drawn above the trampoline middle, raised by that many
        // sparkle heights.
        if (countdown >= 0) {
            graphics.drawImage(sparkles[countdown / 2],
                    menuX - scrollX + offsetX + (bodyWidth + 46 - sparkles[countdown / 2].getWidth()) / 2,
                    hudY - shakeY + targetY - sparkles[countdown / 2].getHeight()
                    - sparkles[0].getHeight() * (countdown / 2), 0);
        }
        if (cutsceneState == 2) {
            // The arm alternates every 3 frames; the blood image starts on the fourth frame and
            // changes every 6.
            if (animIndex / 3 >= 1) {
                graphics.drawImage(lumpyBlood[(animIndex / 3 - 1) / 2], pileX - scrollX + 47, pileY - shakeY + 65, 0);
            }
            graphics.drawImage(lumpyArms[animIndex / 3 % 2], pileX - scrollX + armOffsetX[animIndex / 3 % 2],
                    pileY - shakeY + armOffsetY[animIndex / 3 % 2], 0);
        }
        if (activeBlood > 0) {
            for (int drop = 0; drop < 50; drop++) {
                if (bloodDrops[drop].kind != -1) {
                    if (bloodDrops[drop].kind == 4) {
                        drawNumber(graphics, bloodDrops[drop].points, menuX - scrollX + 25 + bloodDrops[drop].x,
                                hudY - shakeY + 18 + bloodDrops[drop].y
                                - bloodDrops[drop].stage * digits.getHeight() / 2, 1);
                    } else if (bloodDrops[drop].kind == 5) {
                        drawNumber(graphics, bloodDrops[drop].points, bucketX + bloodDrops[drop].x,
                                hudY - shakeY + 18 + bloodDrops[drop].y
                                - bloodDrops[drop].stage * digits.getHeight() / 2, 1);
                    } else if (bloodDrops[drop].kind != 3) {
                        graphics.drawImage(bloodSplats[bloodDrops[drop].kind][bloodDrops[drop].variant],
                                bloodDrops[drop].x - scrollX, bloodDrops[drop].y - shakeY, 0);
                    }
                }
            }
        }
        // Restores the real camera, so the minimap and HUD do not shake.
        scrollX = savedScrollX;
        // minimap of the whole scene while the bouncer is in the air
        if (sceneImage.getWidth() > screenWidth && state == 1) {
            int mapX = 2;
            int mapY = screenHeight - 2 - 20;
            // The minimap scales both axes by 20 / screenHeight. Example: a 480-pixel scene on a
            // 240 x 320 screen gives a 30-pixel map with a 15-pixel view box.
            int mapWidth = sceneImage.getWidth() * 20 / screenHeight;
            switch (themeIndex) {
                case 0:
                    graphics.setColor(13540223);
                    break;
                case 1:
                    graphics.setColor(16100328);
                    break;
                default:
                    graphics.setColor(10407612);
                    break;
            }
            GraphicsUtil.fillRect(graphics, mapX + scrollX * mapWidth / sceneImage.getWidth(), mapY - 2,
                    screenWidth * mapWidth / sceneImage.getWidth(), 24);
            switch (themeIndex) {
                case 0:
                    graphics.setColor(11497834);
                    break;
                case 1:
                    graphics.setColor(11829163);
                    break;
                default:
                    graphics.setColor(5358487);
                    break;
            }
            GraphicsUtil.drawRect(graphics, mapX - 1, mapY - 1, mapWidth + 2, 22);
            // Marks the 15-pixel side margins, then the bounce zone, then the hero, each at least
            // 1 or 2 pixels so it stays visible.
            graphics.setColor(5974317);
            GraphicsUtil.fillRect(graphics, mapX, mapY, Math.max(1, 15 * mapWidth / sceneImage.getWidth()),
                    groundLine * 20 / screenHeight);
            GraphicsUtil.fillRect(graphics, mapX + mapWidth - Math.max(1, 15 * mapWidth / sceneImage.getWidth()), mapY,
                    Math.max(1, 15 * mapWidth / sceneImage.getWidth()), groundLine * 20 / screenHeight);
            graphics.setColor(8071492);
            GraphicsUtil.fillRect(graphics, mapX + (menuX + offsetX) * mapWidth / sceneImage.getWidth(),
                    mapY + (hudY + targetY) * 20 / screenHeight, (bodyWidth + 46) * mapWidth / sceneImage.getWidth(),
                    Math.max(2, (targetBottom - targetY) * 20 / screenHeight));
            graphics.setColor(14687838);
            GraphicsUtil.fillRect(graphics, mapX + heroX * mapWidth / sceneImage.getWidth(), mapY + heroY * 20 / screenHeight,
                    Math.max(2, heroWidth * mapWidth / sceneImage.getWidth()), Math.max(2, heroHeight * 20 / screenHeight));
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // From the left: a tombstone for each landed bouncer, then the icons of those still to
        // come.
        int iconX = 3;
        for (int slot = 0; slot < 3; slot++) {
            if (slot < round) {
                graphics.drawImage(tombstone, iconX, 3, 0);
                iconX += tombstone.getWidth();
            } else {
                graphics.drawImage(bouncerIcons[lineup[slot]], iconX, 3, 0);
                iconX += bouncerIcons[lineup[slot]].getWidth();
            }
        }
        int dollarX = screenWidth - 3 - dollarSign.getWidth();
        graphics.drawImage(dollarSign, dollarX, 3, 0);
        // The score is right-aligned so that it ends halfway across the dollar sign.
        drawNumber(graphics, score, dollarX - dollarSign.getWidth() / 2,
                3 + (dollarSign.getHeight() - digits.getHeight()) / 2, 0);
        // Over 15 frames, four black bands close in from the screen edges on the box the figure
        // carries. Example: at fade 15, only the box rectangle is left uncovered.
        if (state == 7) {
            int fade = endTimer;
            if (fade > 15) {
                fade = 15;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, (pileX - scrollX + 50) * fade / 15, screenHeight);
            graphics.fillRect(screenWidth - (screenWidth - (pileX - scrollX + 50 + boxBlood.getWidth())) * fade / 15, 0,
                    (screenWidth - (pileX - scrollX + 50 + boxBlood.getWidth())) * fade / 15, screenHeight);
            graphics.fillRect((pileX - scrollX + 50) * fade / 15, 0,
                    screenWidth - ((pileX - scrollX + 50) * fade / 15
                    + (screenWidth - (pileX - scrollX + 50 + boxBlood.getWidth())) * fade / 15),
                    (pileY + 58) * fade / 15);
            graphics.fillRect((pileX - scrollX + 50) * fade / 15,
                    screenHeight - (screenHeight - (pileY + 58 + boxBlood.getHeight())) * fade / 15,
                    screenWidth - ((pileX - scrollX + 50) * fade / 15
                    + (screenWidth - (pileX - scrollX + 50 + boxBlood.getWidth())) * fade / 15),
                    (screenHeight - (pileY + 58 + boxBlood.getHeight())) * fade / 15);
        }
        frameDrawn = true;
        return true;
    }

    /**
     * Draws a non-negative integer from the digits strip. align 0 right-aligns so the number ends
     * at x, align 1 centres it on (x, y), and other values start at x. Example: 305 counts 3
     * digits with divisor 1000 and draws glyphs 3, 0 and 5. It leaves the clip set to the full
     * screen.
     */
    public static void drawNumber(Graphics graphics, int value, int x, int y, int align) {
        int divisor = 1;
        int digitWidth = digits.getWidth() / 10;
        int length = 0;
        for (; value / divisor != 0; divisor *= 10) {
            length++;
        }
        // Zero still draws one digit.
        if (length < 1) {
            length = 1;
            divisor = 10;
        }
        if (align == 0) {
            x -= length * digitWidth;
        } else if (align == 1) {
            x -= length * digitWidth / 2;
            y -= digits.getHeight() / 2;
        }
        for (int place = divisor / 10; place >= 1; place /= 10) {
            graphics.setClip(x, y, digitWidth, digits.getHeight());
            graphics.drawImage(digits, x - digitWidth * (value / place % 10), y, 0);
            x += digitWidth;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawEmptyBar(Graphics graphics, int x, int y, int width, int height) {}

    /**
     * Prepares screen 51 (credits) or 52 (hazard list) and returns its id; other ids pass through
     * unchanged. For the list it sizes the rows once, loads the arrows when not every row fits,
     * and builds 14 row sprites, with question marks for types still locked.
     */
    public static int openScreen(int key, int screenId) {
        if (screenId == 51) {
            creditsRequested = true;
            return 51;
        }
        if (screenId == 52) {
            if (unlockedTier < 7) {
                questionImage = GraphicsUtil.loadImage("questionmark");
            }
            // Row height is the tallest hazard image, with the pool and stove adjusted as in
            // finishLevel. If 14 such rows fit, they share the screen evenly. Otherwise the arrows
            // take their height and the spare pixels are spread over the rows that fit. Example: a
            // 320-pixel screen, 40-pixel arrows and a tallest item of 50 give 5 rows of 56.
            if (menuRowHeight == 0) {
                for (int item = 0; item < 14; item++) {
                    int itemHeight;
                    if (item == 11) {
                        itemHeight = itemImages[item].getHeight() + 52 - 42;
                    } else if (item == 10) {
                        itemHeight = itemImages[item].getHeight() + flameImages[0].getHeight();
                    } else {
                        itemHeight = itemImages[item].getHeight();
                    }
                    if (menuRowHeight < itemHeight) {
                        menuRowHeight = itemHeight;
                    }
                }
                if (screenHeight > menuRowHeight * 14) {
                    menuRowHeight = screenHeight / 14;
                    menuRows = 14;
                } else {
                    arrowsImage = GraphicsUtil.loadImage("arrows");
                    menuRowHeight += (screenHeight - arrowsImage.getHeight()) % menuRowHeight
                            / ((screenHeight - arrowsImage.getHeight()) / menuRowHeight);
                    menuRows = (screenHeight - arrowsImage.getHeight()) / menuRowHeight;
                    arrowFrame = 0;
                }
            } else if (menuRows < 14) {
                arrowsImage = GraphicsUtil.loadImage("arrows");
            }
            menuItems = new Sprite[14];
            for (int item = 0; item < 14; item++) {
                menuItems[item] = new Sprite(item);
                // State 4 lets animateHazard run the unlocked animated types. Items 0 .. 6 +
                // unlockedTier are unlocked.
                menuItems[item].state = 4;
                if (item <= 7 + unlockedTier - 1) {
                    menuItems[item].type = item;
                    menuItems[item].frame = 0;
                    if (item < 7) {
                        menuItems[item].width = itemImages[item].getWidth();
                    } else {
                        menuItems[item].width = itemImages[item].getWidth() / itemFrameCounts[item - 7];
                    }
                    if (item == 11) {
                        menuItems[item].height = itemImages[item].getHeight() + 52 - 42;
                    } else if (item == 10) {
                        menuItems[item].height = itemImages[item].getHeight() + flameImages[0].getHeight();
                    } else {
                        menuItems[item].height = itemImages[item].getHeight();
                    }
                    if (item == 13) {
                        menuItems[item].timer = 25 + Math.abs(random.nextInt()) % 25;
                    } else if (item == 12) {
                        menuItems[item].timer = 22;
                    } else if (item == 7 || item >= 14) {
                        menuItems[item].timer = 25;
                    }
                } else {
                    menuItems[item].type = 18;
                    menuItems[item].width = questionImage.getWidth();
                    menuItems[item].height = questionImage.getHeight();
                }
                // Each item is centred in its row. y is relative to the row, whose top paintScreen
                // passes as a negative offset.
                menuItems[item].x = (screenWidth - menuItems[item].width) / 2;
                menuItems[item].y = (menuRowHeight - menuItems[item].height) / 2;
            }
            menuCursor = 0;
            return 52;
        }
        return screenId;
    }

    /**
     * Requests a collection and waits 50 ms; an interrupted sleep is ignored.
     */
    private static void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception ignored) {}
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Fills the high-score table with the ten default names and scores, then saves it.
     */
    public static void initHighScores(int option) {
        highScores = GameCanvas.scores;
        for (int index = 0; index < playerNames.length; index++) {
            highScores.add(playerNames[index], 20000 * (index + 1));
        }
        highScores.save(true);
    }

    /**
     * Handles keys on the credits (51) and hazard-list (52) screens. It returns 1 to close the
     * screen and -1 to stay. On the list, menuCursor is the top row's item and stays within 0..14
     * - menuRows; left and right move a page.
     */
    public static int screenKeyPressed(int keyCode, int screenId) {
        if (screenId == 51) {
            if (KeyState.isUp(keyCode)) {
                menu.scroll(-1);
            } else if (KeyState.isDown(keyCode)) {
                menu.scroll(1);
            } else if (KeyState.isLeft(keyCode)) {
                menu.pageUp();
            } else if (KeyState.isRight(keyCode)) {
                menu.pageDown();
            } else if (KeyState.isFire(keyCode) || KeyState.isSoftRight(keyCode)) {
                return 1;
            }
            needsRepaint = true;
        } else if (screenId == 52) {
            if (KeyState.isUp(keyCode)) {
                if (menuCursor > 0) {
                    menuCursor--;
                }
            } else if (KeyState.isDown(keyCode)) {
                if (14 - menuCursor > menuRows) {
                    menuCursor++;
                }
            } else if (KeyState.isLeft(keyCode)) {
                if (menuCursor > 0) {
                    menuCursor -= menuRows;
                    if (menuCursor < 0) {
                        menuCursor = 0;
                    }
                }
            } else if (KeyState.isRight(keyCode)) {
                if (14 - menuCursor > menuRows) {
                    menuCursor += menuRows;
                    if (menuCursor > 14 - menuRows) {
                        menuCursor = 14 - menuRows;
                    }
                }
            } else if (KeyState.isFire(keyCode) || KeyState.isSoftRight(keyCode)) {
                // Closing the list releases its sprites and images before collecting.
                for (int item = 0; item < 14; item++) {
                    menuItems[item] = null;
                }
                menuItems = null;
                questionImage = null;
                arrowsImage = null;
                collectGarbage();
                return 1;
            }
        }
        return -1;
    }

    /**
     * Credits are laid out once after openScreen and then painted while needsRepaint is set. The
     * list paints rows in two alternating colours tied to each item's index, so colours travel
     * with the items as it scrolls. When not all rows fit, it adds top and bottom bars with arrows
     * showing there is more above or below.
     */
    public static boolean paintScreen(Graphics graphics, int screenId) {
        if (screenId == 51) {
            if (creditsRequested) {
                menu.clear();
                menu.parseMarkup(strings.getText("credits"));
                menu.layout(0, 0, screenWidth - 7, screenHeight, 0);
                creditsRequested = false;
                needsRepaint = true;
            }
            if (needsRepaint) {
                GraphicsUtil.setColor(graphics, 14643230);
                GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                GraphicsUtil.setColor(graphics, 16777215);
                menu.paint(graphics, true, true);
            }
        } else if (screenId == 52) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int top;
            if (menuRows == 14) {
                top = 0;
            } else {
                top = arrowsImage.getHeight() / 2;
                if (menuCursor % 2 == 1) {
                    GraphicsUtil.setColor(graphics, 16761938);
                } else {
                    GraphicsUtil.setColor(graphics, 16753746);
                }
                GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, top);
                if (menuCursor > 0) {
                    graphics.setClip((screenWidth - arrowsImage.getWidth() / 2) / 2, 0, arrowsImage.getWidth() / 2,
                            arrowsImage.getHeight() / 2);
                    graphics.drawImage(arrowsImage, (screenWidth - arrowsImage.getWidth() / 2) / 2
                            - arrowsImage.getWidth() / 2 * (arrowFrame / 3), 0, 0);
                }
                if ((menuCursor + menuRows - 1) % 2 == 1) {
                    GraphicsUtil.setColor(graphics, 16761938);
                } else {
                    GraphicsUtil.setColor(graphics, 16753746);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.fillRect(graphics, 0, top + menuRowHeight * menuRows, screenWidth, top);
                if (14 - menuCursor > menuRows) {
                    graphics.setClip((screenWidth - arrowsImage.getWidth() / 2) / 2, top + menuRowHeight * menuRows,
                            arrowsImage.getWidth() / 2, arrowsImage.getHeight() / 2);
                    graphics.drawImage(arrowsImage, (screenWidth - arrowsImage.getWidth() / 2) / 2
                            - arrowsImage.getWidth() / 2 * (arrowFrame / 3),
                            top + menuRowHeight * menuRows - arrowsImage.getHeight() / 2, 0);
                }
                // The arrow animation switches frame every 3 paints.
                arrowFrame++;
                if (arrowFrame == 6) {
                    arrowFrame = 0;
                }
            }
            // Only unlocked types 7 and up have idle animations to step.
            for (int item = 7; item < 7 + unlockedTier; item++) {
                animateHazard(menuItems[item]);
            }
            // scrollX is zeroed while the rows are drawn and restored afterwards.
            int savedScrollX = scrollX;
            scrollX = 0;
            for (int row = 0; row < menuRows; row++) {
                if ((menuCursor + row) % 2 == 0) {
                    GraphicsUtil.setColor(graphics, 16761938);
                } else {
                    GraphicsUtil.setColor(graphics, 16753746);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.fillRect(graphics, 0, top + row * menuRowHeight, screenWidth, menuRowHeight);
                // The negated row top is passed where level drawing passes shakeY.
                menuItems[menuCursor + row].draw(graphics, -(top + row * menuRowHeight));
            }
            scrollX = savedScrollX;
        }
        return false;
    }

    /**
     * Steps the idle animation of a showcased hazard on the unlock screen or the hazard list. It
     * does nothing unless the hazard is active (state 4) or is a box.
     */
    private static void animateHazard(Sprite hazard) {
        if (hazard.type != 12 && hazard.state != 4) {
            return;
        }
        switch (hazard.type) {
            // Traps stay open for 25 calls and shut (frame 1) for 4.
            case 7:
            case 14:
            case 15:
            case 16:
                hazard.timer--;
                if (hazard.timer == 0) {
                    if (hazard.frame == 0) {
                        hazard.timer = 4;
                        hazard.frame = 1;
                        break;
                    }
                    hazard.timer = 25;
                    hazard.frame = 0;
                }
                break;
            case 8:
            case 9:
                hazard.frame++;
                if (hazard.frame == itemFrameCounts[hazard.type - 7]) {
                    hazard.frame = 0;
                }
                break;
            case 10:
                hazard.frame++;
                if (hazard.frame == 2) {
                    hazard.frame = 0;
                }
                break;
            case 11:
                hazard.frame++;
                if (hazard.frame == 8) {
                    hazard.frame = 0;
                }
                break;
            // Box, in any state but 2: timer counts down. At 0, state 1 moves to state 2 with
            // timer 22; otherwise the frame steps each call and wraps after frame 5, setting state
            // 1 with a 6-call pause.
            case 12:
                if (hazard.state != 2) {
                    if (hazard.timer == 0) {
                        if (hazard.state == 1) {
                            hazard.state = 2;
                            hazard.timer = 22;
                            break;
                        }
                        hazard.frame++;
                        if (hazard.frame == 6) {
                            hazard.frame = 0;
                            hazard.state = 1;
                            hazard.timer = 6;
                        }
                        break;
                    }
                    hazard.timer--;
                }
                break;
            case 13:
                hazard.timer--;
                if (hazard.timer == 0) {
                    hazard.frame++;
                    if (hazard.frame == 2) {
                        hazard.frame = 0;
                    }
                    hazard.timer = 25 + Math.abs(random.nextInt()) % 25;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Menu titles for the credits and hazard-list screens; any other id gets "G".
     */
    public static String getLabel(int screenId, int option) {
        if (screenId == 51) {
            return strings.getText("mcr");
        }
        if (screenId == 52) {
            return strings.getText("hazards");
        }
        return "G";
    }

    /**
     * Animates and draws the title screen and returns the y at which the caller's text fits
     * centred in the footer strip. Three actors move independently inside the logo rectangle,
     * below y 232 of it: a pair member walking to and from two doors, the cutscene figure, and a
     * walking or flying bouncer. They are sorted by their feet and drawn over the doors.
     */
    public static int paintTitle(Graphics graphics, boolean full, int option) {
        int originX = (screenWidth - GameCanvas.mlogo.getWidth()) / 2;
        int originY = (screenHeight - GameCanvas.mlogo.getHeight()) / 2;
        // The first call loads the title image and starts it just above its resting place.
        if (titleImage == null) {
            titleImage = GraphicsUtil.loadImage("m_title");
            titleVelocity = -1;
            titleY = originY - titleImage.getHeight();
        }
        // The title falls with speeds 1, 3, 5 and so on (starting from -1 and adding 2 each frame)
        // and stops at originY.
        if (titleY < originY) {
            titleVelocity += 2;
            titleY += titleVelocity;
            if (titleY > originY) {
                titleY = originY;
            }
        }
        // After the wait, the figure picks door 1 (state 3, walking arms) or door 0 (state 4,
        // bucket) and starts from a random point on the border.
        if (titleState == 0) {
            titleIdle--;
            if (titleIdle <= 0) {
                if (Math.abs(random.nextInt()) % 2 == 0) {
                    titleState = 3;
                    titleTargetX = originX + 180 + 3 * door1.getWidth() / 4;
                    titleTargetY = originY + 166 + door1.getHeight() - liftyBody.getHeight() / 2;
                    titleBlink = 0;
                } else {
                    titleState = 4;
                    titleTargetX = originX + 69 + 3 * door0.getWidth() / 4;
                    titleTargetY = originY + 170 + door0.getHeight() - liftyBody.getHeight() / 2;
                }
                if (Math.abs(random.nextInt()) % 2 == 0) {
                    titleHasHat = true;
                } else {
                    titleHasHat = false;
                }
                // edge is a point on one path along the left side, bottom and right side of the
                // lower band: first the left side's length, then the bottom's width, then the
                // right side. Example: a value below the left side's length puts the figure that
                // many pixels down the left side.
                int edge = Math.abs(random.nextInt()) % (2 * (GameCanvas.mlogo.getHeight() - 232
                        + liftyBody.getHeight() / 2) + GameCanvas.mlogo.getWidth() + liftyBody.getWidth() / 3);
                if (edge < GameCanvas.mlogo.getHeight() - 232 + liftyBody.getHeight() / 2) {
                    titleGuyX = originX - liftyBody.getWidth() / 3;
                    titleGuyY = originY + 232 - liftyBody.getHeight() / 2 + edge;
                } else if (edge < GameCanvas.mlogo.getHeight() - 232 + liftyBody.getHeight() / 2
                        + GameCanvas.mlogo.getWidth() + liftyBody.getWidth() / 3) {
                    titleGuyX = edge - (GameCanvas.mlogo.getHeight() - 232 + liftyBody.getHeight() / 2)
                            - liftyBody.getWidth() / 3;
                    titleGuyY = originY + GameCanvas.mlogo.getHeight();
                } else {
                    titleGuyX = originX + GameCanvas.mlogo.getWidth();
                    titleGuyY = originY + GameCanvas.mlogo.getHeight() - (edge - (GameCanvas.mlogo.getHeight() - 232
                            + liftyBody.getHeight() / 2 + GameCanvas.mlogo.getWidth() + liftyBody.getWidth() / 3));
                }
                // Facing follows the direction of travel. When facing right, the target moves left
                // by one cell so the figure's right edge arrives at the door.
                if (titleGuyX < titleTargetX) {
                    titleFacingRight = true;
                    titleTargetX -= liftyBody.getWidth() / 3;
                    if (titleGuyX > titleTargetX) {
                        titleGuyX = titleTargetX;
                    }
                } else {
                    titleFacingRight = false;
                }
                titleArmFrame = 0;
            }
        } else if (titleState >= 3) {
            // The figure moves about 15 pixels a frame: steps = isqrt(d² / 225) ≈ d / 15, and each
            // frame covers 1/steps of what remains.
            int dx = titleTargetX - titleGuyX;
            int dy = titleTargetY - titleGuyY;
            if (isqrt(dx * dx + dy * dy) > 15) {
                int steps = Math.max(1, isqrt((dx * dx + dy * dy) / 225));
                titleGuyX += dx / steps;
                titleGuyY += dy / steps;
                if (titleFacingRight) {
                    if (titleArmFrame == 2) {
                        titleArmFrame = 0;
                    } else {
                        titleArmFrame++;
                    }
                } else if (titleArmFrame == 0) {
                    titleArmFrame = 2;
                } else {
                    titleArmFrame--;
                }
            } else if (titleState <= 4) {
                titleState -= 2;
                titleIdle = 5 + Math.abs(random.nextInt()) % 8;
            } else {
                titleState = 0;
                titleIdle = 3 + Math.abs(random.nextInt()) % 8;
            }
        } else {
            titleIdle--;
            if (titleIdle <= 0) {
                titleGuyX = titleTargetX;
                titleGuyY = titleTargetY;
                if (titleFacingRight) {
                    titleGuyX += liftyBody.getWidth() / 3;
                }
                int edge;
                // Leaving door 1, the figure carries a random unlocked hazard (never type 13) and
                // heads only for the left side or the bottom. Leaving door 0, it carries the money
                // bag and may head for any side.
                if (titleState == 1) {
                    do {
                        weaponIndex = Math.abs(random.nextInt()) % (7 + unlockedTier);
                    } while (weaponIndex == 13);
                    edge = Math.abs(random.nextInt()) % (GameCanvas.mlogo.getHeight() - 232 + liftyBody.getHeight() / 2
                            + GameCanvas.mlogo.getWidth() + liftyBody.getWidth() / 3);
                } else {
                    edge = Math.abs(random.nextInt()) % (2 * (GameCanvas.mlogo.getHeight() - 232
                            + liftyBody.getHeight() / 2) + GameCanvas.mlogo.getWidth() + liftyBody.getWidth() / 3);
                }
                // States 1 and 2 become 5 and 6, walking away from door 1 or door 0.
                titleState += 4;
                if (edge < GameCanvas.mlogo.getHeight() - 232 + liftyBody.getHeight() / 2) {
                    titleTargetX = originX - liftyBody.getWidth() / 3;
                    titleTargetY = originY + 232 - liftyBody.getHeight() / 2 + edge;
                } else if (edge < GameCanvas.mlogo.getHeight() - 232 + liftyBody.getHeight() / 2
                        + GameCanvas.mlogo.getWidth() + liftyBody.getWidth() / 3) {
                    titleTargetX = edge - (GameCanvas.mlogo.getHeight() - 232 + liftyBody.getHeight() / 2)
                            - liftyBody.getWidth() / 3;
                    titleTargetY = originY + GameCanvas.mlogo.getHeight();
                } else {
                    titleTargetX = originX + GameCanvas.mlogo.getWidth();
                    titleTargetY = originY + GameCanvas.mlogo.getHeight() - (edge - (GameCanvas.mlogo.getHeight()
                            - 232 + liftyBody.getHeight() / 2 + GameCanvas.mlogo.getWidth() + liftyBody.getWidth() / 3));
                }
                if (titleTargetX < titleGuyX) {
                    titleFacingRight = false;
                } else {
                    titleFacingRight = true;
                    titleGuyX -= liftyBody.getWidth() / 3;
                }
            }
        }
        // The cutscene figure enters from the left every 70..129 frames at a random y in the band.
        // It walks about 10 pixels a frame to a spot in the middle half, sweeps for 18 frames,
        // then leaves past the right edge.
        if (rollState == 0) {
            rollDelay--;
            if (rollDelay <= 0) {
                rollX = originX - lumpyWalks.getWidth();
                rollY = originY + 232 - lumpySweeps.getHeight()
                        + Math.abs(random.nextInt()) % (GameCanvas.mlogo.getHeight() - 232);
                rollTargetX = originX + GameCanvas.mlogo.getWidth() / 4
                        + Math.abs(random.nextInt()) % (GameCanvas.mlogo.getWidth() / 2 - lumpyWalks.getWidth());
                rollTargetY = originY + 232 - lumpySweeps.getHeight()
                        + Math.abs(random.nextInt()) % (GameCanvas.mlogo.getHeight() - 232);
                rollFrame = 0;
                rollState = 2;
            }
        } else if (rollState >= 2) {
            int dx = rollTargetX - rollX;
            int dy = rollTargetY - rollY;
            if (isqrt(dx * dx + dy * dy) > 10) {
                int steps = Math.max(1, isqrt((dx * dx + dy * dy) / 100));
                rollX += dx / steps;
                rollY += dy / steps;
                rollFrame++;
                if (rollFrame >= 5) {
                    rollFrame = 0;
                }
            } else if (rollState == 2) {
                rollState = 1;
                rollFrame = 0;
            } else {
                rollState = 0;
                rollDelay = 70 + Math.abs(random.nextInt()) % 60;
            }
        } else {
            rollFrame++;
            if (rollFrame / 3 == 6) {
                rollFrame = 0;
                rollState = 3;
                rollTargetX = originX + GameCanvas.mlogo.getWidth();
                rollTargetY = originY + 232 - lumpySweeps.getHeight()
                        + Math.abs(random.nextInt()) % (GameCanvas.mlogo.getHeight() - 232);
            }
        }
        // A bouncer appears every 15..44 frames, always different from the last one. Two times in
        // five it walks across at about 12 pixels a frame; otherwise it flies across in an arc.
        if (enemyState == 0) {
            enemyDelay--;
            if (enemyDelay <= 0) {
                int pick;
                do {
                    pick = Math.abs(random.nextInt()) % 3;
                } while (pick == lastEnemy);
                lastEnemy = pick;
                if (Math.abs(random.nextInt()) % 5 < 2) {
                    int walkerWidth = Math.max(headFrames[lastEnemy][0].getWidth(),
                            gunOffsetX[lastEnemy] + walkFrames[lastEnemy][0].getWidth() / 3);
                    int walkerHeight = gunOffsetY[lastEnemy] + walkFrames[lastEnemy][0].getHeight();
                    if (Math.abs(random.nextInt()) % 2 == 0) {
                        enemyDir = 1;
                        enemyX = originX - walkerWidth;
                        enemyTargetX = originX + GameCanvas.mlogo.getWidth();
                    } else {
                        enemyDir = -1;
                        enemyX = originX + GameCanvas.mlogo.getWidth();
                        enemyTargetX = originX - walkerWidth;
                    }
                    enemyY = originY + 232 - walkerHeight
                            + Math.abs(random.nextInt()) % (GameCanvas.mlogo.getHeight() - 232);
                    enemyTargetY = originY + 232 - walkerHeight
                            + Math.abs(random.nextInt()) % (GameCanvas.mlogo.getHeight() - 232);
                    enemyFrame = 0;
                    enemyState = 1;
                } else {
                    // The flyer starts just outside the logo with its bottom between y 154 and
                    // 230, using a random size and gradient index 30..40. Its power is solved with
                    // the level's walk-in formula, so that after span pixels the arc is at the
                    // height of the logo's top edge, or of the screen top.
                    enemyPose = Math.abs(random.nextInt()) % 4;
                    int frameWidth = rotFrames[lastEnemy][enemyPose].getWidth() / 4;
                    int frameHeight = rotFrames[lastEnemy][enemyPose].getHeight();
                    if (Math.abs(random.nextInt()) % 2 == 0) {
                        enemyStep = 1;
                        enemyX = originX - frameWidth;
                    } else {
                        enemyStep = -1;
                        enemyX = originX + GameCanvas.mlogo.getWidth();
                    }
                    enemyY = originY + 154 - frameHeight + Math.abs(random.nextInt()) % 77;
                    enemySpeed = 30 + Math.abs(random.nextInt()) % 11;
                    int span = GameCanvas.mlogo.getWidth()
                            + Math.abs(random.nextInt()) % (GameCanvas.mlogo.getWidth() / 8);
                    int floor = screenHeight - Math.max(0, originY);
                    enemyBaseY = screenHeight - enemyY;
                    enemyPower = isqrt(-span * span * 3 / 2 / ((floor - enemyBaseY
                            - span * gradientY[enemySpeed] / gradientX[enemySpeed]) * 2 * gradientX[enemySpeed]
                            * gradientX[enemySpeed] / 1024));
                    enemyTicks = 0;
                    enemyState = 2;
                }
            }
        } else if (enemyState == 1) {
            int dx = enemyTargetX - enemyX;
            int dy = enemyTargetY - enemyY;
            if (isqrt(dx * dx + dy * dy) > 12) {
                int steps = Math.max(1, isqrt((dx * dx + dy * dy) / 144));
                enemyX += dx / steps;
                enemyY += dy / steps;
                enemyFrame++;
                if (enemyFrame >= 3) {
                    enemyFrame = 0;
                }
            } else {
                enemyState = 0;
                enemyDelay = 15 + Math.abs(random.nextInt()) % 30;
            }
        } else {
            // Flight uses the level's arc formula. The flyer leaves once it has fully crossed the
            // logo, its spin frame running with its direction.
            enemyTicks++;
            enemyX += enemyStep * enemyPower * gradientX[enemySpeed] / 32;
            int travelled = enemyTicks * enemyPower * gradientX[enemySpeed] / 32;
            enemyY = screenHeight - (-travelled * travelled * 3 / 2 / (2 * enemyPower * enemyPower
                    * gradientX[enemySpeed] * gradientX[enemySpeed] / 1024)
                    + travelled * gradientY[enemySpeed] / gradientX[enemySpeed] + enemyBaseY);
            if (enemyStep == 1 && enemyX > originX + GameCanvas.mlogo.getWidth()
                    || enemyStep == -1 && enemyX + rotFrames[lastEnemy][enemyPose].getWidth() / 4 < originX) {
                enemyState = 0;
                enemyDelay = 15 + Math.abs(random.nextInt()) % 30;
            } else if (enemyStep == 1) {
                enemyFrame++;
                if (enemyFrame == 4) {
                    enemyFrame = 0;
                }
            } else {
                enemyFrame--;
                if (enemyFrame < 0) {
                    enemyFrame = 3;
                }
            }
        }
        // sort the walking characters by their feet so nearer ones are drawn last
        int layers = 0;
        // Sorting is by insertion on feet y: the pair member goes in first, and the cutscene
        // figure goes ahead of it if its feet are higher. The bouncer goes in before the first
        // entry whose feet are lower; a flyer uses 0 and so draws behind the others.
        if (titleState >= 3) {
            drawY[0] = titleGuyY + liftyBody.getHeight();
            drawOrder[layers] = 0;
            layers++;
        }
        if (rollState > 0) {
            drawY[1] = rollY + lumpySweeps.getHeight();
            if (layers > 0 && drawY[1] < drawY[0]) {
                drawOrder[0] = 1;
                drawOrder[1] = 0;
            } else {
                drawOrder[layers] = 1;
            }
            layers++;
        }
        if (enemyState > 0) {
            int enemyBottom;
            if (enemyState == 1) {
                enemyBottom = enemyY + gunOffsetY[lastEnemy] + walkFrames[lastEnemy][0].getHeight();
            } else {
                enemyBottom = 0;
            }
            int pos = 0;
            while (pos < layers) {
                if (enemyBottom >= drawY[drawOrder[pos]]) {
                    pos++;
                    continue;
                }
                for (int shift = layers; shift > pos; shift--) {
                    drawOrder[shift] = drawOrder[shift - 1];
                }
                break;
            }
            drawOrder[pos] = 2;
            layers++;
        }
        // An open door is drawn only while the figure is inside it (states 1 and 2), behind all
        // actors.
        graphics.setClip(originX, originY, GameCanvas.mlogo.getWidth(), GameCanvas.mlogo.getHeight());
        if (titleState == 1) {
            graphics.drawImage(door1, originX + 180, originY + 166, 0);
        } else if (titleState == 2) {
            graphics.drawImage(door0, originX + 69, originY + 170, 0);
        }
        for (int layer = 0; layer < layers; layer++) {
            graphics.setClip(originX, originY, GameCanvas.mlogo.getWidth(), GameCanvas.mlogo.getHeight());
            switch (drawOrder[layer]) {
                case 0:
                    {
                        // Facing right draws the top-row figure with liftyHead, facing left the
                        // bottom-row figure with shiftyHead. The load depends on titleState:
                        // walking arms (3), bucket (4), a hazard (5) or the money bag (6), held at
                        // the head.
                        if (titleFacingRight) {
                            graphics.clipRect(titleGuyX, titleGuyY, liftyBody.getWidth() / 3, liftyBody.getHeight() / 2);
                            graphics.drawImage(liftyBody, titleGuyX - titleArmFrame * (liftyBody.getWidth() / 3),
                                    titleGuyY, 0);
                            int headX = titleGuyX + 33;
                            int headY = titleGuyY + titleBlink;
                            graphics.setClip(originX, originY, GameCanvas.mlogo.getWidth(),
                                    GameCanvas.mlogo.getHeight());
                            graphics.drawImage(liftyHead, headX, headY, 0);
                            if (titleState <= 4) {
                                graphics.drawImage(liftyEyes, headX + 7, headY + 6, 0);
                            }
                            if (titleHasHat) {
                                graphics.drawImage(liftyHat, headX + 2, headY - 3, 0);
                            }
                            // Leaving a door, the figure grins and its head bobs every frame.
                            if (titleState >= 5) {
                                graphics.drawImage(liftyGrin, headX + 8, headY + 15, 0);
                                titleBlink ^= 1;
                            }
                            graphics.setClip(originX, originY, GameCanvas.mlogo.getWidth(),
                                    GameCanvas.mlogo.getHeight());
                            if (titleState == 3) {
                                graphics.clipRect(titleGuyX + 35, titleGuyY + 22, menuWalkingArms.getWidth() / 3,
                                        menuWalkingArms.getHeight() / 2);
                                graphics.drawImage(menuWalkingArms,
                                        titleGuyX + 35 - titleArmFrame * (menuWalkingArms.getWidth() / 3),
                                        titleGuyY + 22, 0);
                                break;
                            }
                            if (titleState == 4) {
                                graphics.drawImage(mBucket, headX + (liftyHead.getWidth() - mBucket.getWidth()) / 2,
                                        headY + 5 - mBucket.getHeight(), 0);
                            } else if (titleState == 6) {
                                graphics.drawImage(dollarBag, headX + (liftyHead.getWidth() - dollarBag.getWidth()) / 2,
                                        headY + 5 - dollarBag.getHeight(), 0);
                            } else if (weaponIndex < 7) {
                                graphics.drawImage(itemImages[weaponIndex],
                                        headX + (liftyHead.getWidth() - itemImages[weaponIndex].getWidth()) / 2,
                                        headY + 5 - itemImages[weaponIndex].getHeight(), 0);
                            } else {
                                if (weaponIndex == 12) {
                                    graphics.clipRect(headX + (liftyHead.getWidth() - itemImages[weaponIndex].getWidth()
                                            / itemFrameCounts[weaponIndex - 7]) / 2,
                                            headY + 5 - 3 * itemImages[weaponIndex].getHeight() / 4,
                                            itemImages[weaponIndex].getWidth() / itemFrameCounts[weaponIndex - 7],
                                            itemImages[weaponIndex].getHeight());
                                    graphics.drawImage(itemImages[weaponIndex],
                                            headX + (liftyHead.getWidth() - itemImages[weaponIndex].getWidth()
                                            / itemFrameCounts[weaponIndex - 7]) / 2,
                                            headY + 5 - 3 * itemImages[weaponIndex].getHeight() / 4, 0);
                                } else {
                                    graphics.clipRect(headX + (liftyHead.getWidth() - itemImages[weaponIndex].getWidth()
                                            / itemFrameCounts[weaponIndex - 7]) / 2,
                                            headY + 5 - itemImages[weaponIndex].getHeight(),
                                            itemImages[weaponIndex].getWidth() / itemFrameCounts[weaponIndex - 7],
                                            itemImages[weaponIndex].getHeight());
                                    graphics.drawImage(itemImages[weaponIndex],
                                            headX + (liftyHead.getWidth() - itemImages[weaponIndex].getWidth()
                                            / itemFrameCounts[weaponIndex - 7]) / 2,
                                            headY + 5 - itemImages[weaponIndex].getHeight(), 0);
                                }
                                graphics.setClip(originX, originY, GameCanvas.mlogo.getWidth(),
                                        GameCanvas.mlogo.getHeight());
                            }
                            graphics.clipRect(titleGuyX + 37, titleGuyY - 1, menuArmRight.getWidth(),
                                    menuArmRight.getHeight());
                            graphics.drawImage(menuArmRight, titleGuyX + 37, titleGuyY - 1, 0);
                            break;
                        }
                        graphics.clipRect(titleGuyX, titleGuyY, liftyBody.getWidth() / 3, liftyBody.getHeight() / 2);
                        graphics.drawImage(liftyBody, titleGuyX - titleArmFrame * (liftyBody.getWidth() / 3),
                                titleGuyY - liftyBody.getHeight() / 2, 0);
                        int headX = titleGuyX + liftyBody.getWidth() / 3 - 33 - shiftyHead.getWidth();
                        int headY = titleGuyY + titleBlink;
                        graphics.setClip(originX, originY, GameCanvas.mlogo.getWidth(), GameCanvas.mlogo.getHeight());
                        graphics.drawImage(shiftyHead, headX, headY, 0);
                        if (titleState <= 4) {
                            graphics.drawImage(shiftyEyes, headX + shiftyHead.getWidth() - 7 - shiftyEyes.getWidth(),
                                    headY + 6, 0);
                        }
                        if (titleHasHat) {
                            graphics.drawImage(shiftyHat, headX + shiftyHead.getWidth() - 2 - shiftyHat.getWidth(),
                                    headY - 3, 0);
                        }
                        if (titleState >= 5) {
                            graphics.drawImage(shiftyGrin, headX + shiftyHead.getWidth() - 8 - shiftyGrin.getWidth(),
                                    headY + 15, 0);
                            titleBlink ^= 1;
                        }
                        graphics.setClip(originX, originY, GameCanvas.mlogo.getWidth(), GameCanvas.mlogo.getHeight());
                        if (titleState == 3) {
                            int armX = titleGuyX + liftyBody.getWidth() / 3 - 35 - menuWalkingArms.getWidth() / 3;
                            int armY = titleGuyY + 22;
                            graphics.clipRect(armX, armY, menuWalkingArms.getWidth() / 3, menuWalkingArms.getHeight() / 2);
                            graphics.drawImage(menuWalkingArms, armX - titleArmFrame * (menuWalkingArms.getWidth() / 3),
                                    armY - menuWalkingArms.getHeight() / 2, 0);
                            break;
                        }
                        if (titleState == 4) {
                            graphics.drawImage(mBucket, headX + (liftyHead.getWidth() - mBucket.getWidth()) / 2,
                                    headY + 5 - mBucket.getHeight(), 0);
                        } else if (titleState == 6) {
                            graphics.drawImage(dollarBag, headX + (liftyHead.getWidth() - dollarBag.getWidth()) / 2,
                                    headY + 5 - dollarBag.getHeight(), 0);
                        } else if (weaponIndex < 7) {
                            graphics.drawImage(itemImages[weaponIndex],
                                    headX + (liftyHead.getWidth() - itemImages[weaponIndex].getWidth()) / 2,
                                    headY + 5 - itemImages[weaponIndex].getHeight(), 0);
                        } else {
                            if (weaponIndex == 12) {
                                graphics.clipRect(headX + (liftyHead.getWidth() - itemImages[weaponIndex].getWidth()
                                        / itemFrameCounts[weaponIndex - 7]) / 2,
                                        headY + 5 - 3 * itemImages[weaponIndex].getHeight() / 4,
                                        itemImages[weaponIndex].getWidth() / itemFrameCounts[weaponIndex - 7],
                                        itemImages[weaponIndex].getHeight());
                                graphics.drawImage(itemImages[weaponIndex],
                                        headX + (liftyHead.getWidth() - itemImages[weaponIndex].getWidth()
                                        / itemFrameCounts[weaponIndex - 7]) / 2,
                                        headY + 5 - 3 * itemImages[weaponIndex].getHeight() / 4, 0);
                            } else {
                                graphics.clipRect(headX + (liftyHead.getWidth() - itemImages[weaponIndex].getWidth()
                                        / itemFrameCounts[weaponIndex - 7]) / 2,
                                        headY + 5 - itemImages[weaponIndex].getHeight(),
                                        itemImages[weaponIndex].getWidth() / itemFrameCounts[weaponIndex - 7],
                                        itemImages[weaponIndex].getHeight());
                                graphics.drawImage(itemImages[weaponIndex],
                                        headX + (liftyHead.getWidth() - itemImages[weaponIndex].getWidth()
                                        / itemFrameCounts[weaponIndex - 7]) / 2,
                                        headY + 5 - itemImages[weaponIndex].getHeight(), 0);
                            }
                            graphics.setClip(originX, originY, GameCanvas.mlogo.getWidth(),
                                    GameCanvas.mlogo.getHeight());
                        }
                        int armX = titleGuyX + liftyBody.getWidth() / 3 - 37 - menuArmLeft.getWidth();
                        int armY = titleGuyY - 1;
                        graphics.clipRect(armX, armY, menuArmLeft.getWidth(), menuArmLeft.getHeight());
                        graphics.drawImage(menuArmLeft, armX, armY, 0);
                        break;
                    }
                case 1:
                    // Walking stages draw legs frame rollFrame; sweeping draws the arms,
                    // alternating every 3 frames.
                    if (rollState >= 2) {
                        graphics.drawImage(lumpyWalks, rollX, rollY, 0);
                        graphics.drawImage(lumpyLegs[rollFrame], rollX + 20, rollY + 57, 0);
                        break;
                    }
                    graphics.drawImage(lumpySweeps, rollX, rollY, 0);
                    graphics.drawImage(lumpyArms[rollFrame / 3 % 2], rollX + armOffsetX[rollFrame / 3 % 2],
                            rollY + armOffsetY[rollFrame / 3 % 2], 0);
                    break;
                case 2:
                    // A walker is drawn like the level's walk-in pose; a flyer uses the current
                    // column of its spin strip.
                    if (enemyState == 1) {
                        if (enemyDir == 1) {
                            graphics.clipRect(enemyX + gunOffsetX[lastEnemy], enemyY + gunOffsetY[lastEnemy],
                                    walkFrames[lastEnemy][0].getWidth() / 3, walkFrames[lastEnemy][0].getHeight());
                            graphics.drawImage(walkFrames[lastEnemy][0], enemyX + gunOffsetX[lastEnemy]
                                    - walkFrames[lastEnemy][0].getWidth() / 3 * enemyFrame,
                                    enemyY + gunOffsetY[lastEnemy], 0);
                            graphics.setClip(originX, originY, GameCanvas.mlogo.getWidth(),
                                    GameCanvas.mlogo.getHeight());
                            graphics.drawImage(headFrames[lastEnemy][0], enemyX, enemyY, 0);
                            break;
                        }
                        graphics.clipRect(enemyX + headFrames[lastEnemy][1].getWidth() - gunOffsetX[lastEnemy]
                                - walkFrames[lastEnemy][1].getWidth() / 3, enemyY + gunOffsetY[lastEnemy],
                                walkFrames[lastEnemy][1].getWidth() / 3, walkFrames[lastEnemy][1].getHeight());
                        graphics.drawImage(walkFrames[lastEnemy][1],
                                enemyX + headFrames[lastEnemy][1].getWidth() - gunOffsetX[lastEnemy]
                                - walkFrames[lastEnemy][1].getWidth() / 3
                                - walkFrames[lastEnemy][1].getWidth() / 3 * enemyFrame,
                                enemyY + gunOffsetY[lastEnemy], 0);
                        graphics.setClip(originX, originY, GameCanvas.mlogo.getWidth(), GameCanvas.mlogo.getHeight());
                        graphics.drawImage(headFrames[lastEnemy][1], enemyX, enemyY, 0);
                        break;
                    }
                    graphics.clipRect(enemyX, enemyY, rotFrames[lastEnemy][enemyPose].getWidth() / 4,
                            rotFrames[lastEnemy][enemyPose].getHeight());
                    graphics.drawImage(rotFrames[lastEnemy][enemyPose],
                            enemyX - rotFrames[lastEnemy][enemyPose].getWidth() / 4 * enemyFrame, enemyY, 0);
                    break;
                default:
                    break;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Title image and footer are drawn last, over the actors, with the full-screen clip
        // restored.
        graphics.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, titleY, 0);
        graphics.drawImage(footerImage, (screenWidth - footerImage.getWidth()) / 2,
                Math.min(screenHeight, originY + GameCanvas.mlogo.getHeight()) - footerImage.getHeight(), 0);
        // The footer's bottom is the logo's bottom, but never below the screen.
        return Math.min(screenHeight, originY + GameCanvas.mlogo.getHeight()) - footerImage.getHeight()
                + (footerImage.getHeight() - GraphicsUtil.getFontHeight((Font) null)) / 2;
    }

    /**
     * Loaded once from loadAssets; the handles are passed to GameCanvas.playMusic.
     */
    private static void loadMusic() {
        bgMusicId = GameCanvas.music.load("/bg.mid");
        endMusicId = GameCanvas.music.load("/end.mid");
    }

    /**
     * Ignores a request that comes within 500 ms of the last one that was played.
     */
    private static void playMusic(int musicId, int loop) {
        if (System.currentTimeMillis() - lastMusicTime < 500L) {
            return;
        }
        GameCanvas.playMusic(musicId, loop);
        lastMusicTime = System.currentTimeMillis();
    }

    /**
     * Reads the saved tier; any exception from the stream resets it to 0.
     */
    public static final void load(DataInputStream stream) {
        try {
            unlockedTier = stream.readInt();
        } catch (Exception e) {
            unlockedTier = 0;
        }
    }

    /**
     * Writes the tier as one int; write errors are ignored.
     */
    public static final void save(DataOutputStream stream) {
        try {
            stream.writeInt(unlockedTier);
        } catch (Exception e) {}
    }
}
