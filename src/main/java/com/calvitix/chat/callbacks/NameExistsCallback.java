/*
 * Callback interface with one method, nameExists(), taking no arguments and returning nothing.
 */
package com.calvitix.chat.callbacks;

public interface NameExistsCallback
{
    void nameExists();
}
