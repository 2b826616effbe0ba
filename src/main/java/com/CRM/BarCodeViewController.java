package com.CRM;

import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The barcode scanner's screen: the camera preview, with the Cancel button and, 
 * when the scanner uses a shutter, the Scan button at the bottom
 */
public class BarCodeViewController extends FrameLayout
{
	public BarCodeViewController(final BarCodeScanner scanner)
	{
		super(scanner);
		
		addView(scanner.PreviewLayer);
		
		LinearLayout buttons = new LinearLayout(scanner);
		addView(buttons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		
		Button cancel = new Button(scanner);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(v -> scanner.scanCancelled());
		buttons.addView(cancel);
		
		if (scanner.UseShutter)
		{
			// Decode the next preview frame
			Button scan = new Button(scanner);
			scan.setText(R.string.scan);
			scan.setOnClickListener(v -> 
			{
				if (scanner.Capturing)
					scanner.CaptureDevice.setOneShotPreviewCallback(scanner);
			});
			buttons.addView(scan);
		}
	}
}
