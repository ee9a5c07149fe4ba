/*
 * A compound view that shows one sync step as a row: a direction icon, a label, an optional
 * processed-elements counter and at most one of three status indicators. The constructor reads
 * direction and label from XML attributes, inflates the children, then starts in WAITING. Callers
 * move it along with setState and call incrementProcessedElements once per handled item. init must
 * run before any setter, because the setters write into the inflated child views.
 */
package de.dalvero.leanapps.leanqm.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.dalvero.leanapps.leanqm.app.R;

public class SyncProgress extends LinearLayout {

    private static final String TAG = SyncProgress.class.getCanonicalName();

    private static final int DIRECTION_UP = 0;
    private static final int DIRECTION_DOWN = 1;

    private ImageView imgDirection;
    private TextView textLabel;
    private TextView textProgressCounter;
    private ProgressBar progressSync;
    private ImageView imgSuccess;
    private ImageView imgError;


    private int direction;
    private State state;
    private String label;
    private int elementsProcessed;



    public enum State {
        WAITING, SYNCING, SUCCESS, ERROR
    }


    public SyncProgress(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.SyncProgress, 0, 0
        );

        // This has to come before setDirection and setLabel below, since the child view fields
        // stay null until the layout is inflated.
        init();

        try {
            // styleable index 0: direction, index 1: label
            setDirection(typedArray.getInteger(0, DIRECTION_DOWN));
            // If the label attribute is absent, getString yields null, and that null is stored as
            // the label.
            setLabel(typedArray.getString(1));
        } finally {
            // Recycling in finally returns the TypedArray even if one of the setters throws.
            typedArray.recycle();
        }

        setState(State.WAITING);
    }


    private void init() {
        inflate(getContext(), R.layout.view_syncprogress, this);

        imgDirection = findViewById(R.id.img_sync_direction);
        textLabel = findViewById(R.id.text_sync_label);
        textProgressCounter = findViewById(R.id.text_sync_progress_counter);
        progressSync = findViewById(R.id.progress_sync);
        imgSuccess = findViewById(R.id.img_sync_finished);
        imgError = findViewById(R.id.img_sync_error);

        // The counter starts hidden and only becomes visible on the first call to
        // incrementProcessedElements.
        getTextProgressCounter().setVisibility(GONE);
    }


    public void incrementProcessedElements() {
        // The count goes up before the text is formatted, so starting from 0, three calls show the
        // formatted string with 3.
        setElementsProcessed(getElementsProcessed() + 1);

        getTextProgressCounter().setText(
                getContext().getString(
                        R.string.parethesis_with_value,
                        getElementsProcessed()
                )
        );

        getTextProgressCounter().setVisibility(VISIBLE);
    }


    public void setState(State state) {
        this.state = state;

        // hide all icons
        getProgressSync().setVisibility(GONE);
        getImgSuccess().setVisibility(GONE);
        getImgError().setVisibility(GONE);

        // set the visibility dependent on the state
        switch (state) {
            case SYNCING:
                getProgressSync().setVisibility(VISIBLE);
                break;
            case SUCCESS:
                getImgSuccess().setVisibility(VISIBLE);
                break;
            case ERROR:
                getImgError().setVisibility(VISIBLE);
                break;
        }
    }


    private void setDirection(int direction) {
        this.direction = direction;

        // Any value other than DIRECTION_UP, including unknown integers, gets the bottom-aligned
        // icon.
        if (direction == DIRECTION_UP) {
            getImgDirection().setImageDrawable(
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_vertical_align_top_primary_24dp)
            );
        } else {
            getImgDirection().setImageDrawable(
                    ContextCompat.getDrawable(getContext(), R.drawable.ic_vertical_align_bottom_primary_24dp)
            );
        }
    }


    public int getDirection() {
        return direction;
    }


    public String getLabel() {
        return label;
    }


    private void setLabel(String label) {
        this.label = label;
        getTextLabel().setText(label);
    }


    private ImageView getImgDirection() {
        return imgDirection;
    }


    private TextView getTextLabel() {
        return textLabel;
    }


    private ProgressBar getProgressSync() {
        return progressSync;
    }


    private ImageView getImgSuccess() {
        return imgSuccess;
    }


    private ImageView getImgError() {
        return imgError;
    }


    private int getElementsProcessed() {
        return elementsProcessed;
    }


    /**
     * This changes the count without redrawing the counter text. The shown number only catches up
     * on the next increment, which continues from this value.
     */
    public void setElementsProcessed(int elementsProcessed) {
        this.elementsProcessed = elementsProcessed;
    }


    public TextView getTextProgressCounter() {
        return textProgressCounter;
    }
}
