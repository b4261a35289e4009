/*
 * Contract for posting one notification per message and for cancelling all of them.
 */
package com.calvitix.chat;

public interface Notifyer {
    void addNotification(String messageId, String from, String to, String title, String text, boolean playSound);
    void cancelAll();
}
