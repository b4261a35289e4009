/*
 * Receives found objects one at a time through next, and removals by id.
 */
package com.calvitix.chat;

public interface FindCallback {
    void next(Object object);
    void remove(String id);
}
