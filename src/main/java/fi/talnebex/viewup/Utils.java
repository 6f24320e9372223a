/*
 * Two static helpers that bring content-scheme data into files: one copies a stream to a file
 * path, and the other derives a bare file name from a content URI's display name.
 */
package fi.talnebex.viewup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static utility functions
 */
public class Utils {

    /**
     * Copies in to filePath in 4 KB chunks, overwriting any existing file, and always tries to
     * close in, so callers need not close it. It returns false if the file cannot be opened, a
     * read or write fails, or either close fails.
     */
    public static boolean copyInputStreamToFile( InputStream in, String filePath ) {

        OutputStream out;
        try {
            File file = new File(filePath);
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // close input stream early.
            try {
                Log.d("", "Closing input stream");
                in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
                return false;
            }
            return false;
        }

        boolean success = true;
        // Copy the bits from input stream to output stream
        try {
            byte[] buf = new byte[4096];
            int len;
            // read returns -1 only at end of stream; a zero-length read simply writes nothing and
            // the loop continues.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            try {
                Log.d("", "Closing output stream");
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }
        // The input is closed after the output, outside the finally block, so a failure here turns
        // an otherwise successful copy into false.
        try {
            Log.d("", "Closing input stream");
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return success;

    }

    // Returns the file name part of the display name of the content behind the uri,
    // or null if it can't be queried.
    public static String getContentFileName(ContentResolver cr, Uri uri) {
        String fileName = null;
        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
        // Only the DISPLAY_NAME column is queried and only the first row is used; a null cursor or
        // an empty result gives null.
        Cursor metaCursor = cr.query(uri, projection, null, null, null);
        if (metaCursor != null) {
            try {
                if (metaCursor.moveToFirst()) {
                    fileName = metaCursor.getString(0);
                }
            } finally {
                metaCursor.close();
            }
        }
        if (fileName != null) {
            // getName strips any directory part, so a/b.txt becomes b.txt. Empty, "." and ".." are
            // rejected, so the result names an entry inside whatever directory it is appended to.
            fileName = new File(fileName).getName();
            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                fileName = null;
            }
        }
        return fileName;
    }

}
