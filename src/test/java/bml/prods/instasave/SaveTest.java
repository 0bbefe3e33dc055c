package bml.prods.instasave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.GridView;

import bml.prods.instasave.fragments.MediaViewFragment;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.save.SaveService;
import bml.prods.instasave.save.SaveTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Saving the selected media, or the one on the detail page, into the save path.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveTest extends AppTestBase {

    @Test
    public void savesTheSelectedMediaOnceIntoTheFeedFolder() throws Exception {
        ConcreteBaseActivity activity = launch("alice-token");
        GridView grid = loadedGrid(activity);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(app.getString(R.string.select_one_image), ShadowToast.getTextOfLatestToast());

        Media first = select(grid, 0);
        Media second = select(grid, 1);
        confirmSave(activity);
        assertEquals(String.format(app.getString(R.string.save_selected), 2, app.getSavePath()), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        until(() -> app.getString(R.string.save_complete).equals(notificationTitle()));
        // tapping the notification starts the launcher activity
        assertEquals(ConcreteBaseActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());

        File folder = new File(app.getSavePath(), "feed");
        File[] files = folder.listFiles();
        assertEquals(2, files.length);
        for (File file : files) {
            assertTrue(file.getName(), file.getName().matches("dave_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.jpg"));
        }
        assertArrayEquals(download(first), read(savedFile(folder, first)));
        assertArrayEquals(download(second), read(savedFile(folder, second)));
        // SaveManager reuses one scan intent; the system copies it on each broadcast
        List<Intent> scans = shadowOf(app).getBroadcastIntents();
        assertEquals(2, scans.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans.get(0).getAction());
        assertEquals(Uri.fromFile(savedFile(folder, second)), scans.get(1).getData());

        // saved once: the same selection starts no download
        confirmSave(activity);
        runStartedServices();
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(app.getString(R.string.save_complete), notificationTitle());
        assertEquals(2, folder.listFiles().length);
    }

    @Test
    public void detailPageSavesItsMediaIntoTheOwnersFolder() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_folder_style", "2").commit();
        ConcreteBaseActivity activity = launch("alice-token");
        GridView grid = loadedGrid(activity);
        Media media = (Media) grid.getItemAtPosition(8);
        assertEquals("bob", media.getUser().getUsername());
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(8), 8, 8);
        until(() -> page(activity) instanceof MediaViewFragment);

        confirmSave(activity);
        until(() -> app.getString(R.string.save_complete).equals(notificationTitle()));
        File folder = new File(app.getSavePath(), "bob");
        assertEquals(1, folder.listFiles().length);
        assertArrayEquals(download(media), read(savedFile(folder, media)));
    }

    @Test
    public void failedDownloadEndsWithTheErrorMessage() {
        ConcreteBaseActivity activity = launch("alice-token");
        select(loadedGrid(activity), 0);
        confirmSave(activity);
        server.stop();

        until(() -> ShadowToast.getLatestToast() != null);
        String message = ShadowToast.getTextOfLatestToast();
        assertTrue(message, message.startsWith("1 error(s): "));
        assertEquals(message, notificationTitle());
    }

    @Test
    public void downloadCutOffLeavesNoFileBehind() throws Exception {
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[5000]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cut.start();
        File file = new File(app.getSavePath(), "cut.jpg");
        file.getParentFile().mkdirs();
        SaveTask task = new SaveTask(file, "http://127.0.0.1:" + cut.getAddress().getPort() + "/cut.jpg");
        try {
            app.startService(new Intent(app, SaveService.class).putExtra("ARG_SAVE_TASKS", new ArrayList<>(List.of(task))));
            // until runs the service; SaveManager updates its notification once the result arrives
            until(() -> notification() != null);
        } finally {
            cut.stop(0);
        }
        assertFalse(file.exists());
    }

    private static Media select(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        return (Media) grid.getItemAtPosition(position);
    }

    /** The Save menu item, then Yes in the confirmation. */
    private static void confirmSave(ConcreteBaseActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    private String notificationTitle() {
        Notification notification = notification();
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The file in folder with this media's time in its name. */
    private static File savedFile(File folder, Media media) {
        String date = FileUtils.formatTimestamp(media.getCreatedTime());
        for (File file : folder.listFiles()) {
            if (file.getName().contains(date)) {
                return file;
            }
        }
        throw new AssertionError("no file saved for " + media.getMediaId());
    }

    private static byte[] download(Media media) throws Exception {
        try (InputStream in = new URL(media.getImages().getStandardResolution().getUrl()).openStream()) {
            return in.readAllBytes();
        }
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
