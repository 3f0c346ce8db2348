/*
 * Exercises the QR scanner screen under Robolectric the way a host activity would. startScanner
 * calls scanQR on a shared PayControl, rebuilds the launched scanner activity from the captured
 * intent and fires its surface callbacks by hand. Camera frames from nv21Frame or a gallery image
 * from png are then fed in. The per-scan callback appends to scanEvents, while processResult
 * replays the scanner's result code and intent through processActivityResult using the request
 * code saved by the last startScanner. Decoding finishes off the main thread, so the tests poll
 * the main looper through idleAfter until the activity is finishing or an event arrives.
 */
package com.altatro.paycontrol.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;
import com.altatro.paycontrol.stubs.AndroidKeyStoreProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The QR scanner as a host app drives it: scanQR, camera frames or a picked image, the result
 * handed to processActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class QRScannerTest {

    /**
     * Newline-separated payload whose first field is 201; the tests expect it to be accepted with
     * isQRKeyCode true.
     */
    private static final String KEY_QR = "201\nsys1\nuser1\n1\n"
            + "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff\n"
            + "31.12.2099\n0\nhttp://127.0.0.1:1\nhttp://127.0.0.1:1";
    /**
     * First field 203; expected to be accepted with isQRKeyCode false.
     */
    private static final String TRANSACTION_QR = "203\nsys1\nuser1\nPayment of 100.00 to account 4081";
    /**
     * First field 305; expected to be rejected through wrongCodeHasBeenScanned while the scanner
     * stays open.
     */
    private static final String OTHER_QR = "305\nsys1\nuser1\n1\n0011\n31.12.2099";
    /**
     * Size of the fake preview frame. nv21Frame places a 400-pixel code at offset (120, 40), so
     * the frame must be at least 520 by 440.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    /**
     * Created lazily by the first startScanner and reused afterwards, so closeQRScanner and
     * processActivityResult reach the instance that launched the scanner.
     */
    private PayControl payControl;
    private Activity host;
    /**
     * Request code of the most recent scanQR launch; processResult hands it back to
     * processActivityResult together with the scanner's result.
     */
    private int requestCode;
    /**
     * Events from the scan callback in arrival order, either "wrong" or "success <code>
     * <isQRKeyCode>"; tests clear it between scans.
     */
    private final List<String> scanEvents = new ArrayList<>();

    @Before
    public void setUp() {
        // Host from which scanQR starts the scanner; its shadow records the started intent and
        // request code.
        host = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void keyCodeFromCameraAndTransactionCodeFromGalleryEndTheScanner() throws Exception {
        // With the camera permission granted up front, the camera opens on surface creation,
        // unlike the permission test where a rationale dialog appears instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PCQRScannerActivity scanner = startScanner();
        assertNotNull(findText(scanner.getWindow().getDecorView(), "Scan title"));
        assertNotNull(findText(scanner.getWindow().getDecorView(), "Point the camera at the code"));

        // A single preview frame holding the key code is enough to end the scan with RESULT_OK.
        shadowOf(camera(scanner)).invokePreviewCallback(nv21Frame(KEY_QR));
        waitUntilFinishing(scanner);
        assertEquals(Arrays.asList("success " + KEY_QR + " true"), scanEvents);
        assertEquals("successFromQR " + KEY_QR + " true", processResult(scanner));

        // The second scanner reuses the same PayControl; clearing keeps the first scan's event out
        // of the next assertion.
        scanEvents.clear();
        scanner = startScanner();
        // Clicking the gallery button must start an ACTION_PICK request for a result rather than a
        // plain activity start.
        galleryButton(scanner).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Serves PNG bytes for the picked URI, so the code is decoded from the content resolver
        // and not from the camera.
        shadowOf(scanner.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(png(TRANSACTION_QR)));
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntilFinishing(scanner);
        assertEquals(Arrays.asList("success " + TRANSACTION_QR + " false"), scanEvents);
        assertEquals("successFromQR " + TRANSACTION_QR + " false", processResult(scanner));
    }

    @Test
    public void otherCodeShowsTheErrorAndScanningGoesOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PCQRScannerActivity scanner = startScanner();
        ShadowCamera camera = shadowOf(camera(scanner));
        // The error icon is found by position, as the second child of the root layout under
        // android.R.id.content; reordering that layout breaks this lookup.
        View errorIcon = ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(View.GONE, errorIcon.getVisibility());

        camera.invokePreviewCallback(nv21Frame(OTHER_QR));
        // Polls up to 400 times at 25 ms each, about 10 seconds, until the rejection event has
        // been posted.
        for (int i = 0; i < 400 && scanEvents.isEmpty(); i++) {
            idleAfter(25);
        }
        assertEquals(Arrays.asList("wrong"), scanEvents);
        assertNotNull(findText(scanner.getWindow().getDecorView(), "This code can not be used"));
        assertEquals(View.VISIBLE, errorIcon.getVisibility());
        assertFalse(scanner.isFinishing());

        // Replacing 305 with abc makes the first field non-numeric, and this must be reported as
        // wrong as well.
        camera.invokePreviewCallback(nv21Frame(OTHER_QR.replace("305", "abc")));
        for (int i = 0; i < 400 && scanEvents.size() < 2; i++) {
            idleAfter(25);
        }
        assertEquals(Arrays.asList("wrong", "wrong"), scanEvents);

        // A valid code after two rejections still ends the scan, which shows that decoding
        // continued after each error.
        camera.invokePreviewCallback(nv21Frame(KEY_QR));
        waitUntilFinishing(scanner);
        assertEquals(Arrays.asList("wrong", "wrong", "success " + KEY_QR + " true"), scanEvents);
    }

    @Test
    public void backCancelsAndCloseQRScannerClosesAnOpenScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PCQRScannerActivity scanner = startScanner();
        // Back finishes the scanner, and processResult turns that result into an error of type 18.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        assertEquals("error 18", processResult(scanner));

        scanner = startScanner();
        // closeQRScanner returns true while a scanner is open and false once it has already been
        // closed.
        assertTrue(payControl.closeQRScanner());
        assertTrue(scanner.isFinishing());
        assertFalse(payControl.closeQRScanner());
    }

    @Test
    public void withoutPermissionTheDialogExplainsAndTheGrantOpensTheCamera() {
        // No permission has been granted here, so the scanner shows the explanation dialog and
        // leaves the camera null.
        PCQRScannerActivity scanner = startScanner();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("We need permission to use the camera to scan QR-Code. Now we will ask you about it",
                shadowOf(dialog).getMessage().toString());
        assertEquals(null, camera(scanner));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted work so that the permission request issued by the positive button gets
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // Empty grant arrays, which Android delivers when the request is interrupted, leave the
        // camera closed and bring up a new dialog.
        scanner.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(null, camera(scanner));
        assertNotSame(dialog, ShadowAlertDialog.getLatestDialog());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED. With the permission now present,
        // the scanner opens the camera and previews onto its own surface holder.
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        ShadowCamera camera = shadowOf(camera(scanner));
        assertTrue(camera.isPreviewing());
        assertSame(surface(scanner).getHolder(), camera.getPreviewDisplay());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenShowsTitleTextAndIcons() throws Exception {
        // Started with scanQR's extras but without a PayControl: the key store stand-in is
        // registered once per process, by the first sandbox, and this test runs in another one.
        Intent intent = new Intent(host, PCQRScannerActivity.class)
                .putExtra(PCQRScannerActivity.QR_TITLE, "Scan title")
                .putExtra(PCQRScannerActivity.QR_TEXT, "Point the camera at the code");
        PCQRScannerActivity scanner = Robolectric.buildActivity(PCQRScannerActivity.class, intent).setup().get();
        View decor = scanner.getWindow().getDecorView();
        // Draws the whole decor view into a bitmap; the NATIVE graphics mode on this test lets the
        // draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // Saves the rendering under target for inspection; the assertions below read only the
        // in-memory bitmap.
        File file = new File("target/qr-scanner-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertDrawn(shot, findText(decor, "Scan title"));
        assertDrawn(shot, findText(decor, "Point the camera at the code"));
        assertDrawn(shot, scanner.findViewById(PCQRScannerActivity.BTN_BACK_ID));
        assertDrawn(shot, galleryButton(scanner));
    }

    /** Something other than the black camera background is drawn within the view's bounds. */
    private static void assertDrawn(Bitmap shot, View view) {
        // Walks the view's rectangle in window coordinates. Each pixel, with alpha masked off, is
        // compared as one 24-bit integer, so red dominates the test: 0x410000 counts, while
        // 0x00FFFF does not.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int drawn = 0;
        for (int y = location[1]; y < location[1] + view.getHeight(); y++) {
            for (int x = location[0]; x < location[0] + view.getWidth(); x++) {
                drawn += (shot.getPixel(x, y) & 0xFFFFFF) > 0x404040 ? 1 : 0;
            }
        }
        // Requires more than 20 such pixels inside the bounds before the view counts as drawn.
        assertTrue(drawn > 20);
    }

    /** Starts the scanner through scanQR and brings its surface up, as the system would. */
    private PCQRScannerActivity startScanner() {
        // Installs AndroidKeyStoreProvider before the first PayControl is built; later calls reuse
        // that instance.
        if (payControl == null) {
            AndroidKeyStoreProvider.install();
            payControl = new PayControl(RuntimeEnvironment.getApplication());
        }
        // The callback only records events into scanEvents; the result comes separately through
        // processResult.
        payControl.scanQR("Scan title", "Point the camera at the code", null, host,
                new PCProcessQRScanResultCallback() {
                    @Override
                    public void wrongCodeHasBeenScanned() {
                        scanEvents.add("wrong");
                    }

                    @Override
                    public void successCodeHasBeenScanned(String qrCode, boolean isQRKeyCode) {
                        scanEvents.add("success " + qrCode + " " + isQRKeyCode);
                    }
                });
        // Robolectric records the started activity instead of launching it, so the scanner is
        // rebuilt here from the captured intent and request code.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        PCQRScannerActivity scanner = Robolectric.buildActivity(PCQRScannerActivity.class, started.intent).setup().get();
        // The fake holder never creates a surface by itself, so each registered callback gets
        // surfaceCreated. The list is copied in case a callback changes the registrations while it
        // is being iterated.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface(scanner)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return scanner;
    }

    private String processResult(PCQRScannerActivity scanner) {
        // A one-element array lets the anonymous callback store the outcome; it stays null if
        // neither callback runs synchronously.
        final String[] outcome = new String[1];
        payControl.processActivityResult(requestCode, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent(), new PCQRScanResultCallback() {
                    @Override
                    public void successFromQR(String qrCode, boolean isQRKeyCode) {
                        outcome[0] = "successFromQR " + qrCode + " " + isQRKeyCode;
                    }

                    @Override
                    public void error(PCError error) {
                        outcome[0] = "error " + error.getType();
                    }
                });
        return outcome[0];
    }

    /** The camera the scanner opened, or null. */
    private static Camera camera(PCQRScannerActivity scanner) {
        // Reads private fields by name, so renaming cameraManager or its camera field breaks these
        // tests.
        Object cameraManager = ReflectionHelpers.getField(scanner, "cameraManager");
        return ReflectionHelpers.getField(cameraManager, "camera");
    }

    /** Decoding runs on a worker thread that posts to the main thread. */
    private static void waitUntilFinishing(Activity scanner) throws InterruptedException {
        // Waits up to about 10 seconds (400 × 25 ms), then requires both finishing and RESULT_OK.
        for (int i = 0; i < 400 && !scanner.isFinishing(); i++) {
            idleAfter(25);
        }
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    }

    private static void idleAfter(long millis) {
        try {
            // The sleep gives the decoding thread time to post; idle then runs whatever it posted
            // on the main looper.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns an interruption into a test failure instead of continuing with a shortened
            // wait.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SurfaceView surface(Activity scanner) {
        // Returns the first SurfaceView in a depth-first walk of the decor view.
        return (SurfaceView) find(scanner.getWindow().getDecorView(), SurfaceView.class, null);
    }

    private static View galleryButton(Activity scanner) {
        View back = scanner.findViewById(PCQRScannerActivity.BTN_BACK_ID);
        ViewGroup toolbar = (ViewGroup) back.getParent();
        // Relies on the toolbar being the back button's parent and on the gallery button being the
        // toolbar's last child.
        return toolbar.getChildAt(toolbar.getChildCount() - 1);
    }

    private static TextView findText(View root, String text) {
        return (TextView) find(root, TextView.class, text);
    }

    private static View find(View view, Class<?> type, String text) {
        // With text null, any view of the type matches; otherwise the cast assumes type is
        // TextView or a subclass of it.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, with children visited in index order; the first match wins.
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A camera preview frame in NV21: the code on a white luminance plane, neutral chroma. */
    private static byte[] nv21Frame(String text) throws Exception {
        // Encodes the text as a 400 × 400 QR matrix, including its quiet zone.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 stores a full-resolution Y plane followed by interleaved chroma at quarter
        // resolution, so 640 × 480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
        // Y at 255 is white and chroma at 128 is neutral, so the frame carries no colour.
        Arrays.fill(frame, 0, PREVIEW_WIDTH * PREVIEW_HEIGHT, (byte) 255);
        Arrays.fill(frame, PREVIEW_WIDTH * PREVIEW_HEIGHT, frame.length, (byte) 128);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // Dark modules become Y 0 at offset (120, 40), which centres the code: (640 −
                    // 400) / 2 = 120 and (480 − 400) / 2 = 40.
                    frame[(y + 40) * PREVIEW_WIDTH + x + 120] = 0;
                }
            }
        }
        return frame;
    }

    private static byte[] png(String text) throws Exception {
        // Image for the gallery path: 300 × 300, black modules on white, RGB without alpha.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes the image as PNG in memory; the bytes are later served through the content
        // resolver shadow.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
