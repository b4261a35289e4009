package com.calvitix.dating;

import android.view.View;

import com.calvitix.chat.Message;

abstract interface MessageCallbacks
{
  public abstract void onMessageClick(Message message, View view);

  public abstract boolean onMessageLongClick(Message message, View view);

  public abstract void onClick(Message message, View view);
}
