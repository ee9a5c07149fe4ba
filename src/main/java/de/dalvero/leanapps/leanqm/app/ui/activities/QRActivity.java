/*
 * Shows a DecoratedBarcodeView and registers the activity as its callback, and onResume and
 * onPause start and stop the camera along with the activity. The first decoded code goes back on a
 * new intent with RESULT_OK and the activity finishes, so a caller that started it for a result
 * gets one text.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import de.dalvero.leanapps.leanqm.app.R;

/**
 * Scans one QR code with the camera and returns its text under QR_UUID_EXTRA, where
 * DashboardActivity reads the scanned control point's uuid.
 */
public class QRActivity extends AppCompatActivity implements BarcodeCallback {
    private static final String QR_UUID_EXTRA = "QR_UUID_EXTRA";
    private DecoratedBarcodeView scanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        scanner = findViewById(R.id.qr_scanner);
        // decodeSingle stops decoding after the first code, so barcodeResult runs at most once per
        // start.
        scanner.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanner.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        setResult(RESULT_OK, new Intent().putExtra(QR_UUID_EXTRA, result.getText()));
        finish();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
