/*
 * Builds a small iPhoto library for tests as text. The image, album and roll methods each append
 * one XML fragment to their own buffer and return the same object, so calls chain in any order.
 * write then joins the buffers into one property list, saves it as AlbumData.xml and draws a JPEG
 * for every image path it names.
 */
package com.selrorex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Writes an iPhoto library: an AlbumData.xml property list and small JPEGs. */
public class AlbumData {
    private final String version;
    private final StringBuilder images = new StringBuilder();
    private final StringBuilder albums = new StringBuilder();
    private final StringBuilder rolls = new StringBuilder();

    public AlbumData(String version) {
        this.version = version;
    }

    /** iPhoto 7: an event of photos 1 to 3, the folder Trips holding the album Summer (1, 2), and the smart album Favorites (3). */
    public static AlbumData standard() {
        return new AlbumData("7.1.5 (378)").photos(3).roll("100", "Beach Day", "2", "1", "2", "3")
            .album("10", "Trips", "Folder", null).album("11", "Summer", "Regular", "10", "1", "2")
            .album("12", "Favorites", "Smart", null, "3");
    }

    /** Photos 1 to n, each a 200x150 JPEG, dated as iPhoto 4 and later date them. */
    public AlbumData photos(int n) {
        // Each photo gets its own date value, a base plus its number, so photo 1 gets 250000001
        // and photo 3 gets 250000003.
        for (int i = 1; i <= n; i++) image(String.valueOf(i), "Image", "<key>DateAsTimerInterval</key><real>" + (250000000 + i) + "</real>");
        return this;
    }

    /** An entry of the master image list; its file is written with the library. */
    public AlbumData image(String key, String mediaType, String date) {
        // The image path and the thumbnail path name the same file. Both are written under the
        // "@/" placeholder, which write turns into the Originals folder's path.
        images.append("<key>").append(key).append("</key><dict><key>MediaType</key><string>").append(mediaType)
            .append("</string><key>Caption</key><string>Photo ").append(key)
            .append("</string><key>ImagePath</key><string>@/").append(key).append(".jpg</string><key>ThumbPath</key><string>@/")
            .append(key).append(".jpg</string>").append(date).append("</dict>\n");
        return this;
    }

    public AlbumData album(String id, String name, String type, String parent, String... keys) {
        albums.append("<dict><key>AlbumId</key><integer>").append(id).append("</integer><key>AlbumName</key><string>").append(name)
            .append("</string><key>Album Type</key><string>").append(type).append("</string>");
        // A null parent leaves out the Parent key, so the album stands at the top level.
        if (parent != null) albums.append("<key>Parent</key><integer>").append(parent).append("</integer>");
        albums.append(keyList(keys)).append("</dict>\n");
        return this;
    }

    public AlbumData roll(String id, String name, String keyPhoto, String... keys) {
        rolls.append("<dict><key>RollID</key><integer>").append(id).append("</integer><key>RollName</key><string>").append(name)
            .append("</string><key>KeyPhotoKey</key><string>").append(keyPhoto).append("</string>").append(keyList(keys)).append("</dict>\n");
        return this;
    }

    private static String keyList(String... keys) {
        StringBuilder b = new StringBuilder("<key>KeyList</key><array>");
        for (String key : keys) b.append("<string>").append(key).append("</string>");
        return b.append("</array>").toString();
    }

    /** Writes AlbumData.xml and a JPEG for each image into the folder. */
    public File write(File folder) throws IOException {
        File originals = new File(folder, "Originals");
        originals.mkdirs();
        // The List of Rolls block appears only after roll was called; the album list and the
        // master image list are always written, even when empty.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
            + "<key>Application Version</key><string>" + version + "</string>"
            + "<key>List of Albums</key><array>\n" + albums + "</array>"
            + (rolls.length() > 0 ? "<key>List of Rolls</key><array>\n" + rolls + "</array>" : "")
            + "<key>Master Image List</key><dict>\n" + images + "</dict></dict></plist>\n";
        // The placeholder is replaced before the split below, so every ImagePath is already an
        // absolute path under Originals when it is read back out.
        xml = xml.replace("@/", originals.getAbsolutePath() + "/");
        // Each piece after the first begins with one image's path, such as
        // ".../Originals/1.jpg</string>...", and the path ends at its first '<'. The first piece
        // is the plist header, which does not start with a slash, so no JPEG comes of it. One JPEG
        // per image is enough because ThumbPath names the same file.
        for (String key : xml.split("<key>ImagePath</key><string>")) {
            if (key.startsWith("/")) jpeg(new File(key.substring(0, key.indexOf('<'))));
        }
        File file = new File(folder, "AlbumData.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void jpeg(File file) throws IOException {
        BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // The fill colour comes from the file name's hash, so 1.jpg and 2.jpg each get a fixed
        // colour of their own on every run.
        g.setColor(new Color(file.getName().hashCode()));
        g.fillRect(0, 0, 200, 150);
        ImageIO.write(image, "jpg", file);
    }
}
