/*
 * Wraps one WebSocket connection to a chat server. Each public request method builds a JSON object
 * with a "type" field and pushes it through send. onTextMessage parses every incoming text frame
 * and dispatches on its "type": UI-facing effects go to BroadcastSender (bs) and notifications go
 * to Notifyer (nm). Requests that expect an answer first store their callback in a field or a map
 * (fcs, pongs, nec, opr, chessCallback) so the dispatcher can find it when the reply arrives. The
 * constructor only creates the socket and registers this object as its listener; connect opens it
 * asynchronously, and login proceeds when the server sends "yourID" or "YourNewID".
 */
package com.calvitix.chat;

import com.calvitix.chat.callbacks.NameExistsCallback;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatClient extends WebSocketAdapter {
    private String pw;
    /**
     * Gates only the notification in the usermsg branch of onTextMessage. Notifications raised
     * inside processMessage, for private or referring messages, do not check it.
     */
    private boolean notify=true;
    /**
     * Sent with the login handshake and the message-list requests, and used to filter userison
     * frames. The constructor overwrites this default.
     */
    private String room="dating";
    /**
     * Reported to the server in the myID handshake. It stays 0 unless setVersion runs before the
     * yourID frame arrives.
     */
    private int versionCode;
    private long lastPing;
    /**
     * Time in milliseconds of the last frame handed to the socket, stamped by send.
     */
    private long lastSentMessage;
    private final Notifyer nm;
    /**
     * isConnected asks the socket directly and does not read this flag.
     */
    private boolean connected;
    /**
     * Find callbacks keyed by collection name; a later find on the same collection replaces the
     * earlier callback. processObject looks them up only under the keys usermsg, users and facts,
     * so finds on other collection names never reach their callback.
     */
    private HashMap<String, FindCallback> fcs=new HashMap<>();
    /**
     * Pending ping listeners keyed by user id. Each listener is removed when that user's pong
     * arrives. A second ping to the same user before the reply replaces the first listener.
     */
    private HashMap<String, PongListener> pongs=new HashMap<>();
    /**
     * Only the most recent checkIfNameExists callback is kept. It fires both on a nameexists frame
     * and on an error whose err is nameexists, and it is never cleared.
     */
    private NameExistsCallback nec;
    /**
     * Refreshed on every received text frame, and initialized at construction so it has a value
     * before any frame arrives.
     */
    private long lastHeartBeat;
    /**
     * Set by getChessState and invoked for every incoming chess frame.
     */
    private FindCallback chessCallback;
    /**
     * Receives the raw userprofile frame; only the latest getProfile caller is kept.
     */
    private OnProfileReceived opr;

    /**
     * In most request builders here, a JSONException is shown as a toast and the possibly partial
     * object is still sent. This method follows that pattern.
     */
    public void setChessState(int player, String map){
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "setChessState");
            json.accumulate("player", player);
            json.accumulate("map", map);
        }
        catch (JSONException e) {
            toast(e.getMessage());
        }
        send(json);
    }

    public void getChessState(int player, FindCallback fc){
        // The callback is stored before sending, so it is in place when onTextMessage dispatches
        // the chess frames. A later call replaces it for all subsequent chess frames.
        this.chessCallback=fc;
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "getChessState");
            json.accumulate("player", player);
        }
        catch (JSONException e) {
            toast(e.getMessage());
        }
        send(json);
    }

    /**
     * Results arrive as next-type frames and go through processObject. That method routes nextmsg
     * to the callback under usermsg, nextuser to users and nextfact to facts. For example,
     * find(filter, sort, "users", fc) followed by a nextuser frame builds a User and passes it to
     * fc.next.
     */
    public void find(JSONObject filter, JSONObject sort, String collection, FindCallback fc){
        fcs.put(collection, fc);
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "find");
            json.accumulate("filter", filter);
            json.accumulate("sort", sort);
            json.accumulate("collection", collection);
        }
        catch (JSONException e) {
            toast(e.getMessage());
        }
        send(json);
    }

    public void glogin(String token){
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "glogin");
            json.accumulate("token", token);
        }
        catch (JSONException e) {
            toast(e.getMessage());
        }
        send(json);
    }

    /**
     * This public overload sends a visibility change. The private toggle_message(JSONObject)
     * handles incoming toggle_message frames.
     */
    public void toggle_message(String lang, String id, boolean visible){
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "toggle_message");
            json.accumulate("id", id);
            json.accumulate("visible", visible);
            json.accumulate("lang", lang);
        }
        catch (JSONException e) {
            toast(e.getMessage());
        }
        send(json);
    }
    public void close() {
        // The resulting onDisconnected callback runs onClose, which notifies bs and cancels
        // notifications.
        ws.disconnect();
    }
    public boolean isConnected() {
        // Reads the socket state directly, so the result does not depend on whether listener
        // callbacks have updated the connected field yet.
        return ws.isOpen();
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
        super.onUnexpectedError(websocket, cause);
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
        // Marks the client disconnected and hands the exception to bs.error before the adapter's
        // default handling runs.
        connected=false;
        bs.error(exception);
        super.onConnectError(websocket, exception);
    }

    public void posMods(){
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "possible_mods");
        }
        catch (JSONException e) {
            toast(e.toString());
        }
        send(json);
    }

    /**
     * Asks for the next result of the cursor that find opened on this collection. The answer comes
     * back as a next-type frame handled by processObject.
     */
    public void next(String collection) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "next");
            json.accumulate("collection", collection);
        }
        catch (JSONException e) {
            toast(e.toString());
        }
        send(json);
    }

    public void clearCursor(String collection) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "clearCursor");
            json.accumulate("collection", collection);
        }
        catch (JSONException e) {
            toast(e.toString());
        }
        send(json);
    }

    /**
     * Timestamp-only next request; onTextMessage sends it when a refresh_cursor frame with reason
     * ts arrives.
     */
    public void next(long ts) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "next");
            json.accumulate("ts", ts);
        }
        catch (JSONException e) {
            toast(e.toString());
        }
        send(json);
    }
    public void next(long ts, String collection) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "next");
            json.accumulate("collection", collection);
        }
        catch (JSONException e) {
            toast(e.toString());
        }
        send(json);
    }

    public void getUnseen() {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "getunseen");
        }
        catch (JSONException e) {
            toast(e.toString());
        }
        send(json);
    }

    /**
     * Sends a findOne query whose return_type asks for a nameexists reply. Unlike most builders, a
     * JSONException is silently ignored here. nec is called only when a nameexists frame or a
     * nameexists error comes back; no callback reports that a name is free.
     */
    public void checkIfNameExists(String name, NameExistsCallback c) {
        nec=c;
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "findOne");
            json.accumulate("return_type", "nameexists");

            JSONObject filter = new JSONObject();
            filter.accumulate("name", name);
            json.accumulate("filter",filter);
        }
        catch (JSONException e) {
        }
        send(json);
    }

    /**
     * Keeps only this caller's listener, and the reply arrives as a userprofile frame. A
     * JSONException is ignored and the partial object is still sent.
     */
    public void getProfile(String id, OnProfileReceived opr) {
        this.opr=opr;
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "userprofile");
            json.accumulate("id", id);
        }
        catch (JSONException e) {
        }
        send(json);
    }

    public void toggleModerator(String id, boolean mod) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "toggle_moderator");
            json.accumulate("id", id);
            json.accumulate("moderator", mod);
        }
        catch (JSONException e) {
        }
        send(json);
    }
    /**
     * duration is sent unchanged. On the receiving side, processBan adds a received duration to
     * the current time in milliseconds.
     */
    public void banUser(String id, long duration) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "ban");
            json.accumulate("id", id);
            json.accumulate("duration", duration);
        }
        catch (JSONException e) {
        }
        send(json);
    }

    public void showAllNotifications(boolean show) {
        this.notify=show;
    }

    public void setNick(String nick) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "setname");
            json.accumulate("name", nick); }
        catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);
    }

    public void ping(String user, PongListener pl) {
        // The listener is registered before sending. The peer's client answers a ping by echoing
        // the text as a pong, and processMessage then removes and calls the listener keyed by that
        // sender id.
        pongs.put(user, pl);
        Message m=new Message();
        m.setType("ping");
        m.setMessage("ping");
        m.setTo(user);
        sendMessage(m);
    }

    public void sendMessage(Message msg){
        JSONObject json = new JSONObject();
        try {
            json.accumulate("country", msg.getCountry());
            json.accumulate("type", "usermsg");
            json.accumulate("to", msg.getTo());
            json.accumulate("message", msg.getMessage());
            json.accumulate("message_type", msg.getType());
            // lang and refer are added only when set, so otherwise the server receives no key for
            // them.
            if(msg.getLang()!=null)
            json.accumulate("lang", msg.getLang());
            if(msg.getRefer()!=null)
                json.accumulate("refer", msg.getRefer());

        }
        catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);

    }

    public void updateMessage(Message msg, String newMessage){
        JSONObject json = new JSONObject();
        try {
            // Carries the original message's id and fields together with the replacement text.
            // Incoming updateMessage frames that have _id and message are passed to
            // bs.updateMessage.
            json.accumulate("_id", msg.getId());
            json.accumulate("country", msg.getCountry());
            json.accumulate("type", "updateMessage");
            json.accumulate("to", msg.getTo());
            json.accumulate("message", newMessage);
            json.accumulate("message_type", msg.getType());
            if(msg.getLang()!=null)
                json.accumulate("lang", msg.getLang());
            if(msg.getRefer()!=null)
                json.accumulate("refer", msg.getRefer());

        }
        catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);
    }

    public void errReport(String message) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "usermsg");
            json.accumulate("message", message);
            json.accumulate("message_type", "error_report");
            // Uses the lang field, which is captured from bs in the constructor or replaced by
            // getMessagesList(boolean, String). Receiving clients show error_report messages only
            // to admins; see processMessage.
            if(lang!=null)
            json.accumulate("lang", lang);

        }
        catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);

    }

    public void deleteMessage(String id) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "delete");
            json.accumulate("id", id); }
        catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);

    }

    /**
     * Set from bs.getLang at construction and replaced by each getMessagesList(boolean, String)
     * call, including with null. errReport reads it.
     */
    private String lang;

    public void getMessagesList(boolean justVisible, String lang){
        // The field is overwritten before the request is built, so a null lang also clears the
        // value that errReport uses.
        this.lang=lang;
        JSONObject json = new JSONObject();
        try {
            if(justVisible)
                json.accumulate("visible", false);
            json.accumulate("type", "messagelist");
            if(lang!=null)
            json.accumulate("lang", lang);
            json.accumulate("room", room);
        } catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);
    }

    /**
     * Requests text messages from one sender within the current room.
     */
    public void getMessagesList(String from){
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "messagelistfrom");
            json.accumulate("message_type", "text");
            json.accumulate("from", from);
            json.accumulate("room", room);
        } catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);
    }

    public void getLanguages() {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "getlanguages");
        } catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);
    }

    public void getMessageHistory(String from, String to){
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "messagehistory");
            json.accumulate("message_type", "text");
            json.accumulate("from", from);
            json.accumulate("to", to);

        } catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);
    }

    /**
     * Receives every UI-facing effect: toasts, user and message lists, login state, admin and
     * moderator flags, and errors.
     */
    private final BroadcastSender bs;
    private WebSocket ws;

    public void setUser(String id, String pw) {
        this.pw=pw;
    }

    public ChatClient(URI endpoint, BroadcastSender bs, Notifyer nm, String room) throws IOException, WebSocketException {
        // Creates the socket with a 20 second connect timeout but does not connect. Keep-alive is
        // enabled on the underlying socket, and this object is registered as listener, so every
        // frame flows into onTextMessage.
        WebSocketFactory wsf = new WebSocketFactory().setConnectionTimeout(20000);
        ws = wsf.createSocket(endpoint);
        ws.getSocket().setKeepAlive(true);
        ws.addListener(this);
        this.room=room;
        this.lastHeartBeat = System.currentTimeMillis();
        this.bs = bs;
        this.nm = nm;
        // Gives errReport a language before any message list is requested.
        lang=bs.getLang();
    }

    /**
     * Must run before the server's yourID frame for the value to reach the handshake.
     */
    public void setVersion(int version) {
        this.versionCode=version;
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        connected=true;
        // Empties bs's user list on each (re)connect, so the presence list is rebuilt from the
        // userison frames that follow.
        bs.clearUsers();

        super.onConnected(websocket, headers);
    }

    private void send(JSONObject json){
        // Every outgoing frame passes through here, which is what keeps lastSentMessage current.
        ws.sendText(json.toString());
        lastSentMessage=System.currentTimeMillis();
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        bs.toast("disconnected...");
        // Passes code 0 and a null reason; onClose does the same cleanup whatever arguments it
        // gets.
        onClose(0, null, closedByServer);
    }

    public void connect() throws IOException{
        // Starts a connection only while the socket is not open, so calling this while open does
        // nothing. The outcome arrives later through onConnected or onConnectError.
        if(!ws.isOpen()) {
            ws.connectAsynchronously();
            bs.toast("reconnect...");
        }
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) {
        // Any received frame counts as a heartbeat, even one that later fails to parse.
        lastHeartBeat=System.currentTimeMillis();
        try {
            JSONObject json=new JSONObject(text);

            // A frame without a type stays empty, matches no branch and is shown raw by the final
            // else.
            String type="";
            if(json.has("type"))
                type= json.getString("type");

            if(type.equals("youAreOnline")) {
                // The server confirms login; when it also sends the user document, that becomes
                // bs's current user.
                bs.onLoggedIn();
                if(json.has("doc"))
                {
                    User u=processUser(json.getJSONObject("doc"));
                    bs.setUser(u);
                }
            }
            else
            if(type.equals("yourID")) {
                // Login handshake: the client answers with a myID frame carrying the stored id and
                // password, a color derived from the id, an empty name, the room, versionCode and
                // device info.
                JSONObject send = new JSONObject();
                send.accumulate("type", "myID");
                send.accumulate("myID", bs.getMyID());
                bs.toast(bs.getMyID());
                send.accumulate("pw", bs.getMyPW());
                int color=Util.getColorFromId(bs.getMyID());
                send.accumulate("color", color);
                send.accumulate("name", "");
                send.accumulate("room", room);
                send.accumulate("version", versionCode);
                send.accumulate("info", bs.getDeviceInfo());
                send(send);

                // A stored id of "0" never triggers the announcement. Otherwise a first-time user
                // sends iAamNew once and is then marked as no longer new.
                if(!bs.getMyID().equals("0")&& bs.isNewUser())
                {
                    iAmNew();
                    bs.setNotNewUser();
                }
                bs.connected();
            }
                else
                if(type.equals("YourNewID")){
                // The server assigned fresh credentials. They are saved only when both id and pw
                // are present, then the same new-user check and connected call as in yourID
                // follow.
                if(json.has("id")&&json.has("pw"))
            {
                bs.saveUser(json.getString("id"),json.getString("pw"));
            }
                if(!bs.getMyID().equals("0")&& bs.isNewUser())
                {
                    iAmNew();
                    bs.setNotNewUser();
                }
                bs.connected();
            }
            else
                if(type.equals("nameexists")){
                    if(nec!=null)
                        nec.nameExists();
                }
                else
                if(type.equals("error")){
                    if(json.has("err"))
                    {
                        String err=json.getString("err");
                        // Bad credentials discard the stored user through bs.resetUser before the
                        // error is shown.
                        if(err.equals("wrongpw")||err.equals("wrongid"))
                        {
                            resetUser();
                            toast(err);
                        }
                        else
                            if(err.equals("nameexists"))
                        {
                            if(nec!=null)
                                nec.nameExists();

                        }
                        else
                        {
                            // Any other error is shown, and bs drops its pending text message.
                            toast(err);
                            bs.clearMsg("text");
                        }
                    }
                }
            else
            if(type.equals("received")) {
                // Acknowledgement of a sent message; bs clears its pending entry of that
                // message_type.
                if (json.has("message_type")) {
                    String message_type = json.getString("message_type");
                    bs.clearMsg(message_type);
                }
            }
                else
            if(type.equals("youareadmin")) {
                    // Admin implies moderator. Admins also request the language list, whose
                    // entries arrive as lang frames.
                    bs.setAdmin(true);
                    bs.setModerator(true);
                getLanguages();
                bs.connected();
            }
            else if(type.equals("youaremoderator")) {
                bs.setModerator(true);
                bs.connected();
            }
            else
            if(type.equals("updateMessage")) {
                if (json.has("_id") && json.has("message")) {
                    String id= json.getString("_id");
                    String msg= json.getString("message");
                    bs.updateMessage(id, msg);
                }
            }
            else
            if(type.equals("usermsg")) {
                // processMessage returns null for frames lacking from or _id and for most control
                // types it handles itself (ping, pong, ban, shake and others). Only chat messages,
                // plus opened authlog entries for admins, reach bs and the notifier here.
                Message m = processMessage(json);
                if(m!=null) {
                    bs.addMessage(m);

                    if (notify)
                        nm.addNotification(m.getId(), m.getFrom(), m.getTo(), m.getName(), m.getMessage(), false);
                }
            }
            else if(type.equals("next")||type.equals("nextuser")||type.equals("nextfact")||type.equals("nextmsg"))
            {
                // The plain next type also reaches processObject, but matches none of its cases
                // there, so nothing is delivered for it.
                processObject(json, type);
            }

            else if(type.equals("userison")) {
                User u=processUser(json);
                // Users in other rooms are ignored, and a frame without an id yields null and is
                // skipped.
                if(u!=null&&room.equals(u.getRoom()))
                    bs.addUser(u);
            }
            else if(type.equals("userisoff")) {
                removeUser(json);
            }
            else if(type.equals("delete")) {
                delete(json);
            }
            else if(type.equals("toggle_message")) {
                toggle_message(json);
            }
            else if(type.equals("lang")) {
                bs.addLang(json.getString("lang"));
            }
            else if(type.equals("userprofile")) {
                // A profile arriving when no getProfile listener was ever set is dropped.
                if(opr!=null)
                    opr.setProfile(json);
            }
            else
            if(type.equals("seen")) {
                if (json.has("id")) {
                    String id = json.getString("id");
                    bs.seenFromServer(id);
                }
            }
            else
            if(type.equals("refresh_cursor"))
            {
                // Only the ts reason is handled; the cursor is re-requested from 1001 ms before
                // the given ts. For example, ts 50000 sends next with ts 48999. A frame without
                // reason throws and ends up as a toast.
                if(json.getString("reason").equals("ts")) {
                    next(json.getLong("ts")-1001);
                }
            }
            else
            if(type.equals("chess"))
                chessCallback.next(json);
            else{
                // Unknown types are shown raw as a toast.
                toast(text);
            }
        } catch (JSONException e) {
            // Malformed JSON, or a missing required key such as lang in a lang frame, ends here as
            // a toast and the frame is otherwise ignored.
            toast(e.getMessage());
        }
    }

    /**
     * Echoes a ping's text back to its sender as a pong usermsg. Unlike most builders, it sends
     * nothing if the object cannot be built.
     */
    private void pong(String user, String message) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "usermsg");
            json.accumulate("to", user);
            json.accumulate("message", message);

            json.accumulate("message_type", "pong");


        } catch (JSONException e) {
            bs.toast(e.getMessage());
            return;
        }
        send(json);
    }

    private void resetUser() {
        bs.resetUser();
    }

    private void toggle_message(JSONObject json) throws JSONException {
        // Echoes that lack any of id, visible or from are ignored.
        if(json.has("id")&&json.has("visible")&&json.has("from")) {
            String id=json.getString("id");
            boolean visible=json.getBoolean("visible");
            String from=json.getString("from");
            bs.toggle_message(id, visible,from);
        }
    }

    private void delete(JSONObject json) throws JSONException {
        if(json.has("id")) {
            String id=json.getString("id");
            bs.deleteMessage(id);
        }
    }

    public void onClose(int code, String reason, boolean remote)
    {
        // The same cleanup runs for every disconnect, whatever the code, reason or remote flag.
        connected=false;
        bs.disconnected();
        nm.cancelAll();
    }

    public void onError(Exception e)
    {
        connected=false;
        bs.error(e);
    }

    private void iAmNew() {
        // Tells bs first, then announces the own id as an iAamNew usermsg, which receiving clients
        // pass to bs.newUser in processMessage.
        bs.iAmNew();
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "usermsg");
            json.accumulate("message", bs.getMyID());
            json.accumulate("message_type", "iAamNew");
        } catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);
    }

    /**
     * Incoming seen frames with an id are passed to bs.seenFromServer.
     */
    public void seen(String id){
        JSONObject json = new JSONObject();
        try {
            json.accumulate("type", "seen");
            json.accumulate("id", id);
        } catch (JSONException e) {
            bs.toast(e.getMessage());
        }
        send(json);
    }

    private void toast(String text) {
        bs.toast(text);
    }

    /**
     * Maps the frame type to a parser and a callback key: nextmsg goes to processMessage and
     * usermsg, nextuser to processUser and users, nextfact to processFact and facts. Because
     * nextmsg results go through processMessage, its side effects such as notifications, shakes or
     * pongs also fire for cursor results. A null object or a missing callback drops the result.
     */
    private void processObject(JSONObject json, String type) throws JSONException {
        Object obj=null;
        FindCallback fc=null;
        if(type.equals("nextmsg")){
            obj=processMessage(json);
            fc=fcs.get("usermsg");
        }
        else if(type.equals("nextuser")){
            obj=processUser(json);
            fc=fcs.get("users");

        }
        else if(type.equals("nextfact")){
            obj=processFact(json);
            fc=fcs.get("facts");
        }
        if(fc!=null&&obj!=null)
            fc.next(obj);

    }

    private Message processMessage(JSONObject json) throws JSONException {

        // Builds a Message only when the frame has both from and _id, and otherwise returns null.
        // Optional fields are copied when present. The message_type then decides the outcome:
        // text, html and chess are returned, control types are acted on here and mostly return
        // null, and a frame without message_type is returned as is.
        Message m=null;
        if(json.has("from")){
            String from=json.getString("from");
            if(json.has("_id"))
            {
                final String id=json.getString("_id");
                m=new Message(id);
                m.setFrom(from);
                if(json.has("message"))
                    m.setMessage(json.getString("message"));
                if(json.has("updatedMessage"))
                    m.setUpdatedMessage(json.getString("updatedMessage"));
                if(json.has("name")) {
                    String name = json.getString("name");
                    m.setName(name);
                }
                // Defaults to false, so a frame without seen counts as unseen and can raise the
                // notifications below.
                boolean seen=false;
                if(json.has("seen")){
                    seen=json.getBoolean("seen");
                    m.setSeen(seen);
                }
                String to=null;
                if(json.has("to")){
                    to = json.getString("to");
                    m.setTo(to);
                }
                if(json.has("refer")){
                    String refer = json.getString("refer");
                    m.setRefer(refer);
                    // A message referring to our own id raises a highlighted notification unless
                    // it is already seen, independent of the notify flag.
                    if(refer.equals(bs.getMyID())&&!seen) {
                        nm.addNotification(id, from, to, m.getName(), m.getMessage(), true);
                    }
                    if(json.has("refer_color"))
                        m.setReferColor(json.getInt("refer_color"));
                }
                if(json.has("lang")) {
                    String lang = json.getString("lang");
                    m.setLang(lang);
                }
                if(json.has("country")) {
                    String country = json.getString("country");
                    m.setCountry(country);
                }
                if(json.has("admin")) {
                    boolean admin = json.getBoolean("admin");
                    m.setAdmin(admin);
                }
                // The ban flag is read only when the local user is admin.
                if(bs.isAdmin())
                    if(json.has("baned")) {
                        boolean banned = json.getBoolean("baned");
                        m.setBanned(banned);
                    }
                if(json.has("moderator")) {
                    boolean moderator = json.getBoolean("moderator");
                    m.setModerator(moderator);
                }

                if(json.has("toggled_from")) {
                    String toggled_from = json.getString("toggled_from");
                    m.setToggledFrom(toggled_from);
                }
                if(json.has("ts")) {
                    long ts = json.getLong("ts");
                    m.setTs(ts);
                }
                if(json.has("color")) {
                    int color = json.getInt("color");
                    m.setColor(color);
                }
                else
                    m.setColor(Util.getColorFromId(m.getFrom()));
                if(json.has("visible")) {
                    m.setVisible(json.getBoolean("visible"));
                }
                if(json.has("message_type")){
                    String type= json.getString("message_type");
                    m.setType(type);
                    if(type.equals("text")||type.equals("html")||type.equals("chess"))
                    {
                        if(type.equals("text")||type.equals("html")) {
                            // A text or html message addressed to our id is marked private and
                            // notifies unless seen.
                            if(to!=null&&to.equals(bs.getMyID()))
                            {
                                m.setPrivate(true);
                                if(!seen)
                                    nm.addNotification(id, from, to, m.getName(), m.getMessage(), true);
                            }
                        }
                        // Admins and moderators see sender names, plus the sender's client version
                        // when bs knows that user.
                        if(bs.isAdmin()||bs.isModerator()) {
                            User u=bs.getUser(m.getFrom());
                            if(u!=null)
                                m.setVersion(u.getVersion());
                            m.setDisplayName(true);
                        }
                        else m.setDisplayName(false);
                    }
                    else
                    if(type.equals("shake"))
                    {
                        bs.shake(m.getMessage());
                        return null;
                    }
                    else
                    if(type.equals("ban"))
                    {
                        processBan(json);
                        return null;
                    }
                    else
                    if(type.equals("iAamNew")){
                        bs.newUser(m.getMessage());
                        return null;
                    }
                    else
                    if(type.equals("error_report")){
                        if(bs.isAdmin()) {
                            bs.addMessage(m);
                            bs.toast(m.getMessage());
                            bs.sound(4, 800);
                        }
                        return null;
                    }
                    else
                    if(type.equals("authlog"))
                    {
                        if(bs.isAdmin())
                        {
                            bs.addMessage(m);
                            bs.toast(m.getMessage());
                            // An authlog containing "opened" plays a different sound and is
                            // returned to the caller. Other authlog entries return null after
                            // their sound.
                            if(m.getMessage().contains("opened")) {
                                bs.sound(10, 1400);
                                return m;
                            }
                            bs.sound(6, 400);
                        }
                        return null;
                    }
                    else
                        if(type.equals("ping"))
                        {
                            pong(from,m.getMessage());
                            return null;
                        }else
                        if(type.equals("pong"))
                        {
                            // Removing the listener makes each ping answer one-shot; a pong with
                            // no pending listener is ignored.
                            PongListener pl=pongs.remove(from);
                            if(pl!=null)
                                pl.pong(from);
                            return null;
                        }
                        else{
                            // Unrecognised message types are shown only to admins and never
                            // returned.
                            if(bs.isAdmin()) {
                                bs.addMessage(m);
                            }
                            return null;
                        }
                }

            }
        }
        return m;
    }

    /**
     * Returns null without _id; otherwise s, p and username fill subject, predicate and user name
     * when present.
     */
    private Fact processFact(JSONObject json) throws JSONException {

        Fact f=null;

        if(json.has("_id"))
        {
                final String id=json.getString("_id");
                f=new Fact(id);
                if(json.has("s"))
                    f.setSubject(json.getString("s"));
                if(json.has("p"))
                    f.setPredicat(json.getString("p"));
                if(json.has("username"))
                    f.setUserName(json.getString("username"));
        }
        return f;
    }

    private User processUser(JSONObject json) throws JSONException {
        User user=null;

                // Returns null without an id. An absent or empty name becomes "User " plus the id,
                // for example id 42 gives "User 42".
                if(json.has("id")){
                    String id = json.getString("id");
                    user = new User(id);
                    String name;
                    if(json.has("name"))
                    {
                        name = json.getString("name");
                        user.setName(name.equals("")?"User "+json.getString("id"):name);
                    }
                    else
                    {
                        name = "User "+json.getString("id");
                        user.setName(name);
                    }
                    if(json.has("admin")) {
                        boolean admin = json.getBoolean("admin");
                        user.setAdmin(admin);
                    }
                    if(json.has("moderator")) {
                        boolean mod = json.getBoolean("moderator");
                        user.setModerator(mod);
                    }
                    // A JSON null color is skipped, leaving User's own default.
                    if(json.has("color")&&!json.isNull("color")) {
                        int color = json.getInt("color");
                        user.setColor(color);
                    }
                    if(json.has("version"))
                    user.setVersion(json.getString("version"));
                    else
                    {
                        // Without a version in the frame, the version of the same user already
                        // known to bs is carried over, so presence updates lacking it keep the old
                        // value.
                        User u=bs.getUser(user.getId());
                        if(u!=null)user.setVersion(u.getVersion());
                    }
                    if(json.has("room")){
                        String rm = json.getString("room");
                        user.setRoom(rm);
                    }
                    if(json.has("rockets")){
                        int rockets = json.getInt("rockets");
                        user.setRockets(rockets);
                    }

                }
        return user;
    }

    private void removeUser(JSONObject json) throws JSONException {
        // Removes the user from bs and then asks bs to refresh its user list.
        if(json.has("id")){
            String id = json.getString("id");
            bs.deleteUser(id);
            bs.refreshUsers();
        }
    }

    private void processBan(JSONObject json) throws JSONException {
        if(json.has("message"))
        {
            // The message field holds a nested JSON string with an id and an optional duration. It
            // is parsed before the sender checks, so a malformed payload throws to onTextMessage
            // even when it comes from another sender.
            JSONObject data=new JSONObject(json.getString("message"));
            // only bans sent by the server account are accepted
            if(!json.has("from"))return;
            if(!json.getString("from").equals("132"))return;
            if(bs.debug())
            toast("ban from server: "+data.getString("id"));
            // The ban applies only when the id is ours. The end time is now plus duration in
            // milliseconds, so duration 60000 bans for one minute from receipt.
            if(data.getString("id").equals(bs.getMyID()))
            if(data.has("duration"))
                bs.setBanned(System.currentTimeMillis()+data.getLong("duration"));
        }
    }
}
