/*
 * Turns server replies about pages and friends into contact-list menus, and builds the outgoing
 * packets for page and contact actions. handlePageData reads a category byte and a count byte from
 * the stream. A page list fills the base arrays, is copied into the exposed per-page arrays and
 * the contact list, and sets the screen state to 26. A friend list fills friendNames, and when
 * pendingRefresh is set it rebuilds the contact menu once. handleContactUpdate adds or removes
 * single friends in place, and handleMenuAction sends packets or opens screens for the option
 * chosen in the contact list.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PageListHandler {

    GameCanvas app = null;

    /**
     * Fixed buffers cap the page list at 50 entries and the friend list at 10. The counts say how
     * many leading slots are valid, and later slots may hold stale entries.
     */
    private short basePageCount = 0;
    short friendCount = 0;
    private String[] basePageNames = new String[50];
    String[] friendNames = new String[10];
    private byte[] basePageIcons = new byte[50];
    private byte[] basePageTypes = new byte[50];
    private byte[] basePageVerifyCategories = new byte[50];
    private byte[] basePageVerifyStatus = new byte[50];
    /**
     * Sized exactly to the last page count and refilled on each page list, so their indexes line
     * up with the names placed in the contact list.
     */
    byte[] pageTypes = null;
    byte[] pageVerifyCategories = null;
    byte[] pageVerifyStatus = null;
    /**
     * When set, the next friend list received rebuilds the contact menu from friends, and it is
     * cleared as that happens.
     */
    boolean pendingRefresh;

    public PageListHandler(GameCanvas game) {
        this.app = game;
    }


    /**
     * Rebuilds the contact list with menu 90, two options and one entry per friend. The icon list
     * is cleared and nothing is added back, so friend rows carry no icons.
     */
    private void refreshContactMenu() {
        this.app.contactList.menuId = 90;
        this.app.contactList.menuOptions = new String[]{"\u041f\u043e\u0434\u044a\u0451\u043c\u043d\u044b\u0435", "\u041e\u0442\u043c\u0435\u043d\u0430"};
        this.app.contactList.names.removeAllElements();
        this.app.contactList.icons.removeAllElements();
        for (byte index = 0; index < this.friendCount; index++) {
            this.app.contactList.names.addElement(friendNames[index]);
        }
        this.app.contactList.refresh();
        this.app.currentScreen.state = 26;
    }

    /**
     * Packet layout is a short 2004, a zero byte, the page as a byte and another zero byte.
     * writeByte keeps only the low 8 bits of page, and any failure while sending is swallowed.
     */
    static void sendPageAction(int page) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(2004);
            out.writeByte(0);
            out.writeByte(page);
            out.writeByte(0);
            NetworkConnection.send(bytes.toByteArray());
            out.close();
        }
        catch (Exception e) {
        }
    }


    /**
     * cmdType 1 shows the message and reads nothing from the stream. Otherwise
     * the stream starts with a category byte and a signed count byte. Category 0 is the page list
     * and 1 is the friend list. Any other category is read no further.
     */
    protected final void handlePageData(String message, int cmdType, DataInputStream data) {
        try {
            if (cmdType == 1) {
                this.app.currentScreen.showMessage(message, (byte) 0);
                return;
            }
            byte category = data.readByte();
            // The count is a signed byte, so its range is -128 to 127.
            short count = data.readByte();
            if (category == 0) {
                // Clamps to the buffer size, so a count of 60 reads only 50 records and the
                // remaining 10 stay unread in the stream.
                this.basePageCount = (byte) Math.min(count, 50);
                for (short i = 0; i < this.basePageCount; ++i) {
                    // Each record is a UTF name followed by four bytes: icon, type, verify
                    // category and verify status.
                    this.basePageNames[i] = data.readUTF();
                    this.basePageIcons[i] = data.readByte();
                    this.basePageTypes[i] = data.readByte();
                    this.basePageVerifyCategories[i] = data.readByte();
                    this.basePageVerifyStatus[i] = data.readByte();
                }
                // The contact list is cleared and then refilled in page order, so row j of the
                // list matches index j of the per-page arrays.
                this.app.contactList.menuId = 28;
                this.app.contactList.menuOptions = new String[]{"\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c", "\u041e\u0431\u0437\u043e\u0440", "\u041f\u0440\u0438\u0433\u043b\u0430\u0441\u0438\u0442\u044c", "\u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0435", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c"};
                this.app.contactList.names.removeAllElements();
                this.app.contactList.icons.removeAllElements();
                this.pageTypes = new byte[this.basePageCount];
                this.pageVerifyCategories = new byte[this.basePageCount];
                this.pageVerifyStatus = new byte[this.basePageCount];

                for (byte j = 0; j < this.basePageCount; ++j) {
                    this.app.contactList.names.addElement(this.basePageNames[j]);
                    // Icons are added to the list as Short objects, widened from the stored byte.
                    this.app.contactList.icons.addElement(new Short(this.basePageIcons[j]));
                    this.pageTypes[j] = this.basePageTypes[j];
                    this.pageVerifyCategories[j] = this.basePageVerifyCategories[j];
                    this.pageVerifyStatus[j] = this.basePageVerifyStatus[j];
                }
                this.app.contactList.refresh();

                this.app.currentScreen.state = 26;
            } else if (category == 1) {
                // Same clamping as the page list, with a cap of 10 here.
                this.friendCount = (byte) Math.min(count, 10);

                for (short i = 0; i < this.friendCount; ++i) {
                    this.friendNames[i] = data.readUTF();
                    // Each friend record carries two trailing bytes that are read only to keep the
                    // stream aligned and then discarded.
                    data.readByte();
                    data.readByte();
                }

                // Cleared before the rebuild, so one request gives one menu refresh and later
                // friend lists only update friendNames.
                if (this.pendingRefresh) {
                    this.pendingRefresh = false;
                    this.refreshContactMenu();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * For type 0 it reads sender, target, action and remove flag from the stream and updates
     * friendNames when action is 1. Every path that ends normally shows a notice with the sender.
     * For other types nothing is read and the sender argument is shown as given.
     */
    protected final void handleContactUpdate(String sender, int type, DataInputStream data) {
        try {
            if (type == 0) {
                // The sender argument is replaced by the one in the stream for type 0.
                sender = data.readUTF();
                String target = data.readUTF();
                byte action = data.readByte();
                byte remove = data.readByte();
                if (action == 1) {
                    if (remove != 0) {
                        short i = 0;

                        while (true) {
                            if (i >= this.friendCount) {
                                this.app.currentScreen.showNotice(sender);
                                return;
                            }

                            if (this.friendNames[i].equals(target)) {
                                // Swap-remove: the last valid name moves into the gap. For
                                // example, [A, B, C] with count 3, after removing A, becomes [C,
                                // B] with count 2. Only the first match is removed.
                                this.friendNames[i] = this.friendNames[this.friendCount - 1];
                                --this.friendCount;
                                this.app.currentScreen.showNotice(sender);
                                return;
                            }

                            ++i;
                        }
                    }

                    // Adding does not check for duplicates, and when 10 friends are already stored
                    // the add is dropped without notice.
                    if (this.friendCount < 10) {
                        this.friendNames[this.friendCount] = target;
                        ++this.friendCount;
                    }
                }
            }

            this.app.currentScreen.showNotice(sender);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts on the option picked in the contact list. Options 0 to 4 are, in order, chat, the auth
     * screen, friend request type 1, friend request type 0 and contact message type 0. A selected
     * status of 0 blocks options 1 to 3 with a message, and option 3 is also blocked while the
     * player is in a party.
     */
    protected final void handleMenuAction() {

        switch (this.app.contactList.selectedOption) {
            case 0:
                this.app.contactList.openChat(this.app.contactList.selectedName, (byte) 0);
                return;
            case 1:
                // The auth screen is created on first use and then reused, even if the status
                // check below returns early.
                if (this.app.contactList.authScreen == null) {
                    this.app.contactList.authScreen = new AuthScreen(this.app);
                }

                if (this.app.contactList.selectedStatus == 0) {
                    this.app.currentScreen.showMessage("\u0445\u04372", (byte) 0);
                    return;
                }

                this.app.contactList.authScreen.show(this.app.contactList.selectedName, (byte) 26);
                return;
            case 2:
                if (this.app.contactList.selectedStatus == 0) {
                    this.app.currentScreen.showMessage("\u0445\u04373", (byte) 0);
                    return;
                }

                FriendRequest.send(1, this.app.contactList.selectedName);
                this.app.currentScreen.state = 26;
                return;
            case 3:
                if (this.app.player.inParty) {
                    this.app.currentScreen.showMessage("\u043f\u0430\u0442\u0438", (byte) 0);
                    return;
                }

                if (this.app.contactList.selectedStatus == 0) {
                    this.app.currentScreen.showMessage("\u0445\u04371", (byte) 0);
                    return;
                }

                FriendRequest.send(0, this.app.contactList.selectedName);
                this.app.currentScreen.state = 26;
                return;
            case 4:
                sendContactMessage(this.app.contactList.selectedName, 0);
                this.app.contactList.show((byte) 22);
                this.app.currentScreen.state = 26;
                break;
            default:
        }
    }

    /**
     * Packet layout is a short 3003, the trimmed name as UTF, the type as a byte and a fixed byte
     * 1. A null name throws inside the try, so nothing is sent and no error reaches the caller.
     */
    static void sendContactMessage(String name, int type) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(3003);
            out.writeUTF(name.trim());
            out.writeByte(type);
            out.writeByte(1);
            NetworkConnection.send(bytes.toByteArray());
            out.close();
        } catch (Exception e) {
        }

    }
}
