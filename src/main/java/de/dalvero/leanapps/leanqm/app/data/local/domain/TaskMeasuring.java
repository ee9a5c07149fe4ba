/*
 * Persists a measuring task in the task_measuring table as a Task subclass, adding four double
 * bounds and a unit string, each mapped to its own column through ORMLite annotations. The setters
 * store values as given; nothing here checks that a minimum lies below its maximum or that the
 * optimal range sits inside the absolute one.
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "task_measuring")
public class TaskMeasuring extends Task {

    /**
     * Like the other three bounds, this is a primitive double, so a new instance holds 0.0 until a
     * setter or a database load fills it.
     */
    @DatabaseField(columnName = "minimum_absolute")
    private double minimumAbsolute;

    @DatabaseField(columnName = "minimum_optimal")
    private double minimumOptimal;

    @DatabaseField(columnName = "maximum_absolute")
    private double maximumAbsolute;

    @DatabaseField(columnName = "maximum_optimal")
    private double maximumOptimal;

    /**
     * Unlike the bounds, the unit is an object field and stays null until it is set.
     */
    @DatabaseField(columnName = "unit")
    private String unit;

    public double getMinimumAbsolute() {
        return minimumAbsolute;
    }

    public void setMinimumAbsolute(double minimumAbsolute) {
        this.minimumAbsolute = minimumAbsolute;
    }

    public double getMinimumOptimal() {
        return minimumOptimal;
    }

    public void setMinimumOptimal(double minimumOptimal) {
        this.minimumOptimal = minimumOptimal;
    }

    public double getMaximumAbsolute() {
        return maximumAbsolute;
    }

    public void setMaximumAbsolute(double maximumAbsolute) {
        this.maximumAbsolute = maximumAbsolute;
    }

    public double getMaximumOptimal() {
        return maximumOptimal;
    }

    public void setMaximumOptimal(double maximumOptimal) {
        this.maximumOptimal = maximumOptimal;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

}
