/*
 * Runs the download queue on IntentService's worker thread, taking the task list from the intent
 * extras. Each task streams its URL into the task's file. Its outcome is posted to the main thread
 * through a Handler and then published as a SaveResult on the event bus for SaveManager. A failure
 * in one task does not stop the rest of the list.
 */
package bml.prods.instasave.save;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class SaveService extends IntentService {
    /**
     * One buffer is reused by every download, which works because IntentService handles intents
     * one at a time on its single worker thread.
     */
    private byte[] buffer;
    private Handler handler;

    public SaveService() {
        super(SaveService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SaveService", "onCreate");
        buffer = new byte[2048];
        // onCreate runs on the main thread, so this Handler posts results there rather than on the
        // worker thread.
        handler = new Handler();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Log.d("SaveService", "onHandleIntent");
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // An unchecked cast; the extra must be the list SaveManager put under this key.
            List<SaveTask> tasks = (List<SaveTask>) extras.getSerializable("ARG_SAVE_TASKS");
            if (tasks != null) {
                for (final SaveTask task : tasks) {
                    try {
                        downloadFile(task.getUrl(), task.getFile());
                        // Results are delivered on the main thread, so SaveManager's counters are
                        // only changed there.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                postResult(task, null);
                            }
                        });
                    } catch (final Exception e) {
                        // A partly written file would count as saved, so it is removed.
                        task.getFile().delete();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                postResult(task, new ErrorInfo(e));
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Opens the connection with a 5-second connect timeout and copies the response body into the
     * file in 2048-byte chunks until end of stream.
     */
    private void downloadFile(String fileUrl, File file) throws IOException {
        URL url = new URL(fileUrl);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(5000);
        connection.connect();
        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
        OutputStream out = new FileOutputStream(file);

        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            out.flush();
        } finally {
            try {
                out.close();
                in.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SaveService", "onDestroy");
    }

    private void postResult(SaveTask task, ErrorInfo error) {
        SaveResult result = new SaveResult(task, error);
        // publish the result on the event bus
        EventBus.getDefault().post(result);
    }
}
