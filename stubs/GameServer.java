/*
 * Stand-in for the game's login and game servers (not the real server): a plain in-memory server
 * on loopback that lets the MIDlet run. Run: java stubs/GameServer.java PORT [VERSION]
 * It keeps accounts, characters, friends, teams and skills in memory, lists itself in the server
 * list (login and game server are the same port) and decides each answer from what it is sent.
 *
 * Frames: client to server, unsigned short length and the packet (short id first); server to
 * client, unsigned short length, short id, byte status (1: byte error code, UTF text), body.
 * Ids the client's screens fix: 1002/1018/1027 registration, 1003 login and account modes 0-4,
 * 1004, 1008, 1011 enter game, 1012 create, 1013 delete, 1020 characters, 1024 cancel delete,
 * 1017 quick create answer, 2004 pages, 3003 contacts, 3701 nick prompt, 4207 skill save,
 * 6705 time, 6708 nick change, 9550 settings, 9950 server list, 9970 notice.
 * Ids chosen for this pair (NetworkConnection holds the same): 1000 present session key,
 * 1001 register, 1010 ping, 1016 quick create, 1030 player stats (the game screen asks for them
 * once 1011 has been read, then a 3701 prompt follows for a character that still has the name
 * quick registration gave it), 3001 friend request,
 * 3101 chat (answer to the sender), 3102 chat message, 4205 skill board, 4210 hotkeys.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    // per class: the skills of its board, row by row (0 empty); the client's data/skills.txt
    // holds the same ids with their rules
    static final int[][][] BOARDS = {{{1, 2, 3}, {5, 4, 0}}, {{6, 7, 8}, {10, 9, 0}}, {{11, 12, 13}, {15, 14, 0}}};
    static final String[] SKILL_NAMES = {"", "Удар", "Рывок", "Ярость", "Стойкость (пассив)", "Атака", "Искра",
            "Молния", "Буря", "Мудрость (пассив)", "Посох", "Выстрел", "Залп", "Ливень стрел", "Меткость (пассив)", "Лук"};
    static final int[] MAX_LEVEL = {0, 5, 5, 3, 5, 1, 5, 5, 3, 5, 1, 5, 5, 3, 5, 1};
    static final String[] SERVERS = {"Феникс", "Дракон", "Грифон", "Сервер 4", "Сервер 5", "Сервер 6", "Сервер 7", "Сервер 8"};
    // indices into the client's status names: 3 free, 5 maintenance, 4 full
    static final int[] SERVER_STATUS = {3, 5, 4, 3, 3, 3, 3, 3};

    static class Account {
        String login;
        String password;
        String code = "";
        boolean quick;
        Hero[] heroes = new Hero[2];
    }

    static class Hero {
        Account account;
        String name;
        int id;
        byte job;
        byte gender;
        int level = 1;
        int deleteDays = -1;
        boolean quickName;
        int skillPoints = 5;
        int[] skillLevels = new int[SKILL_NAMES.length];
        byte[] hotkeys = {-1, -1, -1, -1, -1, -1, -1, -1};
        int teamId = -1;
        List<String> friends = new ArrayList<String>();
    }

    final int port;
    final String version;
    final ServerSocket server;
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<String, Account> sessions = new HashMap<String, Account>();
    final List<Client> clients = new ArrayList<Client>();
    int nextId = 1;

    public GameServer(int port, String version) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.port = server.getLocalPort();
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        GameServer game = new GameServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "23");
        System.out.println("GameServer on 127.0.0.1:" + game.port);
        game.serve();
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    void serve() {
        try {
            while (true) {
                Client client = new Client(server.accept());
                synchronized (this) {
                    clients.add(client);
                }
                new Thread(client).start();
            }
        } catch (IOException e) {
        }
    }

    public void stop() throws IOException {
        server.close();
        synchronized (this) {
            for (Client client : clients) {
                client.close();
            }
        }
    }

    String address() {
        return "127.0.0.1:" + port;
    }

    // one packet body under construction
    static class Packet {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final int id;

        Packet(int id, int status) throws IOException {
            this.id = id;
            out.writeShort(id);
            out.writeByte(status);
        }

        Packet utf(String s) throws IOException {
            out.writeUTF(s);
            return this;
        }

        Packet b(int v) throws IOException {
            out.writeByte(v);
            return this;
        }

        Packet s(int v) throws IOException {
            out.writeShort(v);
            return this;
        }

        Packet i(int v) throws IOException {
            out.writeInt(v);
            return this;
        }
    }

    static Packet error(int id, int code, String text) throws IOException {
        return new Packet(id, 1).b(code).utf(text);
    }

    class Client implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        Account account;
        Hero hero;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(Packet packet) {
            try {
                byte[] data = packet.bytes.toByteArray();
                out.writeShort(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try {
                Calendar now = Calendar.getInstance();
                send(new Packet(9550, 0).utf("http://" + address() + "/update"));
                send(new Packet(6705, 0).i((int) (System.currentTimeMillis() / 1000))
                        .i(now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH)));
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    DataInputStream packet = new DataInputStream(new java.io.ByteArrayInputStream(data));
                    int id = packet.readShort();
                    synchronized (GameServer.this) {
                        handle(id, packet);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
                synchronized (GameServer.this) {
                    clients.remove(this);
                }
            }
        }

        void handle(int id, DataInputStream in) throws IOException {
            switch (id) {
                case 1000: {
                    account = sessions.get(in.readUTF());
                    in.readUTF();
                    int playerId = in.readInt();
                    for (Hero h : account == null ? new Hero[0] : account.heroes) {
                        if (h != null && h.id == playerId) {
                            hero = h;
                        }
                    }
                    break;
                }
                case 1001:
                case 1018: {
                    String login = in.readUTF();
                    String password = in.readUTF();
                    String nick = id == 1018 ? in.readUTF() : null;
                    int answer = id == 1001 ? 1002 : 1027;
                    if (accounts.containsKey(login)) {
                        String free = login;
                        for (int n = 1; accounts.containsKey(free); n++) {
                            free = login + n;
                        }
                        send(error(answer, 1, "Логин занят&" + free));
                    } else if (nick != null && findHero(nick) != null) {
                        send(error(answer, 2, "Ник занят"));
                    } else {
                        Account a = newAccount(login, password);
                        if (nick != null) {
                            newHero(a, 0, nick, (byte) 0, (byte) 0);
                        }
                        send(new Packet(answer, 0).utf("Регистрация прошла успешно. Логин: " + login));
                    }
                    break;
                }
                case 1003:
                    login(in);
                    break;
                case 9950: {
                    Packet p = new Packet(9950, 0).utf(version);
                    if (Integer.parseInt(version) > 23) {
                        send(p.utf("Вышла новая версия " + version + ". Обновите игру."));
                        break;
                    }
                    p.utf("").b(SERVERS.length);
                    for (int i = 0; i < SERVERS.length; i++) {
                        p.utf(SERVERS[i]).utf(address()).b(SERVER_STATUS[i]).b(0);
                    }
                    for (int i = 0; i < SERVERS.length; i++) {
                        p.b(0);
                    }
                    send(p);
                    break;
                }
                case 1020:
                    sendCharacters();
                    break;
                case 1012: {
                    String name = in.readUTF();
                    byte job = in.readByte();
                    byte gender = in.readByte();
                    int slot = account == null ? -1 : (account.heroes[0] == null ? 0 : (account.heroes[1] == null ? 1 : -1));
                    if (findHero(name) != null) {
                        send(error(1012, 1, "Имя занято"));
                    } else if (slot == -1) {
                        send(error(1012, 2, "Нет свободного места"));
                    } else {
                        newHero(account, slot, name, job, gender);
                        send(new Packet(1012, 0));
                    }
                    break;
                }
                case 1013:
                case 1024: {
                    if (id == 1013) {
                        in.readUTF();
                    }
                    Hero h = findHero(in.readUTF());
                    if (h == null || h.account != account) {
                        send(error(id, 1, "Нет такого персонажа"));
                    } else {
                        h.deleteDays = id == 1013 ? 3 : -1;
                        send(new Packet(id, 0).utf(id == 1013 ? "Персонаж будет удален через 3 дня" : "Удаление отменено"));
                    }
                    break;
                }
                case 1011:
                    enterGame(in);
                    break;
                case 1010: {
                    byte mode = in.readByte();
                    Hero h = findHero(in.readUTF());
                    for (Client c : new ArrayList<Client>(clients)) {
                        if (mode == 1 && c != this && h != null && c.hero == h) {
                            c.hero = null;
                            c.close();
                        }
                    }
                    send(error(1011, -124, ""));
                    break;
                }
                case 1016:
                    quickCreate(in);
                    break;
                case 1030: {
                    Packet p = new Packet(1030, 0).b(20);
                    for (int i = 0; i < 20; i++) {
                        p.i(i == 14 ? hero.level : 10 + i);
                    }
                    send(p);
                    if (hero.quickName) {
                        send(new Packet(3701, 0).b(0));
                    }
                    break;
                }
                case 3701: {
                    in.readInt();
                    String nick = in.readUTF();
                    if (findHero(nick) != null) {
                        send(error(3701, 1, "Ник занят"));
                    } else {
                        hero.name = nick;
                        hero.quickName = false;
                        send(new Packet(3701, 0).b(1).utf(nick));
                    }
                    break;
                }
                case 6708: {
                    int slot = in.readShort();
                    in.readUTF();
                    String nick = in.readUTF();
                    Hero h = account.heroes[slot];
                    if (h == null || findHero(nick) != null) {
                        send(error(6708, 1, "Ник занят"));
                    } else {
                        h.name = nick;
                        h.quickName = false;
                        send(new Packet(6708, 0).utf(nick).utf("Ник изменен на " + nick));
                    }
                    break;
                }
                case 4205:
                    send(board(4205));
                    break;
                case 4207:
                    saveSkills(in);
                    break;
                case 4210:
                    in.readFully(hero.hotkeys);
                    break;
                case 2004:
                    pages(in);
                    break;
                case 3003: {
                    String name = in.readUTF();
                    hero.friends.remove(name);
                    send(new Packet(3003, 0).utf(name + " удален из друзей").utf(name).b(1).b(1));
                    break;
                }
                case 3001:
                    friendRequest(in.readByte(), in.readUTF());
                    break;
                case 3101: {
                    in.readByte();
                    Client target = online(in.readUTF());
                    String text = in.readUTF();
                    if (target == null) {
                        send(error(3101, 1, "Игрок не в сети"));
                    } else {
                        target.send(new Packet(3102, 0).utf(hero.name).utf(text));
                        send(new Packet(3101, 0).utf("Доставлено"));
                    }
                    break;
                }
            }
        }

        void login(DataInputStream in) throws IOException {
            String login = in.readUTF().trim();
            byte mode = in.readByte();
            in.readByte();
            in.readUTF();
            in.readByte();
            Account a = accounts.get(login);
            String first = in.readUTF();
            String second = mode == 0 ? "" : in.readUTF();
            if (a == null || (mode == 0 || mode == 3 || mode == 4) && !a.password.equals(first)) {
                send(error(1003, 2, "Неверный логин или пароль"));
                return;
            }
            switch (mode) {
                case 0:
                    if (a.quick) {
                        send(error(1003, 100, "Аккаунт создан быстрой регистрацией. Смените логин."));
                        return;
                    }
                    for (Client c : clients) {
                        if (c != this && c.account == a) {
                            c.send(new Packet(9970, 0).utf("В ваш аккаунт вошли с другого устройства"));
                        }
                    }
                    account = a;
                    String key = Long.toHexString(Double.doubleToLongBits(Math.random()));
                    sessions.put(key, a);
                    send(new Packet(1003, 0).utf(key));
                    break;
                case 1:
                case 2:
                    if (a.code.length() == 0) {
                        send(error(1003, mode - 1, "http://" + address() + "/code"));
                    } else if (mode == 1 ? !a.password.equals(first) : !a.code.equals(first)) {
                        send(error(1003, 2, mode == 1 ? "Неверный пароль" : "Неверный код"));
                    } else {
                        a.password = second;
                        send(mode == 1 ? new Packet(1008, 0).utf("Пароль изменен") : new Packet(1004, 0).utf(second));
                    }
                    break;
                case 3:
                    a.code = second;
                    send(new Packet(1003, 0).utf("Секретный код сохранен"));
                    break;
                case 4:
                    if (accounts.containsKey(second) || second.length() < 4) {
                        send(error(1003, 2, "Логин занят"));
                    } else {
                        accounts.remove(a.login);
                        a.login = second;
                        a.quick = false;
                        accounts.put(second, a);
                        send(error(1003, 102, "Логин изменен на " + second));
                    }
                    break;
            }
        }

        void sendCharacters() throws IOException {
            if (account == null) {
                send(error(1020, 1, "Войдите снова"));
                return;
            }
            Packet p = new Packet(1020, 0);
            int count = (account.heroes[0] != null ? 1 : 0) + (account.heroes[1] != null ? 1 : 0);
            p.b(count);
            for (Hero h : account.heroes) {
                if (h != null) {
                    p.utf(h.name).b(h.level).b(h.gender).b(0).b(h.job).b(0);
                    for (int i = 0; i < 8; i++) {
                        p.b(i == 0 ? h.job : 0);
                    }
                    for (int i = 0; i < 8; i++) {
                        p.b(0);
                    }
                    p.b(h.deleteDays);
                }
            }
            send(p.utf("Добро пожаловать"));
        }

        void enterGame(DataInputStream in) throws IOException {
            in.readByte();
            String login = in.readUTF();
            Hero h = findHero(in.readUTF());
            if (h == null || !h.account.login.equals(login)) {
                send(error(1011, 1, "Нет такого персонажа"));
                return;
            }
            for (Client c : clients) {
                if (c != this && c.hero == h) {
                    send(error(1011, -125, "Проверка IP"));
                    return;
                }
            }
            account = h.account;
            hero = h;
            String key = Long.toHexString(Double.doubleToLongBits(Math.random()));
            sessions.put(key, account);
            Packet p = new Packet(1011, 0).utf(h.name).i(h.id);
            p.out.writeLong(0);
            p.b(0).utf("").b(h.gender).b(h.job).b(0);
            p.out.write(new byte[50]);
            p.s(0).i(0);
            for (int i = 0; i < 8; i++) {
                p.i(0).b(0).b(0).b(0).b(0).b(0);
            }
            p.out.write(h.hotkeys);
            p.out.write(new byte[8]);
            int learned = 0;
            for (int level : h.skillLevels) {
                learned += level > 0 ? 1 : 0;
            }
            p.b(learned);
            for (int i = 0; i < h.skillLevels.length; i++) {
                if (h.skillLevels[i] > 0) {
                    p.b(i).b(h.skillLevels[i]);
                }
            }
            for (int i = 0; i < 8; i++) {
                p.i(-1).b(2);
            }
            p.i(1000).s(100).s(100).i(-1).b(0).i(h.teamId);
            if (h.teamId >= 0) {
                p.utf("Команда " + h.teamId).b(0).i(0).i(0);
            }
            p.s(0).i(0).b(0).s(0).b(0).b(0).b(0).i(0).i(0).i(0).i(0).utf(key).b(0).s(0).s(h.skillPoints).b(1);
            p.s(h.skillLevels.length);
            for (int level : h.skillLevels) {
                p.s(level);
            }
            send(p);
        }

        void quickCreate(DataInputStream in) throws IOException {
            in.readUTF();
            byte gender = in.readByte();
            byte job = in.readByte();
            int n = nextId;
            String login = "quick" + n;
            while (accounts.containsKey(login)) {
                login = "quick" + (++n);
            }
            String password = String.valueOf(100000 + (int) (Math.random() * 900000));
            Account a = newAccount(login, password);
            a.quick = true;
            Hero h = newHero(a, 0, "Герой" + nextId, job, gender);
            h.quickName = true;
            String key = Long.toHexString(Double.doubleToLongBits(Math.random()));
            sessions.put(key, a);
            send(new Packet(1017, 0).utf(h.name).utf(key).utf(address())
                    .utf("Логин: " + login + " Пароль: " + password).utf(SERVERS[0]).utf(login).utf(password).b(0).b(0));
        }

        Packet board(int id) throws IOException {
            int[][] layout = BOARDS[hero.job];
            Packet p = new Packet(id, 0).b(hero.skillPoints).b(layout.length).b(layout[0].length);
            for (int[] row : layout) {
                for (int skill : row) {
                    p.b(skill == 0 ? 0 : 1);
                    if (skill != 0) {
                        p.b(skill).utf(SKILL_NAMES[skill]).utf("Навык " + SKILL_NAMES[skill]).b(hero.skillLevels[skill]);
                    }
                }
            }
            return p;
        }

        void saveSkills(DataInputStream in) throws IOException {
            int count = in.readByte();
            int[] levels = hero.skillLevels.clone();
            int spent = 0;
            for (int i = 0; i < count; i++) {
                int skill = in.readByte();
                int added = in.readByte();
                levels[skill] += added;
                spent += added;
                if (levels[skill] > MAX_LEVEL[skill]) {
                    send(error(4207, 1, "Уровень максимальный"));
                    return;
                }
            }
            if (spent > hero.skillPoints) {
                send(error(4207, 2, "Недостаточно очков"));
                return;
            }
            hero.skillLevels = levels;
            hero.skillPoints -= spent;
            send(board(4207));
        }

        void pages(DataInputStream in) throws IOException {
            in.readByte();
            int page = in.readByte();
            Packet p = new Packet(2004, 0).b(page);
            if (page == 0) {
                List<Hero> all = new ArrayList<Hero>();
                for (Account a : accounts.values()) {
                    for (Hero h : a.heroes) {
                        if (h != null && h != hero && all.size() < 50) {
                            all.add(h);
                        }
                    }
                }
                p.b(all.size());
                for (Hero h : all) {
                    int status = online(h.name) != null ? 1 : 0;
                    p.utf(h.name).b(status).b(h.job).b(h.level).b(status);
                }
            } else {
                p.b(hero.friends.size());
                for (String friend : hero.friends) {
                    p.utf(friend).b(0).b(0);
                }
            }
            send(p);
        }

        void friendRequest(int type, String name) throws IOException {
            Client target = online(name);
            if (target == null) {
                send(error(3003, 1, "Игрок не в сети"));
            } else if (type == 0) {
                if (hero.friends.size() >= 10 || hero.friends.contains(name)) {
                    send(error(3003, 2, "Нельзя добавить"));
                } else {
                    hero.friends.add(name);
                    send(new Packet(3003, 0).utf(name + " добавлен в друзья").utf(name).b(1).b(0));
                }
            } else {
                if (hero.teamId < 0) {
                    hero.teamId = nextId++;
                }
                target.hero.teamId = hero.teamId;
                send(new Packet(3003, 0).utf(name + " в вашей команде").utf(name).b(0).b(0));
                target.send(new Packet(3003, 0).utf(hero.name + " пригласил вас в команду").utf(hero.name).b(0).b(0));
            }
        }
    }

    Account newAccount(String login, String password) {
        Account a = new Account();
        a.login = login;
        a.password = password;
        accounts.put(login, a);
        return a;
    }

    Hero newHero(Account a, int slot, String name, byte job, byte gender) {
        Hero h = new Hero();
        h.account = a;
        h.name = name;
        h.id = nextId++;
        h.job = job;
        h.gender = gender;
        a.heroes[slot] = h;
        return h;
    }

    Hero findHero(String name) {
        for (Account a : accounts.values()) {
            for (Hero h : a.heroes) {
                if (h != null && h.name.equals(name)) {
                    return h;
                }
            }
        }
        return null;
    }

    // the connection that has the character of that name in the game
    Client online(String name) {
        for (Client c : clients) {
            if (c.hero != null && c.hero.name.equals(name)) {
                return c;
            }
        }
        return null;
    }
}
