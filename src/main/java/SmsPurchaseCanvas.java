/*
 * Full-screen canvas that either draws the game through MFMain or shows one of two SMS
 * confirmation screens, chosen by menuState. While a confirmation screen is up, the key handlers
 * only raise flags. The next paint consumes those flags, sends the message through sendSms,
 * updates the game and returns menuState to idle before drawing. Every key press is also mapped
 * into keyStates for the game, and any key pressed in demo mode resets the game. Static helpers
 * queue sprite positions for a single frame, draw shadow text and count loading steps.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPurchaseCanvas extends Canvas {

    /**
     * paint's first switch consumes the pending flags for the two non-idle states, and its second
     * switch draws by state. Any other value draws nothing.
     */
    public static final int MENU_IDLE = 0;
    public static final int MENU_SMS_PENDING = 1000;
    public static final int MENU_UPLOAD_PENDING = 2000;

    /**
     * paint and the key handlers read and write this object's fields. It is set to null by
     * releaseResources, which hideNotify checks for.
     */
    public MFMain game;

    /**
     * Indexed 0–9 for digits, 7 and 15 for select, and 14 and 16–20 for the soft and direction
     * keys. The array is sized to 21 to match clearKeys.
     */
    public boolean[] keyStates;

    /**
     * These are compared directly against raw key codes in setKeyState, not against game actions.
     */
    static final byte KEY_UP = 1;
    static final byte KEY_DOWN = 6;
    static final byte KEY_LEFT = 2;
    static final byte KEY_RIGHT = 5;
    static final byte KEY_SELECT = 20;
    static final byte KEY_SOFT_LEFT = 21;
    static final byte KEY_SOFT_RIGHT = 22;

    public static final int KEY_ALT_21 = 21;
    public static final int KEY_ALT_41 = 41;

    public int menuState = MENU_IDLE;

    /**
     * Each flag is set by keyPressed and cleared by paint once handled, so the SMS is sent from
     * the paint call rather than the key event.
     */
    public boolean uploadPending = false;
    public boolean purchasePending = false;
    public boolean uploadCancelled = false;
    public boolean cancelPending = false;

    /**
     * Destination numbers and message prefixes used by sendSms in paint.
     */
    public String purchaseNumber = "555010123";
    public String uploadNumber = "555010123";
    public String purchaseCode = "PURCHASE_CODE";
    public String uploadCode = "UPLOAD_CODE";


    /**
     * True from any key press until the next key release.
     */
    public boolean keyHeld;

    /**
     * The first paint only requests full-screen mode and returns without drawing.
     */
    boolean initialized = false;

    /** Resources and parts loaded so far, counted by {@link #countLoadingStep()}. */
    public static int loadingSteps = 0;

    /** Maximum number of queued sprites. */
    public static final int MAX_SPRITES = 10;

    /** Flat coordinate array — [x, y] pairs for each sprite. */
    public static final int[] spriteCoords = new int[MAX_SPRITES * 2];

    /** Current number of queued sprites. */
    public static int spriteCount = 0;

    /** Vertical offset subtracted when drawing sprites. */
    public static int spriteOffsetY = 0;

    /** Add a sprite coordinate pair (x, y), shifted by the screen offsets, to the sprite pool for drawing. */
    public static void addSprite(int x, int y) {
        // When the pool is full, extra sprites are dropped. For example, with spriteCount 3 the
        // pair is stored at indices 6 and 7.
        if (spriteCount < MAX_SPRITES) {
            spriteCoords[spriteCount * 2] = x + GameUtils.offsetX;
            spriteCoords[spriteCount * 2 + 1] = y + GameUtils.offsetY;
            spriteCount++;
        }
    }

    /** Draw all queued sprites centered on their coordinates using the shared target sprite image, then reset. */
    public static void drawSprites(Graphics g) {
        for (int i = 0; i < spriteCount; i++) {
            // Centred on the stored point. For example, a 16-pixel-wide image at stored x 100 is
            // drawn at x 92.
            g.drawImage(MFMain.targetImage,
                spriteCoords[i * 2] - MFMain.targetImage.getWidth() / 2,
                spriteCoords[i * 2 + 1] - MFMain.targetImage.getHeight() / 2 - spriteOffsetY,
                Graphics.TOP | Graphics.LEFT);
        }
        // The queue is emptied after drawing, so sprites must be re-added every frame.
        spriteCount = 0;
    }

    public SmsPurchaseCanvas(MFMain game) {
        this.game = game;
        setFullScreenMode(true);
        GameUtils.initScreen(this);

        keyStates = new boolean[21];
        keyHeld = false;
    }

    protected void sizeChanged(int w, int h) {
        GameUtils.screenWidth = w;
        GameUtils.screenHeight = h;
        GameUtils.halfWidth = GameUtils.screenWidth >> 1;
        GameUtils.halfHeight = GameUtils.screenHeight >> 1;
        // Centres a 176×204 layout on screen. A 240×320 screen gives offsetX 32 and offsetY 58,
        // and smaller screens clamp to 0.
        GameUtils.offsetX = (GameUtils.screenWidth - 176) / 2;
        if (GameUtils.offsetX < 0) GameUtils.offsetX = 0;
        GameUtils.offsetY = (GameUtils.screenHeight - 204) / 2;
        if (GameUtils.offsetY < 0) GameUtils.offsetY = 0;
    }

    public void onInit() {
    }

    public void onStateChanged() {
    }

    public void onIdle() {
    }

    /**
     * Drops the references to the game and the key states and releases
     * the shared screen resources.
     */
    public void releaseResources() {
        this.game = null;
        this.keyStates = null;
        GameUtils.collectGarbage();
    }

    protected void paint(Graphics g) {
        if (!initialized) {
            setFullScreenMode(true);
            initialized = true;
            return;
        }

        // Run on every drawn frame, not only in the constructor.
        GameUtils.initScreen(this);

        try {
            switch (menuState) {
                case MENU_SMS_PENDING:

                    // Success lowers riseHeight by 40 and failure sets hintShown. Either way the
                    // state returns to idle and the flag clears.
                    if (purchasePending) {
                        if (sendSms(purchaseNumber, purchaseCode + "goodluck")) {
                            menuState = MENU_IDLE;
                            game.riseHeight -= 40;
                            System.out.println("parent.whgt" + game.riseHeight);
                            purchasePending = false;
                        } else {
                            System.out.println("false");
                            menuState = MENU_IDLE;
                            game.hintShown = true;
                            purchasePending = false;
                        }
                    }

                    // Checked after the purchase flag, so if both are set in one frame the SMS is
                    // still attempted before the cancel resets the state.
                    if (cancelPending) {
                        System.out.println("1111111");
                        menuState = MENU_IDLE;
                        game.hintShown = true;
                        cancelPending = false;
                    }
                    break;
                case MENU_UPLOAD_PENDING:

                    // The score is appended to the code. A score of 350 sends uploadCode followed
                    // by "350i0i0".
                    if (uploadPending) {
                        if (sendSms(uploadNumber, uploadCode + game.score + "i0i0")) {
                            System.out.println("cccccc====================ccccccctrue");
                            menuState = MENU_IDLE;
                            // The game ends whether the upload succeeds, fails or is cancelled.
                            game.gameActive = false;
                            uploadPending = false;
                        } else {
                            System.out.println("cccccc====================cccccccfalse");
                            menuState = MENU_IDLE;
                            game.gameActive = false;
                            uploadPending = false;
                        }
                    }
                    if (uploadCancelled) {
                        menuState = MENU_IDLE;
                        game.gameActive = false;
                        uploadCancelled = false;
                    }
                    break;
            }

            // This switch reads the state that may have just changed, so a confirmation screen
            // disappears in the same frame its SMS is handled.
            switch (menuState) {
                case MENU_IDLE:
                    // Clips to the fixed 176×204 game area at the origin, not at the screen
                    // offsets.
                    g.setClip(0, 0, 176, 204);
                    game.renderScreen(g);
                    break;
                case MENU_SMS_PENDING:
                    g.setColor(0x000000);
                    // Fills 220 rows, taller than the 204-row game area.
                    g.fillRect(0, 0, 176, 220);
                    g.setColor(255, 255, 255);
                    g.drawString("购买复活请发短信", 176 / 2, 60, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("资费：1元", 176 / 2, 80, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("*键确认#键取消", 176 / 2, 100, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                case MENU_UPLOAD_PENDING:
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 176, 220);
                    g.setColor(255, 255, 255);
                    g.drawString("上传积分请发短信", 176 / 2, 60, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("资费：1元", 176 / 2, 80, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("*键确认#键取消", 176 / 2, 100, Graphics.BOTTOM | Graphics.HCENTER);
                    break;
            }
        } catch (Exception e) {
            // The error is logged and the frame is left undrawn.
            try {
                System.out.println("Exception Painting game : " + e.toString());
                e.printStackTrace();
            } catch (Exception innerException) {
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // In demo mode the star and pound keys raise no SMS flags.
        if (!game.demoMode) {
            if (menuState == MENU_SMS_PENDING) {
                // KEY_STAR and KEY_POUND are the Canvas constants, not the byte constants above.
                if (keyCode == KEY_STAR) {
                    // * key: send purchase SMS when user confirms purchase menu
                    purchasePending = true;
                }
                if (keyCode == KEY_POUND) {
                    cancelPending = true;
                }
            }
            if (menuState == MENU_UPLOAD_PENDING) {
                if (keyCode == KEY_STAR) {
                    // * key: send upload SMS when user confirms upload menu
                    uploadPending = true;
                }
                if (keyCode == KEY_POUND) {
                    uploadCancelled = true;
                }
            }
        }
        setKeyState(keyCode, true);
        // Any key ends the demo: the score resets, the game stops and all keys are cleared,
        // including the one just recorded.
        if (game.demoMode) {
            game.score = 0;
            game.demoMode = false;
            game.gameActive = false;
            clearKeys();
        }
        keyHeld = true;
    }

    protected void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
        keyHeld = false;
    }

    protected void setKeyState(int keyCode, boolean pressed) {
        // Any press or release resets the idle timer, even for keys that map to no index.
        game.idleTimer = 0;

        // Decode key code to state
        if (keyCode == KEY_SOFT_RIGHT) {
            keyStates[16] = pressed;
        } else if (keyCode == KEY_SOFT_LEFT) {
            keyStates[14] = pressed;
        } else if (keyCode == KEY_UP) {
            keyStates[20] = pressed;
        } else if (keyCode == KEY_DOWN) {
            keyStates[19] = pressed;
        } else if (keyCode == KEY_LEFT) {
            keyStates[18] = pressed;
        } else if (keyCode == KEY_RIGHT) {
            keyStates[17] = pressed;
        } else if (keyCode == KEY_SELECT) {
            // Select sets two indices, and index 7 is shared with digit 7.
            keyStates[15] = pressed;
            keyStates[7] = pressed;
        }

        // Number keys 0-9 → keyStates 0-9
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keyStates[keyCode - KEY_NUM0] = pressed;
        }
    }

    public void clearKeys() {
        for (int i = 0; i < 21; i++) {
            keyStates[i] = false;
        }
    }

    protected void showNotify() {
        // Coming back into view marks every game region dirty so the next frame redraws fully.
        game.inSubMenu = false;
        game.hidden = false;
        game.repaintNeeded = true;
        game.hudDirty = true;
        game.nameDirty = true;
        game.scoreChanged = true;
    }

    protected void hideNotify() {
        if (game != null) {
            game.inSubMenu = true;
            game.hidden = true;
        }
    }

    public static void reportError(String message) {
    }

    /** Counts one more loading step and flushes the screen. */
    public static void countLoadingStep() {
        // Each call counts one step and forces a screen flush.
        loadingSteps++;
        MFMain.flushScreen();
    }

    // ========== Drawing Helpers ==========
    /** Shadow text: fills a black box, draws the string offset in black, then in blue on top. */
    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        // Resets the clip to the whole screen, undoing the 176×204 clip paint may have left.
        int clipW = GameUtils.screenWidth, clipH = GameUtils.screenHeight;
        g.setClip(0, 0, clipW, clipH);

        g.setColor(0);
        // The 40×15 box is a fixed size placed at x, y whatever the text length or anchor.
        g.fillRect(x, y, 40, 15);
        g.drawString(text, x + 1, y + 1, anchor);
        // As an RGB int, 255 is pure blue. The offset black pass underneath forms the shadow.
        g.setColor(255);
        g.drawString(text, x, y, anchor);
    }

    // ========== SMS Wrapper ==========
    /**
     * Sends a text message to the given number. Returns true only if the
     * message was sent and the connection was closed without error.
     */
    public boolean sendSms(String number, String text) {
        MessageConnection connection = null;
        // Cleared by any Throwable from opening, building or sending the message.
        boolean ok = true;
        try {
            String dest = "sms://" + number;
            connection = (MessageConnection) Connector.open(dest);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(dest);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Throwable t) {
            ok = false;
        }
        // The result is ok only if close also succeeds. If open failed the connection stays null
        // and the result is false.
        if (connection != null) {
            try {
                connection.close();
                return ok;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }
}
