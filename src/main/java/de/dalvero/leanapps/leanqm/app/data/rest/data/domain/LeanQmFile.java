/*
 * File reference sent in fileuploads, named after the URL's last path segment.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.data.domain;

public class LeanQmFile {
    private String url;
    private String name;

    public LeanQmFile(String url) {
        this.url = url;
        // For "a/b/x.pdf" the name is "x.pdf". When the last slash is one of the final two
        // characters, the whole URL is used, and a null URL throws NullPointerException.
        this.name = url.lastIndexOf("/") < url.length() - 2 ? url.substring(url.lastIndexOf("/") + 1) : url;
    }
}
