/*
 * Displays the data protection information by inflating its static layout; it has no logic beyond
 * setting the content view.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.dalvero.leanapps.leanqm.app.R;

public class DataProtectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dataprotection);
    }
}
