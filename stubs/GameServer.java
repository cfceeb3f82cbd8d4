/*
 * Stand-in for the game's servers (not the real server): one plain Java program that plays the
 * login server and the game servers on one port of this machine, keeping accounts, sessions and
 * pets in memory. Start: java stubs/GameServer.java PORT
 * Messages both ways: int length, then an opcode byte and its fields (see Connection.java).
 * Account on start: name "tester", password "secret".
 */
import java.io.*;
import java.net.*;
import java.util.*;

public class GameServer {
    static final Map<String, String> accounts = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static int port;

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        accounts.put("tester", "secret");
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

        void result(int menuState) throws IOException {
            ByteArrayOutputStream b = start(101);
            b.write(menuState);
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
                case 1: { // login(name, password)
                    String name = in.readUTF(), pass = in.readUTF();
                    boolean ok;
                    synchronized (accounts) {
                        ok = pass.equals(accounts.get(name));
                    }
                    log("login " + name + (ok ? " ok" : " refused"));
                    if (!ok) {
                        result(7);
                        return;
                    }
                    String key = Long.toHexString(new Random().nextLong());
                    synchronized (sessions) {
                        sessions.put(key, name);
                    }
                    ByteArrayOutputStream b = start(100);
                    DataOutputStream d = new DataOutputStream(b);
                    d.writeUTF(key);
                    d.writeShort(5);
                    server(d, "Dawn", "localhost", port, 1, 2);
                    d.writeByte(0); // separator
                    server(d, "Dusk", "localhost", port, 2, 1);
                    server(d, "Gone", "localhost", port, 3, 0);
                    server(d, "Lost", "localhost", 1, 4, 3); // nothing listens on port 1
                    d.writeShort(1);
                    server(d, "Arena", "localhost", port, 9, 2);
                    send(b);
                    return;
                }
                case 12: // stats report
                    log("stats report from " + user + ": " + in.readUTF());
                    return;
                case 20: { // enter(name, session key)
                    String name = in.readUTF(), key = in.readUTF();
                    synchronized (sessions) {
                        user = name.equals(sessions.get(key)) ? name : null;
                    }
                    log("enter " + name + (user != null ? " ok" : " refused"));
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
                default:
                    log("unknown message " + op);
            }
        }
    }
}
