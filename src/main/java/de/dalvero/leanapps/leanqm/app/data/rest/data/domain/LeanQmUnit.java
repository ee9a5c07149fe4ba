/*
 * Unit attached to a task template; title is stored, but only type has a getter.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

@SuppressWarnings("unused")
public class LeanQmUnit{
    private String type;
    private String title;

    public String getType() {
        return type;
    }
}
