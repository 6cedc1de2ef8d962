/*
 * Checks S3Utils.makeCanonicalString on a PUT with mixed-case headers and on a GET with a query:
 * the method, MD5, type and date come first, one per line, then the x-amz- headers lower-cased and
 * sorted, then the resource without its query.
 */
package com.selrorex.storage.s3;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The string S3 signs: the headers it covers, in its order, whatever their case, and the resource without its query. */
public class S3UtilsTest {
    @Test
    public void canonicalString() {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-MD5", Collections.singletonList("bWQ1"));
        headers.put("content-type", Collections.singletonList("image/jpeg"));
        headers.put("DATE", Collections.singletonList("Sat, 01 Mar 2008 14:05:09 GMT"));
        headers.put("X-Amz-Meta-Title", Arrays.asList("a", "b"));
        headers.put("x-amz-acl", Collections.singletonList("public-read"));
        headers.put("x-amz-meta-b", Collections.singletonList("c"));
        // Authorization is left out of the expected string, so headers outside the signed set are
        // dropped.
        headers.put("Authorization", Collections.singletonList("AWS id:old"));
        assertEquals("PUT\nbWQ1\nimage/jpeg\nSat, 01 Mar 2008 14:05:09 GMT\nx-amz-acl:public-read\nx-amz-meta-b:c\nx-amz-meta-title:a,b\n/bucket/alice/1-5-72x54.jpg",
            S3Utils.makeCanonicalString("PUT", "/bucket/alice/1-5-72x54.jpg", headers));
        // An empty header map gives three empty lines, for MD5, type and date.
        assertEquals("GET\n\n\n\n/bucket", S3Utils.makeCanonicalString("GET", "/bucket?prefix=alice/&marker=alice/1", new HashMap()));
    }
}
