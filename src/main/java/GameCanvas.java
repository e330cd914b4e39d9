/*
 * Runs a whole side-scrolling shooter as one state machine keyed on screenState, and pendingKey is
 * its only input: keyPressed stores a code, and keyReleased and most handlers write the 8888
 * sentinel back to mark it used. The play screen scans the map's object layer to fill fixed pools
 * of enemies, pickups, bullets and effects, each a short[][] whose column 0 is an active flag. It
 * then steps the hero's actionState, fires at the weapon's rate, and moves and collides bullets
 * through updateBullet. Story, menu, shop, loading and result screens hand over by setting
 * screenState and subState, load their images on demand, and null them before System.gc() when
 * they leave. Stage maps come from resource files through loadMap, and score, gold, stage and
 * lives are written to a record store from the in-game menu and read back by readSaveData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏画布类，包含游戏逻辑、渲染与菜单系统
 * <p>
 * Game state, drawing and menus in one canvas. paint both draws and advances the current
 * screen, and run() calls it about every 80 ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Used only by enemy type 23 to pick its next phase; the shakes in the title and intro draw
     * from shakeRandom instead.
     */
    private Random random = new Random();
    // 音乐播放器
    private static Player bgmPlayer;
    /**
     * Copied from Settings.soundEnabled when the story screen starts, flipped by drawSoundMenu,
     * and checked when resuming from pause to decide whether playMusic runs again.
     */
    private boolean soundOn = true;
    /**
     * Fixed at 240 by the constructor rather than read from the canvas; many layouts and bounds
     * below also use 240 and 320 as literals, so these two stay in step with those numbers.
     */
    private static int screenWidth;
    private static int screenHeight;
    private int score;
    /**
     * Clamped to 0..999 by run() after each frame's sleep, not where it changes, so a reward that
     * lifts it past 999 during paint can be drawn once in the status bar before the clamp.
     */
    private int gold;
    /**
     * Glyph strips loaded on first use by drawText; being static they stay loaded, unlike the
     * per-screen images that are nulled on exit.
     */
    private static Image fontImage;
    private static Image numberImage;
    private Font font;
    private static boolean running;
    /**
     * Current stage, 0 to 2: handleStageEvent advances it, drawGameStart and loadMap use it to
     * choose images and the map file, and the save writes it as a short.
     */
    private short stage;

    // 地图数据
    private short scrollX;
    private short scrollOffsetY;
    /**
     * Map size in tiles, read by loadMap as unsigned bytes, so each dimension can be 0 to 255.
     */
    private short mapWidth;
    private short mapHeight;
    /**
     * Tile layer indexed [column][row]; a value v selects the tile at column v % 6 and row v / 6
     * of map.png, and 0 draws nothing.
     */
    private byte[][] tileMap;
    /**
     * Collision layer with the same indexing; isCellFree treats exactly 0 as passable and any
     * other value, or any index outside the array, as solid.
     */
    private byte[][] collisionMap;
    /**
     * Spawn layer: codes 3 to 8 and 20 and up become enemies, and codes 0 to 2 and 9 to 19 become
     * pickups, the first frame their column falls inside the drawn window. The cell is then set to
     * -1 so it never spawns again.
     */
    private byte[][] objectMap;

    // 子弹数据
    private short[][] bullets;
    /**
     * One row per bullet type: column 1 is speed in pixels per frame, column 2 is the hero's
     * auto-fire delay in frames when the row is a weaponType, and column 3 is the damage dealt to
     * health, enemies or breakable blocks.
     */
    private static byte[][] bulletTable;

    // 敌人、特效与道具
    private short[][] enemies;
    /**
     * Effect pool of 50 rows: [0] active, [1] effect type, [2] x, [3] y, [4] index into
     * effectImages, [5] frame counter, which rises for types 0 to 3 and falls for types 4 and up.
     */
    private short[][] effects;
    /**
     * Pickup pool of 10 rows: [0] active, [1] code from objectMap, [2] x, [3] y, [4] hit points,
     * which only type 9 uses, starting at 40.
     */
    private short[][] pickups;

    // 主角状态
    private int poseIndex;
    /**
     * Hero position in play-area pixels, not world pixels: the world offset lives in scrollX, and
     * the play area begins 112 px below the top of the screen.
     */
    private int playerX;
    private int playerY;
    /**
     * Spare lives: handleStageEvent(2) spends one per death and goes to game over on a death with
     * 0 left, so a start value of 2 allows three deaths.
     */
    private short lives;
    /**
     * Capped at 100 by pickups and the shop; the status bar shows it in steps of 8, and paint
     * treats 0 or less as a death.
     */
    private short health;
    /**
     * Grenade count: key 0 throws one bullet of row 9 while it is above 0, and pickup 15 and the
     * shop each add 10.
     */
    private short ammo;
    /**
     * Hero state read by the switch in paint: 0 standing, 1 walking, 2 straight jump rising, 3
     * aiming up, 4 low pose with the small hit box, 5 falling, 6 timed pose, 7 climbing, 8 and 9
     * jumping up-left and up-right.
     */
    private byte actionState;
    /**
     * Row of bulletTable used for auto-fire, 0 to 3; weapon 3 fires rows 3 to 7 at once.
     */
    private byte weaponType;
    /**
     * Aim for new shots: 0 right, 1 left, 3 up while facing right, 2 up while facing left, 4 none,
     * in which case auto-fire spawns nothing.
     */
    private byte poseDirection;
    /**
     * 0 faces right and draws from heroImage; 1 faces left and draws the same source rectangles
     * from heroImageAlt.
     */
    private byte facing;
    /**
     * Loaded into actionTimer at take-off. A straight jump decrements before it moves, so 7 gives
     * 6 frames of 11 px, 66 px of rise.
     */
    private int jumpDuration;
    /**
     * Set by the diagonal jump keys so the fall in state 5 keeps drifting 6 px per frame in that
     * direction; both are cleared on landing.
     */
    private boolean movingLeft;
    private boolean movingRight;

    // 图片资源
    private Image titleImage;
    private Image menuBackground;
    private Image stageBackground;
    private Image mapTiles;
    private Image heroImage;
    private Image heroImageAlt;
    private Image healthBarImage;
    private Image[] enemyImages;
    private Image[] bossImages;
    private Image[] bulletImages;
    private Image[] effectImages;
    private Image propertyImage;
    private Image lifeIcon;
    private Image goldIcon;
    private Image shopIcon;
    /**
     * Top-level screen chosen by paint: -6 confirm return to main menu, -4 exit dialog, -3 about,
     * -2 loading, -1 paused, 0 story, 1 main menu, 2 play, 4 game over, 5 game start, 6 stage
     * cleared, 7 shop, 8 in-game menu, 60 cutscene; any other value draws nothing.
     */
    private int screenState;
    /**
     * Step inside screens 0, 1 and 5; each screen resets it when handing over so the next one
     * starts from step 0.
     */
    private int subState;
    /**
     * Latest key code from keyPressed, or 8888 for none. Handlers that should act once per press
     * write 8888 back, while held movement codes stay in place and act on every frame.
     */
    private int pendingKey;
    private String introText;
    private String creditsText;
    private String[] mainMenuItems;
    private Image cutsceneImage;
    private long nowMillis;
    private long lastSceneMillis;
    private int sceneFrame;
    private long frameStartMillis;
    private long sleepMillis;
    /**
     * -5 means not paused; otherwise it holds the screenState to return to. hideNotify only pauses
     * while it is -5, so a second hide cannot overwrite the saved screen.
     */
    private int pausedState;
    /**
     * Page index for showTextPage, where page k starts after 8k newlines of the text.
     */
    private int textScroll;
    /**
     * Cell widths in pixels of the num.png and Font.png strips used by drawText.
     */
    private int digitWidth;
    private int fontCharWidth;
    private int counter;
    /**
     * Blink counter for the prompt on the title's waiting step.
     */
    private int titleFrame;
    private Image[] titleImages;
    /**
     * Frame of the title drop-in animation, 0 to 22.
     */
    private int titleAnimFrame;
    private Image loadingBar;
    private Image loadingBackground;
    /**
     * Loading bar step, 0 to 20; each step reveals 16 more pixels of the bar image.
     */
    private int loadingProgress;
    private Image[] cgImages;
    /**
     * Frame of the illustrated intro, 0 to 230; the -7 code jumps it to the end of the current
     * segment.
     */
    private int cgFrame;
    /**
     * Source of the -5 to 5 px shakes in the title and intro and of the indicator jitter on the
     * controls screen.
     */
    private Random shakeRandom;
    private String storyText1;
    private String storyText2;
    private String storyText3;
    /**
     * Main menu cursor, 0 to 5, moved with wrap-around and drawn 48 px apart.
     */
    private byte selectedMenu;
    private Image mainMenuImage;
    private Image optionsMenuImage;
    private Image menuIndexImage;
    /**
     * Choice on the start screen: 0 starts a new game, 1 continues from the save.
     */
    private int optionIndex;
    /**
     * In-game menu cursor, 0 to 3; choosing sets gameMenuState to the cursor plus 1.
     */
    private byte gameMenuIndex;
    private String[] gameMenuItems;
    private Image soundBackground;
    private Image soundMenuImage;
    /**
     * Recomputed from soundOn on every frame, so the cursor shows the current setting.
     */
    private int soundSelection;
    private Image gameMenuBackground;
    private Image gameMenuImage;
    private Image cursorImage;
    /**
     * 0 shows the in-game menu list; 1 resumes play, 2 shows help, 3 the sound page, 4 saves.
     */
    private int gameMenuState;
    private Image recordImage;
    /**
     * Frames the save notice has been shown; the record is written only while it is 0.
     */
    private int recordTimer;
    private Image winImage;
    private Image overImage;
    /**
     * Frame counter shared by the game-over and stage-cleared screens; each resets it to 0 when it
     * leaves after 51 frames.
     */
    private int resultTimer;
    private byte spareByte;
    private String[] introLines;
    private Image buttonImage;
    private Image[] carouselImages;
    private Image indicatorImage;
    /**
     * Carousel indices: A shows images 0 and 2, B shows images 1 and 3 because it is drawn at
     * index B + 1.
     */
    private int carouselIndexA;
    private int carouselIndexB;
    /**
     * X positions of the two carousel images; both move 8 px per frame and wrap from 320 back to
     * -320.
     */
    private int carouselOffsetA;
    private int carouselOffsetB;
    /**
     * True from a new game until drawGameStart loads the first stage. Leaving the shop while it is
     * true loads that stage; after that, leaving the shop advances to the next stage.
     */
    private boolean firstVisit;
    /**
     * Set by a failed purchase so the header shows the shortage message until the cursor moves or
     * the shop closes.
     */
    private boolean notEnoughGold;
    /**
     * Shop grid position, row 0 or 1 and column 0 to 2; shopSelection mirrors row * 3 + column and
     * indexes shopItemNames.
     */
    private int shopCol;
    private int shopRow;
    /**
     * X of each column's cursor frame, matching the clip x used for that column's icons.
     */
    private int[] shopCursorX;
    private int shopSelection;
    /**
     * Row 0 holds the header line for each item and row 1 the description that drawWeaponShop
     * wraps at 110 px; entry [0][0] is rewritten each frame depending on whether health is full.
     */
    private String[][] shopItemNames;
    /**
     * Flips every frame, so the shop cursor shows on alternate frames.
     */
    private boolean cursorBlink;
    private Image bgImage;
    /**
     * Scratch values for the tile loop in paint: tile column and row within map.png, and the first
     * drawn map column and row.
     */
    private int tileFrameX;
    private int tileFrameY;
    private int tileStartCol;
    private int tileStartRow;
    /**
     * Copied into facing while climbing; checkHitTargets sets it to 1 whenever a type 16 pickup is
     * active and code -1 or -2 is held.
     */
    private byte pendingFacing;
    /**
     * Shared hero counter: jump frames left in states 2, 8 and 9, pose time in state 6, and a
     * two-frame toggle for animation in states 0, 1 and 3.
     */
    private int actionTimer;
    /**
     * Frames since the last hero shot. A shot fires when it reaches bulletTable[weaponType][2],
     * and it resets to 0, which is also the frame the muzzle sprite shows.
     */
    private short fireTimer;
    /**
     * Immunity after contact damage: set to 7 or 10, counted down once per play frame, and contact
     * only hurts at 0. The hero is drawn only on even values, which makes it flicker.
     */
    private short hurtTimer;
    /**
     * Shared oscillator for moving pickups 18 and 19. The counter advances once per active pickup
     * per frame and flips flickerPhase after 11 steps, so more active pickups make each swing
     * shorter.
     */
    private short flickerCounter;
    private short flickerPhase;
    private Image lastImage;
    /**
     * 1 when the exit dialog was opened from menu item 4 and leads to the site link, 0 when it was
     * opened from item 5.
     */
    private int exitChoice;
    private String siteUrl;

    static {
        // No player exists at first; playMusic creates one on demand.
        bgmPlayer = null;
        // Row 0 fires every 7 frames for 5 damage at 10 px per frame; row 2 is the rocket, with 20
        // damage on an 11-frame cycle; rows 3 to 7 are the five spread rows fired together; row 9
        // is the grenade; rows 8, 10 and 11 are fired only by enemies.
        bulletTable = new byte[][]{
                {0, 0xa, 6, 5, 0},
                {0, 0xa, 3, 5, 0xa},
                {0, 0x16, 0xa, 0x14, 2},
                {0, 7, 10, 5, 5},
                {0, 8, 10, 5, 5},
                {0, 9, 10, 5, 5},
                {0, 8, 10, 5, 5},
                {0, 7, 10, 5, 5},
                {0, 9, 10, 0xa, 0xa},
                {0, 0xa, 0, 0x14, 0xa},
                {0, 9, 10, 0x14, 0xa},
                {0, 9, 10, 0x14, 0xa},
                {0, 0xe, 0xa, 0x14, 0xa}};
    }

    /**
     * 构造函数，初始化游戏状态与资源
     */
    public GameCanvas() {
        this.score = 0;
        this.gold = 0;
        // Small system font used by every drawString and for measuring widths in wrapText.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.scrollX = 0;
        this.scrollOffsetY = 0;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.tileMap = null;
        this.collisionMap = null;
        this.objectMap = null;
        // Each row: [0] active flag, [1] owner (0 hero, 1 enemy), [2] bullet type (a row of
        // bulletTable), [3] x, [4] y, [5] vx, [6] vy, [7] animation counter. When all 100 rows are
        // busy, new shots are dropped.
        this.bullets = new short[100][8];    // 子弹
        // Enemy rows: [0] active, [1] type code from objectMap, [2] x, [3] y, [4] hit points, [5]
        // death countdown or boss sub-counter, [6] animation frame, [7] 1 when at or right of the
        // hero, [8] phase, [9] fire or phase timer.
        this.enemies = new short[10][10];    // 敌人
        this.effects = new short[50][6];     // 粒子特效
        this.pickups = new short[10][5];
        this.poseIndex = 0;
        // Start position for a new game; handleStageEvent(2) respawns the hero at the same point.
        this.playerX = 20;
        this.playerY = 20;
        this.lives = 2;
        this.health = 100;
        this.ammo = 10;
        // Starting in state 5 makes the hero fall from y 20 until the collision layer stops it, so
        // the spawn height need not match the ground.
        this.actionState = 5;
        this.weaponType = 0;
        this.poseDirection = 0;
        this.facing = 0;
        this.jumpDuration = 7;
        this.movingLeft = false;
        this.movingRight = false;

        this.enemyImages = new Image[5];
        this.bossImages = new Image[3];
        this.bulletImages = new Image[6];
        this.effectImages = new Image[5];

        this.screenState = 0;
        this.subState = 0;
        this.pendingKey = 0;
        // Controls help shown by showTextPage; each '\n' counts as a line both for showTextPage's
        // paging and for drawWrappedText.
        this.introText = "1 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043b\u0435\u0432\u043e\n2 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u0432\u0435\u0440\u0445\n3 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043f\u0440\u0430\u0432\u043e\n4 - \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0432\u043b\u0435\u0432\u043e\n5 - \u0441\u0442\u0440\u0435\u043b\u044f\u0442\u044c \u0432\u0432\u0435\u0440\u0445\n6 - \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0432\u043f\u0440\u0430\u0432\u043e\n8 - \u043b\u0435\u0447\u044c\n0 - \u043a\u0438\u043d\u0443\u0442\u044c \u0433\u0440\u0430\u043d\u0430\u0442\u0443";
        this.creditsText = "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u0438\u0439 \u043e\u0442 Sample Crew\nTranslaters (Alex)";
        this.mainMenuItems = new String[]{"\u041d\u0430\u0447\u0430\u043b\u0438\u0441\u044c \u0431\u043e\u0435\u0432\u044b\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f",
                "\u041f\u043e\u043c\u043e\u0449\u044c", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
                "\u0411\u0438\u0442\u0432\u0430", "\u0414\u0440\u0443\u0433\u0438\u0435 \u0438\u0433\u0440\u044b",
                "\u041a\u043e\u043d\u0435\u0446"};
        this.nowMillis = 0L;
        this.lastSceneMillis = 0L;
        this.sceneFrame = 0;
        this.sleepMillis = 0L;
        this.pausedState = -5;
        this.textScroll = 0;
        this.digitWidth = 7;
        this.fontCharWidth = 8;
        this.counter = 0;
        this.shakeRandom = new Random();
        this.storyText1 = "\u0421\u043e\u0433\u043b\u0430\u0441\u043d\u043e \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0439 \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438, \n\u043d\u0430\u0440\u043a\u043e\u0431\u0430\u0440\u043e\u043d\u043e\u0432 \u0432 \u042e\u0436\u043d\u043e\u0439 \u0410\u043c\u0435\u0440\u0438\u043a\u0435 \n\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0441\u044f \u0432\u0441\u0435 \u0431\u043e\u043b\u044c\u0448\u0435 \u0438 \u0431\u043e\u043b\u044c\u0448\u0435.";
        this.storyText2 = "\u0418\u043d\u0442\u0435\u0440\u043f\u043e\u043b \u043f\u043e\u0441\u043b\u0430\u043b \u0434\u0435\u0442\u0435\u043a\u0442\u0438\u0432\u0430\n\u0414\u0436\u0435\u0440\u0440\u0438 \u0440\u0430\u0441\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u044c \u044d\u0442\u043e \u0434\u0435\u043b\u043e.";
        this.storyText3 = "\u0418 \u0432\u043e\u0442 \u0432\u0441\u0435 \u043d\u0430\u0447\u0430\u043b\u043e\u0441\u044c!";
        this.selectedMenu = 0;
        this.gameMenuIndex = 0;
        this.gameMenuItems = new String[]{"\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0438\u0433\u0440\u0443",
                "\u041f\u043e\u043c\u043e\u0449\u044c", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
                "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"};
        this.spareByte = 0;
        // B starts 320 px behind A. With both moving 8 px per frame, A wraps at frame 80 while B
        // is at 0, and B wraps at frame 120 while A is at 0, so the two stay half a cycle apart.
        this.carouselOffsetA = -320;
        this.carouselOffsetB = -640;
        this.firstVisit = true;
        this.notEnoughGold = false;
        this.shopCol = 0;
        this.shopRow = 0;
        this.shopCursorX = new int[]{33, 85, 142};
        this.shopSelection = 0;
        this.shopItemNames = new String[][]{{"\u0426\u0435\u043d\u0430 50 \u0437\u043e\u043b\u043e\u0442\u044b\u0445 ",
                "\u0426\u0435\u043d\u0430 20 \u0437\u043e\u043b\u043e\u0442\u044b\u0445",
                "\u0426\u0435\u043d\u0430 60 \u0437\u043e\u043b\u043e\u0442\u044b\u0445",
                "\u0426\u0435\u043d\u0430 120 \u0437\u043e\u043b\u043e\u0442\u044b\u0445",
                "\u0426\u0435\u043d\u0430 180 \u0437\u043e\u043b\u043e\u0442\u044b\u0445",
                "\u0426\u0435\u043d\u0430 50 \u0437\u043e\u043b\u043e\u0442\u044b\u0445 "},
                {"\u0417\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u043e",
                "\u041e\u0441\u043e\u0431\u0435\u043d\u043d\u043e\u0441\u0442\u0438: \u0411\u043e\u043b\u044c\u0448\u043e\u0439 \u0434\u0438\u0430\u043f\u0430\u0437\u043e\u043d\n\u0430\u0442\u0430\u043a\u0438",
                "\u041e\u0441\u043e\u0431\u0435\u043d\u043d\u043e\u0441\u0442\u0438: \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u0440\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c",
                "\u041e\u0441\u043e\u0431\u0435\u043d\u043d\u043e\u0441\u0442\u0438: \u041c\u043e\u0449\u043d\u0430\u044f \u0440\u0430\u043a\u0435\u0442\u0430",
                "\u041e\u0441\u043e\u0431\u0435\u043d\u043d\u043e\u0441\u0442\u0438: \u0422\u043e\u0447\u043d\u043e\u0441\u0442\u044c ",
                "\u0413\u0440\u0430\u043d\u0430\u0442\u044b, 1 \u0438\u0437 10"}};
        this.bgImage = null;
        this.actionTimer = 0;
        this.fireTimer = 0;
        this.hurtTimer = 0;
        this.flickerCounter = 0;
        this.flickerPhase = 0;
        // Address passed to platformRequest by the exit and about screens.
        this.siteUrl = "http://games.example/go";

        // Opening with true creates the store if it is absent; any failure is caught and only
        // printed.
        try {
            RecordStore store = RecordStore.openRecordStore("dycxj", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream baStream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataStream = new DataInputStream(baStream);
                dataStream.readInt();
                dataStream.readBoolean();
                dataStream.readUTF();
                dataStream.close();
                baStream.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }

        // Set before the thread starts, or run would skip its loop and go straight to destroyApp.
        running = true;
        this.pendingKey = 8888;
        // Fixed logical size; the canvas itself is never queried.
        GameCanvas.screenWidth = 240;
        GameCanvas.screenHeight = 320;
        // From here run() can call paint while the constructor finishes; run sets screenState 0
        // and subState 0, so the first frames show the story screen.
        new Thread(this).start();
        // Loads saved totals up front; a new game from the main menu resets them.
        this.readSaveData();
        this.setFullScreenMode(true);
    }

    // ==================== 画布绘制 ====================

    protected final void paint(Graphics g) {
        switch (this.screenState) {
            // Confirm leaving play: -7 returns to the in-game menu list, and -6 drops the stage
            // background and boss images and shows the main menu. drawGameStart loads them again
            // when a stage starts.
            case -6: {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0x0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.setGameFont(g);
                g.setColor(0xFFFFFF);
                g.drawString("\u0412 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u0414\u0430", 3, GameCanvas.screenHeight - this.font.getHeight() - 2, 20);
                g.drawString("\u041d\u0435\u0442", GameCanvas.screenWidth - this.font.stringWidth("\u041d\u0435\u0442") - 3, GameCanvas.screenHeight - this.font.getHeight() - 2, 20);
                if (this.pendingKey == -7) {
                    this.pendingKey = 8888;
                    this.screenState = 8;
                    this.gameMenuState = 0;
                } else if (this.pendingKey == -6) {
                    this.pendingKey = 8888;
                    this.stageBackground = null;
                    this.bossImages[0] = null;
                    this.bossImages[1] = null;
                    this.bossImages[2] = null;
                    System.gc();
                    this.screenState = 1;
                    this.subState = 0;
                    this.gameMenuIndex = 0;
                }
                break;
            }
            case -4:
                this.drawExitConfirm(g);
                break;
            case -3:
                this.drawAboutScreen(g);
                break;
            case -2:
                this.drawLoadingScreen(g);
                break;
            case -1: {
                // 暂停界面，按任意键恢复
                g.setColor(0x0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 5", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                // Any key resumes the saved screen. Resetting pausedState to -5 lets hideNotify
                // pause again, and music restarts only when sound is on.
                if (this.pendingKey != 8888) {
                    this.pendingKey = 8888;
                    this.screenState = this.pausedState;
                    this.pausedState = -5;
                    if (this.soundOn) {
                        this.playMusic();
                    }
                }
                break;
            }
            case 0:
                this.drawStory(g);
                break;
            case 1:
                this.drawMainMenu(g);
                break;
            // Play frame in this order: draw the map and spawn objects entering view, draw and
            // tick pickups, run enemies, check for death, draw the hero, step actionState, apply
            // the held key, auto-fire, tick effects, move bullets, draw the status bar. Later
            // steps see the positions earlier steps wrote in the same frame.
            case 2: {
                // The play area is 13 rows of 16 px, 208 px tall, so shifting it down 112 px puts
                // its bottom at 320; the status bar undoes the shift later.
                g.translate(0, 112);
                // The clip starts at -112 in the shifted space so the stage background can also
                // fill the strip above the play area.
                g.setClip(0, -112, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.stage <= 2) {
                    g.drawImage(this.stageBackground, 0, -112, 20);
                }
                // Draws 16 columns, 256 px, enough to cover 240 px at any scroll. For scrollX 20
                // the first column is 1 and starts at 16 - 20 = -4.
                this.tileStartCol = this.scrollX / 16;
                this.tileStartRow = 0;
                for (int col = this.tileStartCol; col < this.tileStartCol + 16; ++col) {
                    for (int row = this.tileStartRow; row < 13; ++row) {
                        // Splits the tile value into row and column of the 6-wide sheet: 14 gives
                        // row 2 and column 2, so the sheet is drawn shifted by (32, 32) behind a
                        // 16 x 16 clip.
                        this.tileFrameY = this.tileMap[col][row] / 6;
                        this.tileFrameX = this.tileMap[col][row] - this.tileFrameY * 6;
                        // Clipping to the destination cell lets the whole sheet be drawn offset so
                        // that only the selected tile shows.
                        g.setClip((col << 4) - this.scrollX, row << 4, 16, 16);
                        if (this.tileMap[col][row] != 0) {
                            g.drawImage(this.mapTiles, (col << 4) - (this.tileFrameX << 4) - this.scrollX, (row << 4) - (this.tileFrameY << 4), 20);
                        }
                        // 地图中的敌人出生点
                        if ((this.objectMap[col][row] >= 3 && this.objectMap[col][row] <= 8) || this.objectMap[col][row] >= 20) {
                            // This test runs on every drawn cell on every frame, so an object
                            // spawns on the first frame its column enters the window. Its position
                            // subtracts the offset of the tile in the same cell, so an object on a
                            // non-zero tile spawns shifted by that amount.
                            short unitType = this.objectMap[col][row];
                            int enemyX = (col << 4) - (this.tileFrameX << 4) - this.scrollX;
                            int enemyY = (row << 4) - (this.tileFrameY << 4);
                            int hitPoints = 0;
                            // The starting animation frame, slot 6.
                            int startFrame = 0;
                            // Types 3 and 6 start at frame -1 because their animation cycles -1,
                            // 0, 1 and draws sheet column frame + 1.
                            if (unitType == 3) { hitPoints = 5; startFrame = -1; }
                            if (unitType == 4) { hitPoints = 30; startFrame = 8; }
                            if (unitType == 5) { hitPoints = 15; startFrame = 8; }
                            if (unitType == 6) { hitPoints = 20; startFrame = -1; }
                            // An enemy counts as dead only once its points drop below 0, so type
                            // 3's 5 points take two 5-damage shots, the first leaving exactly 0.
                            if (unitType == 7) { hitPoints = 80; }
                            if (unitType == 8) { hitPoints = 50; }
                            if (unitType == 20) { hitPoints = 50; }
                            if (unitType == 21) { hitPoints = 300; }
                            if (unitType == 22) { hitPoints = 400; }
                            if (unitType == 23) { hitPoints = 600; }
                            // Takes the first of the 10 free slots; when all are busy the cell is
                            // still marked spent below, so that object never appears.
                            for (int slot = 0; slot < 10; ++slot) {
                                if (this.enemies[slot][0] == 0) {
                                    this.enemies[slot][0] = 1;
                                    this.enemies[slot][1] = unitType;
                                    this.enemies[slot][2] = (short) enemyX;
                                    this.enemies[slot][3] = (short) enemyY;
                                    this.enemies[slot][4] = (short) hitPoints;
                                    // Death frames for the types that use a countdown: it is
                                    // decremented while hit points are negative, and the enemy is
                                    // removed when it passes below 0, six frames later.
                                    this.enemies[slot][5] = 5;
                                    this.enemies[slot][6] = (short) startFrame;
                                    this.enemies[slot][7] = 1;
                                    this.enemies[slot][8] = 0;
                                    // First timer value; most types fire or change phase when it
                                    // counts down to 0 or passes listed values on the way.
                                    this.enemies[slot][9] = 30;
                                    break;
                                }
                            }
                            // Marks the cell spent so the per-frame scan does not spawn it again.
                            this.objectMap[col][row] = -1;
                        }
                        // 地图中的道具与机关
                        if ((this.objectMap[col][row] >= 0 && this.objectMap[col][row] <= 2) || (this.objectMap[col][row] >= 9 && this.objectMap[col][row] <= 19)) {
                            // Pickup codes fill a pickup slot the same way; only type 9 gets hit
                            // points, and a full pool drops the pickup.
                            short pickupType = this.objectMap[col][row];
                            int pickupX = (col << 4) - (this.tileFrameX << 4) - this.scrollX;
                            int pickupY = (row << 4) - (this.tileFrameY << 4);
                            int hitPoints = 0;
                            if (pickupType == 9) hitPoints = 40;
                            for (int slot = 0; slot < 10; ++slot) {
                                if (this.pickups[slot][0] == 0) {
                                    this.pickups[slot][0] = 1;
                                    this.pickups[slot][1] = pickupType;
                                    this.pickups[slot][2] = (short) pickupX;
                                    this.pickups[slot][3] = (short) pickupY;
                                    this.pickups[slot][4] = (short) hitPoints;
                                    break;
                                }
                            }
                            this.objectMap[col][row] = -1;
                        }
                    }
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                for (int pickupIdx = 0; pickupIdx < 10; ++pickupIdx) {
                    if (this.pickups[pickupIdx][0] == 1) {
                        // A pickup whose x scrolls below 0 is freed, even if part of it is still
                        // visible.
                        if (this.pickups[pickupIdx][2] < 0) {
                            this.pickups[pickupIdx][0] = 0;
                        }
                        // A type 9 block whose points reach 0 is freed and leaves effect 3, drawn
                        // 5 px left of and 20 px above it.
                        if (this.pickups[pickupIdx][1] == 9 && this.pickups[pickupIdx][4] <= 0) {
                            this.pickups[pickupIdx][0] = 0;
                            this.spawnEffect((short) 3, (short) (this.pickups[pickupIdx][2] - 5), (short) (this.pickups[pickupIdx][3] - 20));
                        }
                        // Each static pickup draws one 16 x 16 cell of propertyImage 3 px below
                        // its spawn point; the type only chooses the cell.
                        if (this.pickups[pickupIdx][1] == 10) {
                            drawSprite(g, this.pickups[pickupIdx][2], this.pickups[pickupIdx][3] + 3, this.propertyImage, 32, 16, 16, 16, 20);
                        }
                        if (this.pickups[pickupIdx][1] == 11) {
                            drawSprite(g, this.pickups[pickupIdx][2], this.pickups[pickupIdx][3] + 3, this.propertyImage, 0, 16, 16, 16, 20);
                        }
                        if (this.pickups[pickupIdx][1] == 12) {
                            drawSprite(g, this.pickups[pickupIdx][2], this.pickups[pickupIdx][3] + 3, this.propertyImage, 0, 0, 16, 16, 20);
                        }
                        if (this.pickups[pickupIdx][1] == 13) {
                            drawSprite(g, this.pickups[pickupIdx][2], this.pickups[pickupIdx][3] + 3, this.propertyImage, 16, 16, 16, 16, 20);
                        }
                        if (this.pickups[pickupIdx][1] == 14) {
                            drawSprite(g, this.pickups[pickupIdx][2], this.pickups[pickupIdx][3] + 3, this.propertyImage, 32, 0, 16, 16, 20);
                        }
                        if (this.pickups[pickupIdx][1] == 15) {
                            drawSprite(g, this.pickups[pickupIdx][2], this.pickups[pickupIdx][3] + 3, this.propertyImage, 16, 0, 16, 16, 20);
                        }
                        if (this.pickups[pickupIdx][1] == 16) {
                            // Type 16, the climbable object, draws 16 px right of its slot x, and
                            // checkHitTargets tests the same shifted x.
                            drawSprite(g, this.pickups[pickupIdx][2] + 16, this.pickups[pickupIdx][3], this.propertyImage, 16, 0, 16, 16, 20);
                        }
                        if (this.pickups[pickupIdx][1] == 17) {
                            if (this.stage <= 7) {
                                drawSprite(g, this.pickups[pickupIdx][2], this.pickups[pickupIdx][3], this.propertyImage, 64, 0, 16, 16, 20);
                            } else {
                                drawSprite(g, this.pickups[pickupIdx][2], this.pickups[pickupIdx][3], this.propertyImage, 96, 16, 16, 16, 20);
                            }
                        }
                        if (this.flickerCounter < 10) {
                            this.flickerCounter = (short) (this.flickerCounter + 1);
                        } else {
                            this.flickerPhase = (short) (1 - this.flickerPhase);
                            this.flickerCounter = 0;
                        }
                        // Types 18 and 19 slide 1 px per frame, reversing whenever flickerPhase
                        // flips, and draw four 8-px slices extending right of x for 18 and left of
                        // x for 19.
                        if (this.pickups[pickupIdx][1] == 18) {
                            if (this.flickerPhase == 0) {
                                this.pickups[pickupIdx][2] = (short) (this.pickups[pickupIdx][2] + 1);
                            } else {
                                this.pickups[pickupIdx][2] = (short) (this.pickups[pickupIdx][2] - 1);
                            }
                            for (int part = 0; part < 4; ++part) {
                                drawSprite(g, this.pickups[pickupIdx][2] + (part << 3), this.pickups[pickupIdx][3], this.propertyImage, 120, 0, 8, 16, 20);
                            }
                        }
                        if (this.pickups[pickupIdx][1] == 19) {
                            if (this.flickerPhase == 0) {
                                this.pickups[pickupIdx][2] = (short) (this.pickups[pickupIdx][2] + 1);
                            } else {
                                this.pickups[pickupIdx][2] = (short) (this.pickups[pickupIdx][2] - 1);
                            }
                            for (int part = 0; part < 4; ++part) {
                                drawSprite(g, this.pickups[pickupIdx][2] - (part << 3), this.pickups[pickupIdx][3], this.propertyImage, 112, 0, 8, 16, 20);
                            }
                        }
                    }
                }
                // Enemies move, shoot and deal contact damage before the death check, so damage
                // from this frame counts at once.
                this.updateEnemies(g);
                // Health at or below 0 costs a life; bullet damage applied at the end of the
                // previous frame is also caught here.
                if (this.health <= 0) {
                    this.handleStageEvent(2);
                }
                // Counted down before drawing. A hit sets 7, giving drawn frames at 6, 4, 2 and 0
                // with hidden frames between; boss contact sets 10, which also hides 9, 8 and 7 in
                // a row.
                if (this.hurtTimer > 0) this.hurtTimer = (short) (this.hurtTimer - 1);
                // 受伤时闪烁绘制主角
                if (this.facing == 0) {
                    // Poses by poseIndex: 0 idle, 1 to 3 the walk cycle (2 reuses the idle
                    // sprite), 4 diagonal jump, 5 low, 6 throw, 7 low throw, 8 aiming up, 9 and 10
                    // climbing. Muzzle pieces are added only on the frame fireTimer is 0.
                    if (this.hurtTimer == 0 || this.hurtTimer == 2 || this.hurtTimer == 4 || this.hurtTimer == 6) {
                        if (this.poseIndex == 0 || this.poseIndex == 2) {
                            // fireTimer is 0 only on the frame a shot leaves, so the wider sprite
                            // carrying the muzzle appears only then.
                            if (this.fireTimer == 0) {
                                drawSprite(g, this.playerX, this.playerY, this.heroImage, 0, 65, 33, 31, 20);
                            } else {
                                drawSprite(g, this.playerX, this.playerY, this.heroImage, 0, 33, 24, 31, 20);
                            }
                        }
                        if (this.poseIndex == 1) {
                            if (this.fireTimer == 0) {
                                drawSprite(g, this.playerX + 26, this.playerY + 14, this.heroImage, 20, 78, 13, 7, 20);
                            }
                            drawSprite(g, this.playerX, this.playerY, this.heroImage, 24, 34, 27, 30, 20);
                        }
                        if (this.poseIndex == 3) {
                            if (this.fireTimer == 0) {
                                drawSprite(g, this.playerX + 26, this.playerY + 14, this.heroImage, 20, 78, 13, 7, 20);
                            }
                            drawSprite(g, this.playerX, this.playerY, this.heroImage, 51, 34, 27, 30, 20);
                        }
                        if (this.poseIndex == 4) {
                            drawSprite(g, this.playerX, this.playerY, this.heroImage, 34, 64, 19, 32, 20);
                        }
                        if (this.poseIndex == 5) {
                            if (this.fireTimer == 0) {
                                drawSprite(g, this.playerX + 37, this.playerY + 14 + 11, this.heroImage, 20, 78, 13, 7, 20);
                            }
                            drawSprite(g, this.playerX, this.playerY + 20, this.heroImage, 56, 65, 37, 12, 20);
                        }
                        if (this.poseIndex == 6) {
                            drawSprite(g, this.playerX, this.playerY, this.heroImage, 34, 1, 21, 32, 20);
                        }
                        if (this.poseIndex == 7) {
                            drawSprite(g, this.playerX, this.playerY + 20, this.heroImage, 55, 0, 37, 12, 20);
                        }
                        if (this.poseIndex == 8) {
                            if (this.fireTimer == 0) {
                                drawSprite(g, this.playerX, this.playerY - 13, this.heroImage, 78, 18, 18, 46, 20);
                            }
                            drawSprite(g, this.playerX, this.playerY, this.heroImage, 78, 31, 18, 33, 20);
                        }
                        if (this.poseIndex == 9) drawSprite(g, this.playerX, this.playerY, this.heroImage, 0, 0, 17, 29, 20);
                        if (this.poseIndex == 10) drawSprite(g, this.playerX, this.playerY, this.heroImage, 17, 0, 17, 29, 20);
                    }
                } else if (this.hurtTimer == 0 || this.hurtTimer == 2 || this.hurtTimer == 4 || this.hurtTimer == 6) {
                    // Facing left reuses the right-facing source rectangles from the mirrored
                    // sheet, and the muzzle pieces move to the left side at -9, -12 and -13 px.
                    if (this.poseIndex == 0 || this.poseIndex == 2) {
                        if (this.fireTimer == 0) {
                            drawSprite(g, this.playerX - 9, this.playerY, this.heroImageAlt, 0, 65, 33, 31, 20);
                        } else {
                            drawSprite(g, this.playerX, this.playerY, this.heroImageAlt, 0, 33, 24, 31, 20);
                        }
                    }
                    if (this.poseIndex == 1) {
                        if (this.fireTimer == 0) {
                            drawSprite(g, this.playerX - 12, this.playerY + 14, this.heroImageAlt, 0, 78, 13, 7, 20);
                        }
                        drawSprite(g, this.playerX, this.playerY, this.heroImageAlt, 24, 34, 27, 30, 20);
                    }
                    if (this.poseIndex == 3) {
                        if (this.fireTimer == 0) {
                            drawSprite(g, this.playerX - 12, this.playerY + 14, this.heroImageAlt, 0, 78, 13, 7, 20);
                        }
                        drawSprite(g, this.playerX, this.playerY, this.heroImageAlt, 51, 34, 27, 30, 20);
                    }
                    if (this.poseIndex == 4) {
                        drawSprite(g, this.playerX, this.playerY, this.heroImageAlt, 34, 64, 19, 32, 20);
                    }
                    if (this.poseIndex == 5) {
                        if (this.fireTimer == 0) {
                            drawSprite(g, this.playerX - 13, this.playerY + 14 + 11, this.heroImageAlt, 0, 78, 13, 7, 20);
                        }
                        drawSprite(g, this.playerX, this.playerY + 20, this.heroImageAlt, 56, 65, 37, 12, 20);
                    }
                    if (this.poseIndex == 6) {
                        drawSprite(g, this.playerX, this.playerY, this.heroImageAlt, 34, 1, 21, 32, 20);
                    }
                    if (this.poseIndex == 7) {
                        drawSprite(g, this.playerX, this.playerY + 20, this.heroImageAlt, 55, 0, 37, 12, 20);
                    }
                    if (this.poseIndex == 8) {
                        if (this.fireTimer == 0) {
                            drawSprite(g, this.playerX, this.playerY - 13, this.heroImageAlt, 78, 18, 18, 46, 20);
                        }
                        drawSprite(g, this.playerX, this.playerY, this.heroImageAlt, 78, 31, 18, 33, 20);
                    }
                    if (this.poseIndex == 9) drawSprite(g, this.playerX, this.playerY, this.heroImageAlt, 0, 0, 17, 29, 20);
                    if (this.poseIndex == 10) drawSprite(g, this.playerX, this.playerY, this.heroImageAlt, 17, 0, 17, 29, 20);
                }
                // Advances the hero one frame in its current state; the key switch below may
                // change the state again in the same frame, and drawing has already used the old
                // pose.
                switch (this.actionState) {
                    case 0: {
                        this.poseDirection = this.facing;
                        // y + 31 is the row under the hero's feet; a free cell there starts a
                        // fall.
                        if (this.isCellFree(this.playerX, this.playerY + 31)) {
                            this.actionState = 5;
                        }
                        // Two-frame toggle: poseIndex returns to 0 every second frame, ending a
                        // throw or aim pose.
                        if (this.actionTimer == 0) {
                            this.actionTimer = 1;
                        } else {
                            this.actionTimer = 0;
                            this.poseIndex = 0;
                        }
                        break;
                    }
                    case 1: {
                        // Falls as soon as the foot cell is free, whichever way the hero faces.
                        if (this.isCellFree(this.playerX, this.playerY + 31) && this.facing == 1
                                || this.isCellFree(this.playerX, this.playerY + 31) && this.facing == 0) {
                            this.actionState = 5;
                        }
                        // Walking continues only while a key is held; with 8888 the hero stands on
                        // the next frame.
                        if (this.pendingKey != 8888) {
                            // A step left needs the cell at mid height (y + 16) free and no block
                            // reported by checkHitTargets, which returns 0 when one is in the way;
                            // x is clamped at 0.
                            if (this.facing == 1 && this.isCellFree(this.playerX, this.playerY + 16)
                                    && this.checkHitTargets(0, 2, this.playerX, this.playerY, g) != 0) {
                                if (this.playerX <= 0) {
                                    this.playerX = 0;
                                } else {
                                    this.playerX -= 10;
                                }
                            } else if (this.facing == 0 && this.isCellFree(this.playerX + 20, this.playerY + 16) && this.checkHitTargets(0, 1, this.playerX, this.playerY, g) != 0) {
                                // Past x 56 the world scrolls 4 px instead of the hero moving,
                                // while at least 240 px of the 1392-px course remain. scrollX
                                // steps by 4 from 0, so scrolling stops at 1156, and the hero then
                                // walks on up to x 200.
                                if (this.playerX > 56 && 1392 - this.scrollX >= 240) {
                                    this.scrollWorld();
                                } else if (this.playerX < 200) {
                                    this.playerX += 10;
                                }
                            }
                            // Walk cycle: poses 1, 2 and 0 each last two frames and pose 3 lasts
                            // one, a seven-frame loop.
                            if (this.poseIndex < 3) {
                                if (this.actionTimer == 0) {
                                    this.actionTimer = 1;
                                } else {
                                    this.actionTimer = 0;
                                    this.poseIndex += 1;
                                }
                            } else {
                                this.poseIndex = 0;
                            }
                        } else {
                            this.actionState = 0;
                        }
                        break;
                    }
                    case 2: {
                        // Pinning fireTimer at 1 every frame keeps auto-fire from firing while
                        // rising, because every weapon delay is 3 or more. States 8 and 9 do the
                        // same.
                        this.fireTimer = 1;
                        if (this.actionTimer > 0) {
                            this.actionTimer -= 1;
                            // playerY > 1 stops the rise near the top of the play area; either way
                            // the jump ends in state 5.
                            if (this.actionTimer > 0 && this.playerY > 1) {
                                this.playerY -= 11;
                                this.poseIndex = 1;
                            } else {
                                this.actionState = 5;
                            }
                        } else {
                            this.actionState = 0;
                        }
                        break;
                    }
                    case 3: {
                        // Aiming up lasts while a key is held. poseDirection 3 or 2 keeps the side
                        // the hero faced, and the up pose appears a frame later through the
                        // toggle.
                        if (this.pendingKey != 8888) {
                            if (this.facing == 0) this.poseDirection = 3;
                            if (this.facing == 1) this.poseDirection = 2;
                            if (this.actionTimer == 0) {
                                this.actionTimer = 1;
                            } else {
                                this.actionTimer = 0;
                                this.poseIndex = 8;
                            }
                        } else {
                            this.actionState = 0;
                        }
                        break;
                    }
                    case 4: {
                        // The low pose has no exit of its own; the jump, left, right and fire-up
                        // codes move the hero out of state 4.
                        this.poseIndex = 5;
                        break;
                    }
                    case 5: {
                        // Falls 10 px per frame while the foot cell is free and no block lies
                        // below; the drift flags move the hero 6 px sideways, using the same
                        // scroll rule as walking.
                        if (this.isCellFree(this.playerX, this.playerY + 31) && this.checkHitTargets(0, 4, this.playerX, this.playerY, g) != 0) {
                            this.playerY += 10;
                            this.poseIndex = 1;
                            if (this.movingRight) {
                                if (this.playerX > 56 && 1392 - this.scrollX >= 240) {
                                    this.scrollWorld();
                                } else if (this.playerX < 200) {
                                    this.playerX += 6;
                                }
                            }
                            if (this.movingLeft) {
                                if (this.playerX <= 0) {
                                    this.playerX = 0;
                                } else {
                                    this.playerX -= 6;
                                }
                            }
                        } else {
                            // Snaps y to 1 past a 16-px boundary: y 45 has remainder 13 and
                            // becomes 33, so the feet at y + 31 rest on 64, a row edge.
                            if (this.playerY % 16 > 1) this.playerY -= this.playerY % 16 - 1;
                            this.movingLeft = false;
                            this.movingRight = false;
                            this.actionState = 0;
                        }
                        break;
                    }
                    case 6: {
                        // Holds pose 15 until actionTimer runs out, then stands.
                        if (this.poseIndex != 15) this.poseIndex = 15;
                        if (this.actionTimer > 0) {
                            this.actionTimer -= 1;
                        } else {
                            this.actionState = 0;
                        }
                        break;
                    }
                    case 7: {
                        // 攀爬
                        if (this.pendingKey == -1 || this.pendingKey == -2) {
                            // Codes -1 and -2 climb 8 px up or down per frame, alternating poses 9
                            // and 10; the facing saved by checkHitTargets is applied first.
                            this.facing = this.pendingFacing;
                            if (this.poseIndex < 9 || this.poseIndex > 10) {
                                this.poseIndex = 9;
                            }
                            if (this.poseIndex < 10) {
                                this.poseIndex++;
                            } else {
                                this.poseIndex = 9;
                            }
                            // After a move up none of the branches below match, so the state
                            // becomes 5. The key switch later in this frame puts it back to 7
                            // while checkHitTargets still reports the climbable pickup.
                            if (this.pendingKey == -1) this.playerY = (short) (this.playerY - 8);
                            if (this.pendingKey == -2 && this.isCellFree(this.playerX, this.playerY + 31)) {
                                this.playerY = (short) (this.playerY + 8);
                                if (this.playerY == 97) this.actionState = 1;
                            } else if (this.playerY <= GameCanvas.screenHeight - 76 && this.pendingKey == -2) {
                                this.playerY = (short) (this.playerY + 8);
                            } else {
                                this.actionState = 5;
                            }
                        }
                        // Left or right codes leave the climb. The hero stands when (y - 32) % 16
                        // is under 2, so y 33 gives 1 and stands, and y 40 gives 8 and falls.
                        if (this.pendingKey == -4) {
                            if (this.facing == 1) this.facing = 0;
                            if ((this.playerY - 32) % 16 < 2) {
                                this.actionState = 0;
                            } else {
                                this.actionState = 5;
                            }
                        }
                        if (this.pendingKey == -3) {
                            if (this.facing == 0) this.facing = 1;
                            if ((this.playerY - 32) % 16 < 2) {
                                this.actionState = 0;
                            } else {
                                this.actionState = 5;
                            }
                        }
                        break;
                    }
                    case 8: {
                        // Diagonal jump: rises 10 px and moves 8 px per frame for jumpDuration - 1
                        // frames, then falls with movingLeft still set, so the arc continues at 6
                        // px per frame.
                        this.poseDirection = 4;
                        this.fireTimer = 1;
                        if (this.actionTimer > 0) {
                            this.actionTimer -= 1;
                            if (this.actionTimer > 0 && this.playerY > 1) {
                                this.playerY -= 10;
                                this.poseIndex = 4;
                            } else {
                                this.actionState = 5;
                            }
                            this.facing = 1;
                            this.poseDirection = this.facing;
                            if (this.playerX <= 0) {
                                this.playerX = 0;
                            } else {
                                this.playerX -= 8;
                            }
                        } else {
                            this.actionState = 0;
                        }
                        break;
                    }
                    case 9: {
                        this.poseDirection = 4;
                        this.fireTimer = 1;
                        if (this.actionTimer > 0) {
                            this.actionTimer -= 1;
                            if (this.actionTimer > 0 && this.playerY > 1) {
                                this.playerY -= 10;
                                this.poseIndex = 4;
                            } else {
                                this.actionState = 5;
                            }
                            this.facing = 0;
                            this.poseDirection = this.facing;
                            if (this.playerX > 56 && 1392 - this.scrollX >= 240) {
                                this.scrollWorld();
                            } else if (this.playerX < 200) {
                                this.playerX += 8;
                            }
                        } else {
                            this.actionState = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Each negative code shares a case with a digit key. Apart from the grenade,
                // these keys are not cleared, so they act on every frame they are held.
                switch (this.pendingKey) {
                    case -5:
                    case Canvas.KEY_NUM5: { // 向上射击
                        // Aiming up starts only from standing or the low pose.
                        if (this.actionState != 0 && this.actionState != 4) {
                            break;
                        }
                        this.poseDirection = 3;
                        this.actionState = 3;
                        break;
                    }
                    case -4:
                    case Canvas.KEY_NUM6: { // 向右
                        // Turns the hero right and starts walking when standing, in the low pose,
                        // in state 8, or currently facing left, but never while rising in state 2;
                        // otherwise the held code is ignored.
                        if (this.actionState != 0 && this.facing != 1 && this.actionState != 8 && this.actionState != 4 || this.actionState == 2) {
                            break;
                        }
                        this.actionState = 1;
                        this.poseIndex = 1;
                        this.facing = 0;
                        this.poseDirection = this.facing;
                        break;
                    }
                    case -3:
                    case Canvas.KEY_NUM4: { // 向左
                        // Mirror of the right code: proceeds when standing, low, in state 8 or
                        // facing right, and never during state 2.
                        if (this.actionState != 0 && this.facing != 0 && this.actionState != 8 && this.actionState != 4 || this.actionState == 2) {
                            break;
                        }
                        this.actionState = 1;
                        this.poseIndex = 1;
                        this.facing = 1;
                        this.poseDirection = this.facing;
                        break;
                    }
                    case -2:
                    case Canvas.KEY_NUM8: { // 蹲下
                        // From standing it enters the low pose. Testing 46 px below the hero lets
                        // a climbable pickup under the feet start a climb down.
                        if (this.actionState == 0) this.actionState = 4;
                        if (this.checkHitTargets(0, 0, this.playerX, this.playerY + 46, g) == 0) {
                            this.poseDirection = 4;
                            this.actionState = 7;
                        }
                        break;
                    }
                    case -1:
                    case Canvas.KEY_NUM2: { // 跳跃
                        // Starts a straight jump unless already airborne or low. From the low pose
                        // this frame only stands up, and since the code is still held the jump
                        // starts on the next frame.
                        if (this.actionState != 2 && this.actionState != 5 && this.actionState != 4 && this.actionState != 8 && this.actionState != 9) {
                            this.actionState = 2;
                            this.actionTimer = this.jumpDuration;
                        }
                        if (this.actionState == 4) {
                            this.actionState = 0;
                        }
                        // Touching the climbable pickup turns the jump code into a climb instead.
                        if (this.checkHitTargets(0, 0, this.playerX, this.playerY, g) == 0) {
                            this.poseDirection = 4;
                            this.actionState = 7;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM0: { // 投掷手雷
                        // Runs once per press because pendingKey is cleared below. Up aims fold to
                        // the facing side so the throw is horizontal, and the folded poseDirection
                        // stays for later auto-fire. The grenade starts 16 px further right when
                        // facing right and 13 px lower in the low pose; none is thrown while
                        // climbing or with 0 ammo.
                        int ammoY = 0;
                        int ammoX = 0;
                        if (this.actionState != 7) this.poseIndex = 6;
                        if (this.actionState == 4) {
                            ammoY = 13;
                            this.poseIndex = 7;
                        }
                        if (this.poseDirection == 3) {
                            this.poseDirection = 0;
                        }
                        if (this.poseDirection == 2) {
                            this.poseDirection = 1;
                        }
                        if (this.poseDirection == 0) {
                            ammoX = 16;
                        }
                        if (this.actionState != 7 && this.ammo > 0) {
                            this.spawnBullet((short) 0, (short) 0, (short) 9, this.playerX + ammoX, this.playerY + ammoY);
                            this.ammo--;
                        }
                        this.pendingKey = 8888;
                        break;
                    }
                    case Canvas.KEY_NUM1: { // 向左跳
                        // Diagonal jump to the left unless already rising or falling; movingLeft
                        // keeps the drift going after the rise.
                        if (this.actionState != 8 && this.actionState != 5 && this.actionState != 2 && this.actionState != 9) {
                            this.actionState = 8;
                            this.actionTimer = this.jumpDuration;
                            this.movingLeft = true;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM3: { // 向右跳
                        if (this.actionState != 9 && this.actionState != 5 && this.actionState != 2 && this.actionState != 8) {
                            this.actionState = 9;
                            this.actionTimer = this.jumpDuration;
                            this.movingRight = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // 按武器射速自动开火
                if (this.fireTimer < bulletTable[this.weaponType][2]) {
                    this.fireTimer++;
                } else {
                    this.fireTimer = 0;
                    // Muzzle offset from the hero's top-left: 26 px right (40 in the low pose) or
                    // 9 px left, 14 px down (25 when low); upward shots start 7 px above, 12 px or
                    // 1 px in from the left.
                    int bulletX = 0;
                    int bulletY;
                    if (this.actionState == 4) {
                        bulletY = 25;
                    } else {
                        bulletY = 14;
                    }
                    if (this.poseDirection == 0) {
                        bulletX = 26;
                        if (this.actionState == 4) bulletX = 40;
                    }
                    if (this.poseDirection == 1) bulletX = -9;
                    if (this.poseDirection == 3) {
                        bulletX = 12;
                        bulletY = -7;
                    }
                    if (this.poseDirection == 2) {
                        bulletX = 1;
                        bulletY = -7;
                    }
                    // Weapons 0 to 2 fire one bullet of their own row. Weapon 3 fires rows 3 to 7
                    // together, and spawnBullet gives those cross offsets of -2 to 2, a five-way
                    // fan.
                    if (this.weaponType <= 2) {
                        if (this.poseDirection == 0 || this.poseDirection == 1 || this.poseDirection == 3 || this.poseDirection == 2) {
                            this.spawnBullet((short) 0, (short) 0, this.weaponType, this.playerX + bulletX, this.playerY + bulletY);
                        }
                    } else if (this.poseDirection == 0 || this.poseDirection == 1 || this.poseDirection == 3 || this.poseDirection == 2) {
                        for (int spread = 0; spread < 5; ++spread) {
                            this.spawnBullet((short) 0, (short) 0, (short) (this.weaponType + spread), this.playerX + bulletX, this.playerY + bulletY);
                        }
                    }
                }
                // Types 0 to 3 draw frames 0, 1, 1 and end after three updates. Types 4 and 5
                // start at 6 and count down, drawing frames 2, 2, 1, 1, 0, 0, and type 4 also
                // rises 8 px per frame. The draw still happens on the update that frees the slot.
                for (int effectIdx = 0; effectIdx < 50; ++effectIdx) {
                    if (this.effects[effectIdx][0] == 1) {
                        if (this.effects[effectIdx][1] == 0) {
                            if (this.effects[effectIdx][5] < 2) {
                                this.effects[effectIdx][5]++;
                            } else {
                                this.effects[effectIdx][0] = 0;
                            }
                        }
                        if (this.effects[effectIdx][1] > 0 && this.effects[effectIdx][1] <= 3) {
                            if (this.effects[effectIdx][5] < 2) {
                                this.effects[effectIdx][5]++;
                            } else {
                                this.effects[effectIdx][0] = 0;
                            }
                        }
                        if (this.effects[effectIdx][1] >= 4) {
                            if (this.effects[effectIdx][5] / 2 > 0) {
                                this.effects[effectIdx][5]--;
                                if (this.effects[effectIdx][1] == 4) {
                                    this.effects[effectIdx][3] = (short) (this.effects[effectIdx][3] - 8);
                                }
                            } else {
                                this.effects[effectIdx][0] = 0;
                            }
                        }
                        // Image 3 is a strip of four frames, each a quarter of its width; the
                        // other effect images use square frames as wide as the image is tall.
                        if (this.effects[effectIdx][4] == 3) {
                            drawSprite(g, this.effects[effectIdx][2], this.effects[effectIdx][3], this.effectImages[this.effects[effectIdx][4]], this.effects[effectIdx][5] / 2 * this.effectImages[this.effects[effectIdx][4]].getWidth() / 4, 0, this.effectImages[this.effects[effectIdx][4]].getWidth() / 4, this.effectImages[this.effects[effectIdx][4]].getHeight(), 20);
                        } else {
                            drawSprite(g, this.effects[effectIdx][2], this.effects[effectIdx][3], this.effectImages[this.effects[effectIdx][4]], this.effects[effectIdx][5] / 2 * this.effectImages[this.effects[effectIdx][4]].getHeight(), 0, this.effectImages[this.effects[effectIdx][4]].getHeight(), this.effectImages[this.effects[effectIdx][4]].getHeight(), 20);
                        }
                    }
                }
                for (int bulletIdx = 0; bulletIdx < 100; ++bulletIdx) {
                    // Each live bullet is drawn, checked, moved by (vx, vy) and checked again, so
                    // a hit at either end of the step counts.
                    if (this.bullets[bulletIdx][0] == 1) {
                        if (this.bullets[bulletIdx][1] == 0) {
                            // Hero rows 0 and 1 are drawn only when one velocity component is 0,
                            // which holds for every straight shot.
                            if (this.bullets[bulletIdx][2] == 0) {
                                if (this.bullets[bulletIdx][6] == 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4], this.bulletImages[4], 0, 0, 7, 6, 20);
                                if (this.bullets[bulletIdx][5] == 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4], this.bulletImages[4], 0, 0, 7, 6, 20);
                            }
                            if (this.bullets[bulletIdx][2] == 1) {
                                if (this.bullets[bulletIdx][6] == 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4], this.bulletImages[4], 7, 0, 10, 6, 20);
                                if (this.bullets[bulletIdx][5] == 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4], this.bulletImages[4], 7, 0, 10, 6, 20);
                            }
                            // Rockets pick the right-moving, left-moving or upright frame from the
                            // sign of vx.
                            if (this.bullets[bulletIdx][2] == 2) {
                                if (this.bullets[bulletIdx][5] > 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[1], 0, 0, 16, 8, 20);
                                if (this.bullets[bulletIdx][5] < 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[1], 0, 8, 16, 8, 20);
                                if (this.bullets[bulletIdx][5] == 0) drawSprite(g, this.bullets[bulletIdx][3] - 2, this.bullets[bulletIdx][4], this.bulletImages[1], 16, 0, 8, 16, 20);
                            }
                            if (this.bullets[bulletIdx][2] >= 3 && this.bullets[bulletIdx][2] <= 7) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4], this.bulletImages[4], 0, 0, 7, 6, 20);
                            if (this.bullets[bulletIdx][2] == 9) {
                                // Grenades cycle seven 9-px frames; enemy grenades use the same
                                // strip 45 px further right.
                                if (this.bullets[bulletIdx][7] < 6) this.bullets[bulletIdx][7]++; else this.bullets[bulletIdx][7] = 0;
                                if (this.bullets[bulletIdx][5] >= 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[3], this.bullets[bulletIdx][7] * 9, 0, 9, 9, 20);
                                if (this.bullets[bulletIdx][5] < 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[3], this.bullets[bulletIdx][7] * 9, 9, 9, 9, 20);
                            }
                        }
                        if (this.bullets[bulletIdx][1] == 1) {
                            if (this.bullets[bulletIdx][2] <= 1) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4], this.bulletImages[0], 15, 0, 5, 5, 20);
                            if (this.bullets[bulletIdx][2] == 2) {
                                if (this.bullets[bulletIdx][5] > 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[1], 0, 0, 16, 8, 20);
                                if (this.bullets[bulletIdx][5] < 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[1], 0, 8, 16, 8, 20);
                            }
                            if (this.bullets[bulletIdx][2] == 3) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4], this.bulletImages[4], 14, 0, 10, 6, 20);
                            if (this.bullets[bulletIdx][2] == 8) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[1], 24, 0, 8, 16, 20);
                            if (this.bullets[bulletIdx][2] == 9) {
                                if (this.bullets[bulletIdx][7] < 6) this.bullets[bulletIdx][7]++; else this.bullets[bulletIdx][7] = 0;
                                if (this.bullets[bulletIdx][5] >= 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[3], 45 + this.bullets[bulletIdx][7] * 9, 0, 9, 9, 20);
                                if (this.bullets[bulletIdx][5] < 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[3], 45 + this.bullets[bulletIdx][7] * 9, 9, 9, 9, 20);
                            }
                            if (this.bullets[bulletIdx][2] == 10) {
                                int frameX = 0;
                                // Type 10 changes frame after 10 and 15 frames of age, the same
                                // counter that starts its fall below.
                                if (this.bullets[bulletIdx][7] > 10) frameX = 1;
                                if (this.bullets[bulletIdx][7] > 15) frameX = 2;
                                if (this.bullets[bulletIdx][5] >= 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[2], frameX * 24, 16, 24, 16, 20);
                                if (this.bullets[bulletIdx][5] < 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[2], frameX * 24, 0, 24, 16, 20);
                            }
                            if (this.bullets[bulletIdx][2] == 11) {
                                if (this.bullets[bulletIdx][5] > 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[5], 0, 0, 24, 4, 20);
                                if (this.bullets[bulletIdx][5] < 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[5], 0, 4, 24, 4, 20);
                            }
                            if (this.bullets[bulletIdx][2] == 12) {
                                if (this.bullets[bulletIdx][5] > 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[6], 0, 0, 65, 15, 20);
                                if (this.bullets[bulletIdx][5] < 0) drawSprite(g, this.bullets[bulletIdx][3], this.bullets[bulletIdx][4] - 2, this.bulletImages[6], 0, 15, 65, 15, 20);
                            }
                        }
                        this.updateBullet(bulletIdx);
                        // x moves before the type-specific vertical rule, so the grenade arc below
                        // uses the new x.
                        this.bullets[bulletIdx][3] = (short) (this.bullets[bulletIdx][3] + this.bullets[bulletIdx][5]);
                        if (this.bullets[bulletIdx][2] >= 9) {
                            if (this.bullets[bulletIdx][2] == 9) {
                                // Grenade height follows screen x, not age. Moving right, y
                                // changes by -(50 - x) / 32 with Java truncation, dropping 1 px at
                                // x 90 and 4 px at x 200. Moving left, y changes by (70 - x) / 25,
                                // rising 5 px at x 200 and dropping 2 px at x 20.
                                if (this.bullets[bulletIdx][5] >= 0) this.bullets[bulletIdx][4] = (short) (this.bullets[bulletIdx][4] - (50 - this.bullets[bulletIdx][3]) / 32);
                                if (this.bullets[bulletIdx][5] < 0) this.bullets[bulletIdx][4] = (short) (this.bullets[bulletIdx][4] + (70 - this.bullets[bulletIdx][3]) / 25);
                            }
                            if (this.bullets[bulletIdx][2] == 10) {
                                // Type 10 flies level for 10 frames, then vy grows by 1 each
                                // frame; from direction 0 it starts at vx 6.
                                this.bullets[bulletIdx][7]++;
                                if (this.bullets[bulletIdx][7] > 10) this.bullets[bulletIdx][6]++;
                                this.bullets[bulletIdx][4] += this.bullets[bulletIdx][6];
                            }
                        } else {
                            // All other types keep a constant vy.
                            this.bullets[bulletIdx][4] += this.bullets[bulletIdx][6];
                        }
                        // Second check after the move; the active tests inside skip a bullet the
                        // first check already freed.
                        this.updateBullet(bulletIdx);
                    }
                }
                {
                    // 状态栏
                    // Back to screen coordinates for the status bar at the top.
                    g.translate(0, -112);
                    g.setClip(0, -112, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(this.goldIcon, 0, 0, 20);
                    // The icon ends at the right edge.
                    g.drawImage(this.lifeIcon, GameCanvas.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(this.healthBarImage, this.goldIcon.getWidth(), 0, 20);
                    // Status numbers: lives at (27, 16) and grenades at (63, 2) from Font.png,
                    // gold 28 px from the right edge, score from num.png.
                    this.drawText(g, 0, new StringBuffer().append("X").append(this.lives).toString(), 27, 16);
                    this.drawText(g, 0, new StringBuffer().append("X").append(this.ammo).toString(), 63, 2);
                    this.drawText(g, 0, String.valueOf(this.gold), GameCanvas.screenWidth - 28, 3);
                    this.drawText(g, 1, String.valueOf(this.score), 54, 13);
                    // Health bar: a black rectangle ending at x 47 hides the lost part, 2 px per 8
                    // health. Health 50 gives 6, a 12-px rectangle from x 35; full health gives
                    // width 0.
                    int healthVal = this.health / 8;
                    g.setColor(0);
                    g.fillRect(47 - (12 - healthVal << 1), 4, 12 - healthVal << 1, 5);
                    // -7 during play opens the in-game menu; the play state is kept as it is, and
                    // menu choice 1 returns to it.
                    if (this.pendingKey == -7) {
                        this.screenState = 8;
                        this.gameMenuState = 0;
                        this.pendingKey = 8888;
                    }
                }
                break;
            }
            case 4:
                this.drawGameOver(g);
                break;
            case 5:
                this.drawGameStart(g);
                break;
            case 6:
                this.drawWinScreen(g);
                break;
            case 7:
                this.drawWeaponShop(g);
                break;
            case 8:
                this.drawGameMenu(g);
                break;
            case 60:
                this.drawCutscene(g);
                break;
            default:
                break;
        }
    }

    public final void run() {
        this.screenState = 3;
        // The thread starts the story screen from its first step.
        this.screenState = 0;
        this.subState = 0;

        // Loops until an exit screen clears running; each pass paints synchronously through
        // serviceRepaints before sleeping.
        while (running) {
            try {
                this.repaint();
                this.serviceRepaints();
                // frameStartMillis is taken right after the sleep, so this subtracts the time
                // spent painting: a 30 ms paint sleeps 50 ms, and a paint of 80 ms or more still
                // sleeps 15 ms, as does the first pass, when frameStartMillis is 0.
                this.sleepMillis = 80L - (System.currentTimeMillis() - this.frameStartMillis);
                if (this.sleepMillis <= 0L) {
                    this.sleepMillis = 15L;
                }
                Thread.sleep(this.sleepMillis);
                this.frameStartMillis = System.currentTimeMillis();
                if (this.gold > 999) {
                    this.gold = 999;
                }
                if (this.gold < 0) {
                    this.gold = 0;
                }
            } catch (Exception e) {
                // An exception in one frame is printed, and the loop goes on with the next frame.
                e.printStackTrace();
            }
        }
        // Once the loop ends, destroyApp(true) is called on MetalPanic.instance when one exists.
        if (MetalPanic.instance != null) {
            MetalPanic.instance.destroyApp(true);
        }
    }

    /**
     * On hide, saves the current screen in pausedState, switches to -1 and stops music when sound
     * is on; if already paused it does nothing. showNotify is empty, so the pause screen waits for
     * a key.
     */
    public final void hideNotify() {
        if (this.pausedState == -5) {
            this.pausedState = this.screenState;
            this.screenState = -1;
            this.pendingKey = 8888;
            if (this.soundOn && this.screenState != 0) {
                stopMusic();
            }
        }
    }

    public final void showNotify() {
    }

    /**
     * Only the latest code is kept, so a second key pressed while another is held replaces it.
     */
    public final void keyPressed(int keyCode) {
        this.pendingKey = keyCode;
    }

    /**
     * Any release clears the code, even while another key is still held.
     */
    public final void keyReleased(int keyCode) {
        this.pendingKey = 8888;
    }

    /**
     * Draws one page of text over bg.png and returns 1 when -7 asks to leave, 0 otherwise; the
     * caller frees bgImage and buttonImage. Codes 5 and -2 page forward and -1 pages back, and
     * pendingKey is cleared on every call, so each press moves one page.
     */
    private byte showTextPage(Graphics g, String str) {
        try {
            if (this.bgImage == null) {
                this.bgImage = Image.createImage("/bg.png");
            }
            if (this.buttonImage == null) {
                this.buttonImage = Image.createImage("/button2.png");
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(this.bgImage, 0, 0, 0);
        // The button image is clipped to the right half of the screen.
        g.setClip(GameCanvas.screenWidth / 2, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
        g.drawImage(this.buttonImage, 0, GameCanvas.screenHeight - this.buttonImage.getHeight(), 0);
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.setGameFont(g);

        int lineCount = 0;
        // Skips whole pages: the scan stops at the first character after 8 * textScroll newlines,
        // so for textScroll 1 it stops just past the eighth newline.
        int charIndex = 0;

        // 找到当前应该从第几个字符开始绘制
        for (; charIndex < str.length() && lineCount / 8 < this.textScroll; ++charIndex) {
            if (str.charAt(charIndex) == '\n') {
                ++lineCount;
            }
        }

        // 如果还有内容未显示，则继续绘制文本
        if (charIndex < str.length()) {
            // Draws up to 8 lines starting at the page's first character.
            this.drawWrappedText(g, str, 24, 32, charIndex, 8, 1000);
        } else {
            // Past the end the page index steps back, so a forward press on the last page shows
            // one empty frame that is undone on the next.
            --this.textScroll;
        }

        switch (this.pendingKey) {
            case -7: {
                this.pendingKey = 8888;
                return 1;
            }
            case Canvas.KEY_NUM5:
            case -2: {
                if (charIndex < str.length()) {
                    ++this.textScroll;
                }
                break;
            }
            case -1: {
                if (this.textScroll > 0) {
                    --this.textScroll;
                }
                break;
            }
            default:
                break;
        }

        // Cleared whatever the key was, so holding a key does not keep paging.
        this.pendingKey = 8888;
        return 0;
    }

    private void setGameFont(Graphics g) {
        g.setFont(this.font);
    }

    /**
     * Draws text from a bitmap strip with one cell per character: index 0 uses Font.png in 8-px
     * cells, 1 uses num.png in 7-px cells. A one-character String's hashCode is its char value, so
     * the cell is char - 48: '7' is cell 7, and the strip is drawn 56 px left under an 8-px clip.
     */
    private void drawText(Graphics g, int index, String text, int x, int y) {
        // 加载图像
        try {
            if (fontImage == null) {
                fontImage = Image.createImage("/Font.png");
            }
            if (numberImage == null) {
                numberImage = Image.createImage("/num.png");
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        for (int i = 0; i < text.length(); ++i) {
            String sub = text.substring(i, i + 1);
            int charCode = sub.hashCode();
            // Characters are always placed fontCharWidth apart, so 7-px digits from num.png sit 8
            // px apart.
            int posX = i * this.fontCharWidth + x;
            int glyph = charCode - 32;

            if (index == 0) {
                g.setClip(posX, y, this.fontCharWidth, fontImage.getHeight());
                g.drawImage(fontImage, posX - (glyph - 16) * this.fontCharWidth, y, 20);
            }

            if (index == 1) {
                g.setClip(posX, y, this.digitWidth, numberImage.getHeight());
                g.drawImage(numberImage, posX - (glyph - 16) * this.digitWidth, y, 20);
            }
        }

        // Restores the caller's clip, which the per-character clips replaced.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws str from index start, breaking only at '\n', at the last character, or every 1000
     * characters, and stops after maxLines lines. Lines are font height + 3 apart with a 2-px top
     * offset; pixel wrapping is left to wrapText.
     */
    private void drawWrappedText(Graphics g, String str, int x, int y, int start, int maxLines, int wrapWidth) {
        String currentLine = "";
        int lineCount = 0;
        int charCount = 0;

        for (int i = start; i < str.length() && lineCount < maxLines; ++i) {
            if (str.charAt(i) != '\n') {
                currentLine = new StringBuffer().append(currentLine).append(str.charAt(i)).toString();
            }

            // The check on the last index also flushes a final line that has no newline.
            if (++charCount >= 1000 || str.charAt(i) == '\n' || i >= str.length() - 1) {
                g.drawString(currentLine, x, y + lineCount * (this.font.getHeight() + 3) + 2, 0);
                ++lineCount;
                charCount = 0;
                currentLine = "";
            }
        }
    }

    /**
     * Draws the w x h region at (sx, sy) of img at (x, y) by clipping to the destination and
     * drawing the whole image shifted by (sx, sy), anchored with 20, TOP | LEFT. The caller's clip
     * is saved and restored around it.
     */
    private static void drawSprite(Graphics g, int x, int y, Image img, int sx, int sy, int w, int h, int flags) {
        int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, 20);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Uses strict comparisons, so boxes that only share an edge do not overlap. A zero width on
     * either box makes it a vertical line that must fall strictly inside the other box's x range,
     * which checkHitTargets uses for its side tests.
     */
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 > x2 && x1 < x2 + w2 && y1 < y2 + h2 && y1 + h1 > y2) {
            return true;
        }
        return false;
    }

    /**
     * Intro: subState 0 starts music, 1 runs the title animation, 2 waits for a key, 3 plays the
     * illustrated story, 4 loads the play images and opens the main menu.
     */
    private void drawStory(Graphics g) {
        switch (this.subState) {
            case 0: {
                // The sound setting comes from Settings once, at the start of the intro.
                this.soundOn = Settings.soundEnabled;
                if (this.soundOn) {
                    playMusic();
                }
                ++this.subState;
                return;
            }
            case 1: {
                this.drawTitleScreen(g);
                return;
            }
            case 2: {
                try {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.drawImage(this.titleImage, 0, 0, 0);
                    g.drawImage(this.titleImages[0], 30, 170, 0);
                    g.drawImage(this.titleImages[1], 100, 210, 0);
                    g.setColor(0xFFFFFF);
                    // Prompt blink: shown while titleFrame is 0 to 5; at 6 it resets and
                    // increments to 1, so the prompt is hidden one frame in six.
                    if (this.titleFrame < 6) {
                        g.setFont(this.font);
                        g.drawString("\u041d\u0430\u0436\u043c\u0438\u0442\u0435 5", 75, GameCanvas.screenHeight - 40, 0);
                    } else if (this.titleFrame < 10) {
                        this.titleFrame = 0;
                    }
                    ++this.titleFrame;
                } catch (Exception e) {
                }
                // Any key frees the title images and moves on.
                if (this.pendingKey != 8888) {
                    this.pendingKey = 8888;
                    this.titleImage = null;
                    this.titleImages = null;
                    System.gc();
                    ++this.subState;
                    return;
                }
                break;
            }
            case 3: {
                // 开场CG
                try {
                    // Loaded once; a failed load leaves the rest of the array unloaded.
                    if (this.cgImages == null) {
                        this.cgImages = new Image[5];
                        for (int i = 0; i < 5; ++i) {
                            this.cgImages[i] = Image.createImage(new StringBuffer().append("/cg").append(i).append(".png").toString());
                        }
                    }
                } catch (Exception e) {
                }
                g.setColor(0x0);
                g.setFont(this.font);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(this.cgImages[4], 0, 0, 0);
                // Timeline at one step per frame. The first picture slides in until frame 40 (x =
                // 6f - 280 reaches -40) and holds to 70; the second slides in from the right until
                // 110 and holds to 140; the third rises 12 px per frame until 151. From 170 to 202
                // another overlay appears at each step, with shakes between; from 210 to 230
                // everything slides away. -7 jumps to the end of the segment.
                if (this.cgFrame < 40) {
                    g.drawImage(this.cgImages[0], this.cgFrame * 6 - GameCanvas.screenWidth - 40, 0, 0);
                    g.setColor(0xFFFFFF);
                    this.drawWrappedText(g, this.storyText1, 4, this.cgImages[0].getHeight() + 20, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 70;
                    }
                } else if (this.cgFrame < 70) {
                    g.drawImage(this.cgImages[0], -40, 0, 0);
                    g.setColor(0xFFFFFF);
                    this.drawWrappedText(g, this.storyText1, 4, this.cgImages[0].getHeight() + 20, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 70;
                    }
                } else if (this.cgFrame < 110) {
                    g.drawImage(this.cgImages[0], -40, 0, 0);
                    // At frame 110 this gives 240 - 240 - 40 = -40, the rest position held
                    // afterwards.
                    g.drawImage(this.cgImages[1], GameCanvas.screenWidth - (this.cgFrame - 70) * 6 - 40, this.cgImages[0].getHeight(), 0);
                    g.setColor(0xFFFFFF);
                    this.drawWrappedText(g, this.storyText2, 4, GameCanvas.screenHeight - 130 + 20, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 140;
                    }
                } else if (this.cgFrame < 140) {
                    g.drawImage(this.cgImages[0], -40, 0, 0);
                    g.drawImage(this.cgImages[1], -40, this.cgImages[0].getHeight(), 0);
                    g.setColor(0xFFFFFF);
                    this.drawWrappedText(g, this.storyText2, 4, GameCanvas.screenHeight - 130 + 20, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 140;
                    }
                } else if (this.cgFrame < 151) {
                    g.drawImage(this.cgImages[0], -40, 0, 0);
                    g.drawImage(this.cgImages[1], -40, this.cgImages[0].getHeight(), 0);
                    // Rises from y 318 at frame 140 to 198 at frame 150, then rests at 192 (screen
                    // height minus 128).
                    g.drawImage(this.cgImages[2], -40, GameCanvas.screenHeight - 2 - (this.cgFrame - 140) * 12, 0);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 155;
                    }
                } else if (this.cgFrame < 170) {
                    g.drawImage(this.cgImages[0], -40, 0, 0);
                    g.drawImage(this.cgImages[1], -40, this.cgImages[0].getHeight(), 0);
                    g.drawImage(this.cgImages[2], -40, GameCanvas.screenHeight - 128, 0);
                    g.setColor(0xFFFFFFF);
                    this.drawWrappedText(g, this.storyText3, 4, GameCanvas.screenHeight - 30, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 170;
                    }
                } else if (this.cgFrame < 172) {
                    g.drawImage(this.cgImages[0], -40, 0, 0);
                    g.drawImage(this.cgImages[1], -40, this.cgImages[0].getHeight(), 0);
                    g.drawImage(this.cgImages[2], -40, GameCanvas.screenHeight - 128, 0);
                    g.drawImage(this.cgImages[3], 100, 10, 0);
                    g.setColor(0xFFFFFFF);
                    this.drawWrappedText(g, this.storyText3, 4, GameCanvas.screenHeight - 30, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 202;
                    }
                } else if (this.cgFrame < 178) {
                    // (nextInt() >>> 1) is non-negative, so % 11 gives 0 to 10 and each offset is
                    // -5 to 5, new on every frame.
                    int shake1 = (this.shakeRandom.nextInt() >>> 1) % 11 - 5;
                    int shake2 = (this.shakeRandom.nextInt() >>> 1) % 11 - 5;
                    g.drawImage(this.cgImages[0], shake1 - 40, shake2, 0);
                    g.drawImage(this.cgImages[1], shake1 - 40, this.cgImages[0].getHeight() + shake2, 0);
                    g.drawImage(this.cgImages[2], shake1 - 40, GameCanvas.screenHeight - 128 + shake2, 0);
                    g.drawImage(this.cgImages[3], shake1 + 100, shake2 + 10, 0);
                    g.setColor(0xFFFFFFF);
                    this.drawWrappedText(g, this.storyText3, 4, GameCanvas.screenHeight - 30, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 202;
                    }
                } else if (this.cgFrame < 180) {
                    g.drawImage(this.cgImages[0], -40, 0, 0);
                    g.drawImage(this.cgImages[1], -40, this.cgImages[0].getHeight(), 0);
                    g.drawImage(this.cgImages[2], -40, GameCanvas.screenHeight - 128, 0);
                    g.drawImage(this.cgImages[3], 100, 10, 0);
                    g.drawImage(this.cgImages[3], 30, this.cgImages[0].getHeight() + 10, 0);
                    g.setColor(0xFFFFFFF);
                    this.drawWrappedText(g, this.storyText3, 4, GameCanvas.screenHeight - 30, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 202;
                    }
                } else if (this.cgFrame < 186) {
                    int shake3 = (this.shakeRandom.nextInt() >>> 1) % 11 - 5;
                    int shake4 = (this.shakeRandom.nextInt() >>> 1) % 11 - 5;
                    g.drawImage(this.cgImages[0], shake3 - 40, shake4, 0);
                    g.drawImage(this.cgImages[1], shake3 - 40, this.cgImages[0].getHeight() + shake4, 0);
                    g.drawImage(this.cgImages[2], shake3 - 40, GameCanvas.screenHeight - 128 + shake4, 0);
                    g.drawImage(this.cgImages[3], shake3 + 100, shake4 + 10, 0);
                    g.drawImage(this.cgImages[3], shake3 + 30, this.cgImages[0].getHeight() + 10 + shake4, 0);
                    g.setColor(0xFFFFFFF);
                    this.drawWrappedText(g, this.storyText3, 4, GameCanvas.screenHeight - 30, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 202;
                    }
                } else if (this.cgFrame < 188) {
                    g.drawImage(this.cgImages[0], -40, 0, 0);
                    g.drawImage(this.cgImages[1], -40, this.cgImages[0].getHeight(), 0);
                    g.drawImage(this.cgImages[2], -40, GameCanvas.screenHeight - 128, 0);
                    g.drawImage(this.cgImages[3], 100, 10, 0);
                    g.drawImage(this.cgImages[3], 30, this.cgImages[0].getHeight() + 10, 0);
                    g.drawImage(this.cgImages[3], 120, GameCanvas.screenHeight - 128 + 10, 0);
                    g.setColor(0xFFFFFFF);
                    this.drawWrappedText(g, this.storyText3, 4, GameCanvas.screenHeight - 30, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 202;
                    }
                } else if (this.cgFrame < 194) {
                    int shake5 = (this.shakeRandom.nextInt() >>> 1) % 11 - 5;
                    int shake6 = (this.shakeRandom.nextInt() >>> 1) % 11 - 5;
                    g.drawImage(this.cgImages[0], shake5 - 40, shake6, 0);
                    g.drawImage(this.cgImages[1], shake5 - 40, this.cgImages[0].getHeight() + shake6, 0);
                    g.drawImage(this.cgImages[2], shake5 - 40, GameCanvas.screenHeight - 128 + shake6, 0);
                    g.drawImage(this.cgImages[3], shake5 + 100, shake6 + 10, 0);
                    g.drawImage(this.cgImages[3], shake5 + 30, this.cgImages[0].getHeight() + 10 + shake6, 0);
                    g.drawImage(this.cgImages[3], shake5 + 120, GameCanvas.screenHeight - 128 + 10 + shake6, 0);
                    g.setColor(0xFFFFFFF);
                    this.drawWrappedText(g, this.storyText3, 4, GameCanvas.screenHeight - 30, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 202;
                    }
                } else if (this.cgFrame < 196) {
                    g.drawImage(this.cgImages[0], -40, 0, 0);
                    g.drawImage(this.cgImages[1], -40, this.cgImages[0].getHeight(), 0);
                    g.drawImage(this.cgImages[2], -40, GameCanvas.screenHeight - 128, 0);
                    g.drawImage(this.cgImages[3], 100, 10, 0);
                    g.drawImage(this.cgImages[3], 30, this.cgImages[0].getHeight() + 10, 0);
                    g.drawImage(this.cgImages[3], 120, GameCanvas.screenHeight - 128 + 10, 0);
                    g.drawImage(this.cgImages[3], 160, this.cgImages[0].getHeight() + 10, 0);
                    g.setColor(0xFFFFFFF);
                    this.drawWrappedText(g, this.storyText3, 4, GameCanvas.screenHeight - 30, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 202;
                    }
                } else if (this.cgFrame < 202) {
                    int shake7 = (this.shakeRandom.nextInt() >>> 1) % 11 - 5;
                    int shake8 = (this.shakeRandom.nextInt() >>> 1) % 11 - 5;
                    g.drawImage(this.cgImages[0], shake7 - 40, shake8, 0);
                    g.drawImage(this.cgImages[1], shake7 - 40, this.cgImages[0].getHeight() + shake8, 0);
                    g.drawImage(this.cgImages[2], shake7 - 40, GameCanvas.screenHeight - 128 + shake8, 0);
                    g.drawImage(this.cgImages[3], shake7 + 100, shake8 + 10, 0);
                    g.drawImage(this.cgImages[3], shake7 + 30, this.cgImages[0].getHeight() + 10 + shake8, 0);
                    g.drawImage(this.cgImages[3], shake7 + 120, GameCanvas.screenHeight - 128 + 10 + shake8, 0);
                    g.drawImage(this.cgImages[3], shake7 + 160, this.cgImages[0].getHeight() + 10 + shake8, 0);
                    g.setColor(0xFFFFFFF);
                    this.drawWrappedText(g, this.storyText3, 4, GameCanvas.screenHeight - 30, 0, 100, 1000);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 202;
                    }
                } else if (this.cgFrame < 210) {
                    g.drawImage(this.cgImages[0], -40, 0, 0);
                    g.drawImage(this.cgImages[1], -40, this.cgImages[0].getHeight(), 0);
                    g.drawImage(this.cgImages[2], -40, GameCanvas.screenHeight - 128, 0);
                    g.drawImage(this.cgImages[3], 100, 10, 0);
                    g.drawImage(this.cgImages[3], 30, this.cgImages[0].getHeight() + 10, 0);
                    g.drawImage(this.cgImages[3], 120, GameCanvas.screenHeight - 128 + 10, 0);
                    g.drawImage(this.cgImages[3], 160, this.cgImages[0].getHeight() + 10, 0);
                    g.setColor(0xFFFFFFF);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 210;
                    }
                } else if (this.cgFrame < 220) {
                    // From frame 210 the rows part at 24 px per frame, the first row moving right
                    // and the second left.
                    g.drawImage(this.cgImages[0], -40 + (this.cgFrame - 210) * 24, 0, 0);
                    g.drawImage(this.cgImages[1], -40 - (this.cgFrame - 210) * 24, this.cgImages[0].getHeight(), 0);
                    g.drawImage(this.cgImages[2], -40, GameCanvas.screenHeight - 128, 0);
                    g.drawImage(this.cgImages[3], 100 + (this.cgFrame - 210) * 24, 10, 0);
                    g.drawImage(this.cgImages[3], 30 - (this.cgFrame - 210) * 24, this.cgImages[0].getHeight() + 10, 0);
                    g.drawImage(this.cgImages[3], 120, GameCanvas.screenHeight - 128 + 10, 0);
                    g.drawImage(this.cgImages[3], 160 - (this.cgFrame - 210) * 24, this.cgImages[0].getHeight() + 10, 0);
                    g.setColor(0xFFFFFFF);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 220;
                    }
                } else if (this.cgFrame < 230) {
                    // The last picture and its overlay rise 24 px per frame for the final ten
                    // frames.
                    g.drawImage(this.cgImages[2], -40, GameCanvas.screenHeight - 128 - (this.cgFrame - 220) * 24, 0);
                    g.drawImage(this.cgImages[3], 120, GameCanvas.screenHeight - 128 + 10 - (this.cgFrame - 220) * 24, 0);
                    g.setColor(0xFFFFFFF);
                    if (this.pendingKey == -7) {
                        this.pendingKey = 8888;
                        this.cgFrame = 230;
                    }
                }
                g.setColor(0xFFFFFF);
                g.drawString("\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", GameCanvas.screenWidth - this.font.stringWidth("\u041f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c") - 2, GameCanvas.screenHeight - this.font.getHeight() - 2, 0);
                // After frame 230 the pictures are freed, cgFrame is reset and the intro moves on.
                ++this.cgFrame;
                if (this.cgFrame > 230) {
                    this.cgFrame = 0;
                    ++this.subState;
                    this.cgImages = null;
                    System.gc();
                }
                return;
            }
            case 4: {
                try {
                    System.out.println(true);
                    this.titleImage = null;
                    System.gc();
                    // One try covers every load, so the first missing image leaves that one and
                    // all later ones unloaded.
                    try {
                        this.heroImage = Image.createImage("/hero.png");
                        this.heroImageAlt = Image.createImage("/hero1.png");
                        this.healthBarImage = Image.createImage("/bloodbar.png");
                        this.mapTiles = Image.createImage("/map.png");
                        this.enemyImages[0] = Image.createImage("/enemies0.png");
                        this.enemyImages[1] = Image.createImage("/arm.png");
                        this.enemyImages[2] = Image.createImage("/airscrew1.png");
                        this.enemyImages[3] = Image.createImage("/airscrew2.png");
                        this.enemyImages[4] = Image.createImage("/enemies1.png");
                        this.bulletImages[0] = Image.createImage("/bullet1.png");
                        this.bulletImages[1] = Image.createImage("/bullet2.png");
                        this.bulletImages[2] = Image.createImage("/bullet3.png");
                        this.bulletImages[3] = Image.createImage("/bullet4.png");
                        this.bulletImages[4] = Image.createImage("/bullet5.png");
                        this.bulletImages[5] = Image.createImage("/20.png");
                        this.effectImages[0] = Image.createImage("/blood.png");
                        this.effectImages[1] = Image.createImage("/explode1.png");
                        this.effectImages[2] = Image.createImage("/explode2.png");
                        this.effectImages[3] = Image.createImage("/explode3.png");
                        this.propertyImage = Image.createImage("/property.png");
                        this.lifeIcon = Image.createImage("/12.png");
                        this.goldIcon = Image.createImage("/13.png");
                        this.shopIcon = Image.createImage("/10.png");
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                    this.screenState = 1;
                    this.subState = 0;
                    this.selectedMenu = 0;
                    return;
                } catch (Exception e) {
                    break;
                }
            }
            default:
                break;
        }
    }

    /**
     * Title animation over 22 frames: image 0 drops 30 px per frame to y 180 by frame 6 and shakes
     * around 170 for five frames; then image 1 drops to y 120 by frame 16 and shakes around 210.
     * After that both rest at 170 and 210, and subState advances.
     */
    private void drawTitleScreen(Graphics g) {
        if (this.titleImages == null) {
            this.titleImages = new Image[2];
            try {
                if (this.titleImage == null) {
                    this.titleImage = Image.createImage("/title1.png");
                }
                for (int i = 0; i < 2; ++i) {
                    this.titleImages[i] = Image.createImage(new StringBuffer().append("/s").append(i).append(".png").toString());
                }
            } catch (Exception e) {
            }
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(this.titleImage, 0, 0, 0);

        // The drop writes frame * 30 directly, so frame 6 gives 180 before the shake settles it at
        // 170.
        if (this.titleAnimFrame < 7) {
            g.drawImage(this.titleImages[0], 30, this.titleAnimFrame * 30, 0);
        } else if (this.titleAnimFrame < 12) {
            int shake = (this.shakeRandom.nextInt() >>> 1) % 11 - 5;
            g.drawImage(this.titleImages[0], 30, shake + 170, 0);
        } else if (this.titleAnimFrame < 17) {
            g.drawImage(this.titleImages[0], 30, 170, 0);
            g.drawImage(this.titleImages[1], 100, (this.titleAnimFrame - 12) * 30, 0);
        } else if (this.titleAnimFrame < 22) {
            int shake = (this.shakeRandom.nextInt() >>> 1) % 11 - 5;
            g.drawImage(this.titleImages[0], 30, 170, 0);
            g.drawImage(this.titleImages[1], 100, shake + 210, 0);
        }

        // Returns during the animation; frame 22 draws the final layout once and hands over.
        if (this.titleAnimFrame < 22) {
            ++this.titleAnimFrame;
            return;
        }
        g.drawImage(this.titleImages[0], 30, 170, 0);
        g.drawImage(this.titleImages[1], 100, 210, 0);
        ++this.subState;
    }

    /**
     * Reveals loading0.png from the bottom up over loading1.png, 16 px per frame; after 21 frames
     * it frees both images and starts play.
     */
    private void drawLoadingScreen(Graphics g) {
        try {
            if (this.loadingBar == null) {
                this.loadingBar = Image.createImage("/loading0.png");
                this.loadingBackground = Image.createImage("/loading1.png");
            }
        } catch (Exception e) {
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(this.loadingBackground, 0, 0, 0);

        // Progress 10 shows the bottom 160 px, y 160 to 320.
        g.setClip(0, GameCanvas.screenHeight - (this.loadingProgress << 4), GameCanvas.screenWidth, this.loadingProgress << 4);
        g.drawImage(this.loadingBar, 0, 0, 0);
        ++this.loadingProgress;

        // Play begins here with map, pools and hero already prepared by the caller.
        if (this.loadingProgress > 20) {
            this.loadingProgress = 0;
            this.screenState = 2;
            this.subState = 0;
            this.loadingBar = null;
            this.loadingBackground = null;
            System.gc();
        }
    }

    private void drawCutscene(Graphics g) {
        if (System.currentTimeMillis() < 0L) {
            try {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                this.nowMillis = System.currentTimeMillis();
                if (this.nowMillis - this.lastSceneMillis >= 1000L) {
                    this.lastSceneMillis = System.currentTimeMillis();
                    ++this.sceneFrame;

                    if (this.sceneFrame % 2 == 0) {
                        this.cutsceneImage = Image.createImage("/secen1.png");
                        System.out.println("secen1");
                    }

                    if (this.sceneFrame % 2 == 1) {
                        this.cutsceneImage = Image.createImage("/secen2.png");
                        System.out.println("secen2");
                    }

                    if (this.sceneFrame == 10) {
                        this.sceneFrame = 0;
                    }
                }

                g.drawImage(this.cutsceneImage,
                        GameCanvas.screenWidth - this.cutsceneImage.getWidth() >> 1,
                        GameCanvas.screenHeight - this.cutsceneImage.getHeight() >> 1,
                        20);
                return;
            } catch (Exception e) {
                return;
            }
        }
        this.cutsceneImage = null;
        System.gc();
        this.screenState = 100;
    }

    /**
     * Main menu and the screens reached from it through subState: 0 the list, 1 new game, 2 help,
     * 3 sound, 4 credits, 5 and 6 the two exit dialogs, 7 the new-or-continue choice, 8 continue.
     */
    private void drawMainMenu(Graphics g) {
        switch (this.subState) {
            case 0: {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0x0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0x0);
                try {
                    if (this.menuBackground == null) {
                        this.menuBackground = Image.createImage("/menubg.png");
                    }
                    if (this.mainMenuImage == null) {
                        this.mainMenuImage = Image.createImage("/menu.png");
                    }
                    if (this.menuIndexImage == null) {
                        this.menuIndexImage = Image.createImage("/menuindex.png");
                    }
                } catch (Exception e) {
                }
                g.drawImage(this.menuBackground, 0, 0, 20);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The cursor image sits 48 px lower per item; images stay loaded while browsing
                // and are freed once an item is chosen.
                g.drawImage(this.menuIndexImage, 0, 10 + this.selectedMenu * 48, 0);
                g.drawImage(this.mainMenuImage, 7, 23, 0);

                // Codes 5, -5 and -6 choose; 8 and -2 move down; 2 and -1 move up.
                switch (this.pendingKey) {
                    case Canvas.KEY_NUM5:
                    case -5:
                    case -6:
                        // Item 0 opens the new-or-continue choice (7); items 1 to 5 map to
                        // subStates 2 to 6.
                        this.subState = this.selectedMenu == 0 ? 7 : this.selectedMenu + 1;
                        this.pendingKey = 8888;
                        this.menuBackground = null;
                        this.menuIndexImage = null;
                        System.gc();
                        break;
                    case Canvas.KEY_NUM8:
                    case -2:
                        // Wraps from the last of the six items back to the first.
                        if (this.selectedMenu < this.mainMenuItems.length - 1) {
                            ++this.selectedMenu;
                        } else {
                            this.selectedMenu = 0;
                        }
                        this.pendingKey = 8888;
                        break;
                    case Canvas.KEY_NUM2:
                    case -1:
                        if (this.selectedMenu > 0) {
                            --this.selectedMenu;
                        } else {
                            this.selectedMenu = (byte) (this.mainMenuItems.length - 1);
                        }
                        this.pendingKey = 8888;
                        break;
                    default:
                        break;
                }
                break;
            }
            // New game: resets the run totals and opens the intro screen of drawGameStart.
            case 1: {
                this.menuBackground = null;
                System.gc();
                this.screenState = 5;
                this.stage = 0;
                this.score = 0;
                this.lives = 2;
                this.health = 100;
                this.gold = 0;
                this.subState = 0;
                this.pendingKey = 8888;
                this.firstVisit = true;
                break;
            }
            case 2: {
                // Help page; showTextPage returns non-zero on -7, and its images are freed on the
                // way out.
                if (this.showTextPage(g, this.introText) != 0) {
                    this.subState = 0;
                    this.bgImage = null;
                    this.buttonImage = null;
                    System.gc();
                }
                break;
            }
            case 3: {
                this.drawSoundMenu(g);
                break;
            }
            case 4: {
                // Credits page, handled the same way as help.
                if (this.showTextPage(g, this.creditsText) != 0) {
                    this.subState = 0;
                    this.bgImage = null;
                    this.buttonImage = null;
                    System.gc();
                }
                break;
            }
            case 5: {
                // Item 4's exit dialog: exitChoice 1 offers the link.
                this.exitChoice = 1;
                this.screenState = -4;
                this.subState = 0;
                this.pendingKey = 8888;
                break;
            }
            case 6: {
                // Item 5's exit dialog.
                this.exitChoice = 0;
                this.screenState = -4;
                this.subState = 0;
                this.pendingKey = 8888;
                break;
            }
            case 7: {
                // 新游戏 / 继续游戏
                try {
                    if (this.soundBackground == null) {
                        this.soundBackground = Image.createImage("/soundbg.png");
                    }
                    if (this.optionsMenuImage == null) {
                        this.optionsMenuImage = Image.createImage("/menu1.png");
                    }
                    if (this.buttonImage == null) {
                        this.buttonImage = Image.createImage("/button2.png");
                    }
                    if (this.cursorImage == null) {
                        this.cursorImage = Image.createImage("/menuindex1.png");
                    }
                } catch (Exception e) {
                }
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(this.soundBackground, 0, 0, 0);
                // Cursor at 72 + 53 per option, the same layout as the sound page, which shares
                // soundbg.png.
                g.drawImage(this.cursorImage, 35, 72 + this.optionIndex * 53, 0);
                g.drawImage(this.optionsMenuImage, 60, 84, 0);
                g.setClip(GameCanvas.screenWidth / 2, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
                g.drawImage(this.buttonImage, 0, GameCanvas.screenHeight - this.buttonImage.getHeight(), 0);
                switch (this.pendingKey) {
                    // -7 returns to the main list and frees this page's images.
                    case -7:
                        this.pendingKey = 8888;
                        this.gameMenuState = 0;
                        this.gameMenuIndex = 0;
                        this.subState = 0;
                        this.selectedMenu = 0;
                        this.soundBackground = null;
                        this.soundMenuImage = null;
                        this.buttonImage = null;
                        this.cursorImage = null;
                        System.gc();
                        break;
                    case Canvas.KEY_NUM5:
                    case -5:
                    case -6:
                        // Option 0 starts a new game (1), option 1 continues (8); pendingKey is
                        // left set here, and both targets clear it.
                        this.subState = this.optionIndex == 0 ? 1 : 8;
                        this.soundBackground = null;
                        this.buttonImage = null;
                        this.cursorImage = null;
                        this.optionsMenuImage = null;
                        System.gc();
                        break;
                    // With only two options, both directions toggle.
                    case -2:
                        this.optionIndex = this.optionIndex == 0 ? 1 : 0;
                        this.pendingKey = 8888;
                        break;
                    case -1:
                        this.optionIndex = this.optionIndex == 0 ? 1 : 0;
                        this.pendingKey = 8888;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 8: {
                // Continue: only score, gold, stage and lives come from the save. drawGameStart
                // subState 1 then loads that stage.
                this.readSaveData();
                this.menuBackground = null;
                System.gc();
                this.screenState = 5;
                this.subState = 1;
                this.pendingKey = 8888;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sound page shared by the main menu (subState 3) and the in-game menu (gameMenuState 3); both
     * directions toggle soundOn and start or stop the music at once. -7 resets subState,
     * gameMenuState and both cursors, so whichever screen called it shows its own list again.
     */
    private void drawSoundMenu(Graphics g) {
        try {
            if (this.soundBackground == null) {
                this.soundBackground = Image.createImage("/soundbg.png");
            }
            if (this.soundMenuImage == null) {
                this.soundMenuImage = Image.createImage("/soundmenu.png");
            }
            if (this.buttonImage == null) {
                this.buttonImage = Image.createImage("/button2.png");
            }
            if (this.cursorImage == null) {
                this.cursorImage = Image.createImage("/menuindex1.png");
            }
        } catch (Exception e) {
        }
        // The cursor row is derived from soundOn, so a toggle moves it on the next frame.
        this.soundSelection = this.soundOn ? 0 : 1;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(this.soundBackground, 0, 0, 0);
        g.drawImage(this.cursorImage, 35, 72 + this.soundSelection * 53, 0);
        g.drawImage(this.soundMenuImage, 60, 84, 0);
        g.setClip(GameCanvas.screenWidth / 2, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
        g.drawImage(this.buttonImage, 0, GameCanvas.screenHeight - this.buttonImage.getHeight(), 0);

        switch (this.pendingKey) {
            case -7:
                this.pendingKey = 8888;
                this.gameMenuState = 0;
                this.gameMenuIndex = 0;
                this.subState = 0;
                this.selectedMenu = 0;
                this.soundBackground = null;
                this.soundMenuImage = null;
                this.buttonImage = null;
                this.cursorImage = null;
                break;
            case -2:
            case -1:
                // Toggling replays the track from the start, because playMusic builds a new
                // player.
                this.soundOn = !this.soundOn;
                if (this.soundOn) {
                    playMusic();
                } else {
                    stopMusic();
                }
                this.pendingKey = 8888;
                break;
            default:
                break;
        }
    }

    /**
     * In-game menu over a paused play state: the list runs in state 0, and choosing moves to state
     * index + 1.
     */
    private void drawGameMenu(Graphics g) {
        switch (this.gameMenuState) {
            case 0: {
                try {
                    if (this.gameMenuBackground == null) {
                        this.gameMenuBackground = Image.createImage("/gamemenubg.png");
                    }
                    if (this.gameMenuImage == null) {
                        this.gameMenuImage = Image.createImage("/gamemenu.png");
                    }
                    if (this.cursorImage == null) {
                        this.cursorImage = Image.createImage("/menuindex1.png");
                    }
                    if (this.buttonImage == null) {
                        this.buttonImage = Image.createImage("/button2.png");
                    }
                } catch (Exception e) {
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(this.gameMenuBackground, 0, 0, 0);
                g.drawImage(this.cursorImage, 33, 36 + this.gameMenuIndex * 52, 0);
                g.drawImage(this.gameMenuImage, 60, 48, 0);
                // Clips to the right half of the bottom bar before drawing the button strip.
                g.setClip(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - this.buttonImage.getHeight(), GameCanvas.screenWidth / 2, this.buttonImage.getHeight());
                g.drawImage(this.buttonImage, 0, GameCanvas.screenHeight - this.buttonImage.getHeight(), 0);

                switch (this.pendingKey) {
                    case -7:
                        // -7 asks for confirmation before leaving for the main menu.
                        this.screenState = -6;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Choosing frees the list images; 1 resumes, 2 help, 3 sound, 4 save.
                        this.gameMenuState = this.gameMenuIndex + 1;
                        this.pendingKey = 8888;
                        this.gameMenuBackground = null;
                        this.gameMenuImage = null;
                        this.cursorImage = null;
                        this.buttonImage = null;
                        System.gc();
                        break;
                    case -2:
                        if (this.gameMenuIndex < this.gameMenuItems.length - 1) {
                            ++this.gameMenuIndex;
                        } else {
                            this.gameMenuIndex = 0;
                        }
                        this.pendingKey = 8888;
                        break;
                    case -1:
                        if (this.gameMenuIndex > 0) {
                            --this.gameMenuIndex;
                        } else {
                            this.gameMenuIndex = (byte) (this.gameMenuItems.length - 1);
                        }
                        this.pendingKey = 8888;
                        break;
                    default:
                        break;
                }
                // Cleared whatever the key was, so each press counts once, including one that
                // matched no case.
                this.pendingKey = 8888;
                break;
            }
            case 1: {
                // Resume: play carries on from the untouched pools and positions.
                this.subState = 0;
                this.screenState = 2;
                this.gameMenuIndex = 0;
                break;
            }
            case 2: {
                // Help text from inside the game; leaving returns to the list with the cursor at
                // the top.
                if (this.showTextPage(g, this.introText) != 0) {
                    this.gameMenuState = 0;
                    this.gameMenuIndex = 0;
                    this.bgImage = null;
                    this.buttonImage = null;
                    System.gc();
                }
                break;
            }
            case 3: {
                this.drawSoundMenu(g);
                break;
            }
            case 4: {
                // 保存进度
                if (this.recordTimer == 0) {
                    // Writes once, on the notice's first frame: int score, int gold, short stage,
                    // short lives, 12 bytes in the order readSaveData reads. Record 1 is replaced,
                    // or in an empty store added, where RMS gives the first record id 1.
                    RecordStore store = null;
                    try {
                        store = RecordStore.openRecordStore("csfksmzh", true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dataStream = new DataOutputStream(baos);
                        dataStream.writeInt(this.score);
                        dataStream.writeInt(this.gold);
                        dataStream.writeShort(this.stage);
                        dataStream.writeShort(this.lives);
                        byte[] recordData = baos.toByteArray();
                        if (store.getNumRecords() > 0) {
                            store.setRecord(1, recordData, 0, recordData.length);
                        } else {
                            store.addRecord(recordData, 0, recordData.length);
                        }
                        dataStream.close();
                        baos.close();
                        store.closeRecordStore();
                    } catch (Exception e) {
                        // A failed write prints a message and still closes the store if it was
                        // opened.
                        System.out.println("Can't save Role RMS");
                        try {
                            if (store != null) store.closeRecordStore();
                        } catch (Exception ex) {
                        }
                    }
                }
                if (this.recordImage == null) {
                    try {
                        this.recordImage = Image.createImage("/isRecord.png");
                    } catch (Exception e) {
                    }
                }
                // Centred on the screen with HCENTER | VCENTER.
                g.drawImage(this.recordImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // The notice stays 21 frames, then the list returns.
                ++this.recordTimer;
                if (this.recordTimer > 20) {
                    this.recordTimer = 0;
                    this.gameMenuState = 0;
                    this.recordImage = null;
                    System.gc();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears every pool and the scroll for a fresh stage and starts the hero falling at x 0 facing
     * right. Only stage 0 also sets position (20, 20) and 10 grenades; later stages keep the
     * previous y, weapon and grenades, so shop purchases carry over.
     */
    private void resetStage() {
        this.tileFrameX = 0;
        this.tileFrameY = 0;
        this.tileStartCol = 0;
        this.tileStartRow = 0;
        this.scrollX = 0;
        this.scrollOffsetY = 0;
        this.poseIndex = 0;
        this.playerX = 0;
        this.actionState = 5;
        this.facing = 0;
        this.poseDirection = 0;
        if (this.stage == 0) {
            this.playerX = 20;
            this.playerY = 20;
            this.ammo = 10;
        }
        // Only the active flags are cleared; the other columns are overwritten when a slot is
        // reused.
        for (int i = 0; i < 10; ++i) {
            this.enemies[i][0] = 0;
            this.pickups[i][0] = 0;
        }
        for (int i = 0; i < 100; ++i) {
            this.bullets[i][0] = 0;
        }
        for (int i = 0; i < 50; ++i) {
            this.effects[i][0] = 0;
        }
    }

    /**
     * Shows over.png for 51 frames, about 4 s, then returns to the main menu with gold 0 and
     * health 100; score, stage and lives are left for a new game or a save load to overwrite.
     */
    private void drawGameOver(Graphics g) {
        if (this.overImage == null) {
            try {
                this.overImage = Image.createImage("/over.png");
            } catch (Exception e) {
            }
        }
        g.drawImage(this.overImage, 0, 0, 0);
        ++this.resultTimer;
        // 51 frames because the counter must pass 50.
        if (this.resultTimer > 50) {
            this.screenState = 1;
            this.subState = 0;
            this.gold = 0;
            this.health = 100;
            this.selectedMenu = 0;
            this.pendingKey = 8888;
            this.resultTimer = 0;
        }
    }

    /**
     * Stage-cleared screen for 51 frames: after stage 2 it returns to the main menu, and before
     * that it opens the shop, whose exit advances the stage. Bosses 21 and 22 set screenState 6
     * directly without changing stage, and handleStageEvent(0) lands here once stage is 2.
     */
    private void drawWinScreen(Graphics g) {
        if (this.winImage == null) {
            try {
                this.winImage = Image.createImage("/win.png");
            } catch (Exception e) {
            }
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(this.winImage, 0, 0, 0);
        ++this.resultTimer;
        // With stage already 2 the run is over; score and gold are kept until a new game resets
        // them.
        if (this.stage == 2 && this.resultTimer > 50) {
            this.screenState = 1;
            this.subState = 0;
            this.selectedMenu = 0;
            this.resultTimer = 0;
        }
        // Earlier stages lead to the shop, whose -7 exit calls handleStageEvent(0) because
        // firstVisit is false by now.
        if (this.stage < 2 && this.resultTimer > 50) {
            this.resultTimer = 0;
            this.screenState = 7;
            this.pendingKey = 8888;
        }
    }

    /**
     * New-game flow: subState 0 shows the controls with a two-image carousel, 1 loads the current
     * stage and goes to the loading screen, and 2 opens the shop first. From the controls, -6 goes
     * straight to loading and -7 to the shop, and both reset score and lives.
     */
    private void drawGameStart(Graphics g) {
        switch (this.subState) {
            case 0: {
                if (this.buttonImage == null) {
                    try {
                        this.buttonImage = Image.createImage("/button1.png");
                    } catch (Exception e) {
                    }
                }

                // Loaded once; a failed image leaves the rest of the four unloaded.
                if (this.carouselImages == null) {
                    this.carouselImages = new Image[4];
                    int j = 0;
                    try {
                        for (; j < 4; ++j) {
                            this.carouselImages[j] = Image.createImage(new StringBuffer().append("/jc").append(j).append(".png").toString());
                        }
                    } catch (Exception e) {
                    }
                }

                if (this.indicatorImage == null) {
                    try {
                        this.indicatorImage = Image.createImage("/jcindex.png");
                    } catch (Exception e) {
                    }
                }

                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0x0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // 两张轮播图交替滚动
                g.drawImage(this.carouselImages[this.carouselIndexA], this.carouselOffsetA, 20, 0);
                g.drawImage(this.carouselImages[this.carouselIndexB + 1], this.carouselOffsetB, 20, 0);
                if (this.carouselOffsetA >= 320) {
                    this.carouselOffsetA = -320;
                    // A steps 0, 2, then back to 0; B does the same and is drawn one index higher.
                    this.carouselIndexA += 2;
                    if (this.carouselIndexA > 3) {
                        this.carouselIndexA = 0;
                    }
                }
                if (this.carouselOffsetB >= 320) {
                    this.carouselOffsetB = -320;
                    this.carouselIndexB += 2;
                    if (this.carouselIndexB > 2) {
                        this.carouselIndexB = 0;
                    }
                }
                // Both move after the wrap test, so an image sits at 320 for exactly one frame
                // before jumping back.
                this.carouselOffsetA += 8;
                this.carouselOffsetB += 8;
                g.drawImage(this.buttonImage, 0, GameCanvas.screenHeight - this.buttonImage.getHeight(), 0);
                // nextInt() % 2 keeps the sign, so the indicator jitters by -1, 0 or 1 px.
                g.drawImage(this.indicatorImage, (GameCanvas.screenWidth - this.indicatorImage.getWidth()) / 2, GameCanvas.screenHeight - this.buttonImage.getHeight() / 2 + this.shakeRandom.nextInt() % 2, 0);
                g.setColor(0xFFFFFF);
                g.setFont(this.font);
                // Wrapped once at 200 px and cached; the up and down codes only re-wrap the same
                // text.
                if (this.introLines == null) {
                    this.introLines = wrapText("1 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043b\u0435\u0432\u043e\n2 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u0432\u0435\u0440\u0445\n3 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043f\u0440\u0430\u0432\u043e\n4 - \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0432\u043b\u0435\u0432\u043e\n5 - \u0441\u0442\u0440\u0435\u043b\u044f\u0442\u044c \u0432\u0432\u0435\u0440\u0445\n6 - \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0432\u043f\u0440\u0430\u0432\u043e\n8 - \u043b\u0435\u0447\u044c\n0 - \u043a\u0438\u043d\u0443\u0442\u044c \u0433\u0440\u0430\u043d\u0430\u0442\u0443", this.font, 200);
                }
                int length = this.introLines.length;
                // Clipped to the band between the carousel and the button bar.
                g.setClip(0, 20 + this.carouselImages[0].getHeight(), GameCanvas.screenWidth, GameCanvas.screenHeight - 20 - this.carouselImages[0].getHeight() - this.buttonImage.getHeight());
                for (int j = 0; j < length; ++j) {
                    g.drawString(this.introLines[j], 24, this.carouselImages[0].getHeight() + 5 + 20 + (this.font.getHeight() + 3) * j, 20);
                }

                switch (this.pendingKey) {
                    case -7: {
                        // Goes to the shop (subState 2) with this screen's images freed.
                        this.score = 0;
                        this.lives = 2;
                        this.subState = 2;
                        this.pendingKey = 8888;
                        this.buttonImage = null;
                        this.carouselImages = null;
                        this.indicatorImage = null;
                        System.gc();
                        return;
                    }
                    case -6: {
                        // Skips the shop and loads the stage directly.
                        this.score = 0;
                        this.lives = 2;
                        this.subState = 1;
                        this.pendingKey = 8888;
                        this.buttonImage = null;
                        this.carouselImages = null;
                        this.indicatorImage = null;
                        System.gc();
                        return;
                    }
                    case -2: {
                        this.introLines = wrapText("1 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043b\u0435\u0432\u043e\n2 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u0432\u0435\u0440\u0445\n3 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043f\u0440\u0430\u0432\u043e\n4 - \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0432\u043b\u0435\u0432\u043e\n5 - \u0441\u0442\u0440\u0435\u043b\u044f\u0442\u044c \u0432\u0432\u0435\u0440\u0445\n6 - \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0432\u043f\u0440\u0430\u0432\u043e\n8 - \u043b\u0435\u0447\u044c\n0 - \u043a\u0438\u043d\u0443\u0442\u044c \u0433\u0440\u0430\u043d\u0430\u0442\u0443", this.font, 200);
                        this.pendingKey = 8888;
                        return;
                    }
                    case -1: {
                        this.introLines = wrapText("1 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043b\u0435\u0432\u043e\n2 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u0432\u0435\u0440\u0445\n3 - \u043f\u0440\u044b\u0436\u043e\u043a \u0432\u043f\u0440\u0430\u0432\u043e\n4 - \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0432\u043b\u0435\u0432\u043e\n5 - \u0441\u0442\u0440\u0435\u043b\u044f\u0442\u044c \u0432\u0432\u0435\u0440\u0445\n6 - \u043f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435 \u0432\u043f\u0440\u0430\u0432\u043e\n8 - \u043b\u0435\u0447\u044c\n0 - \u043a\u0438\u043d\u0443\u0442\u044c \u0433\u0440\u0430\u043d\u0430\u0442\u0443", this.font, 200);
                        this.pendingKey = 8888;
                        return;
                    }
                    default:
                        return;
                }
            }
            case 1: {
                // Enemy type 21 draws from bossImages[2], 22 from [1] and 23 from [0]; stage 0
                // loads all three, stage 1 only [1] and stage 2 only [0].
                if (this.stage == 0) {
                    try {
                        this.stageBackground = Image.createImage("/bg1.png");
                        this.bossImages[0] = Image.createImage("/boss11.png");
                        this.bossImages[1] = Image.createImage("/boss12.png");
                        this.bossImages[2] = Image.createImage("/boss13.png");
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
                if (this.stage == 1) {
                    this.stageBackground = null;
                    this.bossImages[0] = null;
                    this.bossImages[1] = null;
                    this.bossImages[2] = null;
                    System.gc();
                    try {
                        this.stageBackground = Image.createImage("/bg2.png");
                        this.bossImages[0] = null;
                        this.bossImages[1] = Image.createImage("/boss22.png");
                        this.bossImages[2] = null;
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
                if (this.stage == 2) {
                    this.stageBackground = null;
                    this.bossImages[0] = null;
                    this.bossImages[1] = null;
                    this.bossImages[2] = null;
                    System.gc();
                    try {
                        this.stageBackground = Image.createImage("/bg3.png");
                        this.bossImages[0] = Image.createImage("/boss31.png");
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }

                // Loads the map, clears pools and scroll, then hands over to the loading screen,
                // which starts play.
                this.loadMap(this.stage);
                this.resetStage();
                this.screenState = -2;
                // From now on, leaving the shop advances the stage instead of loading this one.
                this.firstVisit = false;
                return;
            }
            case 2: {
                this.drawWeaponShop(g);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Shop screen shared by the new-game flow and play: a 2 x 3 grid with the selected item's
     * header and description, buying on -6 and leaving on -7.
     */
    private void drawWeaponShop(Graphics g) {
        try {
            if (this.bgImage == null) {
                this.bgImage = Image.createImage("/bg.png");
                this.buttonImage = Image.createImage("/button2.png");
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        g.setColor(0x0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(this.bgImage, 0, 0, 0);
        g.drawImage(this.buttonImage, 0, GameCanvas.screenHeight - this.buttonImage.getHeight(), 0);
        // Gold and life icons side by side, with the gold amount drawn by drawText just right of
        // them.
        g.drawImage(this.goldIcon, 13, 8, 20);
        g.drawImage(this.lifeIcon, 13 + this.goldIcon.getWidth(), 8 + (this.goldIcon.getHeight() - this.lifeIcon.getHeight()) / 2, 20);
        this.drawText(g, 0, String.valueOf(this.gold), 13 + this.goldIcon.getWidth() + 12, 11 + (this.goldIcon.getHeight() - this.lifeIcon.getHeight()) / 2);
        g.setColor(250, 170, 14);
        // Frames for the panel, the title line and the message line, in the 250, 170, 14 colour.
        g.drawRoundRect(23, 9 + this.goldIcon.getHeight() + 2, GameCanvas.screenWidth - 42, 230, 1, 1);
        g.drawRoundRect(40, 9 + this.goldIcon.getHeight() + 2, GameCanvas.screenWidth - 80, this.font.getHeight() + 5, 1, 1);
        g.drawRoundRect(23, 120, GameCanvas.screenWidth - 44, this.font.getHeight() + 5, 1, 1);
        g.setColor(250, 214, 14);
        g.drawString("\u041c\u0430\u0433\u0430\u0437\u0438\u043d \u043e\u0440\u0443\u0436\u0438\u044f", GameCanvas.screenWidth / 2, 8 + this.goldIcon.getHeight() + 3, Graphics.TOP | Graphics.HCENTER);
        // The header shows either the shortage message or the item's own line; for the first item
        // that line depends on whether health is already full.
        if (!this.notEnoughGold) {
            if (this.health >= 100) {
                this.shopItemNames[0][0] = "\u0418\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c";
            } else {
                this.shopItemNames[0][0] = "\u0426\u0435\u043d\u0430 50 \u0437\u043e\u043b\u043e\u0442\u044b\u0445 ";
            }
            g.drawString(this.shopItemNames[0][this.shopSelection], GameCanvas.screenWidth / 2, 121, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u0437\u043e\u043b\u043e\u0442\u044b\u0445", GameCanvas.screenWidth / 2, 121, Graphics.TOP | Graphics.HCENTER);
        }
        // The description is wrapped at 110 px, and at most three lines are drawn.
        String[] descLines = wrapText(this.shopItemNames[1][this.shopSelection], this.font, 110);
        int descLineCount = descLines.length;
        int lineY = 121 + this.font.getHeight() + 5;
        for (int j = 0; j < 3 && j < descLineCount; ++j) {
            g.drawString(descLines[j], 25, lineY, 20);
            lineY += this.font.getHeight() + 3;
        }
        g.setColor(255, 255, 255);
        // Each icon is a 20 x 13 window into shopIcon; the draw x, negative or shifted, selects
        // which part of the sheet fills that window.
        g.setClip(33, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 12, 20, 13);
        g.drawImage(this.shopIcon, -47, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 12, 0);
        g.setClip(85, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 12, 20, 13);
        g.drawImage(this.shopIcon, 45, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 12, 0);
        g.setClip(142, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 12, 20, 13);
        g.drawImage(this.shopIcon, 142, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 12, 0);
        g.setClip(33, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 12 + 36, 20, 13);
        g.drawImage(this.shopIcon, -27, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 12 + 36, 0);
        g.setClip(85, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 12 + 36, 20, 13);
        g.drawImage(this.shopIcon, 65, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 12 + 36, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(this.propertyImage, 144, 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 10 + 36, 0);
        this.cursorBlink = !this.cursorBlink;
        if (this.cursorBlink) {
            // The cursor frame sits at the column's x and 36 px lower per row.
            g.drawRoundRect(this.shopCursorX[this.shopCol], 15 + this.goldIcon.getHeight() + 2 + this.font.getHeight() + 10 + this.shopRow * 36, 20, 16, 1, 1);
        }
        switch (this.pendingKey) {
            case -7: {
                // Before the first stage this leads to drawGameStart's stage loading; later it
                // advances to the next stage.
                if (this.firstVisit) {
                    this.subState = 1;
                } else {
                    this.handleStageEvent(0);
                }
                // Cursor and message reset so the next visit starts on the first item.
                this.shopCol = 0;
                this.shopRow = 0;
                this.shopSelection = 0;
                this.notEnoughGold = false;
                this.pendingKey = 8888;
                this.bgImage = null;
                this.buttonImage = null;
                System.gc();
                break;
            }
            case -6: {
                // Prices by cell: (0,0) refills health for 50 when below 100, (0,1) weapon 0 for
                // 20, (0,2) weapon 1 for 60, (1,0) weapon 2 for 120, (1,1) weapon 3 for 180, (1,2)
                // ten grenades for 50. Buying the weapon already held still charges.
                if (this.shopRow == 0 && this.shopCol == 0 && this.health < 100) {
                    if (this.gold >= 50) {
                        this.health = 100;
                        this.gold -= 50;
                    } else {
                        this.notEnoughGold = true;
                    }
                }
                if (this.shopRow == 0 && this.shopCol == 1) {
                    if (this.gold >= 20) {
                        this.weaponType = 0;
                        this.gold -= 20;
                    } else {
                        this.notEnoughGold = true;
                    }
                }
                if (this.shopRow == 0 && this.shopCol == 2) {
                    if (this.gold >= 60) {
                        this.weaponType = 1;
                        this.gold -= 60;
                    } else {
                        this.notEnoughGold = true;
                    }
                }
                if (this.shopRow == 1 && this.shopCol == 0) {
                    if (this.gold >= 120) {
                        this.weaponType = 2;
                        this.gold -= 120;
                    } else {
                        this.notEnoughGold = true;
                    }
                }
                if (this.shopRow == 1 && this.shopCol == 1) {
                    if (this.gold >= 180) {
                        this.weaponType = 3;
                        this.gold -= 180;
                    } else {
                        this.notEnoughGold = true;
                    }
                }
                if (this.shopRow == 1 && this.shopCol == 2) {
                    if (this.gold >= 50) {
                        this.ammo += 10;
                        this.gold -= 50;
                    } else {
                        this.notEnoughGold = true;
                    }
                }
                this.pendingKey = 8888;
                return;
            }
            case -4: {
                // Right moves one column; at column 2 it sets column and selection again for the
                // row, so shopSelection stays row * 3 + column.
                if (this.shopCol < 2) {
                    ++this.shopSelection;
                    ++this.shopCol;
                } else {
                    if (this.shopRow == 0) {
                        this.shopCol = 2;
                        this.shopSelection = 2;
                    }
                    if (this.shopRow == 1) {
                        this.shopCol = 2;
                        this.shopSelection = 5;
                    }
                }
                this.notEnoughGold = false;
                this.pendingKey = 8888;
                return;
            }
            case -3: {
                // Left mirrors right: selection drops by one, and column 0 pins the selection to 0
                // or 3.
                if (this.shopCol > 0) {
                    --this.shopSelection;
                    --this.shopCol;
                } else {
                    if (this.shopRow == 0) {
                        this.shopCol = 0;
                        this.shopSelection = 0;
                    }
                    if (this.shopRow == 1) {
                        this.shopCol = 0;
                        this.shopSelection = 3;
                    }
                }
                this.notEnoughGold = false;
                this.pendingKey = 8888;
                return;
            }
            case -2: {
                // Down from row 0 adds 3 to the selection; row 1 is the bottom.
                if (this.shopRow <= 0) {
                    this.shopSelection += 3;
                    ++this.shopRow;
                } else {
                    this.shopRow = 1;
                }
                this.notEnoughGold = false;
                this.pendingKey = 8888;
                return;
            }
            case -1: {
                if (this.shopRow > 0) {
                    this.shopSelection -= 3;
                    --this.shopRow;
                } else {
                    this.shopRow = 0;
                }
                this.notEnoughGold = false;
                this.pendingKey = 8888;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Greedy pixel wrap: a character that would push the line past maxWidth starts a new line, and
     * '\n' always ends one, so two newlines in a row give an empty line. An empty string returns
     * null, and a single character wider than maxWidth is preceded by an empty line.
     */
    private static String[] wrapText(String original, Font font, int maxWidth) {
        Vector lines = new Vector(10, 5);
        StringBuffer lineBuffer = new StringBuffer();
        int length = original.length();
        int i;
        for (i = 0; i < length; ++i) {
            char ch;
            if ((ch = original.charAt(i)) == '\n') {
                // A newline ends the line without being stored in it.
                lines.addElement(lineBuffer.toString());
                lineBuffer.delete(0, lineBuffer.length());
            } else {
                // Measures the line so far plus this character, so a line is closed just before it
                // would pass maxWidth.
                if (font.stringWidth(lineBuffer.toString()) + font.charWidth(ch) > maxWidth) {
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                }
                lineBuffer.append(ch);
            }
        }
        // 补全最后一行
        if (i == length && lineBuffer.length() > 0) {
            lines.addElement(lineBuffer.toString());
        }

        int resultSize;
        // Copies the Vector into an array sized to the line count.
        if ((resultSize = lines.size()) > 0) {
            String[] resultArray = new String[resultSize];
            for (int j = 0; j < resultSize; ++j) {
                resultArray[j] = (String) lines.elementAt(j);
            }
            return resultArray;
        }
        return null;
    }

    /**
     * Stage transitions: 0 clears a stage, 1 restarts the current one, 2 handles a death.
     */
    private void handleStageEvent(int eventType) {
        switch (eventType) {
            case 0: {
                // 过关
                if (this.stage < 2) {
                    // Stages 0 and 1 go straight to the next map and the loading screen; the new
                    // stage's images replace the old ones here, since drawGameStart's loader is
                    // not on this path.
                    ++this.stage;
                    this.loadMap(this.stage);
                    this.resetStage();
                    if (this.stage == 1) {
                        this.stageBackground = null;
                        this.bossImages[0] = null;
                        this.bossImages[1] = null;
                        this.bossImages[2] = null;
                        System.gc();
                        try {
                            this.stageBackground = Image.createImage("/bg2.png");
                            this.bossImages[0] = null;
                            this.bossImages[1] = Image.createImage("/boss22.png");
                            this.bossImages[2] = null;
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                    if (this.stage == 2) {
                        this.stageBackground = null;
                        this.bossImages[0] = null;
                        this.bossImages[1] = null;
                        this.bossImages[2] = null;
                        System.gc();
                        try {
                            this.stageBackground = Image.createImage("/bg3.png");
                            this.bossImages[0] = Image.createImage("/boss31.png");
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    }
                    this.screenState = 6;
                    this.screenState = -2;
                    return;
                }
                // After the last stage the stage images are dropped and the stage-cleared screen
                // follows, which returns to the main menu.
                this.stageBackground = null;
                this.bossImages[0] = null;
                this.bossImages[1] = null;
                this.bossImages[2] = null;
                System.gc();
                this.screenState = 6;
                this.subState = 0;
                return;
            }
            case 1: {
                // 重新开始本关
                this.loadMap(this.stage);
                // With the map reloaded just above, spent spawn cells come back; score, gold,
                // lives and weapon are kept, and for stage 0 resetStage also sets grenades back to
                // 10.
                this.resetStage();
                this.screenState = -2;
                return;
            }
            case 2: {
                // 主角死亡
                if (this.lives > 0) {
                    // With lives left, one is spent and the hero respawns at (20, 20) with full
                    // health, weapon 0 and 10 grenades; map, scroll and enemies stay as they were.
                    // A start of 2 therefore allows three deaths before game over.
                    --this.lives;
                    this.playerX = 20;
                    this.playerY = 20;
                    this.health = 100;
                    this.actionState = 5;
                    this.weaponType = 0;
                    this.ammo = 10;
                    this.facing = 0;
                    this.poseDirection = 0;
                    return;
                }
                // Out of lives: the stage images are freed and the game-over screen follows.
                this.stageBackground = null;
                this.bossImages[0] = null;
                this.bossImages[1] = null;
                this.bossImages[2] = null;
                System.gc();
                this.screenState = 4;
                this.subState = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads /map0N.dat, or /mapN.dat from 10: two unsigned size bytes, then for each column from
     * top to bottom one tile, one collision and one object byte. A 90 x 13 map is 2 + 3510 bytes.
     * Any exception ends loading silently, keeping whatever was read.
     */
    private void loadMap(int stage) {
        try {
            this.tileMap = null;
            this.collisionMap = null;
            this.objectMap = null;
            System.gc();
            InputStream resourceStream;
            if (stage < 10) {
                resourceStream = MetalPanic.instance.getClass().getResourceAsStream(new StringBuffer().append("/map0").append(stage).append(".dat").toString());
            } else {
                resourceStream = MetalPanic.instance.getClass().getResourceAsStream(new StringBuffer().append("/map").append(stage).append(".dat").toString());
            }
            DataInputStream map = new DataInputStream(resourceStream);
            this.mapWidth = map.readByte();
            // readByte is signed, so 200 arrives as -56 and 256 - 56 gives it back.
            if (this.mapWidth < 0) {
                this.mapWidth = (short) (256 + this.mapWidth);
            }
            this.mapHeight = map.readByte();
            if (this.mapHeight < 0) {
                this.mapHeight = (short) (256 + this.mapHeight);
            }
            System.gc();
            // Arrays are [width][height], so lookups everywhere index column first.
            this.tileMap = new byte[this.mapWidth][this.mapHeight];
            this.collisionMap = new byte[this.mapWidth][this.mapHeight];
            this.objectMap = new byte[this.mapWidth][this.mapHeight];
            System.gc();
            // Column-major order: all rows of column 0, then column 1, and so on.
            for (int x = 0; x < this.mapWidth; ++x) {
                for (int y = 0; y < this.mapHeight; ++y) {
                    this.tileMap[x][y] = map.readByte();
                    this.collisionMap[x][y] = map.readByte();
                    this.objectMap[x][y] = map.readByte();
                }
            }
            map.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Maps a play-area point to a collision cell: x is shifted by 14 px plus the scroll into world
     * columns, and y is divided into rows. x 20 with scrollX 100 gives 134 / 16 = column 8. An
     * index outside the arrays throws and counts as blocked, so the map edges act as walls.
     */
    private boolean isCellFree(int x, int y) {
        int tileX = (x + 14 + this.scrollX) / 16;
        int tileY = y / 16;
        // A cell past column 53 and below row 12 together counts as blocked before any lookup.
        if (tileX > 53 && tileY > 12) return false;
        try {
            if (this.collisionMap[tileX][tileY] == 0) return true;
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Scans pickups for the hero (check 0) or an enemy (check 1) at the given position and returns
     * 0 when something blocks or supports the move, -1 otherwise. Direction 1 tests a block to the
     * right, 2 to the left, 4 below, and 0 only the climbable type 16. With check 0 it also
     * collects any pickup it overlaps, whatever the direction.
     */
    private int checkHitTargets(int check, int direction, int playerX, int playerY, Graphics g) {
        for (int i = 0; i < 10; ++i) {
            if (this.pickups[i][0] == 1) {
                // Hero box 20 x 32 against 16 x 14: 11 adds 50 health up to 100, 12 to 14 switch
                // weapon, 15 adds 10 grenades. 18 opens the shop and stays active while touched;
                // 19 restarts the stage, which clears the pools.
                if (this.pickups[i][1] > 2 && check == 0 && rectsOverlap(playerX, playerY, 20, 32, this.pickups[i][2], this.pickups[i][3], 16, 14)) {
                    if (this.pickups[i][1] == 11) {
                        this.health += 50;
                        if (this.health >= 100) {
                            this.health = 100;
                        }
                        this.pickups[i][0] = 0;
                    }
                    if (this.pickups[i][1] == 12) {
                        this.weaponType = 1;
                        this.pickups[i][0] = 0;
                    }
                    if (this.pickups[i][1] == 13) {
                        this.weaponType = 3;
                        this.pickups[i][0] = 0;
                    }
                    if (this.pickups[i][1] == 14) {
                        this.weaponType = 2;
                        this.pickups[i][0] = 0;
                    }
                    if (this.pickups[i][1] == 15) {
                        this.ammo += 10;
                        this.pickups[i][0] = 0;
                    }
                    if (this.pickups[i][1] == 18) {
                        this.screenState = 7;
                    }
                    if (this.pickups[i][1] == 19) {
                        this.handleStageEvent(1);
                    }
                }
                // Types 9 and 10 are solid for both hero and enemies.
                if (this.pickups[i][1] == 9 || this.pickups[i][1] == 10) {
                    // Right: the block's left edge, as a zero-width box, must lie strictly inside
                    // the hero's 24 px span.
                    if (direction == 1 && rectsOverlap(playerX, playerY, 24, 30, this.pickups[i][2], this.pickups[i][3] + 2, 0, 14)) return 0;

                    // Left: the hero's x, as a zero-width box, must lie strictly inside the
                    // block's 14 px span.
                    if (direction == 2 && rectsOverlap(playerX, playerY, 0, 30, this.pickups[i][2], this.pickups[i][3] + 2, 14, 16)) return 0;

                    if (direction == 4) {
                        // Below: type 9 blocks with a 28-px tall box, type 10 with a 16-px box
                        // starting 1 px higher.
                        if (this.pickups[i][1] == 9 && rectsOverlap(playerX, playerY, 20, 32, this.pickups[i][2], this.pickups[i][3], 16, 28)) return 0;

                        if (this.pickups[i][1] == 10 && rectsOverlap(playerX, playerY, 20, 32, this.pickups[i][2], this.pickups[i][3] - 1, 16, 16)) return 0;
                    }
                }

                // While code -1 or -2 is held, any active type 16 sets pendingFacing to 1, and
                // overlap with a 5-px strip 16 px right of its x returns 0, the climb signal.
                if (this.pickups[i][1] == 16 && check == 0 && (this.pendingKey == -2 || this.pendingKey == -1)) {
                    this.pendingFacing = 1;
                    if (rectsOverlap(playerX, playerY, 5, 30, this.pickups[i][2] + 16, this.pickups[i][3], 5, 16) && (this.pendingKey == -1 || this.pendingKey == -2)) {
                        return 0;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * owner 0 is a hero shot aimed by poseDirection. owner 1 is an enemy shot, and direction is
     * then 0 right, 1 left, 2 down, 4 and 5 down-right and down-left, 6 and 7 flatter diagonals.
     * Enemy shots lose 3 px per frame of speed, so direction 0 moves 7 px instead of 10.
     * When the pool is full the shot is dropped.
     */
    private void spawnBullet(short owner, short direction, short bulletType, int x, int y) {
        short vx = 0;
        short vy = 0;
        // Hero shots take their direction from poseDirection, not from the arguments; rows 0 to 2
        // fly straight, and up shots get vy equal to minus the speed.
        if (owner == 0) {
            if (bulletType <= 2) {
                if (this.poseDirection == 0) {
                    vx = bulletTable[bulletType][1];
                }
                if (this.poseDirection == 1) {
                    vx = (short) (-1 * bulletTable[bulletType][1]);
                }
                if (this.poseDirection == 3 || this.poseDirection == 2) {
                    vy = (short) (-1 * bulletTable[bulletType][1]);
                }
            } else {
                // Spread rows 3 to 7 add a cross component of -2 to 2: fired right, row 3 moves
                // (7, -2), row 5 (9, 0) and row 7 (7, 2).
                if (this.poseDirection == 0) {
                    vx = bulletTable[bulletType][1];
                    if (bulletType == 3) {
                        vy = -2;
                    }
                    if (bulletType == 4) {
                        vy = -1;
                    }
                    if (bulletType == 5) {
                        vy = 0;
                    }
                    if (bulletType == 6) {
                        vy = 1;
                    }
                    if (bulletType == 7) {
                        vy = 2;
                    }
                }
                if (this.poseDirection == 1) {
                    vx = (short) (-1 * bulletTable[bulletType][1]);
                    if (bulletType == 3) {
                        vy = -2;
                    }
                    if (bulletType == 4) {
                        vy = -1;
                    }
                    if (bulletType == 5) {
                        vy = 0;
                    }
                    if (bulletType == 6) {
                        vy = 1;
                    }
                    if (bulletType == 7) {
                        vy = 2;
                    }
                }
                if (this.poseDirection == 3 || this.poseDirection == 2) {
                    vy = (short) (-1 * bulletTable[bulletType][1]);
                    if (bulletType == 3) {
                        vx = -2;
                    }
                    if (bulletType == 4) {
                        vx = -1;
                    }
                    if (bulletType == 5) {
                        vx = 0;
                    }
                    if (bulletType == 6) {
                        vx = 1;
                    }
                    if (bulletType == 7) {
                        vx = 2;
                    }
                }
            }
        }
        // Enemy direction 4 with row 1 gives (10, 7) and direction 6 gives (10, 4); direction 2
        // with row 8 drops at 6 px per frame.
        if (owner == 1) {
            if (direction == 0) {
                vx = (short) (bulletTable[bulletType][1] - 3);
            }
            if (direction == 1) {
                vx = (short) (-1 * bulletTable[bulletType][1] + 3);
            }
            if (direction == 2) {
                vy = (short) (bulletTable[bulletType][1] - 3);
            }
            if (direction == 4) {
                vx = bulletTable[bulletType][1];
                vy = (short) (bulletTable[bulletType][1] - 3);
            }
            if (direction == 5) {
                vx = (short) (-1 * bulletTable[bulletType][1]);
                vy = (short) (bulletTable[bulletType][1] - 3);
            }
            if (direction == 6) {
                vx = bulletTable[bulletType][1];
                vy = (short) (bulletTable[bulletType][1] - 6);
            }
            if (direction == 7) {
                vx = (short) (-1 * bulletTable[bulletType][1]);
                vy = (short) (bulletTable[bulletType][1] - 6);
            }
        }

        // The first free slot of the 100 is used, and the animation counter [7] starts at 0.
        for (int i = 0; i < 100; ++i) {
            if (this.bullets[i][0] == 0) {
                this.bullets[i][0] = 1;
                this.bullets[i][1] = owner;
                this.bullets[i][2] = bulletType;
                this.bullets[i][3] = (short) x;
                this.bullets[i][4] = (short) y;
                this.bullets[i][5] = vx;
                this.bullets[i][6] = vy;
                this.bullets[i][7] = 0;
                return;
            }
        }
    }

    /**
     * Type 0 uses image 0; types 1 to 3 use the image of the same index and count up from 0; types
     * 4 and up use image type - 2 and count down from 6. When all 50 slots are busy the effect is
     * dropped.
     */
    private void spawnEffect(short type, short x, short y) {
        short imgIdx = 0;
        int startFrame = 0;
        // Type 3 therefore uses image 3, the four-frame strip, as type 5 does.
        if (type > 0 && type <= 3) {
            imgIdx = type;
            startFrame = 0;
        }

        // Type 4 maps to image 2 and type 5 to image 3.
        if (type >= 4) {
            imgIdx = (short) (type - 2);
            startFrame = 6;
        }

        for (int i = 0; i < 50; ++i) {
            if (this.effects[i][0] == 0) {
                this.effects[i][0] = 1;
                this.effects[i][1] = type;
                this.effects[i][2] = x;
                this.effects[i][3] = y;
                this.effects[i][4] = imgIdx;
                this.effects[i][5] = (short) startFrame;
                return;
            }
        }
    }

    /**
     * Ends a bullet that leaves the screen or hits a wall, a block or a target, spawning an impact
     * effect and applying damage from bulletTable column 3. It runs twice per bullet per frame, so
     * each check tests the active flag first.
     */
    private void updateBullet(int idx) {
        int otherW = 0;
        int otherH = 0;
        int selfW;
        int selfH;
        // Rockets (type 2) use a 10 x 8 box; everything else uses 5 x 5.
        if (this.bullets[idx][2] != 2) {
            selfW = 5;
            selfH = 5;
        } else {
            selfW = 10;
            selfH = 8;
        }

        // Off the left or right edge, or above the play area, the bullet just vanishes; below the
        // map, isCellFree's index error counts as a wall, so it ends with an impact.
        if (this.bullets[idx][3] <= 0 || this.bullets[idx][3] >= 240 || this.bullets[idx][4] <= 0) {
            this.bullets[idx][0] = 0;
        }

        // A bullet already ended by the bounds test above spawns no effect here.
        if (!this.isCellFree(this.bullets[idx][3], this.bullets[idx][4]) && this.bullets[idx][0] == 1) {
            this.bullets[idx][0] = 0;
            // Effect 1 (explode1.png) for light bullets; effect 2 (explode2.png), offset 5 px left
            // and 12 px up, for rockets and types 8 and up.
            if (this.bullets[idx][2] != 2 && this.bullets[idx][2] < 8) {
                this.spawnEffect((short) 1, this.bullets[idx][3], this.bullets[idx][4]);
            } else {
                this.spawnEffect((short) 2, (short) (this.bullets[idx][3] - 5), (short) (this.bullets[idx][4] - 12));
            }
        }

        for (int i = 0; i < 10; ++i) {
            // Blocks 9 and 10 absorb any bullet, from either side. Only 9 loses points, so its 40
            // points take two rockets or eight 5-damage shots.
            if (this.pickups[i][0] == 1 && (this.pickups[i][1] == 9 || this.pickups[i][1] == 10) && this.bullets[idx][0] == 1 && rectsOverlap(this.bullets[idx][3], this.bullets[idx][4], selfW, selfH, this.pickups[i][2], this.pickups[i][3], 16, 16)) {
                this.bullets[idx][0] = 0;
                if (this.bullets[idx][2] != 2 && this.bullets[idx][2] < 8) {
                    this.spawnEffect((short) 1, this.bullets[idx][3], this.bullets[idx][4]);
                } else {
                    this.spawnEffect((short) 2, (short) (this.bullets[idx][3] - 5), (short) (this.bullets[idx][4] - 12));
                }
                if (this.pickups[i][1] == 9) {
                    this.pickups[i][4] = (short) (this.pickups[i][4] - bulletTable[this.bullets[idx][2]][3]);
                }
            }
        }

        // 主角子弹击中敌人
        if (this.bullets[idx][1] == 0 && this.bullets[idx][0] == 1) {
            // Hero bullets test each active enemy against a box sized by its type, with the bullet
            // shifted 10 px down.
            for (int i = 0; i < 10; ++i) {
                if (this.enemies[i][1] == 3) {
                    otherW = 32;
                    otherH = 32;
                }
                if (this.enemies[i][1] == 4) {
                    otherW = 32;
                    otherH = 32;
                }
                if (this.enemies[i][1] == 5) {
                    otherW = 32;
                    otherH = 32;
                }
                if (this.enemies[i][1] == 6) {
                    otherW = 32;
                    otherH = 32;
                }
                if (this.enemies[i][1] == 7) {
                    otherW = 48;
                    otherH = 32;
                }
                if (this.enemies[i][1] == 8) {
                    otherW = 48;
                    otherH = 32;
                }
                if (this.enemies[i][1] == 20) {
                    otherW = 48;
                    otherH = 40;
                }
                if (this.enemies[i][1] == 21) {
                    otherW = 80;
                    otherH = 56;
                }
                if (this.enemies[i][1] == 22) {
                    otherW = 54;
                    otherH = 52;
                }
                if (this.enemies[i][1] == 23) {
                    otherW = 55;
                    otherH = 55;
                }
                // Enemies already below 0 points let shots pass, so a dying enemy does not soak up
                // fire.
                if (this.enemies[i][0] == 1 && this.bullets[idx][0] == 1 && this.enemies[i][4] >= 0 && rectsOverlap(this.bullets[idx][3], this.bullets[idx][4] + 10, selfW, selfH, this.enemies[i][2], this.enemies[i][3], otherW, otherH)) {
                    this.bullets[idx][0] = 0;
                    if (this.bullets[idx][2] != 2 && this.bullets[idx][2] < 9) {
                        this.spawnEffect((short) 1, this.bullets[idx][3], this.bullets[idx][4]);
                    } else {
                        this.spawnEffect((short) 2, (short) (this.bullets[idx][3] - 5), (short) (this.bullets[idx][4] - 12));
                    }
                    // Points can go well below 0 here; every death branch only tests for below 0.
                    this.enemies[i][4] = (short) (this.enemies[i][4] - bulletTable[this.bullets[idx][2]][3]);
                }
            }
        }

        // 敌人子弹击中主角
        if (this.bullets[idx][1] == 1 && this.bullets[idx][0] == 1) {
            // Enemy bullets test a 24 x 30 hero box, or 20 x 5 at the same top-left in the low
            // pose; a hit adds blood (effect 0) and, for types 8 and up, an explosion.
            int playerH = 30;
            int playerW = 24;
            if (this.actionState == 4) {
                playerH = 5;
                playerW = 20;
            }
            // No immunity applies to bullets; hurtTimer only limits contact damage.
            if (rectsOverlap(this.bullets[idx][3], this.bullets[idx][4], selfW, selfH, this.playerX, this.playerY, playerW, playerH)) {
                this.bullets[idx][0] = 0;
                this.spawnEffect((short) 0, this.bullets[idx][3], this.bullets[idx][4]);
                if (this.bullets[idx][2] >= 8) {
                    this.spawnEffect((short) 2, (short) (this.bullets[idx][3] - 5), (short) (this.bullets[idx][4] - 12));
                }
                // Damage comes from column 3 of bulletTable. Health can go below 0 here; paint
                // checks it at the start of the next play frame.
                this.health -= bulletTable[this.bullets[idx][2]][3];
            }
        }
    }

    /**
     * Steps and draws every active enemy once per play frame: free it once scrolled off the left,
     * face the hero, then run its type's drawing, movement, contact, firing and death rules. A
     * type whose points drop below 0 either counts [5] down through a death frame or is removed at
     * once; bosses keep exploding while [9] climbs to 70.
     */
    private void updateEnemies(Graphics g) {
        for (int i = 0; i < 10; ++i) {
            if (this.enemies[i][0] == 1) {
                int shotX = 0;
                int shotY = 0;
                // Freed once x + 16 is left of the screen; it is still drawn and processed this
                // frame.
                if (this.enemies[i][2] + 16 < 0) {
                    this.enemies[i][0] = 0;
                }
                int direction;
                // [7] and the firing direction follow the hero: at or right of the hero, the enemy
                // faces and fires left (1).
                if (this.enemies[i][2] >= this.playerX) {
                    this.enemies[i][7] = 1;
                    direction = 1;
                } else {
                    this.enemies[i][7] = 0;
                    direction = 0;
                }

                // Type 3 walks toward the hero, hurts on contact and fires row 0 once every 31
                // frames.
                if (this.enemies[i][1] == 3) {
                    drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[0], (this.enemies[i][6] + 1) * 31, this.enemies[i][7] * 30, 31, 30, 20);
                    // Dying shows frame 2 for six frames through [5], then gives 5 score and 10
                    // gold.
                    if (this.enemies[i][4] < 0) {
                        this.enemies[i][6] = 2;
                        this.enemies[i][5]--;
                        if (this.enemies[i][5] < 0) {
                            this.enemies[i][0] = 0;
                            this.score += 5;
                            this.gold += 10;
                        }
                    } else {
                        // Cycles frames -1, 0, 1, drawn as sheet columns 0 to 2.
                        if (this.enemies[i][6] <= 0) {
                            this.enemies[i][6]++;
                        } else {
                            this.enemies[i][6] = -1;
                        }
                        shotY = -3;
                        // Contact needs the enemy's top 0 to 29 px below the hero's top as well as
                        // overlapping boxes; each touch costs the hero 2 health and the enemy 5
                        // points, then 7 frames of immunity.
                        if (this.enemies[i][3] - this.playerY < 30 && this.enemies[i][3] - this.playerY >= 0 && rectsOverlap(this.enemies[i][2], this.enemies[i][3], 20, 30, this.playerX, this.playerY, 26, 30)
                                && this.hurtTimer == 0) {
                            this.hurtTimer = 7;
                            this.health -= 2;
                            this.enemies[i][4] -= 5;
                        }
                        // Steps 1 px toward a hero more than 30 px away, but only over ground: the
                        // cell it enters must be free, the cell 16 px lower solid, and no block in
                        // the way.
                        if (this.playerX + 30 < this.enemies[i][2] && this.isCellFree(this.enemies[i][2], this.enemies[i][3]) && !this.isCellFree(this.enemies[i][2], this.enemies[i][3] + 16)
                                && this.checkHitTargets(1, 2, this.enemies[i][2], this.enemies[i][3], g) != 0) {
                            this.enemies[i][2]--;
                        }
                        if (this.playerX - 30 > this.enemies[i][2] && this.isCellFree(this.enemies[i][2] + 32, this.enemies[i][3])
                                && !this.isCellFree(this.enemies[i][2] + 32, this.enemies[i][3] + 16) && this.checkHitTargets(1, 1, this.enemies[i][2], this.enemies[i][3], g) != 0) {
                            this.enemies[i][2]++;
                        }
                        // The muzzle is 5 px left of x when facing left and 30 px right of it when
                        // facing right.
                        if (this.enemies[i][7] == 1) {
                            shotX = -5;
                        } else if (this.enemies[i][7] == 0) {
                            shotX = 30;
                        }
                        if (this.playerX == this.enemies[i][2]) {
                            this.enemies[i][6] = -1;
                        }
                        // [9] counts 30 down to 0, then reloads 30 and fires: one shot per 31
                        // frames.
                        if (this.enemies[i][9] > 0) {
                            this.enemies[i][9]--;
                        } else {
                            this.enemies[i][9] = 30;
                            this.spawnBullet((short) 1, (short) direction, (short) 0, this.enemies[i][2] + shotX, this.enemies[i][3] - 3);
                        }
                    }
                }

                // Type 4 stays put and fires row 3 at timer values 18, 10 and 2, a three-shot
                // burst in each 61-frame cycle; on death it gives 15 score and an explosion, with
                // no countdown.
                if (this.enemies[i][1] == 4) {
                    drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[0], 124, this.enemies[i][7] * 30, 34, 30, 20);
                    if (this.enemies[i][4] < 0) {
                        this.spawnEffect((short) 4, (short) (this.enemies[i][2] + 8), this.enemies[i][3]);
                        this.enemies[i][0] = 0;
                        this.score += 15;
                    } else {
                        shotY = -6;
                        if (this.enemies[i][7] == 1) {
                            shotX = 0;
                        } else {
                            shotX = 30;
                        }
                        // The first cycle starts from the spawn value 30, so its burst comes
                        // sooner than later ones.
                        if (this.enemies[i][9] > 0) {
                            this.enemies[i][9]--;
                            if (this.enemies[i][9] == 2 || this.enemies[i][9] == 10 || this.enemies[i][9] == 18) {
                                this.spawnBullet((short) 1, (short) direction, (short) 3, this.enemies[i][2] + shotX, this.enemies[i][3] - 6);
                            }
                        } else {
                            this.enemies[i][9] = 60;
                        }
                    }
                }

                // Type 5 throws a row-9 grenade on the first frame of every 41, showing frames 10,
                // 8 and 9 around the throw; dying takes the six-frame countdown and gives 5 score.
                if (this.enemies[i][1] == 5) {
                    drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[0], this.enemies[i][6] << 5, this.enemies[i][7] + 2 << 5, 32, 32, 20);
                    if (this.enemies[i][4] < 0) {
                        this.enemies[i][6] = 11;
                        this.enemies[i][5]--;
                        if (this.enemies[i][5] < 0) {
                            this.enemies[i][0] = 0;
                            this.score += 5;
                        }
                    } else if (this.enemies[i][8] < 40) {
                        // [8] counts 0 to 40; at 1 it throws and at 3 it changes frame.
                        this.enemies[i][8]++;
                        if (this.enemies[i][8] == 1) {
                            this.enemies[i][6] = 10;
                            this.spawnBullet((short) 1, (short) direction, (short) 9, this.enemies[i][2] + shotX, this.enemies[i][3] - 16);
                        }
                        if (this.enemies[i][8] == 3) {
                            this.enemies[i][6] = 8;
                        }
                    } else {
                        this.enemies[i][8] = 0;
                        this.enemies[i][6] = 9;
                    }
                }

                // Type 6 behaves like type 3 with its own sheet and 3 contact damage.
                if (this.enemies[i][1] == 6) {
                    drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[4], (this.enemies[i][6] + 1) * 31, this.enemies[i][7] * 30, 31, 30, 20);
                    if (this.enemies[i][4] < 0) {
                        this.enemies[i][6] = 2;
                        this.enemies[i][5]--;
                        if (this.enemies[i][5] < 0) {
                            this.enemies[i][0] = 0;
                            this.score += 5;
                            this.gold += 10;
                        }
                    } else {
                        if (this.enemies[i][6] <= 0) {
                            this.enemies[i][6]++;
                        } else {
                            this.enemies[i][6] = -1;
                        }
                        shotY = -3;
                        if (this.enemies[i][3] - this.playerY < 30 && this.enemies[i][3] - this.playerY >= 0 && rectsOverlap(this.enemies[i][2], this.enemies[i][3], 20, 30, this.playerX, this.playerY, 26, 30)
                                && this.hurtTimer == 0) {
                            this.hurtTimer = 7;
                            this.health -= 3;
                            this.enemies[i][4] -= 5;
                        }
                        if (this.playerX + 30 < this.enemies[i][2] && this.isCellFree(this.enemies[i][2], this.enemies[i][3]) && !this.isCellFree(this.enemies[i][2], this.enemies[i][3] + 16)
                                && this.checkHitTargets(1, 2, this.enemies[i][2], this.enemies[i][3], g) != 0) {
                            this.enemies[i][2]--;
                        }
                        if (this.playerX - 30 > this.enemies[i][2] && this.isCellFree(this.enemies[i][2] + 32, this.enemies[i][3])
                                && !this.isCellFree(this.enemies[i][2] + 32, this.enemies[i][3] + 16) && this.checkHitTargets(1, 1, this.enemies[i][2], this.enemies[i][3], g) != 0) {
                            this.enemies[i][2]++;
                        }
                        if (this.enemies[i][7] == 1) {
                            shotX = -5;
                        } else if (this.enemies[i][7] == 0) {
                            shotX = 30;
                        }
                        if (this.playerX == this.enemies[i][2]) {
                            this.enemies[i][6] = -1;
                        }
                        if (this.enemies[i][9] > 0) {
                            this.enemies[i][9]--;
                        } else {
                            this.enemies[i][9] = 30;
                            this.spawnBullet((short) 1, (short) direction, (short) 0, this.enemies[i][2] + shotX, this.enemies[i][3] - 3);
                        }
                    }
                }

                // Type 7 drives 2 px per frame when the hero is more than 40 px to its left or 50
                // px to its right, and hurts 5 on contact. It fires rockets (row 2) at timer 6 and
                // at each reload, two shots per 13 frames; the muzzle offset is set only on frames
                // it moves.
                if (this.enemies[i][1] == 7) {
                    drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 8, this.enemyImages[1], 0, this.enemies[i][7] * 24, 37, 24, 20);
                    // Death: six countdown frames, then two explosions, 25 score and 20 gold.
                    if (this.enemies[i][4] < 0) {
                        this.enemies[i][6] = 1;
                        this.enemies[i][5]--;
                        if (this.enemies[i][5] < 0) {
                            this.spawnEffect((short) 4, (short) (this.enemies[i][2] + 8), this.enemies[i][3]);
                            this.spawnEffect((short) 5, this.enemies[i][2], (short) (this.enemies[i][3] - 5));
                            this.enemies[i][0] = 0;
                            this.score += 25;
                            this.gold += 20;
                        }
                    } else {
                        // Frame [6] climbs back toward 0 from a negative start and then stays at
                        // 0.
                        if (this.enemies[i][6] < 0) {
                            this.enemies[i][6]++;
                        } else {
                            this.enemies[i][6] = 0;
                        }
                        if (rectsOverlap(this.enemies[i][2], this.enemies[i][3], 48, 32, this.playerX, this.playerY, 26, 30) && this.hurtTimer == 0) {
                            this.hurtTimer = 7;
                            this.health -= 5;
                        }
                        shotY = -5;
                        if (this.playerX + 40 < this.enemies[i][2] && this.isCellFree(this.enemies[i][2], this.enemies[i][3])) {
                            this.enemies[i][2] = (short) (this.enemies[i][2] - 2);
                            shotX = -10;
                        }
                        // Moving right, its muzzle is 88 px right of x; moving left, 10 px left.
                        if (this.playerX - 50 > this.enemies[i][2] && this.isCellFree(this.enemies[i][2] + 32, this.enemies[i][3])) {
                            this.enemies[i][2] = (short) (this.enemies[i][2] + 2);
                            shotX = 88;
                        }
                        if (this.enemies[i][9] > 0) {
                            this.enemies[i][9]--;
                            if (this.enemies[i][9] == 6) {
                                this.spawnBullet((short) 1, (short) direction, (short) 2, this.enemies[i][2] + shotX, this.enemies[i][3] - 5);
                            }
                        } else {
                            this.enemies[i][9] = 12;
                            this.spawnBullet((short) 1, (short) direction, (short) 2, this.enemies[i][2] + shotX, this.enemies[i][3] - 5);
                        }
                    }
                }

                // Type 8 chases the hero's x at 3 px per frame, animates a second sprite from
                // enemyImages[2] over three frames, and drops a row-8 bullet straight down every
                // 31 frames; it is destroyed at once for 25 score.
                if (this.enemies[i][1] == 8) {
                    drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[1], 0, this.enemies[i][7] + 2 << 5, 48, 32, 20);
                    drawSprite(g, this.enemies[i][2] + (1 - this.enemies[i][7]) * 42, this.enemies[i][3], this.enemyImages[2], this.enemies[i][6] * 7, this.enemies[i][7] * 18, 7, 18, 20);
                    if (this.enemies[i][4] < 0) {
                        this.spawnEffect((short) 5, this.enemies[i][2], (short) (this.enemies[i][3] - 5));
                        this.enemies[i][0] = 0;
                        this.score += 25;
                    } else {
                        // Frames 0, 1, 2, repeating.
                        if (this.enemies[i][6] < 2) {
                            this.enemies[i][6]++;
                        } else {
                            this.enemies[i][6] = 0;
                        }
                        shotY = 20;
                        // Both tests run, so the enemy always moves 3 px, left when the hero is to
                        // its left and right otherwise.
                        if (this.playerX < this.enemies[i][2]) {
                            this.enemies[i][2] = (short) (this.enemies[i][2] - 3);
                        }
                        if (this.playerX >= this.enemies[i][2]) {
                            this.enemies[i][2] = (short) (this.enemies[i][2] + 3);
                            shotX = 20;
                        }
                        // Always shoots downward, whichever way it faces.
                        direction = 2;
                        if (this.enemies[i][9] > 0) {
                            this.enemies[i][9]--;
                        } else {
                            this.enemies[i][9] = 30;
                            this.spawnBullet((short) 1, (short) 2, (short) 8, this.enemies[i][2] + shotX, this.enemies[i][3] + 20);
                        }
                    }
                }

                // Type 20 is like type 8 but keeps its distance: when the hero is over 40 px to
                // its left it moves left and fires down-left (5); when the hero is at least 50 px
                // to its right it moves right and fires down-right (4); otherwise it hovers and
                // fires straight down with row 8.
                if (this.enemies[i][1] == 20) {
                    drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 13, this.enemyImages[1], (this.enemies[i][7] + 1) * 48, 88, 48, 40, 20);
                    drawSprite(g, this.enemies[i][2] + (1 - this.enemies[i][7]) * 14, this.enemies[i][3] - 8, this.enemyImages[3], this.enemies[i][6] * 34, this.enemies[i][7] * 17, 34, 17, 20);
                    if (this.enemies[i][4] < 0) {
                        this.spawnEffect((short) 5, this.enemies[i][2], (short) (this.enemies[i][3] - 5));
                        this.enemies[i][0] = 0;
                        this.score += 25;
                    } else {
                        if (this.enemies[i][6] < 2) {
                            this.enemies[i][6]++;
                        } else {
                            this.enemies[i][6] = 0;
                        }
                        shotY = 20;
                        if (this.playerX + 40 < this.enemies[i][2]) {
                            direction = 5;
                            this.enemies[i][2] = (short) (this.enemies[i][2] - 3);
                        } else if (this.playerX - 50 >= this.enemies[i][2]) {
                            direction = 4;
                            this.enemies[i][2] = (short) (this.enemies[i][2] + 3);
                            shotX = 32;
                        } else {
                            direction = 2;
                            shotX = 16;
                        }
                        // Shots leave at timer 8 and 2 of each 31-frame cycle.
                        if (this.enemies[i][9] > 0) {
                            this.enemies[i][9]--;
                            if (this.enemies[i][9] == 2 || this.enemies[i][9] == 8) {
                                int bulletType = 1;
                                if (direction == 2) {
                                    bulletType = 8;
                                }
                                this.spawnBullet((short) 1, (short) direction, (short) bulletType, this.enemies[i][2] + shotX, this.enemies[i][3] + 20);
                            }
                        } else {
                            this.enemies[i][9] = 30;
                        }
                    }
                }

                // Type 21 paces between x 1 and x 159 at 1 px per frame, turning when x reaches 1
                // or x + 80 reaches 239; contact costs 10 health with 10 frames of immunity.
                if (this.enemies[i][1] == 21) {
                    drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 24, this.bossImages[2], this.enemies[i][7] * 67, 0, 67, 40, 20);
                    if (this.enemies[i][4] < 0) {
                        this.spawnEffect((short) 4, (short) (this.enemies[i][2] + 20), this.enemies[i][3]);
                        this.spawnEffect((short) 5, this.enemies[i][2], (short) (this.enemies[i][3] - 5));
                        this.spawnEffect((short) 5, (short) (this.enemies[i][2] + 20), (short) (this.enemies[i][3] - 5));
                        // Death plays three effects per frame while [9] climbs to 70 from wherever
                        // the fire timer stood, then gives 300 score and 100 gold and shows the
                        // stage-cleared screen.
                        if (this.enemies[i][9] < 70) {
                            this.enemies[i][9]++;
                        } else {
                            this.score += 300;
                            this.gold += 100;
                            this.enemies[i][0] = 0;
                            this.screenState = 6;
                        }
                    } else {
                        if (this.enemies[i][6] < 2) {
                            this.enemies[i][6]++;
                        } else {
                            this.enemies[i][6] = 0;
                        }
                        if (rectsOverlap(this.enemies[i][2], this.enemies[i][3], 67, 40, this.playerX, this.playerY, 26, 30) && this.hurtTimer == 0) {
                            this.hurtTimer = 10;
                            this.health -= 10;
                        }
                        shotY = -10;
                        // [8] 1 means moving right, 0 moving left.
                        if (this.enemies[i][8] == 1) {
                            if (this.enemies[i][2] + 80 < 240) {
                                this.enemies[i][2]++;
                                if (this.enemies[i][2] + 80 == 239) {
                                    this.enemies[i][8] = 0;
                                }
                            }
                        } else if (this.enemies[i][2] > 0) {
                            this.enemies[i][2]--;
                            if (this.enemies[i][2] == 1) {
                                this.enemies[i][8] = 1;
                            }
                        }
                        // Facing right, the muzzle moves to the sprite's right edge at 67 px.
                        if (direction == 0) {
                            shotX = 67;
                        }
                        // In each 61-frame cycle: a rocket at timer 30, and a three-bullet row-1
                        // volley at 3 and again at 1, the bullets staggered 10 px apart and 4 px
                        // lower each.
                        if (this.enemies[i][9] > 0) {
                            this.enemies[i][9]--;
                            if (this.enemies[i][9] == 1 || this.enemies[i][9] == 3) {
                                if (direction == 1) {
                                    this.spawnBullet((short) 1, (short) direction, (short) 1, this.enemies[i][2] + shotX, this.enemies[i][3] - 10);
                                    this.spawnBullet((short) 1, (short) direction, (short) 1, this.enemies[i][2] + shotX + 10, this.enemies[i][3] - 10 + 4);
                                    this.spawnBullet((short) 1, (short) direction, (short) 1, this.enemies[i][2] + shotX + 20, this.enemies[i][3] - 10 + 8);
                                }
                                if (direction == 0) {
                                    this.spawnBullet((short) 1, (short) direction, (short) 1, this.enemies[i][2] + shotX, this.enemies[i][3] - 10);
                                    this.spawnBullet((short) 1, (short) direction, (short) 1, this.enemies[i][2] + shotX - 10, this.enemies[i][3] - 10 + 4);
                                    this.spawnBullet((short) 1, (short) direction, (short) 1, this.enemies[i][2] + shotX - 20, this.enemies[i][3] - 10 + 8);
                                }
                            }
                            if (this.enemies[i][9] == 30) {
                                this.spawnBullet((short) 1, (short) direction, (short) 2, this.enemies[i][2] + shotX, this.enemies[i][3] - 10 - 8);
                            }
                        } else {
                            this.enemies[i][9] = 60;
                        }
                    }
                }

                // Type 22 runs five phases in [8]: 0 drifts toward x 120 firing row 10, 1 rises, 2
                // dashes across bombing, 3 comes back down, 4 pauses, then 0 again. Death works
                // like type 21 but gives 400 score and 150 gold.
                if (this.enemies[i][1] == 22) {
                    if (this.enemies[i][4] < 0) {
                        this.spawnEffect((short) 4, (short) (this.enemies[i][2] + 8), this.enemies[i][3]);
                        this.spawnEffect((short) 4, (short) (this.enemies[i][2] + 30), this.enemies[i][3]);
                        this.spawnEffect((short) 5, this.enemies[i][2], (short) (this.enemies[i][3] - 5));
                        this.spawnEffect((short) 5, (short) (this.enemies[i][2] + 20), (short) (this.enemies[i][3] - 5));
                        if (this.enemies[i][9] < 70) {
                            this.enemies[i][9]++;
                        } else {
                            this.score += 400;
                            this.gold += 150;
                            this.enemies[i][0] = 0;
                            this.screenState = 6;
                        }
                    } else {
                        // Contact uses a 25 x 52 box at the boss's x.
                        if (rectsOverlap(this.enemies[i][2], this.enemies[i][3], 25, 52, this.playerX, this.playerY, 26, 30) && this.hurtTimer == 0) {
                            this.hurtTimer = 10;
                            this.health -= 10;
                        }
                        switch (this.enemies[i][8]) {
                            case 0: {
                                drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 40, this.bossImages[1], 0, this.enemies[i][7] * 56, 60, 56, 20);
                                if (this.enemies[i][6] <= 0) {
                                    this.enemies[i][6]++;
                                } else {
                                    this.enemies[i][6] = 0;
                                }
                                if (this.enemies[i][9] > 0) {
                                    this.enemies[i][9]--;
                                    if (this.enemies[i][9] == 1 || this.enemies[i][9] == 7) {
                                        this.spawnBullet((short) 1, (short) direction, (short) 10, this.enemies[i][2] + shotX, this.enemies[i][3] - 28);
                                    }
                                } else {
                                    // [9] stops being the fire timer and holds the saved x that
                                    // phase 2 reads.
                                    this.enemies[i][9] = this.enemies[i][2];
                                    this.enemies[i][8]++;
                                }
                                if (this.enemies[i][2] <= GameCanvas.screenWidth / 2) {
                                    this.enemies[i][2]++;
                                }
                                if (this.enemies[i][2] > GameCanvas.screenWidth / 2) {
                                    this.enemies[i][2]--;
                                }
                                break;
                            }
                            case 1: {
                                drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 40, this.bossImages[1], 0, this.enemies[i][7] * 56, 60, 56, 20);
                                // Rises 10 px per frame until y is 60 or less.
                                if (this.enemies[i][3] > 60) {
                                    this.enemies[i][3] -= 10;
                                    break;
                                }
                                this.enemies[i][8]++;
                                break;
                            }
                            case 2: {
                                drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 40, this.bossImages[1], 0, this.enemies[i][7] * 56, 60, 56, 20);
                                if (this.enemies[i][6] < 2) {
                                    this.enemies[i][6]++;
                                } else {
                                    this.enemies[i][6] = 0;
                                }
                                // If the saved x was above 120 it dashes left to x 0, dropping
                                // bombs while x is 50 to 80. If below 120 it dashes right until x
                                // + 55 reaches 240, bombing at 100 to 130, and stops at x 190.
                                if (this.enemies[i][9] > GameCanvas.screenWidth / 2) {
                                    this.enemies[i][2] -= 10;
                                    if (this.enemies[i][2] >= 50 && this.enemies[i][2] <= 80) {
                                        this.spawnBullet((short) 1, (short) 2, (short) 8, this.enemies[i][2] + shotX, this.enemies[i][3] + shotY);
                                    }
                                    if (this.enemies[i][2] <= 0) {
                                        this.enemies[i][2] = 0;
                                        this.enemies[i][8]++;
                                    }
                                }
                                if (this.enemies[i][9] < GameCanvas.screenWidth / 2) {
                                    this.enemies[i][2] += 10;
                                    if (this.enemies[i][2] >= 100 && this.enemies[i][2] <= 130) {
                                        this.spawnBullet((short) 1, (short) 2, (short) 8, this.enemies[i][2] + shotX, this.enemies[i][3] + shotY);
                                    }
                                    if (this.enemies[i][2] + 55 >= 240) {
                                        this.enemies[i][2] = 190;
                                        this.enemies[i][8]++;
                                    }
                                }
                                break;
                            }
                            case 3: {
                                drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 40, this.bossImages[1], 0, this.enemies[i][7] * 56, 60, 56, 20);
                                if (this.enemies[i][6] < 2) {
                                    this.enemies[i][6]++;
                                } else {
                                    this.enemies[i][6] = 0;
                                }
                                // Descends 10 px per frame while y + 50 stays within 208, then
                                // sets y 160 and reloads the timer with 30 for phase 0.
                                if (this.enemies[i][3] + 50 <= 208) {
                                    this.enemies[i][3] += 10;
                                    break;
                                }
                                this.enemies[i][3] = 160;
                                this.enemies[i][9] = 30;
                                this.enemies[i][8]++;
                                break;
                            }
                            case 4: {
                                drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 40, this.bossImages[1], 0, this.enemies[i][7] * 56, 60, 56, 20);
                                // Waits until [6] reaches 6, at most 7 frames, then starts over at
                                // phase 0.
                                if (this.enemies[i][6] < 6) {
                                    this.enemies[i][6]++;
                                    break;
                                }
                                this.enemies[i][6] = 0;
                                this.enemies[i][8] = 0;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                // Type 23 phase 0 patrols at 5 px per frame, with [9] positive meaning rightward.
                // At either edge it holds for up to 20 frames, firing three row-11 shots whenever
                // [5] is a multiple of 5, then picks phase 0 or 1 at random. [5] starts at 5 from
                // spawning, so the first edge gives three volleys and later ones four.
                if (this.enemies[i][1] == 23) {
                    if (this.enemies[i][4] < 0) {
                        this.spawnEffect((short) 4, (short) (this.enemies[i][2] + 8), this.enemies[i][3]);
                        this.spawnEffect((short) 4, (short) (this.enemies[i][2] + 30), this.enemies[i][3]);
                        this.spawnEffect((short) 5, this.enemies[i][2], (short) (this.enemies[i][3] - 5));
                        this.spawnEffect((short) 5, (short) (this.enemies[i][2] + 20), (short) (this.enemies[i][3] - 5));
                        if (this.enemies[i][9] < 70) {
                            this.enemies[i][9]++;
                        } else {
                            this.score += 600;
                            this.enemies[i][0] = 0;
                            // The last boss clears the stage through handleStageEvent(0), which
                            // loads the next map or, on the last stage, shows the stage-cleared
                            // screen.
                            this.handleStageEvent(0);
                        }
                    } else {
                        // Contact box is 40 x 60, starting 10 px in and 30 px above its y.
                        if (rectsOverlap(this.enemies[i][2] + 10, this.enemies[i][3] - 30, 40, 60, this.playerX, this.playerY, 26, 30) && this.hurtTimer == 0) {
                            this.hurtTimer = 10;
                            this.health -= 10;
                        }
                        switch (this.enemies[i][8]) {
                            case 0: {
                                // 左右移动并在屏幕边缘扫射
                                drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 16, this.bossImages[0], this.enemies[i][6] * 62, this.enemies[i][7] * 36, 62, 36, 20);
                                if (this.enemies[i][6] <= 0) {
                                    this.enemies[i][6]++;
                                } else {
                                    this.enemies[i][6] = 0;
                                }
                                if (this.enemies[i][9] > 0) {
                                    // Past the right edge it volleys, then sets [9] to 0 so the
                                    // next patrol runs leftward.
                                    if (this.enemies[i][2] + 60 > GameCanvas.screenWidth) {
                                        if (this.enemies[i][5] < 20) {
                                            this.enemies[i][5]++;
                                            if (direction == 0) {
                                                shotX = 60;
                                            }
                                            if (this.enemies[i][5] % 5 == 0) {
                                                this.spawnBullet((short) 1, (short) direction, (short) 11, this.enemies[i][2] + shotX, this.enemies[i][3] - 10 + 5);
                                                this.spawnBullet((short) 1, (short) direction, (short) 11, this.enemies[i][2] + shotX - 17, this.enemies[i][3] - 10 + 13);
                                                this.spawnBullet((short) 1, (short) direction, (short) 11, this.enemies[i][2] + shotX + 17, this.enemies[i][3] - 10 + 14);
                                            }
                                            break;
                                        }
                                        // Math.abs(nextInt()) % 2 picks 0 or 1, so it patrols
                                        // again or switches to the rise-and-bomb phase.
                                        this.enemies[i][8] = (short) (Math.abs(this.random.nextInt()) % 2);
                                        this.enemies[i][9] = 0;
                                        this.enemies[i][5] = 0;
                                        break;
                                    }
                                    this.enemies[i][9]++;
                                    this.enemies[i][2] += 5;
                                    break;
                                }
                                // At the left edge it volleys the same way, with offsets to the
                                // left, and sets [9] to 1 to head right.
                                if (this.enemies[i][2] < 0) {
                                    if (this.enemies[i][5] < 20) {
                                        this.enemies[i][5]++;
                                        if (direction == 0) {
                                            shotX = 60;
                                        }
                                        if (this.enemies[i][5] % 5 == 0) {
                                            this.spawnBullet((short) 1, (short) direction, (short) 11, this.enemies[i][2] + shotX - 20, this.enemies[i][3] - 10 + 5);
                                            this.spawnBullet((short) 1, (short) direction, (short) 11, this.enemies[i][2] + shotX - 5, this.enemies[i][3] - 10 + 13);
                                            this.spawnBullet((short) 1, (short) direction, (short) 11, this.enemies[i][2] + shotX - 34, this.enemies[i][3] - 10 + 14);
                                        }
                                        break;
                                    }
                                    this.enemies[i][8] = (short) (Math.abs(this.random.nextInt()) % 2);
                                    this.enemies[i][9] = 1;
                                    this.enemies[i][5] = 0;
                                    break;
                                }
                                this.enemies[i][9]--;
                                this.enemies[i][2] -= 5;
                                break;
                            }
                            case 1: {
                                // 升空投弹后落回地面
                                drawSprite(g, this.enemies[i][2], this.enemies[i][3] - 6, this.bossImages[0], (this.enemies[i][6] + 1) * 62, this.enemies[i][7] * 36, 62, 36, 20);
                                // Phase 1: one wind-up frame, then it rises 5 px per frame until y
                                // is below 120, dropping row-8 bombs above the hero's x + 15
                                // whenever y % 5 is 2. y moves in steps of 5, so that remainder
                                // never changes: a given start height bombs on every climbing
                                // frame or on none.
                                if (this.enemies[i][6] <= 0 && this.enemies[i][5] == 0) {
                                    this.enemies[i][6]++;
                                    break;
                                }
                                if (this.enemies[i][5] == 0) {
                                    this.enemies[i][3] -= 5;
                                    if (this.enemies[i][3] < 120) {
                                        this.enemies[i][5] = 1;
                                    }
                                    if (direction == 1) {
                                        direction = 2;
                                    }
                                    if (direction == 0) {
                                        direction = 2;
                                    }
                                    if (this.enemies[i][3] % 5 == 2) {
                                        this.spawnBullet((short) 1, (short) direction, (short) 8, this.playerX + 15, 10);
                                    }
                                    break;
                                }
                                // It then falls 5 px per frame until y + 35 passes the screen
                                // height, spends one frame resetting [6], and returns to phase 0.
                                if (this.enemies[i][3] + 35 > GameCanvas.screenHeight) {
                                    if (this.enemies[i][6] > 0) {
                                        this.enemies[i][6] = 0;
                                        break;
                                    }
                                    this.enemies[i][5] = 0;
                                    Math.abs(this.random.nextInt());
                                    this.enemies[i][8] = 0;
                                    break;
                                }
                                this.enemies[i][3] += 5;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the view 4 px right by raising scrollX and shifting every active enemy, pickup, bullet
     * and effect 4 px left, since their x values are screen positions; unspawned objects need no
     * shift because the tile loop reads scrollX.
     */
    private void scrollWorld() {
        this.scrollX += 4;

        for (int i = 0; i < 10; ++i) {
            if (this.enemies[i][0] == 1) {
                this.enemies[i][2] = (short) (this.enemies[i][2] - 4);
            }
            if (this.pickups[i][0] == 1) {
                this.pickups[i][2] = (short) (this.pickups[i][2] - 4);
            }
        }

        // Bullets shift too, so shots keep their world position while the view moves.
        for (int i = 0; i < 100; ++i) {
            if (this.bullets[i][0] == 1) {
                this.bullets[i][3] = (short) (this.bullets[i][3] - 4);
            }
        }

        for (int i = 0; i < 50; ++i) {
            if (this.effects[i][0] == 1) {
                this.effects[i][2] = (short) (this.effects[i][2] - 4);
            }
        }
    }

    /**
     * Replaces any existing player with a new one for /1.mid, loops it 1000 times and starts it;
     * any failure is swallowed and the game stays silent.
     */
    private void playMusic() {
        try {
            stopMusic();
            if (bgmPlayer != null) {
                bgmPlayer.close();
                bgmPlayer = null;
            }
            // Loaded from the jar on every call, so each start plays the track from the beginning.
            InputStream midiStream = this.getClass().getResourceAsStream("/1.mid");
            bgmPlayer = Manager.createPlayer(midiStream, "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.setLoopCount(1000);
            bgmPlayer.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Stops without releasing, so the same player could be started again.
     */
    private static void stopMusic() {
        try {
            if (bgmPlayer != null) {
                bgmPlayer.stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Releases the player's resources; the static field still refers to it, and the next playMusic
     * closes it again before replacing it.
     */
    private static void closeMusic() {
        try {
            if (bgmPlayer != null) {
                bgmPlayer.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Two dialogs on last.png, chosen by exitChoice. With 1, -6 stops and closes the music, ends
     * the run loop and asks the platform to open siteUrl, and -7 returns to the main menu. With 0,
     * -6 returns to the main menu and -7 moves to screen -3, which offers the link before
     * quitting.
     */
    private void drawExitConfirm(Graphics g) {
        if (this.lastImage == null) {
            try {
                this.lastImage = Image.createImage("/last.png");
            } catch (IOException e) {
                System.out.println("\u56fe\u7247\u52a0\u8f7d\u9519\u8bef\uff01");
            }
        }
        g.drawImage(this.lastImage, 0, 0, 0);
        g.setColor(0xFFFFFF);
        // The two soft labels are drawn in the bottom corners; -6 acts on the left one and -7 on
        // the right.
        if (this.exitChoice == 1) {
            g.drawString("\u0412\u044b \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0441\u0430\u0439\u0442\u0443", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("\u041d\u0430 \u0441\u0430\u0439\u0442  \u0438 \u0432\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 20, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("\u0414\u0430", 3, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("\u041d\u0430\u0437\u0430\u0434", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.drawString("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("\u041d\u0435\u0442", 3, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("\u0414\u0430", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        switch (this.pendingKey) {
            case -7: {
                // Returning to the main menu keeps subState 0, which the menu case set before
                // opening this dialog.
                if (this.exitChoice == 1) {
                    this.screenState = 1;
                    this.pendingKey = 8888;
                    return;
                }
                this.screenState = -3;
                this.pendingKey = 8888;
                break;
            }
            case -6: {
                // Ending the loop makes run() call destroyApp once the current frame finishes.
                if (this.exitChoice == 1) {
                    stopMusic();
                    closeMusic();
                    running = false;
                    try {
                        MetalPanic.instance.platformRequest(this.siteUrl);
                        return;
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                this.screenState = 1;
                this.pendingKey = 8888;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Reached only from drawExitConfirm, whose lastImage it reuses. Either soft code stops the
     * music and ends the loop so run() destroys the MIDlet; -6 also requests siteUrl.
     */
    private void drawAboutScreen(Graphics g) {
        String[] lines = new String[]{"\u0411\u043e\u043b\u0435\u0435 \u0437\u0430\u0445\u0432\u0430\u0442\u044b\u0432\u0430\u044e\u0449\u0438\u0435 \u0438\u0433\u0440\u044b",
                "\u0421\u0430\u0439\u0442 \u0438\u0433\u0440\u044b", "wap.games.example"};
        g.drawImage(this.lastImage, 0, 0, 0);
        g.setColor(0xFFFFFF);
        // Lines are centred and start a third of the way down, font height + 4 apart.
        for (int index = 0; index < lines.length; ++index) {
            g.drawString(lines[index], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 3 + index * (this.font.getHeight() + 4), Graphics.TOP | Graphics.HCENTER);
        }

        g.drawString("\u0414\u0430", 3, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u0412\u044b\u0445\u043e\u0434", GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        switch (this.pendingKey) {
            case -7: {
                stopMusic();
                closeMusic();
                running = false;
                break;
            }
            case -6: {
                stopMusic();
                closeMusic();
                running = false;
                try {
                    MetalPanic.instance.platformRequest(this.siteUrl);
                    return;
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
            }
            default:
                break;
        }
    }

    // ==================== 数据持久化方法 ====================

    private void readSaveData() {
        // Reads record 1 as int score, int gold, short stage, short lives, the order the in-game
        // save writes. An empty store leaves the fields as they are, and a read error partway
        // leaves the fields read so far updated and only prints a message.
        try {
            RecordStore recordStore = RecordStore.openRecordStore("csfksmzh", true);
            if (recordStore.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataStream = new DataInputStream(bais);
                this.score = dataStream.readInt();
                this.gold = dataStream.readInt();
                this.stage = dataStream.readShort();
                this.lives = dataStream.readShort();
                dataStream.close();
                bais.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }
    }
}
