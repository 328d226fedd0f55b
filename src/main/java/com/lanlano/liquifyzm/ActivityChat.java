/*
 * Shows a chat with one rider, whose details arrive as JSON in the launching intent, and sends
 * messages that are stored locally before the server answers. On create, messages load from the
 * chat database into ChatAdapter. While the screen is started, a broadcast receiver hands incoming
 * messages to onNewMessageReceived, which appends them and marks them read. Sending adds the
 * message to the database and the list at once, and the API reply later marks it sent or not sent
 * by its random id. Short sounds play on send and receive once loaded, and a static reference
 * backs isInForeground.
 */
package com.lanlano.liquifyzm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlano.liquifyzm.adapters.ChatAdapter;
import com.lanlano.liquifyzm.api.Api;
import com.lanlano.liquifyzm.databases.ChatDatabase;
import com.lanlano.liquifyzm.databases.LiquifyDatabase;
import com.lanlano.liquifyzm.models.ChatMessage;
import com.lanlano.liquifyzm.models.Rider;
import com.lanlano.liquifyzm.models.User;
import com.lanlano.liquifyzm.receivers.NewMessageReceiver;

import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChat extends AppCompatActivity implements NewMessageReceiver.NewMessageReceivedListener {

    private static final String LOG_TAG = "Chat";
    /**
     * Holds the newest instance; onDestroy clears it only if it still points at that instance, so
     * a newer screen's reference survives.
     */
    private static ActivityChat activityChat;

    private SharedPreferences prefs;

    private NewMessageReceiver newMessageReceiver;

    private ActionBar ab;

    private ChatDatabase chatDb;

    private User user;
    private Rider rider;

    private final boolean isMyMsg = false;

    private RecyclerView rv;
    private LinearLayoutManager layoutManager;
    private ChatAdapter adapter;

    private EditText textInput;
    private FloatingActionButton send;


    private LiquifyDatabase db;

    private SoundPool soundPool;
    private int sendSoundId, receiveSoundId;
    private boolean sendSoundLoaded = false, receiveSoundLoaded = false;

    private float actVolume, maxVolume, volume;
    private AudioManager audioManager;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityChat = this;

        Intent in = getIntent();

        if (in != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<Rider>() {}.getType();

            // Gson returns null for a null string, so a missing rider extra ends up here; the
            // return skips the rest of onCreate, which reads the rider for the title.
            if (gson.fromJson(in.getStringExtra("rider"), type) != null) {
                // Parses the extra a second time to keep the result.
                rider = gson.fromJson(in.getStringExtra("rider"), type);
            } else {
                Toast.makeText(this, "Failed to get rider details", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        chatDb = new ChatDatabase(this);

        db = new LiquifyDatabase(this);
        // The user id comes from default preferences, with 0 when none is stored.
        user = db.getUser(prefs.getInt("user_id", 0));


        setContentView(R.layout.activity_chat);


        ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        ab.setTitle(rider.getFirstName() + " " + rider.getLastName());
        ab.setSubtitle(rider.getMobileNumber());


        rv = findViewById(R.id.rv);
        textInput = findViewById(R.id.textInput);
        send = findViewById(R.id.send);

        layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);


        // Volume is read and controlled on the notification stream
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Playback volume is the current notification volume as a fraction of its maximum; for
        // example, 5 of 7 gives about 0.71. It is read once, so later key presses do not change
        // it.
        actVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        volume = actVolume / maxVolume;

        // Hardware volume keys on this screen adjust the notification stream, the same one the
        // sounds play on.
        this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);


        // Up to 10 sounds can play at once on the notification stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);

        // Loading is asynchronous, so each flag turns true only when its sample id i finishes;
        // sounds requested before that are skipped.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                if (i == sendSoundId) {
                    sendSoundLoaded = true;
                }

                if (i == receiveSoundId) {
                    receiveSoundLoaded = true;
                }
            }
        });

        // These returned ids are the ones the listener above compares against.
        sendSoundId = soundPool.load(this, R.raw.knob, 1);
        receiveSoundId = soundPool.load(this, R.raw.stairs, 1);


        // Scrolling to the last item when the keyboard opens keeps the newest message visible
        // above it.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (isOpen) {
                    if (adapter != null) {
                        rv.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }
        });


        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same trimmed text is checked and sent, so input of only whitespace is
                // rejected.
                String msg = textInput.getText().toString().trim();

                if (msg.isEmpty()) {
                    Toast.makeText(ActivityChat.this, "Message can't be empty", Toast.LENGTH_SHORT).show();
                } else {
                    sendMessage(msg);
                }
            }
        });



        // Needs rider, user and rv set above, because the adapter is built from them.
        loadChatMessages();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // A fresh receiver is registered here and unregistered in onStop, so incoming messages
        // reach this screen only while it is started.
        newMessageReceiver = new NewMessageReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanlano.liquifyzm.chat_message_received");
        registerReceiver(newMessageReceiver, intentFilter);
    }


    @Override
    public void onStop() {
        // Nulling the field after unregistering pairs each onStop with the receiver made by the
        // matching onStart.
        if (newMessageReceiver != null) {
            unregisterReceiver(newMessageReceiver);
            newMessageReceiver = null;
        }

        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // The sounds, and the static reference to this screen, go with it.
        if (soundPool != null) {
            soundPool.release();
        }
        if (activityChat == this) {
            activityChat = null;
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    private void loadChatMessages() {
        // Shows every message the chat database returns, starting scrolled to the newest, then
        // marks them read.
        ArrayList<ChatMessage> msgs = chatDb.getMsgs();

        adapter = new ChatAdapter(msgs, user, rider, this);
        rv.setAdapter(adapter);
        rv.scrollToPosition(adapter.getItemCount() - 1);

        chatDb.setMsgsRead();
    }


    @Override
    public void onNewMessageReceived(ChatMessage msg) {
        // The receive sound plays only after its sample has loaded.
        if (receiveSoundLoaded) {
            playSound(receiveSoundId);
        }

        Log.e(LOG_TAG, "New Message Received:\n" + msg.getMsg());
        Toast.makeText(this, "New Message Received:\n" + msg.getMsg(), Toast.LENGTH_SHORT).show();

        adapter.addMsg(msg);
        rv.scrollToPosition(adapter.getItemCount() - 1);

        // Marks messages read at once, since the new message is already on screen.
        chatDb.setMsgsRead();
    }


    private void sendMessage(String msg) {
        if (sendSoundLoaded) {
            playSound(sendSoundId);
        }

        // 11 characters from 62 symbols; this id ties together the database row, the list item and
        // the API reply.
        final String id = generateRandom(11);

        Log.e("Msg Id", id);

        Calendar now = Calendar.getInstance();
        // Hours and minutes are not zero-padded, so 09:05 becomes "9:5".
        final String timestamp = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);

        // Each reply uses the id captured above, so the status of each message is set on its own
        // even when several are in flight.
        Api api = new Api(this, new Api.ApiJsonResponse() {
            @Override
            public void OnReceivedResponse(boolean validResponse, JSONObject jsonResponse) {
                if (validResponse) {
                    try {
                        // message is read before success or error are checked, so a reply without
                        // it throws and the message is marked not sent even if success is present.
                        Log.e("Api", jsonResponse.getString("message"));

                        if (jsonResponse.has("success")) {
                            Log.e("Api", "Successful");

                            chatDb.setMyMsgSent(id);
                            adapter.setSent(id);
                            adapter.notifyDataSetChanged();
                        }

                        if (jsonResponse.has("error")) {
                            Log.e("Api", "Failure");

                            chatDb.setMyMsgNotSent(id);
                            adapter.setNotSent(id);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        chatDb.setMyMsgNotSent(id);
                        adapter.setNotSent(id);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(ActivityChat.this, "Error occurred while getting response from server.", Toast.LENGTH_SHORT).show();

                    chatDb.setMyMsgNotSent(id);
                    adapter.setNotSent(id);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        ChatMessage message = new ChatMessage(id, "user", user.getId(), msg, timestamp);

        // Saved and shown before the request, so the message appears at once and stays stored
        // whatever the reply; only its sent state changes later.
        chatDb.addMyMsg(message.getId(), message.getMsg(), String.valueOf(rider.getId()), message.getTimestamp());

        adapter.addMsg(message);
        rv.scrollToPosition(adapter.getItemCount() - 1);
        textInput.setText("");

        // Sender is the user and receiver the rider, with the same id and timestamp that were
        // stored locally.
        api.sendMessage(message.getSenderId(), rider.getId(), message.getId(), message.getMsg(), message.getTimestamp());
    }


    private void playSound(int id) {
        // Equal left and right volume, priority 1, no loop, normal rate.
        soundPool.play(id, volume, volume, 1, 0, 1f);
    }


    /**
     * Throws for a length of 0 or less; each character is drawn on its own from SecureRandom, so
     * ids are random, not checked for uniqueness.
     */
    public String generateRandom(int length) {
        Random random = new SecureRandom();
        if (length <= 0) {
            throw new IllegalArgumentException("String length must be a positive integer");
        }

        String symbols = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char randomChar = symbols.charAt(random.nextInt(symbols.length()));
            sb.append(randomChar);
        }

        return sb.toString();
    }


    public static boolean isInForeground() {
        if (activityChat != null) {
            // True in STARTED or RESUMED, the same span during which the message receiver is
            // registered.
            return activityChat.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        } else {
            return false;
        }
    }
}
