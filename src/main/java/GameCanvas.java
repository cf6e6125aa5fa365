/*
 * Runs the game on one canvas. Each pass of run() takes every queued server packet to the current
 * screen's handlePacket, has the screen render into an off-screen buffer, draws its message,
 * waiting or notice overlay on top, then repaints, which only copies the buffer. The pass, key
 * events and switchScreen all lock the canvas, so a key or a screen change never falls in the
 * middle of a frame. The loaders read text and image resources, the VOPTION and VPLAYER record
 * stores hold options, keys and the account, and the drawing helpers all draw through the shared
 * graphics of the buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: holds the shared state, runs the loop that draws the current screen and hands
 * it the server's packets, maps the keys, stores the options and the account, and draws for the
 * screens.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set once in the constructor, after full-screen mode, and fixed from then on.
     */
    static int screenWidth;
    static int screenHeight;
    // 0 small, 1 medium, 2 large
    static int screenSize;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Row spacing for screens that lay out text, taken from the medium system font.
     */
    static int lineHeight = font.getHeight();
    // [index][0] text colour, [index][1] fill colour; read by loadInterface
    static int[][] colors = {{16777215, 0}, {16711680, 3355443}, {16777215, 2245734}, {16777215, 7372944},
            {13421772, 4473924}, {16777215, 0}};
    static String channelId = "0";
    static byte clientType = 0;
    static byte connectionMode = 0;
    static byte proxyMode = 0;
    static String updateUrl = "";
    static byte sceneFlag;
    static byte areaType;
    /**
     * Defaults for the raw codes of the seven logical keys; loadConfig replaces them from VOPTION
     * record 2, and logicalKey compares against them.
     */
    static int keyUp = 1;
    static int keyDown = 2;
    static int keyLeft = 3;
    static int keyRight = 4;
    static int keyFire = 5;
    static int keySoftLeft = 6;
    static int keySoftRight = 7;

    MIDlet midlet;
    Graphics graphics;
    /**
     * Screens draw only here, through graphics; paint copies it whole to the display.
     */
    private Image buffer;
    /**
     * Slots used here: 5 hotkey marks, 6 skill icons, 7 to 9 the class sheets, 18 the level badge;
     * 14 is the background and 16 the panel centre, each drawn only when not null.
     */
    Image[] images = new Image[20];
    BaseScreen currentScreen;
    BaseScreen startScreen;
    WorldScreen gameScreen;
    RegisterScreen registerScreen;
    AvatarPreview avatarPreview;
    ContactList contactList;
    Hud hud;
    PlayerData player;
    NetworkConnection connection;
    /**
     * One per class, built from the line of the same index in anim.txt.
     */
    Animation[] animations = new Animation[3];
    /**
     * Each entry is Object[]{Integer id, Integer status, byte[] body}; nextPacket takes them first
     * in, first out, locking on the vector.
     */
    Vector eventQueue = new Vector();
    Command okCommand;
    Command backCommand;

    String login = "";
    String password = "";
    String savedLogin = "";
    String savedPassword = "";
    String savedCharacter = "";
    String savedServer = "";
    byte accountType;
    byte savedAccountType;
    boolean rememberPassword = true;
    boolean quickRegister;
    boolean nickEnabled;
    byte selectedSlot;
    boolean inGame;
    byte accountLevel;
    int money;
    short spawnX;
    short spawnY;
    Image portrait;
    short[][] locations;
    short[][] markers;
    boolean eventEnabled;
    int eventStart;
    int eventEnd;
    int eventParam;
    int eventReward;
    int serverTime;
    int serverDate;
    byte gameVersion = 1;
    boolean settingsFlag = true;
    byte hotkeyPage = 0;
    byte panelFrame = 15;
    /**
     * Checked at the top of each loop pass; once set, the loop ends, closes the connection and
     * destroys the MIDlet.
     */
    boolean exitRequested;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        // Full-screen mode is set before reading the size, so the buffer covers the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Width below 176 gives 0, below 240 gives 1, anything wider 2; 176 exactly gives 1.
        screenSize = screenWidth < 176 ? 0 : (screenWidth < 240 ? 1 : 2);
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        graphics.setFont(font);
    }

    // the loop: packets, then the current screen and its overlay, about 20 frames a second
    public void run() {
        while (!exitRequested) {
            long start = System.currentTimeMillis();
            // Same lock as keyPressed, keyReleased and switchScreen, so a key or a switch waits
            // until the frame is drawn.
            synchronized (this) {
                Object[] packet;
                // Every queued packet is handled before drawing, each body read through a fresh
                // stream.
                while ((packet = nextPacket()) != null) {
                    currentScreen.handlePacket(((Integer) packet[0]).intValue(), ((Integer) packet[1]).intValue(),
                            new DataInputStream(new ByteArrayInputStream((byte[]) packet[2])));
                }
                // The font is reset each frame, so a screen that changed it does not affect the
                // next frame.
                graphics.setFont(font);
                currentScreen.render();
                drawOverlay(currentScreen);
                // Counts drawn frames; drawWaiting uses it for its dots.
                AnimationClock.frame++;
            }
            repaint();
            try {
                // Sleeps what is left of 50 ms, at least 5: 20 ms of work gives 30 ms of sleep, 60
                // ms of work gives 5.
                Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
        disconnect();
        midlet.notifyDestroyed();
    }

    private Object[] nextPacket() {
        synchronized (eventQueue) {
            if (eventQueue.isEmpty()) {
                return null;
            }
            Object[] packet = (Object[]) eventQueue.elementAt(0);
            eventQueue.removeElementAt(0);
            return packet;
        }
    }

    private void drawOverlay(BaseScreen screen) {
        // A message hides the waiting text; a notice is drawn over either.
        if (screen.messageText != null) {
            drawMessage(screen.messageText, TextPager.page, true);
            drawSoftKeys("", "\u041e\u043a");
        } else if (screen.waiting) {
            drawWaiting("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
        }
        if (screen.noticeText != null) {
            drawMessage(screen.noticeText, -1, false);
            // Counts frames: the 40 from showNotice last about two seconds at 50 ms a frame.
            if (--screen.noticeTicks <= 0) {
                screen.noticeText = null;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // raw key code to the logical key 1..7; other codes (digits) pass through
    static int logicalKey(int code) {
        // Built on each call, so codes changed by loadConfig apply at once. A code matching
        // keyFire returns 5, its position plus one; Math.abs lets a negative device code match a
        // positive stored one.
        int[] keys = {keyUp, keyDown, keyLeft, keyRight, keyFire, keySoftLeft, keySoftRight};
        for (int i = 0; i < keys.length; i++) {
            if (Math.abs(code) == keys[i]) {
                return i + 1;
            }
        }
        // Codes matching no mapped key, such as digits, reach handleKey unchanged.
        return code;
    }

    protected synchronized void keyPressed(int code) {
        // The start screen in state 25 gets the raw device code instead of the logical key.
        int key = currentScreen == startScreen && currentScreen.state == 25 ? code : logicalKey(code);
        BaseScreen screen = currentScreen;
        // While a message shows, up and down turn its pages and fire or either soft key dismiss it
        // into messageState, and the screen's handleKey is not called; while waiting, every key is
        // dropped.
        if (screen.messageText != null) {
            if (key == 1 && TextPager.page > 0) {
                TextPager.page--;
            } else if (key == 2) {
                // The page may run past the last one; drawMessage then wraps it to 0.
                TextPager.page++;
            } else if (key >= 5 && key <= 7) {
                screen.messageText = null;
                screen.state = screen.messageState;
            }
        } else if (!screen.waiting) {
            screen.handleKey(key);
        }
    }

    protected synchronized void keyReleased(int code) {
        // Releases are always mapped and reach the screen even under a message or while waiting.
        currentScreen.keyReleased(logicalKey(code));
    }

    final synchronized void switchScreen(BaseScreen from, BaseScreen to) {
        from.releaseResources();
        // The new screen's tick counts from 0 after every switch.
        to.tick = 0;
        currentScreen = to;
    }

    // ---------- loaders ----------

    // the JAD's settings and the saved keys
    final void loadConfig() {
        String value;
        if ((value = midlet.getAppProperty("Channel-Id")) != null) {
            channelId = value.trim();
        }
        if ((value = midlet.getAppProperty("Client-Type")) != null) {
            clientType = Byte.parseByte(value.trim());
        }
        if ((value = midlet.getAppProperty("Game-Version")) != null) {
            gameVersion = Byte.parseByte(value.trim());
        }
        // Only the exact value "true" turns this on; a missing property leaves it off.
        nickEnabled = "true".equals(midlet.getAppProperty("Nick-Enabled"));
        try {
            RecordStore rs = RecordStore.openRecordStore("VOPTION", true);
            // Keys are read only when record 2 exists; a read that fails part way keeps the keys
            // already read and the defaults for the rest.
            if (rs.getNumRecords() > 1) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
                keyUp = in.readInt();
                keyDown = in.readInt();
                keyLeft = in.readInt();
                keyRight = in.readInt();
                keyFire = in.readInt();
                keySoftLeft = in.readInt();
                keySoftRight = in.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // the names of the three classes
    final void loadStrings() {
        PlayerData.jobNames = readLines("/data/jobs.txt");
    }

    // hotkey marks, skill icons, class sprites, the level badge
    final void loadSprites() {
        images[5] = loadImage("/img/keys.png");
        images[6] = loadImage("/img/icons.png");
        // role0 to role2 fill slots 7 to 9, the sheets drawCharacter picks with images[7 + cls].
        for (int i = 0; i < 3; i++) {
            images[7 + i] = loadImage("/img/role" + i + ".png");
        }
        images[18] = loadImage("/img/level.png");
    }

    // the frame counts of each class's actions
    final void loadAnimations() {
        String[] lines = readLines("/data/anim.txt");
        // anim.txt needs at least three lines, one comma list of frame counts per class.
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new Animation(splitNumbers(lines[i]));
        }
    }

    // the skill table
    final void loadItems() {
        PlayerData.loadSkills(readLines("/data/skills.txt"));
    }

    // colours, the HUD, the contact list and the game screen
    final void loadInterface() {
        String[] lines = readLines("/data/colors.txt");
        // The file's colours replace the defaults entirely, one row per line that readLines keeps,
        // so the indexes used by the drawing code must exist in it.
        colors = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            colors[i] = splitNumbers(lines[i]);
        }
        hud = new Hud(this);
        contactList = new ContactList(this);
        gameScreen = new WorldScreen(this);
    }

    static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            // A missing image becomes a 1x1 image, never null; drawImageRegion then skips any
            // region larger than that.
            return Image.createImage(1, 1);
        }
    }

    static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            // The resource is read whole, decoded as UTF-8 and split at each newline; trimming
            // also removes carriage returns. A missing resource ends the read with the error
            // printed and returns the lines found so far, none.
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                bytes.write(c);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                // Blank lines and lines starting with # are left out, so later indexes count only
                // the kept lines.
                if (line.length() > 0 && !line.startsWith("#")) {
                    lines.addElement(line);
                }
                start = end + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // the parts of text between the separators, as they stand
    static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            // Empty parts are kept: "a,,b" gives "a", "", "b", and a trailing separator gives a
            // final "".
            start = end + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    static int[] splitNumbers(String line) {
        String[] parts = split(line, ",");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each part is trimmed first; a part that is not a number throws to the caller.
            numbers[i] = Integer.parseInt(parts[i].trim());
        }
        return numbers;
    }

    // ---------- record stores ----------

    final void loadOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("VOPTION", true);
            // Record 1 holds proxy mode, connection mode and the remember flag, in the order
            // saveOptions writes them; any failure to read them restores the defaults.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            proxyMode = in.readByte();
            connectionMode = in.readByte();
            rememberPassword = in.readBoolean();
            rs.closeRecordStore();
        } catch (Exception e) {
            resetOptions();
        }
    }

    final void saveOptions() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(proxyMode);
            out.writeByte(connectionMode);
            out.writeBoolean(rememberPassword);
            writeRecord("VOPTION", 1, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    final void resetOptions() {
        proxyMode = 0;
        connectionMode = 0;
        rememberPassword = true;
    }

    static void saveKeys() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The same order as loadConfig reads and logicalKey checks.
            int[] keys = {keyUp, keyDown, keyLeft, keyRight, keyFire, keySoftLeft, keySoftRight};
            for (int i = 0; i < keys.length; i++) {
                out.writeInt(keys[i]);
            }
            writeRecord("VOPTION", 2, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // the layout of LoginScreen.loadSavedAccount: login, password, character, server, account type
    final void saveAccount() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(savedLogin);
            // The password is stored only when it should be remembered; otherwise an empty string
            // takes its place.
            out.writeUTF(rememberPassword ? savedPassword : "");
            out.writeUTF(savedCharacter);
            out.writeUTF(savedServer);
            out.writeByte(savedAccountType);
            writeRecord("VPLAYER", 1, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // writes record id, adding empty records before it where the store has fewer
    private static void writeRecord(String store, int id, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // Relies on record ids running 1, 2, … in a store only ever added to: writing id 2 to an
        // empty store adds an empty record 1, then adds the data as record 2.
        while (rs.getNumRecords() < id - 1) {
            rs.addRecord(new byte[0], 0, 0);
        }
        if (rs.getNumRecords() < id) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(id, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    // 9550: the update address
    static void readSettings(DataInputStream stream) throws Exception {
        updateUrl = stream.readUTF();
    }

    // ---------- checks ----------

    // Latin letters and digits only, min to max characters
    static boolean isValidLogin(String text, int min, int max) {
        // Length is checked after trimming: "ab12" with bounds 3 to 10 passes, "ab_1" fails on the
        // underscore.
        text = text.trim();
        if (text.length() < min || text.length() > max) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    static boolean isValidPassword(String text, int min, int max) {
        // Passwords follow exactly the login rule.
        return isValidLogin(text, min, max);
    }

    static boolean isValidNick(String text) {
        text = text.trim();
        // Any characters, three to six after trimming.
        return text.length() >= 3 && text.length() <= 6;
    }

    // ---------- device ----------

    final void showAlert(String text) {
        Display display = Display.getDisplay(midlet);
        // The alert shows over the current displayable and then returns to it.
        display.setCurrent(new Alert(null, text, null, AlertType.ERROR), display.getCurrent());
    }

    final void vibrate(long duration) {
        Display.getDisplay(midlet).vibrate((int) duration);
    }

    final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    final void disconnect() {
        if (connection != null) {
            connection.close();
            // Cleared after closing, so a second call does nothing.
            connection = null;
        }
    }

    // ---------- text ----------

    // breaks text into lines no wider than width; with markers, "<LF>" also breaks a line
    final String[] splitText(String text, int width, boolean markers) {
        Vector lines = new Vector();
        // Each <LF> part is broken on its own; an empty part still yields one empty line, because
        // the loop adds a line before testing what is left.
        String[] paragraphs = markers ? split(text, "<LF>") : new String[]{text};
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            do {
                int end = rest.length();
                // Drops one character at a time until the prefix fits, but never below one
                // character, so a glyph wider than the width still makes progress.
                while (end > 1 && font.stringWidth(rest.substring(0, end)) > width) {
                    end--;
                }
                if (end < rest.length()) {
                    // A cut line moves back to the last space: if only "hello wo" of "hello world"
                    // fits, the line is "hello" and the trimmed rest "world".
                    int space = rest.lastIndexOf(' ', end);
                    if (space > 0) {
                        end = space;
                    }
                }
                lines.addElement(rest.substring(0, end));
                rest = rest.substring(end).trim();
            } while (rest.length() > 0);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---------- drawing ----------

    final void clearScreen(byte color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // -1 means a fill of colour 0 with the background image 14 on top; any other value uses
        // that colour row's fill.
        graphics.setColor(color == -1 ? 0 : colors[color][1]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (color == -1 && images[14] != null) {
            graphics.drawImage(images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // a box in the style of images[frame]; filled, or the border alone
    final void drawFrame(byte frame, int x, int y, int width, int height, boolean fill) {
        if (fill) {
            // The fill takes colors[3][1] with image 16 centred; the border is two rectangles in
            // colors[4], and the frame image marks the top-left and bottom-right corners.
            graphics.setColor(colors[3][1]);
            graphics.fillRect(x, y, width, height);
            if (images[16] != null) {
                graphics.drawImage(images[16], x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        graphics.setColor(colors[4][0]);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(colors[4][1]);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        if (images[frame] != null) {
            Image corner = images[frame];
            graphics.drawImage(corner, x, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(corner, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    final void drawImageRegion(int x, int y, int width, int height, int srcX, int srcY, Image image, int transform) {
        // Drawn only when the region lies inside the image, so a 1x1 fallback or a short sheet
        // draws nothing.
        if (image != null && srcX + width <= image.getWidth() && srcY + height <= image.getHeight()) {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // the label of the right soft key (7) first, then the left one's (6)
    final void drawSoftKeys(String right, String left) {
        graphics.setColor(colors[2][0]);
        graphics.drawString(left, 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(right, screenWidth - 2, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // a framed text box; page -1 shows every line centred, otherwise the lines of that page
    final void drawMessage(String text, int page, boolean frame) {
        String[] lines = splitText(text == null ? "" : text, screenWidth - 20, true);
        // Lines per page leave 40 pixels of margin and one line spare, at least 1: height 208 with
        // 16 pixel lines gives 208 - 40 = 168, 168 / 16 = 10, minus 1 = 9.
        int perPage = Math.max(1, (screenHeight - 40) / lineHeight - 1);
        int first = 0;
        int count = Math.min(lines.length, perPage);
        if (page >= 0) {
            // A page past the end wraps to the first, written back to TextPager.page so the next
            // key starts from there.
            if (page * perPage >= lines.length) {
                TextPager.page = page = 0;
            }
            first = page * perPage;
            count = Math.min(perPage, lines.length - first);
        }
        // The box fits the lines shown plus 10 pixels of padding and is centred vertically.
        int height = count * lineHeight + 10;
        int y = (screenHeight - height) / 2;
        if (frame) {
            drawFrame(panelFrame, 5, y, screenWidth - 10, height, true);
        } else {
            graphics.setColor(colors[3][1]);
            graphics.fillRect(5, y, screenWidth - 10, height);
        }
        graphics.setColor(colors[2][0]);
        for (int i = 0; i < count; i++) {
            graphics.drawString(lines[first + i], screenWidth / 2, y + 5 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        // The down arrow appears only when later pages hold more lines.
        if (page >= 0 && first + count < lines.length) {
            drawArrow(screenWidth / 2 - 4, y + height - 4, 2);
        }
    }

    final void drawWaiting(String text) {
        // The waiting text replaces the whole screen rather than overlaying it.
        clearScreen((byte) -1);
        graphics.setColor(colors[2][0]);
        StringBuffer dots = new StringBuffer(text == null ? "" : text);
        // frame / 5 % 4 gives 0 to 3 dots, changing every five frames: frame 37 gives 7 % 4 = 3.
        for (int i = 0; i < AnimationClock.frame / 5 % 4; i++) {
            dots.append('.');
        }
        graphics.drawString(dots.toString(), screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
    }

    // lines from firstLine on, at most maxLines, each rowHeight apart
    final void drawWrappedText(String text, int x, int y, int width, int firstLine, int maxLines, int rowHeight) {
        String[] lines = splitText(text, width, true);
        for (int i = firstLine; i < lines.length && i < firstLine + maxLines; i++) {
            graphics.drawString(lines[i], x, y + (i - firstLine) * rowHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    final void drawTitle(String text, int x, int y, int anchor, int color) {
        // A copy in colour 0 one pixel down and right gives the text a shadow.
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(colors[color][0]);
        graphics.drawString(text, x, y, anchor);
    }

    // 0 up, 1 right, 2 down, 3 left; an 8 pixel triangle
    final void drawArrow(int x, int y, int direction) {
        graphics.setColor(colors[2][0]);
        switch (direction) {
            case 0:
                graphics.fillTriangle(x + 4, y, x, y + 6, x + 8, y + 6);
                break;
            case 1:
                graphics.fillTriangle(x + 6, y + 4, x, y, x, y + 8);
                break;
            case 2:
                graphics.fillTriangle(x + 4, y + 6, x, y, x + 8, y);
                break;
            default:
                graphics.fillTriangle(x, y + 4, x + 6, y, x + 6, y + 8);
        }
    }

    final void drawNumber(int x, int y, long number, int anchor) {
        // Numbers always use the text colour of row 5.
        graphics.setColor(colors[5][0]);
        graphics.drawString(String.valueOf(number), x, y, anchor);
    }

    // a 15 pixel icon from the icon sheet, by skill id; grey ones from the sheet's second row
    final void drawSkillIcon(int x, int y, int skill, boolean grey) {
        // The sheet holds 16 icons of 15 pixels per row, so skill 17 takes column 15, the same as
        // skill 1.
        drawImageRegion(x, y, 15, 15, skill % 16 * 15, grey ? 15 : 0, images[6], Sprite.TRANS_NONE);
        graphics.setColor(grey ? 8947848 : 16777215);
        graphics.drawRect(x, y, 14, 14);
    }

    // a figure of class cls: the body and the head from the class sheet at the animation's frame
    final void drawCharacter(int x, int y, int cls, int pose, int direction, int[] animation, int tick, int gender,
                             int job, int[] colours, byte[] appearance, boolean shadow, int[] equipment, boolean mirrored) {
        // nextFrame moves the animation on by one frame, so each draw of the same figure advances
        // it.
        int frame = animations[cls].nextFrame(animation);
        if (shadow) {
            graphics.setColor(2236962);
            graphics.fillArc(x + 5, y + 42, 40, 8, 0, 360);
        }
        int transform = mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        // Each gender has a 48 pixel band in the class sheet: the body is 50x32 at column frame %
        // 8, 16 pixels down the band; the head is 24x16 at column appearance[0] % 4 at the band's
        // top, drawn 13 pixels in. Mirroring flips each region but keeps their positions.
        drawImageRegion(x, y + 16, 50, 32, frame % 8 * 50, 16 + gender * 48, images[7 + cls], transform);
        drawImageRegion(x + 13, y, 24, 16, (appearance == null ? 0 : appearance[0] % 4) * 24, gender * 48, images[7 + cls], transform);
    }
}
