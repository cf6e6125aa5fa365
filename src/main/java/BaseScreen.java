import java.io.DataInputStream;

/**
 * A screen of the canvas loop. The canvas draws its message, notice and waiting overlay after
 * render(), and a key dismisses the message into messageState.
 */
public abstract class BaseScreen {

    byte state;
    int tick;
    String messageText;
    byte messageState;
    String noticeText;
    int noticeTicks;
    boolean waiting;

    public void showMessage(String text, byte nextState) {
        this.waiting = false;
        TextPager.page = 0;
        this.messageState = nextState;
        this.messageText = text;
    }

    public void showNotice(String text) {
        this.noticeTicks = 40;
        this.noticeText = text;
    }

    public void setWaiting(boolean on) {
        this.waiting = on;
    }

    // leaves whatever the screen shows for its first state
    public void close() {
        this.waiting = false;
        this.messageText = null;
        this.state = 0;
    }

    public abstract void render();

    public abstract void handleKey(int key);

    public abstract void keyReleased(int key);

    public abstract void handlePacket(int packetId, int status, DataInputStream stream);

    public abstract void releaseResources();
}
