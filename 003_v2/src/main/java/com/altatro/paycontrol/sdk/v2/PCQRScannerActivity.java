/*
 * Shows a full-screen portrait camera preview and hands camera frames to a background Recognizer
 * thread, which decodes QR codes with ZXing. The isProcessQR flag lets a new Recognizer start only
 * when no frame is being worked on. A decoded text is checked with PayControl.checkQrCode on the
 * UI thread. On success the activity returns the text and key flag with RESULT_OK; on failure it
 * shows an error and the handler restarts the preview 500 ms later. The camera is opened in
 * onResume and paused in onPause, and the dialog texts can be overridden through an intent extra
 * of "KEY=text" lines.
 */
package com.altatro.paycontrol.sdk.v2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.altatro.paycontrol.sdk.v2.utils.PCError;
import com.altatro.paycontrol.sdk.v2.utils.PCProcessQRScanResultCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Это активити обеспечывает сканирование QR кодов.
 */
public class PCQRScannerActivity extends Activity {

	/**
	 * Intent extra keys: QR_TEXT holds the hint shown under the preview, and QR_LOCALIZATION_MSG
	 * holds the message overrides read by parseLocalizationMsgs.
	 */
	protected static final String QR_TEXT                          		= "qr_text";
    protected static final String QR_LOCALIZATION_MSG               	= "localizationMsgs";
	/**
	 * Result extras set by finishActivity: the scanned text and the isKey flag from the check
	 * callback.
	 */
	protected static final String QR_SCAN_RESULT                    	= "qr_scan_result";
    protected static final String QR_SCAN_KEY                    		= "qr_scan_key";

	/**
	 * A CameraOldApi below API 23, otherwise a CameraOldPermissionApi; onCreate casts either one
	 * to CameraOldApi.
	 */
	private SimpleCamera mCamera;
	private CameraPreview mPreview;

	protected static final int QR_CODE_REQUEST 								= 15001;
	/**
	 * Request code for the CAMERA permission request; onRequestPermissionsResult acts only on this
	 * code.
	 */
	protected static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS 		= 15002;
	
	/**
	 * True while the permission dialog is showing, so showDialogForPermission does not open a
	 * second one. Reset when the result arrives or when the denied dialog is closed.
	 */
	private boolean isPermission;
	
	/**
	 * Written by the Recognizer thread and read later inside the Runnable it posts to the UI
	 * thread.
	 */
	private Result rawResult;
	private String qrText;

	/**
	 * Runtime permissions start at API 23 (M), so older devices get the camera class without the
	 * permission flow.
	 */
	private boolean isOldCamera() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
	}
	
	/**
	 * Builds the screen in code: a black preview area filling the view, a hidden centred error
	 * image, a hint text at the bottom, and a top bar with a back image and a header. The
	 * constructor casts its context to PCQRScannerActivity, so it works only when created by this
	 * activity.
	 */
	private static class ScannerView extends FrameLayout{
		private TextView txt_scan_info;
		private FrameLayout preview;
		private ImageView img_scan_error;
		private ImageView img_back;

		protected ImageView getImg_back() {
			return img_back;
		}
		protected void setImg_back(ImageView img_back) {
			this.img_back = img_back;
		}
		protected TextView getTxt_scan_info() {
			return txt_scan_info;
		}
		protected void setTxt_scan_info(TextView txt_scan_info) {
			this.txt_scan_info = txt_scan_info;
		}
		protected View getErrorView() {
			return img_scan_error;
		}
		protected void setErrorView(ImageView errorView) {
			this.img_scan_error = errorView;
		}
		protected FrameLayout getPreview() {
			return preview;
		}
		protected void setPreview(FrameLayout preview) {
			this.preview = preview;
		}
		protected ScannerView(Context context) {
			super(context);

			preview = new FrameLayout(context);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			preview.setLayoutParams(lp);
			preview.setBackgroundColor(Color.BLACK);
			addView(preview);
			
			img_scan_error = new ImageView(context);
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			img_scan_error.setLayoutParams(lp);

			// The error icon is a Base64 constant, decoded into a Bitmap at construction time.
			byte[] decodedString = Base64.decode(ImagesConstant.IMAGE_ERROR, Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			img_scan_error.setImageBitmap(decodedByte);
			addView(img_scan_error);
			lp.gravity = Gravity.CENTER;
			img_scan_error.setVisibility(View.GONE);

			txt_scan_info = new TextView(context);
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, 15);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			txt_scan_info.setLayoutParams(lp);
			txt_scan_info.setGravity(Gravity.CENTER);
			txt_scan_info.setTextColor(Color.WHITE);
			txt_scan_info.setTextSize(16);

			addView(txt_scan_info);

			LinearLayout ll = new LinearLayout(context);
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(lp);
			lp.gravity = Gravity.TOP;
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(0, 10, 0, 10);
			ll.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			addView(ll);

			img_back = new ImageView(context);
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			img_back.setPadding(20, 0, 0, 0);
			img_back.setLayoutParams(lp);
			
			// Picks the tablet or phone back icon through the activity's isTablet(), which is why
			// the context must be this activity.
			decodedString = Base64.decode(((PCQRScannerActivity)getContext()).isTablet()?ImagesConstant.IMAGE_TABLET_BACK : ImagesConstant.IMAGE_BACK, Base64.DEFAULT);
			decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			img_back.setImageBitmap(decodedByte);
			ll.addView(img_back);

			TextView header = new TextView(context);
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(15, 0, 0, 0);
			header.setLayoutParams(lp);
			header.setTextColor(Color.WHITE);
			header.setTextSize(25);
			header.setText("PayControl");
			header.setPadding(20, 0, 0, 0);
			ll.addView(header);
		}
	}

	/**
	 * True only for density 1 with a shorter side of at least 600 px, or density 2 with at least
	 * 1600 px. For example, 1200x1920 at density 2 gives false because 1200 < 1600. Any other
	 * density, such as 1.5 or 3, always gives false.
	 */
	protected boolean isTablet() {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		return (metrics.density==1 && (Math.min(metrics.widthPixels, metrics.heightPixels)>=600)) || (metrics.density==2 && (Math.min(metrics.widthPixels, metrics.heightPixels)>=1600));
	}
	/**
	 * Static cache of the default display, filled on first use in getSizes and cleared in
	 * onCreate.
	 */
	private static Display display;
	/**
	 * Returns {x, y} of the current display size. Below API 13 it uses the older
	 * getWidth/getHeight calls.
	 */
	protected int[] getSizes() {
		int[] size = new int[2];
		if(display == null)
			display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point tmp = new Point();
			display.getSize(tmp);
			size[0] = tmp.x;
			size[1] = tmp.y;
		} else {
			size[0] = display.getWidth();
			size[1] = display.getHeight();
		}
		return size;
	}

	protected boolean isLanscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	/**
	 * Swaps the indexes in landscape so width and height are given in portrait terms. A 1920x1080
	 * landscape display yields width 1080 and height 1920.
	 */
	protected int getWidth() {
		return getSizes()[isLanscape()?1:0];
	}
	protected int getHeight() {
		return getSizes()[isLanscape()?0:1];
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPermission = false;
		// Clears the static display so a new instance does not reuse the Display cached by an
		// earlier one.
		display = null;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// preview
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ScannerView view = new ScannerView(this);
		setContentView(view);
		// The launching intent must carry extras, or getExtras() returns null and onCreate throws
		// here.
		qrText = this.getIntent().getExtras().getString(QR_TEXT);
        // Parsed before any dialog or error text is shown, so overrides apply to all later
        // messages.
        parseLocalizationMsgs(this.getIntent().getExtras().getString(QR_LOCALIZATION_MSG));

        txt_scan_info = view.getTxt_scan_info();
		txt_scan_info.setText(qrText);

		// Kept in fields because the check callback and the handler toggle these views after
		// onCreate.
		errorView = view.getErrorView();
		view.getImg_back().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();				
			}
		});
		FrameLayout preview = view.getPreview();
		
		if(isOldCamera()) {
			mCamera = new CameraOldApi(this);
		} else {
			mCamera = new CameraOldPermissionApi(this);
		}
		// Both camera classes go through this cast, so CameraOldPermissionApi must be a
		// CameraOldApi; the preview takes its autofocus callback.
		mPreview = new CameraPreview(this, (CameraOldApi) mCamera, ((CameraOldApi) mCamera).getAutoFocusCB());
		// Tapping the preview triggers an autofocus.
		mPreview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((CameraOldApi) mCamera).doAutofocus();
			}
		});
		preview.addView(mPreview);

		LogSystem.e("Scanner", "== onCreate");
    }

	/**
	 * Shared exit for the back image, the back button, onBackClick and onCancel: the caller gets
	 * RESULT_CANCELED with no data.
	 */
	protected void cancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	protected void onBackClick(View v) {
		cancel();				
	}

	public void onBackPressed() {
		cancel();
    }

	protected void onCancel(View v) {
		cancel();
	}
	
	/**
	 * Gate between frames and recognition. Set when a frame is accepted; cleared when decoding
	 * finds nothing, throws, or the code check fails; left true after success so no further frames
	 * are processed while finishing.
	 */
	private boolean isProcessQR;
	@Override
	protected void onResume() {
		super.onResume();

		// The camera is reopened on every resume because onPause releases it.
		startCamera();
		LogSystem.e("Scanner", "== onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LogSystem.e("Scanner", "== onPause");

		// Pauses the camera and detaches it from the preview; startCamera reattaches both in
		// onResume.
		mCamera.pause();
		mPreview.setCamera(null);
    }

	private TextView txt_scan_info;
	private View errorView;

	// Restarts the preview and restores the hint after an invalid QR code
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
    		try {
    			LogSystem.e("Scanner", "== handleMessage");
    			mCamera.startPreview();
    			txt_scan_info.setText(qrText); 
        		errorView.setVisibility(View.GONE);
    		} catch(Exception e) {}
    	}
	};
	
	/**
	 * Drops frames while a recognition is running, so at most one Recognizer is started per
	 * cleared gate.
	 */
	public void onPreviewFrame(byte[] data) {
		if(isProcessQR == false) {
			isProcessQR = true;
			new Recognizer(data).start();
		}
	}
	
	/**
	 * Decodes one frame with the full preview size, restricting ZXing to QR_CODE and using a
	 * HybridBinarizer. ZXing reports "no code found" by throwing, which lands in the catch and
	 * reopens the gate.
	 */
	public class Recognizer extends Thread {
		private byte[] bytes;
		public Recognizer(byte[] bytes) {
			this.bytes = bytes;
		}
		@Override
		public void run() {
			try  {
				LogSystem.e("Scanner", "== start recognizer");
				int[] size = mCamera.getPreviewSize();
				LuminanceSource source = new PlanarYUVLuminanceSource(bytes, size[0], size[1], 0, 0, size[0], size[1], false);
				
				Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
				Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>(1);
                decodeFormats.add(BarcodeFormat.QR_CODE);

                hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
                MultiFormatReader mfr  = new MultiFormatReader();
                mfr.setHints(hints);

			    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			    rawResult = mfr.decodeWithState(bitmap);
			    
			    if(rawResult != null) {
			    	// Stops the preview so no new frames arrive while the code is checked.
			    	mCamera.stopPreview();
			        LogSystem.e("Scanner", "== QR code recognized");
			        
			        // The check and its callbacks touch views, so they run on the UI thread.
			        runOnUiThread(new Runnable() {
						  @Override
			            public void run() {
			        	  	final String resString = rawResult.getText();

			        	    PayControl.checkQrCode(resString, new PCProcessQRScanResultCallback() {
								@Override
								public void error(PCError pcError) {
                                    // Invalid code: show the localized error and icon. The pending
                                    // restart is replaced, so at most one restart is queued, and
                                    // the gate reopens for the next frame.
                                    txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_QR_CODE_NOT_VALID));
                                    errorView.setVisibility(View.VISIBLE);

                                    handler.removeMessages(0);
                                    handler.sendEmptyMessageDelayed(0, 500);
                                    isProcessQR = false;
								}

								@Override
								public void success(String qrValue, boolean isKey) {
									// Valid code: release the camera, cancel any queued restart
									// and return resString, the raw scanned text, not qrValue.
									mCamera.close();
									handler.removeMessages(0);
									finishActivity(resString, isKey);
									// Keeps the gate closed so no frame starts a new Recognizer
									// before finish completes.
									isProcessQR = true;
								}
							});
			        	  }
			        });
			    } else {
			    	isProcessQR = false;
			    }
			} catch (Exception e) {
				e.printStackTrace();
				isProcessQR = false;
			}
			LogSystem.e("Scanner", "== stop recognizer");
		}
	}
	
	/**
	 * Reuses the launch intent, so the original extras go back to the caller along with the two
	 * result keys.
	 */
	private void finishActivity(String res, boolean isKey) {
		Intent intent = getIntent();
		intent.putExtra(QR_SCAN_RESULT, res);
        intent.putExtra(QR_SCAN_KEY, isKey);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Asks for confirmation before the CAMERA permission request. OK asks the system with code
	 * 15002. Cancel shows the denied message, whose Close button ends the activity with
	 * RESULT_CANCELED.
	 */
	protected void showDialogForPermission() {
		if(isPermission == false) {
			isPermission = true;
			showMessageOKCancel(getLocalizationMsg(LocalizationMsgEnum.MSG_REQUEST_CAMERA_PERMISSION), 
					new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(PCQRScannerActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);		 
							}
						}, 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showMessageDenied(getLocalizationMsg(LocalizationMsgEnum.MSG_PERMISSION_NOT_GRANTED),
								new DialogInterface.OnClickListener() {
						            	@Override
						            	public void onClick(DialogInterface dialog, int which) {
										isPermission = false;
										setResult(Activity.RESULT_CANCELED);
				            			finish();
						            	}
						        	});
							}
                	});
		}
	}
	
	/**
	 * Opens the camera before attaching it to the preview. Called from onResume and after the
	 * permission is granted.
	 */
	private void startCamera() {
		LogSystem.e("Scanner", "== startCamera");
		mCamera.openCamera();
		mPreview.setCamera(mCamera);
    }
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    	LogSystem.e("Scanner", "== onRequestPermissionsResult");
		switch (requestCode) {
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:{	
				isPermission = false;
				// Initialize the map with the camera permission as denied
				Map<String, Integer> perms = new HashMap<String, Integer>();
				perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
				int i = 0;
				for (String perm : permissions) {
					perms.put(perm, grantResults[i++]);
				}
				// Check for permissions
				if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					// process the normal flow
					startCamera(); //open camera
				} else {
					showMessageDenied(getLocalizationMsg(LocalizationMsgEnum.MSG_PERMISSION_NOT_GRANTED),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(Activity.RESULT_CANCELED);
									finish();
								}
							});
				}
			}break;
			default:{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
    }

    /**
     * One-button dialog; its Close button runs okListener.
     */
    private void showMessageDenied(String message, DialogInterface.OnClickListener okListener) {
    	new AlertDialog.Builder(this)
    	.setMessage(message)
    	.setPositiveButton(getLocalizationMsg(LocalizationMsgEnum.MSG_CLOSE), okListener)
    	.create()
    	.show();
    }
    /**
     * Two-button dialog whose OK and Cancel labels come from the localized messages.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getLocalizationMsg(LocalizationMsgEnum.MSG_OK), okListener)
                .setNegativeButton(getLocalizationMsg(LocalizationMsgEnum.MSG_CANCEL), cancelListener)
                .create()
                .show();
    }

    /**
     * Default texts indexed by LocalizationMsgEnum ordinal, so the array order must match the enum
     * order.
     */
    private String[] localizationMsgs = new String[] {  "Хорошо",
                                                        "Отмена",
                                                        "Закрыть",
                                                        "Нет разрешения на использование камеры",
                                                        "Для корректной работы приложения необходимо дать свое разрешение на использование камеры",
                                                        "Код не может быть использован"
                                                    };

    public enum LocalizationMsgEnum { MSG_OK, MSG_CANCEL, MSG_CLOSE, MSG_PERMISSION_NOT_GRANTED, MSG_REQUEST_CAMERA_PERMISSION, MSG_QR_CODE_NOT_VALID }

    /**
     * Returns "" for a null key or an ordinal past the array.
     */
    private String getLocalizationMsg(LocalizationMsgEnum key) {
        if(key == null || key.ordinal() >= localizationMsgs.length)
            return "";
        return localizationMsgs[key.ordinal()];
    }


    /**
     * Ignores an override at least four times longer than the current text. The default MSG_OK has
     * 6 characters, so its replacement must be shorter than 24. The bound follows the current
     * value, so an earlier shorter override lowers it.
     */
    private void setLocalizationMsg(LocalizationMsgEnum key, String msg) {
        if(key == null || key.ordinal() >= localizationMsgs.length || msg.length() >= getLocalizationMsg(key).length() * 4)
            return;
        localizationMsgs[key.ordinal()] = msg;
    }

    /**
     * Expects lines like "MSG_OK=Yes\nMSG_CLOSE=Close". A line without exactly one '=' is skipped,
     * such as "MSG_OK=" or a text that contains '='. An unknown key makes valueOf throw, and the
     * exception is caught and logged.
     */
    private void parseLocalizationMsgs(String localizationMsg) {
        if(localizationMsg == null || localizationMsg.isEmpty())
            return;

        String[] lines = localizationMsg.split("\n");
        if(lines == null || lines.length <= 0)
            return;

        for (String line : lines) {
            String[] parts = line.split("=");

            if(parts == null || parts.length != 2)
                continue;

            String key = parts[0];
            String msg = parts[1];
            try {
                LocalizationMsgEnum msgEnum = LocalizationMsgEnum.valueOf(key);
                setLocalizationMsg(msgEnum, msg);
            } catch(Exception ex) {ex.printStackTrace();}
        }
    }
}
