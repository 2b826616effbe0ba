/*
 * Drives the barcode scanner as the page starts it. scan() has the page request a scan, builds the
 * scanner activity from the started intent and plays the system's surface callbacks. frame() draws
 * a code into a preview buffer, which the camera shadow hands to the scanner's preview callback.
 * Results go back to the main activity with receiveResult and are expected to reach the page as
 * OnBarcodeScanResult.
 */
package com.CRM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The page's barcode scanning: the scanner's screen on a camera whose frames the test draws
 */
public class BarcodeTest extends AppTest
{
	/**
	 * The preview size given to surfaceChanged; frame() lays out its bytes for this same size.
	 */
	static final int W = 640, H = 480;
	
	Intent request;
	BarCodeScanner scanner;
	
	@Test
	public void scannedCodeReachesThePage() throws Exception
	{
		scan(BarCodeScanner.ANY_CODE, false);
		shadowOf(scanner.CaptureDevice).invokePreviewCallback(frame(BarcodeFormat.QR_CODE, "CUST-0042"));
		
		assertTrue(scanner.isFinishing());
		shadowOf(act).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals(call("OnBarcodeScanResult", "\"CUST-0042\",null"), shell.PendingJS());
	}
	
	@Test
	public void onlyCodesOfTheAskedFormatsAreRead() throws Exception
	{
		scan(BarCodeScanner.EAN_13, false);
		shadowOf(scanner.CaptureDevice).invokePreviewCallback(frame(null, null));
		shadowOf(scanner.CaptureDevice).invokePreviewCallback(frame(BarcodeFormat.QR_CODE, "CUST-0042"));
		assertFalse(scanner.isFinishing());
		
		shadowOf(scanner.CaptureDevice).invokePreviewCallback(frame(BarcodeFormat.EAN_13, "5901234123457"));
		assertEquals("5901234123457", shadowOf(scanner).getResultIntent().getStringExtra("text"));
	}
	
	@Test
	public void withShutterOnlyScanReadsAFrame() throws Exception
	{
		scan(BarCodeScanner.QR_CODE, true);
		Camera camera = scanner.CaptureDevice;
		shadowOf(camera).invokePreviewCallback(frame(BarcodeFormat.QR_CODE, "CUST-0042"));
		assertFalse(scanner.isFinishing());
		
		// Index 1 is Scan because Cancel is added to the button row first. Its click arms a
		// one-shot preview callback, so only the frame after the click is decoded.
		Button scan = (Button)button(1);
		assertEquals("Scan", scan.getText().toString());
		scan.performClick();
		shadowOf(camera).invokePreviewCallback(frame(BarcodeFormat.QR_CODE, "CUST-0042"));
		assertEquals("CUST-0042", shadowOf(scanner).getResultIntent().getStringExtra("text"));
	}
	
	@Test
	public void cancelGivesNoCode() throws Exception
	{
		scan(BarCodeScanner.ANY_CODE, false);
		ViewGroup screen = (ViewGroup)scanner.findViewById(android.R.id.content);
		assertSame(scanner.PreviewLayer, ((ViewGroup)screen.getChildAt(0)).getChildAt(0));
		assertEquals("Cancel", ((Button)button(0)).getText().toString());
		
		button(0).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		shadowOf(act).receiveResult(request, Activity.RESULT_CANCELED, null);
		// A cancelled result with no data reaches the page as two unquoted nulls.
		assertEquals(call("OnBarcodeScanResult", "null,null"), shell.PendingJS());
	}
	
	/** The page scans on a device whose back camera focuses continuously, and the system creates the preview surface */
	private void scan(int formats, boolean useShutter)
	{
		// Grants the camera and registers a camera 0 whose parameters list continuous-picture
		// focus. This handle is released before the scanner runs.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera camera = Camera.open(0);
		shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		camera.release();
		
		shell.ScanBarcode(formats, useShutter);
		// The scanner is built from the very intent the page started, so its formats and
		// useShutter extras are the ones asked for.
		request = shadowOf(act).getNextStartedActivityForResult().intent;
		scanner = Robolectric.buildActivity(BarCodeScanner.class, request).setup().get();
		
		SurfaceView preview = scanner.PreviewLayer;
		// Robolectric creates no real surface, so each holder callback is told of a created
		// surface and then of a W×H size.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(preview.getHolder());
			callback.surfaceChanged(preview.getHolder(), PixelFormat.RGBX_8888, W, H);
		}
	}
	
	private android.view.View button(int index)
	{
		ViewGroup screen = (ViewGroup)((ViewGroup)scanner.findViewById(android.R.id.content)).getChildAt(0);
		return ((ViewGroup)screen.getChildAt(1)).getChildAt(index);
	}
	
	/** A preview frame (the Y plane, then the chroma) with the code drawn in its middle */
	private static byte[] frame(BarcodeFormat format, String text) throws Exception
	{
		// A YUV 4:2:0 buffer: W*H luminance bytes, then half as many for chroma, 640*480*3/2 =
		// 460800 bytes.
		byte[] data = new byte[W * H * 3 / 2];
		// 255 makes every pixel white; later only luminance bytes are set to 0, so the chroma
		// stays 255.
		Arrays.fill(data, (byte)255);
		
		if (format != null)
		{
			// The code is asked for at 300×200 and centred using the matrix's own size. For
			// 300×200 the offsets are (640-300)/2 = 170 columns and (480-200)/2 = 140 rows, and
			// each dark module becomes a 0 byte at row*W + column.
			BitMatrix code = new MultiFormatWriter().encode(text, format, 300, 200);
			
			for (int y = 0; y < code.getHeight(); y++)
				for (int x = 0; x < code.getWidth(); x++)
					if (code.get(x, y))
						data[(y + (H - code.getHeight()) / 2) * W + x + (W - code.getWidth()) / 2] = 0;
		}
		
		return data;
	}
}
