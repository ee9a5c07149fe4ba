/*
 * Read-only holder for an identity, filled without setters. Its id is an int, while the local
 * Identity keeps a long id, which holds any int without loss.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

@SuppressWarnings("unused")
public class LeanQmIdentity {
    private int id;
    private String firstName;
    private String lastName;
    private String staffNumber;
    private String email;

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getStaffNumber() {
        return staffNumber;
    }

    public String getEmail() {
        return email;
    }
}
