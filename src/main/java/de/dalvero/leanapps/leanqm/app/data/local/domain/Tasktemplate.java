/*
 * Maps the tasktemplate table, keyed by an _id the caller assigns, with ORMLite foreign
 * collections of SelectableItem and Fileupload rows that refer back to it. Identity rests on the
 * id alone: equals, hashCode and compareTo all read only getId().
 */
package de.dalvero.leanapps.leanqm.app.data.local.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tasktemplate")
public class Tasktemplate implements Comparable<Tasktemplate> {

    @DatabaseField(id = true, columnName = "_id")
    private long id;

    /**
     * ORMLite fills this when the template is loaded from the database; on an instance built with
     * new it stays null.
     */
    @ForeignCollectionField
    private ForeignCollection<SelectableItem> selectableItems;

    @ForeignCollectionField
    private ForeignCollection<Fileupload> fileuploads;

    public Tasktemplate() {
    }

    public Tasktemplate(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        // Two templates with the same id are equal even when their collections differ, while any
        // other type falls back to Object identity, which is false for null.
        if (obj != null && obj instanceof Tasktemplate) {
            Tasktemplate castObj = (Tasktemplate) obj;
            return this.getId() == castObj.getId();
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Hashing the id's decimal string keeps equal ids on equal hashes, for example id 42
        // always hashes the string "42".
        return ("" + this.getId()).hashCode();
    }

    @Override
    public int compareTo(Tasktemplate another) {
        // Orders by the id difference cast to int, for example ids 5 and 3 give 2, so 5 sorts
        // after 3.
        return (int) (getId() - another.getId());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ForeignCollection<SelectableItem> getSelectableItems() {
        return selectableItems;
    }

    public ForeignCollection<Fileupload> getFileuploads() {
        return fileuploads;
    }
}
