/*
 * Copies a bundled asset into the database path on an AsyncTask background thread, then hands the
 * outcome to DatabaseSetupTask on the main thread. doInBackground first empties the target's
 * directory, writes the asset to a .tmp file beside the target and then renames it into place. Any
 * exception is returned rather than thrown and is passed to onSetupComplete, where null means
 * success. The static running flag is true only while the background copy runs.
 */
package com.dalvevio.LovePics.database2;

import android.content.Context;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppFlags extends AsyncTask<Void, Integer, Exception> {

    public static boolean running = false;
    /** True while HomeActivity is paused; MyReceiver syncs nothing then. */
    public static boolean paused = false;
    private final DatabaseSetupTask setup;
    private final String assetName;
    private final File destFile;
    private final Context context;

    public AppFlags(Context context, File destFile, String assetName, DatabaseSetupTask setup) {
        this.assetName = assetName;
        this.context = context;
        this.destFile = destFile;
        this.setup = setup;
    }


    @Override
    protected  synchronized Exception doInBackground(Void... params) {
        running = true;
        try {
            clearDirectory();
            // copy into a temporary file first, then move it into place
            File file = new File(destFile.getAbsolutePath() + ".tmp");
            copyAsset(file);
            file.renameTo(destFile);

        } catch (Exception e) {
            running = false;

            return e;
        }
        running = false;
        return null;
    }

    /**
     * Deletes every file in the database directory, not just the target, and keeps the directory
     * itself.
     */
    private synchronized void clearDirectory() {
        File directory = destFile.getParentFile();
        if (directory.exists()) {
            for (File child : directory.listFiles()) {
                child.delete();
            }
        }
    }

    private synchronized void copyAsset(File destFile) throws IOException {
        int read;
        byte[] buffer = new byte[4096];
        File directory = this.destFile.getParentFile();
        if (!directory.exists()) {
            directory.mkdirs();
        }
        InputStream source = context.getAssets().open(assetName);
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(destFile);
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = source.read(buffer)) > 0) {
                dest.write(buffer, 0, read);
            }
            // Reports progress once, after the whole copy.
            publishProgress(5);
        } finally {
            closeQuietly(source);
            closeQuietly(dest);
        }
    }


    @Override
    protected  synchronized void onPostExecute(Exception e) {
        setup.onSetupComplete(e);
    }

    /**
     * Close errors are swallowed so they cannot replace an exception from the copy itself.
     */
    private synchronized void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {

            }
        }
    }
}
