/*
 * Exercises the control screens end to end. Each test syncs as the test user, opens a control
 * activity for a task from the stub data, acts on its views, and checks the signal drawable, the
 * save buttons and what the stub server recorded. open hands the task id and the ids of further
 * tasks to the screen as extras. A complete save starts the next screen and uploads the control,
 * which posted waits for, while a partial save runs through saveDraft. The static helpers signal,
 * button, menu and takePhoto are shared with AlertTest.
 */
package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil.Preference;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ControlManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ManagerFactory;
import de.dalvero.leanapps.leanqm.app.ui.activities.ControlActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.ControlDecisionActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.ControlMeasuringActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.ControlSelectionCheckboxActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.ControlSelectionRadioActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.DashboardActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.InputActivity;

public class ControlTest extends AppTest {

    /**
     * Further ids travel as a serializable ArrayList of Long, which is empty when none are given.
     * After a save, the screen opens the first of them and passes on the rest, as the first test
     * checks.
     */
    private <A extends ControlActivity<?, ?>> A open(Class<A> screen, long task, Long... further) throws Exception {
        syncedAsPruefer();
        return start(screen, new Intent(app, screen).putExtra("control_task_id", task)
                .putExtra("control_further_task_ids", new ArrayList<>(Arrays.asList(further))));
    }

    /**
     * Reads the resource id that the view's background drawable was created from, so tests compare
     * it with R.drawable constants rather than with images.
     */
    static int signal(Activity screen, int view) {
        return shadowOf(screen.findViewById(view).getBackground()).getCreatedFromResId();
    }

    /**
     * FloatingActionButton's isOrWillBeShown and isOrWillBeHidden also count an animation that is
     * still running, so tests need not wait for it to end.
     */
    static FloatingActionButton button(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** Waits for the upload that saving starts, and returns the control the server got. */
    private JsonObject posted() throws Exception {
        // One record plus an empty local table together mean that the upload finished and the
        // saved control was removed locally.
        waitFor(() -> stubs.records("controls").size() == 1 && new ControlManager(app).getAll().isEmpty());
        return stubs.records("controls").get(0).getAsJsonObject();
    }

    @Test
    public void aDecisionIsRatedSavedUploadedAndTheNextTaskOpens() throws Exception {
        ControlDecisionActivity screen = open(ControlDecisionActivity.class, 101, 102L, 103L);
        // Save stays hidden until a rating is chosen.
        assertTrue(button(screen, R.id.control_button_save).isOrWillBeHidden());
        screen.findViewById(R.id.control_decision_button_yes).performClick();
        assertEquals(R.drawable.ic_signal_green, signal(screen, R.id.control_decision_signal));
        // The later choice replaces the earlier one: yes gives green, then no gives red.
        screen.findViewById(R.id.control_decision_button_no).performClick();
        assertEquals(R.drawable.ic_signal_red, signal(screen, R.id.control_decision_signal));
        assertTrue(button(screen, R.id.control_button_save).isOrWillBeShown());
        ((EditText) screen.findViewById(R.id.control_decision_freetext)).setText("Boden nass");
        button(screen, R.id.control_button_save).performClick();
        // Task 102 becomes the current task and only 103 is left in the list, so each save uses up
        // one task id.
        Intent next = nextStarted(screen);
        assertEquals(ControlMeasuringActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102L, next.getLongExtra("control_task_id", -1));
        assertEquals(Arrays.asList(103L), next.getSerializableExtra("control_further_task_ids"));
        JsonObject control = posted();
        assertEquals("rating.red", control.get("ratingId").getAsString());
        assertFalse(control.get("yesChosen").getAsBoolean());
        assertEquals("Boden nass", control.get("text").getAsString());
        // identityId and userId come from the preferences that syncedAsPruefer wrote: IDENTITY_ID
        // 1 and USER_ID user-1.
        assertEquals(1L, control.get("identityId").getAsLong());
        assertEquals("user-1", control.get("userId").getAsString());
        // Besides the upload, the task is marked completed in the local database.
        assertTrue(ManagerFactory.getTaskManager(app).getById(101).isCompleted());
        assertEquals(3, stubs.records("history").size());
    }

    @Test
    public void aMeasurementIsRatedAgainstTheLimitsOfItsTemplate() throws Exception {
        ControlMeasuringActivity screen = open(ControlMeasuringActivity.class, 102);
        // The label is the measurement string with the template's unit, °C, filled in.
        assertEquals(app.getString(R.string.measurement, "°C"), ((TextView) screen.findViewById(R.id.measurement_text)).getText().toString());
        EditText input = screen.findViewById(R.id.control_measuring_temperature_input);
        // Each pair is an input and its expected signal, and a comma works as decimal separator. 2
        // is still green while 1.5 is yellow, 10 is still yellow while 12 is red, and -1 is red,
        // so 2 and 10 are the checked values next to a change of colour.
        Object[][] bands = {{"5,5", R.drawable.ic_signal_green}, {"1.5", R.drawable.ic_signal_yellow}, {"8", R.drawable.ic_signal_yellow},
                {"-1", R.drawable.ic_signal_red}, {"12", R.drawable.ic_signal_red}, {"2", R.drawable.ic_signal_green}, {"10", R.drawable.ic_signal_yellow}};
        for (Object[] band : bands) {
            input.setText((String) band[0]);
            // The input is passed as the message, so a failure names the value that got the wrong
            // signal.
            assertEquals((String) band[0], band[1], signal(screen, R.id.control_measuring_signal));
            assertNull(input.getError());
        }
        // 14 is outside the accepted range and sets an error on the field, whereas 12 was only
        // rated red.
        input.setText("14");
        assertEquals(app.getString(R.string.value_not_causal), input.getError().toString());
        input.setText("5,5");
        button(screen, R.id.control_button_save).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // The saved input has its comma turned into a dot and the unit appended, so 5,5 becomes
        // 5.5°C.
        assertEquals("5.5°C", posted().get("input").getAsString());
    }

    @Test
    public void anIncompleteMeasurementKeepsSaveHidden() throws Exception {
        ControlMeasuringActivity screen = open(ControlMeasuringActivity.class, 102);
        // Each of these leaves save hidden and the signal grey. Double.parseDouble would accept 5.
        // and 1e3, so the screen's check is stricter than Java's number parsing.
        for (String incomplete : new String[]{"", "abc", ",5", "5.", "1e3"}) {
            ((EditText) screen.findViewById(R.id.control_measuring_temperature_input)).setText(incomplete);
            assertTrue(incomplete, button(screen, R.id.control_button_save).isOrWillBeHidden());
            assertEquals(R.drawable.ic_signal_grey, signal(screen, R.id.control_measuring_signal));
        }
    }

    @Test
    public void aSingleChoiceIsRatedByItsItem() throws Exception {
        ControlSelectionRadioActivity screen = open(ControlSelectionRadioActivity.class, 103);
        LinearLayout items = screen.findViewById(R.id.control_selection_selectable_items);
        // The radio buttons sit in one RadioGroup, the first child of the items container, with
        // one button per item.
        RadioGroup group = (RadioGroup) items.getChildAt(0);
        assertEquals(3, group.getChildCount());
        // Clicking the second of the three items, whose text is mittel, rates the control yellow.
        group.getChildAt(1).performClick();
        assertEquals(R.drawable.ic_signal_yellow, signal(screen, R.id.control_selection_signal));
        button(screen, R.id.control_button_save).performClick();
        JsonObject control = posted();
        assertEquals("rating.yellow", control.get("ratingId").getAsString());
        assertEquals("mittel", control.getAsJsonObject("selectedItem").get("text").getAsString());
        // The two items not chosen are posted as unselectedItems.
        assertEquals(2, control.getAsJsonArray("unselectedItems").size());
    }

    @Test
    public void aMultipleChoiceIsRatedByItsWorstItemAndAllGreenItems() throws Exception {
        ControlSelectionCheckboxActivity screen = open(ControlSelectionCheckboxActivity.class, 104);
        LinearLayout items = screen.findViewById(R.id.control_selection_selectable_items);
        // With nothing ticked, the signal already shows red.
        assertEquals(R.drawable.ic_signal_red, signal(screen, R.id.control_selection_signal));
        // The three items come first, so Alle is the fourth child.
        CheckBox all = (CheckBox) items.getChildAt(3);
        assertEquals("Alle", all.getText().toString());
        all.performClick();
        assertEquals(R.drawable.ic_signal_red, signal(screen, R.id.control_selection_signal));
        ((CheckBox) items.getChildAt(2)).performClick();
        assertFalse(all.isChecked());
        assertEquals(R.drawable.ic_signal_green, signal(screen, R.id.control_selection_signal));
        ((CheckBox) items.getChildAt(1)).performClick();
        assertEquals(R.drawable.ic_signal_yellow, signal(screen, R.id.control_selection_signal));
        button(screen, R.id.control_button_save).performClick();
        JsonObject control = posted();
        // Checkbox controls are posted with type checkboxes and an items list in which each item
        // carries its own selected flag. Index 0 was never clicked after Alle and is posted as
        // selected, while index 1 was just clicked and is not.
        assertEquals("checkboxes", control.get("type").getAsString());
        assertTrue(control.getAsJsonArray("items").get(0).getAsJsonObject().get("selected").getAsBoolean());
        assertFalse(control.getAsJsonArray("items").get(1).getAsJsonObject().get("selected").getAsBoolean());
    }

    @Test
    public void freetextPhotosAndDocumentsFollowTheTemplate() throws Exception {
        ControlDecisionActivity screen = open(ControlDecisionActivity.class, 101);
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.control_decision_freetext_container).getVisibility());
        // The camera menu item is shown for this template, while the measuring template of task
        // 102 hides it, as the end of the test checks.
        assertTrue(menu(screen).findItem(R.id.action_capturephoto).isVisible());
        LinearLayout documents = screen.findViewById(R.id.control_decision_fileuploads_container);
        // The document names start at the container's second child.
        TextView document = (TextView) documents.getChildAt(1);
        assertEquals("anleitung.txt", document.getText().toString());
        document.performClick();
        // Opening a document starts an ACTION_VIEW intent at once, with text/plain as the type of
        // anleitung.txt, so no waiting is needed here.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        takePhoto(screen);
        LinearLayout photos = screen.findViewById(R.id.control_imageuploads_container);
        assertEquals(1, photos.getChildCount());
        takePhoto(screen);
        assertEquals(2, photos.getChildCount());
        photos.getChildAt(0).findViewById(R.id.button_remove).performClick();
        assertEquals(1, photos.getChildCount());
        // A rating is needed first, because save stays hidden until one is chosen.
        screen.findViewById(R.id.control_decision_button_yes).performClick();
        button(screen, R.id.control_button_save).performClick();
        // Only the photo left after the removal is uploaded.
        assertEquals(1, posted().getAsJsonArray("fileuploads").size());

        // These screens start without open, so no second sync runs. They work on the data already
        // synced, with no further task ids given.
        ControlSelectionRadioActivity radio = start(ControlSelectionRadioActivity.class,
                new Intent(app, ControlSelectionRadioActivity.class).putExtra("control_task_id", 103L));
        assertEquals(android.view.View.GONE, radio.findViewById(R.id.control_selection_freetext_container).getVisibility());
        ControlMeasuringActivity measuring = start(ControlMeasuringActivity.class,
                new Intent(app, ControlMeasuringActivity.class).putExtra("control_task_id", 102L));
        assertFalse(menu(measuring).findItem(R.id.action_capturephoto).isVisible());
    }

    static Menu menu(Activity screen) {
        // A new RoboMenu filled by the screen's own onCreateOptionsMenu, so item visibility
        // reflects the screen's state at the moment menu is called.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The camera is a device: its result here is a picture file that the run writes. */
    static void takePhoto(InputActivity screen) throws Exception {
        // The camera permission is granted so the screen does not have to ask for it.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        // A fake activity that answers ACTION_IMAGE_CAPTURE in the default category, so the
        // capture intent resolves to something inside Robolectric.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capturing);
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.action_capturephoto));
        Intent capture;
        // Takes activities started for a result one by one until the capture intent appears,
        // skipping any others started before it.
        do {
            capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction()));
        // Writes a 40 by 30 JPEG where the screen expects the photo, relative to the external
        // files directory. It is written before the result is delivered, so the file exists when
        // the screen handles it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(screen.getExternalFilesDir(null), screen.getCurrentImageUpload()));
        // The result carries no data intent, so only the file written above stands for the photo.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    @Test
    public void aTaskNotYetDueKeepsSavingDisabledUnlessItMayBeDoneBefore() throws Exception {
        ControlDecisionActivity early = open(ControlDecisionActivity.class, 105);
        early.findViewById(R.id.control_decision_button_yes).performClick();
        // These checks use isEnabled, not visibility: a rated task that is not yet due keeps both
        // save buttons disabled.
        assertFalse(button(early, R.id.control_button_save).isEnabled());
        assertFalse(button(early, R.id.control_button_save_partially).isEnabled());
        assertEquals(android.view.View.VISIBLE, early.findViewById(R.id.text_not_doable_before).getVisibility());
        ControlMeasuringActivity doableBefore = start(ControlMeasuringActivity.class,
                new Intent(app, ControlMeasuringActivity.class).putExtra("control_task_id", 106L));
        // Task 106 may be done before its due time, so save is enabled even though nothing has
        // been entered.
        assertTrue(button(doableBefore, R.id.control_button_save).isEnabled());
    }

    /** Saves as draft and waits for the upload-only sync that follows. */
    private void saveDraft(Activity screen) throws Exception {
        set(Preference.LAST_SYNC_SUCCEDED, "");
        // The marker was cleared just before, so the success written by the earlier full sync
        // cannot end the wait early.
        button(screen, R.id.control_button_save_partially).performClick();
        waitFor(() -> SyncFactory.LAST_SYNC_SUCCESSFULL.equals(get(Preference.LAST_SYNC_SUCCEDED)));
        // Exactly one partially done control reached the stub.
        assertEquals(1, stubs.records("partiallyDone").size());
    }

    @Test
    public void aDraftIsUploadedComesBackAndIsShownAgain() throws Exception {
        ControlMeasuringActivity screen = open(ControlMeasuringActivity.class, 102);
        ((EditText) screen.findViewById(R.id.control_measuring_temperature_input)).setText("8");
        ((EditText) screen.findViewById(R.id.control_measuring_freetext)).setText("Tür stand offen");
        // 8 rates yellow, as in the band table of the measuring test.
        saveDraft(screen);
        // The local control of task 102 is kept and flagged as partially done.
        assertTrue(new ControlManager(app).getControlMeasuringByTaskId(102).get(0).isPartiallyDone());
        // Reopening the same task rebuilds the screen from the draft: the signal from the stored
        // 8, a visible save button and the freetext.
        ControlMeasuringActivity reopened = start(ControlMeasuringActivity.class,
                new Intent(app, ControlMeasuringActivity.class).putExtra("control_task_id", 102L));
        assertEquals(R.drawable.ic_signal_yellow, signal(reopened, R.id.control_measuring_signal));
        assertTrue(button(reopened, R.id.control_button_save).isOrWillBeShown());
        assertEquals("Tür stand offen", ((EditText) reopened.findViewById(R.id.control_measuring_freetext)).getText().toString());
    }

    @Test
    public void aSelectionDraftKeepsItsChoice() throws Exception {
        ControlSelectionRadioActivity screen = open(ControlSelectionRadioActivity.class, 103);
        ((RadioGroup) ((LinearLayout) screen.findViewById(R.id.control_selection_selectable_items)).getChildAt(0)).getChildAt(2).performClick();
        saveDraft(screen);
        ControlSelectionRadioActivity reopened = start(ControlSelectionRadioActivity.class,
                new Intent(app, ControlSelectionRadioActivity.class).putExtra("control_task_id", 103L));
        // The third button, whose text is schlecht, was the choice, so it is checked again and its
        // rating shows red.
        RadioGroup group = (RadioGroup) ((LinearLayout) reopened.findViewById(R.id.control_selection_selectable_items)).getChildAt(0);
        assertEquals(R.drawable.ic_signal_red, signal(reopened, R.id.control_selection_signal));
        assertEquals("schlecht", ((RadioButton) group.getChildAt(2)).getText().toString());
        assertTrue(((RadioButton) group.getChildAt(2)).isChecked());
    }

    @Test
    public void aCheckboxDraftKeepsItsTicksAndAnItemUntickedThereIsNotSaved() throws Exception {
        ControlSelectionCheckboxActivity screen = open(ControlSelectionCheckboxActivity.class, 104);
        LinearLayout items = screen.findViewById(R.id.control_selection_selectable_items);
        ((CheckBox) items.getChildAt(0)).performClick();
        ((CheckBox) items.getChildAt(2)).performClick();
        saveDraft(screen);
        ControlSelectionCheckboxActivity reopened = start(ControlSelectionCheckboxActivity.class,
                new Intent(app, ControlSelectionCheckboxActivity.class).putExtra("control_task_id", 104L));
        LinearLayout ticks = reopened.findViewById(R.id.control_selection_selectable_items);
        // Collects the tick of every child, with Alle included as the last one.
        boolean[] checked = new boolean[ticks.getChildCount()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = ((CheckBox) ticks.getChildAt(i)).isChecked();
        }
        // Items 0 and 2 come back ticked, and Alle at index 3 stays off.
        assertEquals("[true, false, true, false]", Arrays.toString(checked));
        ((CheckBox) ticks.getChildAt(2)).performClick();
        // Item 2 is unticked after reopening, so the full save must post it as not selected.
        button(reopened, R.id.control_button_save).performClick();
        // Waits for three history records, as after the full save in the first test.
        waitFor(() -> stubs.records("history").size() == 3);
        JsonArray controls = stubs.records("controls");
        // The final save is the last control recorded.
        JsonArray saved = controls.get(controls.size() - 1).getAsJsonObject().getAsJsonArray("items");
        assertTrue(saved.get(0).getAsJsonObject().get("selected").getAsBoolean());
        assertFalse(saved.get(2).getAsJsonObject().get("selected").getAsBoolean());
    }
}
