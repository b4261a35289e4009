/*
 * Callbacks for clicks and long clicks on a message and its view.
 */
package com.calvitix.dating;

import android.view.View;

import com.calvitix.chat.Message;

interface MessageCallbacks
{
  void onMessageClick(Message message, View view);

  boolean onMessageLongClick(Message message, View view);

  void onClick(Message message, View view);
}
