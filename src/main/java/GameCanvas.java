import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and frame loop. It keeps the key state, runs the title and the world, and
 * hands update and paint to the EnhanceScreen while an overlay is open. Its static state is what
 * the screens read and write.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor. The static helpers such as handleDialogChoice and exitToMenu reach
     * the canvas through it, so the canvas must be built before they are called.
     */
    private static GameCanvas instance;
    /**
     * Volatile because destroyApp and exitToMenu may clear it from another thread while the loop
     * reads it.
     */
    public static volatile boolean running = true;
    public static javax.microedition.media.Player musicPlayer;
    public static Player player;
    public static UiDrawer ui;
    public static Font font;
    public static int charWidth;
    public static boolean bagScreenOpen = false;
    public static boolean mapScreenOpen = false;
    public static boolean systemMenuOpen = false;
    public static boolean enhanceDialogOpen = false;
    public static boolean overlayActive = false;
    public static boolean needsRepaint = false;
    public static boolean dialogBusy = false;
    public static boolean soundOn = true;
    public static boolean returnToTitle = false;
    public static int frameCounter = 0;
    public static int gameState = 0;
    public static int volumeLevel = 4;
    public static int storeMode = 0;
    public static int shopIndex = 0;
    public static int inlayUnlocked = 0;
    public static int mapIndex = 0;
    public static int playerCell = 0;
    public static int spriteState = 0;
    public static String mapTitle = null;
    public static String purchaseCode = null;
    /**
     * Prompt sentences, read at indices 1, 3, 6, 7, 8, 11, 16, 17, 20, 22, 23 and 36.
     */
    public static String[] texts = {null, "Cấp độ chưa đủ, không thể trang bị", null, "Vứt bỏ vật phẩm?", null, null,
        "Âm lượng", "Mua vật phẩm", "Bán vật phẩm", null, null, "Hành trang đầy", null, null, null, null, "Đã gửi yêu cầu mua",
        "Trở về màn hình chính?", null, null, "Phân giải vật phẩm?", null, "Hủy", "OK", null, null, null, null,
        null, null, null, null, null, null, null, null, "Mua bản đầy đủ?"};
    public Image maskImage;
    /**
     * heldKeys tracks which keys are down, and pendingKeys collects presses from the event thread
     * between frames. step moves pendingKeys into pressedKeys once per frame.
     */
    private static int heldKeys = 0;
    private static int pendingKeys = 0;
    private static int pressedKeys = 0;
    private static final Random random = new Random();
    /**
     * Guards pendingKeys and heldKeys, which the event thread writes and the frame loop reads.
     */
    private static final Object keyLock = new Object();
    static String toastText = null;
    private static int toastFrames = 0;
    private static int toastOffsetY = 0;
    private final MIDlet midlet;
    private EnhanceScreen screen;
    /**
     * Stays empty until a new game, so drawWorld and updateWorld loop zero times on the title.
     */
    private DropBox[] boxes = new DropBox[0];

    public GameCanvas(final MIDlet midlet) {
        this.midlet = midlet;
        GameCanvas.instance = this;
        this.setFullScreenMode(true);
        GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameCanvas.charWidth = GameCanvas.font.charWidth('a');
        TextRenderer.init(GameCanvas.font);
        GameCanvas.ui = new UiDrawer();
        this.screen = new EnhanceScreen();
        this.screen.init();
        GameCanvas.musicPlayer = GameCanvas.createMusic("/music.wav");
        GameCanvas.applyVolume(GameCanvas.musicPlayer);
        this.showTitle();
    }

    public static GameCanvas getInstance() {
        return GameCanvas.instance;
    }

    public void run() {
        while (GameCanvas.running) {
            final long start = System.currentTimeMillis();
            this.step();
            this.repaint();
            this.serviceRepaints();
            // The presses of this frame were read by its update and paint; a paint that the
            // system asks for between frames must not take them again.
            GameCanvas.pressedKeys = 0;
            // Each frame aims for 50 ms, about 20 frames a second. The sleep never drops below 10
            // ms, so a 45 ms frame still sleeps 10 ms rather than 5 and the event thread keeps
            // running.
            final long left = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 10 ? left : 10);
            }
            catch (InterruptedException e) {
                // An interrupt ends the frame loop for good.
                return;
            }
        }
    }

    /**
     * One frame of input and logic: an open dialog takes the keys, else the overlay screen, else
     * the world.
     */
    void step() {
        // The swap is done under the lock, so a press that arrives during the frame goes to the
        // next one instead of being lost.
        synchronized (GameCanvas.keyLock) {
            GameCanvas.pressedKeys = GameCanvas.pendingKeys;
            GameCanvas.pendingKeys = 0;
        }
        ++GameCanvas.frameCounter;
        // exitToMenu(false) only sets the flag, so the title is opened here on the frame thread.
        if (GameCanvas.returnToTitle) {
            GameCanvas.returnToTitle = false;
            this.showTitle();
        }
        // The dialog is checked first so that a dialog over an overlay takes the keys. Only one of
        // the three is updated per frame.
        if (UiDrawer.dialogOpen) {
            GameCanvas.ui.updateDialog();
        }
        else if (GameCanvas.overlayActive) {
            this.screen.update();
        }
        else if (GameCanvas.gameState == 1) {
            this.updateWorld();
        }
        // Counts down every frame whatever has the keys, so a toast fades out behind dialogs as
        // well.
        if (GameCanvas.toastFrames > 0) {
            --GameCanvas.toastFrames;
        }
    }

    private void updateWorld() {
        // 131072 is bit 17, the left soft key, which opens the system menu. The else-if chain
        // handles at most one of these keys per frame.
        if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.systemMenuOpen = true;
            GameCanvas.overlayActive = true;
            this.screen.menuIndex = 0;
            EnhanceScreen.state = 0;
        }
        else if (GameCanvas.isKeyPressed(262144)) {
            GameCanvas.bagScreenOpen = true;
            GameCanvas.overlayActive = true;
            this.screen.menuIndex = 0;
            EnhanceScreen.state = 0;
        }
        else if (GameCanvas.isKeyPressed(1)) {
            GameCanvas.mapScreenOpen = true;
            GameCanvas.overlayActive = true;
            this.screen.openLayout();
        }
        else if (GameCanvas.isKeyPressed(65568)) {
            for (int i = 0; i < this.boxes.length; ++i) {
                final DropBox box = this.boxes[i];
                if (!box.opened) {
                    // A packed id: for example, 4007 splits into type 4 and id 7.
                    final int drop = Item.dropItems[box.contents[0]];
                    GameCanvas.enhanceDialogOpen = true;
                    GameCanvas.overlayActive = true;
                    this.screen.receiveDrop(box, box.contents[0], false);
                    // A consumable opens no dialog: it is named, added to the bag and the screen closes.
                    if (GameCanvas.overlayActive && !UiDrawer.dialogOpen) {
                        GameCanvas.showToast(new StringBuffer().append("Nhận được ").append(Item.fullNameOf(drop)).toString(), 1, 0);
                        // A consumable drop such as 1 is added as type 0, id 1.
                        GameCanvas.player.addItems(drop / 1000, drop % 1000, 1);
                        this.screen.cancel();
                    }
                    // Only one box is opened per press.
                    break;
                }
            }
        }
    }

    protected void paint(final Graphics g) {
        // An earlier paint may have left the clip narrowed by clipTo.
        ClipUtil.resetClip(g);
        g.setFont(GameCanvas.font);
        if (GameCanvas.gameState == 0) {
            g.setColor(1654360);
            g.fillRect(0, 0, 240, 320);
        }
        else {
            this.drawWorld(g);
        }
        // An overlay paints over the world. The dialog's info text is drawn only when no overlay
        // is open.
        if (GameCanvas.overlayActive) {
            this.screen.paint(g);
        }
        else if (UiDrawer.dialogOpen) {
            GameCanvas.ui.drawInfoText(g);
        }
        // Reset again so the toast can draw over the whole screen whatever clip the overlay left.
        ClipUtil.resetClip(g);
        if (GameCanvas.toastFrames > 0 && GameCanvas.toastText != null) {
            // Room for two lines plus 12 px of padding. With a lineHeight of 14 the box is 40 px
            // high.
            final int height = TextRenderer.lineHeight * 2 + 12;
            final int y = 140 + GameCanvas.toastOffsetY;
            UiDrawer.drawBox(g, 20, y, 200, height, 16777215, 0);
            // Only the first "|" splits the text. Any later "|" stays in the second line.
            final int split = GameCanvas.toastText.indexOf('|');
            if (split < 0) {
                TextRenderer.drawText(g, GameCanvas.toastText, 16777215, 16777215, 24, y, 192, height, 0, 3);
            }
            else {
                TextRenderer.drawText(g, GameCanvas.toastText.substring(0, split), 16777215, 16777215, 24, y + 4, 192, TextRenderer.lineHeight, 0, 3);
                TextRenderer.drawText(g, GameCanvas.toastText.substring(split + 1), 16777215, 16777215, 24, y + 8 + TextRenderer.lineHeight, 192, TextRenderer.lineHeight, 0, 3);
            }
        }
        // Cleared after every paint, so needsRepaint only covers requests made since the last one.
        GameCanvas.needsRepaint = false;
    }

    private void drawWorld(final Graphics g) {
        g.setColor(3960871);
        g.fillRect(0, 0, 240, 320);
        if (GameCanvas.mapTitle != null) {
            TextRenderer.drawText(g, GameCanvas.mapTitle, 16777159, 0, 0, 6, 240, TextRenderer.lineHeight, 0, 3);
        }
        for (int i = 0; i < this.boxes.length; ++i) {
            if (!this.boxes[i].opened) {
                g.setColor(9127187);
                // Boxes sit 50 px apart from x 40. With four boxes the last starts at x 190, and a
                // fifth would start at 240, past the screen edge.
                g.fillRect(40 + i * 50, 220, 20, 16);
                g.setColor(16766720);
                // The outline is one pixel smaller than the fill so it covers the same 20 by 16
                // pixels.
                g.drawRect(40 + i * 50, 220, 19, 15);
            }
        }
        this.drawMarker(g, 1, 112, 150);
        TextRenderer.drawText(g, "F1 Menu  F2 Hành trang  0 Bản đồ  Enter Rương", 16777215, 16777215, 0, 300, 240, TextRenderer.lineHeight, 0, 3);
    }

    protected void keyPressed(final int keyCode) {
        // Keys outside the table give 0 and change nothing.
        final int bit = GameCanvas.keyBit(keyCode);
        synchronized (GameCanvas.keyLock) {
            // Presses are ORed, so two keys pressed within one frame both count. A key pressed and
            // released before step runs still counts as pressed.
            GameCanvas.pendingKeys |= bit;
            GameCanvas.heldKeys |= bit;
        }
    }

    protected void keyReleased(final int keyCode) {
        synchronized (GameCanvas.keyLock) {
            GameCanvas.heldKeys &= ~GameCanvas.keyBit(keyCode);
        }
    }

    /**
     * One bit per key: digit n is bit n, * 10, # 11, left 12, right 13, up 14, down 15, fire 16,
     * left soft 17, right soft 18.
     */
    private static int keyBit(final int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // The shift applies to the whole difference. Digit 5 gives 1 << 5, which is 32.
            return 1 << keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 1 << 10;
            case Canvas.KEY_POUND:
                return 1 << 11;
            case -3:
                return 1 << 12;
            case -4:
                return 1 << 13;
            case -1:
                return 1 << 14;
            case -2:
                return 1 << 15;
            case -5:
                return 1 << 16;
            case -6:
                return 1 << 17;
            case -7:
                return 1 << 18;
            default:
                return 0;
        }
    }

    /**
     * True when a key of the mask went down this frame.
     */
    public static boolean isKeyPressed(final int mask) {
        // Any one bit of the mask is enough, so a mask with several bits accepts any of those
        // keys.
        return (GameCanvas.pressedKeys & mask) != 0;
    }

    public static boolean isKeyHeld(final int mask) {
        return (GameCanvas.heldKeys & mask) != 0;
    }

    /**
     * Forgets this frame's presses, so that a dialog opened now does not take the same press.
     */
    public static void resetKeys() {
        // Only this frame's presses are dropped. Presses already waiting in pendingKeys still
        // arrive next frame.
        GameCanvas.pressedKeys = 0;
    }

    private void showTitle() {
        GameCanvas.gameState = 0;
        UiDrawer.showDialog("`sH Trò chơi nhập vai", new String[] {"Trò chơi mới", "Thoát"}, 156, 18, false);
    }

    /**
     * The title dialog: 0 starts a new game, 1 quits.
     */
    public static void handleDialogChoice(final int option) {
        // Every option other than 0 quits, not just 1.
        if (option != 0) {
            GameCanvas.exitToMenu(true);
            return;
        }
        final GameCanvas canvas = GameCanvas.instance;
        // A fresh Player and EnhanceScreen mean nothing from the last game carries over except the
        // static Item tables.
        GameCanvas.player = new Player();
        canvas.screen = new EnhanceScreen();
        canvas.screen.init();
        EnhanceScreen.state = 0;
        GameCanvas.mapIndex = 0;
        GameCanvas.playerCell = 0;
        GameCanvas.mapTitle = "Thường Sơn";
        // A box whose drop was taken in an earlier game stays opened.
        canvas.boxes = new DropBox[Item.dropItems.length];
        for (int i = 0; i < canvas.boxes.length; ++i) {
            canvas.boxes[i] = new DropBox(i);
            // An entry of -1 in Item.dropItems means the drop was already taken.
            canvas.boxes[i].opened = Item.dropItems[i] == -1;
        }
        GameCanvas.gameState = 1;
    }

    /**
     * Closes every overlay and leaves the world: for the title, or with quit set, out of the game.
     */
    public static void exitToMenu(final boolean quit) {
        GameCanvas.bagScreenOpen = false;
        GameCanvas.mapScreenOpen = false;
        GameCanvas.systemMenuOpen = false;
        GameCanvas.enhanceDialogOpen = false;
        GameCanvas.overlayActive = false;
        UiDrawer.closeDialog();
        GameCanvas.gameState = 0;
        if (!quit) {
            // The title is opened by the next step, not here.
            GameCanvas.returnToTitle = true;
            return;
        }
        // The loop stops after its current frame. The midlet may be null when the canvas was built
        // without one.
        GameCanvas.running = false;
        if (GameCanvas.instance.midlet != null) {
            GameCanvas.instance.midlet.notifyDestroyed();
        }
    }

    /**
     * Closes a map that was opened from the world.
     */
    public void closeMapScreen() {
        GameCanvas.mapScreenOpen = false;
        GameCanvas.overlayActive = false;
    }

    public static String getText(final int id) {
        return new String(UiDrawer.textData[id]);
    }

    /**
     * Shows a short message for about two seconds; "|" breaks its line.
     */
    public static void showToast(final String text, final int type, final int offsetY) {
        GameCanvas.toastText = text;
        // 40 frames of 50 ms make about two seconds, and longer when frames overrun.
        GameCanvas.toastFrames = 40;
        GameCanvas.toastOffsetY = offsetY;
    }

    public static int randomInt(final int min, final int max) {
        // Both ends are included, so randomInt(1, 6) gives 1 to 6. If max is below min, nextInt
        // gets a bound of 0 or less and throws IllegalArgumentException.
        return min + GameCanvas.random.nextInt(max - min + 1);
    }

    public static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception e) {
            // Any failure gives null, so callers must handle a missing image.
            return null;
        }
    }

    /**
     * Placeholder item icon (the art is missing): a 16x16 tile coloured by item type with the
     * icon number.
     */
    public void drawItemIcon(final Graphics g, final int iconId, final int x, final int y, final int type) {
        final int[] colours = {3381555, 13369344, 3355647, 10053222, 10040319, 10066329, 16750848};
        // A type outside the table falls back to the first colour.
        g.setColor(colours[type >= 0 && type < colours.length ? type : 0]);
        g.fillRect(x, y, 16, 16);
        g.setColor(16777215);
        g.drawRect(x, y, 15, 15);
        g.setFont(GameCanvas.font);
        // Only the last two digits fit the tile, so icon 120 shows "20".
        g.drawString(String.valueOf(iconId % 100), x + 8, y + 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Placeholder map marker: 0 the lord (blue), 1 the hero (green), 2 a boss (red).
     */
    public void drawMarker(final Graphics g, final int type, final int x, final int y) {
        final int[] colours = {3368703, 3394611, 16711680};
        // A type outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        g.setColor(colours[type]);
        g.fillArc(x, y, 10, 10, 0, 360);
        g.setColor(0);
        g.drawArc(x, y, 9, 9, 0, 360);
    }

    /**
     * Rebuilds the hero's look after an equipment change. The art is missing, so the look is the
     * frame state alone.
     */
    public static void reloadSprite(final int id) {
        GameCanvas.spriteState = id;
        GameCanvas.needsRepaint = true;
    }

    private static javax.microedition.media.Player createMusic(final String path) {
        try {
            final InputStream in = GameCanvas.class.getResourceAsStream(path);
            final javax.microedition.media.Player music = Manager.createPlayer(in, "audio/x-wav");
            music.realize();
            // A loop count of -1 repeats the music without end.
            music.setLoopCount(-1);
            return music;
        }
        catch (Throwable e) {
            // No audio line on this machine: the game runs silent.
            return null;
        }
    }

    /**
     * Sets the music to volumeLevel out of 8, silent while sound is off, and starts it.
     */
    public static void applyVolume(final javax.microedition.media.Player music) {
        if (music == null) {
            return;
        }
        try {
            final VolumeControl control = (VolumeControl)music.getControl("VolumeControl");
            if (control != null) {
                // The control takes 0 to 100. Level 4 gives 50 and level 8 gives 100.
                control.setLevel(GameCanvas.soundOn ? GameCanvas.volumeLevel * 100 / 8 : 0);
            }
            // Starts the music only if it is not already playing, so this can be called after
            // every volume change.
            if (music.getState() != javax.microedition.media.Player.STARTED) {
                music.start();
            }
        }
        catch (Throwable e) {
            // A failure is printed and the game carries on.
            e.printStackTrace();
        }
    }

    /**
     * Remembers the purchase that the system menu is about to confirm.
     */
    public static void openPurchase(final String code) {
        GameCanvas.purchaseCode = code;
    }

    /**
     * Sends one purchase code to the billing service. This build holds nothing behind the full
     * game, so a payment only clears the open purchase.
     */
    public static void sendPurchase(final String code) {
        // A refused charge keeps purchaseCode, so the purchase stays open.
        if (SmsBilling.charge(code)) {
            GameCanvas.purchaseCode = null;
        }
    }
}
