package com.braletec.android.richmedia;

import static com.braletec.android.richmedia.EngineEventsTest.command;
import static com.braletec.android.richmedia.ShadowRMEInterface.called;
import static com.braletec.android.richmedia.ShadowRMEInterface.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.WindowManager;

import com.braletec.android.rmengineport.connection.UrlFilter;
import com.braletec.android.rmenginesdk.RMEInterface;
import com.braletec.shared.multilanguage.LanguageFR_FR;
import com.braletec.shared.multilanguage.LanguageIT_IT;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Engine commands (engine event 4), sent from the engine's thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRMEInterface.class)
public class EngineCommandsTest {

    @Test
    public void languageAppsBackgroundModeSplashTimesFontScaleAndWhitelisting() throws Exception {
        RichMedia activity = AppHarness.startApp().get();

        command("setLanguage?code=it-IT");
        assertTrue(AppContext.strings instanceof LanguageIT_IT);
        command("setLanguage?code=fr-CA");
        assertTrue(AppContext.strings instanceof LanguageFR_FR);

        command("installApp?package=/sdcard/app.apk&quit=NO&onSuccess=is&onFailure=if");
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
        assertTrue(called("startNode(is)"));
        command("checkInstalledApp?ID=tdp.app.col/.RichMedia&onSuccess=cs&onYes=cy&onNo=cn");
        assertTrue(called("startNode(cs)") && called("startNode(cy)"));
        command("checkInstalledApp?ID=nopackage&onNo=cn");
        assertEquals(1, ShadowRMEInterface.callsStartingWith("startNode(cn)").size());

        command("EMCConfigureBgMode?mode=running&fps=10&onSuccess=bs&onError=be");
        assertTrue(called("startNode(bs)"));

        command("getSplashScreen?target=sp&onSuccess=ss");
        assertTrue(text("sp").equals("lres://splash.png") && called("startNode(ss)"));
        activity.setSplashScreenVisible(true);
        command("hideSplashScreen");
        assertFalse(AppStartTest.splashShowing(activity));

        // five length-prefixed numbers: init, 0, create, first frame (elapsed by now), processing
        command("getAppStartTimes?target=st&onSuccess=ts");
        String times = text("st");
        assertTrue(times, times.matches("\u0006(.[0-9]{1,8}){5}"));
        int second = 1 + times.charAt(1);
        assertEquals("\u00020", times.substring(second, second + 2));

        command("getFontScale?target=fs&onSuccess=fo");
        assertTrue(text("fs").equals("1.0") && called("startNode(fo)"));

        // a URL the filter blocks is reported on the next frame
        command("whitelisting?onError=we&errorCode=wc");
        UrlFilter.setAllowedUrls(new String[]{"https://ok.example.com/*"});
        UrlFilter.enable(true);
        assertFalse(UrlFilter.isUrlAllowed("https://blocked.example.com/x"));
        AppHarness.waitFor(() -> called("startNodeAfter(we, 1)"));
        assertEquals("https://blocked.example.com/x", text("wc"));
    }

    @Test
    public void dialogBoxAndDateTimePicker() throws Exception {
        RichMedia activity = AppHarness.startApp().get();
        RMEInterface.setTextContent(0, "ml", "Proceed?");
        RMEInterface.setTextContent(0, "b1", "Yes");
        RMEInterface.setTextContent(0, "b2", "No");
        String box = "showDialogBox?style=OKCANCEL&mainLabel=ml&button1Label=b1&button2Label=b2&title=ti"
                + "&onButton1=o1&onButton2=o2&onEscape=oe&onFailure=of";
        command(box);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Proceed?", shadowOf(dialog).getMessage().toString());
        command(box.replace("onFailure=of", "onFailure=busy"));
        assertTrue(called("startNode(busy)"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor(() -> called("startNode(o2)"));

        // the value node seeds the picker and gets the chosen date
        RMEInterface.setTextContent(0, "dv", "2021-03-04");
        command("launchDateTimePicker?type=DATE&value=dv&onSuccess=ds&onCancel=dc&onError=de");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, date.getDatePicker().getDayOfMonth());
        date.updateDate(2022, 5, 7);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> called("startNode(ds)"));
        assertEquals("2022-06-07", text("dv"));
        command("launchDateTimePicker?type=WEEK&value=tv&onError=we");
        assertTrue(called("startNode(we)"));
        command("launchDateTimePicker?value=tv&onError=ne");
        assertTrue(called("startNode(ne)"));

        // with no date set, the pickers start at now
        new DateTimePicker(activity, "DATE", null).show();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR),
                ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
        new DateTimePicker(activity, "TIME", null).show();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }

    @Test
    public void screenLayoutCommands() throws Exception {
        RichMedia activity = AppHarness.startApp().get();
        command("listenScreenLayout?statusBar=sb&rme=rme&TIarea=ti&statusBarStyle=sbs&statusBarBColor=sbc"
                + "&orientation=or&supportedOrientations=so&density=de&onChange=ch");
        assertEquals("", text("so"));
        assertEquals("\"portrait-primary\"", text("or"));
        assertEquals(5, text("rme").charAt(0));
        assertTrue(called("startNodeAfter(ch, 1)"));

        // the orientation is applied and listed; hiding the status bar answers after the next layout
        command("screenLayout?setSupportedOrientations=landscape-primary,landscape-secondary&supportedOrientations=so"
                + "&setStatusBarVisible=false&onSuccess=lo");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("\"landscape-primary\",\"landscape-secondary\"", text("so"));
        AppHarness.waitFor(() -> called("startNode(lo)"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void requestPermission() throws Exception {
        RichMedia activity = AppHarness.startApp().get();
        command("requestpermission?permission=" + Manifest.permission.CAMERA + "&onSuccess=ps&onFailure=pf&errorCode=pe");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerAsked(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(called("setTextContent(pe, )") && called("startNodeAfter(ps, 40)"));

        command("requestpermission?permission=" + Manifest.permission.RECORD_AUDIO + "&onSuccess=ps&onFailure=pf2&errorCode=pe2");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerAsked(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(text("pe2").equals("UserDenied") && called("startNode(pf2)"));
        command("requestpermission?permission=android.permission.READ_CALL_LOG&onFailure=pf3&errorCode=pe3");
        assertEquals("AccessDenied", text("pe3"));
    }

    @Test
    public void aCallerMayAskAgainFromItsAnswer() throws Exception {
        RichMedia activity = AppHarness.startApp().get();
        boolean[] answered = new boolean[1];
        activity.requestPermissions2((accepted, complete) -> activity.requestPermissions2((a, c) -> answered[0] = a,
                new String[]{Manifest.permission.RECORD_AUDIO}), new String[]{Manifest.permission.CAMERA});
        answerAsked(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerAsked(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(answered[0]);
    }

    /** Answers what the last prompt asked, as the system answers: through the activity's dispatch. */
    private static void answerAsked(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void scanBarCodeAndItsResult() throws Exception {
        RichMedia activity = AppHarness.startApp().get();
        shadowOf(activity.getApplication()).checkActivities(true);
        String scan = "scanBarCode?type=bt&code=bc&onSuccess=bs&onFailure=bf&onUserCancelled=bu&onUnsupported=bn";
        // without the scan activity: unsupported, and the next scan may start
        ComponentName scanner = new ComponentName(activity, CaptureActivity.class);
        activity.getPackageManager().setComponentEnabledSetting(scanner, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        command(scan);
        assertTrue(called("startNode(bn)"));
        activity.getPackageManager().setComponentEnabledSetting(scanner, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        command(scan);
        command(scan);
        assertTrue(called("startNode(bf)"));

        // the camera's preview frame (NV21, 640x480) holds a QR code at its top left
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
        BitMatrix qr = new QRCodeWriter().encode("https://example.com/scan?id=42", BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                frame[y * 640 + x] = (byte) (x < 300 && y < 300 && qr.get(x, y) ? 0 : 255);
        shadowOf((Camera) ReflectionHelpers.getField(capture, "camera")).invokePreviewCallback(frame);
        shadowOf(activity).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertTrue(text("bc").equals("https://example.com/scan?id=42") && text("bt").equals("QR_CODE") && called("startNode(bs)"));

        command(scan);
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
        capture.onBackPressed();
        shadowOf(activity).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertTrue(called("startNode(bu)"));
    }
}
