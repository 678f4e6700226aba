/*
 * Runs FILEPICKER pick commands through RMEInterface.onWebCommand and reads each answer from the
 * replies that ShadowRMEInterface records as "cookie callback payload". pick sends the command
 * and, if no reply came back at once, answers the picker started for result with a result code and
 * the picked URI. One test runs every case in turn, sharing the file and the permission state:
 * success, cancel, a size limit, denied permission, and no activity to handle the picker.
 */
package com.braletec.android.richmedia;

import static com.braletec.android.richmedia.ShadowRMEInterface.nextReply;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.io.File;
import java.nio.file.Files;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.*;

/** FILEPICKER: the picked file as [{name, type, data}] in base64, the errors and cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class FilePickerPluginTest {

    private RichMedia activity;
    private Uri picked;

    /**
     * Replies are cleared first so nextReply returns this command's answer; extra is inserted
     * inside the JSON object, so it must begin with a comma.
     */
    private String pick(int cookie, String extra, int result) throws Exception {
        ShadowRMEInterface.replies.clear();
        AppHarness.onEngineThread(() -> RMEInterface.onWebCommand("FILEPICKER", cookie, "pick",
                "{\"accept\":\"image/*\",\"onSuccess\":\"ok\",\"onError\":\"err\",\"onCancel\":\"cancel\"" + extra + "}"));
        // A plugin that fails before opening the picker has already replied, so the picker step is
        // skipped.
        if (ShadowRMEInterface.replies.isEmpty()) {
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("image/*", started.intent.getType());
            // The URI is sent even on cancel; the expected "2 cancel null" shows it is then
            // ignored.
            shadowOf(activity).receiveResult(started.intent, result, new Intent().setData(picked));
        }
        return nextReply();
    }

    @Test
    public void picksFileAndReportsCancelTooLargeUnsupportedTypeAndAccessDenied() throws Exception {
        activity = AppHarness.startApp().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the file the user picks, as a content URI from a provider
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File file = new File(activity.getExternalFilesDir(null), "shared/photo.png");
        file.getParentFile().mkdirs();
        byte[] content = new byte[3000];
        // A fixed seed makes the 3000 bytes repeatable, and they are compared byte for byte after
        // base64 decoding.
        new java.util.Random(1).nextBytes(content);
        Files.write(file.toPath(), content);
        picked = FileProvider.getUriForFile(activity, "tdp.app.col.fileprovider", file);

        String reply = pick(1, "", Activity.RESULT_OK);
        // The reply is "1 ok " followed by a JSON array; substring(5) skips that prefix.
        assertTrue(reply, reply.startsWith("1 ok "));
        JSONObject json = new JSONArray(reply.substring(5)).getJSONObject(0);
        assertEquals("photo.png", json.getString("name"));
        assertEquals("image/png", json.getString("type"));
        assertArrayEquals(content, Base64.decode(json.getString("data"), Base64.DEFAULT));

        assertEquals("2 cancel null", pick(2, "", Activity.RESULT_CANCELED));
        // maxSize 2999 is one byte below the 3000-byte file, so the pick ends in FileTooLarge.
        assertEquals("3 err FileTooLarge", pick(3, ",\"maxSize\":\"2999\"", Activity.RESULT_OK));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowRMEInterface.replies.clear();
        AppHarness.onEngineThread(() -> RMEInterface.onWebCommand("FILEPICKER", 4, "pick", "{\"onSuccess\":\"ok\",\"onError\":\"err\"}"));
        // With the permission denied, the plugin asks for it, and the test answers with a denial
        // that becomes AccessDenied.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("4 err AccessDenied", nextReply());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // plugin replies UnsupportedType at once and the result code 0 is never used.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("5 err UnsupportedType", pick(5, "", 0));
    }
}
