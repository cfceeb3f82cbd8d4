/*
 * Stand-in for the game's servers (not the real server): one plain Java program that plays the
 * login server and the game servers on one port of this machine, keeping accounts, sessions and
 * pets in memory. Start: java stubs/GameServer.java PORT
 * Messages both ways: int length, then an opcode byte and its fields (see Connection.java).
 * Accounts on start: "tester" / "secret", and "guard" / "secret", which also needs an access code.
 * Each player has ten friends; each time the friends list opens, a player asks to be added (the one
 * asking longest, or a new one when none is waiting).
 * Codes for access, sign-up and recovery are printed to the log, as if sent by mail.
 * On entering the game, players and the server say a few message lines and notices; what the
 * player says comes back as a line, an item linked in it with the item's fields.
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
    /** An item as the client shows it; menu, when set, is the action list sent for it. */
    static class Item implements Cloneable {
        int id, count = 1, maxStack = 1, kind, type, flags, level, profession = 3, quality, enhance, equipSlot,
                durability, maxDurability, bound, price, sellPrice;
        String name, description = "";
        byte[] marks = new byte[0];
        int[] params = new int[0];
        int[] menu;

        Item(int id, String name, int kind, int count) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.count = count;
            maxStack = count > 1 ? 20 : 1;
        }

        Item with(java.util.function.Consumer<Item> change) {
            change.accept(this);
            return this;
        }

        Item copy() {
            try {
                return (Item) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A shop category: its name, the value the client asks for it by, its price mode and goods. */
    record Category(String name, int value, int mode, Item... goods) {
    }

    static final Category[] shop = {
        new Category("Arms", 11, 0, new Item(7001, "Short Bow", 1, 1).with(i -> {
            i.equipSlot = 6;
            i.level = 3;
            i.price = 120;
        }), new Item(7002, "Arrows", 0, 50).with(i -> {
            i.price = 20;
            i.maxStack = 50;
        })),
        new Category("Goods", 12, 2, new Item(7003, "Bread", 4, 20).with(i -> i.price = 5),
                new Item(7004, "Lamp", 0, 1).with(i -> i.price = 20)),
        new Category("Tokens", 13, 5, new Item(7005, "Token Box", 0, 5).with(i -> i.price = 5)),
        new Category("Marks", 14, 6, new Item(7006, "Mark Chest", 0, 5).with(i -> i.price = 4)) };


    /** A battle card: its icon frame, its level (its place in a deck) and the cooldown of a use in ms. */
    record Card(int id, int icon, String name, int level, boolean locked, boolean owned, int cooldown,
            String description) {
    }

    static final Card[] cards = {
            new Card(101, 0, "Flame Bite", 1, false, true, 4000, "Bites with fire for 20 damage."),
            new Card(102, 1, "Water Veil", 2, false, true, 6000, "A veil of water that stops the next hit."),
            new Card(103, 2, "Stone Skin", 3, false, true, 8000, "Hard skin: less damage for three turns."),
            new Card(104, 3, "Gale Step", 4, false, true, 5000, "A quick step: your pet moves first."),
            new Card(105, 4, "Thorn Lash", 5, true, true, 5000, "Lashes with thorns. It unlocks at level 20."),
            new Card(106, 5, "Star Fall", 6, false, false, 9000, "Stars fall on every foe."),
            new Card(3001, 6, "Training Card", 7, false, true, 2000, "A card for practice. It cannot go in a deck.") };

    static Card card(int id) {
        for (Card c : cards)
            if (c.id == id)
                return c;
        return null;
    }

    /** A player in the game: level, money, the items of the bag, the equipment and the storage, the cards. */
    static class Hero {
        int level = 10, gold = 500, points = 50, actorId = 7, bank = 100, tokens = 3, marks = 1, category,
                forgeCategory = 9;
        Item[] bag = new Item[64], equipment = new Item[26], equipped = new Item[9], storage = new Item[24],
                petSlots = new Item[5];
        Item marked;
        /** Items left on the shop's counter, and those withdrawn into the vault. */
        List<Item> counter = new ArrayList<>(), vault = new ArrayList<>();
        /** The messages' settings as the client sent them: 1 to 4 stop the lines of channels 1 to 4. */
        int[] settings = new int[8];
        /** The quick bar's 16 slots and the deck as the client saved them; null until then. */
        int[] loadout, deck;
        final Set<Integer> equippedCards = new HashSet<>();
        boolean resting;

        Hero() {
            bag[0] = new Item(2001, "Iron Sword", 1, 1).with(i -> {
                i.equipSlot = 6;
                i.level = 5;
                i.params = new int[] { 12, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0 };
                i.description = "A plain sword of grey iron.";
            });
            bag[1] = new Item(2002, "Leather Cap", 1, 1).with(i -> {
                i.equipSlot = 0;
                i.params = new int[] { 0, 3, 0, 1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                i.durability = i.maxDurability = 40;
                i.description = "Soft leather that keeps the rain off.";
            });
            bag[2] = new Item(2003, "Knight Helm", 1, 1).with(i -> {
                i.equipSlot = 0;
                i.level = 40;
                i.quality = 3;
                i.params = new int[] { 0, 20, 0, 8, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                i.description = "Only a seasoned knight can bear its weight.";
            });
            bag[3] = new Item(3001, "Red Potion", 4, 5).with(i -> i.description = "Heals 50 health.");
            bag[4] = new Item(3002, "Empty Flask", 4, 1).with(i -> {
                i.flags = 1;
                i.description = "Nothing left to drink.";
            });
            bag[5] = new Item(30108, "Fusion Stone", 0, 2).with(i -> i.description = "Fuses two materials.");
            bag[6] = new Item(4001, "Bound Ore", 0, 3).with(i -> {
                i.type = 1;
                i.bound = 1;
                i.description = "Ore that answers to its owner.";
            });
            bag[7] = new Item(4002, "Sealed Ore", 0, 1).with(i -> {
                i.type = 1;
                i.flags = 0x2000000;
                i.description = "Locked in a seal of wax.";
            });
            bag[8] = new Item(5001, "Old Map", 3, 1).with(i -> i.description = "A map of the old roads, "
                    + "drawn by a hand that shook. The roads run north past the mill, over the river at the "
                    + "stone bridge, through the wood where the owls call at noon, up the hill of the three "
                    + "oaks and down to the shore. At the shore a cross marks a rock, and under the rock, the "
                    + "map says, lies what the old king hid from his sons. Nobody has found it yet, and many "
                    + "have looked.");
            bag[9] = new Item(5002, "Lucky Charm", 0, 1).with(i -> {
                i.flags = 16;
                i.equipSlot = 9;
                i.description = "Worn at the belt.";
            });
            bag[10] = new Item(5003, "Soul Gem", 0, 1).with(i -> {
                i.menu = new int[] { 213, 210, 57, 39 };
                i.description = "Binds an item to its owner.";
            });
            for (int n = 11; n < 40; n++) {
                bag[n] = new Item(6000 + n, "Herb " + (n - 10), 0, 1 + n % 4).with(i -> {
                    i.description = "A common herb.";
                    i.flags = 0x100;
                    i.sellPrice = 3;
                });
            }
            bag[41] = new Item(4005, "Star Shard", 0, 1).with(i -> {
                i.flags = 0x100;
                i.marks = new byte[] { 1 };
                i.description = "It glows in the forge.";
            });
            bag[42] = new Item(8001, "Spirit Collar", 1, 1).with(i -> {
                i.type = 2;
                i.description = "Worn by pets.";
            });
            bag[43] = new Item(8002, "Spirit Bell", 0, 1).with(i -> {
                i.type = 2;
                i.flags = 16;
                i.equipSlot = 2;
                i.description = "Rings when the pet runs.";
            });
            storage[0] = new Item(2009, "Old Shield", 1, 1).with(i -> i.description = "Dented but sound.");
            counter.add(new Item(7007, "Lost Glove", 0, 1).with(i -> i.description = "Left on the counter."));
            counter.add(new Item(7008, "Lost Coin", 0, 1).with(i -> i.description = "Left on the counter."));
            bag[40] = new Item(2008, "Rusty Dagger", 1, 1).with(i -> {
                i.equipSlot = 6;
                i.description = "Good for little but a card.";
            });
            bag[44] = new Item(5005, "Sealed Letter", 0, 1).with(i -> {
                i.flags = 128;
                i.description = "For the mayor's eyes only.";
            });
            bag[45] = new Item(5004, "Card Album", 0, 1).with(i -> {
                i.menu = new int[] { 267, 268, 273, 274, 39 };
                i.description = "Holds your battle cards.";
            });
            bag[46] = new Item(1001, "Small Potion", 4, 9).with(i -> i.description = "Heals 20 health.");
            bag[47] = new Item(1006, "Blue Potion", 4, 3).with(i -> i.description = "Restores 20 mana.");
            bag[48] = new Item(30048, "Return Scroll", 4, 2).with(i -> i.description = "Takes you home.");
            equipment[4] = new Item(2004, "Old Boots", 1, 1).with(i -> {
                i.equipSlot = 4;
                i.durability = 5;
                i.maxDurability = 100;
                i.params = new int[] { 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0 };
                i.description = "Worn through at the heel.";
            });
            equipment[12] = new Item(2005, "Festival Hat", 1, 1).with(i -> {
                i.equipSlot = 0;
                i.description = "Bright and silly.";
            });
            equipped[0] = new Item(2006, "Bronze Ring", 1, 1).with(i -> i.description = "A ring of the order.");
            equipped[4] = new Item(2007, "Jade Charm", 1, 1).with(i -> i.description = "Green and cool.");
        }
    }

    static final Map<String, Hero> heroes = new HashMap<>();

    /** A player on a friends list, by user id: a friend, or one who asks to be added. */
    static class Friend {
        final int id;
        final String name, pet, says;
        final boolean online;

        Friend(int id, String name, boolean online, String pet, String says) {
            this.id = id;
            this.name = name;
            this.online = online;
            this.pet = pet;
            this.says = says;
        }
    }

    static final String[] ASKERS = { "Nova", "Orin", "Pia", "Quin", "Rex", "Sia" };
    static int askers;

    /** A player's friends, and the players waiting for the player to accept them, longest first. */
    static class Friends {
        final List<Friend> friends = new ArrayList<>(), asking = new ArrayList<>();

        Friends() {
            String[][] all = { { "Ann", "Comet" }, { "Bob", "Pebble" }, { "Cleo", "Blaze" }, { "Dax", "Fern" },
                    { "Eve", "Storm" }, { "Finn", "Moss" }, { "Gus", "Spark" }, { "Hana", "Dew" }, { "Ivo", "Flint" },
                    { "Jade", "Gale" } };
            for (int n = 0; n < all.length; n++)
                friends.add(new Friend(201 + n, all[n][0], n % 3 != 1, all[n][1] + ", level " + (3 + 2 * n),
                        "Good luck in the arena!"));
        }
    }

    static final Map<String, Friends> friendLists = new HashMap<>();

    /** A player who says message lines: the user id, name, level, guild and the items worn. */
    record Talker(int id, String name, int level, String guild, Item... worn) {
    }

    static final Item EMBER_BLADE = new Item(2101, "Ember Blade", 1, 1).with(i -> {
        i.quality = 4;
        i.level = 20;
        i.params = new int[] { 30, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0 };
        i.description = "A blade that glows like coals.";
    });
    static final Item STAR_SHARD = new Item(4005, "Star Shard", 0, 1).with(i -> {
        i.quality = 5;
        i.description = "It glows in the forge.";
    });
    static final Talker[] talkers = {
        new Talker(201, "Ann", 14, "Dawn Riders", new Item(2006, "Bronze Ring", 1, 1)),
        new Talker(202, "Bob", 8, ""),
        new Talker(203, "Cleo", 22, "Night Owls", new Item(2002, "Leather Cap", 1, 1)),
        new Talker(204, "Dax", 31, "Dawn Riders"),
        new Talker(205, "Eve", 11, ""),
        new Talker(401, "Mira", 17, "Night Owls", new Item(2003, "Knight Helm", 1, 1), new Item(2007, "Jade Charm", 1, 1)),
        new Talker(402, "Toby", 25, "", EMBER_BLADE.copy()) };

    static Talker talker(int id) {
        for (Talker t : talkers)
            if (t.id() == id)
                return t;
        return null;
    }

    /** The colour of an item quality, as the client draws it. */
    static final int[] QUALITY_COLORS = { 0xFFFFFF, 0x00FF00, 0x3399FF, 0xCC66FF, 0xFF9900, 0xFFFF00, 0xFF3333,
        0x00FFFF, 0xFF66CC, 0xC0C0C0 };
    /** The items linked in message lines, by the key the lines carry. */
    static final Map<Long, Item> links = new HashMap<>();
    static long nextLink = 900001;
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
        /** The trade being made: the money and the (bag slot, amount) stacks offered. */
        int tradeMoney;
        List<int[]> offered = new ArrayList<>();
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

        Hero hero() {
            synchronized (heroes) {
                return heroes.computeIfAbsent(user, k -> new Hero());
            }
        }

        /** The item with this id at slot of the bag, the equipment or the numbered cells (slot -1: anywhere). */
        Item findItem(int id, int slot) {
            Hero h = hero();
            for (Item[] grid : new Item[][] { h.bag, h.equipment, h.equipped })
                for (int n = 0; n < grid.length; n++)
                    if (grid[n] != null && grid[n].id == id && (slot < 0 || slot == n))
                        return grid[n];
            return null;
        }

        void goods(int grid, int index, Item i) throws IOException {
            ByteArrayOutputStream b = start(121);
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(grid);
            d.writeShort(index);
            if (i == null)
                d.writeInt(-1);
            else
                writeItem(d, i);
            send(b);
        }

        static void writeItem(DataOutputStream d, Item i) throws IOException {
            d.writeInt(i.id);
            d.writeUTF(i.name);
            d.writeShort(i.count);
            d.writeShort(i.maxStack);
            d.writeByte(i.kind);
            d.writeByte(i.type);
            d.writeInt(i.flags);
            d.writeShort(i.level);
            d.writeByte(i.profession);
            d.writeByte(i.quality);
            d.writeByte(i.enhance);
            d.writeByte(i.equipSlot);
            d.writeShort(i.durability);
            d.writeShort(i.maxDurability);
            d.writeByte(i.bound);
            d.writeInt(i.price);
            d.writeInt(i.sellPrice);
            d.writeByte(i.marks.length);
            d.write(i.marks);
            d.writeByte(i.params.length);
            for (int v : i.params)
                d.writeInt(v);
        }

        /** Sends every cell of the bag, the equipment and the numbered cells as they are now. */
        void sendAll() throws IOException {
            Hero h = hero();
            Item[][] grids = { h.bag, h.equipment, h.equipped };
            int[] ids = { 0, 1, 9 };
            for (int g = 0; g < 3; g++)
                for (int n = 0; n < grids[g].length; n++)
                    goods(ids[g], n, grids[g][n]);
        }

        void sendPlayer() throws IOException {
            Hero h = hero();
            ByteArrayOutputStream b = start(119);
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(h.actorId);
            d.writeInt(h.level);
            d.writeByte(0);
            d.writeInt(h.gold);
            d.writeInt(h.points);
            send(b);
        }

        /** A question with an action the client runs when it is confirmed. */
        void ask(String text, int action, int id, int value) throws IOException {
            ByteArrayOutputStream b = start(132);
            DataOutputStream d = new DataOutputStream(b);
            d.writeUTF(text);
            d.writeByte(action);
            d.writeInt(id);
            d.writeInt(value);
            send(b);
        }

        void show(int mode) throws IOException {
            ByteArrayOutputStream b = start(122);
            b.write(mode);
            send(b);
        }

        void grid(int type, int size) throws IOException {
            ByteArrayOutputStream b = start(120);
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(type);
            d.writeShort(size);
            send(b);
        }

        void openShop(int n, boolean first) throws IOException {
            Hero h = hero();
            Category c = shop[n];
            h.category = n;
            log("shop page " + c.name());
            if (first) {
                sendBag();
            }
            ByteArrayOutputStream b = start(130);
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(1);
            d.writeByte(c.mode());
            d.writeBoolean(c.mode() == 2);
            d.writeInt(c.mode() == 5 ? h.tokens : h.marks);
            d.writeInt(150);
            d.writeUTF("$");
            d.writeUTF("Not enough gold.");
            d.writeByte(n);
            d.writeByte(shop.length);
            for (Category k : shop) {
                d.writeUTF(k.name());
                d.writeInt(k.value());
            }
            d.writeShort(16);
            send(b);
            for (int k = 0; k < c.goods().length; k++)
                goods(5, k, c.goods()[k]);
            if (first) {
                show(2);
                if (!h.counter.isEmpty())
                    ask("Pick up the " + h.counter.get(0).name + " left on the counter?", 23, 0, 0);
            }
        }

        void openForge() throws IOException {
            Hero h = hero();
            log("forge of " + user + " in category " + h.forgeCategory);
            sendBag();
            ByteArrayOutputStream b = start(131);
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(h.forgeCategory);
            d.writeByte(1);
            d.writeBoolean(true);
            d.writeUTF("Place herbs to fuse");
            for (int k = 0; k < 7; k++) {
                d.writeInt(k < 2 ? 0x100 : k < 6 ? 0x200 : -1);
                d.writeInt(0);
                d.writeShort(k < 2 ? 3 : 1);
                d.writeUTF(k < 2 ? "Herb" : "Gem");
            }
            send(b);
            show(3);
            ask(h.forgeCategory == 9 ? "Switch the forge to cards?" : "Switch the forge to fusing?", 20, 0, 0);
        }

        static Item[] partnerOffer() {
            return new Item[] { new Item(8101, "Moon Pearl", 0, 2).with(i -> i.description = "Pale and smooth."),
                new Item(8102, "Silver Key", 0, 1).with(i -> i.description = "It opens something.") };
        }

        void openTrade() throws IOException {
            Hero h = hero();
            log("trade with Nova for " + user);
            tradeMoney = 0;
            offered.clear();
            sendBag();
            ByteArrayOutputStream b = start(135);
            DataOutputStream d = new DataOutputStream(b);
            d.writeUTF("Nova");
            d.writeShort(8);
            send(b);
            for (Item i : partnerOffer()) {
                b = start(136);
                d = new DataOutputStream(b);
                writeItem(d, i);
                send(b);
            }
            show(5);
        }

        void openPet() throws IOException {
            Hero h = hero();
            log("pet equipment of " + user);
            sendBag();
            grid(3, 5);
            for (int k = 0; k < 5; k++)
                goods(3, k, h.petSlots[k]);
            show(8);
        }

        void openCharacter() throws IOException {
            Hero h = hero();
            log("character of " + user);
            sendBag();
            ByteArrayOutputStream b = start(140);
            DataOutputStream d = new DataOutputStream(b);
            int stored = 0;
            for (Item i : h.storage)
                stored += i == null ? 0 : 1;
            for (int v : new int[] { 180, 60, 1250, 4000, h.bank, 12, 10, 50, 31, 4, stored, h.storage.length, 0, 3 })
                d.writeInt(v);
            d.writeByte(1);
            d.writeInt(220);
            d.writeInt(75);
            for (int v : new int[] { 34, 28, 21, 15, 200, 80, 12, 1250, 0, 830, 415, 660, 0, 1020, 305 })
                d.writeInt(v);
            d.writeUTF("Dawn Riders");
            d.writeUTF("Scout");
            d.writeUTF("Title");
            send(b);
            b = start(139);
            d = new DataOutputStream(b);
            String[] names = { "Level", "Growth", "Power", "Loyalty", "Vigor", "Spirit", "Attack", "Defence", "Magic",
                "Resist", "Speed", "Aim", "Crit", "Dodge", "Block", "Pierce", "Wins", "Battles", "Health", "" };
            long[] values = { 5, 120, 48, 150, 0, 33, 40, 35, 22, 18, 27, 30, 1250, 830, 415, 205, 14, 31, 90, 72 };
            for (int k = 0; k < 20; k++) {
                d.writeUTF(names[k]);
                d.writeLong(values[k]);
            }
            d.writeInt(0b101);
            send(b);
            show(1);
        }

        /** Another player's character sheet (what the player may see of it) and the numbered cells. */
        void profile(Talker t) throws IOException {
            log("profile of " + t.name() + " for " + user);
            ByteArrayOutputStream b = start(172);
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(t.id());
            d.writeInt(t.level());
            d.writeByte(t.id() % 3);
            d.writeInt(t.level() / 5);
            d.writeByte(t.id() % 2);
            d.writeInt(10 * t.level());
            d.writeInt(3 * t.level());
            for (int n = 0; n < 15; n++)
                d.writeInt(n < 4 ? 10 + t.level() + n : n == 4 ? 20 * t.level() : n == 5 ? 8 * t.level() : 100 * n);
            d.writeUTF(t.guild());
            d.writeUTF(t.guild().isEmpty() ? "" : "Member");
            d.writeInt(20 * t.level());
            d.writeInt(8 * t.level());
            for (int n = 0; n < 9; n++)
                if (n < t.worn().length)
                    writeItem(d, t.worn()[n]);
                else
                    d.writeInt(-1);
            send(b);
            show(1);
        }

        void openStorage() throws IOException {
            Hero h = hero();
            log("storage of " + user);
            sendBag();
            grid(2, h.storage.length);
            for (int k = 0; k < h.storage.length; k++)
                goods(2, k, h.storage[k]);
            bank();
            show(6);
            if (h.bag[0] != null)
                ask("Value the " + h.bag[0].name + " at 30 gold?", 22, 0, 30);
        }

        void bank() throws IOException {
            ByteArrayOutputStream b = start(134);
            new DataOutputStream(b).writeInt(hero().bank);
            send(b);
        }

        /** Puts n of item into the first stack of its id with room, else the first free cell; false when full. */
        boolean put(Item[] grid, int gridId, Item item, int n) throws IOException {
            for (int k = 0; k < grid.length; k++)
                if (grid[k] != null && grid[k].id == item.id && grid[k].count + n <= grid[k].maxStack) {
                    grid[k].count += n;
                    goods(gridId, k, grid[k]);
                    return true;
                }
            int free = freeCell(grid);
            if (free < 0)
                return false;
            grid[free] = item.copy();
            grid[free].count = n;
            grid[free].maxStack = Math.max(item.maxStack, n);
            goods(gridId, free, grid[free]);
            return true;
        }

        /** The player, then the bag and the equipment with every cell. */
        void sendBag() throws IOException {
            Hero h = hero();
            sendPlayer();
            grid(0, h.bag.length);
            grid(1, h.equipment.length);
            sendAll();
        }

        void openBag(int mode) throws IOException {
            Hero h = hero();
            log((mode == 0 ? "bag of " : "withdraw screen of ") + user);
            sendBag();
            show(mode);
            if (mode == 4 && !h.vault.isEmpty())
                ask("Deposit the " + h.vault.size() + " items of the vault back in the bag?", 6, 0, 0);
        }

        Friends friends() {
            synchronized (friendLists) {
                return friendLists.computeIfAbsent(user, k -> new Friends());
            }
        }

        /** The friends list: the player's own row, the players asking, the friends; then the longest waiting asks. */
        void openFriends() throws IOException {
            Friends f = friends();
            synchronized (friendLists) {
                if (f.asking.isEmpty()) {
                    int n = askers++;
                    String name = n < ASKERS.length ? ASKERS[n] : "Player" + (n + 1);
                    f.asking.add(new Friend(301 + n, name, true, "Pup, level 1", "Hi! Can we be friends?"));
                }
                log("friends of " + user + ": " + f.friends.size() + ", " + f.asking.get(0).name + " asks to be added");
                sendFriends(f);
                ByteArrayOutputStream b = start(161);
                new DataOutputStream(b).writeInt(f.asking.get(0).id);
                send(b);
            }
        }

        void sendFriends(Friends f) throws IOException {
            ByteArrayOutputStream b = start(160);
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(1 + f.asking.size() + f.friends.size());
            d.writeInt(hero().actorId);
            d.writeUTF(user);
            d.writeInt(0xFFFFFF);
            d.writeInt(0x000000);
            for (Friend a : f.asking) {
                d.writeInt(a.id);
                d.writeUTF(a.name);
                d.writeInt(0xFFD700);
                d.writeInt(0x402000);
            }
            for (Friend a : f.friends) {
                d.writeInt(a.id);
                d.writeUTF(a.name);
                d.writeInt(a.online ? 0x80FF80 : 0xA0A0A0);
                d.writeInt(a.online ? 0x103010 : 0x202020);
            }
            send(b);
        }

        /** Every card: id, icon, name, level, locked, equipped, owned. */
        void sendCards() throws IOException {
            Hero h = hero();
            ByteArrayOutputStream b = start(150);
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(cards.length);
            for (Card c : cards) {
                d.writeInt(c.id);
                d.writeShort(c.icon);
                d.writeUTF(c.name);
                d.writeByte(c.level);
                d.writeBoolean(c.locked);
                d.writeBoolean(h.equippedCards.contains(c.id));
                d.writeBoolean(c.owned);
            }
            send(b);
        }

        /** A friend or asking player by user id, or null for the player's own id. */
        Friend player(int id) {
            Friends f = friends();
            synchronized (friendLists) {
                for (List<Friend> list : List.of(f.friends, f.asking))
                    for (Friend a : list)
                        if (a.id == id)
                            return a;
            }
            return null;
        }

        /** Opens the loadout editor, or the deck editor. */
        void editor(boolean deck) throws IOException {
            log((deck ? "deck" : "loadout") + " editor for " + user);
            ByteArrayOutputStream b = start(153);
            b.write(deck ? 1 : 0);
            send(b);
        }

        /** Offers an owned card to equip, one not equipped when there is one. */
        void offerCard() throws IOException {
            Hero h = hero();
            Card offer = null;
            for (Card c : cards)
                if (c.owned && !c.locked && (offer == null || h.equippedCards.contains(offer.id)))
                    offer = c;
            log("offer card " + offer.id);
            ByteArrayOutputStream b = start(155);
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(offer.id);
            d.writeUTF("Equip the card " + offer.name + "?");
            send(b);
        }

        static int[] readSlots(DataInputStream in) throws IOException {
            int[] slots = new int[16];
            for (int i = 0; i < 16; i++)
                slots[i] = in.readInt();
            return slots;
        }

        static int freeCell(Item[] grid) {
            for (int n = 0; n < grid.length; n++)
                if (grid[n] == null)
                    return n;
            return -1;
        }

        /** The equipment cell of an item: rings take 5 and 6, so slots above 5 move up by one. */
        static int cellOf(Item i, Item[] equipment) {
            int cell = i.equipSlot > 5 ? i.equipSlot + 1 : i.equipSlot;
            return cell == 5 && equipment[5] != null ? 6 : cell;
        }

        /** Runs a menu action on the item id at slot and sends back what changed, or a message. */
        void itemAction(int action, int id, int slot, int value) throws IOException {
            Hero h = hero();
            Item bagItem = slot >= 0 && slot < h.bag.length && h.bag[slot] != null && h.bag[slot].id == id ? h.bag[slot]
                    : null;
            Item any = findItem(id, slot);
            log("item action " + action + " on " + id + " at " + slot + " (" + value + ")");
            if (action == 56 && bagItem != null && bagItem.kind == 4) {
                take(h.bag, slot, 1);
                message("You used the " + bagItem.name + ".");
            } else if ((action == 56 || action == 61) && bagItem != null && (bagItem.kind == 1 || (bagItem.flags & 16) != 0)) {
                int cell = cellOf(bagItem, h.equipment);
                h.bag[slot] = h.equipment[cell];
                h.equipment[cell] = bagItem;
                goods(0, slot, h.bag[slot]);
                goods(1, cell, bagItem);
            } else if (action == 57 && bagItem != null) {
                take(h.bag, slot, value);
            } else if (action == 59 && any != null && bagItem == null) {
                int free = freeCell(h.bag);
                if (free < 0) {
                    message("The bag is full.");
                    return;
                }
                boolean numbered = slot < 9 && h.equipped[slot] == any;
                (numbered ? h.equipped : h.equipment)[slot] = null;
                h.bag[free] = any;
                goods(numbered ? 9 : 1, slot, null);
                goods(0, free, any);
            } else if (action == 60 && bagItem != null && value >= 0 && value < h.bag.length && h.bag[value] != null) {
                String material = h.bag[value].name;
                take(h.bag, slot, 1);
                take(h.bag, value, 1);
                int free = freeCell(h.bag);
                h.bag[free] = new Item(4003, "Fused " + material, 0, 1).with(i -> i.type = 1);
                goods(0, free, h.bag[free]);
                message("The stone fused the " + material + ".");
            } else if ((action == 212 || action == 213 || action == 270 || action == 418) && any != null) {
                if (action == 212)
                    any.enhance++;
                else if (action == 213)
                    any.bound = 1;
                else if (action == 270)
                    any.quality = Math.min(9, any.quality + 1);
                else
                    any.flags &= ~0x2000000;
                sendAll();
            } else if (action == 185) {
                Category c = shop[h.category];
                for (Item i : c.goods())
                    if (i.id == id) {
                        int cost = i.price * value;
                        int[] purse = { h.gold, 0, h.points, 0, 0, h.tokens, h.marks };
                        if (purse[c.mode()] < cost) {
                            message("You cannot pay " + cost + ".");
                            return;
                        }
                        if (!put(h.bag, 0, i, value)) {
                            message("The bag is full.");
                            return;
                        }
                        if (c.mode() == 0)
                            h.gold -= cost;
                        else if (c.mode() == 2)
                            h.points -= cost;
                        else if (c.mode() == 5)
                            h.tokens -= cost;
                        else
                            h.marks -= cost;
                        sendPlayer();
                        if (c.mode() >= 5)
                            openShop(h.category, false);
                    }
            } else if (action == 246 && bagItem != null) {
                h.gold += bagItem.sellPrice * value;
                take(h.bag, slot, value);
                sendPlayer();
            } else if ((action == 186 || action == 187) && !h.counter.isEmpty()) {
                do
                    put(h.bag, 0, h.counter.remove(0), 1);
                while (action == 186 && !h.counter.isEmpty());
                if (!h.counter.isEmpty())
                    ask("Pick up everything else on the counter?", 24, 0, 0);
            } else if (action == 179 && bagItem != null) {
                if (put(h.storage, 2, bagItem, value))
                    take(h.bag, slot, value);
            } else if (action == 180 && slot >= 0 && slot < h.storage.length && h.storage[slot] != null) {
                if (put(h.bag, 0, h.storage[slot], value)) {
                    h.storage[slot].count -= value;
                    if (h.storage[slot].count <= 0)
                        h.storage[slot] = null;
                    goods(2, slot, h.storage[slot]);
                }
            } else if (action == 183 || action == 184) {
                int amount = action == 183 ? Math.min(value, h.points) : Math.min(value, h.bank);
                h.points += action == 183 ? -amount : amount;
                h.bank += action == 183 ? amount : -amount;
                sendPlayer();
                bank();
            } else if (action == 219 && any != null) {
                Item[] grid = value == 1 ? h.equipment : h.bag;
                grid[slot] = null;
                h.vault.add(any);
                goods(value == 1 ? 1 : 0, slot, null);
                ask("The " + any.name + " is in the vault. Deposit it back in the bag?", 5, 0, 0);
            } else if (action == 220) {
                for (int k = 0; k < h.bag.length; k++)
                    if (h.bag[k] != null && h.bag[k].kind == 1) {
                        h.vault.add(h.bag[k]);
                        h.bag[k] = null;
                        goods(0, k, null);
                    }
                message("The vault holds " + h.vault.size() + " items.");
            } else if ((action == 5 || action == 6) && !h.vault.isEmpty()) {
                do
                    put(h.bag, 0, h.vault.remove(h.vault.size() - 1), 1);
                while (action == 6 && !h.vault.isEmpty());
            } else if (action == 22 && bagItem != null) {
                bagItem.sellPrice = value;
                goods(0, slot, bagItem);
            } else if (action == 269 && bagItem != null) {
                h.bag[slot] = new Item(4004, "Scrap", 0, 2).with(i -> i.type = 1);
                goods(0, slot, h.bag[slot]);
                message("The " + bagItem.name + " broke down into scrap.");
            } else if (action == 271 && any != null) {
                h.marked = any;
            } else if (action == 272 && bagItem != null) {
                take(h.bag, slot, bagItem.count);
                message("A card was made of the " + bagItem.name + ".");
            } else
                message("Nothing happens.");
        }

        /** Takes n from the stack at slot of the bag and sends the cell. */
        void take(Item[] bag, int slot, int n) throws IOException {
            bag[slot].count -= n;
            if (bag[slot].count <= 0)
                bag[slot] = null;
            goods(0, slot, bag[slot]);
        }

        /** A message line: sender (0 the server), channel, name, text and the item it links, or none. */
        void line(int sender, int channel, String name, String text, Item item) throws IOException {
            long key = 0;
            if (item != null)
                synchronized (links) {
                    key = nextLink++;
                    links.put(key, item.copy());
                }
            ByteArrayOutputStream b = start(170);
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(sender);
            d.writeByte(channel);
            d.writeUTF(name);
            d.writeUTF(text);
            int color = item == null ? 0 : QUALITY_COLORS[item.quality];
            d.writeInt(color);
            d.writeInt(0);
            d.writeInt(0);
            d.writeInt(color);
            d.writeUTF(item == null ? "" : item.name);
            d.writeInt(item == null ? -1 : item.id);
            d.writeLong(key);
            send(b);
        }

        void notice(String name, String text) throws IOException {
            ByteArrayOutputStream b = start(171);
            DataOutputStream d = new DataOutputStream(b);
            d.writeUTF(name);
            d.writeUTF(text);
            send(b);
        }

        /** What is said as the player enters the game; channels 1 to 4 only when the settings let them. */
        void chatIntro() throws IOException {
            int[] settings = hero().settings;
            Object[][] lines = { { 401, 1, "Anyone up for the arena?", null }, { 402, 2, "Selling /-1 for 300 gold", EMBER_BLADE },
                { 201, 3, "Good morning /03", null }, { 202, 1, "The bridge is open again.", null },
                { 201, 6, "Meet me at the gate.", null }, { 401, 2, "Who has a spare Red Potion?", null },
                { 402, 3, "Buying ore, any kind.", null }, { 203, 1, "Nice weather for a walk %1", null },
                { 204, 2, "Dawn Riders are looking for members.", null }, { 205, 3, "Trading herbs for potions.", null },
                { 401, 1, "Thanks, see you there!", null }, { 0, 7, "The arena opens at noon.", null },
                { 0, 11, "Toby found /-1 in the old mine!", STAR_SHARD } };
            log("message lines for " + user);
            notice("Server", "Welcome to Pet Battle, " + user + "!");
            notice("Server", "The Store has new goods.");
            for (Object[] l : lines) {
                int sender = (Integer) l[0], channel = (Integer) l[1];
                if (channel < 5 && settings[channel] == 1)
                    continue;
                line(sender, channel, sender == 0 ? "Server" : talker(sender).name(), (String) l[2], (Item) l[3]);
            }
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
                        d.writeInt(0x3FFFF);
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
                    b.write(new byte[] { 1, 3, 2 });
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
                    // what the quick bar shows: the bag, the cards and the saved loadout
                    sendBag();
                    sendCards();
                    int[] loadout = hero().loadout;
                    if (loadout != null) {
                        b = start(151);
                        d = new DataOutputStream(b);
                        for (int v : loadout)
                            d.writeInt(v);
                        send(b);
                    }
                    chatIntro();
                    return;
                }
                case 28: // logout(reason, quiet)
                    log("logout " + user);
                    return;
                case 29: { // open a place of the in-game screen, by its text id
                    int place = in.readInt();
                    if (place == 1410 || place == 1415)
                        openBag(place == 1410 ? 0 : 4);
                    else if (place == 1412)
                        openShop(0, true);
                    else if (place == 1413)
                        openForge();
                    else if (place == 1414)
                        openStorage();
                    else if (place == 1416)
                        openTrade();
                    else if (place == 1417)
                        openPet();
                    else if (place == 1418)
                        openCharacter();
                    else if (place == 622)
                        openFriends();
                    else if (place == 1193)
                        editor(false);
                    return;
                }
                case 33: { // pet item(action, pet id, item id, slot)
                    int action = in.readInt(), pet = in.readInt(), id = in.readInt(), slot = in.readInt();
                    Hero h = hero();
                    log("pet item " + action + " on " + id + " for pet " + pet);
                    if (action == 59 && slot >= 0 && slot < 5 && h.petSlots[slot] != null && freeCell(h.bag) >= 0) {
                        int free = freeCell(h.bag);
                        h.bag[free] = h.petSlots[slot];
                        h.petSlots[slot] = null;
                        goods(3, slot, null);
                        goods(0, free, h.bag[free]);
                    } else if (slot >= 0 && slot < h.bag.length && h.bag[slot] != null && h.bag[slot].id == id) {
                        Item i = h.bag[slot];
                        int cell = i.equipSlot;
                        h.bag[slot] = h.petSlots[cell];
                        h.petSlots[cell] = i;
                        goods(0, slot, h.bag[slot]);
                        goods(3, cell, i);
                    } else
                        message("Nothing happens.");
                    return;
                }
                case 36: { // trade: 0 lock(money, offered items), 1 confirm, 2 cancel
                    int step = in.readByte(), value = in.readInt();
                    Hero h = hero();
                    if (step == 0) {
                        tradeMoney = value;
                        offered.clear();
                        in.readByte();
                        for (int n = in.readByte(); n > 0; n--) {
                            in.readInt();
                            for (int k = in.readByte(); k > 0; k--) {
                                offered.add(new int[] { in.readByte(), in.readByte() });
                                in.readByte();
                                in.readByte();
                            }
                        }
                        log("trade locked by " + user + " with " + value + " points and " + offered.size() + " stacks");
                        ByteArrayOutputStream b = start(137);
                        DataOutputStream d = new DataOutputStream(b);
                        d.writeByte(2);
                        d.writeInt(40);
                        send(b);
                    } else if (step == 1) {
                        log("trade confirmed by " + user);
                        for (int[] o : offered)
                            if (h.bag[o[0]] != null)
                                take(h.bag, o[0], o[1]);
                        for (Item i : partnerOffer())
                            put(h.bag, 0, i, i.count);
                        h.points += 40 - Math.min(tradeMoney, h.points);
                        sendPlayer();
                        send(start(138));
                    } else {
                        log("trade cancelled by " + user);
                        send(start(138));
                    }
                    return;
                }
                case 35: { // shop page(shop, category value, refresh, special)
                    in.readInt();
                    int value = in.readInt();
                    for (int n = 0; n < shop.length; n++)
                        if (shop[n].value() == value)
                            openShop(n, false);
                    return;
                }
                case 40: { // forge: 0 its result with the placed items, 1 start again
                    Hero h = hero();
                    if (in.readByte() == 1) {
                        h.forgeCategory = h.forgeCategory == 9 ? 1 : 9;
                        openForge();
                        return;
                    }
                    in.readByte();
                    int items = in.readByte(), units = 0;
                    for (int n = 0; n < items; n++) {
                        in.readInt();
                        for (int k = in.readByte(); k > 0; k--) {
                            in.readByte();
                            units += in.readByte();
                            in.readByte();
                            in.readByte();
                        }
                    }
                    log("forge result of " + units + " units");
                    ByteArrayOutputStream b = start(133);
                    new DataOutputStream(b).writeUTF("Makes " + (units / 2) + " Fused Herb");
                    send(b);
                    return;
                }
                case 30: { // item info(id)
                    int id = in.readInt();
                    Item i = findItem(id, -1);
                    log("info " + id);
                    ByteArrayOutputStream b = start(124);
                    DataOutputStream d = new DataOutputStream(b);
                    d.writeInt(id);
                    d.writeUTF(i == null ? "" : i.description);
                    send(b);
                    return;
                }
                case 31: { // item menu(category, grid kind, screen mode, slot, id)
                    in.readInt();
                    in.readInt();
                    in.readInt();
                    int slot = in.readInt(), id = in.readInt();
                    Item i = findItem(id, slot);
                    int[] menu = i == null || i.menu == null ? new int[0] : i.menu;
                    ByteArrayOutputStream b = start(123);
                    b.write(menu.length);
                    DataOutputStream d = new DataOutputStream(b);
                    for (int a : menu)
                        d.writeShort(a);
                    send(b);
                    return;
                }
                case 32: // item action(action, id, slot, value, ...)
                    itemAction(in.readInt(), in.readInt(), in.readInt(), in.readInt());
                    return;
                case 34: { // command
                    int command = in.readInt();
                    Hero h = hero();
                    log("command " + command);
                    if (command == 271 && h.marked != null) {
                        h.marked.marks = new byte[] { 1 };
                        h.marked = null;
                        sendAll();
                    } else if (command == 2001 || command == 2002) { // card screens 1 and 2: the deck
                        editor(true);
                    } else if (command == 2003 || command == 2004) { // card screens 3 and 4: a card to equip
                        offerCard();
                    } else if (command == 6000) { // a card's description
                        Card c = card(in.readInt());
                        ByteArrayOutputStream b = start(152);
                        DataOutputStream d = new DataOutputStream(b);
                        d.writeInt(c == null ? 0 : c.id);
                        d.writeUTF(c == null ? "" : c.description);
                        send(b);
                    } else if (command == 10090) { // rest or wake up
                        h.resting = !h.resting;
                        message(h.resting ? "Your pet lies down to rest." : "Your pet wakes up.");
                    } else if (command == 3018) { // help
                        message("Hint: put your best card on key 1.");
                    }
                    return;
                }
                case 37: { // HUD request(kind, a, mode: 2 the pet, 1 the player)
                    int kind = in.readInt(), a = in.readInt(), view = in.readInt();
                    log("hud " + kind + " " + a + " " + view);
                    message(view == 2 ? "The HUD now acts for your pet." : "The HUD now acts for you.");
                    return;
                }
                case 38: // the loadout's 16 slots
                    hero().loadout = readSlots(in);
                    log("loadout saved: " + Arrays.toString(hero().loadout));
                    return;
                case 60: { // use a card: its cooldown starts
                    Card c = card(in.readInt());
                    log("card used: " + (c == null ? "none" : c.name));
                    if (c == null)
                        return;
                    ByteArrayOutputStream b = start(154);
                    DataOutputStream d = new DataOutputStream(b);
                    d.writeInt(c.id);
                    d.writeInt(c.cooldown);
                    send(b);
                    return;
                }
                case 61: { // the deck's 16 slots: its cards are the equipped ones
                    Hero h = hero();
                    h.deck = readSlots(in);
                    log("deck saved: " + Arrays.toString(h.deck));
                    h.equippedCards.clear();
                    for (int v : h.deck)
                        if (v != 0)
                            h.equippedCards.add(v & 0xfffffff);
                    sendCards();
                    return;
                }
                case 62: { // equip a card
                    Card c = card(in.readInt());
                    log("card equipped: " + (c == null ? "none" : c.name));
                    if (c != null) {
                        hero().equippedCards.add(c.id);
                        message("The card " + c.name + " is equipped.");
                    }
                    return;
                }
                case 70: { // chat(user id)
                    Friend a = player(in.readInt());
                    log("chat " + user + " with " + (a == null ? user : a.name));
                    message(a == null ? "You cannot chat with yourself." : a.online ? a.name + ": Hello, " + user + "!"
                            : a.name + " is offline.");
                    return;
                }
                case 71: { // challenge(user id)
                    Friend a = player(in.readInt());
                    log("challenge from " + user + " to " + (a == null ? user : a.name));
                    message(a == null ? "You cannot challenge yourself." : a.online ? a.name + " takes up your challenge."
                            : a.name + " is offline.");
                    return;
                }
                case 72: { // confirm a friend request(user id): the list, then the new friend's info
                    int id = in.readInt();
                    Friends f = friends();
                    synchronized (friendLists) {
                        Friend a = null;
                        for (Friend asking : f.asking)
                            if (asking.id == id)
                                a = asking;
                        log(user + " confirms " + (a == null ? "no request (" + id + ")" : a.name + " as a friend"));
                        if (a == null)
                            return;
                        f.asking.remove(a);
                        f.friends.add(a);
                        sendFriends(f);
                        ByteArrayOutputStream b = start(162);
                        DataOutputStream d = new DataOutputStream(b);
                        d.writeInt(a.id);
                        d.writeUTF(a.pet + ";" + a.says);
                        send(b);
                    }
                    return;
                }
                case 80: { // say(text, channel, target, linked item id, its bag slot): it comes back as a line
                    String text = in.readUTF();
                    int channel = in.readInt(), target = in.readInt(), id = in.readInt(), slot = in.readInt();
                    Hero h = hero();
                    Item item = id != -1 && slot >= 0 && slot < h.bag.length && h.bag[slot] != null && h.bag[slot].id == id
                            ? h.bag[slot] : null;
                    log(user + " says on " + channel + (channel == 6 ? " to " + target : "") + ": " + text
                            + (item == null ? "" : " with " + item.name));
                    line(h.actorId, channel, user, text, item);
                    return;
                }
                case 81: { // an action on a message line's player(action, user id): 85 profile, 87 friend
                    int action = in.readInt(), id = in.readInt();
                    Talker t = talker(id);
                    log("player action " + action + " on " + id + " by " + user);
                    if (t == null)
                        message("That player is not here.");
                    else if (action == 85)
                        profile(t);
                    else if (action == 87) {
                        Friends f = friends();
                        synchronized (friendLists) {
                            if (player(id) != null && f.friends.contains(player(id)))
                                message(t.name() + " is already your friend.");
                            else {
                                f.asking.remove(player(id));
                                f.friends.add(new Friend(id, t.name(), true, "Pet, level " + t.level(), "Hello!"));
                                message(t.name() + " is now your friend.");
                            }
                        }
                    } else
                        message(t.name() + " does not answer.");
                    return;
                }
                case 82: { // the item a message line links(user id, item id, key)
                    in.readInt();
                    in.readInt();
                    Item i;
                    synchronized (links) {
                        i = links.get(in.readLong());
                    }
                    if (i == null) {
                        message("That item is gone.");
                        return;
                    }
                    ByteArrayOutputStream b = start(173);
                    DataOutputStream d = new DataOutputStream(b);
                    writeItem(d, i);
                    d.writeUTF(i.description);
                    send(b);
                    return;
                }
                case 83: { // the messages' settings
                    int[] settings = hero().settings;
                    for (int n = 0; n < settings.length; n++)
                        settings[n] = in.readInt();
                    log("message settings of " + user + ": " + Arrays.toString(settings));
                    notice("Server", "Your message settings are kept.");
                    return;
                }
                default:
                    log("unknown message " + op);
            }
        }
    }
}
