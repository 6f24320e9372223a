/*
 * Tests of sync between the activity's database and a note server in node that the class launches
 * once. startServer passes it the port and credentials from system properties and waits for it to
 * print "ready". Each test builds a fresh activity, clears the recorded native calls and picks a
 * project name of its own, since the server keeps documents from earlier tests. server() makes
 * authenticated REST calls to create documents or look for them, and the tests wait through
 * Support.await for the noteUpdated, noteDeleted and noteSyncStatus calls that sync makes to Qt.
 */
package fi.talnebex.tests;

import static fi.talnebex.qtside.ShadowNativeInterface.callsOf;
import static fi.talnebex.tests.Support.await;
import static fi.talnebex.tests.Support.json;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import fi.talnebex.qtside.ShadowNativeInterface;
import fi.talnebex.viewup.MainActivity;

/** Sync with the note server stand-in, stubs/noteserver, which this class starts from its settings. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
    private static final String USER = System.getProperty("noteserver.user");
    private static final String PASSWORD = System.getProperty("noteserver.password");
    /**
     * Built from a system property, so an unset port makes the URL contain "null".
     */
    private static final String URL = "http://127.0.0.1:" + System.getProperty("noteserver.port") + "/notes";
    private static final String ME = "me@example.com";
    /**
     * Shared by every test in the class and destroyed in stopServer; stays null if the class was
     * skipped.
     */
    private static Process server;

    private Database database;
    private String project;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Skipping here means no server process is started on unsupported machines.
        Support.assumeDatabase();
        // stderr is merged into stdout, so the loop below sees every startup line.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/noteserver/server.js").redirectErrorStream(true);
        builder.environment().put("NOTESERVER_PORT", System.getProperty("noteserver.port"));
        builder.environment().put("NOTESERVER_USER", USER);
        builder.environment().put("NOTESERVER_PASSWORD", PASSWORD);
        server = builder.start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Echoes startup output until the "ready" line. A null line means the stream ended first,
        // which the assertion turns into a failure.
        while ((line = output.readLine()) != null && !line.equals("ready")) {
            System.out.println("noteserver: " + line);
        }
        assertNotNull("the note server stopped before it was ready", line);
        // Keeps reading and discarding the server's later output, so a full pipe can't stall it.
        new Thread(() -> output.lines().forEach(log -> {})).start();
    }

    @AfterClass
    public static void stopServer()
    {
        if (server != null) {
            server.destroy();
        }
    }

    @Before
    public void setUp() throws Exception
    {
        ShadowNativeInterface.calls.clear();
        database = Support.database(Robolectric.buildActivity(MainActivity.class).setup().get());
        // nanoTime keeps project names apart between tests, which matters because the server keeps
        // its documents between tests.
        project = "project-" + System.nanoTime();
    }

    /** One request to the note server as the user; returns the answer's JSON, or null on 404. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> server(String method, String path, String body) throws Exception
    {
        // The path is appended after /notes, e.g. "/pulled" asks for …/notes/pulled.
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        // HTTP Basic credentials: base64 of "user:password".
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // 404 returns null so callers can poll for a document to exist; any other status of 300 or
        // more fails the test.
        if (connection.getResponseCode() == 404) {
            return null;
        }
        assertTrue(method + " " + path + ": " + connection.getResponseCode(), connection.getResponseCode() < 300);
        try (InputStream in = connection.getInputStream()) {
            // Gson parses into maps and lists, with JSON numbers turned into Double.
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        }
    }

    private String put(String id, Object... keysAndValues) throws Exception
    {
        // Returns the new revision; passing "id?rev=" plus that revision as the id updates that
        // document.
        return (String) server("PUT", "/" + id, json(keysAndValues)).get("rev");
    }

    private boolean updated(String id) throws Exception
    {
        return updates(id) > 0;
    }

    private long updates(String id)
    {
        // The third argument of noteUpdated is the document JSON. The closing quote in the match
        // keeps "pulled" from matching "pulled-by-test".
        return callsOf("noteUpdated").stream().filter(call -> call.get(2).toString().contains("\"_id\":\"" + id + "\"")).count();
    }

    private void awaitIdle() throws Exception
    {
        // Requires exactly one true followed by one false, so a second busy period would never
        // match and would time out.
        await("sync to go idle", () -> callsOf("noteSyncStatus").equals(asList(asList(true), asList(false))));
    }

    @Test
    public void syncPullsAndPushesUntilStopped() throws Exception
    {
        MainActivity.qtStartSync(project, ME, USER, PASSWORD, URL);
        // Waiting for the first pass to finish means later changes have to arrive through
        // continuous sync.
        awaitIdle();

        put("pulled", "class", "note", "project", project, "author", ME, "shared", false);
        await("the pulled note", () -> updated("pulled"));

        String pushed = MainActivity.qtUpdateDocument(json("class", "note", "project", project, "author", ME, "shared", false));
        await("the pushed note on the server", () -> server("GET", "/" + pushed, null) != null);

        MainActivity.qtStopSync();
        // Stopping must not have logged the user name under the database's log tag.
        assertTrue(ShadowLog.getLogsForTag("CouchBase Lite").stream().noneMatch(log -> log.msg.contains(USER)));
        put("after-stop", "class", "note", "project", project, "author", ME, "shared", false);
        // Long enough for continuous sync to pull the change, so its absence shows that pulling
        // stopped.
        Thread.sleep(2000);
        assertFalse(updated("after-stop"));
        assertNull(database.getExistingDocument("after-stop"));
    }

    @Test
    public void qtTestStartsTheSameSyncAndLogoutStopsIt() throws Exception
    {
        // Takes its arguments in a different order from qtStartSync: email, project, URL,
        // password, user.
        MainActivity.qtTest(ME, project, URL, PASSWORD, USER);
        put("pulled-by-test", "class", "note", "project", project, "author", ME, "shared", false);
        await("the pulled note", () -> updated("pulled-by-test"));

        // Logging out must stop the sync that qtTest started, just as qtStopSync does.
        MainActivity.qtLogout();
        put("after-logout", "class", "note", "project", project, "author", ME, "shared", false);
        Thread.sleep(2000);
        assertNull(database.getExistingDocument("after-logout"));
    }

    @Test
    public void pullReportsTheUsersAndSharedNotesOncePerRevision() throws Exception
    {
        String mine = put("mine-" + project, "class", "note", "project", project, "author", ME, "shared", false);
        // "shared" is the string "true" here and still counts as shared.
        put("shared-" + project, "class", "note", "project", project, "author", "you@example.com", "shared", "true");
        put("by-email-" + project, "class", "note", "project", project, "email", ME, "shared", false);
        put("elsewhere-" + project, "class", "note", "project", "elsewhere", "author", ME, "shared", true);
        put("private-" + project, "class", "note", "project", project, "author", "you@example.com", "shared", false);
        put("property-" + project, "class", "dynamicProperty", "project", project, "author", ME, "shared", false);
        put("script-" + project, "class", "script", "project", project, "author", ME, "shared", false);

        MainActivity.qtStartSync(project, ME, USER, PASSWORD, URL);
        // Only three notes reach Qt: one authored by me, another user's shared note and one marked
        // by email. The note in another project and another user's private note are not pulled.
        // The dynamicProperty document is pulled but not reported, which the count of 3 proves.
        await("the pulled notes", () -> updated("mine-" + project) && updated("shared-" + project) && updated("by-email-" + project));
        awaitIdle();
        assertEquals(3, callsOf("noteUpdated").size());
        assertNotNull(database.getExistingDocument("property-" + project));
        assertNull(database.getExistingDocument("elsewhere-" + project));
        assertNull(database.getExistingDocument("private-" + project));

        // A new revision of an own note is reported again, while the unchanged shared note stays
        // at one report.
        put("mine-" + project + "?rev=" + mine, "class", "note", "project", project, "author", ME, "shared", false, "text", "2");
        await("the second revision", () -> updates("mine-" + project) == 2);
        assertEquals(1, updates("shared-" + project));
    }

    @Test
    public void notesLeavingTheViewAreReportedDeleted() throws Exception
    {
        String shared = put("shared", "class", "note", "project", project, "author", "you@example.com", "shared", true);
        put("hidden", "class", "note", "project", project, "author", ME, "shared", true);
        put("local", "class", "note", "project", project, "author", ME, "shared", false);
        MainActivity.qtStartSync(project, ME, USER, PASSWORD, URL);
        await("the pulled notes", () -> updated("shared") && updated("hidden") && updated("local"));

        // deleted by another client of the app, which keeps project, email and shared
        put("shared?rev=" + shared, "_deleted", true, "project", project, "email", "you@example.com", "shared", true);
        // My own indicator for "local" must not report it deleted to Qt.
        MainActivity.qtCreatePrivateIndicator(project, ME, "local");
        // An indicator by another user that names "hidden" must make it leave Qt's view, reported
        // through noteDeleted.
        put("indicator", "project", project, "author", "you@example.com", "shared", true, "note_id_not_shared", "hidden");
        await("the deletions", () -> callsOf("noteDeleted").containsAll(asList(singletonList("shared"), singletonList("hidden"))));
        assertFalse(callsOf("noteDeleted").contains(singletonList("local")));

        // The local delete must reach the server as a tombstone keeping project, email and shared.
        MainActivity.qtDeleteDocument("local");
        await("the pushed tombstone", () -> tombstone("local") != null);
        assertEquals(project, tombstone("local").get("project"));
        assertEquals(ME, tombstone("local").get("email"));
        assertEquals(false, tombstone("local").get("shared"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> tombstone(String id) throws Exception
    {
        // Scans the whole changes feed with documents included and returns the first deleted entry
        // for the id, or null if there is none yet.
        for (Map<String, Object> change : (List<Map<String, Object>>) server("GET", "/_changes?include_docs=true", null).get("results")) {
            Map<String, Object> doc = (Map<String, Object>) change.get("doc");
            if (id.equals(change.get("id")) && Boolean.TRUE.equals(doc.get("_deleted"))) {
                return doc;
            }
        }
        return null;
    }
}
