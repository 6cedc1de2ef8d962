/*
 * Captures the user's account and site settings from Info and Prefs at construction and exposes
 * them as a sorted property map. SelrorexService compares this object's digest with the one from
 * login to decide whether to upload it.
 */
package com.selrorex.iphoto;

import com.selrorex.util.Info;
import com.selrorex.util.Prefs;

import java.util.SortedMap;
import java.util.TreeMap;

public class User extends Resource {

    /**
     * Each field is read once when the object is built, so a User reflects Prefs as they were at
     * new User().
     */
    public String agent = Info.system().toString();
    public String email = Prefs.instance().email();
    public String title = Prefs.instance().siteTitle();
    public String subtitle = Prefs.instance().siteSubtitle();
    public String description = Prefs.instance().siteDescription();
    public String theme = Prefs.instance().siteTheme();
    public Integer thumbnails = new Integer(Prefs.thumbnailCount());
    /**
     * Inverts the preference: folders is true when folders are not ignored.
     */
    public Boolean folders = !Prefs.instance().ignoreFoldersWhenPublishing();
    public Boolean markdown = Prefs.instance().useMarkdown();
    public String uacct = Prefs.instance().uacct();
    public Long storage = new Long(Prefs.instance().storage());

    /**
     * A User has no resource key, so keyed calls such as those used for sources, items and themes
     * cannot be made with it.
     */
    public String getKey() {
        throw new UnsupportedOperationException("User.getKey() is not supported");
    }

    /**
     * TreeMap orders entries by key name, so the result's order is independent of insertion order.
     */
    public SortedMap getProperties() {
        SortedMap params = new TreeMap();
        params.put("agent", agent);
        params.put("email", email);
        params.put("title", title);
        params.put("subtitle", subtitle);
        params.put("description", description);
        params.put("theme", theme);
        params.put("thumbnails", thumbnails);
        params.put("folders", folders);
        params.put("markdown", markdown);
        params.put("uacct", uacct);
        params.put("storage", storage);
        return params;        
    }
}
