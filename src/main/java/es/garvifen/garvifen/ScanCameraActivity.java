/*
 * Barcode-scan screen reusing the scanner library's CaptureActivity unchanged.
 */
package es.garvifen.garvifen;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScanCameraActivity extends CaptureActivity {
}
