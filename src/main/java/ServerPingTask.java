import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Connects game.connection again and sends a ping with the mode and the character's name; mode 1
 * asks the server to check where the character is in the game from.
 */
public final class ServerPingTask implements Runnable {

    private GameCanvas game;
    private byte mode;

    public ServerPingTask(GameCanvas game, byte mode) {
        this.game = game;
        this.mode = mode;
    }

    public void run() {
        game.connection.connect();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(NetworkConnection.PING);
            out.writeByte(mode);
            out.writeUTF(game.savedCharacter);
            NetworkConnection.send(bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
