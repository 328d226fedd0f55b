/*
 * Shows a chat between the user and a rider, with the user's messages in the sender layout and all
 * others in the receiver layout. Two ids, the newest user message and the newest message from the
 * other side, decide which rows show the time and the sent tick; they are recomputed from the
 * whole list on construction and on each addMsg. A user message whose sent flag is -1 shows an
 * icon that opens a Resend menu. resendMessage posts the message again through Api and writes the
 * outcome both to ChatDatabase and to the in-memory message before redrawing.
 */
package com.lanlano.liquifyzm.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlano.liquifyzm.R;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.ChatDatabase;
import com.lanlano.liquifyzm.models.ChatMessage;
import com.lanlano.liquifyzm.models.Rider;
import com.lanlano.liquifyzm.models.User;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SENDER_VIEW = 0;
    private static final int RECEIVER_VIEW = 1;

    /**
     * Not final because addMsg creates a list when none was given.
     */
    private ArrayList<ChatMessage> messages;
    private final User user;
    private final Rider rider;
    private final Context c;

    // Used to decide when to show 'sent' and 'time sent' icons/text
    private String lastSenderMsgId = null;
    private String lastReceiverMsgId = null;

    public ChatAdapter(ArrayList<ChatMessage> messages, User user, Rider rider, Context c) {

        this.messages = messages;
        this.user = user;
        this.rider = rider;
        this.c = c;
        updateLastMsgIds(messages);
    }

    /**
     * Walks the list in order so the last message of each side wins, e.g. [u1, r1, u2] gives
     * sender u2 and receiver r1. Ids are not cleared first, so an empty list keeps the earlier
     * values, and any sender other than "user" counts as the receiver side.
     */
    public void updateLastMsgIds(ArrayList<ChatMessage> chat){

        for (ChatMessage chatMessage : chat){
            if (chatMessage.getSender().equals("user")){
                lastSenderMsgId = chatMessage.getId();
            } else {
                lastReceiverMsgId = chatMessage.getId();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        // viewType comes from getItemViewType, which only returns SENDER_VIEW or RECEIVER_VIEW.
        if (viewType == SENDER_VIEW){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sender, parent, false);
        }
        if (viewType == RECEIVER_VIEW){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_receiver, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;
        final ChatMessage chatMessage = messages.get(position);

        // Display
        viewHolder.msg.setText(chatMessage.getMsg());
        viewHolder.msgTime.setText(chatMessage.getTimestamp());

        // Check if last/latest message sent/received and hide/show sent icon/message time
        if (chatMessage.getId().equals(lastSenderMsgId) || chatMessage.getId().equals(lastReceiverMsgId)){
            viewHolder.msgTime.setVisibility(View.VISIBLE); // show message time
            if (chatMessage.getId().equals(lastSenderMsgId)){
                // The sent icon appears only when getSent() is 1, also on a row recycled from a sent
                // message.
                if (chatMessage.getSent() == 1) {
                    viewHolder.msgSentIcon.setVisibility(View.VISIBLE); // show sent icon
                } else {
                    viewHolder.msgSentIcon.setVisibility(View.GONE);
                }
            }
        } else {
            viewHolder.msgTime.setVisibility(View.GONE); // hide message time
            // Only user rows hide the sent icon here; receiver rows skip this step.
            if (chatMessage.getSender().equals("user")) {
                viewHolder.msgSentIcon.setVisibility(View.GONE); // hide sent icon
            }
        }

        // Check if message was sent
        if (chatMessage.getSender().equals("user")) {
            // getSent() of -1 marks a failed send. Any other value hides the failure icon.
            if (chatMessage.getSent() == -1) {
                viewHolder.msgNotSentIcon.setVisibility(View.VISIBLE);
                viewHolder.msgNotSentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);

                        // The single entry gets item id Menu.NONE, which is why the switch below
                        // matches on Menu.NONE.
                        popupMenu.getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, "Resend");
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case Menu.NONE:
                                        Toast.makeText(c, "Resending...", Toast.LENGTH_SHORT).show();
                                        // The toast appears at once; the message's icon only
                                        // changes when the resend reply arrives.
                                        resendMessage(chatMessage);
                                        break;
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                });
            } else {
                viewHolder.msgNotSentIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One holder type serves both layouts; each field is looked up by id in whichever layout was
     * inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView msgNotSentIcon;
        final ImageView msgSentIcon;
        final TextView msg;
        final TextView msgTime;
        final TextView msgNotSentMsg;
        ViewHolder(View itemView) {
            super(itemView);
            msgNotSentIcon = itemView.findViewById(R.id.msgNotSentIcon);
            msgSentIcon = itemView.findViewById(R.id.msgSentIcon);
            msg = itemView.findViewById(R.id.msg);
            msgTime = itemView.findViewById(R.id.msgTime);
            msgNotSentMsg = itemView.findViewById(R.id.msgNotSentMsg);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Any sender value other than "user" maps to the receiver layout.
        if (messages.get(position).getSender().equals("user")) {
            return SENDER_VIEW;
        }
        return RECEIVER_VIEW;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void addMsg(ChatMessage msg){

        if (messages == null){
            messages = new ArrayList<ChatMessage>();
        }
        // Appending to the end keeps the list's order, which updateLastMsgIds relies on to pick
        // the newest ids.
        messages.add(msg);
        updateLastMsgIds(messages);
        notifyDataSetChanged();
    }

    public ChatMessage getItem(int index){
        return messages.get(index);
    }

    /**
     * Linear search by id; returns null when no message matches, and setSent and setNotSent call
     * straight on the result.
     */
    public ChatMessage getItem(String msgId){
        for (ChatMessage chatMessage : messages){
            if (chatMessage.getId().equals(msgId)){
                return chatMessage;
            }
        }
        return null;
    }

    public void setSent(String msgId){
        // 1 marks sent and -1 marks failed, the two values onBindViewHolder checks for the tick
        // and the failure icon.
        getItem(msgId).setSent(1);
        notifyDataSetChanged();
    }

    public void setNotSent(String msgId){
        getItem(msgId).setSent(-1);
        notifyDataSetChanged();
    }

    public void resendMessage(final ChatMessage chatMessage){

        final ChatDatabase chatDb = new ChatDatabase(c);

        // Send msg
        Api api = new Api(c, new Api.ApiJsonResponse() {
            @Override
            public void OnReceivedResponse(boolean success, JSONObject jsonObject) {
                if (success) {
                    try {
                        // "message" is read before the success and error keys, so a reply without
                        // it goes to the catch block and marks the message not sent even if
                        // "success" is present.
                        Log.e("Api", jsonObject.getString("message"));
                        if (jsonObject.has("success")) {
                            Log.e("Api", "Successful");
                            chatDb.setMyMsgSent(chatMessage.getId());
                            setSent(chatMessage.getId());
                            notifyDataSetChanged();
                        }
                        // Checked separately from "success", so a reply carrying both keys ends as
                        // not sent.
                        if (jsonObject.has("error")) {
                            Log.e("Api", "Failure");
                            chatDb.setMyMsgNotSent(chatMessage.getId());
                            setNotSent(chatMessage.getId());
                            notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // Set my message not sent
                        chatDb.setMyMsgNotSent(chatMessage.getId());
                        setNotSent(chatMessage.getId());
                        notifyDataSetChanged();
                    }
                } else {
                    // An invalid reply shows the toast and records the message as not sent, both
                    // in the database and in the list.
                    Toast.makeText(c, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();

                    // Set my message not sent
                    chatDb.setMyMsgNotSent(chatMessage.getId());
                    setNotSent(chatMessage.getId());
                    notifyDataSetChanged();
                }
            }
        });
        // The message keeps its original id and timestamp; the recipient is always this adapter's
        // rider.
        api.sendMessage(chatMessage.getSenderId(), rider.getId(), chatMessage.getId(), chatMessage.getMsg(), chatMessage.getTimestamp());
    }
}
