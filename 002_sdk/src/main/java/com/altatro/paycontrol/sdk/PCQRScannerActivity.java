/*
 * Runs a full-screen, portrait-locked QR scanner. It decodes either camera preview frames or an
 * image picked from the gallery with ZXing, then reports the text back to its caller. onCreate
 * builds the view tree in code and reads the title, hint text and optional message overrides from
 * the launching intent. onResume and the surface callbacks open the camera once a surface exists
 * and permission is granted. Each frame or image is decoded on a Recognizer thread, and its text
 * goes to handleQRScanResult on the UI thread. A rejected code shows an error briefly and asks for
 * another frame; an accepted one finishes with RESULT_OK. The isProcessQR flag keeps camera
 * decodes from overlapping, and a static field lets closeQRScanner finish the open screen from
 * outside.
 */
package com.altatro.paycontrol.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.altatro.paycontrol.sdk.camera.CameraManager;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PCQRScannerActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = PCQRScannerActivity.class.getSimpleName();

    /**
     * Intent extra keys. The first three are read in onCreate; QR_SCAN_RESULT and QR_SCAN_KEY are
     * written into the result intent by finishActivity.
     */
    protected static final String QR_TITLE = "qr_title";
    protected static final String QR_TEXT = "qr_text";
    protected static final String QR_LOCALIZATION_MSG = "localizationMsgs";
    protected static final String QR_SCAN_RESULT = "qr_scan_result";
    protected static final String QR_SCAN_KEY = "qr_scan_key";

    /**
     * Request codes for the camera permission request and the gallery pick. They are matched in
     * onRequestPermissionsResult and onActivityResult.
     */
    protected final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 15002;
    protected final static int REQUEST_CODE_IMAGE_PICK = 15003;

    //native scanner view
    protected static final int BTN_BACK_ID = 1;
    /**
     * The running scanner instance, set in onCreate and cleared by cancel, finishActivity and
     * closeQRScanner. It lets the static closeQRScanner reach the screen, and openFilePicker
     * starts the gallery through it.
     */
    private static Activity activity;

    private CameraManager cameraManager;
    private SurfaceView surfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed. onResume uses it to choose between opening
     * the camera now and waiting for the surface callback.
     */
    private boolean hasSurface;
    /**
     * Written by the Recognizer thread and read in the UI-thread runnable that the same recognizer
     * posts.
     */
    private Result rawResult;
    private String qrText;
    private TextView txt_scan_info;
    private View errorView;
    private ProgressBar progressBar;
    /**
     * Set while a camera frame is being decoded or after a code has been accepted. While it is
     * set, the byte[] onPreviewFrame ignores new frames.
     */
    private boolean isProcessQR;

    /**
     * Guards showDialogForPermission so repeated camera initialisation does not stack several
     * permission dialogs. It is cleared when the permission result arrives or when the denial
     * dialog is closed.
     */
    private boolean isPermission;

    /**
     * Below API 23 (M) there are no runtime permissions. initCamera passes this to
     * checkPermission.
     */
    private boolean isOldCamera() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Tablet test by density and shortest side in pixels. For example, density 1 with 800x1280
     * gives a shortest side of 800, which is at least 600, so it is a tablet. Density 2 with
     * 1200x1920 has a shortest side of 1200, below 1600, so it is not. Any other density is never
     * treated as a tablet.
     */
    protected boolean isTablet() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        return (dm.density == 1 && Math.min(dm.widthPixels, dm.heightPixels) >= 600)
                || (dm.density == 2 && Math.min(dm.widthPixels, dm.heightPixels) >= 1600);
    }

    /**
     * Cached default display, shared by all instances. onCreate resets it to null so each new
     * screen looks it up again.
     */
    private static Display display;

    /**
     * Returns {width, height} of the default display as the display reports them. It uses getSize
     * from API 13 (HONEYCOMB_MR2) and the older getWidth/getHeight accessors below that.
     */
    protected int[] getSizes() {
        int[] res = new int[2];

        if (display == null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            res[0] = size.x;
            res[1] = size.y;
        } else {
            res[0] = display.getWidth();
            res[1] = display.getHeight();
        }
        return res;
    }

    protected boolean isLandscape() {
        return this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Swaps the indices in landscape. With sizes {1920, 1080} in landscape, getWidth returns 1080
     * and getHeight returns 1920.
     */
    public int getWidth() {
        return getSizes()[isLandscape() ? 1 : 0];
    }

    public int getHeight() {
        return getSizes()[isLandscape() ? 0 : 1];
    }

    /**
     * View tree of the scanner, built in code. In drawing order it has a black camera container, a
     * centred error image, the info text at the bottom, a centred progress bar, and a top bar with
     * back button, title and gallery button.
     */
    private static class ScannerLayout extends FrameLayout {

        private TextView titleText;
        private ImageView galleryButton;
        private ImageView backButton;
        private TextView infoText;
        private ProgressBar progressBar;

        private ImageView errorImage;
        private FrameLayout cameraContainer;

        protected TextView getTitleText() {
            return titleText;
        }

        protected ImageView getBackButton() { return backButton; }

        protected ImageView getGalleryButton() { return galleryButton; }

        protected TextView getInfoText() {
            return infoText;
        }

        protected View getErrorImage() {
            return errorImage;
        }

        protected FrameLayout getCameraContainer() {
            return cameraContainer;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        /**
         * The context must be a PCQRScannerActivity, because it is cast to one to call isTablet.
         * Tablet and phone sizes are 78/56 dp for bar height, 16/8 dp for padding, 56/48 dp for
         * buttons and 24/18 sp for text.
         */
        protected ScannerLayout(Context context) {
            super(context);

            int heightSize = convertDpToPixels(((PCQRScannerActivity) getContext()).isTablet() ? 78 : 56, context);
            int padding = convertDpToPixels(((PCQRScannerActivity) getContext()).isTablet() ? 16 : 8, context);
            int leftMargin = convertDpToPixels(8, context);
            int commonPaddingSize = convertDpToPixels(4, context);
            int commonButtonSize = convertDpToPixels(((PCQRScannerActivity) getContext()).isTablet() ? 56 : 48, context);
            int textSize = ((PCQRScannerActivity) getContext()).isTablet() ? 24 : 18;

            byte[] decodedString;
            Bitmap decodedByte;

            // The SurfaceView for the camera preview is added into this container later, in
            // onCreate.
            cameraContainer = new FrameLayout(context);
            FrameLayout.LayoutParams cameraContainerParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            cameraContainer.setLayoutParams(cameraContainerParams);
            cameraContainer.setBackgroundColor(Color.BLACK);
            this.addView(cameraContainer);

            errorImage = new ImageView(context);
            FrameLayout.LayoutParams errorImageParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            errorImage.setLayoutParams(errorImageParams);
            decodedString = Base64.decode(ImagesConstant.IMAGE_ERROR, Base64.DEFAULT);
            decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            errorImage.setImageBitmap(decodedByte);
            this.addView(errorImage);
            // The gravity is set after addView, but it still takes effect at layout because the
            // view holds this same params object.
            errorImageParams.gravity = Gravity.CENTER;
            // Hidden until a scanned code is rejected. The handler hides it again 500 ms later.
            errorImage.setVisibility(View.GONE);

            infoText = new TextView(context);
            FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // The bottom margin equals the bar padding, so the hint keeps the same inset as the
            // top bar.
            textViewParams.setMargins(0, 0, 0, padding);
            textViewParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            infoText.setLayoutParams(textViewParams);
            infoText.setGravity(Gravity.CENTER);
            infoText.setTextColor(Color.WHITE);
            infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            this.addView(infoText);

            // Indeterminate spinner tinted white. It is shown only while a large gallery image is
            // being decoded.
            progressBar = new ProgressBar(getContext());
            FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            progressBarParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(progressBarParams);
            progressBar.setVisibility(View.GONE);
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            this.addView(progressBar);

            // Top bar. Its height is heightSize and it spans the full width; the back button and
            // title sit on the left and the gallery button is right-aligned.
            RelativeLayout relativeLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    heightSize
            );
            relativeLayout.setPadding(padding, 0, padding, 0);
            relativeLayout.setLayoutParams(relativeLayoutParams);
            this.addView(relativeLayout);

            backButton = new ImageView(context);
            RelativeLayout.LayoutParams btnCloseLayoutParams = new RelativeLayout.LayoutParams(
                    commonButtonSize,
                    commonButtonSize
            );
            btnCloseLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            backButton.setPadding(commonPaddingSize, commonPaddingSize, commonPaddingSize, commonPaddingSize);
            backButton.setId(BTN_BACK_ID);
            backButton.setLayoutParams(btnCloseLayoutParams);
            backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            decodedString = Base64.decode(ImagesConstant.IMAGE_BACK, Base64.DEFAULT);
            decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            backButton.setImageBitmap(decodedByte);
            relativeLayout.addView(backButton);

            titleText = new TextView(context);
            RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            titleLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, BTN_BACK_ID);
            titleLayoutParams.setMargins(leftMargin, 0, 0, 0);
            titleText.setLayoutParams(titleLayoutParams);
            titleText.setTextColor(Color.WHITE);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            relativeLayout.addView(titleText);

            galleryButton = new ImageView(context);
            RelativeLayout.LayoutParams galleryLayoutParams = new RelativeLayout.LayoutParams(
                    commonButtonSize,
                    commonButtonSize
            );
            galleryLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            galleryLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            galleryButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            galleryButton.setPadding(commonPaddingSize, commonPaddingSize, commonPaddingSize, commonPaddingSize);
            galleryButton.setLayoutParams(galleryLayoutParams);
            decodedString = Base64.decode(ImagesConstant.IMAGE_GALLERY, Base64.DEFAULT);
            decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            galleryButton.setImageBitmap(decodedByte);
            // The gallery button is attached only from API 16 (JELLY_BEAN), where the
            // ClipData-based pick handling works. Below that it is created and given a listener
            // but never shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                relativeLayout.addView(galleryButton);
            }
        }
    }

    /**
     * Finishes the running scanner from outside, if there is one, and drops the static reference.
     * Returns true if an instance was held, even if it was already finishing, and false otherwise.
     */
    protected static boolean closeQRScanner() {
        if(activity != null) {
            if(!activity.isFinishing()) {
                activity.finish();
            }
            activity = null;
            return true;
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Published so that closeQRScanner and openFilePicker can reach this instance.
        PCQRScannerActivity.activity = this;

        isPermission = false;
        // Forces getSizes to query the display again for this instance.
        display = null;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ScannerLayout scannerLayout = new ScannerLayout(PCQRScannerActivity.this);
        setContentView(scannerLayout);

        // Without extras the title and hint become empty strings. With extras but no such key,
        // getString yields null.
        String title = getIntent().getExtras() != null ? getIntent().getExtras().getString(QR_TITLE) : "";
        qrText = getIntent().getExtras() != null ? getIntent().getExtras().getString(QR_TEXT) : "";
        // Parsed before any message is shown, so overrides from the caller apply to every later
        // dialog and hint.
        String localizationMsgs = getIntent().getExtras() != null ? getIntent().getExtras().getString(QR_LOCALIZATION_MSG) : null;
        parseLocalizationMsgs(localizationMsgs);

        txt_scan_info = scannerLayout.getInfoText();
        txt_scan_info.setText(qrText);

        scannerLayout.getTitleText().setText(title);

        errorView = scannerLayout.getErrorImage();
        progressBar = scannerLayout.getProgressBar();

        scannerLayout.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        scannerLayout.getGalleryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });

        FrameLayout cameraContainerLayout = scannerLayout.getCameraContainer();
        // The surface holder callback is not registered here. onResume either registers it or, if
        // a surface already exists, opens the camera directly.
        surfaceView = new SurfaceView(this);
        FrameLayout.LayoutParams params
                = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        surfaceView.setLayoutParams(params);
        cameraContainerLayout.addView(surfaceView);
        hasSurface = false;
        DebugLog.infoLog(TAG, "== onCreate");
    }

    /**
     * Ends the scan without a result. All back and close paths end here.
     */
    protected void cancel() {
        setResult(RESULT_CANCELED);
        PCQRScannerActivity.activity = null;
        finish();
    }

    /**
     * Opens the system image picker for external images and asks for a single item from API 18 on.
     * The result comes back to onActivityResult with REQUEST_CODE_IMAGE_PICK.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }
        PCQRScannerActivity.activity.startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean isEmptyPickResult(Intent data) {
        return (data == null || (
                (data.getData() == null) && (data.getClipData() == null)
        ));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // isEmptyPickResult is true when nothing came back, so only a result that carries a URI or
        // clip data is decoded.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_IMAGE_PICK && !isEmptyPickResult(data)) {
            Uri selectedUri = onPictureReturnedFromGallery(data);
            if (selectedUri == null) {
                // A returned intent with clip data but no readable item ends here with "file not
                // found".
                txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_FILE_NOT_FOUND));
            } else {
                try {
                    InputStream imageStream = getContentResolver().openInputStream(selectedUri);
                    // The whole image is decoded at full size. A null bitmap means the content is
                    // not a decodable image.
                    final Bitmap bmp = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    if (bmp != null) {
                        int bmpWidth = bmp.getWidth();
                        int bmpHeight = bmp.getHeight();
                        // One int per pixel holds the ARGB values that RGBLuminanceSource reads.
                        int[] rgb = new int[bmpWidth * bmpHeight];
                        DebugLog.errorLog("QR", "size = " + rgb.length);
                        // For large images the spinner is shown while decoding runs. For example,
                        // 1200x900 gives 1,080,000 pixels, which is above the one-million limit,
                        // so the spinner appears. The Recognizer hides it again.
                        if (rgb.length > 1000000) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        bmp.getPixels(rgb, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
                        // The pixels have been copied into rgb, so the bitmap can be released
                        // before the decode thread starts.
                        bmp.recycle();
                        imageStream = null;
                        onPreviewFrame(rgb, new Point(bmpWidth, bmpHeight));
                    } else {
                        txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_BITMAP_NOT_VALID));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_BITMAP_NOT_VALID));
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Uri onPictureReturnedFromGallery(final Intent returnedIntent) {
        Uri selectedImage = null;
        try {
            ClipData clipData = returnedIntent.getClipData();
            if (clipData == null) {
                selectedImage = returnedIntent.getData();
            } else {
                if (clipData.getItemCount() > 0) {
                    selectedImage = clipData.getItemAt(0).getUri();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedImage;
    }

    protected void onBackClick(View view) {
        cancel();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    protected void onCancel(View view) {
        cancel();
    }

    @Override
    protected void onResume() {
        // A new CameraManager is created on each resume, because onPause closes the driver of the
        // previous one.
        super.onResume();
        cameraManager = new CameraManager(getApplication());
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // The surface may still exist when resuming, and then no surfaceCreated call will come, so
        // the camera is opened now.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
        DebugLog.infoLog(TAG, "== onResume");
    }

    @Override
    protected void onPause() {
        // The preview is stopped before the driver is closed. The surface callback is removed only
        // if it is still waiting for a surface.
        cameraManager.stopPreview();
        cameraManager.closeDriver();
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
        DebugLog.infoLog(TAG, "== onPause");
    }

    /**
     * Opens the camera and starts the preview, then asks for a frame for this activity. Without
     * camera permission it shows the permission dialog instead. It returns early if the camera is
     * already open, for example when a surface callback arrives after onResume already opened it.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            DebugLog.infoLog(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            // This passes whether the device is older than API 23 together with the holder and
            // this activity; the permission decision is made inside CameraManager.
            if (cameraManager.checkPermission(surfaceHolder, this, isOldCamera())) {
                cameraManager.openDriver(surfaceHolder);
                cameraManager.startPreview();
                cameraManager.requestPreviewFrame(this);
            } else {
                showDialogForPermission();
            }
        } catch (IOException ioe) {
            DebugLog.errorLog(TAG, ioe.getMessage());
        } catch (RuntimeException e) {
            DebugLog.errorLogWithThrowable(TAG, "Unexpected error initializing camera", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG,
                    "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int width,
                               final int height) {

    }

    /**
     * Handler bound to the main thread, which constructs the activity. Message 0 is posted 500 ms
     * after a rejected code; it restores the hint text and hides the error image.
     */
    private Handler activity_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {
                DebugLog.infoLog(TAG, "== handleMessage");
                txt_scan_info.setText(qrText);
                errorView.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Entry for camera frames. While a decode is running or a code has been accepted, isProcessQR
     * is set and the frame is dropped. This keeps at most one camera Recognizer thread alive at a
     * time.
     */
    public void onPreviewFrame(byte[] data, Point cameraResolution) {
        if (!isProcessQR) {
            isProcessQR = true;
            new Recognizer(data, cameraResolution).start();
        }
    }

    /**
     * Entry for a gallery image. It skips the isProcessQR check, so a picked image is decoded even
     * while a camera frame is being processed.
     */
    public void onPreviewFrame(int[] data, Point cameraResolution) {
        isProcessQR = true;
        new Recognizer(data, cameraResolution).start();
    }

    /**
     * Decodes one frame or image off the UI thread. Exactly one of bytes or rgb is set, and it
     * selects the luminance source. Every path either hands a result to the UI thread or clears
     * isProcessQR and asks the camera for another frame.
     */
    public class Recognizer extends Thread {
        private Point cameraResolution;
        private byte[] bytes;
        private int[] rgb;

        public Recognizer(byte[] data, Point cameraResolution) {
            this.bytes = data;
            this.cameraResolution = cameraResolution;
        }

        public Recognizer(int[] data, Point cameraResolution) {
            this.rgb = data;
            this.cameraResolution = cameraResolution;
        }

        @Override
        public void run() {
            try {
                LuminanceSource source = null;
                if (bytes != null) {
                    // The crop covers the whole frame, from (0,0) with the full resolution, and
                    // the image is not mirrored. A preview of 1280x720 is therefore scanned over
                    // all 1280x720 luminance bytes.
                    source = new PlanarYUVLuminanceSource(
                            bytes, cameraResolution.x, cameraResolution.y, 0, 0, cameraResolution.x, cameraResolution.y, false
                    );
                } else {
                    if (rgb != null) {
                        source = new RGBLuminanceSource(cameraResolution.x, cameraResolution.y, rgb);
                    }
                }

                if (source != null) {
                    // Restricts the reader to QR codes so it does not try other barcode formats.
                    Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
                    Vector<BarcodeFormat> vector = new Vector<BarcodeFormat>(1);
                    vector.add(BarcodeFormat.QR_CODE);
                    hints.put(DecodeHintType.POSSIBLE_FORMATS, vector);

                    MultiFormatReader multiFormatReader = new MultiFormatReader();
                    multiFormatReader.setHints(hints);
                    BinaryBitmap bitmap = new BinaryBitmap(
                            new HybridBinarizer(source)
                    );
                    // ZXing readers throw NotFoundException when no code is found, so a failed
                    // scan normally ends in the catch block below.
                    rawResult = multiFormatReader.decodeWithState(bitmap);
                    if (rawResult != null) {
                        DebugLog.infoLog(TAG, "== " + rawResult.getText());
                        PCQRScannerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // Read here on the UI thread from the shared field, which this
                                // recognizer set just before posting.
                                final String scanResult = rawResult.getText();

                                PayControlHelper.handleQRScanResult(scanResult, new PCQRScanResultCallback() {
                                    @Override
                                    public void error(PCError error) {
                                        // A rejected code shows the invalid message and the error
                                        // image. Removing pending message 0 before posting a new
                                        // one restarts the 500 ms timer, so repeated errors keep
                                        // the error visible.
                                        txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_QR_CODE_NOT_VALID));
                                        errorView.setVisibility(View.VISIBLE);
                                        activity_handler.removeMessages(0);
                                        activity_handler.sendEmptyMessageDelayed(0, 500);
                                        // Cleared before asking for a new frame, so the next frame
                                        // that arrives can start a new Recognizer.
                                        isProcessQR = false;

                                        if (cameraManager != null) {
                                            cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                                        }

                                        if (PayControl.getInstance() != null && PayControlHelper.getQRScanCallback() != null) {
                                            PayControlHelper.getQRScanCallback().wrongCodeHasBeenScanned();
                                        }
                                    }

                                    @Override
                                    public void successFromQR(String qrCode, boolean isQRKeyCode) {
                                        // The pending restore message is dropped so it does not
                                        // run after the screen finishes. isProcessQR stays true so
                                        // later frames do not start new decodes.
                                        activity_handler.removeMessages(0);
                                        finishActivity(scanResult, isQRKeyCode);
                                        isProcessQR = true;
                                    }
                                });
                            }
                        });
                    } else {
                        isProcessQR = false;
                        if (cameraManager != null) {
                            cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                        }
                        // Only a gallery image gets a visible failure message. Camera frames just
                        // retry silently with the next frame.
                        if (rgb != null) {
                            PCQRScannerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_QR_CODE_NOT_VALID));
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                } else {
                    isProcessQR = false;
                    if (cameraManager != null) {
                        cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                    }
                }
            } catch (Exception e) {
                // Same recovery as the no-result path. The camera is re-armed, and a gallery image
                // reports an invalid code and hides the spinner.
                isProcessQR = false;
                if (cameraManager != null) {
                    cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                }
                if (rgb != null) {
                    PCQRScannerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_QR_CODE_NOT_VALID));
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the text and the key flag inside the launching intent itself. The registered scan
     * callback, if any, is told before setResult and finish.
     */
    private void finishActivity(String result, boolean isKey) {
        Intent intent = getIntent();
        intent.putExtra(QR_SCAN_RESULT, result);
        intent.putExtra(QR_SCAN_KEY, isKey);
        if (PayControl.getInstance() != null && PayControlHelper.getQRScanCallback() != null) {
            PayControlHelper.getQRScanCallback().successCodeHasBeenScanned(result, isKey);
        }
        setResult(RESULT_OK, intent);
        PCQRScannerActivity.activity = null;
        finish();
    }

    /**
     * Shows the rationale dialog once until it is answered. OK asks the system for CAMERA; Cancel
     * shows the denial dialog, whose Close ends the screen with RESULT_CANCELED.
     */
    public void showDialogForPermission() {
        if(!isPermission) {
            isPermission = true;
            showMessageOKCancel(
                    getLocalizationMsg(LocalizationMsgEnum.MSG_REQUEST_CAMERA_PERMISSION),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(
                                    PCQRScannerActivity.this,
                                    new String[]{ Manifest.permission.CAMERA },
                                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
                            );
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMessageDenied(getLocalizationMsg(LocalizationMsgEnum.MSG_PERMISSION_NOT_GRANTED),
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isPermission = false;
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                        }
                    }
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.infoLog(TAG, "== onRequestPermissionsResult");
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // Re-allows the rationale dialog, so a later failed initialisation can ask again.
                isPermission = false;
                Map<String, Integer> perms = new HashMap<String, Integer>();

                // CAMERA is pre-filled as denied, so it counts as granted only when the returned
                // results say so. If the arrays come back empty, the request was cancelled.
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // The no-argument openDriver is used here because no SurfaceHolder is at
                        // hand in this callback.
                        cameraManager.openDriver();
                        cameraManager.startPreview();
                        cameraManager.requestPreviewFrame(this);
                    } catch(Exception e) {
                        DebugLog.errorLogWithThrowable(TAG, "Unexpected error initializing camera", e);
                    }
                } else {
                    // When denied, the only way on is the non-cancelable dialog, whose button ends
                    // the screen with RESULT_CANCELED.
                    showMessageDenied(getLocalizationMsg(LocalizationMsgEnum.MSG_PERMISSION_NOT_GRANTED),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Non-cancelable, so back or an outside tap cannot dismiss it. The user must press Close,
     * which runs the listener.
     */
    private void showMessageDenied(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(PCQRScannerActivity.this)
                .setMessage(message)
                .setPositiveButton(getLocalizationMsg(LocalizationMsgEnum.MSG_CLOSE), listener)
                .setCancelable(false)
                .create()
                .show();
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
                                     DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(PCQRScannerActivity.this)
                .setMessage(message)
                .setPositiveButton(getLocalizationMsg(LocalizationMsgEnum.MSG_OK), okListener)
                .setNegativeButton(getLocalizationMsg(LocalizationMsgEnum.MSG_CANCEL), cancelListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and rounds. For example, 56 dp at 320 dpi
     * gives 56 * 2.0 = 112 px, and 8 dp at 240 dpi gives 12 px.
     */
    public static int convertDpToPixels(float dp, Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float px = dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }


    // Локализация сообщений
    public enum LocalizationMsgEnum {
        MSG_OK,
        MSG_CANCEL,
        MSG_CLOSE,
        MSG_PERMISSION_NOT_GRANTED,
        MSG_REQUEST_CAMERA_PERMISSION,
        MSG_QR_CODE_NOT_VALID,
        MSG_FILE_NOT_FOUND,
        MSG_BITMAP_NOT_VALID
    }

    /**
     * Builds the message table lazily in the Cyrillic-locale or English variant and caches it.
     * Later calls return the same array, including any overrides written into it by
     * setLocalizationMsg.
     */
    private String[] getLocalizationMsgs() {
        if(localizationMsgs != null) {
            return localizationMsgs;
        }
        if(CommonUtils.isCyrillicLocale()) {
            localizationMsgs = new String[] {
                    "Хорошо",
                    "Отмена",
                    "Закрыть",
                    "Нет разрешения на использование камеры",
                    "Для корректной работы приложения необходимо дать свое разрешение на использование камеры",
                    "Код не может быть использован",
                    "Файл не найден",
                    "Файл не является изображением"
            };
        } else {
            localizationMsgs =new String[] {
                    "Ok",
                    "Cancel",
                    "Close",
                    "There is no permission to use camera",
                    "We need permission to use the camera to scan QR-Code. Now we will ask you about it",
                    "This code can not be used",
                    "File not found",
                    "File is not an image"
            };
        }
        return localizationMsgs;
    }

    private String[] localizationMsgs = null;

    /**
     * Returns an empty string for null or for an ordinal past the table, for example if the enum
     * grows and the arrays do not.
     */
    private String getLocalizationMsg(LocalizationMsgEnum msgTypeEnum) {
        return (msgTypeEnum == null || msgTypeEnum.ordinal() >= getLocalizationMsgs().length) ? ""
                : getLocalizationMsgs()[msgTypeEnum.ordinal()];
    }

    /**
     * Overwrites one message in place. The new text must be shorter than four times the current
     * text. For "Ok" (2 chars) a replacement needs fewer than 8 characters; for "Cancel" (6) it
     * needs fewer than 24. After one override, the limit is based on the new text. A null msg
     * throws.
     */
    private void setLocalizationMsg(LocalizationMsgEnum msgTypeEnum, String msg) {
        if(msgTypeEnum == null || msgTypeEnum.ordinal() >= getLocalizationMsgs().length
                || msg.length() >= 4 * getLocalizationMsg(msgTypeEnum).length()) {
            return;
        }
        getLocalizationMsgs()[msgTypeEnum.ordinal()] = msg;
    }

    /**
     * Reads "KEY=value" lines separated by newlines, where KEY is an enum constant name. A line
     * such as "MSG_OK=Yes" replaces the OK text. "a=b=c" splits into three parts and "MSG_OK="
     * into one, because split drops trailing empty strings, so both are skipped. Unknown keys make
     * valueOf throw, and that exception is ignored.
     */
    private void parseLocalizationMsgs(String msg) {
        if(msg != null && !msg.isEmpty()) {
            String[] msgs = msg.split("\n");
            if(msgs != null && msgs.length > 0) {
                for(String m : msgs) {
                    String[] key_val = m.split("=");
                    if(key_val != null && key_val.length == 2) {
                        String key = key_val[0];
                        String val = key_val[1];
                        try {
                            setLocalizationMsg(LocalizationMsgEnum.valueOf(key), val);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }
}
