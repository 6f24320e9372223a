// Stand-in for the app's Qt C++ half, which implements NativeInterface's natives over JNI.
// A Robolectric shadow (registered in robolectric.properties) that records every call, in order
// and with its arguments, and logs it.
package fi.talnebex.qtside;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import fi.talnebex.viewup.NativeInterface;

@Implements(NativeInterface.class)
public class ShadowNativeInterface
{
    /** Each call as its method name followed by its arguments. */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());

    private static void record(Object... call)
    {
        Log.d("NativeInterface", Arrays.toString(call));
        calls.add(Arrays.asList(call));
    }

    /** The recorded calls of the given method, each as its arguments. */
    public static List<List<Object>> callsOf(String name)
    {
        List<List<Object>> found = new ArrayList<>();
        synchronized (calls) {
            for (List<Object> call : calls) {
                if (call.get(0).equals(name)) {
                    found.add(call.subList(1, call.size()));
                }
            }
        }
        return found;
    }

    @Implementation
    public static void imagePathFromPhotos(String imagePath) { record("imagePathFromPhotos", imagePath); }

    @Implementation
    public static void activityStateChanged(boolean resumed) { record("activityStateChanged", resumed); }

    @Implementation
    public static void noteUpdated(int docState, String id, String json) { record("noteUpdated", docState, id, json); }

    @Implementation
    public static void noteDeleted(String id) { record("noteDeleted", id); }

    @Implementation
    public static void noteSyncStatus(boolean started) { record("noteSyncStatus", started); }

    @Implementation
    public static void filePicked(String filepath) { record("filePicked", filepath); }

    @Implementation
    public static void newIntent(String data) { record("newIntent", data); }
}
