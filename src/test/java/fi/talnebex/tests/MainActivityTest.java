/*
 * Robolectric tests of MainActivity's lifecycle and of the helpers it exposes to Qt. They cover
 * the storage-permission request, the temp folder being emptied on start and destroy, the notes
 * database opening and closing, and the launch intent's data reaching Qt after login. They also
 * check that lifecycle changes are forwarded only after qtReady, and cover the files folders,
 * screen size, install time and digest helpers. setUp skips tests on machines without the
 * database's native library and clears the shared record of native calls.
 */
package fi.talnebex.tests;

import static fi.talnebex.qtside.ShadowNativeInterface.callsOf;
import static fi.talnebex.tests.Support.database;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import fi.talnebex.qtside.ShadowNativeInterface;
import fi.talnebex.viewup.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Before
    public void setUp()
    {
        Support.assumeDatabase();
        ShadowNativeInterface.calls.clear();
    }

    @Test
    public void startOpensNotesAndDestroyCleansUp() throws Exception
    {
        // A file left in externalFilesDir/temp from before; starting the activity must delete it.
        File temp = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "temp");
        temp.mkdirs();
        File leftOver = new File(temp, "left-over.txt");
        leftOver.createNewFile();

        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/plan.pdf"));
        // The launch intent carries data that MainActivity must hold until login.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();

        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(leftOver.exists());
        assertEquals("notes", database(activity).getName());
        assertTrue(database(activity).isOpen());

        // the launch intent's data is handed to Qt once, after login
        MainActivity.qtLoginSuccessful();
        MainActivity.qtLoginSuccessful();
        assertEquals(singletonList(asList("file:///sdcard/plan.pdf")), callsOf("newIntent"));

        // Made after start, so only destroy can remove it: destroy must empty temp and close the
        // database.
        new File(temp, "copy.txt").createNewFile();
        controller.pause().stop().destroy();
        assertEquals(0, temp.list().length);
        assertFalse(database(activity).isOpen());
    }

    @Test
    public void lifecycleReachesQtOnlyAfterQtReady()
    {
        // Created and started but not resumed, and qtReady not yet called.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        assertEquals("Session started for fi.talnebex.viewup", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);

        controller.resume().pause();
        // Resume and pause happened before qtReady, so neither may reach Qt.
        assertEquals(0, callsOf("activityStateChanged").size());

        MainActivity.qtReady();
        controller.resume().pause().stop();
        // After qtReady, resume sends true and pause sends false; stop adds no call of its own.
        assertEquals(asList(asList(true), asList(false)), callsOf("activityStateChanged"));
        assertEquals("Session ended for fi.talnebex.viewup", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
    }

    @Test
    public void filesDirsAreTheExternalFilesFolders()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric reports external storage as mounted by default, so both helpers give the
        // external files folder.
        String external = activity.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(external, MainActivity.qtGetFilesDir());
        assertArrayEquals(new String[]{external}, MainActivity.qtGetFilesDirs());
    }

    @Test
    public void filesDirsFallBackToInternalWithoutExternalStorage()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Changed after setup, so the helpers must read the storage state on each call rather than
        // at creation.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        String internal = activity.getFilesDir().getAbsolutePath();
        assertEquals(internal, MainActivity.qtGetFilesDir());
        assertArrayEquals(new String[]{internal}, MainActivity.qtGetFilesDirs());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screenSizeIsTheDiagonalInInches()
    {
        // 360×640 dp at xhdpi (2×) gives 720×1280 px; at 320 dpi that is 2.25×4.0 inches, and the
        // diagonal is √(5.0625+16) ≈ 4.589.
        Robolectric.buildActivity(MainActivity.class).setup();
        // 720 x 1280 pixels at 320 dpi
        assertEquals(Math.hypot(2.25, 4.0), MainActivity.qtGetScreenSize(), 0.001);
    }

    @Test
    public void installTimeIsThisAppsFirstInstall()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Writes the shadow package info after setup, so qtGetInstallTime must read the package
        // manager on each call and return the milliseconds unchanged.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .firstInstallTime = 1480000000000L;
        assertEquals(1480000000000L, MainActivity.qtGetInstallTime());
    }

    @Test
    public void md5IsTheLowercaseHexDigest()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A 16-byte digest comes out as 32 lowercase hex characters, with leading zeros kept.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", activity.MD5(""));
    }
}
