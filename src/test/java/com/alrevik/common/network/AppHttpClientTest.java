/*
 * Checks AppHttpClient's static request builders: which headers they keep, how a multipart upload
 * body is laid out, how a missing file is reported, and which bodies PATCH, PUT and POST carry.
 * The requests are only built and serialised, never sent.
 */
package com.alrevik.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alrevik.common.utils.AppException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppHttpClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void onlyHeadersWithNameAndValueAreAdded() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Empty", "");
        headers.put("", "nameless");
        // Of the three entries only Accept has both a name and a value, so it is the only header
        // kept; a null map adds none.
        HttpGet get = AppHttpClient.createGet("http://127.0.0.1/a", headers);
        assertEquals(1, get.getAllHeaders().length);
        assertEquals("application/json", get.getFirstHeader("Accept").getValue());
        assertEquals(0, AppHttpClient.createDelete("http://127.0.0.1/a", null).getAllHeaders().length);
    }

    @Test
    public void multipartBodyCarriesTheFileUnderItsPartName() throws Exception {
        File file = folder.newFile("1.bin");
        Files.write(file.toPath(), "samples".getBytes(StandardCharsets.UTF_8));
        // The third argument names the form part; without one the part is called file, as the
        // unnamed case shows.
        HttpPost post = AppHttpClient.createMultipartPost("http://127.0.0.1/up", file.getPath(), "data", null);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        post.getEntity().writeTo(body);
        String text = body.toString("UTF-8");
        assertTrue(post.getEntity().getContentType().getValue().startsWith("multipart/form-data; boundary="));
        assertTrue(text.contains("name=\"data\"; filename=\"1.bin\""));
        // A blank CRLF line ends the part headers, and the file's bytes are followed by CRLF
        // before the next boundary.
        assertTrue(text.contains("\r\n\r\nsamples\r\n"));
        HttpPost unnamed = AppHttpClient.createMultipartPost("http://127.0.0.1/up", file.getPath(), null, null);
        assertTrue(EntityUtils.toString(unnamed.getEntity()).contains("name=\"file\""));
    }

    @Test
    public void missingFileIsAFileSystemError() {
        try {
            // A missing file fails when the request is built, as an AppException in the
            // file-system domain rather than an IOException.
            AppHttpClient.createMultipartPost("http://127.0.0.1/up", new File(folder.getRoot(), "none").getPath(), "data", null);
            fail();
        } catch (AppException e) {
            assertEquals(AppException.ERROR_DOMAIN_FILE_SYSTEM, e.getDomain());
        }
    }

    @Test
    public void bodiesOfPatchPutAndPost() throws Exception {
        HttpPatch patch = AppHttpClient.createPatch("http://127.0.0.1/p", "a=1", null);
        assertEquals("PATCH", patch.getMethod());
        assertEquals("a=1", EntityUtils.toString(patch.getEntity()));
        assertEquals("b=2", EntityUtils.toString(AppHttpClient.createPut("http://127.0.0.1/p", "b=2", null).getEntity()));
        // A null body leaves the POST with no entity at all rather than an empty one.
        assertNull(AppHttpClient.createPostWithBody("http://127.0.0.1/p", null, null).getEntity());
    }
}
