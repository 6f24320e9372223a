/*
 * Robolectric tests of how MainActivity trades files and intents with other apps and with the Qt
 * side: the manifest's routing, attachments, the document, gallery, camera and file pickers,
 * incoming view intents and sharing. Each test first calls start(), which registers
 * DocumentsProvider under two authorities and builds the activity. The test then calls a static
 * qt* entry point, and answer() takes the activity that MainActivity started and feeds a result
 * back to it. Results are checked through the started intents, the files on disk and the calls
 * that ShadowNativeInterface recorded. That call list is static and shared by every test, so start
 * clears it before anything runs.
 */
package fi.talnebex.tests;

import static fi.talnebex.qtside.ShadowNativeInterface.callsOf;
import static fi.talnebex.tests.Support.json;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fi.talnebex.qtside.ShadowNativeInterface;
import fi.talnebex.viewup.MainActivity;
import fi.talnebex.viewup.R;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest
{
    /**
     * Another app's content: each uri names a file, shown under the file's name. Under "media" it
     * also stands for the media scanner, which turns the file uri that MainActivity hands the
     * camera into a content uri.
     */
    public static class DocumentsProvider extends ContentProvider
    {
        /**
         * Authority that start registers the provider under, next to MediaStore.AUTHORITY; uriOf
         * builds uris on it and the other methods turn them back into files with uri.getPath().
         */
        static final String AUTHORITY = "fi.talnebex.tests.documents";

        static Uri uriOf(File file)
        {
            return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Selection, args and order are ignored: every query answers one row about the file
            // the path names.
            File file = new File(uri.getPath());
            // A null projection fails at projection.length, so callers must name their columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // DISPLAY_NAME gets the bare name, and the picked-document test expects the
                // attachment stored under it, e.g. report.txt. Every other requested column gets
                // the full path, and the gallery test expects that path to reach Qt.
                row[i] = projection[i].equals(MediaStore.MediaColumns.DISPLAY_NAME) ? file.getName() : file.getPath();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
        {
            // The caller's mode is ignored and the file always opens read-only; a missing file
            // throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Bundle call(String method, String path, Bundle extras)
        {
            // The method name and extras are ignored and the argument is taken as a file path. The
            // content uri for it comes back under EXTRA_STREAM, and the camera test expects that
            // uri in EXTRA_OUTPUT.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, uriOf(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Set by start and read by answer, so answer before start throws a NullPointerException.
     */
    private ActivityController<MainActivity> controller;

    /**
     * The database assumption comes first, so machines without its native library skip before
     * onCreate tries to open it. The providers are registered before the activity is built.
     */
    private MainActivity start()
    {
        Support.assumeDatabase();
        ShadowNativeInterface.calls.clear();
        Robolectric.setupContentProvider(DocumentsProvider.class, DocumentsProvider.AUTHORITY);
        // Sends the activity's media-store requests to the same provider, so both authorities
        // share one file-path mapping.
        Robolectric.setupContentProvider(DocumentsProvider.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static File file(String name, String content) throws Exception
    {
        // Overwrites any file of that name left in the app's cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Feeds the result back for the activity that MainActivity started last, and returns that start. */
    private Intent answer(int resultCode, Uri data)
    {
        // getNextStartedActivity consumes the started intents one by one, so two picks in a row
        // need two answer calls in the same order. With a null uri the result has no Intent at
        // all.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        shadowOf(controller.get()).receiveResult(started, resultCode, data == null ? null : new Intent().setData(data));
        return started;
    }

    @Test
    public void manifestNamesTheAppAndRoutesFilesAndLauncherToMainActivity()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The package name, the label and the launcher entry all come from the manifest the test
        // runs with.
        assertEquals("fi.talnebex.viewup", app.getPackageName());
        assertEquals("ViewUp", app.getString(R.string.app_name));
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        // A PDF must resolve to MainActivity under both the file and the content scheme, so the
        // view filter must cover both.
        for (String uri : new String[]{"file:///sdcard/plan.pdf", "content://documents/plan.pdf"}) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "application/pdf");
            assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        }
    }

    @Test
    public void openAttachmentSavesToDocumentsAndOffersViewers()
    {
        MainActivity activity = start();
        // A new document is saved only if it carries "shared" (see NotesTest), and
        // qtUpdateDocument returns its generated id.
        String note = MainActivity.qtUpdateDocument(json("class", "note", "shared", false));
        MainActivity.qtSetAttachment(note, "plan.pdf", "plan".getBytes(StandardCharsets.UTF_8));

        // The attachment's bytes must land in the public Documents folder under the attachment
        // name, and a chooser must wrap ACTION_VIEW of that file's uri with a type taken from
        // ".pdf".
        MainActivity.qtOpenAttachment(note, "plan.pdf");

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "plan.pdf");
        assertTrue(saved.exists());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved), view.getData());
        assertEquals("application/pdf", view.getType());

        // The note has no attachment of this name, so no file may be written for it.
        MainActivity.qtOpenAttachment(note, "missing.pdf");
        assertFalse(new File(saved.getParentFile(), "missing.pdf").exists());
    }

    @Test
    public void pickedDocumentIsAttachedToTheNote() throws Exception
    {
        start();
        String note = MainActivity.qtUpdateDocument(json("class", "note", "shared", false));

        MainActivity.qtAddDocument(note);
        // A content uri is read through openFile, and the attachment takes its name from the
        // DISPLAY_NAME column.
        Intent started = answer(Activity.RESULT_OK, DocumentsProvider.uriOf(file("report.txt", "from content")));
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertArrayEquals("from content".getBytes(StandardCharsets.UTF_8), MainActivity.qtGetAttachment(note, "report.txt"));

        MainActivity.qtAddDocument(note);
        // A plain file uri works too, and the name then comes from the file itself.
        answer(Activity.RESULT_OK, Uri.fromFile(file("sketch.txt", "from file")));
        assertArrayEquals("from file".getBytes(StandardCharsets.UTF_8), MainActivity.qtGetAttachment(note, "sketch.txt"));
    }

    @Test
    public void galleryImageReachesQtAsItsPath() throws Exception
    {
        start();
        File image = file("photo.jpg", "jpeg");

        MainActivity.qtFromPhotos();
        // The provider answers the path column with image.getPath(), so Qt gets exactly one
        // imagePathFromPhotos call with that one argument.
        Intent started = answer(Activity.RESULT_OK, DocumentsProvider.uriOf(image));

        assertEquals(Intent.ACTION_PICK, started.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.getData());
        assertEquals(singletonList(asList(image.getPath())), callsOf("imagePathFromPhotos"));
    }

    @Test
    public void cameraPhotoReachesQtAsItsPath()
    {
        start();
        // The fixed path that qtNewPhoto must create before the camera starts.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "note_temp_image.jpg");

        MainActivity.qtNewPhoto();
        assertTrue(photo.exists());
        // The result carries no data, yet Qt must still get the photo's absolute path, so
        // MainActivity has to use the file it created itself.
        Intent started = answer(Activity.RESULT_OK, null);

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        // EXTRA_OUTPUT must be the content uri that the provider's call returned for that path,
        // not the file uri.
        assertEquals(DocumentsProvider.uriOf(photo), started.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(singletonList(asList(photo.getAbsolutePath())), callsOf("imagePathFromPhotos"));
    }

    @Test
    public void cancelledResultsReachNothing() throws Exception
    {
        start();
        MainActivity.qtNewPhoto();
        // A cancelled camera result must not reach Qt.
        answer(Activity.RESULT_CANCELED, null);
        MainActivity.qtPickFile();
        // Even with data attached, a cancelled pick must be dropped.
        answer(Activity.RESULT_CANCELED, Uri.fromFile(file("model.obj", "v")));
        assertEquals(0, callsOf("imagePathFromPhotos").size() + callsOf("filePicked").size());
    }

    @Test
    public void pickedFileReachesQtAsALocalPath() throws Exception
    {
        start();
        File model = file("model.obj", "v 0 0 0");

        MainActivity.qtPickFile();
        // A content uri is copied into qtGetFilesDir()/temp under its display name, and Qt gets
        // the copy's path.
        Intent started = answer(Activity.RESULT_OK, DocumentsProvider.uriOf(model));
        MainActivity.qtPickFile();
        // A file uri is passed through unchanged, with no copy made. The filePicked calls then
        // appear in pick order: the copy first, the original second.
        answer(Activity.RESULT_OK, Uri.fromFile(model));

        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        File copy = new File(MainActivity.qtGetFilesDir() + "/temp/model.obj");
        assertEquals("v 0 0 0", read(copy));
        assertEquals(asList(asList(copy.getPath()), asList(model.getPath())), callsOf("filePicked"));
    }

    @Test
    public void incomingIntentWaitsForQtAndCopiesContent() throws Exception
    {
        start();
        File drawing = file("drawing.dxf", "0 SECTION");

        // Arrives before qtReady, so it must be held: nothing may reach Qt within the half second
        // of sleep.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, DocumentsProvider.uriOf(drawing)));
        Thread.sleep(500);
        assertEquals(0, callsOf("newIntent").size());

        // Releases the held intent. The copy happens asynchronously, so the wait below runs the
        // main looper until the call appears.
        MainActivity.qtReady();
        File copy = new File(MainActivity.qtGetFilesDir() + "/temp/drawing.dxf");
        Support.await("newIntent", () -> callsOf("newIntent").size() == 1);
        assertEquals(asList("file://" + copy.getPath()), callsOf("newIntent").get(0));
        assertEquals("0 SECTION", read(copy));

        // Once Qt is ready, a file uri is delivered unchanged and is asserted without waiting.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/plan.pdf")));
        assertEquals(asList("file:///sdcard/plan.pdf"), callsOf("newIntent").get(1));
    }

    @Test
    public void shareOffersTheFileWithItsGuessedType()
    {
        MainActivity activity = start();
        for (String[] pathAndType : new String[][]{{"/sdcard/plan.pdf", "application/pdf"}, {"/sdcard/model.xyz9", "*/*"}}) {
            MainActivity.qtShareFileViaIntent(pathAndType[0]);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(pathAndType[1], send.getType());
            assertEquals(Uri.fromFile(new File(pathAndType[0])), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }
}
