/*
 * Static helpers the test classes share: skipping tests where the database's native library can't
 * load, reaching the activity's private database by reflection, building JSON the way Qt sends
 * documents, and polling a condition while the main looper runs.
 */
package fi.talnebex.tests;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.couchbase.lite.Database;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import fi.talnebex.viewup.CouchBaseController;
import fi.talnebex.viewup.MainActivity;

/** What the tests share: the database check for the machine, the app's database, and waiting. */
final class Support
{
    /** MainActivity.onCreate opens the database, and so every test through MainActivity needs it. */
    static void assumeDatabase()
    {
        // assumeTrue makes JUnit skip the test rather than fail it on other architectures.
        String arch = System.getProperty("os.arch");
        assumeTrue("Couchbase Lite 1.4.1 carries its native SQLite for x86 Linux only",
                arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x86"));
    }

    /** The "notes" database that the activity's CouchBaseController opened. */
    static Database database(MainActivity activity) throws Exception
    {
        // Private fields are read by name, so renaming either field makes this throw
        // NoSuchFieldException.
        Field controller = MainActivity.class.getDeclaredField("m_couchBaseController");
        controller.setAccessible(true);
        Field database = CouchBaseController.class.getDeclaredField("m_database");
        database.setAccessible(true);
        return (Database) database.get(controller.get(activity));
    }

    /** A JSON object of the given keys and values, as the Qt side hands documents over. */
    static String json(Object... keysAndValues)
    {
        // LinkedHashMap keeps argument order in the output. An odd number of arguments throws at i
        // + 1, and a repeated key keeps its first position with its last value.
        Map<Object, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Booleans and strings stay JSON booleans and strings, e.g. json("_id", "x", "shared",
        // false) gives {"_id":"x","shared":false}.
        return new Gson().toJson(map);
    }

    /** Waits up to 30 s for the condition, running the main looper meanwhile. */
    static void await(String what, Callable<Boolean> condition) throws Exception
    {
        // The condition is checked first, so a condition that is already true returns at once. The
        // assertion fails only when the condition is still false after the deadline. Idling the
        // main looper between polls lets posted callbacks run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
