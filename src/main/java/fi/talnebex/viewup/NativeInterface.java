/*
 * Declares the native entry points through which the Java side reports photos, picked files,
 * incoming intents, activity state, note changes and sync status; each is a static call into
 * native code with no Java body.
 */
package fi.talnebex.viewup;

public class NativeInterface
{
    public static native void imagePathFromPhotos(String imagePath);
    public static native void activityStateChanged(boolean resumed);

    public static native void noteUpdated(int docState, String id, String json);
    public static native void noteDeleted(String id);

    public static native void noteSyncStatus(boolean started);

    public static native void filePicked(String filepath);

    // TODO; maybe use other function in MainActivity for passing an intent to Qt
    public static native void newIntent(String data);
}
