/*
 * Maps a rating to its signal drawable: red, green and yellow get their own icons, and any other
 * value gets grey. A null rating throws NullPointerException from the switch.
 */
package de.dalvero.leanapps.leanqm.app.helpers;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Rating;

public class RatingHelper {

    public static int backgroundFor(Rating rating) {
        switch (rating) {
            case RED:
                return R.drawable.ic_signal_red;
            case GREEN:
                return R.drawable.ic_signal_green;
            case YELLOW:
                return R.drawable.ic_signal_yellow;
            default:
                return R.drawable.ic_signal_grey;
        }
    }
}
