// Stand-in for Apple's Cocoa-Java bridge: bytes read from and written to files.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NSData extends NSObject {
    private final byte[] bytes;

    public NSData(byte[] bytes) {
        this.bytes = bytes;
    }

    /** An unreadable file gives empty data, as Cocoa gives nil. */
    public NSData(File file) {
        byte[] b;
        try {
            b = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            b = new byte[0];
        }
        bytes = b;
    }

    public int length() { return bytes.length; }

    public byte[] bytes(int start, int length) {
        byte[] b = new byte[length];
        System.arraycopy(bytes, start, b, 0, length);
        return b;
    }

    /**
     * Atomically writes through a file beside the target, then moves it into place. File.toURL
     * leaves spaces unencoded, so such a URL is read as a plain path.
     */
    public boolean writeToURL(URL url, boolean atomically) {
        try {
            File file;
            try {
                file = Paths.get(url.toURI()).toFile();
            } catch (URISyntaxException e) {
                file = new File(url.getPath());
            }
            File tmp = atomically ? new File(file.getPath() + "~") : file;
            Files.write(tmp.toPath(), bytes);
            if (atomically) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
