/*
 * Decision control body adding the yes and no rating ids and whether yes was chosen, all copied
 * from a local ControlDecision.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlDecision;

public class LeanQmControlDecision extends LeanQmControl {
    /**
     * Gson names JSON keys after fields, so these go out as yesRatingId and noRatingId even though
     * the accessors below are named YesRating and NoRating.
     */
    private String yesRatingId;
    private String noRatingId;
    private boolean yesChosen;

    private LeanQmControlDecision(ControlDecision decision) {
        super(decision);
        this.type = "decision";
        this.yesRatingId = decision.getYesRating();
        this.noRatingId = decision.getNoRating();
        this.yesChosen = decision.isYesChosen();
    }

    static LeanQmControlDecision of(ControlDecision decision) {
        return new LeanQmControlDecision(decision);
    }

    public boolean isYesChosen() {
        return yesChosen;
    }

    public void setYesChosen(boolean yesChosen) {
        this.yesChosen = yesChosen;
    }

    public String getYesRating() {
        return yesRatingId;
    }

    public void setYesRating(String yesRating) {
        this.yesRatingId = yesRating;
    }

    public String getNoRating() {
        return noRatingId;
    }

    public void setNoRating(String noRating) {
        this.noRatingId = noRating;
    }
}
