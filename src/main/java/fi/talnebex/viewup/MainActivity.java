/*
 * Bridges a Qt application and Android. The activity passes lifecycle changes, incoming view
 * intents and the results of picker, camera and document activities to Qt through the native
 * methods of NativeInterface. Qt in turn calls the static qt-prefixed methods to get storage paths
 * and screen data, to reach the documents and attachments of CouchBaseController, and to launch
 * system intents. All static methods go through m_instance, so they depend on the activity having
 * been created. Until Qt calls qtReady, lifecycle events are not forwarded and new intents are
 * retried on a timer.
 */
package fi.talnebex.viewup;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    /**
     * Set by the constructor, so the most recently constructed activity wins; every static qt
     * method reaches the activity and its controller through this field.
     */
    private static MainActivity m_instance;
    /**
     * Null until onCreate creates it and killed in onDestroy, so controller calls from Qt only
     * work between the two.
     */
    private CouchBaseController m_couchBaseController;
    private static String TAG = MainActivity.class.getSimpleName();

    /**
     * Absolute path of the camera output file, set by createImageFile and read when the
     * REQUEST_IMAGE_CAPTURE result arrives; it is static so the value survives between request and
     * result.
     */
    private static String m_imageFilePath = "";
    /**
     * False until Qt calls qtReady and never reset afterwards; it gates the forwarding of resume
     * and pause, and decides whether a new intent goes straight to Qt or through the retry timer.
     */
    private static boolean m_qtReady = false;
    /**
     * Set by qtAddDocument and read when the ADD_DOCUMENT_RESULT_CODE result arrives, to choose
     * the note that receives the attachment.
     */
    private static String m_tempNoteId = ""; // needed sometimes to pass data between methods
    /**
     * Appended directly to qtGetFilesDir(), so it needs both its leading and trailing slash to
     * form a directory path that file names can follow.
     */
    private static String m_tempDirName = "/temp/"; // needed at least when opening content uri with intent

    /**
     * Request codes that onActivityResult matches on; they must stay distinct so each result
     * reaches its own branch.
     */
    private static int RESULT_LOAD_IMAGE = 10;
    private static int REQUEST_IMAGE_CAPTURE = 20;
    private static int PICKFILE_RESULT_CODE = 30;
    private static int ADD_DOCUMENT_RESULT_CODE = 50;

    /**
     * Data string of the intent that launched the activity, held until qtLoginSuccessful passes it
     * to Qt once, as flagged by m_newIntentData.
     */
    private static String m_intentData = null;
    private static boolean m_newIntentData = false;

    public MainActivity()
    {
        // static instance used by the static methods called from Qt
        m_instance = this;
    }

    /**
     * clearTempFiles and the controller both need a context and, through qtGetFilesDir,
     * m_instance, so they run here rather than in the constructor. The launch intent is only
     * stored, because Qt cannot receive it yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The request is asynchronous and its answer is not awaited, so the steps below run
        // whether or not access is granted.
        askForPermissions();

        // Removes copies left in the temp directory by an earlier run before any new ones are
        // made.
        clearTempFiles();

        // Initialize variables that need context etc here.
        m_couchBaseController = new CouchBaseController(this);

        Intent intent = getIntent();
        if(intent != null && intent.getDataString() != null)
        {
            // Only the data string is kept; content URIs from the launch intent are not copied the
            // way onNewIntent copies them.
            m_intentData = intent.getDataString();
            m_newIntentData = true;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPostResume()
    {
        // Resume is reported after the activity has fully resumed. Before qtReady nothing is sent,
        // so Qt only hears about changes that happen after it is ready.
        super.onPostResume();
        Log.d(TAG,"Resumed");
        if(m_qtReady) {
            NativeInterface.activityStateChanged(true);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG,"Paused");
        // Mirrors onPostResume: Qt gets false here only once it has reported ready.
        if(m_qtReady) {
            NativeInterface.activityStateChanged(false);
        }
    }

    @Override
    public void onStart()
    {
        Log.i(TAG, "Start");
        super.onStart();

        // The analytics session spans the period between onStart and onStop, when the activity is
        // visible.
        FlurryAgent.onStartSession(this.getApplicationContext(), "YOUR_FLURRY_API_KEY");

    }

    @Override
    public void onStop()
    {
        Log.i(TAG, "Stop");

        // Ends the session before super.onStop, in the reverse order of onStart.
        FlurryAgent.onEndSession(this.getApplicationContext());

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Temp copies are deleted and the controller is killed before the superclass tears the
        // activity down.
        clearTempFiles();
        m_instance.m_couchBaseController.kill();
        super.onDestroy();
    }



    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        super.onNewIntent(intent);
        if(intent != null) {
            setIntent(intent);
            if (intent.getDataString() != null) {
                InputStream is;
                String dataLocation;
                // check if data is with contentscheme.
                // Copy the inputstream and create file in temp directory.
                if(intent.getData().getScheme().contains("content")) {
                    // get inputstream of the content and copy it to temp location
                    try {
                        is = getContentResolver().openInputStream(intent.getData());
                    } catch (IOException e1) {
                        Log.e(TAG, "Error retrieving content stream", e1);
                        return;
                    }
                    if (is == null) {
                        Log.e(TAG, "Error retrieving content stream");
                        return;
                    }
                    // The result of mkdirs is ignored: an existing directory is fine, and a
                    // directory that cannot be created makes the copy below report failure.
                    File file = new File(qtGetFilesDir() + m_tempDirName);
                    file.mkdirs();

                    // getContentFileName reduces the display name to its last path segment, so the
                    // copy stays directly inside the temp directory.
                    dataLocation = qtGetFilesDir() + m_tempDirName + Utils.getContentFileName(getContentResolver(),
                            intent.getData());

                    Log.d(TAG, "Saving file temporarily to " + dataLocation);
                    boolean success = Utils.copyInputStreamToFile(is, dataLocation);
                    if (!success) {
                        Log.e(TAG, "Error writing file");
                        return;
                    }
                    Log.d(TAG, "Success");
                    // copyInputStreamToFile has already closed is; an exception from closing it
                    // again is only printed.
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // add prefix before sending to qt
                    dataLocation = "file://" + dataLocation;
                } else {
                    dataLocation = intent.getDataString();
                }
                // When Qt is not ready, the path is retried by newIntentWaitForQt rather than
                // stored in m_intentData, so qtLoginSuccessful never sees it.
                if(m_qtReady) {
                    NativeInterface.newIntent(dataLocation);
                } else {
                    newIntentWaitForQt(dataLocation);
                }

            }
        }
    }

    /**
     * Each branch checks its request code and RESULT_OK, so a cancelled picker or camera does
     * nothing. Results go to Qt through NativeInterface, except documents, which are stored as
     * attachments of m_tempNoteId.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null)
        {
            Log.d(TAG, "processing image from gallery");
            Uri selectedImage = data.getData();
            // The gallery URI is turned into a filesystem path through the MediaStore DATA column,
            // and only the first row is read.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imagePath = cursor.getString(columnIndex);
            cursor.close();
            Log.d(TAG, "image path: " + imagePath);
            NativeInterface.imagePathFromPhotos(imagePath);
        }

        if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK)
        {
            // The camera writes into the file prepared by createImageFile, so the stored path is
            // sent and the result intent is not read.
            Log.d(TAG, "new photo captured, path:" + m_imageFilePath);
            NativeInterface.imagePathFromPhotos(m_imageFilePath);
        }

        // model or texture file picked
        if(requestCode == PICKFILE_RESULT_CODE && resultCode == RESULT_OK && data != null)
        {
            if(data.getData() != null) {
                String filePath = data.getData().getPath();
                InputStream is;

                Log.d(TAG, "Picked file:" + filePath);

                // check if data is with contentscheme.
                // Copy the inputstream and create file in temp directory.
                if(data.getScheme().contains("content")) {
                    // get inputstream of the content and copy it to temp location
                    try {
                        is = getContentResolver().openInputStream(data.getData());
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        return;
                    }
                    // For content URIs, filePath is replaced by the path of a copy in the temp
                    // directory before Qt is told; if the copy fails, Qt is not told at all.
                    File file = new File(qtGetFilesDir() + m_tempDirName);
                    file.mkdirs();

                    filePath = qtGetFilesDir() + m_tempDirName + Utils.getContentFileName(getContentResolver(),
                            data.getData());
                    Log.d(TAG, "Saving model temporarily to " + filePath);
                    boolean success = Utils.copyInputStreamToFile(is,filePath);
                    if(!success) {
                        Log.e(TAG,"Error writing file");
                        return;
                    }
                    Log.d(TAG,"Success");
                    try {
                        is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                NativeInterface.filePicked(filePath);
            } else {
                Log.w(TAG,"File uri is null");
            }

        }

        // document file to save to couchbase lite attachment
        // TODO unify with texture/model pick activities
        if(requestCode == ADD_DOCUMENT_RESULT_CODE && resultCode == RESULT_OK && data != null)
        {
            if(data.getData() != null) {
                Log.d(TAG, "Document file: " + data.getScheme() + "://" + data.getData().getPath());
                // For non-content schemes the attachment name is the text after the last slash,
                // e.g. /sdcard/x/report.pdf gives report.pdf; content URIs use their display name
                // instead.
                String documentPath = data.getData().getPath();

                // check if data is with contentscheme.
                if(data.getScheme().contains("content")) {
                    // get inputstream of the content and add it as attachment
                    InputStream is;
                    try {
                        is = getContentResolver().openInputStream(data.getData());
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        return;
                    }
                    // The attachment is read straight from the content stream with no temp copy,
                    // and the stream is closed here once the controller call returns.
                    m_instance.m_couchBaseController.AddAttachmentFromStream(m_tempNoteId,
                            Utils.getContentFileName(getContentResolver(), data.getData()),is);
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    URL url;
                    try {
                        // The path is rebuilt as a file URL, which the controller reads the
                        // attachment from.
                        url = new URL("file://" + documentPath);
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "Error reading file path", e);
                        e.printStackTrace();
                        return;
                    }
                    Log.d(TAG, "onActivityResult " + m_tempNoteId);
                    m_instance.m_couchBaseController.AddAttachmentFromFile(m_tempNoteId,
                            documentPath.substring(documentPath.lastIndexOf("/") + 1), url);
                }

            } else {
                Log.w(TAG,"File uri is null");
            }

        }

    }


    /**
     * Asks only when the permission is missing and the system reports that no rationale should be
     * shown; the request uses code 0.
     */
    private void askForPermissions()
    {
        // if don't have write permissions
        // and user hasn't previously refused
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // ask for access
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }

    // retries every 200 ms until Qt is ready
    // TODO: what if intent comes when user not logged in, causing this to loop?
    public void newIntentWaitForQt(final String intentData)
    {
        // Each wait creates a fresh one-shot Timer. Its task cancels that timer and calls this
        // method again, so each chain of calls has at most one retry pending. The retries run on
        // the timer thread, so a late intent reaches Qt from that thread rather than from the UI
        // thread.
        if(!m_qtReady) {
            Log.d(TAG, "Qt not ready, waiting...");
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel(); // ends this timer's thread; the next try takes a new one
                    newIntentWaitForQt(intentData);
                }
            };
            timer.schedule(task, 200);
        } else {
            NativeInterface.newIntent(intentData);
        }
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of text, or null if UTF-8 or MD5 is
     * unavailable.
     */
    public String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = new byte[0];
            try {
                array = md.digest(text.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // The OR with 0x100 forces three hex digits, so substring(1,3) keeps a zero-padded
                // pair. Byte 0x0A becomes 0x10A, "10a", then "0a"; byte -1 is masked to 0xFF and
                // becomes "1ff", then "ff".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes only the direct children of the temp directory and ignores the result of each
     * delete; the directory itself is kept.
     */
    private void clearTempFiles() {
        Log.d(TAG,"Removing temporary files..");
        File tempDir = new File(qtGetFilesDir() + m_tempDirName);
        if(tempDir.isDirectory())
        {
            String[] children = tempDir.list();
            for (String child : children) {
                File tempFile = new File(tempDir, child);
                tempFile.delete();
            }
        }
    }

    private static void viewFileViaIntent(String filePath) {

        File file = new File(filePath);

        Uri fileUri = Uri.fromFile(file);
        Log.d(TAG, fileUri.toString());

        Intent fileIntent = new Intent(Intent.ACTION_VIEW);

        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        if(mimeType == null)
            mimeType = "*/*";

        Log.d(TAG, "Viewing file with mimetype " + mimeType);

        fileIntent.setDataAndType(fileUri, mimeType);

        m_instance.startActivity(Intent.createChooser(fileIntent, "Choose app"));
    }


    // create a file for the photo, after this activity will wait for a result in which we process the result
    private static File createImageFile() throws IOException
    {
        // The fixed name makes every capture reuse one file in the public Pictures directory.
        // Deleting and recreating it leaves an empty file for the camera to fill, and its path is
        // stored for onActivityResult.
        String imageFileName = "note_temp_image.jpg";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File image = new File(storageDir, imageFileName);
        image.delete();
        image.createNewFile();

        m_imageFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Called from Qt; after this, lifecycle changes and new intents go straight to
     * NativeInterface.
     */
    public static void qtReady()
    {
        Log.d(TAG,"Qt Ready");
        m_qtReady = true;
    }

    public static String qtGetFilesDir() {
        // This is the base for the temp directory and for any path Qt builds from it.
        File external = m_instance.getApplicationContext().getExternalFilesDir(null);

        // fall back to internal storage when external is not available
        if (external == null) {
            return m_instance.getApplicationContext().getFilesDir().getAbsolutePath();
        } else {
            return external.getAbsolutePath();
        }
    }

    /**
     * Counts the non-null entries among the external files dirs, then copies their absolute paths
     * in order; a null entry is a volume that is not available right now. For example, [A, null,
     * B] gives arrSize 2 and paths [A, B]. If no entry is non-null, the internal files dir is
     * returned alone, so the array is never empty.
     */
    public static String[] qtGetFilesDirs() {
        File[] dirs;
        String[] paths;
        int arrSize;
        dirs = ContextCompat.getExternalFilesDirs(m_instance.getApplicationContext(), null);
        arrSize = dirs.length;
        for(int i = 0; i < dirs.length; i++)
        {
            if(dirs[i] == null)
                arrSize--;
        }

        if(arrSize < 1) {
            arrSize = 1;
            paths = new String[arrSize];
            paths[0] = m_instance.getApplicationContext().getFilesDir().getAbsolutePath();
        } else {
            paths = new String[arrSize];

            Log.d(TAG, "Found " + arrSize + " external storage paths");
            // i walks dirs and j walks paths; the loop ends when j has filled all arrSize slots,
            // which the count above ensures happens before i runs past the end.
            for (int i = 0, j = 0; j < arrSize; i++) {
                if(dirs[i] == null)
                    continue;
                try {
                    paths[j] = dirs[i].getAbsolutePath();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // j is advanced inside the log call, after its slot has been logged.
                Log.d(TAG,paths[j++]);
            }
        }

        return paths;
    }

    public static void qtLoginSuccessful()
    {
        // Delivers the launch data once and then clears the flag, so later logins do not send it
        // again.
        if(m_newIntentData) {
            NativeInterface.newIntent(m_intentData);
            m_newIntentData = false;
        }
    }

    /**
     *
     * @return screen size in inches
     */
    public static double qtGetScreenSize()
    {
        // getRealMetrics measures the whole display, including system bars. The diagonal is the
        // square root of (w/xdpi)² + (h/ydpi)². For example, 1080×1920 at 480 dpi in both
        // directions gives 2.25 and 4.0 inches, for a diagonal of about 4.59.
        DisplayMetrics dm = new DisplayMetrics();
        m_instance.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        double wi = (double)width/dm.xdpi;
        double hi = (double)height/dm.ydpi;
        double screenInches = Math.sqrt(Math.pow(wi,2) + Math.pow(hi,2));
        Log.d(TAG, "Resolution: " + width + " * " + height);
        Log.d(TAG, "DPI: H " + dm.xdpi + " / V " + dm.ydpi);
        Log.d(TAG, "Screen size: " + screenInches + " inches");

        return screenInches;
    }

    /**
     * Returns the date when this app was first installed
     */
    public static long qtGetInstallTime()
    {
        // firstInstallTime is in milliseconds since the epoch; any failure leaves 0, which callers
        // should read as unknown.
        long installed = 0;
        try{
            installed = m_instance.getApplicationContext().getPackageManager().
                    getPackageInfo(m_instance.getPackageName(), 0).firstInstallTime;
            Log.d(TAG, "App installed on " + installed);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot get installed time");
            e.printStackTrace();
        }

        return installed;
    }

    public static void qtLogout()
    {
        // Only sync is stopped; m_intentData and m_qtReady keep their values.
        m_instance.m_couchBaseController.StopSync();

        // TODO cleanup here

        Log.d(TAG, "Logged out");
    }

    public static String qtUpdateDocument(String json)
    {
        Log.d(TAG, "qtUpdateDocument");
        // Parses the JSON text into a map and passes it to the controller, whose result string is
        // returned to Qt; if closing the reader fails, an empty string is returned instead.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Map<String, Object> newProperties = null;

        Type propertyType = new TypeToken<Map<String, Object>>(){}.getType();

        // getBytes and InputStreamReader both use the platform default charset, so the text
        // decodes back to the same characters.
        InputStream inJson = new ByteArrayInputStream(json.getBytes());
        InputStreamReader jsonReader = new InputStreamReader( inJson );

        newProperties = gson.fromJson(jsonReader, propertyType);

        try {
            jsonReader.close();
            inJson.close();
        } catch (IOException e) {
            Log.e(TAG, "Error closing input stream");
            return "";
        }

        return m_instance.m_couchBaseController.UpdateDocument(newProperties);
    }

    public static void qtDeleteDocument(String id) {
        m_instance.m_couchBaseController.DeleteDocument(id);
        // Qt is told of the deletion right after the controller call, on the calling thread.
        NativeInterface.noteDeleted(id);
    }



    public static String qtCreatePrivateIndicator(String project, String email, String noteId) {
        Log.d(TAG,"qtCreatePrivateIndicator");
        // The controller's result string goes back to Qt unchanged.
        return m_instance.m_couchBaseController.CreatePrivateIndicatorNote(project, email, noteId);
    }

    public static void qtStartSync(String project, String email, String user, String password, String url) {
        Log.d(TAG,"qtStartSync");
        m_instance.m_couchBaseController.StartSync(project, email, user, password, url);
    }

    /**
     * Takes its arguments in a different order from qtStartSync but maps them onto the same
     * StartSync parameters, so both start the same sync.
     */
    public static void qtTest(String email, String project, String url, String password, String user) {
        Log.d(TAG,"Test function called " + email + " " + project + " " + url + " " + password + " " + user);
        m_instance.m_couchBaseController.StartSync(project, email, user, password, url);

    }

    public static void qtStopSync() {
        m_instance.m_couchBaseController.StopSync();
    }

    public static byte[] qtGetAttachment(String id, String name){
        // The whole attachment is read into memory. A missing note or attachment and a read error
        // both return an empty array, which Qt cannot tell apart from an empty attachment.
        InputStream in = m_instance.m_couchBaseController.GetAttachmentStream(id, name);
        if(in == null) // no such note or attachment
            return new byte[0];
        byte[] bs;
        try {
            bs = IOUtils.toByteArray(in);
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot convert inputStream to ByteArray", e);
            e.printStackTrace();
            bs = new byte[0];
        }
        return bs;
    }

    public static void qtSetAttachment(String id, String name, byte[] attachmentData){
        // The bytes are wrapped in an in-memory stream that nothing else holds, so it needs no
        // closing.
        InputStream in = new ByteArrayInputStream(attachmentData);
        m_instance.m_couchBaseController.AddAttachmentFromStream(id, name, in);
    }

    public static void qtRemoveAttachment(String id, String name){
        m_instance.m_couchBaseController.RemoveAttachment(id, name);
    }

    public static void qtFromPhotos() {
        Log.d(TAG, "Getting image from photos.");
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chosen image reaches Qt through the RESULT_LOAD_IMAGE branch of onActivityResult.
        m_instance.startActivityForResult(intent, RESULT_LOAD_IMAGE);
    }

    public static void qtNewPhoto() {
        Log.d(TAG, "Taking new photo with camera.");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // asynchronously listens for activity result, no need to wait
        File image = null;

        try {
            image = createImageFile();
        } catch (IOException e) {
            Log.e(TAG, "Error when creating temp photo file", e);
        }

        // The camera is pointed at the prepared file through EXTRA_OUTPUT; if the file could not
        // be created, no camera starts and Qt gets no callback.
        if(image != null) {
            Log.d(TAG, "m_imageFilePath: " + m_imageFilePath);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));

            m_instance.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }
    }

    public static void qtPickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*"); // any file type
        // The result reaches Qt through filePicked, as a copy in the temp directory when the URI
        // is content.
        m_instance.startActivityForResult(intent, PICKFILE_RESULT_CODE);
    }


    public static void qtAddDocument(String noteId) {
        Log.d(TAG, "qtAddDocument " + noteId);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*"); // any file type
        // TODO: How about sharing intent? can't really startActivityForResult(), but sending Uri is ok
        m_tempNoteId = noteId;
        m_instance.startActivityForResult(intent, ADD_DOCUMENT_RESULT_CODE);
    }

    /**
     * Like viewFileViaIntent, but it sends the file URI as the EXTRA_STREAM of an ACTION_SEND with
     * the type guessed from the extension.
     */
    public static void qtShareFileViaIntent(String filePath) {
        File file = new File(filePath);

        Uri fileUri = Uri.fromFile(file);
        Log.d(TAG, fileUri.toString());

        Intent fileIntent = new Intent(Intent.ACTION_SEND);

        String mimeType = URLConnection.guessContentTypeFromName(filePath);
        if(mimeType == null)
            mimeType = "*/*";

        Log.d(TAG, "Sharing file with mimetype " + mimeType);

        fileIntent.setType(mimeType);
        fileIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        m_instance.startActivity(Intent.createChooser(fileIntent, "Choose app"));
    }



    /**
     * Copies an attachment into the public Documents directory under its attachment name,
     * replacing any file of the same name, then opens it through viewFileViaIntent. If the
     * attachment is missing or any read, create or write fails, the method logs and returns
     * without opening anything.
     */
    public static void qtOpenAttachment(String noteId, String attachmentName)
    {
        InputStream in = m_instance.m_couchBaseController.GetAttachmentStream(noteId, attachmentName);
        if(in == null) // no such note or attachment
            return;
        byte[] bytes;
        try {
            bytes = IOUtils.toByteArray(in);
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot convert inputStream to ByteArray", e);
            e.printStackTrace();
            return;
        }
        File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        documentsDir.mkdirs();
        File file = new File(documentsDir.getAbsolutePath() + "/" + attachmentName);
        if(file.exists())
            file.delete();

        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Exception while creating file", e);
            return;
        }

        // todo make this more correct? currently overwrite
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // try-with-resources closes the output stream even when the write fails.
            fos.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "Exception while writing file", e);
            return;
        }

        // if OK:
        viewFileViaIntent(file.getAbsolutePath());

    }

}
