/*
 * Records an alert: the user picks an affiliate, an optional control point and a standard message,
 * enters text and can attach captured photos, and the result is stored locally before an
 * upload-only sync runs. onCreate loads control points, affiliates and standard messages through
 * ORMLite DAOs, fills three spinners and wires listeners that maintain two flags,
 * affiliateSelected and textEntered. updateSaveButton shows the floating save button only while
 * both flags hold. Saving builds the Alert in applyValues, persists it through AlertManager, then
 * writes each collected photo as an AlertFile linked to the new alert's id and returns to the
 * dashboard.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Affiliate;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Alert;
import de.dalvero.leanapps.leanqm.app.data.local.domain.AlertFile;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Controlpoint;
import de.dalvero.leanapps.leanqm.app.data.local.domain.StandardMessage;
import de.dalvero.leanapps.leanqm.app.data.local.domain.UploadFile;
import de.dalvero.leanapps.leanqm.app.data.local.manager.AlertManager;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.helpers.SyncHelper;

import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.flywaydb.core.api.android.ContextHolder;

public class AlertActivity extends InputActivity {

    private static final String TAG = AlertActivity.class.getCanonicalName();
    /**
     * Set by the text watcher whenever the edit text holds anything other than whitespace;
     * together with affiliateSelected it gates both the save button's visibility and the click
     * handler.
     */
    private Boolean textEntered = false;
    /**
     * Becomes true on any selection the affiliate spinner reports, including one made
     * programmatically, and false only through onNothingSelected.
     */
    private Boolean affiliateSelected = false;
    /**
     * ***********************************************************
     * UI Elements
     * ***********************************************************
     */
    private Spinner spinnerAffiliate;
    private Spinner spinnerControlpoint;
    private Spinner spinnerStandardMessages;
    private EditText editText;
    private LinearLayout imageUploadContainer;
    private TextView textHeadlineImageUpload;
    private FloatingActionButton buttonSave;
    private MenuItem takePhoto;
    /**
     * Progress indicator shown when a save starts; it is distinct from the three selection
     * spinners above.
     */
    private ProgressBar spinner;
    private List<Controlpoint> controlpoints;
    private List<Affiliate> affiliates;
    private List<StandardMessage> standardMessages;
    /**
     * Created lazily by getImageUploads, so read it through that getter unless it is known to be
     * non-null.
     */
    private List<UploadFile> imageUploads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        buttonSave = findViewById(R.id.alert_button_save);
        spinnerAffiliate = findViewById(R.id.alert_spinner_affiliate);
        spinnerControlpoint = findViewById(R.id.alert_spinner_controlpoint);
        spinnerStandardMessages = findViewById(R.id.alert_spinner_standard_message);
        editText = findViewById(R.id.alert_edittext_text);
        imageUploadContainer = findViewById(R.id.alert_imageuploads_container);
        textHeadlineImageUpload = findViewById(R.id.alert_text_headline_imageuploads);
        spinner = findViewById(R.id.loading_spinner);

        // If the query fails the list field stays unset, and the insert below then needs a list to
        // add to.
        queryControlPointsList();
        // A placeholder with id 0 and an empty name lets the user leave the control point unset;
        // applyValues turns id 0 into a null control point.
        Controlpoint nullEntry = new Controlpoint();
        nullEntry.setName("");
        nullEntry.setId(0L);
        controlpoints.add(0, nullEntry);
        populateControlPointSpinner();

        queryAffiliatesList();
        queryStandardMessagesList();
        // Both lists must be loaded before the spinners are filled, because
        // populateAffiliateSpinner reads affiliates.get(0) directly.
        populateAffiliateSpinner();
        populateStandardMessageSpinner();

        getButtonSave().hide();

        getButtonSave().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rechecks both flags even though the button is hidden otherwise, then disables
                // the button so a second tap cannot start another save while this one runs.
                if (requiredDataAvailable()) {
                    spinner.setVisibility(View.VISIBLE);
                    buttonSave.setEnabled(false);
                    AlertActivity.this.saveToDatabase();
                } else {
                    errorToast();
                }
            }
        });


        // refresh text view after choosing a standard message
        getSpinnerStandardMessages().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Choosing a standard message replaces whatever the user had typed with that
                // message's text; the text watcher then recomputes textEntered.
                editText.setText("");
                editText.setText(standardMessages.get(position).getText());

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // track whether an affiliate is selected
        getSpinnerAffiliate().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                affiliateSelected = true;
                updateSaveButton();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                affiliateSelected = false;
                updateSaveButton();
            }
        });

        // add text listener for getting changes in edit text
        getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // All three callbacks recompute the flag; in beforeTextChanged the edit text still
                // holds the old content, so afterTextChanged gives the final state.
                checkForChangedTextView();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                checkForChangedTextView();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkForChangedTextView();

            }
        });

    }


    private void checkForChangedTextView() {
        // Whitespace-only input counts as empty, so "   " leaves the save button hidden.
        textEntered = !(getEditText().getText().toString().trim().isEmpty());
        updateSaveButton();
    }

    private void errorToast() {
        Toast.makeText(this, R.string.message_content_incomplete, Toast.LENGTH_LONG).show();
    }

    private void redirectToDashboard() {
        TaskRedirectHelper.redirectToDashboard(this);
    }

    private boolean requiredDataAvailable() {
        return affiliateSelected && textEntered;
    }


    void updateSaveButton() {
        if (requiredDataAvailable()) {
            getButtonSave().show();
        } else {
            getButtonSave().hide();
        }
    }

    /**
     * Selects the affiliate whose id equals the stored filter preference, falling back to the
     * first entry; the list must not be empty, and the stored value must parse as a long.
     */
    private void populateAffiliateSpinner() {
        ArrayAdapter<Affiliate> spinnerArrayAdapter =
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_item,
                        affiliates
                );
        getSpinnerAffiliate().setAdapter(spinnerArrayAdapter);
        Affiliate activeAffiliate = affiliates.get(0);
        // Every entry is compared, so if several share the id the last one wins; the preference is
        // read and parsed again on each pass.
        for (Affiliate affiliate : affiliates) {
            if (affiliate.getId() == Long.parseLong(StorageUtil.with(this).getString(StorageUtil.Preference.FILTER_AFFILIATE_ID))) {
                activeAffiliate = affiliate;
            }
        }
        // getPosition looks the object up in the adapter's list, which is the same list the loop
        // walked, so the chosen entry is always found.
        int pos = spinnerArrayAdapter.getPosition(activeAffiliate);
        getSpinnerAffiliate().setSelection(pos);
    }

    private void populateControlPointSpinner() {
        ArrayAdapter<Controlpoint> spinnerArrayAdapter =
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_item,
                        controlpoints
                );
        getSpinnerControlpoint().setAdapter(spinnerArrayAdapter);
    }

    private void populateStandardMessageSpinner() {
        ArrayAdapter<StandardMessage> spinnerArrayAdapter =
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_item,
                        standardMessages
                );
        getSpinnerStandardMessages().setAdapter(spinnerArrayAdapter);
    }

    /**
     * On a SQLException the list field is left as it was and an error toast is shown instead of
     * throwing.
     */
    private void queryControlPointsList() {
        try {
            final Dao<Controlpoint, Long> cpDao = DaoManager.createDao(InitActivity.getConnectionSource(), Controlpoint.class);
            controlpoints = cpDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "error while querying controlpoints", e);
            errorToast();
        }
    }

    private void queryAffiliatesList() {
        try {
            final Dao<Affiliate, Long> affiliateDao = DaoManager.createDao(InitActivity.getConnectionSource(), Affiliate.class);
            affiliates = affiliateDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "error while querying affiliates", e);
            errorToast();
        }
    }

    private void queryStandardMessagesList() {
        try {
            final Dao<StandardMessage, Long> standardMessageDao = DaoManager.createDao(InitActivity.getConnectionSource(), StandardMessage.class);
            standardMessages = standardMessageDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "error while querying standardMessages", e);
            errorToast();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_control, menu);
        // The menu resource is shared with the control screen; only the photo capture item is made
        // visible here.
        takePhoto = menu.findItem(R.id.action_capturephoto);
        getTakePhoto().setVisible(true);
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 1 marks a photo capture; a cancelled or failed capture adds nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // An AlertFile is created on purpose, since saveToDatabase casts every collected
                // upload to AlertFile.
                UploadFile imageResult = new AlertFile();
                imageResult.setRelativePath(getCurrentImageUpload());
                getImageUploads().add(imageResult);
                refreshImageUploads(imageUploadContainer, textHeadlineImageUpload, imageUploads);
            }

        }

    }


    /**
     * The alert is saved first so that each photo row can carry alert.getId() as its foreign key.
     */
    protected void saveToDatabase() {

        final Alert alert = applyValues(new Alert());

        AlertManager controlManager = new AlertManager(this.getApplicationContext());
        controlManager.save(alert);

        try {
            final Dao<AlertFile, Long> controlFileDao = DaoManager.createDao(InitActivity.getConnectionSource(), AlertFile.class);
            for (UploadFile controlFile : getImageUploads()) {
                Log.d(TAG, "saving imageupload " + controlFile.getRelativePath());
                // The cast holds because onActivityResult is the only place in this class that
                // adds uploads, and it adds only AlertFile instances.
                final AlertFile controlImageUpload = (AlertFile) controlFile;
                controlImageUpload.setAlertId(alert.getId());
                controlFileDao.create(controlImageUpload);
                Log.d(TAG, "imageupload saved " + controlImageUpload.getId());
            }
            // Toast, sync and redirect run only after every photo row was created; a SQLException
            // skips all three and keeps the user on this screen.
            successToast(getApplicationContext());
            SyncHelper.syncWithoutUI(this.getApplicationContext(), SyncFactory.SyncMode.UPLOAD_ONLY);
            redirectToDashboard();
        } catch (SQLException e) {
            Log.e(TAG, "error saving image uploads", e);
            Toast.makeText(this, R.string.message_error_image_uploads_not_saved, Toast.LENGTH_LONG).show();
        }
    }

    <S extends Alert> S applyValues(S entry) {
        entry.setCreated(new Date(new java.util.Date().getTime()));
        // Assumes the affiliate spinner has a selection, which requiredDataAvailable checks before
        // a save starts.
        entry.setAffiliateId(((Affiliate) getSpinnerAffiliate().getSelectedItem()).getId());
        if (((Controlpoint) getSpinnerControlpoint().getSelectedItem()).getId() != 0)
            entry.setControlpointId(((Controlpoint) getSpinnerControlpoint().getSelectedItem()).getId());
        else
            entry.setControlpointId(null);
        // With standard messages present, the selected message's title becomes a prefix: title
        // "Defect" and typed text "Scratch on lid" give "Defect: Scratch on lid".
        if (standardMessages.isEmpty())
            entry.setText(getEditText().getText().toString());
        else
            entry.setText(standardMessages.get(spinnerStandardMessages.getSelectedItemPosition()).getTitle() + ": " + getEditText().getText().toString());
        entry.setUserId(StorageUtil.with(AlertActivity.this).getString(StorageUtil.Preference.USER_ID));
        entry.setUserName(StorageUtil.with(AlertActivity.this).getString(StorageUtil.Preference.USER_NAME));
        // Cleared first so the identity stays null unless the stored preference supplies a real id
        // below.
        entry.setIdentityId(null);
        java.util.Date today = Calendar.getInstance().getTime();
        // Produces a two-digit day and month, a four-digit year, a comma and 24-hour time; the
        // English locale keeps the digits in a fixed form whatever the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.ENGLISH);
        String todayAsString = formatter.format(today);
        entry.setTimestamp(todayAsString);
        // The stored value must parse as a long; -1 means no identity, and the comparison unboxes
        // the Long against the int literal.
        Long identityId = Long.valueOf(StorageUtil.with(ContextHolder.getContext()).getString(StorageUtil.Preference.IDENTITY_ID));
        if (identityId != -1) {
            entry.setIdentityId(identityId);
        }
        return entry;
    }

    /**
     * ***********************************************************
     * getter
     * ***********************************************************
     */

    private MenuItem getTakePhoto() {
        return takePhoto;
    }

    private FloatingActionButton getButtonSave() {
        return buttonSave;
    }

    private Spinner getSpinnerAffiliate() {
        return spinnerAffiliate;
    }

    private Spinner getSpinnerControlpoint() {
        return spinnerControlpoint;
    }

    private Spinner getSpinnerStandardMessages() {
        return spinnerStandardMessages;
    }

    private EditText getEditText() {
        return editText;
    }

    /**
     * Creates the list on first use, so callers such as onActivityResult and saveToDatabase never
     * receive null.
     */
    List<UploadFile> getImageUploads() {
        if (imageUploads == null) {
            imageUploads = new ArrayList<>();
        }
        return imageUploads;
    }

    /**
     * Posts the toast to the main looper so it can be called from any thread; the message string
     * is read on the caller's thread and a null context shows nothing.
     */
    public static void successToast(final Context context) {
        if (context != null) {
            final String errmsg = context.getResources().getString(R.string.success_alert);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Names the directory used for this screen's photo files, keeping alert images apart from
     * other screens' uploads.
     */
    @Override
    protected String getRelativeBasePath() {
        return "alert_images";
    }
}
