/*
 * Single-method callback that is handed a user string on a pong.
 */
package com.calvitix.chat;

public interface PongListener {
    void pong(String user);
}
