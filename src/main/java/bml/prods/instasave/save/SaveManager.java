/*
 * Turns media the user asks to save into download tasks, hands them to SaveService, and shows
 * progress and failures in one notification. enqueue builds the tasks and counts media that need
 * no download as done at once. SaveService posts one SaveResult per task on the event bus. onEvent
 * removes the task from pendingTasks, then either records the error or asks the media scanner to
 * index the file, and advances the count. When completedCount reaches totalCount, both counters
 * reset and, if any save failed, a toast shows the first error.
 */
package bml.prods.instasave.save;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import bml.prods.instasave.ConcreteBaseActivity;
import bml.prods.instasave.FileUtils;
import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.R;
import bml.prods.instasave.fragments.PhotoListFragment;
import bml.prods.instasave.model.Media;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SaveManager {
    private InstaSaveApplication app;
    /**
     * totalCount and completedCount add up over every batch enqueued until they meet, so several
     * batches share one progress bar.
     */
    private int totalCount;
    private int completedCount;
    private List<ErrorInfo> errors;
    private Intent scanIntent;
    /**
     * Tasks handed to SaveService whose result has not arrived yet; createTasks uses this list to
     * avoid queuing the same download twice.
     */
    private List<SaveTask> pendingTasks;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public SaveManager(InstaSaveApplication context) {
        app = context;
        errors = new LinkedList<>();
        scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        pendingTasks = new LinkedList<>();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // subscribe to results posted by SaveService
        EventBus.getDefault().register(this);

        notificationBuilder = new NotificationCompat.Builder(app);
        notificationBuilder.setSmallIcon(R.drawable.icon_notification);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(app, 0, new Intent(app, ConcreteBaseActivity.class), 0));
    }

    public void enqueue(Media media, PhotoListFragment.RequestType type) {
        List<Media> mediaList = new ArrayList<>(1);
        mediaList.add(media);
        enqueue(mediaList, type);
    }

    public void enqueue(List<Media> media, PhotoListFragment.RequestType type) {
        totalCount += media.size();
        List<SaveTask> tasks = createTasks(media, type);
        // Media skipped as already saved or already queued count as completed right away. For
        // example, 5 media with 2 skipped give 3 tasks and updateProgress(2); if all 5 are
        // skipped, the batch completes and no service is started.
        int excess = media.size() - tasks.size();
        if (excess > 0)
            updateProgress(excess);
        else
            updateNotification();

        if (tasks.size() > 0)
            startSaveService(tasks);
    }

    private void startSaveService(List<SaveTask> tasks) {
        Intent serviceIntent = new Intent(app, SaveService.class);
        // The list travels in the intent as a Serializable, which is why SaveTask implements
        // Serializable.
        serviceIntent.putExtra("ARG_SAVE_TASKS", (Serializable) tasks);
        pendingTasks.addAll(tasks);
        app.startService(serviceIntent);
    }

    /**
     * Builds the destination path from the preferences for each media, and drops any item that
     * already has a file, is pending, or repeats within this batch.
     */
    private List<SaveTask> createTasks(List<Media> media, PhotoListFragment.RequestType type) {
        List<SaveTask> tasks = new ArrayList<>(media.size());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

        for(Media m : media) {
            String url = (m.isImage() ? m.getImages() : m.getVideos()).getStandardResolution().getUrl();
            // The extension is everything from the URL's last '.', dot included; for example
            // ".../abc.jpg" gives ".jpg".
            String ext = url.substring(url.lastIndexOf('.'));
            String dateTaken = FileUtils.formatTimestamp(m.getCreatedTime());
            String filename = FileUtils.sanitizeFileName(m.getUser().getUsername() + '_' + dateTaken) + ext;

            String folderName;
            // The preference is stored as a string; "1" (the default) groups files by feed type,
            // and any other value groups them by username.
            int prefFolderStyle = Integer.parseInt(sp.getString("pref_folder_style", "1"));
            if (prefFolderStyle == 1)
                folderName = InstaSaveApplication.feedTypeName(type);
            else
                folderName = FileUtils.sanitizeFileName(m.getUser().getUsername());

            File directory = new File(app.getSavePath() + "/" + folderName);
            File file = new File(directory, filename);
            // A file named by the media id in the same folder also counts as already saved.
            File imageIdFile = new File(directory, m.getMediaId());
            SaveTask task = new SaveTask(file, url);

            //make sure task is not already queued or exists
            if (file.exists() || imageIdFile.exists() || pendingTasks.contains(task) || tasks.contains(task))
                continue;

            //Create directory just prior to saving
            if (!directory.exists())
                directory.mkdirs();

            tasks.add(task);
        }

        return tasks;
    }

    // called by the event bus for every finished SaveService task
    public void onEvent(SaveResult result) {
        SaveTask task = result.getTask();
        // This must happen before the next enqueue, or a retry of the same file would be skipped
        // as still pending.
        pendingTasks.remove(task);
        if (result.hasError()) {
            recordFailure(result);
        } else {
            File file = task.getFile();
            Uri uri = Uri.fromFile(file);
            broadcastScan(uri);
        }

        // Each result counts as one completed item, whether it succeeded or failed.
        updateProgress(1);
    }

    private void updateProgress(int delta) {
        completedCount += delta;
        updateNotification();

        // The notification is updated before the reset, so it shows 100% and the final title
        // rather than an empty bar.
        if (completedCount == totalCount) {
            totalCount = 0;
            completedCount = 0;

            if (!errors.isEmpty()) {
                String message = buildErrorMessage(errors.get(0));
                // Only the first error's text is shown; buildErrorMessage adds the total number of
                // errors.
                Toast.makeText(app, message, Toast.LENGTH_LONG).show();
                errors.clear();
            }
        }
    }

    private void recordFailure(SaveResult result) {
        errors.add(result.getError());
        // Failures are reported to the app's tracker under the exception's class name.
        app.getTracker().trackEvent(result.getError().getErrorType(), "N/A", "SaveServiceHelper");
    }

    private String buildErrorMessage(ErrorInfo ex) {
        String exception = ex.getMessage();
        // Keeps at most the first 40 characters of the message; a 100-character message is cut to
        // 40, and a 12-character one is kept whole.
        int evaluatedLength = exception.length() > 40 ? 40 : exception.length();
        String truncatedError = exception.substring(0, evaluatedLength);
        return String.format(app.getString(R.string.save_error), errors.size(), truncatedError);
    }

    private void broadcastScan(Uri uri) {
        // The single scan intent is reused, so each call replaces its data before the broadcast.
        scanIntent.setData(uri);
        app.sendBroadcast(scanIntent);
    }

    /**
     * The title is "downloading" while work remains, and "complete" or the first error once counts
     * match.
     */
    private void updateNotification() {
        String title;
        if (completedCount == totalCount) {
            if (errors.isEmpty())
                title = app.getString(R.string.save_complete);
            else
                title = buildErrorMessage(errors.get(0));
        } else {
            title = app.getString(R.string.downloading);
        }

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setTicker(title);
        // For example, 3 of 8 gives 37.5, shown as 37%. With a total of 0 the division yields NaN,
        // and the int cast turns it into 0%.
        int percentage = (int) Math.floor(((float) completedCount / (float) totalCount) * 100);
        notificationBuilder.setContentText(percentage + "%");
        notificationBuilder.setProgress(totalCount, completedCount, false);
        // The fixed id 0 makes each call replace the same notification instead of adding new ones.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
