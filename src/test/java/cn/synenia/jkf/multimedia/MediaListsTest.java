/*
 * Checks the video, music and photo list screens over files written under external storage. Small
 * builders make an MP4 header and an MP3 body whose durations the app reads, and write gives each
 * file a chosen modified time so date ordering can be tested. row lays out a RecyclerView so that
 * a given adapter position has a bound view, and the tests click rows and read the started intent
 * for the player type and position. The remaining tests cover empty libraries and a photo path
 * that is a file instead of a folder.
 */
package cn.synenia.jkf.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.attrs.ViewIds;
import cn.synenia.jkf.multimedia.bean.AudioBean;
import cn.synenia.jkf.multimedia.play.AudioVideoPlayActivity;
import cn.synenia.jkf.multimedia.play.PhotoPlayActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import media.MediaRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The media list screens over the media-store stand-in, with files written under external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaListsTest {
    /**
     * One day in milliseconds, used to set files' modified times in the past.
     */
    static final long DAY = 86_400_000L;

    /** A file with the given bytes, modified at the given time (ms). */
    public static File write(String path, byte[] data, long modified) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates any missing parent folders so files can go in nested media folders.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // Set after the write, because writing would otherwise update the modified time.
        file.setLastModified(modified);
        return file;
    }

    /** An MP4 movie header box: timescale 1000, the given duration in ms. */
    static byte[] mp4(int ms) {
        // A 32-byte mvhd box with size 32, zero version, flags and times, a timescale of 1000 and
        // the duration. For example, mp4(90_000) lasts 90 seconds and shows as "00:01:30"; the
        // last four bytes stay zero.
        return ByteBuffer.allocate(32).putInt(32).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(ms).array();
    }

    /** An MP3 of 128 kbps frames lasting the given ms. */
    static byte[] mp3(int ms) {
        // At 128 kbps, 16 bytes last 1 ms, so mp3(1000) is 16,000 bytes and shows as "00:00:01";
        // only the first header is written and the rest is zeros.
        return ByteBuffer.allocate(ms * 16).putInt(0xFFFB9000).array();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs the main looper after each 20 ms sleep, for about 4 seconds at most, then asserts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static View row(Activity activity, int recycler, int position) {
        RecyclerView list = activity.findViewById(recycler);
        // Bound views exist only after a measure and layout, and 4000 pixels is tall enough to lay
        // out every row these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Throws if the position has no laid-out view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void videosByDateAndMusicByPinyinInitialOpenThePlayerWithTheirShareIds() throws Exception {
        long now = System.currentTimeMillis();
        write("Movies/old.mp4", mp4(90_000), now - 3 * DAY);
        write("Movies/new.mp4", mp4(5_000), now);
        write("Music/北京.mp3", mp3(1000), now);
        write("Music/apple.mp3", mp3(2000), now);
        write("Music/123.mp3", mp3(3000), now);
        VideoWithAudioActivity screen = Robolectric.buildActivity(VideoWithAudioActivity.class).setup().get();

        RecyclerView videos = screen.findViewById(ViewIds.videoRecycler);
        // Two videos give four rows; the 90-second older file sits at row 3 and plays as position
        // 1.
        assertEquals(4, videos.getAdapter().getItemCount());
        assertEquals("00:01:30", text(row(screen, ViewIds.videoRecycler, 3), ViewIds.duration));
        Thread.sleep(600); // the list drops taps within 500 ms of the last one or of resuming
        row(screen, ViewIds.videoRecycler, 3).findViewById(ViewIds.action).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(AudioVideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // 3000 marks a video play request here, and 3001 an audio one below.
        assertEquals(3000, play.getIntExtra("intent_type", 0));
        assertEquals(1, play.getIntExtra("intent_position", -1));

        screen.findViewById(ViewIds.audioTab).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.audioLayout).getVisibility());
        // Rows run apple (A), 北京 (B) and 123 (#), so Latin and Chinese names sort together by
        // initial and digits come last.
        String[] letters = {"A", "B", "#"};
        for (int i = 0; i < 3; i++) {
            assertEquals(letters[i], text(row(screen, ViewIds.audioRecycler, i), ViewIds.letterText));
        }
        assertEquals("00:00:01", text(row(screen, ViewIds.audioRecycler, 1), ViewIds.durationText));
        Thread.sleep(600);
        row(screen, ViewIds.audioRecycler, 1).findViewById(ViewIds.itemAction).performClick();
        play = shadowOf(screen).getNextStartedActivity();
        assertEquals(3001, play.getIntExtra("intent_type", 0));
        // Row 1 plays with position 3 and carries its AudioBean.
        assertEquals(3, play.getIntExtra("intent_position", -1));
        assertEquals("北京.mp3", play.<AudioBean>getParcelableExtra("intent_audios_videos").getName());

        VideoActivity videoOnly = Robolectric.buildActivity(VideoActivity.class).setup().get();
        Thread.sleep(600);
        row(videoOnly, ViewIds.recyclerView, 1).findViewById(ViewIds.action).performClick();
        // In the video-only list, row 1 is the first video and plays as position 0.
        assertEquals(0, shadowOf(videoOnly).getNextStartedActivity().getIntExtra("intent_position", -1));
    }

    @Test
    public void photosByFolderInGridAndListOpenTheShowAtTheirPosition() throws Exception {
        long now = System.currentTimeMillis();
        write("DCIM/Camera/a.png", new byte[10], now - DAY);
        write("DCIM/Camera/b.jpg", new byte[20], now);
        write("Pictures/Shots/c.png", new byte[30], now - 2 * DAY);
        PhotoActivity screen = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        TextView title = screen.findViewById(ViewIds.tv_photo_folder);
        // The photo title is filled in asynchronously, so the test waits for it before checking
        // the count.
        waitFor(() -> title.getText().length() > 0);
        assertEquals("所有照片（3）", title.getText().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(ViewIds.rv_photo)).getAdapter().getItemCount());

        screen.findViewById(ViewIds.folder_select).performClick();
        View folders = ShadowDialog.getLatestDialog().findViewById(ViewIds.folderList);
        RecyclerView folderList = (RecyclerView) folders;
        folderList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        folderList.layout(0, 0, 1080, 2000);
        // Position 1 of the folder list is the Camera folder; clicking it filters the grid to its
        // two photos.
        View camera = folderList.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Camera", text(camera, ViewIds.folderName));
        camera.performClick();
        assertEquals("Camera（2）", title.getText().toString());

        screen.findViewById(ViewIds.cb_view_mode).performClick();
        // After switching to the list view, row 1 holds a.png, older than b.jpg, so photos are
        // ordered newest first.
        View second = row(screen, ViewIds.rv_photo, 1);
        assertEquals("a.png", text(second, ViewIds.nameText));
        // Waits longer than the 600 ms used for the other lists before the tap.
        Thread.sleep(1600);
        second.findViewById(ViewIds.itemAction).performClick();
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoPlayActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(1, show.getIntExtra("intent_position", -1));
    }

    @Test
    public void anEmptyLibraryShowsTheEmptyViews() throws Exception {
        assertEquals(View.VISIBLE, Robolectric.buildActivity(VideoActivity.class).setup().get()
                .findViewById(ViewIds.emptyText).getVisibility());
        assertEquals(View.VISIBLE, Robolectric.buildActivity(VideoWithAudioActivity.class).setup().get()
                .findViewById(ViewIds.emptyLayout).getVisibility());
        assertEquals(View.VISIBLE, Robolectric.buildActivity(AudioActivity.class).setup().get()
                .findViewById(ViewIds.tv_audio_empty).getVisibility());
        assertEquals(View.VISIBLE, Robolectric.buildActivity(FileActivity.class).setup().get()
                .findViewById(ViewIds.tv_file_empty).getVisibility());
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        // Only the photo screen loads in the background, so its empty view is awaited instead of
        // checked at once.
        waitFor(() -> photos.findViewById(ViewIds.tv_photo_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFileInPlaceOfThePhotoFolderGivesNoPhotos() throws Exception {
        File notAFolder = write("Pictures/shot.png", new byte[1], System.currentTimeMillis());
        // A path that names a file instead of a folder gives an empty list rather than an error.
        assertTrue(MediaRepository.getInstance(RuntimeEnvironment.getApplication())
                .loadPhotos(RuntimeEnvironment.getApplication(), notAFolder.getPath()).isEmpty());
    }
}
