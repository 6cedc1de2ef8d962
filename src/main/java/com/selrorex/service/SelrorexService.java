/*
 * Keeps the local client in step with the remote service for sources, photo items and themes, and
 * also handles user registration, login, profile updates and signing. The constructor loads one
 * digest table per resource kind, from the local cache or from the service when the cache has
 * none. Callers check a resource against its table with the has and isModified methods, then call
 * create, update or delete. Each of these sends the REST request first and only then records or
 * drops the digest and rewrites the cache. The static methods call the service directly and touch
 * no digest table.
 */
package com.selrorex.service;

import com.selrorex.http.Response;
import com.selrorex.http.Rest;
import com.selrorex.iphoto.Photo;
import com.selrorex.iphoto.Resource;
import com.selrorex.iphoto.Source;
import com.selrorex.iphoto.Theme;
import com.selrorex.iphoto.User;
import com.selrorex.util.Base64;
import com.selrorex.util.Cache;
import com.selrorex.util.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * API between Selrorex Desktop and Selrorex services.
 */
public class SelrorexService {

    private UserLogin login = null;
    /**
     * Digest tables keyed by resource key, one per kind; each is written back to the cache under
     * its Cache name whenever it changes.
     */
    private Properties themes = null;
    private Properties sources = null;
    private Properties items = null;
    /**
     * Set only by shouldUpdateUser and read by updateUser, so updateUser must come after it or it
     * fails on a null user.
     */
    private User user;
    
    /**
     * All three tables load eagerly, so construction may make up to three network reads and fails
     * if any read fails.
     */
    public SelrorexService(UserLogin login) throws Exception {
        this.login = login;
        themes = readDigests(Cache.THEME, "/theme/digests");
        sources = readDigests(Cache.SOURCE, "/source/digests");
        items = readDigests(Cache.ITEM, "/item/digests");
    }
    
    /**
     * Returns the cached table when one exists; otherwise fetches and validates it, then writes it
     * to the cache so the next run skips the request.
     */
    private Properties readDigests(String name, String uri) throws IOException {
        Properties props = Cache.read(name);
        if (props == null) {
            props = Rest.get(uri, true).validate();
            Cache.write(name, props);
        }
        return props;
    }
    
    /**
     * Writes the whole table back after each change, so the cache matches memory once a request
     * has succeeded.
     */
    private void setDigest(String name, Properties digests, Resource resource) throws IOException {
        digests.setProperty(resource.getKey(), resource.digest());
        Cache.write(name, digests);
    }
    
    private void removeDigest(String name, Properties digests, String key) throws IOException {
        digests.remove(key);
        Cache.write(name, digests);
    }
    
    public static Response register(String username, String password, String email) throws IOException {
        Map params = new HashMap();
        params.put("username", username);
        params.put("password", password);
        params.put("email", email);
        return Rest.post("/user", null, params, false);
    }
    
    public static UserLogin login() throws IOException {
        return new UserLogin(Rest.get("/user", null, true));
    }
    
    /**
     * Builds a fresh User from local state and compares its digest with the one from login; true
     * means the server copy differs.
     */
    public boolean shouldUpdateUser() {
        user = new User();
        return ! user.digest().equals(login.getDigest());
    }
    
    public void updateUser() throws Exception {
        Rest.put("/user", null, user.getParameters());
    }
    
    public static void quickUpdateUser() throws Exception {
        Rest.put("/user", null, new User().getParameters());
    }
    
    public boolean hasSource(Source source) {
        return sources.containsKey(source.getKey());
    }
    
    /**
     * A key with no stored digest gives null from getProperty, so a source never seen before is
     * compared against null.
     */
    public boolean sourceIsModified(Source source) {
        return ! StringUtils.equals(source.digest(), sources.getProperty(source.getKey()));
    }
    
    /**
     * Returns a copy, so callers can delete keys while iterating without changing the table
     * underneath.
     */
    public Set getSourceKeys() {
        return new HashSet(sources.keySet());
    }
    
    /**
     * The digest is recorded only after the post returns; if the post throws, the table is
     * unchanged and the source still shows as new on the next pass.
     */
    public void create(Source source) throws Exception {
        Rest.post("/source", source.getKey(), source.getParameters());
        setDigest(Cache.SOURCE, sources, source);
    }
    
    public void update(Source source) throws Exception {
        Rest.put("/source", source.getKey(), source.getParameters());
        setDigest(Cache.SOURCE, sources, source);
    }
    
    /**
     * The digest is dropped only after the delete succeeds, so a failed delete leaves the key
     * listed for a retry.
     */
    public void deleteSource(String key) throws IOException {
        Rest.delete("/source", key);
        removeDigest(Cache.SOURCE, sources, key);
    }
    
    public boolean hasPhoto(Photo photo) {
        return items.containsKey(photo.getKey());
    }
    
    public boolean photoIsModified(Photo photo) {
        return ! StringUtils.equals(photo.digest(), items.getProperty(photo.getKey()));
    }
    
    public Set getPhotoKeys() {
        return new HashSet(items.keySet());
    }
    
    public void create(Photo photo) throws Exception {
        Rest.post("/item", photo.getKey(), photo.getParameters());
        setDigest(Cache.ITEM, items, photo);
    }
    
    public void update(Photo photo) throws Exception {
        Rest.put("/item", photo.getKey(), photo.getParameters());
        setDigest(Cache.ITEM, items, photo);
    }
    
    public void deleteItem(String key) throws IOException {
        Rest.delete("/item", key);
        removeDigest(Cache.ITEM, items, key);
    }
    
    public boolean hasTheme(Theme theme) {
        return themes.containsKey(theme.getKey());
    }
    
    public boolean themeIsModified(Theme theme) {
        return ! StringUtils.equals(theme.digest(), themes.getProperty(theme.getKey()));
    }
    
    public Set getThemeKeys() {
        return new HashSet(themes.keySet());
    }
    
    public void create(Theme theme) throws Exception {
        Rest.post("/theme", theme.getKey(), theme.getParameters());
        setDigest(Cache.THEME, themes, theme);
    }
    
    public void update(Theme theme) throws Exception {
        Rest.put("/theme", theme.getKey(), theme.getParameters());
        setDigest(Cache.THEME, themes, theme);
    }
    
    public void deleteTheme(String key) throws IOException {
        Rest.delete("/theme", key);
        removeDigest(Cache.THEME, themes, key);
    }
    
    /**
     * Unlike update, records no digest, so any later themeIsModified check still compares against
     * the older digest.
     */
    public static void quickPublish(Theme theme) throws Exception {
        Rest.put("/theme", theme.getKey(), theme.getParameters());
    }
    
    /**
     * Wraps the auth in a one-element list; the resulting map has one entry, and its value is the
     * signed string.
     */
    public static String sign(String auth) throws IOException {
        return sign(Arrays.asList(new String[] {auth})).values().iterator().next().toString();
    }
    
    /**
     * Each auth is sent as UTF-8 bytes in Base64 under auth0, auth1 and so on, and the reply is
     * read back under the same names; for ["a","b"], auth1 in the reply becomes the value for "b".
     */
    public static Map sign(List auths) throws IOException {
        Map params = new HashMap();
        for (int i = 0; i < auths.size(); i++) {
            String auth = (String)auths.get(i);
            String b64 = Base64.encode(auth.getBytes("UTF-8"));
            params.put("auth" + i, b64);
        }
        Response resp = Rest.post("/sign", params, true);
        // A reply with a different entry count is rejected rather than mapped partly.
        if (resp.size() != auths.size())
            throw new IllegalStateException("Number of encoded auths does not match auths");
        Map signedAuths = new HashMap();
        // Duplicate auths collapse into one map key, which keeps the signature from the later
        // index.
        for (int i = 0; i < auths.size(); i++) {
            String original = (String)auths.get(i);
            String signed = resp.getProperty("auth" + i);
            signedAuths.put(original, signed);
        }
        return signedAuths;
    }
        
}
