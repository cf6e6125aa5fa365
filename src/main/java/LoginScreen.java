/*
 * Drives the game's front end, from startup to entering the world, as one state machine: the
 * numeric `state` selects what render() draws each frame and how handleKey() reacts, and
 * setState() runs the entry work of the states that need it. Startup goes from setGame()
 * (options), to a background resource load in run(), to a timed splash, then to the main menu. The
 * account menus open LCDUI forms whose commands build binary requests for NetworkConnection.send.
 * Server replies come back through handlePacket(), which fills the server list, the two character
 * slots and, on entry, the player and GameCanvas fields before switching to the game screen.
 * Waiting states are left only when a reply or a timeout moves `state` on, and message screens
 * hold the next step in pendingAction until the confirm key.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * `state` and `tick` are inherited from BaseScreen and are written throughout. Runnable lets
 * setState(21) run the resource loader on its own thread. CommandListener receives the Ok and back
 * commands of the three LCDUI forms built here.
 */
public final class LoginScreen extends BaseScreen implements Runnable, CommandListener {
    private GameCanvas game;
    /**
     * Highlighted row of the settings screen (state 5), kept in 0..settingValues.length-1 by
     * wrap-around; state 10 also resets it to 0 before the confirm step.
     */
    byte settingIndex = 0;
    private String version;
    /**
     * One chosen option index per row of settingOptions, shared by every instance because it is
     * static. Entering settings copies GameCanvas.proxyMode and connectionMode into rows 0 and 2,
     * and saving copies the same two rows back.
     */
    private static final byte[] settingValues = new byte[3];
    /**
     * Set when the server reports no characters (packet 1020) or right after an account is made;
     * it sends the player to the character-creation state instead of character selection.
     */
    private boolean firstLogin;
    /**
     * While set, the next confirm on a message screen sends a login with the credentials already
     * in game instead of reading the form; the confirm handler clears it straight after that call.
     */
    private boolean autoLogin;
    /**
     * Eight colour indices handed to drawCharacter for the creation preview; updatePalette()
     * rebuilds it whenever the selected class changes.
     */
    private int[] palette = new int[8];
    /**
     * Caption for the waiting states 9 and 27; every request path sets it before entering one of
     * them.
     */
    String statusText = null;
    private String message = null;
    /**
     * Target passed to platformRequest when the confirm key is pressed in state 29; handlePacket
     * copies it from the reply text of packet 1003 error codes 0 and 1.
     */
    private String downloadUrl = null;
    private Command okCommand;
    private Command backCommand;
    private Form form;
    private Form loginForm;
    private Form registerForm;
    private TextField loginField;
    private TextField nickField;
    private TextField passwordField;
    private TextField newLoginField;
    private ChoiceGroup rememberChoice;
    private ChoiceGroup typeChoice;
    private ChoiceGroup accountTypeChoice;
    private TextField oldPasswordField;
    private TextField newPasswordField;
    private TextField confirmPasswordField;
    private TextField codeField;
    private TextField secretField;
    private TextField resetCodeField;
    /**
     * True while the remapping screen still waits for keys; render() clears it once no slot of
     * keyValues holds the 99999 sentinel.
     */
    private boolean capturingKeys;
    /**
     * Seven captured key codes, in the order of keyLabels and of the GameCanvas key fields they
     * are saved into; 99999 marks a slot not yet pressed.
     */
    private int[] keyValues;
    /**
     * Frames left before captured keys are saved automatically; set to 179 and decremented once
     * per render after capture ends, so the save happens on the 180th frame.
     */
    private int countdown;
    private String[] keyLabels = {"\u0412\u0432\u0435\u0440\u0445", "\u0412\u043d\u0438\u0437",
            "\u0412\u043b\u0435\u0432\u043e", "\u0412\u043f\u0440\u0430\u0432\u043e",
            "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435  \u0438\u043b\u0438 \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u0435",
            "\u041b\u0435\u0432\u0430\u044f \u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0430",
            "\u041f\u0440\u0430\u0432\u0430\u044f \u043a\u043b\u0430\u0432\u0438\u0448\u0430"};
    /**
     * Loading percentage shown on the last loading line and used for the bar width; run() raises
     * it in steps of 2 from another thread while render() reads it.
     */
    byte progress;
    /**
     * Number of servers in the last list reply; setState(15) loops over it to find the saved
     * server during a quick login.
     */
    private byte serverCount = 0;
    private static String[] imageNames = {"logo", "cover1"};
    Image[] images;
    private byte splashImageIndex = 0;
    /**
     * Index into images of the picture drawn above the main menu; index 0 (splashImageIndex's
     * value) is the one drawn on the splash screen.
     */
    private byte logoIndex = 1;
    /**
     * Text of the server's version reply; kept for the update prompt in state 14 and cleared when
     * the client version is accepted.
     */
    private String serverMessage = null;
    private static String[] helpTexts = {"\u041a\u043d\u043e\u043f\u043a\u0438",
            "\u0427\u0438\u0442\u0430\u0439\u0442\u0435 \u0444\u0430\u043a \u043d\u0430 www.fansite.example \u0438\u043b\u0438 \u0441\u043f\u0440\u0430\u0448\u0438\u0432\u0430\u0439\u0442\u0435 Max Ortin.\u0410\u0441\u044f-00000000  \u041f\u043e\u043c\u043e\u0433\u0443 \u0447\u0435\u043c \u0441\u043c\u043e\u0433\u0443)",
            "\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442",
            "\u041a\u0430\u0447\u0430\u0442\u044c \u043b\u0443\u0434\u0448\u0435 \u043c\u0430\u0433\u0443 \u043c\u0430\u0433.\u0430\u0442\u0430\u043a\u0443 \u0438 \u043c\u0430\u0433.\u0437\u0430\u0448\u0438\u0442\u0443.\u0412\u043e\u0439\u043d\u0443 \u0444\u0438\u0437.\u0430\u0442\u0430\u043a\u0443 \u0438 \u0444\u0438\u0437. \u0437\u0430\u0448\u0438\u0442\u0443.\u041b\u0443\u043a\u0430\u0440\u044e \u0444\u0438\u0437.\u0430\u0442\u0430\u043a\u0443 \u0438 \u043c\u0430\u0433.\u0437\u0430\u0448\u0438\u0442\u0443",
            "\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435",
            "\u041d\u0430\u0441\u0447\u0435\u0442 \u0442\u0430\u0440\u0438\u0444\u043e\u0432 China Mobile \u043e\u0431\u0440\u0430\u0448\u0430\u0439\u0442\u0435\u0441\u044c \u043f\u043e \u043d\u043e\u043c\u0435\u0440\u0443 10086",
            "\u0421\u0432\u044f\u044d\u044c \u0441 \u041a\u043b\u0438\u0435\u043d\u0442\u0441\u043a\u043e\u0439 \u0421\u043b\u0443\u0436\u0431\u043e\u0439",
            "\u0421\u0435\u0440\u0432\u0438\u0441\u043d\u0430\u044f \u0441\u043b\u0443\u0436\u0431\u0430 \u044d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u0430\u044f \u043f\u043e\u0447\u0442\u0430:support@publisher.example \u0442\u0435\u043b\u0435\u0444\u043e\u043d :000-000000000 WAP \u0441\u0430\u0439\u0442 : publisher.example",
            "\u0410\u0432\u0442\u043e\u0440\u0441\u043a\u0438\u0435 \u043f\u0440\u0430\u0432\u0430",
            "Copyright \u00a9 2007-2009 Bluecrest Inc"};
    private static String[] creditLines = {"\u0421\u043e\u0437\u0434\u0430\u0442\u0435\u043b\u0438",
            "\u0412\u0441\u0435  \u043f\u0440\u0430\u0432\u0430 \u0437\u0430\u0448\u0438\u0448\u0435\u043d\u044b.",
            "\u041f\u0440\u043e", "Alder", "\u041f\u043b\u0430\u043d:", "Brisk", "Corvo", "Dune",
            "\u041f\u043e\u0440\u044f\u0434\u043e\u043a \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0439:", "Ember",
            "Fable", "Gale",
            "\u0438\u0441\u0441\u043a\u0443\u0441\u0442\u0432\u0440:", "Harrow", "Iris",
            "Juno", "\u0422\u0435\u0441\u0442:", "Kestrel"};
    private static String[] serverStatusNames = {"\u041f\u0440\u043e\u0441\u0442\u043e\u0439", "\u043b\u0435\u043d\u044c",
            "\u0417\u0430\u043d\u044f\u0442", "\u0421\u0432\u043e\u0431\u043e\u0434\u043d\u044b\u0439",
            "\u041f\u043e\u043b\u043d\u0430\u044f",
            "\u041e\u0431\u0441\u043b\u0443\u0436\u0438\u0432\u0430\u043d\u0438\u0435"};
    /**
     * Current help page; each page shows helpTexts[2*page] as a title and helpTexts[2*page+1] as
     * body, so the page count is half the array length.
     */
    private byte helpPage;
    private byte helpPageCount;
    /**
     * First server shown in the list window; together with scrollIndex (the highlighted row inside
     * the window) the selected server is scrollTop + scrollIndex.
     */
    private byte scrollTop;
    private byte scrollIndex;
    /**
     * Rows that fit in the server list, one per 30 pixels of screen height; for example a
     * 320-pixel screen gives 10 rows.
     */
    private byte visibleRows = (byte) (GameCanvas.screenHeight / 30);
    /**
     * The five server arrays are parallel and indexed by server number; serverStatus holds the
     * display name picked from serverStatusNames, and null means the list must be fetched again.
     */
    private String[] serverNames;
    private String[] serverAddresses;
    private String[] serverStatus;
    private byte[] serverTypes;
    private byte[] serverFlags;
    /**
     * Lines produced by splitting the loading caption to two thirds of the screen width; the last
     * line gets the progress percentage appended when drawn.
     */
    private String[] loadingLines = null;
    /**
     * Which form buildForm() last built (0 login, 1 password change, 2 password reset, 3 the code
     * form); it picks the validation rules, the request mode sent by submitLogin() and how a 1003
     * reply is handled.
     */
    private byte formKind;
    /**
     * Text after the first "&" of an account-creation error reply; it is passed to the
     * registration form when the player confirms that message.
     */
    static String extraInfo = "";
    /**
     * Step run by the confirm key on the message screen (state 11): negative codes are handled
     * there directly, any other value is passed to setState(), so 0 returns to the main menu and 7
     * to character selection.
     */
    private byte pendingAction;
    /**
     * Account type written into the login request; copied from game.accountType at the start of
     * each submitLogin().
     */
    private byte loginAccountType;
    private static final String[] connectionMenu = {"\u0421\u0432\u044f\u0437\u044c", "\u0420\u0435\u0436\u0438\u043c",
            "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0441\u0432\u044f\u0437\u0438"};
    private static final String[][] settingOptions = {{"\u0410\u0433\u0435\u043d\u0442", " \u041d\u043e\u0440\u043c"},
            {"\u041e\u0442\u043a\u0440\u044b\u0442\u044c", "\u0417\u0430\u043a\u0440\u044b\u0442\u044c"},
            {"\u041e\u0431\u044b\u0447\u043d\u044b\u0439", "\u0412\u0438\u043f",
            "\u041f\u0440\u043e\u0441\u0442\u043e\u0439"}};
    /**
     * Set when the player chooses the one-step login with saved credentials; it makes the server
     * list and character list steps pick the saved server and saved character without asking.
     */
    private boolean quickLogin;
    /**
     * The character arrays all have two entries, one per slot shown on the selection screen; a
     * null name marks an empty slot, and they are recreated whenever a character list arrives.
     */
    private String[] characterNames = null;
    private byte[] characterGender = null;
    private byte[] characterClass = null;
    private byte[] characterLevels = null;
    private int[][] characterStats = null;
    private byte[] characterState = null;
    private int[][] characterEquip = null;
    private int[][] characterSkills = null;
    private byte[][] characterAppearance = null;
    /**
     * -1 when the slot is not scheduled for deletion, otherwise the days left; it switches the
     * slot's actions between delete and cancel-delete.
     */
    private byte[] characterDeleteDays = null;
    // 0: enter/create, 1: delete/cancel
    private byte selectedAction;
    private static final String[] mainMenu = {"\u0418\u0433\u0440\u0430\u0442\u044c",
            "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u0438\u0433\u0440\u044b",
            "\u041f\u043e\u043c\u043e\u0449\u044c", "\u0421\u043e\u0437\u0434\u0430\u0442\u0435\u043b\u0438",
            "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b"};
    private String[] accountMenu = {"", "\u0412\u0445\u043e\u0434",
            "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f", "\u0421\u0432\u044f\u0437\u044c"};
    private String[] accountActions = {"\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c",
            "\u0421\u0431\u0440\u043e\u0441 \u043f\u0430\u0440\u043e\u043b\u044f",
            "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c"};
    private String[] optionsMenu = {"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
            "\u041a\u043d\u043e\u043f\u043a\u0438"};
    private String[] serverMenu = {"189hi\u4e13\u533a", "\u041e\u0444\u0438\u0446.\u0444\u043e\u0440\u0443\u043c",
            "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b"};
    /**
     * Selected main menu row; it wraps between 0 and mainMenu.length-1 and also gates
     * enterServer()'s maintenance check, which only applies while it is below 2.
     */
    private byte mainMenuIndex = 0;
    /**
     * Selected row of whichever sub menu is open (states 19, 20, 24 and 28); it is reset on entry
     * so an index from a longer menu never overflows a shorter one.
     */
    private byte subMenuIndex = 0;
    /**
     * Action numbers played in turn by the creation preview, frameStepsB for class 2 and
     * frameStepsA for the rest; both have nine entries so one modulo on frameStepsA.length serves
     * either.
     */
    private static final byte[] frameStepsA = {4, 4, 7, 7, 19, 19, 10, 13, 16};
    private static final byte[] frameStepsB = {4, 4, 7, 7, 19, 19, 22, 25, 22};
    private byte frameStep = 0;
    private byte selectedGender = 0;
    private byte selectedClass = 0;
    /**
     * Animation state per class and gender ([3][2][5]) for the creation preview; element 1 is
     * compared with the wanted action and element 4 is checked for zero before advancing to the
     * next step.
     */
    private int[][][] portraitStats = null;
    /**
     * posX/posY and boxWidth/boxHeight are recomputed each frame of the selection and creation
     * screens to place the highlight frame.
     */
    private short posX;
    private short posY;
    private short boxHeight;
    private short boxWidth;
    private short leftSlotX = 10;
    /**
     * X of the right-hand slot: half the screen plus a margin of 10, or 5 when screenSize is 0;
     * for example a 240-pixel screen with screenSize 0 gives 125.
     */
    private short rightSlotX = (short) (GameCanvas.screenWidth / 2 + (GameCanvas.screenSize != 0 ? 10 : 5));

    public LoginScreen() {
        // The array must exist before loadImages() fills it; its length of 2 matches imageNames.
        images = new Image[2];
        loadImages();
    }

    // loads game resources in the background and reports progress
    public final void run() {
        // Loading order matters: config and strings come first, the player is only built after
        // sprites, animations and items are loaded, and the interface is last.
        game.loadConfig();
        progress += 2;
        game.loadStrings();
        progress += 2;
        game.loadSprites();
        game.loadAnimations();
        progress += 2;
        game.loadItems();
        progress += 2;
        game.player = new PlayerData(game);
        progress += 2;
        game.loadInterface();
        // Called from the loader thread, so the splash state is set while the UI thread keeps
        // rendering; setState(2) also resets tick so the splash timing starts here.
        setState((byte) 2);
    }

    /**
     * Loads each name in imageNames from the jar root as a PNG; one IOException ends the loop, so
     * later entries stay null.
     */
    public final void loadImages() {
        try {
            for (int i = 0; i < images.length; i++) {
                images[i] = Image.createImage("/" + imageNames[i] + ".png");
            }
        } catch (IOException e) {
        }
    }

    /**
     * Opening with createIfNecessary false throws when the store does not exist, so any exception
     * is read as absence; the finally block closes the store only if it was opened.
     */
    private static boolean hasRecordStore(String recordStoreName) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            return true;
        } catch (Exception exception) {
            return false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Must be called before rendering starts because almost every method dereferences game;
     * entering state 26 loads or creates the saved options.
     */
    public final void setGame(GameCanvas game) {
        this.game = game;
        setState((byte) 26);
    }

    /**
     * Builds new fields every time rather than reusing old ones, so values typed into an earlier
     * form are lost; the login field is refilled from game.login and the account type always
     * starts at its first entry.
     */
    private void buildForm(byte kind) {
        this.formKind = kind;
        // The two commands are new objects per form, and commandAction compares them by identity,
        // so only the pair from the latest build is recognised.
        this.okCommand = new Command(kind < 4 ? "\u041e\u043a" : "\u0414\u0430\u043b\u0435\u0435", Command.OK, 0);
        this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);

        loginField = new TextField("\u041b\u043e\u0433\u0438\u043d:", game.login, 16, TextField.ANY);
        accountTypeChoice = new ChoiceGroup("\u0422\u0438\u043f \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430:", ChoiceGroup.EXCLUSIVE);
        accountTypeChoice.append("\u0425\u0430\u043e\u0441", null);
        accountTypeChoice.append("189hi\u901a\u884c\u8bc1", null);
        accountTypeChoice.setSelectedIndex(0, true);

        switch (kind) {
            case 0:
                this.form = new Form("\u0412\u043e\u0439\u0442\u0438");
                this.passwordField = new TextField("\u041f\u0430\u0440\u043e\u043b\u044c:", this.game.password, 20, TextField.PASSWORD);
                this.rememberChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
                this.rememberChoice.append("\u0417\u0430\u043f\u043e\u043c\u043d\u0438\u0442\u044c", null);
                // Ticks the remember box from the stored preference; handlePacket relies on this
                // when it rebuilds the form just to read the same value back.
                this.rememberChoice.setSelectedIndex(0, this.game.rememberPassword);

                String[] items = {"\u041e\u0431\u044b\u0447\u043d\u044b\u0439", "\u0412\u0438\u043f",
                        "\u041f\u0440\u043e\u0441\u0442\u043e\u0439"};
                this.typeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, items, null);
                boolean[] selected = new boolean[]{false, false, false};
                // GameCanvas.connectionMode must lie in 0..2, the three entries above, or the
                // array write fails.
                selected[GameCanvas.connectionMode] = true;
                this.typeChoice.setSelectedFlags(selected);
                break;

            case 1:
                this.form = new Form("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c");
                this.oldPasswordField = new TextField("\u0421\u0442\u0430\u0440\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c:", "", 20, TextField.PASSWORD);
                // New passwords here are limited to 10 characters, matching the 4-10 check in
                // commandAction, while the reset form below allows 20 in the field but still
                // checks 4-10.
                this.newPasswordField = new TextField("\u041d\u043e\u0432\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c:", "", 10, TextField.PASSWORD);
                this.confirmPasswordField = new TextField("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c:", "", 10, TextField.PASSWORD);
                break;

            case 2:
                this.form = new Form("\u0421\u0431\u0440\u043e\u0441 \u043f\u0430\u0440\u043e\u043b\u044f");
                this.resetCodeField = new TextField("\u041a\u043e\u0434", "", 20, TextField.PASSWORD);
                this.newPasswordField = new TextField("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c:", "", 20, TextField.PASSWORD);
                this.confirmPasswordField = new TextField("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c:", "", 20, TextField.PASSWORD);
                break;

            case 3:
                this.form = new Form("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c");
                this.passwordField = new TextField("\u041f\u0430\u0440\u043e\u043b\u044c:", "", 20, TextField.PASSWORD);
                this.codeField = new TextField("\u041a\u043e\u0434", "", 20, TextField.PASSWORD);
                this.secretField = new TextField("\u0421\u0435\u043a\u0440\u0435\u0442\u043d\u044b\u0439 \u043a\u043e\u0434:", "", 20, TextField.PASSWORD);
                break;
        }
    }

    /**
     * Every form kind starts with the login field; the kind-specific items follow, then the
     * commands and listener are attached and the form replaces the game canvas on the display.
     */
    private void showForm(byte kind) {
        buildForm(kind);
        this.form.append(this.loginField);
        switch (kind) {
            case 0:
                this.form.append(this.passwordField);
                this.form.append(this.rememberChoice);
                this.form.append("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b:");
                this.form.append(this.typeChoice);
                this.form.append("The Chaos");
                this.form.append(this.accountTypeChoice);
                break;
            case 1:
                this.form.append(this.oldPasswordField);
                this.form.append(this.newPasswordField);
                this.form.append(this.confirmPasswordField);
                break;
            case 2:
                this.form.append(this.resetCodeField);
                this.form.append(this.newPasswordField);
                this.form.append(this.confirmPasswordField);
                break;
            case 3:
                this.form.append(this.passwordField);
                this.form.append(this.codeField);
                this.form.append(this.secretField);
                this.form.append(" ");
                break;
        }

        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        Display.getDisplay(this.game.midlet).setCurrent(this.form);
    }

    // shows the message screen; the confirm key then performs the given action
    private void requestAction(byte action) {
        // Resetting the shared page counter makes the message start on its first page.
        TextPager.page = 0;
        this.state = 11;
        this.pendingAction = action;
    }

    /**
     * Replies with status 1 always begin with an error byte and a text, which are read before the
     * packet id is examined; status 0 bodies are read inside each case in fixed field order. The
     * stream is closed in the finally block, so it cannot be used after this returns.
     */
    public final void handlePacket(int packetId, int status, DataInputStream stream) {
        byte errorCode = 0;
        String text = null;

        try {
            if (status == 1) {
                errorCode = stream.readByte();
                text = stream.readUTF();
            }

            switch (packetId) {
                case 1002:
                case 1027:
                    if (status == 1) {
                        // Splits at the first "&": for example "Name taken&abc" shows "Name taken"
                        // and keeps "abc" in extraInfo; with no "&" the whole text is shown and
                        // extraInfo is empty.
                        int ampIdx = text.indexOf("&");
                        String msg = text;
                        extraInfo = "";
                        if (ampIdx != -1) {
                            msg = text.substring(0, ampIdx);
                            extraInfo = text.substring(ampIdx + 1);
                        }
                        this.message = msg;
                        requestAction((byte) -2);
                    } else {
                        // Rebuilding the login form recreates rememberChoice from
                        // game.rememberPassword, so the read on the next line keeps the stored
                        // preference even when no form was shown.
                        buildForm((byte) 0);
                        this.game.rememberPassword = this.rememberChoice.isSelected(0);
                        this.game.saveOptions();
                        this.game.savedLogin = this.game.login;
                        this.game.savedPassword = this.game.password;
                        // A freshly created account is stored as type 0, then the two empty
                        // character slots are prepared so firstLogin leads straight to character
                        // creation.
                        this.game.accountType = 0;
                        this.game.savedAccountType = this.game.accountType;
                        this.game.saveAccount();
                        this.firstLogin = true;
                        this.autoLogin = true;
                        this.characterNames = new String[2];
                        this.characterLevels = new byte[2];
                        this.characterGender = new byte[2];
                        this.characterClass = new byte[2];
                        this.characterStats = new int[2][8];
                        this.characterEquip = new int[2][5];
                        this.characterSkills = new int[2][5];
                        this.characterState = new byte[2];
                        this.characterDeleteDays = new byte[2];
                        this.characterAppearance = new byte[2][8];
                        this.message = stream.readUTF();
                        // With autoLogin set, the confirm key on this message logs in with the new
                        // credentials rather than returning to the menu.
                        requestAction((byte) 0);
                    }
                    break;

                case 1003:
                    if (status == 1) {
                        // Codes 100 and 101 open the login-change message (state 30), whose
                        // confirm key builds loginForm.
                        if (errorCode == 100 || errorCode == 101) {
                            this.message = text;
                            TextPager.page = 0;
                            this.state = 30;
                            break;
                        }
                        // Code 102 stores the new login and password from loginForm as the saved
                        // credentials, and pendingAction -3 makes the confirm key run a quick
                        // login with them.
                        if (errorCode == 102) {
                            this.message = text;
                            this.game.savedLogin = this.newLoginField.getString().trim();
                            this.game.savedPassword = this.passwordField.getString().trim();
                            requestAction((byte) -3);
                        } else {
                            TextPager.page = 0;
                            // Codes 0 and 1 treat the reply text as an address: it is embedded in
                            // the message and opened by platformRequest when the player confirms
                            // in state 29.
                            if (errorCode == 0 || errorCode == 1) {
                                this.message = new StringBuffer()
                                        .append("\u041f\u043e\u0436\u0430\u0439\u043b\u0443\u0441\u0442\u0430")
                                        .append(text)
                                        .append(errorCode == 0
                                                ? "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043f\u0430\u0440\u043e\u043b\u044c"
                                                : "\u0441\u0431\u0440\u043e\u0441 \u043f\u0430\u0440\u043e\u043b\u044f")
                                        .toString();
                                this.downloadUrl = text;
                                this.state = 29;
                            } else {
                                this.message = text;
                                // Any other code: pendingAction -1 reopens the login form on
                                // confirm.
                                requestAction((byte) -1);
                            }
                        }
                    } else {
                        // Only a plain login (form kind 0) proceeds to the server list; success
                        // also saves the credentials and session key, and clearing serverStatus
                        // forces setState(15) to request a fresh list.
                        if (this.formKind == 0) {
                            this.game.rememberPassword = this.rememberChoice.isSelected(0);
                            this.game.saveOptions();
                            this.game.savedLogin = this.game.login;
                            this.game.savedPassword = this.game.password;
                            this.game.savedAccountType = this.game.accountType;
                            this.game.saveAccount();
                            NetworkConnection.sessionKey = stream.readUTF();
                            this.serverStatus = null;
                            setState((byte) 15);
                        } else {
                            // Password change, reset and the code form only show the server's text
                            // and go back to the main menu on confirm.
                            this.message = stream.readUTF();
                            requestAction((byte) 0);
                        }
                    }
                    break;

                case 1004:
                    if (status == 1) {
                        this.message = text;
                        requestAction((byte) 0);
                    } else {
                        // On success the reply string is appended to a fixed prefix and shown;
                        // either way confirm returns to the main menu.
                        this.message = new StringBuffer().append("\u041f\u0430\u0440\u043e\u043b\u044c:").append(stream.readUTF()).toString();
                        requestAction((byte) 0);
                    }
                    break;

                case 1008:
                    if (status == 0) {
                        this.message = stream.readUTF();
                        this.game.savedLogin = this.game.login;
                        this.game.savedAccountType = this.game.accountType;
                        // After this reply only the login and account type stay saved; the saved
                        // password and character are blanked before saveAccount() writes them.
                        this.game.savedPassword = "";
                        this.game.savedCharacter = "";
                        this.game.saveAccount();
                    } else {
                        this.message = text;
                    }
                    TextPager.page = 0;
                    // State 1 shows the message with paging, and its back key returns to the main
                    // menu.
                    this.state = 1;
                    break;

                case 1011:
                    if (status == 1) {
                        // -124 repeats the enter-game request straight away; -125 opens the
                        // connection check prompt (state 32).
                        if (errorCode == -124) {
                            sendEnterGame();
                        } else if (errorCode == -125) {
                            this.state = 32;
                        } else {
                            // When the text contains that literal, the message names the last slot
                            // whose name differs from the saved character, inside brackets; if
                            // there is none, the bracketed parts are left out.
                            if (text.indexOf("\u0412\u0430\u0448 \u043f\u0435\u0440\u0441 \u0432 \u0438\u0433\u0440\u0435") != -1) {
                                String otherCharacter = "";
                                for (int idx = 0; idx < this.characterNames.length; idx++) {
                                    if (this.characterNames[idx] != null && !this.game.savedCharacter.equals(this.characterNames[idx])) {
                                        otherCharacter = this.characterNames[idx];
                                    }
                                }
                                this.message = new StringBuffer()
                                        .append("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435")
                                        .append(otherCharacter.trim().length() > 0 ? new StringBuffer().append("[").append(otherCharacter).append("]").toString() : "")
                                        .append("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443")
                                        .append(otherCharacter.trim().length() > 0 ? new StringBuffer().append("[").append(otherCharacter).append("]").toString() : "")
                                        .append("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443")
                                        .toString();
                            } else {
                                this.message = text;
                            }
                            requestAction((byte) 0);
                        }
                    } else {
                        // Success: the body is read field by field in the server's order, so every
                        // read here must stay in step with it; one read too many or too few shifts
                        // all later fields.
                        NetworkConnection.loggedIn = true;
                        this.game.inGame = true;
                        if (!this.game.quickRegister) {
                            this.game.saveAccount();
                        }
                        this.game.player.name = stream.readUTF();
                        this.game.player.id = stream.readInt();
                        NetworkConnection.setPlayerId(this.game.player.id);
                        // This long is read only to keep the stream aligned; its value is not
                        // used.
                        stream.readLong();
                        this.game.accountLevel = stream.readByte();
                        this.game.player.title = stream.readUTF();
                        this.game.player.setGender(stream.readByte());
                        this.game.player.setJob(stream.readByte());
                        this.game.player.hairStyle = stream.readByte();
                        // The 50 face bytes come before the face id on the wire, but setFace() is
                        // called only after faceId has been read.
                        byte[] face = new byte[50];
                        stream.readFully(face);
                        this.game.player.faceId = stream.readShort();
                        this.game.player.setFace(face);
                        this.game.player.exp = stream.readInt();
                        this.game.player.itemIds = new int[8];
                        this.game.player.itemLevels = new byte[8];
                        this.game.player.itemTypes = new byte[8];
                        this.game.player.itemGrades = new byte[8];
                        this.game.player.itemCounts = new byte[8];
                        this.game.player.itemFlags = new byte[8];
                        // Eight equipment slots, each an int id followed by five bytes read in the
                        // order type, level, grade, count, flags.
                        for (byte i = 0; i < 8; i++) {
                            this.game.player.itemIds[i] = stream.readInt();
                            this.game.player.itemTypes[i] = stream.readByte();
                            this.game.player.itemLevels[i] = stream.readByte();
                            this.game.player.itemGrades[i] = stream.readByte();
                            this.game.player.itemCounts[i] = stream.readByte();
                            this.game.player.itemFlags[i] = stream.readByte();
                        }
                        int[] hotkeySlots = new int[8];
                        for (byte i = 0; i < hotkeySlots.length; i++) {
                            hotkeySlots[i] = stream.readByte();
                        }
                        this.game.player.setHotkeys(hotkeySlots);
                        byte[] potions = new byte[8];
                        for (byte i = 0; i < potions.length; i++) {
                            potions[i] = stream.readByte();
                        }
                        this.game.player.setPotions(potions);
                        this.game.player.readSkills(stream);
                        this.game.player.buffs = new int[8][4];
                        // Each of the eight buff slots has an id and a type; type 0 carries one
                        // extra byte, type 1 carries three, and any other type carries none, with
                        // unread parameters passed as 0.
                        for (byte slot = 0; slot < 8; slot++) {
                            int buffId = stream.readInt();
                            byte buffType = stream.readByte();
                            byte param2 = 0, param1 = 0, param0 = 0;
                            if (buffType == 0) {
                                param0 = stream.readByte();
                            } else if (buffType == 1) {
                                param2 = stream.readByte();
                                param1 = stream.readByte();
                                param0 = stream.readByte();
                            }
                            // setBuff takes its parameters in the order param0, param2, param1,
                            // which is not the order they arrive in.
                            this.game.player.setBuff(slot, buffId, buffType, param0, param2, param1, false);
                        }
                        this.game.money = stream.readInt();
                        this.game.spawnX = stream.readShort();
                        this.game.spawnY = stream.readShort();
                        int familyId = stream.readInt();
                        byte familyRole = stream.readByte();
                        // -1 means no family; the role byte is read either way to keep the stream
                        // aligned, and only role 2 marks the player as family leader.
                        if (familyId != -1) {
                            this.game.player.familyId = familyId;
                            this.game.player.inFamily = true;
                            if (familyRole == 2) {
                                this.game.player.familyLeader = true;
                            }
                        }
                        int teamId = stream.readInt();
                        this.game.player.teamId = teamId;
                        // A negative team id means no party; only a non-negative id is followed by
                        // the team name, a leader byte and two ints that are skipped.
                        this.game.player.inParty = teamId >= 0;
                        if (teamId >= 0) {
                            this.game.player.teamName = stream.readUTF();
                            this.game.player.teamLeader = stream.readByte() == 1;
                            stream.readInt();
                            stream.readInt();
                        }
                        // The game screen is marked not ready and queued events are dropped before
                        // the new world data is used; the queue is locked because other threads
                        // use it.
                        if (this.game.gameScreen != null) {
                            this.game.gameScreen.ready = false;
                        }
                        synchronized (this.game.eventQueue) {
                            this.game.eventQueue.removeAllElements();
                        }
                        short portraitLength = stream.readShort();
                        // A length of 0 or less means no portrait; otherwise the bytes are decoded
                        // into an Image.
                        if (portraitLength > 0) {
                            byte[] portrait = new byte[portraitLength];
                            stream.readFully(portrait, 0, portrait.length);
                            this.game.portrait = Image.createImage(portrait, 0, portrait.length);
                            this.game.player.hasPortrait = true;
                        } else {
                            this.game.portrait = null;
                            this.game.player.hasPortrait = false;
                        }
                        this.game.player.rank = stream.readInt();
                        PlayerData.readTasks(stream);
                        short locationCount = stream.readShort();
                        this.game.locations = new short[locationCount][3];
                        // One byte per location is skipped before the scene flag, then each
                        // location is read as three shorts.
                        stream.skipBytes(locationCount);
                        GameCanvas.sceneFlag = stream.readByte();
                        for (short i = 0; i < locationCount; i++) {
                            for (byte b = 0; b < 3; b++) {
                                this.game.locations[i][b] = stream.readShort();
                            }
                        }
                        GameCanvas.areaType = stream.readByte();
                        // The marker count is a single signed byte, so at most 127 markers, each
                        // read as an x and y short.
                        this.game.markers = new short[stream.readByte()][2];
                        for (int i = 0; i < this.game.markers.length; i++) {
                            this.game.markers[i][0] = stream.readShort();
                            this.game.markers[i][1] = stream.readShort();
                        }
                        this.game.eventEnabled = false;
                        this.game.eventStart = stream.readInt();
                        this.game.eventEnd = stream.readInt();
                        this.game.eventParam = stream.readInt();
                        this.game.eventReward = stream.readInt();
                        NetworkConnection.sessionKey = stream.readUTF();
                        // An optional byte that is read only if data remains at this point.
                        if (stream.available() > 0) {
                            stream.readByte();
                        }
                        this.game.player.statPoints = stream.readShort();
                        this.game.player.skillPoints = stream.readShort();
                        byte skillLevelsFlag = stream.readByte();
                        // The levels are consumed whenever the flag is 1 and the array exists;
                        // entries beyond PlayerData.skillLevels.length are read and dropped to
                        // keep later fields aligned.
                        if (skillLevelsFlag == 1 && PlayerData.skillLevels != null) {
                            short skillCount = stream.readShort();
                            for (int i = 0; i < skillCount; i++) {
                                short level = stream.readShort();
                                if (i < PlayerData.skillLevels.length) {
                                    PlayerData.skillLevels[i] = level;
                                }
                            }
                        }
                        this.game.connection.setAccount(this.game.savedLogin);
                        // The connection account is set before the switch so the game screen
                        // starts with it.
                        this.game.switchScreen(this, this.game.gameScreen);
                    }
                    break;

                case 1012:
                    if (status == 1) {
                        this.message = text;
                        TextPager.page = 0;
                        this.state = 3;
                    } else {
                        // Fills the first empty slot with the new character: level 1, the chosen
                        // gender and class, not scheduled for deletion; if both slots are taken
                        // nothing is stored.
                        for (int nameIdx = 0; nameIdx < this.characterNames.length; nameIdx++) {
                            if (this.characterNames[nameIdx] != null) {
                                continue;
                            }
                            this.characterNames[nameIdx] = this.nickField.getString().trim();
                            this.characterLevels[nameIdx] = 1;
                            this.characterGender[nameIdx] = this.selectedGender;
                            this.characterClass[nameIdx] = this.selectedClass;
                            this.characterStats[nameIdx][0] = this.selectedClass;
                            this.characterState[nameIdx] = 0;
                            this.characterDeleteDays[nameIdx] = -1;
                            break;
                        }
                        this.message = "\u0421\u043e\u0437\u0434\u0430\u043d \u0443\u0441\u043f\u0435\u0448\u043d\u043e";
                        TextPager.page = 0;
                        this.state = 3;
                        // After success the selection screen highlights the enter action; the
                        // message in state 3 returns there on confirm.
                        this.selectedAction = 0;
                    }
                    break;

                case 1013:
                    if (status == 1) {
                        this.message = text;
                        TextPager.page = 0;
                        this.state = 3;
                    } else {
                        // Marks the selected slot as pending deletion with 3 days, which switches
                        // its action label to cancel.
                        this.characterDeleteDays[this.game.selectedSlot] = 3;
                        this.message = stream.readUTF();
                        TextPager.page = 0;
                        this.state = 3;
                        this.selectedAction = 1;
                    }
                    break;

                case 1017:
                case 1026:
                    if (status == 1) {
                        this.message = text;
                        requestAction((byte) 0);
                    } else {
                        // The reply carries a whole session: character, session key, server
                        // address, message, server name, login, password, server type and flag, in
                        // this order; the client connects to that address and asks to enter at
                        // once.
                        this.game.savedCharacter = stream.readUTF();
                        NetworkConnection.sessionKey = stream.readUTF();
                        this.game.connection.setAddress(stream.readUTF(), true);
                        this.message = stream.readUTF();
                        this.game.savedServer = stream.readUTF();
                        this.game.savedLogin = stream.readUTF();
                        this.game.savedPassword = stream.readUTF();
                        this.game.savedAccountType = 0;
                        this.game.connection.serverType = stream.readByte();
                        NetworkConnection.serverFlag = stream.readByte();
                        this.game.connection.connect();
                        sendEnterGame();
                    }
                    break;

                case 1020:
                    if (status == 1) {
                        this.message = text;
                        requestAction((byte) 0);
                    } else {
                        // At most two characters are read, one per slot; zero sends the player to
                        // creation, otherwise to selection.
                        byte charCount = (byte) Math.min(2, stream.readByte());
                        if (charCount == 0) {
                            this.firstLogin = true;
                        } else {
                            this.firstLogin = false;
                        }
                        this.characterNames = new String[2];
                        this.characterLevels = new byte[2];
                        this.characterGender = new byte[2];
                        this.characterClass = new byte[2];
                        this.characterStats = new int[2][8];
                        this.characterEquip = new int[2][5];
                        this.characterSkills = new int[2][5];
                        this.characterDeleteDays = new byte[2];
                        this.characterState = new byte[2];
                        this.characterAppearance = new byte[2][8];

                        // Per character: name, level, gender, one ignored byte, class, state,
                        // eight stat bytes, eight appearance bytes and the deletion days;
                        // equipment and skills are not in this reply and stay zero.
                        for (byte idx = 0; idx < charCount; idx++) {
                            this.characterNames[idx] = stream.readUTF();
                            this.characterLevels[idx] = stream.readByte();
                            this.characterGender[idx] = stream.readByte();
                            stream.readByte();
                            this.characterClass[idx] = stream.readByte();
                            this.characterState[idx] = stream.readByte();
                            for (byte j = 0; j < this.characterStats[idx].length; j++) {
                                this.characterStats[idx][j] = stream.readByte();
                            }
                            for (byte j = 0; j < this.characterAppearance[idx].length; j++) {
                                this.characterAppearance[idx][j] = stream.readByte();
                            }
                            this.characterDeleteDays[idx] = stream.readByte();
                        }
                        NetworkConnection.notice = stream.readUTF();
                        this.game.saveAccount();

                        if (this.firstLogin) {
                            setState((byte) 10);
                        } else {
                            setState((byte) 7);
                        }
                    }
                    break;

                case 1024:
                    if (status == 1) {
                        this.message = text;
                        TextPager.page = 0;
                        this.state = 3;
                    } else {
                        // -1 clears the pending deletion of the selected slot.
                        this.characterDeleteDays[this.game.selectedSlot] = -1;
                        this.message = stream.readUTF();
                        TextPager.page = 0;
                        this.state = 3;
                        this.selectedAction = 1;
                    }
                    break;

                case 6705:
                    this.game.serverTime = stream.readInt();
                    this.game.serverDate = stream.readInt();
                    break;

                case 9550:
                    GameCanvas.readSettings(stream);
                    break;

                case 9950: {
                    // The server's version is compared with 23 by isVersionAtMost(): a higher
                    // number shows the update prompt in state 14 with the server message, while a
                    // non-numeric version is accepted.
                    String version = stream.readUTF();
                    this.serverMessage = stream.readUTF();

                    if (!isVersionAtMost(version, "23")) {
                        this.state = 14;
                    } else {
                        this.serverMessage = null;
                        // Each server entry carries a name, an address, a status byte used as an
                        // index into serverStatusNames (so it must be 0..5) and a type byte; the
                        // flags follow later as a separate block, one byte per server.
                        this.serverCount = stream.readByte();
                        this.serverNames = new String[this.serverCount];
                        this.serverAddresses = new String[this.serverCount];
                        this.serverStatus = new String[this.serverCount];
                        this.serverTypes = new byte[this.serverCount];
                        this.serverFlags = new byte[this.serverCount];
                        for (int idx = 0; idx < this.serverCount; idx++) {
                            this.serverNames[idx] = stream.readUTF();
                            this.serverAddresses[idx] = stream.readUTF();
                            this.serverStatus[idx] = serverStatusNames[stream.readByte()];
                            this.serverTypes[idx] = stream.readByte();
                        }
                        for (int idx = 0; idx < this.serverCount; ++idx) {
                            this.serverFlags[idx] = stream.readByte();
                        }

                        // During a quick login the saved server is entered directly and this
                        // method returns; enterServer() sets the next state itself.
                        for (int idx = 0; idx < this.serverCount; idx++) {
                            if (this.quickLogin && this.serverNames[idx].equals(this.game.savedServer)) {
                                enterServer(idx);
                                return;
                            }
                        }
                        this.scrollIndex = 0;
                        this.scrollTop = 0;
                        // Without a quick login the list is shown from its top; a quick login
                        // whose saved server is not listed shows a failure message and returns to
                        // the main menu on confirm.
                        if (!this.quickLogin) {
                            this.state = 16;
                        } else {
                            this.message = "\u0411\u044b\u0441\u0442\u0440\u044b\u0439 \u0434\u043e\u0441\u0442\u0443\u043f \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u0441\u044f";
                            requestAction((byte) 0);
                        }
                    }
                    break;
                }

                case 9970:
                    this.message = stream.readUTF();
                    requestAction((byte) 0);
                    break;
            }
        } catch (Exception e) {
            // A failed read is only printed; `state` stays as it was, so a waiting screen still
            // runs into its timeout.
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends request 1003 for the form kind in `mode` (0 login, 1 password change, 2 reset, 3 the
     * code form, 4 login change). For mode 0 the credentials come from the saved copies, from the
     * form, or, while autoLogin is set, from game as they are; other modes read the login from the
     * form.
     */
    private void submitLogin(byte mode, boolean useSaved, boolean quick) {
        if (mode == 0) {
            if (useSaved) {
                buildForm((byte) 0);
                this.game.login = this.game.savedLogin;
                this.game.password = this.game.savedPassword;
                this.game.accountType = this.game.savedAccountType;
            } else if (!this.autoLogin) {
                this.game.login = this.loginField.getString();
                this.game.password = this.passwordField.getString();
                this.game.accountType = (byte) this.accountTypeChoice.getSelectedIndex();
            } else {
                buildForm((byte) 0);
            }
        } else {
            this.game.login = this.loginField.getString();
            this.game.accountType = (byte) this.accountTypeChoice.getSelectedIndex();
        }
        this.loginAccountType = this.game.accountType;
        try {
            // Reuses an open connection and creates one to the fixed address only when none
            // exists.
            if (this.game.connection == null) {
                this.game.connection = new NetworkConnection(this.game, "203.0.113.10:7001");
            }
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // The header layout is id, trimmed login, mode, account type, channel id and a
                // constant 1; the mode-specific strings follow.
                dos.writeShort(1003);
                dos.writeUTF(new StringBuffer().append(this.game.login.trim()).append("").toString());
                dos.writeByte(mode);
                dos.writeByte(this.loginAccountType);
                dos.writeUTF(GameCanvas.channelId);
                dos.writeByte(1);
                switch (mode) {
                    case 0:
                        dos.writeUTF(this.game.password.trim());
                        break;
                    case 1:
                        dos.writeUTF(this.oldPasswordField.getString().trim());
                        dos.writeUTF(this.newPasswordField.getString().trim());
                        break;
                    case 2:
                        dos.writeUTF(this.resetCodeField.getString().trim());
                        dos.writeUTF(this.newPasswordField.getString().trim());
                        break;
                    case 3:
                        dos.writeUTF(this.passwordField.getString().trim());
                        dos.writeUTF(this.codeField.getString().trim());
                        break;
                    case 4:
                        dos.writeUTF(this.passwordField.getString().trim());
                        dos.writeUTF(this.newLoginField.getString().trim());
                        break;
                }

                // Failures while building or sending are swallowed, so the waiting state is
                // entered either way and its 3000-tick timeout is what reports a lost connection.
                NetworkConnection.send(bos.toByteArray());
                dos.close();
            } catch (Exception e) {
            }
            this.state = 27;
            this.tick = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // loginForm is the login-change form from state 30; its request is built here by hand as
        // mode 4 with account type 1, matching submitLogin's case 4 layout.
        if (displayable == this.loginForm) {
            if (command == this.okCommand) {
                try {
                    if (this.game.connection == null) {
                        this.game.connection = new NetworkConnection(this.game, "203.0.113.10:7001");
                    }
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);
                        dos.writeShort(1003);
                        dos.writeUTF(this.loginField.getString().trim());
                        dos.writeByte(4);
                        dos.writeByte(1);
                        dos.writeUTF(GameCanvas.channelId);
                        dos.writeByte(1);
                        dos.writeUTF(this.passwordField.getString().trim());
                        dos.writeUTF(this.newLoginField.getString().trim());
                        NetworkConnection.send(bos.toByteArray());
                        dos.close();
                    } catch (Exception e) {
                    }
                    this.statusText = "\u041f\u043e\u0436\u0430\u0439\u043b\u0443\u0441\u0442\u0430,\u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
                    this.state = 9;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Either way the game canvas takes the display back from the form.
                Display.getDisplay(this.game.midlet).setCurrent(this.game);
            } else {
                setState((byte) 0);
                Display.getDisplay(this.game.midlet).setCurrent(this.game);
            }
        } else if (displayable == this.form) {
            if (command == this.okCommand) {
                // The login is checked against 4-16 characters first, for every form kind, before
                // the kind-specific checks.
                if (!GameCanvas.isValidLogin(this.loginField.getString(), 4, 16)) {
                    this.game.showAlert("\u041b\u043e\u0433\u0438\u043d \u043e\u0442 4-16 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
                    return;
                }
                switch (this.formKind) {
                    case 0:
                        if (!GameCanvas.isValidPassword(this.passwordField.getString(), 4, 20)) {
                            this.game.showAlert("\u0434\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u043e\u043b\u044f \u043e\u0442 4-20 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
                            return;
                        }
                        // The connection type chosen on the form is stored only after validation
                        // succeeds.
                        GameCanvas.connectionMode = (byte) this.typeChoice.getSelectedIndex();
                        break;
                    case 1:
                        // New and confirmed passwords must match after trimming, and both the old
                        // and new passwords must pass the 4-10 check.
                        if (!this.newPasswordField.getString().trim().equals(this.confirmPasswordField.getString().trim())) {
                            this.game.showAlert("\u0412\u0432\u043e\u0434 \u043f\u0430\u0440\u043e\u043b\u044f");
                            return;
                        }
                        if (!GameCanvas.isValidPassword(this.newPasswordField.getString().trim(), 4, 10)
                                || !GameCanvas.isValidPassword(this.oldPasswordField.getString().trim(), 4, 10)) {
                            this.game.showAlert("\u041f\u0430\u0440\u043e\u043b\u044c \u043e\u0442 4-10 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432(\u043a\u0440\u043e\u043c\u0435 \u0440\u0443\u0441\u0441\u043a\u0438\u0445)");
                            return;
                        }
                        break;
                    case 2:
                        if (!GameCanvas.isValidPassword(this.resetCodeField.getString(), 4, 10)) {
                            this.game.showAlert("\u0414\u043b\u0438\u043d\u0430 \u0441\u0435\u043a\u0440\u0435\u0442\u043d\u043e\u0433\u043e \u043a\u043e\u0434\u0430 4-10 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
                            return;
                        }
                        if (!this.newPasswordField.getString().trim().equals(this.confirmPasswordField.getString().trim())) {
                            this.game.showAlert("\u0412\u0432\u043e\u0434 \u043f\u0430\u0440\u043e\u043b\u044f");
                            return;
                        }
                        if (!GameCanvas.isValidPassword(this.newPasswordField.getString().trim(), 4, 10)) {
                            this.game.showAlert("\u041f\u0430\u0440\u043e\u043b\u044c \u043e\u0442 4-10 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432(\u043a\u0440\u043e\u043c\u0435 \u0440\u0443\u0441\u0441\u043a\u0438\u0445)");
                            return;
                        }
                        break;
                    case 3:
                        // The code form needs a 4-20 password, a 4-10 code, a code different from
                        // the password, and the code typed the same way twice.
                        if (!GameCanvas.isValidPassword(this.passwordField.getString(), 4, 20)) {
                            this.game.showAlert("\u0434\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u043e\u043b\u044f \u043e\u0442 4-20 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
                            return;
                        }
                        if (!GameCanvas.isValidPassword(this.codeField.getString(), 4, 10)) {
                            this.game.showAlert("\u0414\u043b\u0438\u043d\u0430 \u0441\u0435\u043a\u0440\u0435\u0442\u043d\u043e\u0433\u043e \u043a\u043e\u0434\u0430 4-10 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
                            return;
                        }
                        if (this.codeField.getString().trim().equals(this.passwordField.getString().trim())) {
                            this.game.showAlert("\u0421\u0435\u043a\u0440\u0435\u0442\u043d\u044b\u0439 \u043a\u043e\u0434 \u043d\u0435 \u0434\u043e\u043b\u0436\u0435\u043d \u0431\u044b\u0442\u044c \u043f\u043e\u0445\u043e\u0436 \u043d\u0430 \u041b\u043e\u0433\u0438\u043d");
                            return;
                        }
                        if (!this.codeField.getString().trim().equals(this.secretField.getString().trim())) {
                            this.game.showAlert("\u0441\u0435\u043a\u0440\u0435\u0442\u043d\u044b\u0439 \u043a\u043e\u0434");
                            return;
                        }
                        break;
                }
                // Valid input does not send anything yet: state 12 shows a confirmation, and its
                // confirm key calls submitLogin() with formKind.
                this.statusText = "\u041f\u043e\u0436\u0430\u0439\u043b\u0443\u0441\u0442\u0430,\u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
                this.tick = 0;
                Display.getDisplay(this.game.midlet).setCurrent(this.game);
                setState((byte) 12);
            } else if (command == this.backCommand) {
                setState((byte) 0);
                Display.getDisplay(this.game.midlet).setCurrent(this.game);
            }
        } else if (displayable == this.registerForm) {
            if (command == this.okCommand) {
                // The nickname must pass GameCanvas.isValidNick before the create request is sent
                // and the waiting screen shown.
                if (!GameCanvas.isValidNick(this.nickField.getString())) {
                    this.game.showAlert("\u0414\u043b\u0438\u043d\u0430 \u043d\u0438\u043a\u0430 3-6 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
                    return;
                }
                this.statusText = "\u041f\u043e\u0436\u0430\u0439\u043b\u0443\u0441\u0442\u0430,\u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
                this.tick = 0;
                this.state = 9;
                Display.getDisplay(this.game.midlet).setCurrent(this.game);
                sendCreateCharacter();
            }
            // A separate if, not an else; the commands are distinct objects, so at most one branch
            // runs.
            if (command == this.backCommand) {
                setState((byte) 7);
                Display.getDisplay(this.game.midlet).setCurrent(this.game);
            }
        }
    }

    /**
     * Quick registration hands the gender and class to NetworkConnection.quickCreate; otherwise
     * request 1012 carries the trimmed nickname, class, gender and a 0 byte.
     */
    private void sendCreateCharacter() {
        if (this.game.quickRegister) {
            NetworkConnection.quickCreate(GameCanvas.channelId, selectedGender, selectedClass);
            return;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort(1012);
            dos.writeUTF(this.nickField.getString().trim());
            dos.writeByte(this.selectedClass);
            dos.writeByte(this.selectedGender);
            dos.writeByte(0);
            NetworkConnection.send(bos.toByteArray());
            dos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Dropping the references lets the images and forms be collected; images is left null, so
     * render() must not draw states 0 or 2 after this.
     */
    public final void releaseResources() {
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                if (this.images[i] != null) {
                    this.images[i] = null;
                }
            }
            this.images = null;
        }
        this.form = null;
        this.registerForm = null;
    }

    /**
     * Key codes act by state: in the shown states 1 moves up or back a page, 2 down or forward, 3
     * and 4 left and right, 5 selects, and 6 and 7 match the second and first labels passed to
     * drawSoftKeys.
     */
    public final void handleKey(int key) {
        switch (this.state) {
            case 0:
                switch (key) {
                    case 1:
                        // Main menu moves wrap around, and tick is reset so the highlight effect
                        // restarts on the new row.
                        --this.mainMenuIndex;
                        if (this.mainMenuIndex < 0) {
                            this.mainMenuIndex = (byte) (mainMenu.length - 1);
                        }
                        this.tick = 0;
                        break;
                    case 2:
                        ++this.mainMenuIndex;
                        if (this.mainMenuIndex >= mainMenu.length) {
                            this.mainMenuIndex = 0;
                        }
                        this.tick = 0;
                        break;
                    case 5:
                        switch (this.mainMenuIndex) {
                            case 0:
                                setState((byte) 19);
                                break;
                            case 1:
                                this.subMenuIndex = 0;
                                this.state = 24;
                                break;
                            case 2:
                                this.helpPage = 0;
                                // Ten help entries give five pages; the app version is appended to
                                // the last entry only once, while version is still null.
                                this.helpPageCount = (byte) (helpTexts.length / 2);
                                if (this.version == null) {
                                    this.version = this.game.midlet.getAppProperty("MIDlet-Version");
                                    helpTexts[helpTexts.length - 1] = new StringBuffer().append(helpTexts[helpTexts.length - 1]).append(this.version).toString();
                                }
                                this.state = 6;
                                break;
                            case 3:
                                this.state = 22;
                                break;
                            case 4:
                                this.subMenuIndex = 0;
                                this.state = 28;
                                break;
                        }
                        break;
                }
                break;
            case 1:
                switch (key) {
                    case 1:
                        if (--TextPager.page < 0) {
                            TextPager.page = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        ++TextPager.page;
                        break;
                    case 7:
                        setState((byte) 0);
                        break;
                }
                break;
            // States 3, 11, 29 and 30 share paging; the confirm key does something different in
            // each.
            case 3:
            case 11:
            case 29:
            case 30:
                switch (key) {
                    case 1:
                        if (--TextPager.page < 0) {
                            TextPager.page = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        ++TextPager.page;
                        break;
                    // State 30 builds the login-change form, prefilled with the current login and
                    // password, and hands the display to it.
                    case 6:
                        if (this.state == 30) {
                            this.okCommand = new Command("\u041e\u043a", Command.OK, 0);
                            this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);
                            this.loginForm = new Form("\u041b\u043e\u0433\u0438\u043d \u0438\u0437\u043c\u0435\u043d\u0435\u043d");
                            this.loginField = new TextField("\u041d\u0438\u043a", new StringBuffer().append("").append(this.game.login).toString(), 20, TextField.ANY);
                            this.passwordField = new TextField("\u041f\u0430\u0440\u043e\u043b\u044c:", new StringBuffer().append("").append(this.game.password).toString(), 20, TextField.ANY);
                            this.newLoginField = new TextField("\u041d\u043e\u0432\u044b\u0439 \u043b\u043e\u0433\u0438\u043d:", "", 20, TextField.ANY);
                            this.loginForm.append(this.loginField);
                            this.loginForm.append(this.passwordField);
                            this.loginForm.append(this.newLoginField);
                            this.loginForm.append("\u0423\u0434\u0430\u0447\u043d\u043e \u0441\u043e\u0437\u0434\u0430\u043d\u0430 \u0443\u0447\u0451\u0442\u043d\u0430\u044f \u0437\u0430\u043f\u0438\u0441\u044c");
                            this.loginForm.addCommand(this.okCommand);
                            this.loginForm.addCommand(this.backCommand);
                            this.loginForm.setCommandListener(this);
                            Display.getDisplay(this.game.midlet).setCurrent(this.loginForm);
                        } else if (this.state == 29) {
                            try {
                                // platformRequest may throw; the finally block requests exit in
                                // every case.
                                this.game.midlet.platformRequest(this.downloadUrl);
                            } catch (Exception e) {
                            } finally {
                                this.game.exitRequested = true;
                            }
                        } else if (this.state == 11) {
                            // Checked before pendingAction because an account creation also sets
                            // pendingAction 0; submitLogin() runs while autoLogin is still true,
                            // so it reuses game.login and game.password.
                            if (this.autoLogin) {
                                submitLogin((byte) 0, false, false);
                                this.autoLogin = false;
                            } else if (this.pendingAction == -1) {
                                showForm((byte) 0);
                            } else if (this.pendingAction == -2) {
                                this.state = 9;
                                if (this.game.registerScreen == null) {
                                    this.game.registerScreen = new RegisterScreen(this.game);
                                }
                                this.game.registerScreen.showRegisterForm(true, extraInfo);
                            } else if (this.pendingAction == -3) {
                                this.quickLogin = true;
                                submitLogin((byte) 0, true, false);
                            } else {
                                setState(this.pendingAction);
                            }
                        } else {
                            // Reached only from state 3, the message after creating, deleting or
                            // restoring a character.
                            setState((byte) 7);
                        }
                        break;
                    case 7:
                        // The back key only works in states 29 and 30; in 3 and 11 the message
                        // must be confirmed.
                        if (this.state != 29 && this.state != 30) {
                            break;
                        }
                        setState((byte) 0);
                        break;
                }
                break;
            // Lost connection (4) and full server (17) only accept the back key.
            case 4:
            case 17:
                if (key == 7) {
                    setState((byte) 0);
                }
                break;
            case 5:
                switch (key) {
                    case 1:
                        if (--this.settingIndex < 0) {
                            this.settingIndex = (byte) (settingValues.length - 1);
                        }
                        break;
                    case 2:
                        if (++this.settingIndex > settingValues.length - 1) {
                            this.settingIndex = 0;
                        }
                        break;
                    case 3:
                        // Option values wrap within their own row, for example row 2 has three
                        // options so stepping down from 0 gives 2.
                        --settingValues[this.settingIndex];
                        if (settingValues[this.settingIndex] < 0) {
                            settingValues[this.settingIndex] = (byte) (settingOptions[this.settingIndex].length - 1);
                        }
                        break;
                    case 4:
                        ++settingValues[this.settingIndex];
                        if (settingValues[this.settingIndex] > settingOptions[this.settingIndex].length - 1) {
                            settingValues[this.settingIndex] = 0;
                        }
                        break;
                    case 5:
                    // Saving copies rows 0 and 2 into GameCanvas and persists them; row 1 is not
                    // copied.
                    case 6:
                        GameCanvas.proxyMode = settingValues[0];
                        GameCanvas.connectionMode = settingValues[2];
                        this.game.saveOptions();
                        setState((byte) 0);
                        break;
                    case 7:
                        // Leaving settings without saving; vibrate(0) is called before the state
                        // change.
                        this.game.vibrate(0L);
                        setState((byte) 0);
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case 1:
                        --this.helpPage;
                        if (this.helpPage < 0) {
                            this.helpPage = (byte) (this.helpPageCount - 1);
                        }
                        break;
                    case 2:
                    case 5:
                        if (++this.helpPage > this.helpPageCount - 1) {
                            this.helpPage = 0;
                        }
                        break;
                    case 7:
                        setState((byte) 0);
                        break;
                }
                break;
            // Left and right pick a slot and default its action to enter for a filled slot or
            // create for an empty one; up only chooses enter when the slot holds a character.
            case 7:
                switch (key) {
                    case 1:
                        if (this.characterNames[this.game.selectedSlot] != null) {
                            this.selectedAction = 0;
                        }
                        break;
                    case 2:
                        this.selectedAction = 1;
                        break;
                    case 3:
                        this.game.selectedSlot = 0;
                        if (this.characterNames[this.game.selectedSlot] != null) {
                            this.selectedAction = 0;
                        } else {
                            this.selectedAction = 1;
                        }
                        break;
                    case 4:
                        this.game.selectedSlot = 1;
                        if (this.characterNames[this.game.selectedSlot] != null) {
                            this.selectedAction = 0;
                        } else {
                            this.selectedAction = 1;
                        }
                        break;
                    case 5:
                    case 6:
                        // A filled slot pending deletion offers cancel-delete (action 0, a message
                        // then back to selection) or confirmation (action 1, state 31); a normal
                        // filled slot enters the game or asks to delete.
                        if (this.characterNames[this.game.selectedSlot] != null) {
                            if (this.characterDeleteDays[this.game.selectedSlot] >= 0) {
                                if (this.selectedAction == 0) {
                                    this.message = "\u041e\u0442\u043c\u0435\u043d\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u044f";
                                    requestAction((byte) 7);
                                } else if (this.selectedAction == 1) {
                                    TextPager.page = 0;
                                    this.state = 31;
                                }
                            } else if (this.selectedAction == 0) {
                                sendEnterGame();
                            } else if (this.selectedAction == 1) {
                                TextPager.page = 0;
                                this.state = 8;
                            }
                        } else if (this.selectedAction == 1) {
                            // Creating always uses slot 0 while it is empty, so a new character
                            // fills the left slot first.
                            if (this.characterNames[0] == null) {
                                this.game.selectedSlot = 0;
                            }
                            setState((byte) 10);
                        }
                        break;
                    case 7:
                        setState((byte) 0);
                        break;
                }
                break;
            case 8:
                switch (key) {
                    case 1:
                        if (--TextPager.page < 0) {
                            TextPager.page = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        ++TextPager.page;
                        break;
                    case 6:
                        // Request 1013 sends an empty string then the selected character's name;
                        // the reply schedules the deletion.
                        try {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(bos);
                            dos.writeShort(1013);
                            dos.writeUTF("");
                            dos.writeUTF(this.characterNames[this.game.selectedSlot]);
                            NetworkConnection.send(bos.toByteArray());
                            dos.close();
                        } catch (Exception e) {
                        }
                        this.statusText = "\u041f\u043e\u0436\u0430\u0439\u043b\u0443\u0441\u0442\u0430,\u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
                        this.tick = 0;
                        this.state = 9;
                        Display.getDisplay(this.game.midlet).setCurrent(this.game);
                        break;
                    case 7:
                        setState((byte) 7);
                        break;
                }
                break;
            case 10:
                switch (key) {
                    case 1:
                        // Class cycles through 0..2; the palette is rebuilt and the demo animation
                        // restarts from its first step.
                        --this.selectedClass;
                        if (this.selectedClass < 0) {
                            this.selectedClass = 2;
                        }
                        updatePalette();
                        this.frameStep = 0;
                        break;
                    case 2:
                        ++this.selectedClass;
                        if (this.selectedClass > 2) {
                            this.selectedClass = 0;
                        }
                        updatePalette();
                        this.frameStep = 0;
                        break;
                    case 3:
                        this.selectedGender = 0;
                        this.frameStep = 0;
                        break;
                    case 4:
                        this.selectedGender = 1;
                        this.frameStep = 0;
                        break;
                    case 5:
                    case 6:
                        // Confirming the class and gender moves to state 18, which shows the
                        // choice and asks once more.
                        this.settingIndex = 0;
                        this.state = 18;
                        break;
                    case 7:
                        setState((byte) 0);
                        break;
                }
                break;
            case 12:
                switch (key) {
                    case 1:
                        if (--TextPager.page < 0) {
                            TextPager.page = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        ++TextPager.page;
                        break;
                    case 6:
                        // A normal form submission sends its request now; quick registration makes
                        // sure a connection exists and goes straight to character creation.
                        if (!this.game.quickRegister) {
                            submitLogin(this.formKind, false, false);
                        } else {
                            if (this.game.connection == null) {
                                this.game.connection = new NetworkConnection(this.game, "203.0.113.10:7001");
                            }
                            setState((byte) 10);
                        }
                        break;
                }
                break;
            case 13:
                if (key == 7) {
                    this.game.exitRequested = true;
                }
                break;
            // Update prompt: the confirm key opens GameCanvas.updateUrl and exits, the back key
            // exits without it.
            case 14:
                switch (key) {
                    case 1:
                        if (--TextPager.page < 0) {
                            TextPager.page = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        ++TextPager.page;
                        break;
                    case 6:
                        try {
                            this.game.midlet.platformRequest(GameCanvas.updateUrl);
                        } catch (Exception e) {
                        } finally {
                            this.game.exitRequested = true;
                        }
                        break;
                    case 7:
                        this.game.exitRequested = true;
                        break;
                }
                break;
            case 16:
                switch (key) {
                    case 1:
                        // Moving above the first visible row scrolls the window up, stopping at
                        // server 0.
                        --this.scrollIndex;
                        if (this.scrollIndex < 0) {
                            this.scrollIndex = 0;
                            --this.scrollTop;
                            if (this.scrollTop < 0) {
                                this.scrollTop = 0;
                            }
                        }
                        break;
                    case 2:
                        // Stops at the last server; for example with 12 servers, 5 visible rows,
                        // scrollTop 0 and scrollIndex 4, down keeps the highlight on row 4 and
                        // raises scrollTop to 1, and scrollTop never exceeds 12 - 5 = 7.
                        if (this.scrollTop + this.scrollIndex + 1 >= this.serverNames.length) {
                            return;
                        }
                        ++this.scrollIndex;
                        if (this.scrollIndex >= this.visibleRows) {
                            this.scrollIndex = (byte) (this.visibleRows - 1);
                            if (this.scrollTop < this.serverNames.length - this.visibleRows) {
                                ++this.scrollTop;
                            }
                        }
                        break;
                    case 5:
                    case 6:
                        enterServer(this.scrollTop + this.scrollIndex);
                        break;
                    case 7:
                        setState((byte) 0);
                        break;
                }
                break;
            case 18:
                switch (key) {
                    case 6:
                        // Normal players type a nickname on registerForm; quick registration sends
                        // the create request at once without a nickname.
                        if (!this.game.quickRegister) {
                            this.okCommand = new Command("\u041e\u043a", Command.OK, 0);
                            this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);
                            this.registerForm = new Form("\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0439 \u043b\u0438\u0441\u0442");
                            this.nickField = new TextField("\u041d\u0438\u043a:", "", 10, TextField.ANY);
                            this.registerForm.append(this.nickField);
                            this.registerForm.addCommand(this.okCommand);
                            this.registerForm.addCommand(this.backCommand);
                            this.registerForm.setCommandListener(this);
                            Display.getDisplay(this.game.midlet).setCurrent(this.registerForm);
                        } else {
                            sendCreateCharacter();
                            this.state = 9;
                        }
                        break;
                    case 7:
                        this.state = 10;
                        break;
                }
                break;
            case 19:
                switch (key) {
                    case 1:
                        --this.subMenuIndex;
                        if (this.subMenuIndex < 0) {
                            this.subMenuIndex = (byte) (this.accountMenu.length - 1);
                        }
                        this.tick = 0;
                        break;
                    case 2:
                        ++this.subMenuIndex;
                        if (this.subMenuIndex >= this.accountMenu.length) {
                            this.subMenuIndex = 0;
                        }
                        this.tick = 0;
                        break;
                    case 5:
                        // Both quick modes are cleared first so only the chosen entry sets them
                        // again.
                        this.quickLogin = false;
                        this.game.quickRegister = false;
                        switch (this.subMenuIndex) {
                            case 0:
                                // Compared by reference with the literal setState(19) stores; this
                                // holds because identical string literals in one class are one
                                // interned instance. With saved credentials this entry logs in
                                // with them, otherwise it opens registration.
                                if (this.accountMenu[0] == "\u0411\u044b\u0441\u0442\u0440\u044b\u0439 \u0432\u0445\u043e\u0434") {
                                    this.quickLogin = true;
                                    submitLogin((byte) 0, true, false);
                                } else {
                                    this.state = 9;
                                    if (this.game.registerScreen == null) {
                                        this.game.registerScreen = new RegisterScreen(this.game);
                                    }
                                    this.game.registerScreen.showRegisterForm(true, "");
                                }
                                break;
                            case 1:
                                // Loads the stored credentials into game when no login is set yet,
                                // so the login form opens prefilled.
                                loadSavedAccount();
                                showForm((byte) 0);
                                break;
                            case 2:
                                // When the first entry is the quick login, setState(19) has put
                                // the registration label here; otherwise this entry starts quick
                                // registration through the confirmation state 12.
                                if (this.accountMenu[0] == "\u0411\u044b\u0441\u0442\u0440\u044b\u0439 \u0432\u0445\u043e\u0434") {
                                    this.state = 9;
                                    if (this.game.registerScreen == null) {
                                        this.game.registerScreen = new RegisterScreen(this.game);
                                    }
                                    this.game.registerScreen.showRegisterForm(true, "");
                                } else {
                                    this.game.quickRegister = true;
                                    setState((byte) 12);
                                }
                                break;
                            case 3:
                                this.subMenuIndex = 0;
                                this.state = 20;
                                break;
                        }
                        break;
                    case 7:
                        setState((byte) 0);
                        break;
                }
                break;
            case 20:
                this.tick = 0;
                switch (key) {
                    case 1:
                        --this.subMenuIndex;
                        if (this.subMenuIndex < 0) {
                            this.subMenuIndex = (byte) (this.accountActions.length - 1);
                        }
                        break;
                    case 2:
                        ++this.subMenuIndex;
                        if (this.subMenuIndex >= this.accountActions.length) {
                            this.subMenuIndex = 0;
                        }
                        break;
                    case 5:
                        this.quickLogin = false;
                        this.game.quickRegister = false;
                        switch (this.subMenuIndex) {
                            case 0:
                                showForm((byte) 1);
                                break;
                            case 1:
                                showForm((byte) 2);
                                break;
                            case 2:
                                showForm((byte) 3);
                                break;
                        }
                        break;
                    case 7:
                        // Going back selects the last account menu row, the entry that opened this
                        // sub menu; setState(19) then resets subMenuIndex to 0.
                        this.subMenuIndex = (byte) (this.accountMenu.length - 1);
                        setState((byte) 19);
                        break;
                }
                break;
            case 22:
                switch (key) {
                    case 1:
                        if (--TextPager.page < 0) {
                            TextPager.page = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        ++TextPager.page;
                        break;
                    case 7:
                        setState((byte) 0);
                        break;
                }
                break;
            case 24:
                switch (key) {
                    case 1:
                        --this.subMenuIndex;
                        if (this.subMenuIndex < 0) {
                            this.subMenuIndex = (byte) (this.optionsMenu.length - 1);
                        }
                        this.tick = 0;
                        break;
                    case 2:
                        ++this.subMenuIndex;
                        if (this.subMenuIndex >= this.optionsMenu.length) {
                            this.subMenuIndex = 0;
                        }
                        this.tick = 0;
                        break;
                    case 5:
                        switch (this.subMenuIndex) {
                            case 0:
                                // The settings screen draws through avatarPreview, so it is
                                // created here if missing; setState(0) drops it again.
                                if (this.game.avatarPreview == null) {
                                    this.game.avatarPreview = new AvatarPreview(this.game);
                                }
                                this.settingIndex = 0;
                                settingValues[0] = GameCanvas.proxyMode;
                                settingValues[1] = 0;
                                settingValues[2] = GameCanvas.connectionMode;
                                this.state = 5;
                                break;
                            case 1:
                                // Starts remapping: every slot holds the 99999 sentinel and the
                                // countdown is armed for after capture.
                                this.keyValues = new int[]{99999, 99999, 99999, 99999, 99999, 99999, 99999};
                                this.countdown = 179;
                                this.capturingKeys = true;
                                this.state = 25;
                                break;
                        }
                        break;
                    case 7:
                        setState((byte) 0);
                        break;
                }
                break;
            case 25:
                // key remapping: record the next unset key, or save once the countdown ends
                if (this.capturingKeys) {
                    // Stores the key without its sign into the first unset slot; for example the
                    // first key, code -6, is saved as 6 in slot 0.
                    for (int idx = 0; idx < this.keyValues.length; ++idx) {
                        if (this.keyValues[idx] == 99999) {
                            this.keyValues[idx] = Math.abs(key);
                            break;
                        }
                    }
                } else if (this.countdown < 0) {
                    GameCanvas.keyUp = this.keyValues[0];
                    GameCanvas.keyDown = this.keyValues[1];
                    GameCanvas.keyLeft = this.keyValues[2];
                    GameCanvas.keyRight = this.keyValues[3];
                    GameCanvas.keyFire = this.keyValues[4];
                    GameCanvas.keySoftLeft = this.keyValues[5];
                    GameCanvas.keySoftRight = this.keyValues[6];
                    GameCanvas.saveKeys();
                    setState((byte) 0);
                } else {
                    this.keyValues = new int[]{99999, 99999, 99999, 99999, 99999, 99999, 99999};
                    this.countdown = 179;
                    this.capturingKeys = true;
                }
                break;
            case 28:
                switch (key) {
                    case 1:
                        --this.subMenuIndex;
                        if (this.subMenuIndex < 0) {
                            this.subMenuIndex = (byte) (this.serverMenu.length - 1);
                        }
                        this.tick = 0;
                        break;
                    case 2:
                        ++this.subMenuIndex;
                        if (this.subMenuIndex >= this.serverMenu.length) {
                            this.subMenuIndex = 0;
                        }
                        this.tick = 0;
                        break;
                    case 5:
                        switch (this.subMenuIndex) {
                            case 0:
                                // Both links end the application after the request, as does the
                                // exit entry, which opens nothing.
                                this.game.openUrl("http://189hi.cn");
                                break;
                            case 1:
                                this.game.openUrl(GameCanvas.channelId.equals("71") ? "http://sq.d.cn/wml/ngcs.jw?act=index&id=160" : "http://publisher.example/bbs/forumdisplay.php?fid=5");
                                break;
                        }
                        this.game.exitRequested = true;
                        break;
                    case 7:
                        setState((byte) 0);
                        break;
                }
                break;
            case 31:
                switch (key) {
                    case 1:
                        if (--TextPager.page < 0) {
                            TextPager.page = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        ++TextPager.page;
                        break;
                    case 6:
                        // Request 1024 with the selected character's name cancels its pending
                        // deletion.
                        try {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(bos);
                            dos.writeShort(1024);
                            dos.writeUTF(this.characterNames[this.game.selectedSlot]);
                            NetworkConnection.send(bos.toByteArray());
                            dos.close();
                        } catch (Exception e) {
                        }
                        this.statusText = "\u041f\u043e\u0436\u0430\u0439\u043b\u0443\u0441\u0442\u0430,\u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
                        this.tick = 0;
                        this.state = 9;
                        Display.getDisplay(this.game.midlet).setCurrent(this.game);
                        break;
                    case 7:
                        setState((byte) 7);
                        break;
                }
                break;
            case 32:
                switch (key) {
                    case 1:
                        if (--TextPager.page < 0) {
                            TextPager.page = 0;
                        }
                        break;
                    case 2:
                    case 5:
                        ++TextPager.page;
                        break;
                    case 6:
                        // The ping task runs on its own thread with argument 1 while this screen
                        // waits in state 9.
                        new Thread(new ServerPingTask(this.game, (byte) 1)).start();
                        this.statusText = "\u041f\u043e\u0436\u0430\u0439\u043b\u0443\u0441\u0442\u0430,\u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
                        this.tick = 0;
                        this.state = 9;
                        Display.getDisplay(this.game.midlet).setCurrent(this.game);
                        break;
                    case 7:
                        setState((byte) 0);
                        break;
                }
                break;
        }
    }

    /**
     * Refuses servers whose status is the maintenance name (only while the main menu row is below
     * 2) or the full name, clearing serverStatus so the list is fetched again; otherwise connects
     * to the server and asks for its character list with request 1020.
     */
    private void enterServer(int index) {
        // Matches by content against the same literal that serverStatusNames[5] holds, as
        // serverStatus entries are taken from that array.
        if (this.mainMenuIndex < 2 && this.serverStatus[index].equals("\u041e\u0431\u0441\u043b\u0443\u0436\u0438\u0432\u0430\u043d\u0438\u0435")) {
            this.message = new StringBuffer().append("[").append(this.serverNames[index])
                    .append("\u041f\u0440\u043e\u0444\u0438\u043b\u0430\u043a\u0442\u0438\u043a\u0430").toString();
            requestAction((byte) 0);
            this.serverStatus = null;
            return;
        }
        if (this.serverStatus[index].equals("\u041f\u043e\u043b\u043d\u0430\u044f")) {
            this.tick = 0;
            this.state = 17;
            this.serverStatus = null;
            return;
        }
        // The address, type and flag of the chosen server are applied before connect(), and its
        // name is kept for the next quick login.
        this.game.connection.setAddress(this.serverAddresses[index], true);
        this.game.savedServer = this.serverNames[index];
        this.game.connection.serverType = this.serverTypes[index];
        NetworkConnection.serverFlag = this.serverFlags[index];
        this.game.connection.connect();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort(1020);
            // DataOutputStream.write(int) writes only the low byte of clientType.
            dos.write(GameCanvas.clientType);
            NetworkConnection.send(bos.toByteArray());
            dos.close();
        } catch (Exception e) {
        }
        this.statusText = "\u041f\u043e\u0436\u0430\u0439\u043b\u0443\u0441\u0442\u0430,\u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
        this.tick = 0;
        this.state = 9;
    }

    /**
     * Outside quick registration the selected slot's name becomes the saved character and the
     * options are persisted before request 1011 is sent.
     */
    private void sendEnterGame() {
        if (!this.game.quickRegister) {
            this.game.savedCharacter = this.characterNames[this.game.selectedSlot];
            this.game.saveOptions();
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The layout is id, a 0 byte, saved login, saved character, game version, client type,
            // screen width and height, and connection mode; the reply is handled under 1011 in
            // handlePacket.
            dos.writeShort(1011);
            dos.writeByte(0);
            dos.writeUTF(this.game.savedLogin);
            dos.writeUTF(this.game.savedCharacter);
            dos.writeByte(this.game.gameVersion);
            dos.writeByte(GameCanvas.clientType);
            dos.writeShort(GameCanvas.screenWidth);
            dos.writeShort(GameCanvas.screenHeight);
            dos.writeByte(GameCanvas.connectionMode);
            NetworkConnection.send(bos.toByteArray());
            dos.close();
        } catch (Exception e) {
        }
        this.statusText = "\u041f\u043e\u0436\u0430\u0439\u043b\u0443\u0441\u0442\u0430,\u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
        this.tick = 0;
        this.state = 9;
    }

    public final void keyReleased(int key) {
    }

    /**
     * Entry 0 takes the class index and the other seven take class + 1; for example class 2 gives
     * {2, 3, 3, 3, 3, 3, 3, 3}.
     */
    private void updatePalette() {
        for (byte i = 0; i < this.palette.length; i++) {
            if (i == 0) {
                this.palette[0] = this.selectedClass;
            } else {
                this.palette[i] = 1 + this.selectedClass;
            }
        }
    }

    /**
     * Reads the saved account from record 1 of the "VPLAYER" store, creating the store when
     * missing, and returns true when the saved password is longer than one character.
     */
    private boolean loadSavedAccount() {
        boolean hasPassword = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("VPLAYER", true);
            // An empty store gets one record of four empty strings and a zero type byte, so record
            // 1 exists for the read below.
            if (rs.getNumRecords() == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF("");
                dos.writeUTF("");
                dos.writeUTF("");
                dos.writeUTF("");
                dos.writeByte(0);
                byte[] b = bos.toByteArray();
                rs.addRecord(b, 0, b.length);
                dos.close();
                bos.close();
            }
            // The record layout is login, password, character name, server name and account type,
            // read in that order and trimmed.
            byte[] b = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bais);
            this.game.savedLogin = dis.readUTF().trim();
            this.game.savedPassword = dis.readUTF().trim();
            this.game.savedCharacter = dis.readUTF().trim();
            if (this.game.savedPassword.length() > 1) {
                hasPassword = true;
            }
            this.game.savedServer = dis.readUTF().trim();
            this.game.savedAccountType = dis.readByte();
            dis.close();
            bais.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only copies the saved account into game when nothing is entered yet, so a login typed
        // earlier in this run is kept.
        if (this.game.login.equals("")) {
            this.game.login = this.game.savedLogin;
            this.game.password = this.game.savedPassword;
            this.game.accountType = this.game.savedAccountType;
        }
        return hasPassword;
    }

    /**
     * Shows creditLines one page at a time, with as many rows as fit 20-pixel lines below a
     * 10-pixel margin.
     */
    private void drawCredits() {
        this.game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 1, true);
        int rowHeight = (GameCanvas.screenHeight - 10) / 20;
        if (TextPager.page > creditLines.length / rowHeight) {
            TextPager.page = 0;
        }
        for (int i = 0; i < creditLines.length; i++) {
            if ((i >= TextPager.page * rowHeight) && (i < (TextPager.page + 1) * rowHeight)) {
                this.game.graphics.setColor(16777215);
                // section headers
                if ((i == 2) || (i == 4) || (i == 8) || (i == 12) || (i == 16)) {
                    this.game.graphics.setColor(16432133);
                }
                // The index expression equals i for every line in the visible window, and i %
                // rowHeight gives its row on the page.
                this.game.graphics.drawString(creditLines[(TextPager.page * rowHeight + (i - TextPager.page * rowHeight) % rowHeight)], GameCanvas.screenWidth / 2, 5 + 20 * (i
                        % rowHeight), Graphics.TOP | Graphics.HCENTER);
            }
        }
        this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "");
    }

    /**
     * Called once per frame; tick counts frames since the last reset, which drives the menu
     * highlight, the arrow bobbing, the splash time and the 3000-frame timeouts.
     */
    public final void render() {
        this.tick++;
        switch (this.state) {
            case 0:
            case 19:
            case 20:
            case 24:
            case 28:
                // Any open connection is closed while a menu is shown, so every path to the
                // servers reconnects.
                if (this.game.connection != null) {
                    this.game.disconnect();
                }
                this.game.graphics.setColor(16777215);
                this.game.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The logo sits above the menu with room for mainMenu.length + screenSize lines of
                // lineHeight.
                this.game.graphics.drawImage(this.images[this.logoIndex], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - (mainMenu.length + GameCanvas.screenSize) * GameCanvas.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);

                for (byte i = 0; i < mainMenu.length; i++) {
                    // Items are stacked upward from the bottom edge; for example with a 320-pixel
                    // screen and lineHeight 16, item 0 is at y 235 and item 4 at 303.
                    int y = GameCanvas.screenHeight - (mainMenu.length - i) * (GameCanvas.lineHeight + 1);
                    this.game.graphics.setColor(0);
                    if ((i == this.mainMenuIndex) && (this.state == 0)) {
                        // The highlight colour shifts by a fixed step on each of the first four
                        // frames after tick is reset, then stays at the base value.
                        this.game.graphics.setColor(10057489 + (this.tick < 4 ? this.tick * 2232593 : 0));
                        this.game.graphics.drawLine(0, y + GameCanvas.lineHeight / 2, GameCanvas.screenWidth, y + GameCanvas.lineHeight / 2);
                        this.game.graphics.setColor(2236962);
                    }
                    this.game.graphics.drawString(mainMenu[i], GameCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                }
                if (this.state != 0) {
                    // States 19, 20, 24 and 28 draw their sub menu in a frame over the main menu,
                    // reusing the first main menu rows.
                    String[] items = this.state == 19 ? this.accountMenu : this.accountActions;
                    if (this.state == 24) {
                        items = this.optionsMenu;
                    } else if (this.state == 28) {
                        items = this.serverMenu;
                    }
                    this.game.drawFrame((byte) 15, 10, GameCanvas.screenHeight - mainMenu.length * (GameCanvas.lineHeight + 1) - 5, GameCanvas.screenWidth - 20, items.length * (GameCanvas.lineHeight + 1) + 10, true);
                    for (byte i = 0; i < items.length; i++) {
                        int y = GameCanvas.screenHeight - (mainMenu.length - i) * (GameCanvas.lineHeight + 1);
                        this.game.graphics.setColor(0);
                        if (i == this.subMenuIndex) {
                            this.game.graphics.setColor(10057489 + (this.tick < 4 ? this.tick * 2232593 : 0));
                            this.game.graphics.drawLine(13, y + GameCanvas.lineHeight / 2, GameCanvas.screenWidth - 15, y + GameCanvas.lineHeight / 2);
                            this.game.graphics.setColor(16711422);
                        }
                        this.game.graphics.drawString(items[i], GameCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            case 1:
                resetCanvas();
                this.game.drawMessage(this.message, TextPager.page, true);
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "");
                break;
            case 2:
                this.game.graphics.setColor(16777215);
                this.game.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Splash image 0 is centred horizontally at a tenth of the screen height.
                this.game.graphics.drawImage(this.images[0], (GameCanvas.screenWidth - this.images[0].getWidth()) / 2, GameCanvas.screenHeight / 10, 0);
                this.game.graphics.setColor(0);
                this.game.graphics.drawString("The Chaos", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                this.game.graphics.drawString("Mmorpg Online Game", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + GameCanvas.lineHeight + 2, Graphics.TOP | Graphics.HCENTER);
                this.game.graphics.drawString("\u00a9 2008 Bluecrest Inc.\u041f\u0435\u0440\u0435\u0432\u043e\u0434 by Max Ortin", 2,
                        GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                // The splash stays for about 30 frames from setState(2) before the main menu
                // appears.
                if (this.tick > 30) {
                    setState((byte) 0);
                }
                break;
            case 3:
            case 11:
                resetCanvas();
                this.game.drawMessage(this.message, TextPager.page, true);
                this.game.drawSoftKeys("", "\u041e\u043a");
                break;
            case 4:
                resetCanvas();
                this.game.drawMessage("\u0421\u0435\u0442\u044c \u043f\u0440\u0435\u0440\u0432\u0430\u043d\u0430!\u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437 \u0432\u043e\u0439\u0442\u0438", -1, true);
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "");
                break;
            case 5:
                resetCanvas();
                this.game.drawFrame((byte) 15, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
                this.game.graphics.setColor(GameCanvas.colors[2][1]);
                // The highlight bar moves 34 pixels per row; for example row 1 starts at y 50.
                this.game.graphics.fillRect(3, this.settingIndex * 34 + 16, GameCanvas.screenWidth - 6, 17);
                this.game.avatarPreview.drawSettings((byte) 3, connectionMenu, settingOptions, settingValues, this.game.settingsFlag);
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c");
                break;
            case 6:
                resetCanvas();
                drawSeparator(0);
                this.game.graphics.setColor(GameCanvas.colors[2][0]);
                this.game.graphics.drawString(helpTexts[this.helpPage * 2], 14, 4, 20);
                this.game.drawWrappedText(helpTexts[this.helpPage * 2 + 1], 4, 25, GameCanvas.screenWidth - 8, 0, 6, 20);
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "");
                break;
            case 7: {
                resetCanvas();
                drawSeparator(0);
                String title = "\u0412\u044b\u0431\u043e\u0440";
                this.game.graphics.setColor(15724527);
                this.game.graphics.drawString(title, 14, 4, 0);

                // The highlight follows the selected slot: a frame around the character for the
                // enter action, or a smaller frame under it for the slot's second action.
                this.posX = (this.game.selectedSlot == 0 ? this.leftSlotX : this.rightSlotX);
                this.posY = (short) (GameCanvas.screenHeight / 2 - 35);
                this.boxHeight = (short) (GameCanvas.screenSize == 0 ? 74 : 78);
                this.boxWidth = (short) (GameCanvas.screenWidth / 2 - (GameCanvas.screenSize == 0 ? 0 : 10));
                if (this.selectedAction == 0) {
                    this.game.drawFrame((byte) 15, this.posX - 5, this.posY, this.boxWidth, this.boxHeight, true);
                } else {
                    this.game.drawFrame((byte) 15, this.posX + this.boxWidth / 2 - 31, this.posY + this.boxHeight, 46, 24, true);
                }

                for (byte idx = 0; idx < this.characterNames.length; idx++) {
                    if (this.characterNames[idx] != null) {
                        // Both slots are drawn at a quarter screen width from their slot x; the
                        // level number is placed next to a region cut from game.images[18].
                        this.game.drawCharacter((idx == 0 ? this.leftSlotX : this.rightSlotX) + GameCanvas.screenWidth / 4 - 25, GameCanvas.screenHeight / 2 - 15, this.characterClass[idx], this.characterState[idx], (byte) 2,
                                this.characterEquip[idx], this.tick, this.characterGender[idx], this.characterClass[idx], this.characterStats[idx], this.characterAppearance[idx], true, this.characterSkills[idx], false);
                        this.game.drawImageRegion((idx == 0 ? this.leftSlotX : this.rightSlotX) + GameCanvas.screenWidth / 4 - 25 + 20, GameCanvas.screenHeight / 2 - (GameCanvas.screenSize == 0 ? 20 : 0) + 24, 22, 11, 66, 0, this.game.images[18], Sprite.TRANS_NONE);
                        this.game.drawNumber((idx == 0 ? this.leftSlotX : this.rightSlotX) + GameCanvas.screenWidth / 4 - 25 + 44, GameCanvas.screenHeight / 2 - (GameCanvas.screenSize == 0 ? 17 : 0) + 27, this.characterLevels[idx], 20);
                        this.game.graphics.setColor(this.game.selectedSlot == idx ? 16777164 : 11513775);
                        this.game.graphics.drawString(this.characterNames[idx], (idx == 0 ? this.leftSlotX : this.rightSlotX) + this.boxWidth / 2, GameCanvas.screenHeight / 2 - 15 - 2, Graphics.BOTTOM | Graphics.HCENTER);
                        // A slot pending deletion shows its day count, never lower than 1, under
                        // the name.
                        if (this.characterDeleteDays[idx] >= 0) {
                            this.game.graphics.setColor(16711680);
                            this.game.graphics.drawString(new StringBuffer().append(Math.max(1, this.characterDeleteDays[idx]))
                                    .append("\u0423\u0434\u0430\u043b\u0438\u0442\u044c\u0441\u044f \u0447\u0435\u0440\u0435\u0437 3 \u0434\u043d\u044f")
                                    .toString(), (idx == 0 ? this.leftSlotX : this.rightSlotX) + this.boxWidth / 2,
                                    GameCanvas.screenHeight / 2 - 15 - 2 + GameCanvas.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    if ((this.selectedAction == 1) && (this.game.selectedSlot == idx)) {
                        this.game.graphics.setColor(16777164);
                    } else {
                        this.game.graphics.setColor(11513775);
                    }
                    // The label under each slot depends on its content: pending deletion, filled,
                    // or empty.
                    if ((this.characterNames[idx] != null) && (this.characterDeleteDays[idx] >= 0)) {
                        this.game.graphics.drawString("\u041e\u0442\u043c\u0435\u043d\u0430", (idx == 0 ? this.leftSlotX : this.rightSlotX) + this.boxWidth / 2 - 20, this.posY + this.boxHeight + 5, 0);
                    } else {
                        this.game.graphics.drawString(this.characterNames[idx] != null ? "\u0423\u0434\u0430\u043b\u0438\u0442\u044c"
                                : "\u0421\u043e\u0437\u0434\u0430\u0442\u044c", (idx == 0 ? this.leftSlotX : this.rightSlotX)
                                + this.boxWidth / 2 - 20, this.posY + this.boxHeight + 5, 0);
                    }
                }
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "\u041e\u043a");
                break;
            }
            case 8:
                resetCanvas();
                this.game.drawMessage("\u0422\u043e\u0447\u043d\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u043f\u0435\u0440\u0441\u0430? \u041f\u0435\u0440\u0441 \u0431\u0443\u0434\u0435\u0442 \u0443\u0434\u0430\u043b\u0435\u043d \u0432 \u0442\u0435\u0447\u0435\u043d\u0438\u0439 3 \u0434\u043d\u0435\u0439",
                        TextPager.page, true);
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "\u041e\u043a");
                break;
            case 9:
            case 27:
                this.game.drawWaiting(this.statusText);
                // Frames are counted, not milliseconds, so the timeout depends on the frame rate;
                // after 3000 frames the lost-connection message (state 4) appears.
                if (this.tick > 3000) {
                    this.tick = 0;
                    this.state = 4;
                }
                break;
            case 10:
            case 18: {
                resetCanvas();
                drawSeparator(0);
                String title = "\u0412\u044b\u0431\u043e\u0440 \u0441\u0435\u0440\u0432\u0435\u0440\u0430";
                this.game.graphics.setColor(15724527);
                this.game.graphics.drawString(title, 14, 4, 0);
                this.posX = (this.selectedGender == 0 ? this.leftSlotX : this.rightSlotX);
                int centerX = GameCanvas.screenWidth / 2;
                // screenSize / 2 is integer division, so screen sizes 0 and 1 both give 10.
                int baseY = 10 + GameCanvas.screenSize / 2 * 30;
                // Four arrows around the class list and the gender labels; each bobs by one pixel
                // as tick % 6 changes, and the third value of each row gives drawArrow its
                // direction.
                int[][] points = {{centerX - 8, baseY - 10 + (this.tick % 6 == 0 ? -1 : 1), 0},
                        {centerX - 8, baseY + 3 * GameCanvas.lineHeight + (this.tick % 6 == 0 ? 1 : -1), 2},
                        {centerX - 2 * GameCanvas.lineHeight - 14 + (this.tick % 6 == 0 ? -1 : 1), baseY + GameCanvas.lineHeight + 3, 3},
                        {centerX + 2 * GameCanvas.lineHeight + 6 + (this.tick % 6 == 0 ? 1 : -1), baseY + GameCanvas.lineHeight + 3, 1}};
                for (int idx = 0; idx < 4; idx++) {
                    this.game.drawArrow(points[idx][0], points[idx][1], points[idx][2]);
                }
                for (byte i = 0; i < 3; i++) {
                    this.game.graphics.setColor(i == 1 ? 15724527 : 8947848);
                    // Rotates the three class names so the selected one is in the middle row; for
                    // example class 0 shows classes 2, 0 and 1.
                    this.game.graphics.drawString(PlayerData.jobNames[(3 + this.selectedClass - 1 + i) % 3], centerX, baseY + i * GameCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
                }
                this.game.graphics.setColor(this.selectedGender == 0 ? 15724527 : 8947848);
                this.game.graphics.drawString("\u041c\u0443\u0436\u0447\u0438\u043d\u0430", centerX - 2 * GameCanvas.lineHeight, baseY + GameCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
                this.game.graphics.setColor(this.selectedGender == 1 ? 15724527 : 8947848);
                this.game.graphics.drawString("\u0414\u0435\u0432\u0443\u0448\u043a\u0430", centerX + 2 * GameCanvas.lineHeight, baseY + GameCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
                // Small screens mark the chosen gender with a rounded rectangle, larger ones with
                // a frame.
                if (GameCanvas.screenSize == 0) {
                    this.game.graphics.setColor(13619151);
                    this.game.graphics.drawRoundRect(this.posX + this.selectedGender * 10, GameCanvas.screenHeight / 2 - 15, 40, 50, 20, 20);
                } else {
                    this.game.drawFrame((byte) 15, this.posX, GameCanvas.screenHeight / 2 - 30, centerX - 20, 75, true);
                }
                // Both genders of the selected class are drawn side by side with the shared
                // palette; the right-hand figure is moved 10 pixels further on small screens.
                for (int idx = 0; idx < 2; idx++) {
                    this.game.drawCharacter((idx == 0 ? this.leftSlotX : this.rightSlotX) + GameCanvas.screenWidth / 4 - 25 + 5 + (idx == 1 && GameCanvas.screenSize == 0 ? 10 : 0), GameCanvas.screenHeight / 2 - 15, this.selectedClass,
                            (byte) 0, (byte) 2, this.portraitStats[this.selectedClass][idx], this.tick, idx, this.selectedClass, this.palette, null, true, null, false);
                }

                // cycle the selected figure through its demo animation
                if (this.portraitStats[this.selectedClass][this.selectedGender][1] != (this.selectedClass == 2 ? frameStepsB[this.frameStep] : frameStepsA[this.frameStep]) + (this.selectedGender == 1 ? 31 : 0)) {
                    // The +31 offset is used whenever the figure is gender 1, for the demo and for
                    // the idle figure below.
                    this.game.animations[this.selectedClass].setAction((this.selectedClass == 2 ? frameStepsB[this.frameStep] : frameStepsA[this.frameStep]) + (this.selectedGender == 1 ? 31 : 0), 0, this.portraitStats[this.selectedClass][this.selectedGender]);
                }
                if (this.portraitStats[this.selectedClass][this.selectedGender][4] == 0) {
                    // Advances to the next of nine steps when element 4 of the figure's state
                    // reaches zero, wrapping at the end.
                    this.frameStep = (byte) ((this.frameStep + 1) % frameStepsA.length);
                    this.game.animations[this.selectedClass].setAction((this.selectedClass == 2 ? frameStepsB[this.frameStep] : frameStepsA[this.frameStep]) + (this.selectedGender == 1 ? 31 : 0), 0, this.portraitStats[this.selectedClass][this.selectedGender]);
                }
                // The gender not chosen is held on action 4, with the +31 offset when that figure
                // is gender 1.
                this.game.animations[this.selectedClass].setAction(4 + (this.selectedGender == 0 ? 31 : 0), 0, this.portraitStats[this.selectedClass][(this.selectedGender + 1) % 2]);
                // State 18 shares the preview and adds a message with the chosen gender and class
                // name over it.
                if (this.state == 18) {
                    this.game.drawMessage(new StringBuffer().append("\u0412\u044b\u0431\u043e\u0440:")
                            .append(this.selectedGender == 1 ? "\u0414\u0435\u0432\u0443\u0448\u043a\u0430"
                                    : "\u041c\u0443\u0436\u0447\u0438\u043d\u0430").append(PlayerData.jobNames[this.selectedClass]).toString(), -1, true);
                    this.game.drawSoftKeys("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c", "\u041e\u043a");
                } else {
                    this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "\u0412\u044b\u0431\u0440\u0430\u0442\u044c");
                }
                break;
            }
            case 12:
                resetCanvas();
                this.game.drawMessage(this.message, TextPager.page, true);
                this.game.drawSoftKeys("", "\u0414\u0430");
                break;
            case 13:
                resetCanvas();
                this.game.drawMessage("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430  \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430", TextPager.page, true);
                this.game.drawSoftKeys("\u0412\u044b\u0439\u0442\u0438", "");
                break;
            case 14:
                resetCanvas();
                this.game.drawMessage(this.serverMessage, TextPager.page, true);
                this.game.drawSoftKeys("\u0412\u044b\u0439\u0442\u0438", "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c");
                break;
            case 15:
                this.game.drawWaiting("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...");
                if (this.tick > 3000) {
                    this.tick = 0;
                    this.state = 4;
                }
                break;
            case 16:
                resetCanvas();
                this.game.drawFrame((byte) 15, 0, 20, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.lineHeight - 26, true);
                this.game.graphics.setColor(GameCanvas.colors[2][1]);
                this.game.graphics.fillRect(3, 23 + this.scrollIndex * 22, GameCanvas.screenWidth - 6, 21);
                // Draws at most visibleRows servers from scrollTop, each row 22 pixels apart with
                // its status text right of centre.
                for (int idx = 0; (idx < this.visibleRows) && (this.scrollTop + idx < this.serverNames.length); idx++) {
                    this.game.graphics.setColor(GameCanvas.colors[2][0]);
                    this.game.graphics.drawString(this.serverNames[(this.scrollTop + idx)], 5, 24 + idx * 22, 0);
                    String status = this.serverStatus[(this.scrollTop + idx)];
                    this.game.graphics.drawString(status, GameCanvas.screenWidth / 2 + 22, 24 + idx * 22, 0);
                }
                // The arrows show only when more servers lie above or below the window.
                if (this.scrollTop > 0) {
                    this.game.drawArrow(GameCanvas.screenWidth - 18, 25 + (this.tick % 6 == 0 ? -1 : 1), 0);
                }
                if (this.scrollTop < this.serverNames.length - this.visibleRows) {
                    this.game.drawArrow(GameCanvas.screenWidth - 18, 100 + (this.tick % 6 == 0 ? 1 : -1), 2);
                }
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "\u0414\u0430");
                break;
            case 17:
                this.game.drawMessage("\u0417\u0430\u043d\u044f\u04422", -1, true);
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "");
                break;
            case 21: {
                resetCanvas();
                this.game.graphics.setColor(15724527);
                // Lines are stacked upward so the last line, which carries the percentage, ends at
                // mid-screen.
                for (byte i = 0; i < this.loadingLines.length; i++) {
                    this.game.graphics.drawString(new StringBuffer().append(this.loadingLines[i]).append(i == this.loadingLines.length - 1 ? new StringBuffer().append(this.progress).append("%").toString() : "").toString(),
                            GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - GameCanvas.lineHeight * (this.loadingLines.length - 1 - i), Graphics.BOTTOM | Graphics.HCENTER);
                }
                // The bar is two thirds of the screen wide; for example 240 pixels gives 160, and
                // progress 10 fills (160 - 4) * 10 / 100 = 15 pixels.
                int barWidth = (GameCanvas.screenWidth << 1) / 3;
                this.game.graphics.setColor(0);
                this.game.graphics.fillRect((GameCanvas.screenWidth - barWidth) / 2, GameCanvas.screenHeight / 2 + 3, barWidth, 14);
                this.game.drawFrame((byte) 15, (GameCanvas.screenWidth - barWidth) / 2, GameCanvas.screenHeight / 2 + 3, barWidth, 14, true);
                this.game.graphics.setColor(11141120);
                this.game.graphics.fillRect((GameCanvas.screenWidth - barWidth) / 2 + 2, GameCanvas.screenHeight / 2 + 3 + 2, (barWidth - 4) * this.progress / 100, 10);
                this.game.drawFrame((byte) 15, (GameCanvas.screenWidth - barWidth) / 2, GameCanvas.screenHeight / 2 + 3, barWidth, 14, false);
                break;
            }
            case 22:
                drawCredits();
                break;
            case 25: {
                resetCanvas();
                int keyIdx = 0;
                boolean keyUnset = false;
                // Finds the first unset key; when none is left, capture ends and the countdown
                // starts on the next frames.
                for (int i = 0; i < this.keyValues.length; i++) {
                    if (this.keyValues[i] == 99999) {
                        keyUnset = true;
                        keyIdx = i;
                        break;
                    }
                }
                if (!keyUnset) {
                    this.capturingKeys = false;
                }
                if (this.capturingKeys) {
                    this.game.drawMessage(new StringBuffer()
                            .append("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c")
                            .append(this.keyLabels[keyIdx]).append("}").toString(), -1, true);
                } else {
                    // The countdown is shown in whole steps of 20 frames: 178 shows 9, 0 shows 1,
                    // and at -1 handleKey(0) saves the keys.
                    this.countdown -= 1;
                    this.game.drawMessage(new StringBuffer().append("\u041f\u043e\u043b\u043d\u043e\u0435").append(this.countdown / 20 + 1)
                            .append("}\u79d2\u540e\u81ea\u52a8\u4fdd\u5b58\u8bbe\u7f6e.\u6309\u4efb\u610f\u952e\u91cd\u65b0\u8bbe\u7f6e")
                            .toString(), -1, true);
                    if (this.countdown < 0) {
                        handleKey(0);
                    }
                }
                break;
            }
            // The first frame after setGame() moves on to the loading state, which starts the
            // loader thread.
            case 26:
                setState((byte) 21);
                break;
            case 29:
                resetCanvas();
                this.game.drawMessage(this.message, TextPager.page, true);
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "\u041f\u0435\u0440\u0435\u0439\u0442\u0438");
                break;
            case 30:
                resetCanvas();
                this.game.drawMessage(this.message, TextPager.page, true);
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "\u041e\u043a");
                break;
            case 31:
                resetCanvas();
                this.game.drawMessage("\u043e\u0442\u043c\u0435\u043d\u0438\u044c?", TextPager.page, true);
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "\u041e\u043a");
                break;
            case 32:
                resetCanvas();
                this.game.drawMessage("\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 ip", TextPager.page, true);
                this.game.drawSoftKeys("\u041d\u0430\u0437\u0430\u0434", "\u041e\u043a");
                break;
        }
    }

    /**
     * Runs the entry work of the new state, then stores it at the end; cases that return early
     * (states 7 and 15 in some branches) have already moved `state` through the method they
     * called.
     */
    public final void setState(byte state) {
        switch (state) {
            case 0:
                // Returning to the main menu always closes the connection and drops the settings
                // preview.
                this.game.disconnect();
                this.game.avatarPreview = null;
                break;
            case 2:
                this.tick = 0;
                break;
            case 7:
                // If either slot is empty the left slot is selected, and the action defaults to
                // create for an empty slot and enter for a filled one.
                if ((this.characterNames[0] == null) || (this.characterNames[1] == null)) {
                    this.game.selectedSlot = 0;
                }
                this.selectedAction = (byte) (this.characterNames[this.game.selectedSlot] == null ? 1 : 0);
                for (byte idx = 0; idx < this.characterNames.length; idx++) {
                    if (this.characterNames[idx] != null) {
                        // Each existing character is put on action 4, offset by 31 for gender 1,
                        // before the screen is drawn.
                        this.game.animations[this.characterClass[idx]].setAction(4 + (this.characterGender[idx] == 1 ? 31 : 0), 0, this.characterEquip[idx]);
                    }
                }
                // A quick login enters the game with the selected character without showing the
                // selection screen.
                if (this.quickLogin && (this.characterNames[this.game.selectedSlot] != null)) {
                    sendEnterGame();
                    return;
                }
                break;
            case 10:
                // Creation always starts from gender 1 and class 0, with fresh animation state for
                // all three classes and both genders.
                this.selectedGender = 1;
                this.selectedClass = 0;
                this.frameStep = 0;
                this.portraitStats = new int[3][2][5];
                for (byte idx = 0; idx < 3; idx++) {
                    for (byte j = 0; j < 2; j++) {
                        this.game.animations[idx].setAction(4 + (j == 1 ? 31 : 0), 0, this.portraitStats[idx][j]);
                    }
                }
                this.posX = (this.selectedGender == 0 ? this.leftSlotX : this.rightSlotX);
                this.posY = 35;
                updatePalette();
                break;
            case 12:
                // Prepares the confirmation message and its first page for the form just
                // submitted.
                TextPager.page = 0;
                this.message = "\u0412\u044b\u0431\u043e\u0440 \u0441\u0435\u0440\u0432\u0435\u0440\u0430";
                break;
            case 15:
                if (this.game.connection == null) {
                    this.game.connection = new NetworkConnection(this.game, "203.0.113.10:7001");
                }
                // A list already fetched is reused: a quick login enters the saved server,
                // otherwise `state` is changed to 16 so the list shows from the top; with no list,
                // a request goes out and packet 9950 moves the screen on.
                if (this.serverStatus != null) {
                    if (this.quickLogin) {
                        for (int idx = 0; idx < this.serverCount; idx++) {
                            if (this.serverNames[idx].equals(this.game.savedServer)) {
                                enterServer(idx);
                                return;
                            }
                        }
                        this.message = "\u0411\u044b\u0441\u0442\u0440\u044b\u0439 \u0434\u043e\u0441\u0442\u0443\u043f \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u0441\u044f";
                        requestAction((byte) 0);
                        return;
                    }
                    this.scrollIndex = 0;
                    this.scrollTop = 0;
                    state = 16;
                    break;
                }
                NetworkConnection.requestServerList();
                break;
            case 19:
                this.tick = 0;
                this.subMenuIndex = 0;
                // The saved account is read only if the store exists, so a first run does not
                // create it here.
                if (hasRecordStore("VPLAYER")) {
                    loadSavedAccount();
                }
                // The quick-login label is used only with a saved login, a password longer than 3
                // characters and a server name longer than 1 character; handleKey compares it by
                // reference, so only these literals may be stored.
                accountMenu[0] = this.game.savedLogin.length() > 0 && this.game.savedPassword.length() > 3 && this.game.savedServer.length() > 1
                        ? "\u0411\u044b\u0441\u0442\u0440\u044b\u0439 \u0432\u0445\u043e\u0434"
                        : "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f";
                if (accountMenu[0].equals("\u0411\u044b\u0441\u0442\u0440\u044b\u0439 \u0432\u0445\u043e\u0434")) {
                    accountMenu[2] = "\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f";
                }
                break;
            case 21:
                // Progress starts at 0, the frame and background images are loaded into fixed
                // game.images slots (failures ignored), and run() is started on a new thread.
                this.progress = 0;
                this.loadingLines = this.game.splitText("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430", (GameCanvas.screenWidth << 1) / 3, false);
                try {
                    this.game.images[15] = Image.createImage("/img/frame.png");
                    this.game.images[16] = Image.createImage("/img/db.png");
                    this.game.images[14] = Image.createImage("/img/bg.png");
                } catch (Exception e) {
                }
                new Thread(this).start();
                break;
            case 26:
                // Saved options are loaded when the "VOPTION" store exists; otherwise defaults are
                // set and saved at once so it exists next time.
                if (hasRecordStore("VOPTION")) {
                    this.game.loadOptions();
                    break;
                }
                this.game.resetOptions();
                this.game.saveOptions();
                break;
        }
        // Uses the parameter as possibly changed above, which is how state 15 becomes 16.
        this.state = state;
    }

    private void resetCanvas() {
        // Clears the whole screen with mode -1 before a screen is drawn.
        this.game.clearScreen((byte) -1);
    }

    private void drawSeparator(int y) {
        this.game.graphics.setColor(15636787);
        // Draws the line under screen titles at y 12.
        this.game.graphics.drawLine(0, 12, GameCanvas.screenWidth, 12);
    }

    /**
     * Compares the two versions as integers: for example "24" against "23" gives false and "23"
     * gives true; any string that does not parse returns true, so it is accepted.
     */
    private static boolean isVersionAtMost(String version, String maxVersion) {
        try {
            if (Integer.parseInt(version) <= Integer.parseInt(maxVersion)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
