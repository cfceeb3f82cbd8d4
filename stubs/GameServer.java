/*
 * Stand-in for the game's servers (not the real server): one plain Java program that plays the
 * login server and the game servers on one port of this machine, keeping accounts, sessions and
 * pets in memory. Start: java stubs/GameServer.java PORT
 * Messages both ways: int length, then an opcode byte and its fields (see Connection.java).
 * Accounts on start: "tester" / "secret", and "guard" / "secret", which also needs an access code.
 * Codes for access, sign-up and recovery are printed to the log, as if sent by mail.
 */
import java.io.*;
import java.net.*;
import java.util.*;

public class GameServer {
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, Account> pending = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final Map<String, Pet[]> pets = new HashMap<>();
    static final Random random = new Random();
    static int nextPetId = 100;

    static class Pet {
        int id = nextPetId++, level = 1, stage, category, preferred;
        String name, title = "Newcomer";

        Pet(String name, int category) {
            this.name = name;
            this.category = category;
            this.preferred = category;
        }
    }

    static boolean nameTaken(String name) {
        for (Pet[] team : pets.values())
            for (Pet p : team)
                if (p != null && p.name.equalsIgnoreCase(name))
                    return true;
        return false;
    }
    static Account awaitingMail;
    static int port;

    static class Account {
        String name, password, mail, code;
        boolean guarded;

        Account(String name, String password, String mail) {
            this.name = name;
            this.password = password;
            this.mail = mail;
        }

        String newCode(String why) {
            code = "" + (1000 + random.nextInt(9000));
            log(why + " code for " + name + ": " + code);
            return code;
        }
    }

    static Account find(String nameOrMail) {
        for (Account a : accounts.values())
            if (a.name.equals(nameOrMail) || a.mail.equalsIgnoreCase(nameOrMail))
                return a;
        return null;
    }

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        accounts.put("tester", new Account("tester", "secret", "tester@localhost"));
        Account guard = new Account("guard", "secret", "guard@localhost");
        guard.guarded = true;
        accounts.put("guard", guard);
        Pet ember = new Pet("Ember", 0), misty = new Pet("Misty", 1);
        ember.level = 5;
        ember.stage = 1;
        ember.title = "Brave";
        misty.level = 12;
        misty.stage = 2;
        misty.title = "Wise";
        pets.put("tester", new Pet[] { ember, null, misty });
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log("listening on " + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println("[stand-in] " + line);
        System.out.flush();
    }

    static void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            Session session = new Session(out);
            while (true) {
                byte[] msg = new byte[in.readInt()];
                in.readFully(msg);
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(msg, 1, msg.length - 1));
                session.handle(msg[0], data);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** One client connection: a login or a game session. */
    static class Session {
        final DataOutputStream out;
        String user;
        boolean reregistered;
        int editedPet;

        Pet[] team() {
            synchronized (pets) {
                return pets.computeIfAbsent(user, k -> new Pet[3]);
            }
        }

        void sendPets() throws IOException {
            ByteArrayOutputStream b = start(113);
            DataOutputStream d = new DataOutputStream(b);
            synchronized (pets) {
                for (Pet p : team()) {
                    d.writeInt(p == null ? -1 : p.id);
                    if (p == null)
                        continue;
                    d.writeUTF(p.name);
                    d.writeInt(p.level);
                    d.writeByte(p.stage);
                    d.writeByte(p.category);
                    d.writeUTF(p.title);
                    d.writeByte(p.preferred);
                }
            }
            send(b);
        }

        void message(String text) throws IOException {
            ByteArrayOutputStream b = start(116);
            new DataOutputStream(b).writeUTF(text);
            send(b);
        }

        Session(DataOutputStream out) {
            this.out = out;
        }

        void send(ByteArrayOutputStream bytes) throws IOException {
            byte[] msg = bytes.toByteArray();
            synchronized (out) {
                out.writeInt(msg.length);
                out.write(msg);
                out.flush();
            }
        }

        static ByteArrayOutputStream start(int op) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(op);
            return bytes;
        }

        /** Shows a login screen state (6 done, 7 wrong login, 8 account created, 9 failed). */
        void result(int menuState, String prefix, String suffix) throws IOException {
            ByteArrayOutputStream b = start(101);
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(menuState);
            d.writeUTF(prefix);
            d.writeUTF(suffix);
            send(b);
        }

        void result(int menuState) throws IOException {
            result(menuState, "", "");
        }

        /** Opens a keypad form on the client. */
        void form(int kind) throws IOException {
            ByteArrayOutputStream b = start(103);
            b.write(kind);
            send(b);
        }

        void servers(String name) throws IOException {
            String key = Long.toHexString(random.nextLong());
            synchronized (sessions) {
                sessions.put(key, name);
            }
            ByteArrayOutputStream b = start(100);
            DataOutputStream d = new DataOutputStream(b);
            d.writeUTF(key);
            d.writeShort(6);
            server(d, "Dawn", "localhost", port, 1, 2);
            d.writeByte(0); // separator
            server(d, "Dusk", "localhost", port, 2, 1); // sends players on to Arena
            server(d, "Gone", "localhost", port, 3, 0);
            server(d, "Full", "localhost", port, 5, 1); // refuses every login
            server(d, "Lost", "localhost", 1, 4, 3); // nothing listens on port 1
            d.writeShort(1);
            server(d, "Arena", "localhost", port, 9, 2);
            send(b);
        }

        static void server(DataOutputStream d, String name, String host, int port, int group, int status)
                throws IOException {
            d.writeByte(1);
            d.writeUTF(name);
            d.writeUTF(host);
            d.writeInt(port);
            d.writeUTF(host);
            d.writeInt(port);
            d.writeInt(group);
            d.writeByte(status);
        }

        void handle(int op, DataInputStream in) throws IOException {
            switch (op) {
                case 1: // login(name, password)
                case 2: { // login with code(name, password, code)
                    String name = in.readUTF(), pass = in.readUTF(), code = op == 2 ? in.readUTF() : null;
                    synchronized (accounts) {
                        Account a = accounts.get(name);
                        boolean ok = a != null && a.password.equals(pass);
                        if (ok && a.guarded && (code == null || !code.equals(a.code))) {
                            log("login " + name + " needs a code");
                            a.newCode("access");
                            form(8);
                            return;
                        }
                        log("login " + name + (ok ? " ok" : " refused"));
                        if (ok)
                            servers(name);
                        else
                            result(7);
                    }
                    return;
                }
                case 3: { // find the account name by e-mail and password
                    String mail = in.readUTF(), pass = in.readUTF();
                    synchronized (accounts) {
                        Account a = find(mail);
                        log("find name for " + mail + (a != null && a.password.equals(pass) ? " ok" : " refused"));
                        if (a != null && a.password.equals(pass))
                            result(6, " Your name is ", a.name);
                        else
                            result(9);
                    }
                    return;
                }
                case 4: { // new password(name, recovery code, password)
                    String name = in.readUTF(), code = in.readUTF(), pass = in.readUTF();
                    synchronized (accounts) {
                        Account a = find(name);
                        boolean ok = a != null && code.equals(a.code) && pass.length() > 0;
                        log("new password for " + name + (ok ? " set" : " refused"));
                        if (ok) {
                            a.password = pass;
                            a.code = null;
                            result(6, " New password set.", "");
                        } else
                            result(9);
                    }
                    return;
                }
                case 5: // server status
                    log("status asked");
                    synchronized (sessions) {
                        result(6, " Servers open: 3.", " Sessions: " + sessions.size() + ".");
                    }
                    return;
                case 6: { // register(name, password, repeat, mail)
                    String name = in.readUTF(), pass = in.readUTF(), repeat = in.readUTF(), mail = in.readUTF();
                    synchronized (accounts) {
                        boolean ok = name.matches("[A-Za-z0-9]+") && pass.length() > 0 && pass.equals(repeat)
                                && !accounts.containsKey(name);
                        log("register " + name + (ok ? " pending" : " refused"));
                        if (!ok) {
                            result(9);
                            return;
                        }
                        Account a = new Account(name, pass, mail);
                        pending.put(name, a);
                        a.newCode("sign-up");
                        form(3);
                    }
                    return;
                }
                case 7: { // verify(name, code, password)
                    String name = in.readUTF(), code = in.readUTF(), pass = in.readUTF();
                    synchronized (accounts) {
                        Account a = pending.get(name);
                        boolean ok = a != null && code.equals(a.code) && pass.equals(a.password);
                        log("verify " + name + (ok ? " ok" : " refused"));
                        if (!ok) {
                            result(9);
                            return;
                        }
                        pending.remove(name);
                        accounts.put(name, a);
                        a.code = null;
                        if (a.mail.length() == 0) {
                            awaitingMail = a;
                            form(4);
                        } else
                            result(8);
                    }
                    return;
                }
                case 8: { // the missing field: e-mail
                    String mail = in.readUTF();
                    synchronized (accounts) {
                        boolean ok = awaitingMail != null && mail.indexOf('@') > 0;
                        log("e-mail " + mail + (ok ? " kept" : " refused"));
                        if (ok) {
                            awaitingMail.mail = mail;
                            awaitingMail = null;
                            result(8);
                        } else
                            result(9);
                    }
                    return;
                }
                case 9: { // recovery(name or e-mail)
                    String who = in.readUTF();
                    synchronized (accounts) {
                        Account a = find(who);
                        log("recovery for " + who + (a != null ? " sent" : " refused"));
                        if (a != null) {
                            a.newCode("recovery");
                            form(7);
                        } else
                            result(9);
                    }
                    return;
                }
                case 10: { // register again: a new sign-up code
                    String name = in.readUTF();
                    reregistered = true;
                    synchronized (accounts) {
                        Account a = pending.get(name);
                        log("register again " + name + (a != null ? " sent" : " refused"));
                        if (a != null) {
                            a.newCode("sign-up");
                            form(3);
                        } else
                            result(9);
                    }
                    return;
                }
                case 11: { // resume session(name, key)
                    String name = in.readUTF(), key = in.readUTF();
                    boolean ok;
                    synchronized (sessions) {
                        ok = name.equals(sessions.get(key));
                    }
                    log("resume " + name + (ok ? " ok" : reregistered ? " (after register again)" : " refused"));
                    if (ok)
                        servers(name);
                    else if (!reregistered)
                        result(7);
                    return;
                }
                case 12: // stats report
                    log("stats report from " + user + ": " + in.readUTF());
                    return;
                case 20: { // enter(name, session key, server group)
                    String name = in.readUTF(), key = in.readUTF(), group = in.readUTF();
                    if (group.equals("2")) {
                        log("enter " + name + " on Dusk: sent on to Arena");
                        ByteArrayOutputStream b = start(112);
                        new DataOutputStream(b).writeInt(9);
                        send(b);
                        return;
                    }
                    synchronized (sessions) {
                        user = name.equals(sessions.get(key)) && !group.equals("5") ? name : null;
                    }
                    log("enter " + name + " in group " + group + (user != null ? " ok" : " refused"));
                    send(start(user != null ? 110 : 111));
                    if (user != null) {
                        ByteArrayOutputStream b = start(102);
                        DataOutputStream d = new DataOutputStream(b);
                        d.writeInt(1);
                        d.writeInt(0x1FF);
                        send(b);
                    }
                    return;
                }
                case 21: // pet list(page)
                    log("pet list for " + user);
                    sendPets();
                    return;
                case 22: { // name check(name)
                    String name = in.readUTF();
                    boolean taken;
                    synchronized (pets) {
                        taken = nameTaken(name);
                    }
                    log("name check " + name + (taken ? " taken" : " free"));
                    if (taken) {
                        message("The name " + name + " is taken.");
                        return;
                    }
                    ByteArrayOutputStream b = start(114);
                    b.write(3);
                    b.write(new byte[] { 1, 3, 4 });
                    send(b);
                    return;
                }
                case 23: { // create pet(name, look, kind, category, slot)
                    String name = in.readUTF();
                    int look = in.readByte(), kind = in.readInt(), category = in.readInt(), slot = in.readInt();
                    synchronized (pets) {
                        Pet[] team = team();
                        boolean ok = slot >= 0 && slot < 3 && team[slot] == null && !nameTaken(name);
                        log("create pet " + name + " look " + look + " kind " + kind + " category " + category
                                + " in slot " + slot + (ok ? " ok" : " refused"));
                        if (!ok) {
                            send(start(117));
                            return;
                        }
                        team[slot] = new Pet(name, category);
                    }
                    sendPets();
                    return;
                }
                case 24: { // pet command(id): release the pet
                    int id = in.readInt();
                    synchronized (pets) {
                        Pet[] team = team();
                        for (int i = 0; i < 3; i++)
                            if (team[i] != null && team[i].id == id) {
                                log("release pet " + team[i].name);
                                team[i] = null;
                            }
                    }
                    sendPets();
                    return;
                }
                case 25: // edit(pet id, part)
                    editedPet = in.readInt();
                    log("edit pet " + editedPet);
                    return;
                case 26: // editor open
                    return;
                case 27: { // editor ready: into the game with the pet's parts
                    log("into the game with pet " + editedPet);
                    ByteArrayOutputStream b = start(118);
                    DataOutputStream d = new DataOutputStream(b);
                    d.writeByte(2);
                    d.writeInt(6);
                    d.writeInt(1312);
                    send(b);
                    return;
                }
                case 28: // logout(reason, quiet)
                    log("logout " + user);
                    return;
                default:
                    log("unknown message " + op);
            }
        }
    }
}
