/*
 * Declares the callbacks that chat code uses to reach its host. They report errors, toasts,
 * connection changes and bans, and push user and message updates such as add, edit, delete,
 * visibility toggles and seen marks. They also ask the host for the stored identity, language,
 * device info, role flags and debug mode. The interface holds no state; whatever implements it
 * owns that state.
 */
package com.calvitix.chat;

import org.json.JSONObject;

public interface BroadcastSender {
    void error(Exception e);
    void toast(String text);
    void clearUsers();
    String getLang();
    String getMyID();
    String getMyPW();
    JSONObject getDeviceInfo();
    boolean isNewUser();
    void setNotNewUser();
    void connected();
    void disconnected();
    void onLoggedIn();
    void saveUser(String id, String pw);
    void resetUser();
    void setUser(User user);
    void clearMsg(String messageType);
    void setAdmin(boolean admin);
    void setModerator(boolean moderator);
    boolean isAdmin();
    boolean isModerator();
    void updateMessage(String id, String message);
    void addMessage(Message message);
    void deleteMessage(String id);
    void toggle_message(String id, boolean visible, String from);
    void seenFromServer(String id);
    void addUser(User user);
    User getUser(String id);
    void deleteUser(String id);
    void refreshUsers();
    void addLang(String lang);
    void iAmNew();
    void newUser(String user);
    void shake(String messageId);
    void sound(int duration, int frequency);
    boolean debug();
    void setBanned(long until);
}
