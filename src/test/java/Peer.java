import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/** A second player's connection to the stand-in, speaking the wire format directly. */
class Peer {

    private final Socket socket;
    private final DataOutputStream out;
    private final DataInputStream in;

    Peer(int port) throws Exception {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
    }

    // a packet of the id and the values: String as UTF, Byte, Short, Integer
    void send(int id, Object... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream packet = new DataOutputStream(bytes);
        packet.writeShort(id);
        for (Object value : values) {
            if (value instanceof String) {
                packet.writeUTF((String) value);
            } else if (value instanceof Byte) {
                packet.writeByte((Byte) value);
            } else if (value instanceof Short) {
                packet.writeShort((Short) value);
            } else {
                packet.writeInt((Integer) value);
            }
        }
        out.writeShort(bytes.size());
        out.write(bytes.toByteArray());
        out.flush();
    }

    // the status and body of the next packet of that id
    DataInputStream read(int id) throws Exception {
        while (true) {
            byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            DataInputStream packet = new DataInputStream(new ByteArrayInputStream(data));
            if (packet.readShort() == id) {
                return packet;
            }
        }
    }

    // logs in and enters the game with the account's character
    Peer enter(String login, String password, String character) throws Exception {
        send(1003, login, (byte) 0, (byte) 0, "0", (byte) 1, password);
        read(1003);
        send(1011, (byte) 0, login, character, (byte) 1, (byte) 0, (short) 176, (short) 220, (byte) 0);
        read(1011);
        return this;
    }

    void close() throws Exception {
        socket.close();
    }
}
