package de.dalvero.leanapps.leanqm.app.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

public class QRActivity extends AppCompatActivity {
}
