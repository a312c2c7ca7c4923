package com.evremex.payscan.widget.zxing;

/**
 * QR code scanner for the automatic setup link. The scanning screen, camera handling and result
 * come from the zxing-android-embedded library: on a successful scan it finishes with RESULT_OK
 * and the decoded text in the extra "SCAN_RESULT", which SettingsFragment reads. Declared in the
 * manifest under this name.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
