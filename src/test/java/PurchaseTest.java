import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class PurchaseTest {

    @Before
    public void unpaidPhone() throws Exception {
        // The flag and the list are static, so without this reset one test's payment and messages
        // would carry into the next.
        Connection.setPaid(false);
        Connection.sent.removeAllElements();
        // deleteRecordStore throws when no "sms" store exists yet, and that case is ignored.
        try {
            RecordStore.deleteRecordStore("sms");
        } catch (Exception noStoreYet) {
        }
    }

    private static void toOffer() throws Exception {
        Phone.press(Phone.SELECT);
        Phone.expect(18);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.expect(19);
    }

    @Test
    public void unpaidReturnsToTheTitleWithNothingStored() throws Exception {
        GameCanvas game = Phone.start();
        toOffer();
        Phone.press(53);
        Phone.expect(0);
        assertEquals(0, game.saveSlot);
        assertNull(Phone.record("sms"));
        assertEquals(0, Connection.sent.size());
    }

    @Test
    public void rightSoftKeyOnTheOfferReturnsToTheTitle() throws Exception {
        Phone.start();
        toOffer();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.expect(0);
        assertEquals(0, Connection.sent.size());
    }

    @Test
    public void paidSendsFourMessagesAndLaterStartsGoToTheMenu() throws Exception {
        Connection.setPaid(true);
        GameCanvas game = Phone.start();
        toOffer();
        Phone.press(Phone.SELECT);
        Phone.expect(1);
        assertEquals(4, Connection.sent.size());
        // Each entry is the number taken from the URL after "://", a colon, then the payload text.
        assertEquals("10660000:ZWFRZ4", Connection.sent.elementAt(3));
        assertEquals(4, Phone.record("sms")[0]);

        Phone.start();
        Phone.press(Phone.SELECT);
        Phone.expect(1);
        assertEquals(4, Connection.sent.size());
    }

    @Test
    public void rightSoftKeyWhileSendingStopsTheRemainingMessages() throws Exception {
        Connection.setPaid(true);
        GameCanvas game = Phone.start();
        toOffer();
        synchronized (Connection.sent) {
            // The first message waits at the operator until this block ends.
            Phone.press(Phone.SELECT);
            Phone.expect(20);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.expect(0);
        }
        Phone.waitFor(() -> game.saveSlot == 1);
        // Gives any further sends time to run, so the size check of one shows they were stopped.
        Thread.sleep(300);
        assertEquals(1, Connection.sent.size());
        assertEquals(1, game.saveSlot);
        Phone.expect(0);
    }
}
