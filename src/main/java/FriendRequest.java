/**
 * Asks the server to add a friend (type 0) or to invite a player to a team (type 1).
 */
public final class FriendRequest {

    static void send(int type, String name) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeShort(NetworkConnection.FRIEND_REQUEST);
            out.writeByte(type);
            out.writeUTF(name);
            NetworkConnection.send(bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
