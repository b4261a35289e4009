/*
 * Shows chat messages in a RecyclerView. The caller owns the map from message id to Message, and
 * this adapter keeps only an ordered list of ids that fixes each row's position. Ids are appended
 * with addKey, put in front with addNextKey, or dropped with removeKey. Each bind looks its id up
 * in the shared map. Row clicks and long clicks, and taps on the private-chat, hide and chess
 * buttons, go to MessageCallbacks along with the bound message.
 */
package com.calvitix.dating;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvitix.chat.Message;
import com.calvitix.chat.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder>
{
    private final MyAPP app;
    /**
     * The caller's map is held by reference, so every id in keys needs an entry here by the time
     * its row is bound; a missing one leaves onBindViewHolder with a null message.
     */
    private final HashMap<String, Message> messages;
    private final MessageCallbacks callbacks;
    private ChatService chatService;
    /**
     * Message ids in display order: entry i is row i.
     */
    private final ArrayList<String> keys = new ArrayList<>();
    /**
     * While true, no row shows the button that opens a private chat; while false, only private
     * messages show it.
     */
    private boolean private_chat;

    public MessagesAdapter(MyAPP app, HashMap<String, Message> messages, MessageCallbacks callbacks, ChatService chatService)
    {
        this.app = app;
        this.messages = messages;
        this.callbacks = callbacks;
        this.chatService = chatService;
    }

    /**
     * One listener serves the row and its three buttons, and message is reset on every bind, so
     * callbacks always get the message currently shown in this row.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        private final TextView nick;
        private final TextView msg;
        private final View privateChatButton;
        private final View hidePM;
        private final View chess;
        private Message message;

        ViewHolder(View v)
        {
            super(v);
            nick = (TextView) v.findViewById(R.id.nick);
            msg = (TextView) v.findViewById(R.id.msg);
            privateChatButton = v.findViewById(R.id.privateChatButton);
            hidePM = v.findViewById(R.id.hidePM);
            chess = v.findViewById(R.id.chess);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            privateChatButton.setOnClickListener(this);
            hidePM.setOnClickListener(this);
            chess.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // A tap on the row itself goes to onMessageClick; a tap on a button goes to onClick,
            // which can tell the buttons apart by the view passed.
            if(view == itemView)
                callbacks.onMessageClick(message, view);
            else
                callbacks.onClick(message, view);
        }

        @Override
        public boolean onLongClick(View view)
        {
            // The callback's return value decides whether the long click is consumed.
            return callbacks.onMessageLongClick(message, view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // The position maps to an id through keys, and the id maps to the message through the
        // shared map.
        Message message = messages.get(keys.get(position));
        holder.message = message;
        String name = message.getName();
        // For a message named X with version 3 and time shown, the nick line reads "X (3) "
        // followed by the timestamp, and a check mark may follow.
        if(message.isDisplayName() && message.getVersion() != null)
            name += " (" + message.getVersion() + ")";
        if(message.isTimeShown())
            name += " " + message.getTimestampString();
        // The check mark appears only on addressed messages that were sent by this user and have
        // been seen.
        if(message.getTo() != null && message.seen() && app.getMyID().equals(message.getFrom()))
            name += " \u2713";
        holder.nick.setText(name);
        holder.nick.setTextColor(message.getColor());
        holder.msg.setText(Util.fromHtml(message.getMessageToDisplay()));
        // Hidden messages keep their row but are drawn at half opacity.
        holder.itemView.setAlpha(message.isVisible() ? 1f : 0.5f);
        // getType must not be null here.
        boolean chessMessage = message.getType().equals("chess");
        holder.privateChatButton.setVisibility(message.isPrivate() && !private_chat ? View.VISIBLE : View.GONE);
        holder.hidePM.setVisibility(message.isPrivate() ? View.VISIBLE : View.GONE);
        holder.chess.setVisibility(chessMessage ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount()
    {
        return keys.size();
    }

    /**
     * An id already listed is skipped, so a message delivered twice keeps one row. Otherwise the
     * id is appended and the insertion is reported at the new last position.
     */
    public void addKey(Message message)
    {
        if(keys.contains(message.getId()))
            return;
        keys.add(message.getId());
        notifyItemInserted(keys.size() - 1);
    }

    /**
     * Sends no notify, so a caller that prepends ids must refresh the view itself, for example
     * through notifyDataSetChanged.
     */
    public void addNextKey(Message message)
    {
        keys.add(0, message.getId());
    }

    public void removeKey(String id)
    {
        // An unknown id does nothing. A known one is removed and its position reported, so the
        // rows below it move up by one.
        int position = keys.indexOf(id);
        if(position >= 0)
        {
            keys.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Looks up the id's current position and rebinds that row; an id without a row does nothing.
     */
    public void notifyItemChanged(String id)
    {
        int position = keys.indexOf(id);
        if(position >= 0)
            notifyItemChanged(position);
    }

    /**
     * Returns -1 when the id has no row.
     */
    public int getPosition(String id)
    {
        return keys.indexOf(id);
    }

    public Message getFirst()
    {
        // Gives the top row's message, or null when there are no rows; after addNextKey this is
        // the message most recently put in front.
        return keys.isEmpty() ? null : messages.get(keys.get(0));
    }

    public void clear()
    {
        // Only the id list is emptied: the shared map keeps its messages, and no notify is sent.
        keys.clear();
    }

    public void setChatService(ChatService chatService)
    {
        this.chatService = chatService;
    }

    /**
     * Every row is rebound because each private-chat button's visibility depends on this flag.
     */
    public void setPrivate_chat(boolean private_chat)
    {
        this.private_chat = private_chat;
        notifyDataSetChanged();
    }
}
