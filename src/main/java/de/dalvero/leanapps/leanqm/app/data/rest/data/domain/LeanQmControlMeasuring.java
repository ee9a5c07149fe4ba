/*
 * Measuring control body carrying the absolute and optimal bounds and the entered value, copied
 * from a local ControlMeasuring.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlMeasuring;

public class LeanQmControlMeasuring extends LeanQmControl {
    /**
     * JSON keys follow these field names, such as minimumAbsolute, not the shorter MinAbsolute
     * names of the local getters.
     */
    private double minimumAbsolute;
    private double minimumOptimal;
    private double maximumOptimal;
    private double maximumAbsolute;
    private String input;

    private LeanQmControlMeasuring(ControlMeasuring measuring) {
        super(measuring);
        this.type = "measuring";
        this.minimumAbsolute = measuring.getMinAbsolute();
        this.minimumOptimal = measuring.getMinOptimal();
        this.maximumOptimal = measuring.getMaxOptimal();
        this.maximumAbsolute = measuring.getMaxAbsolute();
        // The outcome is sent as the input string exactly as stored, without parsing or checking
        // it against the bounds.
        this.input = measuring.getOutcome();
    }

    protected static LeanQmControlMeasuring of(ControlMeasuring measuring) {
        return new LeanQmControlMeasuring(measuring);
    }

    public double getMinimumAbsolute() {
        return minimumAbsolute;
    }

    public double getMinimumOptimal() {
        return minimumOptimal;
    }

    public double getMaximumOptimal() {
        return maximumOptimal;
    }

    public double getMaximumAbsolute() {
        return maximumAbsolute;
    }

    public String getInput() {
        return input;
    }
}
