/*
 * Calls the engine-facing static entry points for texts, calls, the SMS inbox, sharing and
 * printing under Robolectric. It checks their return codes, the intents they start, the fake
 * provider's rows and the callbacks the Natives shadows record. start gives each test a running
 * app, empty provider tables and an empty record. The nested Sms and Print shadows stand in for
 * message splitting and the print spooler.
 */
package com.braletec.android.rmengineport.mobileextension;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.print.*;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.braletec.android.richmedia.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** SMS, calls, the SMS inbox, sharing and printing, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, Natives.Mail.class, Natives.Share.class, MessagingTest.Sms.class, MessagingTest.Print.class})
public class MessagingTest {
    private RichMedia activity;

    // Natives.calls is static, so without clearing it a test would also see the records of earlier
    // tests.
    @Before
    public void start() throws Exception {
        activity = AppHarness.startApp().get();
        FakeProvider.register();
        Natives.calls.clear();
    }

    @Test
    public void sendsSmsAndCalls() throws Exception {
        // With the Sms shadow the text stays in one part, so the last multipart send holds the
        // number and "hello" as part 0.
        assertEquals(0, SmsSender.sendSMS("+33612", "hello"));
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(asList("+33612", "hello"), asList(sent.getDestinationAddress(), sent.getParts().get(0)));
        // The number goes into a dial intent's tel: Uri with # escaped, so "123#4" gives
        // "tel:123%234".
        assertEquals(0, VoiceCall.makeCall("123#4"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_DIAL, "tel:123%234"), asList(dial.getAction(), dial.getDataString()));

        // Robolectric answers PERMISSION_DENIED for a permission the package does not hold
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("tdp.app.col").requestedPermissions = new String[0];
        assertEquals(3, SmsSender.sendSMS("+33612", "hello"));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone radio both entry points return 8, while the permissions are still missing.
        assertEquals(8, SmsSender.sendSMS("+33612", "hello"));
        assertEquals(8, VoiceCall.makeCall("123"));
    }

    @Test
    public void listsReadsMarksAndDeletesInboxEntries() {
        Map<String, Object> hi = FakeProvider.add("sms", "type", 1, "read", 0, "address", "+3361", "body", "Hi", "date", 5000L);
        FakeProvider.add("sms", "type", 2, "read", 1, "address", "+3362", "body", "Yo", "date", 7000L);
        // Each entry is reported as mail[7, 64, id], and ids returns the new ids in record order,
        // the Hi row first.
        assertTrue(MailBox.listEntries(7, 64));
        List<Integer> ids = Natives.ids("mail[7, 64,");
        // After a leading null each array holds body, address and date, where 5000 and 7000 come
        // back as 5 and 7, then the read flag and two more values, the first of them 0 for Hi and
        // 3 for Yo.
        assertArrayEquals(new Object[] {null, "Hi", "+3361", 5, 0, 0, 0}, MailBox.getEntry(ids.get(0)));
        assertArrayEquals(new Object[] {null, "Yo", "+3362", 7, 1, 3, 0}, MailBox.getEntry(ids.get(1)));
        // Marking read writes read=1 into the stored row itself, which hi still refers to.
        assertEquals(0, MailBox.updateEntry(ids.get(0), true));
        assertEquals(1, hi.get("read"));
        assertEquals(0, MailBox.deleteEntry(ids.get(1)));
        assertEquals(asList(hi), FakeProvider.rows("sms"));
        assertFalse(MailBox.isValidObjectId(ids.get(1)));
        assertNull(MailBox.getEntry(ids.get(1)));
        assertEquals(4, MailBox.deleteEntry(ids.get(1)));
    }

    @Test
    public void findsTargetsSharesTextAndFilesAndCancels() throws Exception {
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.ShareActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(facebook);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(facebook, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        SocialShare.getAvailableTargets(5, 1);
        // Only the one installed text/plain share activity is found, and it is later recorded by
        // its short name.
        assertEquals(1, SocialShare.runOnRMEThread());

        SocialShare.share(6, 2, new String[] {"facebook"}, null, "Hi", "all", false);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The chosen activity is started for result with request code 3, and its EXTRA_TEXT joins
        // the text and the second string with a space.
        assertEquals(asList(3, facebook, "Hi all"), asList(started.requestCode, started.intent.getComponent(), started.intent.getStringExtra(Intent.EXTRA_TEXT)));
        // Before the result arrives runOnRMEThread returns 0; after the OK result shared[6, 2, 0]
        // is recorded, and a name with no installed activity records shared[7, 2, 5].
        assertEquals(0, SocialShare.runOnRMEThread());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        SocialShare.runOnRMEThread();

        SocialShare.share(7, 2, new String[] {"twitter"}, null, "Hi", null, false);
        SocialShare.runOnRMEThread();
        assertEquals(asList("targets[5, 1, 0, [facebook]]", "shared[6, 2, 0]", "shared[7, 2, 5]"), Natives.calls);

        // two files, served by the FileProvider; cancelled: the result comes, the engine hears nothing
        String png = "data:image/png;base64," + Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP);
        SocialShare.share(8, 2, null, new String[] {png, png}, null, null, false);
        started = shadowOf(activity).getNextStartedActivityForResult();
        // Each data URI becomes a file served as a content Uri; reading the second one's first
        // byte gives back the 1 it was encoded from.
        ArrayList<Uri> files = started.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, activity.getContentResolver().openInputStream(files.get(1)).read());
        SocialShare.cancel();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, SocialShare.runOnRMEThread());
        assertEquals(3, Natives.calls.size());
    }

    @Test
    public void printsPdfReportsStatusCancelsAndRefusesOtherData() throws Exception {
        byte[] pdf = "%PDF-1.4 document".getBytes();
        // The length argument bounds the job: with 8, only the first eight bytes reach the
        // spooler's file.
        assertEquals(0, Printer.print(pdf, 8));
        assertArrayEquals(Arrays.copyOf(pdf, 8), Print.written);
        // A queued job reads -1, a cancelled one 4 and a completed one 0; the second print
        // replaces Print.job, so the state set below belongs to the new job.
        assertEquals(-1, Printer.checkPrintStatus());
        Printer.cancel();
        assertEquals(4, Printer.checkPrintStatus());
        assertEquals(0, Printer.print(pdf, pdf.length));
        Print.job.setState(PrintJobInfo.STATE_COMPLETED);
        assertEquals(0, Printer.checkPrintStatus());
        // HTML data and the two-byte "%P" are both refused with 3.
        assertEquals(3, Printer.print("<html>".getBytes(), 6));
        assertEquals(3, Printer.print("%P".getBytes(), 2));

        // a destination that can't be written: the job is told the write failed
        boolean[] failed = {false};
        new ByteArrayPrintAdapter(pdf, 8, "doc").onWrite(new PageRange[] {PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(File.createTempFile("print", ".pdf"), ParcelFileDescriptor.MODE_READ_ONLY), new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFailed(CharSequence error) { failed[0] = true; }
                });
        assertTrue(failed[0]);
    }

    /** The radio's split of a text, which Robolectric lacks: one part for a short text. */
    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        /**
         * Any text, however long, becomes a single part in a mutable list.
         */
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<>(asList(text));
        }
    }

    /** The print spooler, which Robolectric lacks: lays out and writes the document, keeps the job. */
    @Implements(PrintManager.class)
    public static class Print {
        static byte[] written;
        /**
         * Only the latest job is kept: each print replaces it, and lookups and cancels act on it
         * whatever id they get.
         */
        static PrintJobInfo job;
        @RealObject PrintManager manager;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) throws Exception {
            // Layout runs before write, with no old attributes or extras; both callbacks are
            // empty, so what the adapter reports through them is dropped.
            adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {}, null);
            File file = File.createTempFile("print", ".pdf");
            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE),
                    new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
            written = Files.readAllBytes(file.toPath());
            job = new PrintJobInfo();
            job.setId(new PrintJobId());
            job.setState(PrintJobInfo.STATE_QUEUED);
            return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, job), ClassParameter.from(PrintManager.class, manager));
        }

        @Implementation
        protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
            return job;
        }

        @Implementation
        protected void cancelPrintJob(PrintJobId id) {
            job.setState(PrintJobInfo.STATE_CANCELED);
        }
    }
}
