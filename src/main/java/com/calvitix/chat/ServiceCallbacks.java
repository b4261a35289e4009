/*
 * Listener contract for chat events: connection and login changes, user list updates, and message
 * additions, edits, deletions, visibility toggles, shakes and seen receipts.
 */
package com.calvitix.chat;

public interface ServiceCallbacks {
    void updateMessage(String id, String text);
    void shake(String messageId);
    void onLoggedIn();
    void connected();
    void disconnected();
    void seenFromServer(String messageId);
    void refreshUsers();
    void newUser(String user);
    void addUser(User user);
    void clearMsg(String messageType);
    void addMessage(Message message);
    void deleteMessage(String id);
    void toggleMessage(String id, boolean visible, String from);
    void setSystemMessage(String message);
}
