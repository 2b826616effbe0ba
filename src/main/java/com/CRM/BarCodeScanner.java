/*
 * Reads one barcode from the camera preview and returns it as this activity's result. onCreate
 * takes the wanted formats and shutter mode from the launching intent; the preview surface's
 * callbacks then open the camera (initCamera) and orient, size and start it (configCamera). Each
 * preview frame is rotated when the display orientation is sideways, cropped to a centred square
 * and decoded with ZXing, limited to the requested formats. Success, failure and cancel each set a
 * result and then stop the preview and finish; onPause releases the camera, and onResume reopens
 * it once the surface exists.
 */
package com.CRM;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

// ----------------------------------------------------------------------------

/**
 * This activity encapsulates all barcode scanning functionality
 */
public class BarCodeScanner extends Activity 
		implements Camera.PreviewCallback, SurfaceHolder.Callback, Camera.ShutterCallback
{	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// First set up the formats, so we don't waste time decoding others
		
	    Formats = getIntent().getIntExtra("formats", ANY_CODE);
	    
	    // Should we use a special "Take a shot" button? Or should it be done automatically
	    
	    UseShutter = getIntent().getBooleanExtra("useShutter", false);
		
	    // Initialize controller

	    PreviewLayer = new SurfaceView(Glb.theApp);
	    
	    ViewController = new BarCodeViewController(this);
	    setContentView(ViewController);
	}

	@Override
	protected void onResume() 
	{
		// Once SurfaceCreated is set, the camera released in onPause is reopened and configured
		// here, using the surface's current frame size. Until then, registering this activity as
		// the surface callback leaves opening to surfaceCreated and sizing to surfaceChanged.
		super.onResume();

		// Restore the camera continuous scan after a pause
		if (SurfaceCreated)
		{
			this.initCamera();
			this.configCamera(
					PreviewLayer.getHolder().getSurfaceFrame().width(), 
					PreviewLayer.getHolder().getSurfaceFrame().height()
				);
		}
		else
	    	PreviewLayer.getHolder().addCallback(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Stopping first clears the preview callback, so no frame is decoded after release;
		// releaseCamera nulls the handle so initCamera opens a fresh one.
		this.stopPreview();
		this.releaseCamera();
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		SurfaceCreated = true;
		initCamera();
	}
	
	/**
	 * The camera is stopped and released in onPause, not here.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		//Since surface is created the first time when activity is launched, configCamera is not called
		configCamera(width, height);
	}
	
	// Initialize and config the camera
	
	private void initCamera()
	{
		try
		{
			// An existing handle is reused; only a null one causes camera 0 to be opened. Any
			// exception here, including the explicit one, ends the whole scan through scanFailed.
			if (CaptureDevice == null)
			{
				// Device not initialized yet
			
				CaptureDevice = Camera.open(0);
			
				if (CaptureDevice == null)
					throw new Exception("Unable to obtain video capture device");
			}

			Camera.Parameters params = CaptureDevice.getParameters();
			
	        // set camera controls for continuous auto-focus
			
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				CaptureDevice.setParameters(params);
			}

			// The preview is only bound to the surface here; configCamera starts it after the size
			// is chosen.
			CaptureDevice.setPreviewDisplay(PreviewLayer.getHolder());
		}
		catch (Exception e) 
		{
			scanFailed(e.getLocalizedMessage());
		}
	}
	
	private void releaseCamera()
	{
		// Null-safe, so onPause may run after a failed open or a second time.
		if (CaptureDevice == null)
			return;
		
		CaptureDevice.release();
		CaptureDevice = null;
	}
	
	private void startPreview()
	{
		CaptureDevice.startPreview();
		Capturing = true;
		
		// With UseShutter set, no preview callback is installed, so onPreviewFrame never runs.
		if (!UseShutter)
			CaptureDevice.setPreviewCallback(this);
	}
	
	private void stopPreview()
	{
		if (CaptureDevice == null)
			return;
		
		// The callback is cleared before stopping so no more frames reach onPreviewFrame.
		CaptureDevice.setPreviewCallback(null);
		Capturing = false;
		CaptureDevice.stopPreview();
	}
	
	private void configCamera(int width, int height)
	{
		// No camera means initCamera failed or has not run yet.
		if (CaptureDevice == null)
			return;
		
		try
		{
			// Android needs the preview stopped before the preview size can change.
			this.stopPreview();

			// Update the display orientation before choosing the preview size
			setCameraDisplayOrientation(0, CaptureDevice);
			
			Camera.Parameters params = CaptureDevice.getParameters();
			Point cameraResolution = getCameraResolution(
					params, 
					new Point(width, height)
				);
			
			// Example: a portrait 1080x1920 surface with a supported size of 1920x1080 gives the
			// point (1080,1920); with CameraOrientation 90, setPreviewSize receives 1920x1080,
			// back in the sensor's landscape order.
			int w = cameraResolution.x;
			int h = cameraResolution.y;
			
			// Switch the camera resolution depending on orientation
			if (CameraOrientation % 180 == 0)
				params.setPreviewSize(w, h);
			else
				params.setPreviewSize(h, w);
			
			CaptureDevice.setParameters(params);

			this.startPreview();
		}
		catch (Exception e) 
		{
			scanFailed(e.getLocalizedMessage());
		}
	}
	
	private void setCameraDisplayOrientation(int cameraId, Camera camera) 
    {
        Camera.CameraInfo info = new Camera.CameraInfo();

        Camera.getCameraInfo(cameraId, info);

        int rotation = ((AppActivity)Glb.theApp).getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;

        switch (rotation) 
        {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        // Example: a back camera mounted at 90 on a display at rotation 0 gives (90 - 0 + 360) %
        // 360 = 90. A front camera at 270 on a display at rotation 90 gives (270 + 90) % 360 = 0,
        // then (360 - 0) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
        {
        	// Front camera: compensate for the mirror
        	CameraOrientation = (info.orientation + degrees) % 360;
        	CameraOrientation = (360 - CameraOrientation) % 360;
        } 
        else 
        {
        	CameraOrientation = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(CameraOrientation);
    }
	
	// Controller code.
	
	public void scanCancelled()
	{
		// The result codes are RESULT_CANCELED here, RESULT_OK with a "text" extra on success, and
		// RESULT_FIRST_USER with a "message" extra on failure.
		setResult(RESULT_CANCELED);
		scanDone();
	}
	
	private void scanDone()
	{
		stopPreview();
		finish();
	}
	
	private void scanSucceeded(String barcode)
	{
		setResult(
				RESULT_OK, 
				new Intent().putExtra("text", barcode)
			);
		scanDone();
	}
	
	private void scanFailed(String errorMsg)
	{
		setResult(
				RESULT_FIRST_USER, 
				new Intent().putExtra("message", errorMsg)
			);
		scanDone();
	}
	
    /**
     * Tries to decode a barcode of the requested formats from a preview frame.
     * Frames without a readable barcode are ignored.
     */
    public void onPreviewFrame(byte[] data, Camera camera)
    {
		try 
		{
		    // The format list is rebuilt for each frame from the Formats bitmask. Example: Formats
		    // 33 (QR_CODE | EAN_13) lets only those two be decoded, while ANY_CODE sets all nine
		    // bits.
		    Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
		    
		    if ((Formats & QR_CODE) > 0)
			    decodeFormats.add(BarcodeFormat.QR_CODE);
		    
		    if ((Formats & DATA_MATRIX) > 0)
			    decodeFormats.add(BarcodeFormat.DATA_MATRIX);
		    
		    if ((Formats & UPC_E) > 0)
			    decodeFormats.add(BarcodeFormat.UPC_E);

		    if ((Formats & UPC_A) > 0)
			    decodeFormats.add(BarcodeFormat.UPC_A);
		    
		    if ((Formats & EAN_8) > 0)
			    decodeFormats.add(BarcodeFormat.EAN_8);
		    
		    if ((Formats & EAN_13) > 0)
			    decodeFormats.add(BarcodeFormat.EAN_13);

		   if ((Formats & CODE_128) > 0)
			    decodeFormats.add(BarcodeFormat.CODE_128);

		   if ((Formats & CODE_39) > 0)
			    decodeFormats.add(BarcodeFormat.CODE_39);
		   
		   if ((Formats & ITF) > 0)
			    decodeFormats.add(BarcodeFormat.ITF);
		    
		    Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(1);
		    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		
		    Camera.Parameters parameters = camera.getParameters();

		    // These are the camera's preview dimensions, not the screen's.
		    int width = parameters.getPreviewSize().width;
		    int height = parameters.getPreviewSize().height;

		    // Image needs to be rotated depending on screen rotation
			if (CameraOrientation % 180 > 0)
			{
				// This rotates the luminance plane 90 degrees clockwise: pixel (x,y) goes to row
				// x, column height-1-y of an image that is height pixels wide. Example: width 4,
				// height 2 sends (0,0) to index 1 and (0,1) to index 0. Only the first
				// width*height bytes are written.
				byte[] rotated = new byte[data.length];
				
				for(int y = 0; y < height; y++)
				    for(int x = 0; x < width; x++)
				        rotated[x * height + height - y - 1] = data[x + y * width];
				
				data = rotated;
				int tmp = width;
				width = height;
				height = tmp;
			}

			LuminanceSource source = getLuminanceSourceFromSample(data, width, height);
		    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
		    
		    // A frame with no readable barcode throws ReaderException, which is swallowed so the
		    // next frame tries again. An IllegalArgumentException is also ignored, and any other
		    // exception fails the scan.
		    Result rs = new MultiFormatReader().decode(binaryBitmap, hints);
		    
		    this.scanSucceeded(rs.getText());
		    
		} catch (ReaderException re) {
		} 
		catch (IllegalArgumentException e2) {
		} 
		catch (Exception e3) {
			this.scanFailed("Unknown exception decoding barcode");
		}
    }
    
	private LuminanceSource getLuminanceSourceFromSample(byte[] sample, int width, int height) 
	{
		// Example: 1920x1080 gives w = 1080*9/10 = 972, left = (1920-972)/2 = 474 and top =
		// (1080-972)/2 = 54. The final false means the image is not mirrored.
		int w = Math.min(width, height);

		// Centered square covering 90% of the shorter side
		w = (w * 9) / 10;

		int h = w;
	    return new PlanarYUVLuminanceSource(
	    		sample, 
	    		width, 
	    		height, 
	    		(width  - w) / 2, 
	    		(height - h) / 2, 
	    		w, h, 
	    		false
	    	);
	}
	
	private static Point getCameraResolution(Camera.Parameters parameters, Point screenResolution) 
	{
	    // The parameter is a comma-separated list of "WxH" sizes; the single current size is the
	    // fallback.
	    String previewSizeValueString = parameters.get("preview-size-values");
	    
	    if (previewSizeValueString == null)
	    	previewSizeValueString = parameters.get("preview-size-value");

	    Point cameraResolution = null;
	    
	    if (previewSizeValueString != null)
	    	cameraResolution = findBestPreviewSizeValue(previewSizeValueString, screenResolution);
	    
	    if (cameraResolution == null)
	    	// Ensure that the camera resolution is a multiple of 8, as the screen may not be.
	    	cameraResolution = new Point(
	    			(screenResolution.x >> 3) << 3,
	    			(screenResolution.y >> 3) << 3
	    		);
	    
	    return cameraResolution;
	}
	
	private static Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point screenResolution) 
	{
	    int bestX = 0;
	    int bestY = 0;
	    int diff = Integer.MAX_VALUE;
	    
	    // Entries without an 'x', or with non-numeric parts, are skipped. The closest size by the
	    // sum of width and height differences wins, and an exact match stops the search. Null is
	    // returned when no entry parsed to positive values.
	    for (String previewSize : Pattern.compile(",").split(previewSizeValueString)) 
	    {
	    	previewSize = previewSize.trim();
	      
	      int dimPosition = previewSize.indexOf('x');
	      if (dimPosition < 0)
	        continue;

	      int newX = 0, newY = 0;
	      
	      try 
	      {
	    	  // Sizes are listed landscape first, so for a portrait screen the two parts are
	    	  // swapped to compare like with like.
	    	  if (screenResolution.x > screenResolution.y)
	    	  {
	    		  newX = Integer.parseInt(previewSize.substring(0, dimPosition));
	    		  newY = Integer.parseInt(previewSize.substring(dimPosition + 1));
	    	  }
	    	  else
	    	  {
	    		  newY = Integer.parseInt(previewSize.substring(0, dimPosition));
	    		  newX = Integer.parseInt(previewSize.substring(dimPosition + 1));
	    	  }
	      } 
	      catch (NumberFormatException nfe) 
	      {
	        continue;
	      }
	      
	      int newDiff = Math.abs(newX - screenResolution.x) + Math.abs(newY - screenResolution.y);
	      
	      if (newDiff == 0) 
	      {
	        bestX = newX;
	        bestY = newY;
	        break;
	      } 
	      else 
	      if (newDiff < diff) 
	      {
	        bestX = newX;
	        bestY = newY;
	        diff = newDiff;
	      }
	    }
	    
	    if (bestX > 0 && bestY > 0)
	      return new Point(bestX, bestY);

	    return null;
	  }
	
	@Override
	public void onShutter() 
	{
	}
	
    /**
     * Flags for the "formats" intent extra, meant to be OR'ed; ANY_CODE sets every bit used below.
     */
    public static final int    ANY_CODE   = 0xFFFF;
    public static final int    QR_CODE    = 1;
    public static final int    DATA_MATRIX= 2;
    public static final int    UPC_E      = 4;
    public static final int    UPC_A      = 8;
    public static final int    EAN_8      = 16;
    public static final int    EAN_13     = 32;
    public static final int    CODE_128   = 64;
    public static final int    CODE_39    = 128;
    public static final int    ITF        = 256;
    
    public static final String ACTION_SCAN = "com.CRM.SCAN";
    
    // Public member variables
    
    public SurfaceView PreviewLayer;
    
    public Camera CaptureDevice;
    
    public boolean Capturing = false;
    
    public boolean UseShutter = false;
    
    public int     Formats = ANY_CODE;
    
    // Private
    
    private BarCodeViewController ViewController;
    
    private boolean SurfaceCreated = false;
    
    /**
     * Degrees passed to setDisplayOrientation. They also decide whether configCamera swaps the
     * preview size and whether onPreviewFrame rotates the frame.
     */
    private int CameraOrientation = 0;
}
