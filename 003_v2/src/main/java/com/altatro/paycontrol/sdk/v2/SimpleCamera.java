/*
 * Abstract camera wrapper declaring the opening, setup, preview, pause/resume, closing and
 * preview-size operations that concrete camera implementations supply.
 */
package com.altatro.paycontrol.sdk.v2;

import android.hardware.Camera;

abstract class SimpleCamera {
	
	@SuppressWarnings("deprecation")
	public abstract Camera getCamera();
	public abstract void setupCamera();
	public abstract void startPreview();
	public abstract void stopPreview();
	public abstract void resume();
	
	public abstract void pause();
	
	public abstract void close();
	public abstract boolean openCamera();
	public abstract int[] getPreviewSize();
	
}
