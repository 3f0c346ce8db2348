package com.altatro.paycontrol.sdk.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;

import com.altatro.paycontrol.sdk.PCQRScannerActivity;

import java.io.IOException;

/**
 * Drives the back camera for the QR scanner: opens it on a surface, runs the preview and hands
 * single preview frames (NV21) to the scanner together with the preview size.
 */
public class CameraManager {

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean previewing;

    public CameraManager(Context context) {
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Remembers the holder for {@link #openDriver()}, which runs once the permission is answered.
     * @return true when the camera may be opened now
     */
    public boolean checkPermission(SurfaceHolder holder, Activity activity, boolean oldCamera) {
        this.surfaceHolder = holder;
        return oldCamera || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            Camera opened = Camera.open();
            if (opened == null) {
                throw new IOException("No back camera");
            }
            camera = opened;
        }
        surfaceHolder = holder;
        camera.setPreviewDisplay(holder);
    }

    public void openDriver() throws IOException {
        openDriver(surfaceHolder);
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /**
     * Asks for one preview frame; it reaches the scanner's onPreviewFrame with the preview size.
     */
    public synchronized void requestPreviewFrame(final PCQRScannerActivity scanner) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera frameCamera) {
                    Camera.Size size = frameCamera.getParameters().getPreviewSize();
                    scanner.onPreviewFrame(data, new Point(size.width, size.height));
                }
            });
        }
    }
}
