/*
 * Tracks whether the bundled database has been copied to the app's database path and starts the
 * copy on demand. getState is the trigger: on the first call, or after a failure reset, a present
 * file means READY, while a missing one starts an AppFlags copy and reports IN_PROGRESS.
 */
package com.dalvevio.LovePics.database2;

import android.content.Context;

import java.io.File;

public class DatabaseSetupTask {

    private final String databaseName;
    private final Context context;
    private CompletionListener listener;
    private SetupState state;

    public DatabaseSetupTask(Context context) {
        this.context = context;
        databaseName = "Messag.db";
        state = SetupState.UNKNOWN;
    }


    public synchronized SetupState getState() {
        File dbFile = getDatabaseFile();
        // While IN_PROGRESS or READY, the stored state is returned as is, so repeated polling
        // starts only one copy.
        if (state == SetupState.UNKNOWN) {
            if (dbFile.exists()) {
                state = SetupState.READY;
            } else {
                state = SetupState.IN_PROGRESS;
                AppFlags task = new AppFlags(context, dbFile, databaseName, this);
                task.execute((Void[]) null);
            }
        }
        return state;
    }

    private synchronized File getDatabaseFile() {
        return context.getDatabasePath(databaseName);
    }

    /**
     * The listener is only called from onSetupComplete, so one set after the copy finishes hears
     * nothing; check getState instead.
     */
    public synchronized  void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    /**
     * Runs from AppFlags.onPostExecute, and tells the listener when there is one. On failure the
     * file is deleted and the state reset to UNKNOWN, so the next getState() retries.
     */
    void onSetupComplete(Exception exception) {
        if (exception != null) {
            getDatabaseFile().delete();
            state = SetupState.UNKNOWN;
            if (listener != null) listener.complete(false, exception);
        } else {
            state = SetupState.READY;
            if (listener != null) listener.complete(true, null);
        }
    }

    public enum SetupState {
        UNKNOWN,
        IN_PROGRESS,
        READY
    }

    public interface CompletionListener {
        void complete(boolean wasSuccessful, Exception exception);
    }
}
