/*
 * Runs MessageRepository against its real database under HostRunner, covering the mail-list
 * folder, unread counts, history paging and keyword search. Before each test, user 7 is saved as
 * the signed-in user and the message store and sent_message_users are emptied. Each test then
 * stores a few MailMessages built by message() and checks what the repository answers.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.model.UserSession;
import app.model2.UserProfile;
import jp.garlero.ui.customview.MailListFilterView;
import kotlin.Pair;
import mail.MailMessage;
import message.LatestMessage;
import messaging.MessageType;
import start.HostRunner;

@RunWith(HostRunner.class)
public class MessageRepositoryTest {

    /**
     * ME is the signed-in user's id; REPLIED and SILENT are partner ids used in the stored
     * messages.
     */
    private static final long ME = 7, REPLIED = 20, SILENT = 30;
    private MessageRepository repository;
    /**
     * Pre-incremented in message(), so the first message gets id 101 and ids rise in the order
     * messages are built.
     */
    private long nextId = 100;

    @Before
    public void signIn() {
        UserProfile me = new UserProfile();
        me.id = ME;
        UserSession.saveUser(me);
        repository = new MessageRepository(RuntimeEnvironment.getApplication());
        // the store's helper is a process-wide singleton, kept between tests of one host
        repository.deleteAllMessages();
        // sent_message_users is emptied as well, so no partner rows from an earlier test remain.
        new SentMessageUserDao(RuntimeEnvironment.getApplication()).clearSentMessageUsers();
    }

    private MailMessage message(long from, long to, MessageType type, String text) {
        // The sixth argument is true exactly for messages not sent by ME.
        return new MailMessage(++nextId, from, to, type.getValue(), text, from != ME, false, new Date(), null, null, null);
    }

    private void store(MailMessage... messages) {
        repository.insertMessages(new ArrayList<>(Arrays.asList(messages)));
    }

    private List<LatestMessage> allFolder() {
        return repository.listFilteredLatestMessages(ME, 10, 0, new ArrayList<>(), MailListFilterView.FilterType.NONE,
                MailListFilterView.OrderType.NEW, -100);
    }

    @Test
    public void mailListHoldsEachPartnerOnceWithTheLatestMessageAndUnreadCount() {
        // Two partners: REPLIED has ME's "hi" followed by incoming "a" and "b"; SILENT has one
        // incoming message.
        store(message(ME, REPLIED, MessageType.MESSAGE, "hi"), message(REPLIED, ME, MessageType.MESSAGE, "a"),
                message(REPLIED, ME, MessageType.MESSAGE, "b"), message(SILENT, ME, MessageType.MESSAGE, "spam"));

        List<LatestMessage> list = allFolder();

        // One row per partner, even though REPLIED has three messages.
        assertEquals(2, list.size());
        // Row order is not asserted, so the REPLIED row is picked by partner id.
        LatestMessage replied = list.get(0).partnerId == REPLIED ? list.get(0) : list.get(1);
        assertEquals("b", replied.message);
        // Both incoming messages count as unread; ME's own "hi" does not.
        assertEquals(2, (int) replied.unreadCount);
    }

    @Test
    public void readingAConversationClearsItsUnreadCount() {
        store(message(ME, REPLIED, MessageType.MESSAGE, "hi"), message(REPLIED, ME, MessageType.MESSAGE, "a"));

        repository.markReadWithPartner(REPLIED);

        // Only REPLIED has messages in this test, so get(0) is its row.
        assertEquals(0, (int) allFolder().get(0).unreadCount);
    }

    @Test
    public void historyPagesOlderAndNewerAroundAMessageInSentOrder() {
        // a, b and c get rising ids in that order; the message to SILENT must not appear in
        // REPLIED's history.
        MailMessage a = message(ME, REPLIED, MessageType.MESSAGE, "1"), b = message(REPLIED, ME, MessageType.MESSAGE, "2"),
                c = message(ME, REPLIED, MessageType.MESSAGE, "3");
        store(a, b, c, message(ME, SILENT, MessageType.MESSAGE, "other"));

        // With both anchors -1 and a count of 2, the two newest messages come back, b then c,
        // oldest first.
        assertEquals(Arrays.asList(b.id, c.id), ids(repository.getMessageHistory(REPLIED, -1L, -1L, 2)));
        // With b as the first anchor, only a is older than b, so one message comes back even
        // though the count is 2.
        assertEquals(Arrays.asList(a.id), ids(repository.getMessageHistory(REPLIED, b.id, -1L, 2)));
        // With a as the second anchor, the messages after a come back: b and c.
        assertEquals(Arrays.asList(b.id, c.id), ids(repository.getMessageHistory(REPLIED, -1L, a.id, -1)));
    }

    @Test
    public void searchCountsTextMatchesPerPartnerAndSkipsStamps() {
        // SILENT's "100 off" contains "10" but not "10%", so it must not match; a query treating %
        // as a wildcard would count it.
        store(message(ME, REPLIED, MessageType.MESSAGE, "see you at 10% off"), message(REPLIED, ME, MessageType.MESSAGE, "10% it is"),
                message(REPLIED, ME, MessageType.STAMP, "10%"), message(ME, SILENT, MessageType.MESSAGE, "100 off"));

        List<Pair<Long, Integer>> counts = repository.searchPartnerCountsByKeyword("10%");

        // Only REPLIED matches, with 2 messages: the stamp "10%" is skipped, otherwise the count
        // would be 3.
        assertEquals(1, counts.size());
        assertEquals(Long.valueOf(REPLIED), counts.get(0).getFirst());
        assertEquals(Integer.valueOf(2), counts.get(0).getSecond());
        // Searching within REPLIED's conversation returns the same two text messages.
        assertEquals(2, repository.searchMessages(REPLIED, "10%", -1, -1).size());
    }

    private static List<Long> ids(List<MailMessage> messages) {
        List<Long> ids = new ArrayList<>();
        for (MailMessage m : messages) ids.add(m.id);
        return ids;
    }
}
