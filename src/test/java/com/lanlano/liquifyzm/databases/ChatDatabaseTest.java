/*
 * Checks ChatDatabase against the "user_id" preference, which is set to 5 before the database is
 * opened. One test covers unread counts per sender, the order in which getMsgs returns the
 * conversation, and the result of setMsgsRead. The other follows one of the user's own messages
 * through its sent states: 0 pending, -1 failed, 1 sent.
 */
package com.lanlano.liquifyzm.databases;

import android.preference.PreferenceManager;

import com.lanlano.liquifyzm.AppTest;
import com.lanlano.liquifyzm.models.ChatMessage;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The chat table behind ActivityChat: rider messages arrive unread, the user's own go out pending.
 */
public class ChatDatabaseTest extends AppTest {

    private ChatDatabase chat;

    @Before
    public void open() {
        // commit() writes at once, so the id 5 is stored before the database is built. The second
        // test expects 5 back as the sender id of the user's own message.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("user_id", 5).commit();
        chat = new ChatDatabase(context());
    }

    @Test
    public void riderMessagesStayUnreadUntilTheChatShowsThem() {
        assertTrue(chat.addMsg("r1", "On my way", 2, "9:5"));
        assertTrue(chat.addMyMsg("u1", "Thanks", "2", "9:6"));
        assertTrue(chat.addMsg("r2", "At the gate", 2, "9:12"));

        // the user's own messages never count as unread
        assertEquals(2, chat.getUnreadMsgsNumberWithUser("2"));
        // Counts go by sender id: 2 is the rider passed to addMsg, and 5 is the user's own id
        // taken from the preferences.
        assertEquals(0, chat.getUnreadMsgsNumberWithUser("5"));

        ChatMessage in = chat.getMsg("r2");
        assertEquals("rider", in.getSender());
        assertEquals(2, in.getSenderId());
        assertEquals("At the gate", in.getMsg());
        assertEquals("9:12", in.getTimestamp());

        // the conversation reads in the order it happened
        List<String> ids = new ArrayList<>();
        // The timestamps "9:5", "9:6" and "9:12" would sort as strings to r2, r1, u1. The expected
        // r1, u1, r2 therefore rules out a plain string sort on the timestamp.
        for (ChatMessage msg : chat.getMsgs()) ids.add(msg.getId());
        assertEquals(Arrays.asList("r1", "u1", "r2"), ids);

        assertTrue(chat.setMsgsRead());
        assertEquals(0, chat.getUnreadMsgsNumberWithUser("2"));
        // With nothing left unread, a second call is expected to report false.
        assertFalse(chat.setMsgsRead());
    }

    @Test
    public void ownMessageIsPendingUntilTheServerAnswers() {
        chat.addMyMsg("u1", "Gate code is 1234", "2", "9:6");

        ChatMessage mine = chat.getMsg("u1");
        assertEquals("user", mine.getSender());
        assertEquals(5, mine.getSenderId());
        // A new own message starts at 0 (pending) until setMyMsgSent or setMyMsgNotSent changes
        // it.
        assertEquals(0, mine.getSent());

        assertTrue(chat.setMyMsgNotSent("u1"));
        assertEquals(-1, chat.getMsg("u1").getSent());
        // resent from the failed bubble
        assertTrue(chat.setMyMsgSent("u1"));
        assertEquals(1, chat.getMsg("u1").getSent());
        // An id that was never stored is expected to give false, not an exception.
        assertFalse(chat.setMyMsgSent("u9"));
    }
}
