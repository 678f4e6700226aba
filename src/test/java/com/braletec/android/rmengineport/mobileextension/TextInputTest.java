/*
 * Runs TextInput's engine-facing calls inside a Robolectric app and checks the EditText they
 * produce and the events sent back. Engine calls go through AppHarness.onEngineThread. Key presses
 * and text edits happen on the test thread against TextInput.editor. The shadowed onEvent records
 * each report as "id,type,text" in one shared list. The tests expect start to report the initial
 * text with type 0, each edit to report type 0 with the new text, and an exit key to report type 1
 * and then detach the editor and clear TextInput.editor.
 */
package com.braletec.android.rmengineport.mobileextension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.braletec.android.richmedia.AppContext;
import com.braletec.android.richmedia.AppHarness;
import com.braletec.android.richmedia.RichMedia;
import com.braletec.android.richmedia.ShadowRMEInterface;
import com.braletec.android.rmengineport.graphics.FontCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The edit field that the engine puts over its view, and the text it gets back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRMEInterface.class, TextInputTest.ShadowTextInput.class})
public class TextInputTest {

    /** The engine's side of TextInput.onEvent: records "id,type,text". */
    @Implements(TextInput.class)
    public static class ShadowTextInput {
        /**
         * Static and never cleared in this class, so it holds entries from every test and
         * assertions read only its tail. Collections.synchronizedList puts adds and reads from
         * different threads behind one lock.
         */
        static final List<String> events = Collections.synchronizedList(new ArrayList<>());

        /**
         * Replaces TextInput.onEvent for these tests, so every report lands in events instead of
         * going to the engine.
         */
        @Implementation
        protected static void onEvent(int eventId, int eventType, String value) {
            events.add(eventId + "," + eventType + "," + value);
        }
    }

    // The newest report; throws IndexOutOfBoundsException if nothing has been recorded yet.
    private static String last() {
        return ShadowTextInput.events.get(ShadowTextInput.events.size() - 1);
    }

    // Sends only ACTION_DOWN, with no matching ACTION_UP. Returns true when the editor handled the
    // key, which the tests assert for keys that must end editing.
    private static boolean key(EditText editor, int code) {
        return editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void editFieldReportsChangesAndExit() throws Exception {
        RichMedia activity = AppHarness.startApp().get();
        RelativeLayout main = activity.findViewById(AppContext.mainLayoutId);
        // All setters run before start in one engine-thread block, and the assertions below expect
        // each of them to reach the editor that start creates.
        AppHarness.onEngineThread(() -> {
            TextInput.construct(42);
            TextInput.setBackgroundColor(0xff112233);
            TextInput.setColor(0xff445566);
            TextInput.setPosition(10, 20);
            TextInput.setSize(200, 40);
            // The test expects 0x4 | 0x20 to become right-aligned, vertically centred text, and
            // input type 5 to become a text password field.
            TextInput.setTextAlign(0x4 | 0x20);
            TextInput.setTextFont(0x10);
            TextInput.setInputType(5);
            TextInput.start("abc");
        });
        EditText editor = TextInput.editor;
        assertSame(main, editor.getParent());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editor.getLayoutParams();
        // Worked example: position (10, 20) and size 200 x 40 give left 10, top 19 and the same
        // size, so the expected top margin is one less than the engine's y.
        assertArrayEquals(new int[] {10, 19, 200, 40}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
        assertEquals(0xff112233, ((ColorDrawable) editor.getBackground()).getColor());
        assertEquals(0xff445566, editor.getCurrentTextColor());
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, editor.getGravity());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, editor.getInputType());
        // Font code 0x10 is looked up in FontCache, and the editor must carry that spec's typeface
        // and a text size within 0.01 of it.
        FontCache.FontSpec font = FontCache.getFont(0x10);
        assertSame(font.typeface, editor.getTypeface());
        assertEquals(font.textSize, editor.getTextSize(), 0.01);
        assertTrue(editor.hasFocus());
        // start reports the initial text as an event of type 0.
        assertEquals("42,0,abc", last());

        // append changes the text on the test thread, and the change is expected as a second
        // type-0 report carrying "abcd".
        editor.append("d");
        // Setters called after start must change the editor already on screen, not only the next
        // one.
        AppHarness.onEngineThread(() -> {
            TextInput.setPosition(1, 2);
            TextInput.setSize(50, 60);
            TextInput.setColor(0xff000001);
            TextInput.setBackgroundColor(0xff000002);
        });
        lp = (RelativeLayout.LayoutParams) editor.getLayoutParams();
        // (1, 2) gives left 1 and top 1, again one less than y.
        assertArrayEquals(new int[] {1, 1, 50, 60}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
        assertEquals(0xff000001, editor.getCurrentTextColor());
        assertEquals(0xff000002, ((ColorDrawable) editor.getBackground()).getColor());

        // Enter ends editing in this single-line password field, so the key must be consumed.
        assertTrue(key(editor, KeyEvent.KEYCODE_ENTER));
        AppHarness.idle();
        // The last three reports must be the start, the edit and the exit (type 1) with the final
        // text, in that order.
        assertEquals("[42,0,abc, 42,0,abcd, 42,1,abcd]", ShadowTextInput.events.subList(ShadowTextInput.events.size() - 3, ShadowTextInput.events.size()).toString());
        // Ending also clears the static editor field and removes the view from the layout.
        assertNull(TextInput.editor);
        assertNull(editor.getParent());
    }

    @Test
    public void inputTypesAlignmentAndExitKeys() throws Exception {
        RichMedia activity = AppHarness.startApp().get();
        AppHarness.onEngineThread(() -> {
            TextInput.construct(7);
            // Alignment 0 is expected as centred horizontally at the top, and input type 1 as
            // multi-line text.
            TextInput.setTextAlign(0);
            TextInput.setInputType(1);
            TextInput.start("a");
        });
        EditText editor = TextInput.editor;
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, editor.getGravity());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, editor.getInputType());
        // multi-line: Enter is a newline, the D-pad centre ends editing
        key(editor, KeyEvent.KEYCODE_ENTER);
        AppHarness.idle();
        // Still the same editor, so the newline did not end editing.
        assertSame(editor, TextInput.editor);
        assertTrue(key(editor, KeyEvent.KEYCODE_DPAD_CENTER));
        AppHarness.idle();
        // The exit report carries the text together with the newline that Enter inserted.
        assertEquals("7,1,a\n", last());
        assertNull(TextInput.editor);

        AppHarness.onEngineThread(() -> {
            // 0x2 | 0x10 is expected as left and bottom, and type 7 as a numeric password that
            // also uses the shared PasswordTransformationMethod instance, so the digits are
            // masked.
            TextInput.setTextAlign(0x2 | 0x10);
            TextInput.setInputType(7);
            TextInput.start("12");
        });
        editor = TextInput.editor;
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, editor.getGravity());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, editor.getInputType());
        assertSame(PasswordTransformationMethod.getInstance(), editor.getTransformationMethod());
        AppHarness.onEngineThread(() -> {
            // A second stop with no editor must not throw, and an unknown input type 99 falls back
            // to TYPE_NULL.
            TextInput.stop();
            TextInput.stop();
            TextInput.setInputType(99);
            TextInput.start("");
        });
        editor = TextInput.editor;
        assertEquals(InputType.TYPE_NULL, editor.getInputType());
        // start("") still attaches an editor to the main layout.
        assertSame(activity.findViewById(AppContext.mainLayoutId), editor.getParent());
        AppHarness.onEngineThread(() -> TextInput.start("b")); // a second start replaces the editor
        // The earlier editor must be detached from the layout once a new start replaces it.
        assertNull(editor.getParent());
        AppHarness.onEngineThread(TextInput::stop);
        // stop also clears the field for an editor made by a replacing start.
        assertNull(TextInput.editor);
    }
}
