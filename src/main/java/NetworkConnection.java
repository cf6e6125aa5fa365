/*
 * Keeps one socket to a server and frames traffic both ways. send writes an unsigned-short length
 * and then the bytes. The reader thread that connect starts reads the same framing, splits off a
 * short id and a status byte, and queues {id, status, body} on the canvas's eventQueue under its
 * lock. The static senders all go through send, which writes to the most recently connected
 * instance, so connect must have run first. Session key, login flag, notice, server flag and
 * player id are static, so they outlive reconnects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The connection to the login and game servers. Each packet goes out as an unsigned short length
 * and the bytes; each one that comes in (length, short id, byte status, body) is put into the
 * canvas's event queue by the reader thread.
 */
public final class NetworkConnection implements Runnable {

    // the packet ids that the screens do not fix; the stand-in server uses the same ones
    static final int PRESENT = 1000;
    static final int REGISTER = 1001;
    static final int PING = 1010;
    static final int QUICK_CREATE = 1016;
    static final int PLAYER_STATS = 1030;
    static final int FRIEND_REQUEST = 3001;
    static final int CHAT = 3101;
    static final int CHAT_MESSAGE = 3102;
    static final int SKILL_BOARD = 4205;
    static final int HOTKEYS = 4210;
    static final int SERVER_LIST = 9950;

    /**
     * Set by connect; the static send writes to this instance's output, so a reconnect moves all
     * outgoing packets to the new socket.
     */
    private static NetworkConnection current;
    /**
     * Once this is non-empty, each connect presents it to the server with a PRESENT packet.
     */
    static String sessionKey = "";
    static boolean loggedIn;
    static String notice = "";
    static byte serverFlag;
    static int playerId;

    private GameCanvas game;
    private String address;
    private String account = "";
    byte serverType;
    private SocketConnection socket;
    private DataInputStream in;
    private DataOutputStream out;

    public NetworkConnection(GameCanvas game, String address) {
        this.game = game;
        setAddress(address, false);
        connect();
    }

    // an address that the server sent is taken as it is; the one written in the code gives way
    // to the JAD's Server-Address
    final void setAddress(String address, boolean fromServer) {
        String configured = game.midlet.getAppProperty("Server-Address");
        // With fromServer false and a Server-Address property of " host:port ", the trimmed
        // property replaces the argument; with fromServer true the argument is kept even when the
        // property is set.
        this.address = !fromServer && configured != null ? configured.trim() : address;
    }

    final void setAccount(String login) {
        this.account = login;
    }

    // closes the previous socket, opens the address and presents the session key when there is one
    final void connect() {
        // Releases the previous socket before opening the new one; the old reader thread holds its
        // own stream reference and ends when a read on it throws.
        close();
        current = this;
        try {
            socket = (SocketConnection) Connector.open("socket://" + address);
            in = socket.openDataInputStream();
            out = socket.openDataOutputStream();
            new Thread(this).start();
            // PRESENT carries the key, the account name and playerId, in that order.
            if (sessionKey.length() > 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream packet = new DataOutputStream(bytes);
                packet.writeShort(PRESENT);
                packet.writeUTF(sessionKey);
                packet.writeUTF(account);
                packet.writeInt(playerId);
                send(bytes.toByteArray());
            }
        } catch (Exception e) {
            // If the open fails, out stays null from close, and later sends end inside send's
            // catch without writing.
            e.printStackTrace();
        }
    }

    final void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        // in is not cleared here; each reader thread keeps the stream it was started with.
        socket = null;
        out = null;
    }

    public void run() {
        // Copied to a local, so this thread keeps reading the stream it was started for even after
        // connect replaces in.
        DataInputStream input = in;
        try {
            while (true) {
                // Example: a length of 7 gives a 2-byte id, 1 status byte and a 4-byte body. Any
                // read error, including end of stream, leaves the loop and ends the thread
                // silently.
                byte[] data = new byte[input.readUnsignedShort()];
                input.readFully(data);
                DataInputStream packet = new DataInputStream(new ByteArrayInputStream(data));
                int id = packet.readShort();
                int status = packet.readByte();
                byte[] body = new byte[data.length - 3];
                System.arraycopy(data, 3, body, 0, body.length);
                // The queue is shared with other threads, so it is locked while the event is
                // added.
                synchronized (game.eventQueue) {
                    game.eventQueue.addElement(new Object[]{new Integer(id), new Integer(status), body});
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Static synchronized on the class, so frames sent from different threads, such as the ping
     * task's thread and the screens, are never interleaved on the wire.
     */
    static synchronized void send(byte[] data) {
        try {
            current.out.writeShort(data.length);
            current.out.write(data);
            current.out.flush();
        } catch (Exception e) {
        }
    }

    /**
     * The five strings follow the id as UTF strings, in this order.
     */
    static void register(String login, String password, String fixed, String channel, String phone) {
        sendStrings(REGISTER, new String[]{login, password, fixed, channel, phone});
    }

    static void quickCreate(String channel, byte gender, byte job) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream packet = new DataOutputStream(bytes);
            packet.writeShort(QUICK_CREATE);
            packet.writeUTF(channel);
            packet.writeByte(gender);
            packet.writeByte(job);
            send(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    static void requestServerList() {
        sendStrings(SERVER_LIST, new String[]{GameCanvas.channelId});
    }

    static void setPlayerId(int id) {
        playerId = id;
    }

    /**
     * Example: sendStrings(SERVER_LIST, {channel}) writes the id as a short and then one writeUTF
     * (a 2-byte length plus modified UTF-8). An empty array sends the bare id, as the PLAYER_STATS
     * and SKILL_BOARD requests do.
     */
    static void sendStrings(int packetId, String[] values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream packet = new DataOutputStream(bytes);
            packet.writeShort(packetId);
            for (int i = 0; i < values.length; i++) {
                packet.writeUTF(values[i]);
            }
            send(bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
