// Stand-in for the chat server that com.calvitix.chat.ChatClient talks to (the real one can't be had here):
// a websocket server keeping its data in an in-memory MongoDB, serving the requests of shared/PROTOCOL.md.
package chatserver;

import static com.mongodb.client.model.Filters.*;
import static com.mongodb.client.model.Sorts.ascending;
import static com.mongodb.client.model.Sorts.descending;
import static com.mongodb.client.model.Updates.*;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.ReplaceOptions;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ChatServer {
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
    private static final int PAGE = 20;

    private final MongoServer mongoServer;
    private final MongoClient mongoClient;
    private final MongoDatabase db;
    private final MongoCollection<Document> messages;
    private final MongoCollection<Document> users;
    private final MongoCollection<Document> chess;
    private final WebSocketServer ws;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean stopping;

    /** What the server knows about one socket. */
    private static class Session {
        String uid;
        String room;
        final Map<String, MongoCursor<Document>> cursors = new HashMap<>();
    }

    private ChatServer(int port) {
        mongoServer = new MongoServer(new MemoryBackend());
        InetSocketAddress mongoAddress = mongoServer.bind();
        mongoClient = MongoClients.create("mongodb://127.0.0.1:" + mongoAddress.getPort());
        db = mongoClient.getDatabase("chat");
        messages = db.getCollection("usermsg");
        users = db.getCollection("users");
        chess = db.getCollection("chess");
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                opened(conn);
            }
            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed(conn);
            }
            @Override
            public void onMessage(WebSocket conn, String text) {
                received(conn, text);
            }
            @Override
            public void onError(WebSocket conn, Exception e) {
                if (!stopping) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onStart() {
                started.countDown();
            }
        };
    }

    public static ChatServer start(int port, String seedFile) throws Exception {
        ChatServer server = new ChatServer(port);
        if (seedFile != null) {
            Document seed = Document.parse(Files.readString(Path.of(seedFile)));
            for (Document u : seed.getList("users", Document.class, List.of())) {
                u.put("type", "user");
                u.putIfAbsent("_id", newId());
                server.users.insertOne(u);
            }
            for (Document f : seed.getList("facts", Document.class, List.of())) {
                f.putIfAbsent("_id", newId());
                server.db.getCollection("facts").insertOne(f);
            }
        }
        server.ws.setReuseAddr(true);
        server.ws.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("websocket server did not start on port " + port);
        }
        return server;
    }

    public int getPort() {
        return ws.getPort();
    }

    public void stop() throws Exception {
        stopping = true;
        ws.stop();
        mongoClient.close();
        mongoServer.shutdown();
    }

    public static void main(String[] args) {
        try {
            int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
            ChatServer server = start(port, args.length > 1 ? args[1] : null);
            System.out.println("ws://127.0.0.1:" + server.getPort() + "/");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    // ---- websocket events (all under the server's lock) ----

    private synchronized void opened(WebSocket conn) {
        conn.setAttachment(new Session());
        send(conn, frame("yourID"));
    }

    private synchronized void closed(WebSocket conn) {
        Session s = conn.getAttachment();
        if (s == null || s.uid == null || stopping) {
            return;
        }
        s.cursors.values().forEach(ChatServer::close);
        String uid = s.uid;
        s.uid = null;
        if (socketsOf(uid).isEmpty()) {
            users.updateOne(eq("id", uid), set("online", false));
        }
        broadcast(frame("userisoff").append("id", uid));
    }

    private synchronized void received(WebSocket conn, String text) {
        Session s = conn.getAttachment();
        Document req = Document.parse(text);
        String type = req.getString("type");
        if ("myID".equals(type)) {
            login(conn, s, req);
            return;
        }
        if (s.uid == null || type == null) {
            return;
        }
        switch (type) {
            case "usermsg" -> userMessage(conn, s, req);
            case "updateMessage" -> {
                messages.updateOne(eq("_id", str(req, "_id")), set("updatedMessage", req.get("message")));
                broadcast(frame("updateMessage").append("_id", str(req, "_id")).append("message", req.get("message")));
            }
            case "find" -> find(s, req);
            case "next" -> next(conn, s, req.get("collection", "usermsg"));
            case "clearCursor" -> close(s.cursors.remove(req.get("collection", "usermsg")));
            case "findOne" -> {
                if ("nameexists".equals(req.getString("return_type"))
                        && users.find(req.get("filter", new Document())).first() != null) {
                    send(conn, frame("nameexists"));
                }
            }
            case "setname" -> {
                String name = str(req, "name");
                if (users.find(and(eq("type", "user"), eq("name", name), ne("id", s.uid))).first() != null) {
                    send(conn, frame("error").append("err", "nameexists"));
                } else {
                    users.updateOne(eq("id", s.uid), set("name", name));
                }
            }
            case "userprofile" -> {
                Document u = users.find(and(eq("type", "user"), eq("id", str(req, "id"))))
                        .projection(new Document("pw", 0).append("_id", 0)).first();
                if (u != null) {
                    send(conn, frame(u, "userprofile"));
                }
            }
            case "seen" -> {
                Document m = messages.findOneAndUpdate(eq("_id", str(req, "id")), set("seen", true));
                if (m != null) {
                    sendToUser(m.getString("from"), frame("seen").append("id", str(req, "id")));
                }
            }
            case "getunseen" -> sendMessages(conn, and(eq("type", "message"), eq("to", s.uid), eq("seen", false)));
            case "messagelistfrom" -> sendMessages(conn, and(eq("type", "message"), eq("from", str(req, "from")),
                    eq("to", null), eq("message_type", req.get("message_type", "text"))));
            case "messagehistory" -> {
                String a = str(req, "from");
                String b = str(req, "to");
                sendMessages(conn, and(eq("type", "message"), eq("message_type", req.get("message_type", "text")),
                        or(and(eq("from", a), eq("to", b)), and(eq("from", b), eq("to", a)))));
            }
            case "getlanguages" -> {
                for (String lang : messages.distinct("lang", and(eq("type", "message"), ne("lang", null)), String.class)) {
                    send(conn, frame("lang").append("lang", lang));
                }
            }
            case "delete" -> {
                messages.deleteOne(eq("_id", str(req, "id")));
                broadcast(frame("delete").append("id", str(req, "id")));
            }
            case "toggle_message" -> {
                boolean visible = is(req, "visible");
                messages.updateOne(eq("_id", str(req, "id")),
                        combine(set("visible", visible), set("toggled_from", s.uid)));
                broadcast(frame("toggle_message").append("id", str(req, "id")).append("visible", visible)
                        .append("from", s.uid));
            }
            case "toggle_moderator" -> {
                boolean moderator = is(req, "moderator");
                users.updateOne(eq("id", str(req, "id")), set("moderator", moderator));
                if (moderator) {
                    sendToUser(str(req, "id"), frame("youaremoderator"));
                }
            }
            case "ban" -> {
                String id = str(req, "id");
                long duration = ((Number) req.get("duration", 0)).longValue();
                users.updateOne(eq("id", id), set("baned_until", System.currentTimeMillis() + duration));
                broadcast(frame("usermsg").append("_id", newId()).append("from", "132").append("message_type", "ban")
                        .append("message", new Document("id", id).append("duration", duration).toJson(JSON)));
            }
            case "possible_mods" -> send(conn, frame("possible_mods").append("users", users
                    .find(and(eq("type", "user"), ne("admin", true), ne("moderator", true), gt("rockets", 0)))
                    .sort(descending("rockets")).projection(new Document("_id", 0).append("id", 1).append("name", 1)
                    .append("rockets", 1)).into(new ArrayList<>())));
            case "glogin" -> users.updateOne(eq("id", s.uid), set("gtoken", str(req, "token")));
            case "getChessState" -> {
                Document game = chess.find(eq("_id", gameKey(s.uid, str(req, "player")))).first();
                send(conn, frame("chess").append("player", req.get("player"))
                        .append("map", game == null ? "" : game.get("map", "")));
            }
            case "setChessState" -> {
                String key = gameKey(s.uid, str(req, "player"));
                chess.replaceOne(eq("_id", key), new Document("_id", key).append("map", str(req, "map")),
                        new ReplaceOptions().upsert(true));
            }
            default -> { }
        }
    }

    // ---- requests ----

    private void login(WebSocket conn, Session s, Document req) {
        String id = str(req, "myID");
        Document user = id == null || id.equals("0") ? null : user(id);
        long now = System.currentTimeMillis();
        if (user == null) {
            user = new Document("_id", newId()).append("type", "user").append("id", nextUserId())
                    .append("pw", UUID.randomUUID().toString()).append("name", "").append("color", req.get("color"))
                    .append("version", req.get("version")).append("room", req.get("room")).append("rockets", 0)
                    .append("online", true).append("online_ts", now).append("admin", false).append("moderator", false);
            users.insertOne(user);
            send(conn, frame("YourNewID").append("id", user.get("id")).append("pw", user.get("pw")));
        } else if (!Objects.equals(user.get("pw"), req.get("pw"))) {
            send(conn, frame("error").append("err", "wrongpw"));
            return;
        } else {
            Document changes = new Document("online", true).append("online_ts", now)
                    .append("version", req.get("version")).append("room", req.get("room"));
            if (user.get("color") == null) {
                changes.append("color", req.get("color"));
            }
            users.updateOne(eq("id", id), new Document("$set", changes));
            user.putAll(changes);
        }
        s.uid = user.getString("id");
        s.room = user.getString("room");
        user.remove("pw");
        send(conn, frame("youAreOnline").append("doc", user));
        if (is(user, "admin")) {
            send(conn, frame("youareadmin"));
        } else if (is(user, "moderator")) {
            send(conn, frame("youaremoderator"));
        }
        for (Document u : users.find(and(eq("type", "user"), eq("online", true), eq("room", s.room)))) {
            send(conn, userIsOn(u));
        }
        for (WebSocket c : loggedIn()) {
            if (c != conn) {
                send(c, userIsOn(user));
            }
        }
    }

    private void userMessage(WebSocket conn, Session s, Document req) {
        String type = req.get("message_type", "text");
        String to = str(req, "to");
        Document me = user(s.uid);
        switch (type) {
            case "text", "html", "chess" -> {
                long now = System.currentTimeMillis();
                String name = me.get("name", "");
                Document m = new Document("_id", newId()).append("type", "message").append("from", s.uid)
                        .append("to", to).append("message", req.get("message")).append("message_type", type)
                        .append("name", name.isEmpty() ? "User " + s.uid : name).append("color", me.get("color"))
                        .append("ts", now).append("lang", req.get("lang")).append("country", req.get("country"))
                        .append("refer", req.get("refer")).append("visible", true).append("seen", false)
                        .append("room", me.get("room")).append("admin", is(me, "admin"))
                        .append("moderator", is(me, "moderator"));
                if (me.get("baned_until") instanceof Number until && until.longValue() > now) {
                    m.append("baned", true);
                }
                messages.insertOne(m);
                Document f = frame(m, "usermsg");
                for (WebSocket c : loggedIn()) {
                    Session o = c.getAttachment();
                    if (to != null ? to.equals(o.uid) || c == conn : Objects.equals(o.room, s.room)) {
                        send(c, f);
                    }
                }
                send(conn, frame("received").append("message_type", type));
            }
            case "ping", "pong" -> sendToUser(to, notice(s, req, type));
            case "shake", "rocket", "iAamNew" -> {
                if (type.equals("rocket")) {
                    users.updateOne(eq("id", s.uid), inc("rockets", 1));
                }
                broadcast(notice(s, req, type));
            }
            case "error_report" -> {
                Document f = notice(s, req, type);
                for (WebSocket c : loggedIn()) {
                    if (is(user(c.<Session>getAttachment().uid), "admin")) {
                        send(c, f);
                    }
                }
            }
            default -> { }
        }
    }

    private void find(Session s, Document req) {
        String collection = req.get("collection", "usermsg");
        FindIterable<Document> it = db.getCollection(collection).find(req.get("filter", new Document()))
                .sort(req.get("sort", new Document()));
        if (collection.equals("users")) {
            it = it.projection(new Document("pw", 0));
        }
        close(s.cursors.put(collection, it.iterator()));
    }

    private void next(WebSocket conn, Session s, String collection) {
        MongoCursor<Document> cursor = s.cursors.get(collection);
        if (cursor == null) {
            return;
        }
        String type = switch (collection) {
            case "usermsg" -> "nextmsg";
            case "users" -> "nextuser";
            case "facts" -> "nextfact";
            default -> "next";
        };
        for (int i = 0; i < PAGE && cursor.hasNext(); i++) {
            send(conn, frame(cursor.next(), type));
        }
    }

    // ---- helpers ----

    private Document user(String id) {
        return users.find(and(eq("type", "user"), eq("id", id))).first();
    }

    private String nextUserId() {
        long max = -1;
        for (Document u : users.find(eq("type", "user"))) {
            String id = String.valueOf(u.get("id"));
            if (id.matches("\\d+")) {
                max = Math.max(max, Long.parseLong(id));
            }
        }
        long id = max < 0 ? 1000 : max + 1;
        return String.valueOf(id == 132 ? 133 : id);
    }

    private static String newId() {
        return new ObjectId().toHexString();
    }

    private static String str(Document d, String key) {
        Object v = d.get(key);
        return v == null ? null : v.toString();
    }

    private static boolean is(Document d, String key) {
        return d != null && Boolean.TRUE.equals(d.get(key));
    }

    private static void close(MongoCursor<Document> cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    private static String gameKey(String a, String b) {
        return a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a;
    }

    private static Document frame(String type) {
        return new Document("type", type);
    }

    private static Document frame(Document doc, String type) {
        return new Document(doc).append("type", type);
    }

    /** The short usermsg frame of ping/pong/shake/rocket/iAamNew/error_report. */
    private static Document notice(Session s, Document req, String type) {
        return frame("usermsg").append("_id", newId()).append("from", s.uid)
                .append("message", req.get("message")).append("message_type", type);
    }

    private static Document userIsOn(Document u) {
        return frame("userison").append("id", u.get("id")).append("name", u.get("name")).append("color", u.get("color"))
                .append("version", u.get("version")).append("room", u.get("room")).append("rockets", u.get("rockets"));
    }

    private void sendMessages(WebSocket conn, Bson filter) {
        for (Document m : messages.find(filter).sort(ascending("ts"))) {
            send(conn, frame(m, "usermsg"));
        }
    }

    /** The sockets whose user has logged in. */
    private List<WebSocket> loggedIn() {
        return ws.getConnections().stream()
                .filter(c -> c.getAttachment() != null && c.<Session>getAttachment().uid != null).toList();
    }

    private List<WebSocket> socketsOf(String uid) {
        return loggedIn().stream().filter(c -> c.<Session>getAttachment().uid.equals(uid)).toList();
    }

    private void sendToUser(String uid, Document f) {
        socketsOf(uid).forEach(c -> send(c, f));
    }

    private void broadcast(Document f) {
        loggedIn().forEach(c -> send(c, f));
    }

    /** Sends a frame, leaving out its null fields (the client's org.json would read them as "null"). */
    private static void send(WebSocket conn, Document f) {
        Document out = new Document(f);
        out.values().removeIf(Objects::isNull);
        try {
            conn.send(out.toJson(JSON));
        } catch (WebsocketNotConnectedException closedMeanwhile) {
        }
    }
}
