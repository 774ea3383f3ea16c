/*
 * Robolectric tests of the album screen: its grid of photos and videos, selection mode with a
 * count tip, sharing, deleting, and the filter screen it opens. Before each test, rows are
 * inserted into the media store, one photo's file is deleted, and the video is given metadata and
 * a frame. openAlbum builds the activity and waits until the grid holds three items that have all
 * loaded. The helpers then press, tap and read views through the grid's children and the adapter's
 * MediaItem objects. Intents are handed between screens with shadowOf: the next started activity
 * is read from one screen, and receiveResult delivers a result to the other.
 */
package com.velvelix.shutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvelix.shutter.activity.AlbumActivity;
import com.velvelix.shutter.activity.CameraActivity;
import com.velvelix.shutter.activity.ImageFilterActivity;
import com.velvelix.shutter.activity.MediaRepository;
import com.velvelix.shutter.activity.SettingLabels;
import com.velvelix.shutter.custom.ConfirmDialog;
import com.velvelix.shutter.host.Host;
import com.velvelix.shutter.model.MediaItem;
import com.velvelix.shutter.util.FilterFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

public class AlbumActivityTest extends HostTestCase {

    /**
     * Set by openAlbum, together with its grid view.
     */
    private AlbumActivity album;
    private GridView grid;
    /**
     * Path of clip.mp4's file, kept to check the play intent and the delete.
     */
    private String videoPath;

    @Before
    public void addMediaStoreContent() throws Exception {
        // The album's order, newest.jpg, clip.mp4, older.jpg, follows the third argument: 3000,
        // 2000 and 1000.
        addMedia(SettingLabels.imageContentUri, "older.jpg", 1000, 5000);
        addMedia(SettingLabels.imageContentUri, "newest.jpg", 3000, 5000);
        addMedia(SettingLabels.imageContentUri, "tiny.jpg", 500, 2000);
        // Of the four photos, only newest.jpg and older.jpg are listed, since openAlbum expects
        // three items including the video.
        Uri gone = addMedia(SettingLabels.imageContentUri, "gone.jpg", 400, 5000);
        Uri video = addMedia(SettingLabels.videoContentUri, "clip.mp4", 2000, 5000);
        // Deleting the file leaves gone.jpg's row in the store with no file behind it.
        new java.io.File(path(gone)).delete();
        videoPath = path(video);
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame sits at 500000 microseconds, half of the 1000 ms duration, and matches the 64
        // by 48 size given above.
        ShadowMediaMetadataRetriever.addFrame(videoPath, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    private static String path(Uri uri) {
        // Reads the _data column, the file path stored in the row that the uri names.
        android.database.Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{"_data"}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    /** The one extra key of an intent that the app built. */
    private static String key(Intent intent) {
        java.util.Set<String> keys = intent.getExtras().keySet();
        // Asserting a single extra lets the tests read it without knowing its name.
        assertEquals(1, keys.size());
        return keys.iterator().next();
    }

    private MediaItem item(int position) {
        return (MediaItem) grid.getAdapter().getItem(position);
    }

    private void openAlbum(Intent intent) throws Exception {
        album = Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
        grid = album.findViewById(R.id.gridview);
        // The grid fills after setup returns, so the count is awaited before any item is read.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        Host.idle(100);
        // Each item's loaded flag must be set before its row views are checked.
        waitFor(() -> item(0).loaded && item(1).loaded && item(2).loaded);
    }

    @Test
    public void albumListsPhotosAndVideosNewestFirstAndOpensThem() throws Exception {
        CameraActivity camera = Host.launch();
        camera.findViewById(R.id.btn_gallery).performClick();
        // The gallery button starts the album for a result; its intent is reused so that the album
        // runs as the camera started it.
        Intent albumIntent = shadowOf(camera).getNextStartedActivityForResult().intent;
        openAlbum(albumIntent);
        assertTrue(item(0).path.endsWith("newest.jpg"));
        assertTrue(item(1).isLocal);
        assertTrue(item(2).path.endsWith("older.jpg"));
        // The video row shows the play icon, and the photo row above it does not.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.play_video).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.play_video).getVisibility());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent filter = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(ImageFilterActivity.class.getName(), filter.getComponent().getClassName());
        // The filter screen receives the tapped photo as its single extra, compared here by id.
        assertEquals(item(0).id, ((MediaItem) filter.getSerializableExtra(key(filter))).id);

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        // A video is not filtered: it is started with ACTION_VIEW on a file uri of its path.
        assertEquals(Uri.fromFile(new java.io.File(videoPath)), play.getData());

        // Action 0 is ACTION_DOWN.
        album.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(album.isFinishing());
        assertEquals(101, shadowOf(album).getResultCode());
        Intent back = shadowOf(album).getResultIntent();
        // Nothing was deleted, so the flag is false; after a delete the same extra is true, as the
        // delete test shows.
        assertFalse(back.getBooleanExtra(key(back), true));
    }

    private void longPress(int position) {
        // The listener is called directly, with the row's view, its position, and the position as
        // id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }

    private void tap(int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private int visibility(int id) {
        return album.findViewById(id).getVisibility();
    }

    private String tip() {
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The latest popup the application made: its text, or null once it is hidden.
        return tip.isShowing() ? ((TextView) tip.getContentView()).getText().toString() : null;
    }

    @Test
    public void reloadOnReturnChangesTheListOnTheUiThread() throws Exception {
        ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class).setup();
        grid = controller.get().findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 3);
        controller.pause().stop();
        // The row is added while the album is stopped, so only a reload on restart can bring the
        // count to four.
        addMedia(SettingLabels.imageContentUri, "later.jpg", 4000, 5000);
        controller.restart();
        // the reload runs while the main thread is busy: the grid's list is not touched
        Thread.sleep(500);
        assertEquals(3, grid.getAdapter().getCount());
        // The fourth item appears only once the test waits for it.
        waitFor(() -> grid.getAdapter().getCount() == 4);
    }

    @Test
    public void longPressStartsSelectionWithACountTip() throws Exception {
        openAlbum(null);
        longPress(0);
        // Selection mode swaps the back button in the header for cancel.
        assertEquals(View.VISIBLE, visibility(R.id.btn_cancel));
        assertEquals(View.GONE, visibility(R.id.btn_back));
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.checkbox).getVisibility());
        // The tip shows how many items are selected; tapping a selected item again takes it out.
        assertEquals("1", tip());
        tap(2);
        assertEquals("2", tip());
        tap(2);
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.checkbox).getVisibility());
        assertEquals("1", tip());

        // Select-all picks all three items and turns its icon to the unchecked box, so the next
        // press clears the selection and leaves selection mode.
        album.findViewById(R.id.btn_select).performClick();
        assertEquals("3", tip());
        ImageView select = album.findViewById(R.id.btn_select);
        assertEquals(R.drawable.ic_box_nocheck, shadowOf(select.getDrawable()).getCreatedFromResId());
        album.findViewById(R.id.btn_select).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.btn_back));
        assertEquals(null, tip());
        assertFalse(item(0).checked);

        longPress(1);
        // Cancel also leaves selection mode, hiding remove and clearing the mark on item 1.
        album.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, visibility(R.id.btn_remove));
        assertFalse(item(1).checked);
        // in normal mode a tap opens the item instead of selecting it
        tap(0);
        assertFalse(item(0).checked);
    }

    @Test
    public void shareSendsTheSelectionWithTheTypeOfItsKinds() throws Exception {
        openAlbum(null);
        // Each row pairs a selection with the type expected for it: photo only, video only, and
        // both together.
        int[][] selections = {{0}, {1}, {0, 1}};
        String[] types = {"image/*", "video/*", "*/*"};
        for (int i = 0; i < selections.length; i++) {
            longPress(selections[i][0]);
            for (int j = 1; j < selections[i].length; j++) {
                tap(selections[i][j]);
            }
            album.findViewById(R.id.btn_share).performClick();
            // The started activity carries the send intent in EXTRA_INTENT, the form a chooser
            // intent takes.
            Intent send = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(types[i], send.getType());
            if (selections[i].length == 1) {
                assertEquals(Intent.ACTION_SEND, send.getAction());
                assertEquals(item(selections[i][0]).getFileUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
                assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
            }
            // Each share ends selection mode, so the next round's long press starts afresh.
            assertEquals(View.VISIBLE, visibility(R.id.btn_back));
        }
    }

    @Test
    public void deleteRemovesFilesAndRowsAndTheCameraThumbnailFollows() throws Exception {
        CameraActivity camera = Host.launch();
        // The camera's repository holds the uri of its gallery thumbnail, read here by reflection.
        MediaRepository repository = ReflectionHelpers.getField(camera, "repository");
        Uri newest = repository.getViewUri();
        camera.findViewById(R.id.btn_gallery).performClick();
        Intent albumIntent = shadowOf(camera).getNextStartedActivityForResult().intent;
        openAlbum(albumIntent);
        // Before the delete, that uri is the album's first item, newest.jpg.
        assertEquals(item(0).getContentUri(), newest);
        String photo = item(0).path;
        longPress(0);
        tap(1);
        album.findViewById(R.id.btn_remove).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog);
        confirm.findViewById(R.id.dialog_confirm_btn).performClick();
        // Removing newest.jpg and clip.mp4 leaves older.jpg as the one listed item.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertFalse(new java.io.File(photo).exists());
        assertFalse(new java.io.File(videoPath).exists());
        assertEquals(0, count(SettingLabels.videoContentUri));
        // Four photo rows less newest.jpg leave three, because tiny.jpg and gone.jpg stay in the
        // store even though they are not listed.
        assertEquals(3, count(SettingLabels.imageContentUri));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        album.findViewById(R.id.btn_back).performClick();
        Intent back = shadowOf(album).getResultIntent();
        // The flag is true after a delete, and delivering it to the camera moves its thumbnail to
        // the album's new first item.
        assertTrue(back.getBooleanExtra(key(back), false));
        shadowOf(camera).receiveResult(albumIntent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        Host.idle(0);
        assertEquals(item(0).getContentUri(), repository.getViewUri());
    }

    @Test
    public void cancelledDeleteKeepsEverything() throws Exception {
        openAlbum(null);
        longPress(0);
        album.findViewById(R.id.btn_remove).performClick();
        // The confirm dialog's cancel button closes it without deleting anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel_btn).performClick();
        Host.idle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new java.io.File(item(0).path).exists());
        assertEquals(3, grid.getAdapter().getCount());
        // Selection mode stays on after a cancel, so remove is still shown.
        assertEquals(View.VISIBLE, visibility(R.id.btn_remove));
    }

    @Test
    public void filterScreenAdjustsAFilterAndHandsTheSavedCopyBackToTheAlbum() throws Exception {
        openAlbum(null);
        tap(0);
        Intent filterIntent = shadowOf(album).getNextStartedActivityForResult().intent;
        ImageFilterActivity filter = Robolectric.buildActivity(ImageFilterActivity.class, filterIntent).setup().get();
        Host.idle(250);
        LinearLayout gallery = filter.findViewById(R.id.gallery);
        // There is one gallery tile per FilterType, in enum order, so a tile is picked by its
        // ordinal.
        assertEquals(FilterFactory.FilterType.values().length, gallery.getChildCount());
        SeekBar seekBar = filter.findViewById(R.id.seekbar);
        View done = filter.findViewById(R.id.done);
        // Done stays hidden until a filter is chosen.
        assertEquals(View.GONE, done.getVisibility());

        gallery.getChildAt(FilterFactory.FilterType.BRIGHTNESS.ordinal()).performClick();
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());
        Object brightness = ReflectionHelpers.getField(filter, "currentFilter");
        // The values follow the brightness range of -1 to 1: 100 gives 1.0, and 25 gives -1 + 2 *
        // 25 / 100 = -0.5.
        seekBar.setProgress(100);
        assertEquals(1.0f, (float) ReflectionHelpers.getField(brightness, "mBrightness"), 0.001f);
        seekBar.setProgress(25);
        assertEquals(-0.5f, (float) ReflectionHelpers.getField(brightness, "mBrightness"), 0.001f);
        gallery.getChildAt(FilterFactory.FilterType.GRAYSCALE.ordinal()).performClick();
        // Grayscale has no value, so the seek bar is hidden.
        assertEquals(View.GONE, seekBar.getVisibility());

        done.performClick();
        Host.idle(0);
        assertTrue(filter.isFinishing());
        // Done saves a filtered copy and finishes with result code 100 and the saved item.
        assertEquals(100, shadowOf(filter).getResultCode());
        Intent result = shadowOf(filter).getResultIntent();
        MediaItem saved = (MediaItem) result.getSerializableExtra(key(result));
        assertEquals(saveDirectory(), new java.io.File(saved.path).getParent());
        assertNotNull(BitmapFactory.decodeFile(saved.path));
        // The saved file is in the save directory, decodes as a picture, and its media store row
        // points at it.
        assertEquals(saved.path, path(saved.getContentUri()));

        shadowOf(album).receiveResult(filterIntent, 100, result);
        assertEquals(4, grid.getAdapter().getCount());
        // The album adds the returned item at the top, making four.
        assertEquals(saved.id, item(0).id);
    }

    @Test
    public void filterScreenClosesWithoutItsPictureAndListsFiltersForAnUndecodableOne() throws Exception {
        Intent none = new Intent(RuntimeEnvironment.getApplication(), ImageFilterActivity.class);
        // With no item extra, the filter screen finishes during create.
        assertTrue(Robolectric.buildActivity(ImageFilterActivity.class, none).create().get().isFinishing());
        openAlbum(null);
        tap(0);
        Intent filterIntent = shadowOf(album).getNextStartedActivityForResult().intent;
        MediaItem deleted = new MediaItem(9, "/nowhere/photo.jpg");
        Intent missing = new Intent(filterIntent).putExtra(key(filterIntent), deleted);
        // It also finishes when the item's file does not exist.
        assertTrue(Robolectric.buildActivity(ImageFilterActivity.class, missing).create().get().isFinishing());
        Uri broken = addMedia(SettingLabels.imageContentUri, "broken.bin", 100, 5000);
        MediaItem undecodable = new MediaItem(android.content.ContentUris.parseId(broken), path(broken));
        ImageFilterActivity filter = Robolectric.buildActivity(ImageFilterActivity.class,
                new Intent(filterIntent).putExtra(key(filterIntent), undecodable)).setup().get();
        Host.idle(250);
        LinearLayout gallery = filter.findViewById(R.id.gallery);
        // A file that is in the store but will not decode still gets the full gallery of tiles.
        assertEquals(FilterFactory.FilterType.values().length, gallery.getChildCount());
    }
}
