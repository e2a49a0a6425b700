/*
 * Exercises the account calls of GeroAccelerometerServiceUtils against a local CloudServer:
 * registration, login, profile updates, password restore, logout and the upload of recording
 * files. Each test gets its own server and upload folder and points AppEnvironment at it. Tests
 * then check both what the server stored and what the SDK kept in its shared preferences file.
 */
package com.alrevik.motionsdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alrevik.common.AppEnvironment;
import com.alrevik.common.serverapi.data.ProfileInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private CloudServer server;
    private File uploads;

    @Before
    public void startServer() throws Exception {
        // The server writes received uploads here, so the upload test can read them back by device
        // id.
        uploads = folder.newFolder("uploads");
        server = new CloudServer(0, uploads);
        // Loads the SDK's environment before it is pointed at the local server.
        assertFalse(GeroAccelerometerServiceUtils.hasCredentials(context));
        AppEnvironment.setCloudUrl(server.getUrl());
        AppEnvironment.setUploadUrl(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A fixed profile for the tests: password secret1, false for a female profile, weight 61000
     * and height 168 cm.
     */
    private int register(String email) {
        return GeroAccelerometerServiceUtils.register(context, email, "secret1", "Ann", false, "1990-05-17", 61000, 168);
    }

    /**
     * The SDK's own preferences file; its keys carry the com.alrevik.motionsdk.preferences. prefix
     * used below.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.alrevik.motionsdk", Context.MODE_PRIVATE);
    }

    @Test
    public void registerStoresTokenDeviceAndProfile() {
        assertEquals(GeroAccelerometerServiceUtils.RESPONSE_OK, register("ann@example.com"));
        assertTrue(GeroAccelerometerServiceUtils.hasCredentials(context));
        ProfileInfo profile = GeroAccelerometerServiceUtils.getProfileInfo(context);
        assertEquals("ann@example.com", profile.getEmail());
        assertEquals("Ann", profile.getFirstName());
        assertEquals(ProfileInfo.GENDER_FEMALE, profile.getGender());
        assertEquals(61000, profile.getWeight());
        assertEquals(168, profile.getHeight());
        assertEquals("cm", profile.getHeightUnit());
        // Registration also creates a device id, kept locally and listed by the server under the
        // same email.
        String device = prefs().getString("com.alrevik.motionsdk.preferences.PREF_DEVICE_ID", null);
        assertTrue(server.getDevices("ann@example.com").contains(device));
        // A second registration with the same email is answered with a code, not an exception.
        assertEquals(GeroAccelerometerServiceUtils.RESPONSE_EMAIL_ALREADY_REGISTERED, register("ann@example.com"));
    }

    @Test
    public void registerChecksItsArgumentsInOrder() {
        // Each row is email, password, name, birthday and the expected message. Each row also
        // breaks every rule after its own, so each message proves the order: email, then password
        // length, then name, then the birthday's format.
        String[][] cases = {
                {"not-an-email", "1", "", "x", "email is invalid"},
                {"ann@example.com", "short", "", "x", "password length shall be between 6 and 16 characters"},
                {"ann@example.com", "secret1", "", "x", "name cannot be empty"},
                {"ann@example.com", "secret1", "Ann", "17.05.1990", "illegal birthday date. format is yyyy-MM-dd"},
        };
        for (String[] c : cases) {
            try {
                // Weight 1 and height 1 are passed too; height 1 is out of range, yet the earlier
                // checks fail first.
                GeroAccelerometerServiceUtils.register(context, c[0], c[1], c[2], true, c[3], 1, 1);
                fail(c[4]);
            } catch (IllegalArgumentException e) {
                assertEquals(c[4], e.getMessage());
            }
        }
        try {
            // Only the height is wrong here: 20 is below the 50 cm floor.
            GeroAccelerometerServiceUtils.register(context, "ann@example.com", "secret1", "Ann", true, "1990-05-17", 70000, 20);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("height is not in range 50 to 250 cm", e.getMessage());
        }
        // No invalid call reached the server, so all these checks run before any request.
        assertNull(server.getProfile("ann@example.com"));
    }

    @Test
    public void loginAnswersByServerCode() {
        register("ann@example.com");
        // Logging out first clears the token register stored, so hasCredentials below reflects
        // only the failed login.
        GeroAccelerometerServiceUtils.logout(context);
        assertEquals(GeroAccelerometerServiceUtils.RESPONSE_INCORRECT_CREDENTIALS,
                GeroAccelerometerServiceUtils.login(context, "ann@example.com", "wrong12"));
        assertFalse(GeroAccelerometerServiceUtils.hasCredentials(context));
        assertEquals(GeroAccelerometerServiceUtils.RESPONSE_OK,
                GeroAccelerometerServiceUtils.login(context, "ann@example.com", "secret1"));
        assertEquals("Ann", GeroAccelerometerServiceUtils.getProfileInfo(context).getFirstName());
        try {
            // An invalid email is rejected locally with an exception, unlike a wrong password,
            // which comes back as a code.
            GeroAccelerometerServiceUtils.login(context, "ann", "secret1");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("email is invalid", e.getMessage());
        }
        // With the server down the call returns RESPONSE_NETWORK_ERROR instead of throwing.
        server.stop();
        assertEquals(GeroAccelerometerServiceUtils.RESPONSE_NETWORK_ERROR,
                GeroAccelerometerServiceUtils.login(context, "ann@example.com", "secret1"));
    }

    @Test
    public void updateUserInfoNeedsATokenAndUpdatesBothProfiles() {
        // Before any registration there is no token, so the SDK answers RESPONSE_NOT_AUTHORIZED.
        assertEquals(GeroAccelerometerServiceUtils.RESPONSE_NOT_AUTHORIZED,
                GeroAccelerometerServiceUtils.updateUserInfo(context, "Bob", true, "1985-01-02", 80000, 180));
        register("ann@example.com");
        assertEquals(GeroAccelerometerServiceUtils.RESPONSE_OK,
                GeroAccelerometerServiceUtils.updateUserInfo(context, "Bob", true, "1985-01-02", 80000, 180));
        Map<String, String> stored = server.getProfile("ann@example.com");
        assertEquals("Bob", stored.get("first_name"));
        // The server stores true as the gender Male and the weight as the text 80000.
        assertEquals("Male", stored.get("gender"));
        assertEquals("80000", stored.get("weight"));
        // The locally cached profile is updated as well, including birth date and height.
        ProfileInfo cached = GeroAccelerometerServiceUtils.getProfileInfo(context);
        assertEquals("Bob", cached.getFirstName());
        assertEquals("1985-01-02", cached.getBirthDate());
        assertEquals(180, cached.getHeight());
    }

    @Test
    public void restorePasswordKnowsRegisteredEmails() {
        register("ann@example.com");
        assertEquals(GeroAccelerometerServiceUtils.RESPONSE_OK, GeroAccelerometerServiceUtils.restorePassword(context, "ann@example.com"));
        assertEquals(GeroAccelerometerServiceUtils.RESPONSE_EMAIL_IS_NOT_REGISTERED,
                GeroAccelerometerServiceUtils.restorePassword(context, "bob@example.com"));
    }

    @Test
    public void logoutClearsPreferencesAndTellsTheService() {
        register("ann@example.com");
        GeroAccelerometerServiceUtils.logout(context);
        // Every preference is removed, not just the token, and the cached profile goes with them.
        assertTrue(prefs().getAll().isEmpty());
        assertNull(GeroAccelerometerServiceUtils.getProfileInfo(context));
        // logout only queues a start of the service with ACTION_LOGOUT; handing it to the service
        // is left to the host.
        Intent sent = shadowOf(context).getNextStartedService();
        assertEquals(GeroAccelerometerService.ACTION_LOGOUT, sent.getAction());
        assertEquals(GeroAccelerometerService.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void uploadSendsEveryFileButTheNewestAndDeletesIt() throws Exception {
        register("ann@example.com");
        String device = prefs().getString("com.alrevik.motionsdk.preferences.PREF_DEVICE_ID", null);
        // Built and created without a start intent; startUpload is called on it directly.
        GeroAccelerometerService service = Robolectric.buildService(GeroAccelerometerService.class).create().get();
        File dir = context.getFilesDir();
        // Names are epoch seconds, so 1700007200.bin is the newest of the three.
        Files.write(new File(dir, "1700000000.bin").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "1700003600.bin").toPath(), new byte[]{4, 5});
        Files.write(new File(dir, "1700007200.bin").toPath(), new byte[]{6});
        // Makes AsyncTask work run inline on the test thread, so the upload has finished when
        // startUpload returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        service.startUpload();
        // Only the newest file remains: the two older ones were sent and deleted.
        assertArrayEquals(new String[]{"1700007200.bin"}, dir.list());
        // The server files each upload under the device id as 1.bin and 2.bin, in the order
        // received, oldest first.
        File received = new File(uploads, device);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(received, "1.bin").toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(received, "2.bin").toPath()));
        // The default of true means this passes only if the flag was written as false.
        assertFalse(prefs().getBoolean("com.alrevik.motionsdk.preferences.PREF_NEED_UPLOAD", true));
    }
}
