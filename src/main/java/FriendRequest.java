import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Asks the server to add a friend (type 0) or to invite a player to a team (type 1).
 */
public final class FriendRequest {

    static void send(int type, String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(NetworkConnection.FRIEND_REQUEST);
            out.writeByte(type);
            out.writeUTF(name);
            NetworkConnection.send(bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
