/*
 * Builds the registration form and the nick change form with MIDP LCDUI, and handles their
 * commands together with a nick prompt form that is compared by reference. Each show method
 * installs fresh OK and Back commands on the shared game object. commandAction first picks the
 * branch by which form fired, then by which of those commands it is. Each branch checks its input
 * with the game's validators, writes a packet to the network connection and returns the display to
 * the game canvas. The last submitted login, password and nick are kept to prefill the next form.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class RegisterScreen implements CommandListener, ItemStateListener {

    GameCanvas app = null;
    private Form registerForm;
    private Form nickChangeForm;
    Form nickPromptForm;
    private TextField loginField;
    TextField nickField;
    private TextField passwordField;
    private TextField confirmField;
    private TextField phoneField;
    /**
     * Filled on submit and used as defaults the next time the registration or nick form is built,
     * so a rejected attempt does not have to be retyped.
     */
    private String savedLogin = "";
    private String savedPassword = "";
    String savedNick = "";
    /**
     * Slot passed to showNickChangeForm and sent when the nick change is confirmed. A value of -1
     * cancels instead of sending, unless nickEnabled forces slot 0.
     */
    private short pendingSlot;

    public RegisterScreen(GameCanvas game) {
        this.app = game;
    }

    /**
     * A non-empty defaultLogin takes priority over the saved login. The Back command is offered
     * only when isExistingUser is true.
     */
    public final void showRegisterForm(boolean isExistingUser, String defaultLogin) {

        // шапка формы
        this.registerForm = new Form("\u0420\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0439 \u043b\u0438\u0441\u0442");

        // инициализаци используемых в форме кнопок
        this.app.okCommand = new Command("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c", Command.OK, 0);
        // Each form stores fresh commands on app, so only the commands of the most recently built
        // form match in commandAction.
        this.app.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.ITEM, 1);

        // заполнение полей формы
        this.loginField = new TextField("\u041b\u043e\u0433\u0438\u043d", defaultLogin.length() > 0 ? defaultLogin : this.savedLogin, 16, TextField.ANY);
        // Both password fields cap input at 10 characters, which matches the 4 to 10 check on
        // submit.
        this.passwordField = new TextField("\u041f\u0430\u0440\u043e\u043b\u044c (4-10 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432)", this.savedPassword, 10, TextField.PASSWORD);
        this.confirmField = new TextField("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u043e\u043b\u044c", this.savedPassword, 10, TextField.PASSWORD);
        // Numeric input of at most 8 digits.
        this.phoneField = new TextField("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 1388888", "", 8, TextField.NUMERIC);
        // The nick field is created and appended only when nickEnabled is true, and the submit
        // check below reads it under the same condition.
        if (this.app.nickEnabled) {
            this.nickField = new TextField("\u041d\u0438\u043a", this.savedNick, 10, TextField.ANY);
        }

        this.registerForm.append(this.loginField);
        this.registerForm.append((new StringBuffer()).append("\u041f\u0440\u0438\u043c\u0435\u0447\u0430\u043d\u0438\u0435:\u041b\u043e\u0433\u0438\u043d  \u0438\u0437 4-10 \u0441\u0438\u0432\u043e\u043b\u043e\u0432\uff0c\u043f\u0430\u0440\u043e\u043b\u044c \u0438\u0437 6-10 \u0441\u0438\u0432\u043e\u043b\u043e\u0432").append(this.app.nickEnabled ? "\u043d\u0438\u043a \u043e\u0442 3-6 \u0431\u0443\u043a\u0432" : "").append("\u0440\u0435\u043a\u043e\u0435\u043d\u0434\u0443\u0435\u0442\u044c\u0441\u044f \u0432\u0432\u0435\u0441\u0442\u0438 qq  \u043d\u043e\u043c\u0435\u0440\uff0c\u043d\u043e\u043c\u0435\u0440  \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430  \u0438\u043b\u0438 \u043b\u044e\u0431\u044b\u0435 \u0441\u0438\u043c\u0432\u043e\u043b\u044b)").toString());
        this.registerForm.append(this.passwordField);
        this.registerForm.append(this.confirmField);
        if (this.app.nickEnabled) {
            this.registerForm.append(this.nickField);
        }
        this.registerForm.append(this.phoneField);
        this.registerForm.append("Вводите разные символы.Кроме русских букв!");
        this.registerForm.addCommand(this.app.okCommand);
        if (isExistingUser) {
            this.registerForm.addCommand(this.app.backCommand);
        }

        // Both forms send their events to this object, and commandAction tells them apart by
        // comparing the displayable.
        this.registerForm.setCommandListener(this);
        this.registerForm.setItemStateListener(this);
        Display.getDisplay(this.app.midlet).setCurrent(this.registerForm);
    }

    /**
     * Sets the screen state to 35 before showing the form, and remembers the slot for the OK
     * handler.
     */
    public final void showNickChangeForm(short slot) {
        this.pendingSlot = slot;
        this.app.currentScreen.state = 35;
        this.nickChangeForm = new Form("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0439 \u043f\u0441\u0435\u0432\u0434\u043e\u043d\u0438\u043c");
        this.app.okCommand = new Command("\u041e\u043a", Command.OK, 0);
        this.app.backCommand = new Command("\u043e\u0442\u043c\u0435\u043d\u0430", Command.ITEM, 1);
        // Allows 7 characters, while the validity check runs on input before it is sent.
        this.nickField = new TextField("\u041d\u0438\u043a", this.savedNick, 7, TextField.ANY);
        this.nickChangeForm.append(this.nickField);
        this.nickChangeForm.append("\u041d\u0438\u043a \u043e\u0442 3-6 \u0441\u0438\u0432\u043e\u043b\u043e\u0432");
        this.nickChangeForm.addCommand(this.app.okCommand);
        this.nickChangeForm.addCommand(this.app.backCommand);
        this.nickChangeForm.setCommandListener(this);
        Display.getDisplay(this.app.midlet).setCurrent(this.nickChangeForm);
    }

    /**
     * Commands are matched by identity against app.okCommand and app.backCommand, so they must be
     * the ones installed by the form that is currently shown.
     */
    public final void commandAction(Command command, Displayable displayable) {
        ByteArrayOutputStream bytes;
        DataOutputStream out;
        if (displayable == this.nickPromptForm) {

            if (command == this.app.okCommand){

                // проверка ника
                if (!GameCanvas.isValidNick(this.nickField.getString().trim())){
                    // The nick is trimmed before the check here, while the nick change branch
                    // checks the raw field text.
                    this.app.showAlert("\u041d\u0438\u043a \u043e\u0442 3-6 \u0421\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
                    return;
                }

                try {
                    bytes = new ByteArrayOutputStream();
                    out = new DataOutputStream(bytes);
                    out.writeShort(3701);
                    out.writeInt(this.app.player.id);
                    out.writeUTF(this.nickField.getString().trim());
                    // savedNick is updated before the send, so it keeps the new value even if
                    // sending fails.
                    this.savedNick = this.nickField.getString().trim();
                    NetworkConnection.send(bytes.toByteArray());
                    out.close();
                } catch (Exception e) {
                }

                // The waiting state is cleared and the canvas returns whether or not the send
                // succeeded.
                this.app.currentScreen.setWaiting(false);
                Display.getDisplay(this.app.midlet).setCurrent(this.app);
                return;
            }

            if (command == this.app.backCommand) {
                this.app.currentScreen.close();
                Display.getDisplay(this.app.midlet).setCurrent(this.app);
            }
        } else if (displayable == this.nickChangeForm) {
            if (command == this.app.okCommand) {
                if (!GameCanvas.isValidNick(this.nickField.getString())) {
                    this.app.showAlert("\u041d\u0438\u043a \u043e\u0442 3-6 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
                    return;
                }

                // Rejects a nick equal to the current player name after trimming.
                if (this.nickField.getString().trim().equals(this.app.player.name)) {
                    this.app.showAlert("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0434\u0440\u0443\u0433\u043e\u0439 \u043d\u0438\u043a.\u042d\u0442\u043e\u0442 \u043d\u0438\u043a \u0437\u0430\u043d\u044f\u0442");
                    return;
                }

                short slot;
                // With nickEnabled the slot is always 0, so the cancel path is taken only when
                // nickEnabled is false and pendingSlot is -1.
                if ((slot = this.app.nickEnabled ? 0 : this.pendingSlot) == -1) {
                    this.app.currentScreen.close();
                } else {
                    this.app.currentScreen.setWaiting(true);

                    try {
                        bytes = new ByteArrayOutputStream();
                        out = new DataOutputStream(bytes);
                        // Packet layout is a short 6708, the slot as a short, then the current
                        // name and the new trimmed nick as UTF strings.
                        out.writeShort(6708);
                        out.writeShort(slot);
                        out.writeUTF(this.app.player.name);
                        out.writeUTF(this.nickField.getString().trim());
                        this.savedNick = this.nickField.getString().trim();
                        NetworkConnection.send(bytes.toByteArray());
                        out.close();
                    } catch (Exception e) {
                    }
                }

                // After OK the code falls through to the Back check, which does not match because
                // the command is OK.
                Display.getDisplay(this.app.midlet).setCurrent(this.app);
            }

            if (command == this.app.backCommand) {
                this.app.currentScreen.close();
                Display.getDisplay(this.app.midlet).setCurrent(this.app);
                return;
            }
        } else if (displayable == this.registerForm) {

            if (command == this.app.okCommand) {

                // Checks run in a fixed order (login length 4 to 16, nick, password match,
                // password length 4 to 10), and the first failure shows an alert and keeps the
                // form open.
                if (!GameCanvas.isValidLogin(this.loginField.getString(), 4, 16)) {
                    this.app.showAlert("\u043b\u043e\u0433\u0438\u043d  \u0434\u043e\u043b\u0436\u0435\u043d \u0431\u044b\u0442\u044c \u0438\u0437 4-16 \u0437\u043d\u0430\u043a\u043e\u0432");
                    return;
                }

                if (this.app.nickEnabled && !GameCanvas.isValidNick(this.nickField.getString())) {
                    this.app.showAlert("\u041d\u0438\u043a \u043e\u0442 3-6 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
                    return;
                }

                // Fields are trimmed before they are compared, so trailing spaces typed in only
                // one field still count as a match.
                if (!this.passwordField.getString().trim().equals(this.confirmField.getString().trim())) {
                    this.app.showAlert("\u041f\u0430\u0432\u0442\u043e\u0440 \u043f\u0430\u0440\u043e\u043b\u044f");
                    return;
                }

                if (!GameCanvas.isValidPassword(this.passwordField.getString().trim(), 4, 10)) {
                    this.app.showAlert("\u0414\u043b\u0438\u043d\u0430 \u043f\u0430\u0440\u043e\u043b\u044f \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c 4-10 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432");
                    return;
                }

                // The connection is created only when none exists, so it is reused across
                // attempts.
                if (this.app.connection == null) {
                    this.app.connection = new NetworkConnection(this.app , "203.0.113.10:7001");
                }

                // Without nicks, registration goes through NetworkConnection.register. With nicks,
                // the packet is built inline below, with the nick placed after the password.
                if (!this.app.nickEnabled) {
                    NetworkConnection.register(this.loginField.getString().trim(), this.passwordField.getString().trim(), "1388888", GameCanvas.channelId, this.phoneField.getString().trim());
                    this.savedLogin = this.loginField.getString().trim();
                    this.savedPassword = this.passwordField.getString().trim();
                }

                if (this.app.nickEnabled) {

                    try {
                        bytes = new ByteArrayOutputStream();
                        out = new DataOutputStream(bytes);
                        // Packet layout is a short 1018 followed by six UTF strings: login,
                        // password, nick, a fixed string, channel id and phone.
                        out.writeShort(1018);
                        out.writeUTF(this.loginField.getString().trim());
                        out.writeUTF(this.passwordField.getString().trim());
                        out.writeUTF(this.nickField.getString().trim());
                        out.writeUTF("1388888");
                        out.writeUTF(GameCanvas.channelId);
                        out.writeUTF(this.phoneField.getString().trim());
                        NetworkConnection.send(bytes.toByteArray());
                        out.close();
                    } catch (Exception e) {
                    }

                    this.savedLogin = this.loginField.getString().trim();
                    this.savedPassword = this.passwordField.getString().trim();
                    this.savedNick = this.nickField.getString().trim();
                }

                // The trimmed credentials are also stored on the game object, whichever
                // registration path was taken.
                this.app.login = this.loginField.getString().trim();
                this.app.password = this.passwordField.getString().trim();
                Display.getDisplay(this.app.midlet).setCurrent(this.app);
                return;
            }

            if (command == this.app.backCommand) {
                // Back from registration resets the start screen state to 0 before returning to
                // the canvas.
                this.app.startScreen.state = 0;
                Display.getDisplay(this.app.midlet).setCurrent(this.app);
            }
        }

    }


    public final void itemStateChanged(Item item) {

    }


}
