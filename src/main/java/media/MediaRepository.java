/*
 * Reads documents, audio, videos and photos from the device's MediaStore and file system into bean
 * lists, formatting sizes, dates and durations along the way. A lazily created singleton holds the
 * application context, its content resolver, a shared thread pool and two GMT-zoned formatters.
 * The list loaders run on the caller's thread, skip rows whose file no longer exists, and return
 * whatever they collected if a query throws. loadFolders instead queries images on the pool and
 * hands the folders to a FolderCallback. loadPhotos and setCachedPhotos write the photo cache that
 * getCachedPhotos reads, and clearCache resets it to null.
 */
package media;

import app.attrs.StringIds;
import app.utils.ThreadPoolManager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.format.Formatter;

import cn.synenia.jkf.multimedia.bean.AudioBean;
import cn.synenia.jkf.multimedia.bean.FileBean;
import cn.synenia.jkf.multimedia.bean.FolderBean;
import cn.synenia.jkf.multimedia.bean.PhotoBean;
import cn.synenia.jkf.multimedia.bean.VideoBean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MediaRepository {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    private static volatile MediaRepository instance;
    private final Context context;
    private final ContentResolver resolver;
    private final ThreadPoolManager taskRunner;
    private final SimpleDateFormat dateFormat;
    /**
     * Formats a millisecond count as "HH:mm:ss" in GMT, so it prints elapsed time: 3,725,000 ms
     * gives 01:02:05; because HH is hour of day, 25 hours wraps to 01:00:00.
     */
    private final SimpleDateFormat timeFormat;
    /**
     * Null until loadPhotos or setCachedPhotos assigns it, and again after clearCache.
     */
    private List<PhotoBean> cachedPhotos;

    /**
     * Columns read by the folder task, looked up by name, so their order here does not matter.
     */
    private static final String[] imageProjection = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.SIZE
    };
    private static final String[] fileProjection = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE
    };
    /**
     * Sole argument bound to the ? of the REGEXP selection in loadDocuments; it lists the same
     * extensions that documentTypeOf maps to types 0 to 4.
     */
    private static final String[] documentPatterns = {
            ".+\\.(docx|doc|txt|xlsx|xls|ppt|pptx|pdf)$"
    };

    /**
     * Android's Formatter turns the byte count into a short locale-aware string with a unit such
     * as kB or MB.
     */
    private String formatSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    // Synchronized: the folder task formats on the pool while the list loaders run on the caller's
    // thread, and SimpleDateFormat is not thread-safe.
    private synchronized String formatDate(long timeMillis) {
        // Expects epoch milliseconds; callers holding MediaStore seconds multiply by 1000 before
        // calling.
        return dateFormat != null ? dateFormat.format(timeMillis) : "1970/01/01";
    }

    public String formatDuration(int duration) {
        // The int is boxed, and DateFormat formats a Number as epoch milliseconds, which with the
        // GMT zone yields the duration.
        return timeFormat != null ? timeFormat.format(duration) : "00:00:00";
    }

    /**
     * Only the first caller's context is used; later calls ignore their argument and return the
     * same instance.
     */
    public static MediaRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaRepository.class) {
                if (instance == null) {
                    instance = new MediaRepository(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private MediaRepository(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.taskRunner = ThreadPoolManager.getInstance();
        // The date pattern comes from a string resource, so it follows the app's localized
        // resources.
        this.dateFormat = new SimpleDateFormat(context.getString(StringIds.datePattern), Locale.getDefault());
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        this.timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
    }

    public String fileNameOf(String path) {
        int index = path.lastIndexOf('/');
        // Returns the text after the last slash, so "/sdcard/a/b.pdf" gives "b.pdf"; a path
        // without any slash gives an empty string, not the whole path.
        return index != -1 ? path.substring(index + 1) : "";
    }

    // 0 = Word, 1 = Excel, 2 = PowerPoint, 3 = PDF, 4 = text, -1 = unsupported
    private int documentTypeOf(String path) {
        // Lowercased so "REPORT.PDF" still maps to 3; each extension pair is checked in turn.
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".doc") || lowerPath.endsWith(".docx")) {
            return 0;
        }
        if (lowerPath.endsWith(".xls") || lowerPath.endsWith(".xlsx")) {
            return 1;
        }
        if (lowerPath.endsWith(".ppt") || lowerPath.endsWith(".pptx")) {
            return 2;
        }
        if (lowerPath.endsWith(".pdf")) {
            return 3;
        }
        if (lowerPath.endsWith(".txt")) {
            return 4;
        }
        return -1;
    }

    public void clearCache() {
        cachedPhotos = null;
    }

    public void setCachedPhotos(List<PhotoBean> photos) {
        // Stores the caller's list reference itself, so the caller's later changes to it are
        // visible through getCachedPhotos.
        cachedPhotos = photos;
    }

    /**
     * The context argument is used only to format sizes. Results are left in the provider's
     * default order, because no sort order is passed.
     */
    public List<FileBean> loadDocuments(Context context) {
        List<FileBean> fileBeans = new ArrayList<>();
        try (Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"),
                fileProjection,
                MediaStore.Files.FileColumns.DATA + " REGEXP ?",
                documentPatterns,
                null)) {

            // A null cursor yields an empty list rather than an exception.
            if (cursor == null) return fileBeans;

            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                int type = documentTypeOf(path);
                // Drops paths the query returned but documentTypeOf does not recognise, and index
                // entries whose file has been deleted.
                if (type < 0 || !new File(path).exists()) continue;

                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                FileBean bean = new FileBean(
                        fileNameOf(path), path, formatSize(context, size), type
                );
                fileBeans.add(bean);
            }
        } catch (Exception e) {
            // Any exception, including a missing column from getColumnIndexOrThrow, ends the scan;
            // the beans built so far are still returned.
            e.printStackTrace();
        }
        return fileBeans;
    }

    public List<AudioBean> loadAudios(Context context) {
        List<AudioBean> audioBeans = new ArrayList<>();
        // A null projection fetches every column; the TITLE_KEY order is replaced by sortAudios
        // afterwards.
        try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Audio.Media.TITLE_KEY)) {

            if (cursor == null) return audioBeans;

            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                if (!new File(path).exists()) continue;

                // The bean's title is the file's display name, not the TITLE tag.
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                // The duration stays in raw milliseconds and also gets an "HH:mm:ss" copy from
                // formatDuration.
                AudioBean bean = new AudioBean(title, path, artist, formatSize(context, size), duration, formatDuration(duration));
                audioBeans.add(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sorting runs after the catch, so a list cut short by an exception is still ordered.
        sortAudios(audioBeans);
        return audioBeans;
    }

    /**
     * Equal first letters fall back to name order; "#" sorts after every other letter, so "B"
     * against "#" returns -1 and "B" comes first.
     */
    private static int compareAudios(AudioBean bean1, AudioBean bean2) {
        if (bean1.getFirstLetter().equals(bean2.getFirstLetter())) {
            return bean1.getName().compareTo(bean2.getName());
        }
        if ("#".equals(bean1.getFirstLetter())) return 1;
        if ("#".equals(bean2.getFirstLetter())) return -1;
        return bean1.getFirstLetter().compareTo(bean2.getFirstLetter());
    }

    private void sortAudios(List<AudioBean> audios) {
        Collections.sort(audios, (bean1, bean2) -> compareAudios(bean1, bean2));
    }

    /**
     * Lists image files directly inside dirPath, without subfolders, newest first, and replaces
     * the cache. A missing, unreadable or non-directory path returns an empty list and leaves the
     * cache untouched.
     */
    public List<PhotoBean> loadPhotos(Context context, String dirPath) {
        List<PhotoBean> photos = new ArrayList<>();
        File dir = new File(dirPath);
        // A missing directory returns an empty list before the cache is touched.
        if (!dir.exists()) return photos;

        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null) return photos;
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (!isImageFile(path)) continue;

            // File.lastModified is already in milliseconds, so it goes to formatDate unscaled, and
            // the same value becomes the sort key.
            long lastModified = file.lastModified();
            PhotoBean bean = new PhotoBean(
                    path,
                    file.getName(),
                    formatDate(lastModified),
                    formatSize(context, file.length()),
                    lastModified
            );
            photos.add(bean);
        }

        // Sorted before caching, so the cache always holds newest-first order.
        sortPhotos(photos);
        // An existing directory with no images still replaces the cache with an empty list.
        cachedPhotos = photos;
        return photos;
    }

    /**
     * Returns null for a missing file or a non-image extension; otherwise it builds the same
     * fields as loadPhotos and leaves the cache alone.
     */
    public PhotoBean loadPhoto(Context context, String path) {
        File file = new File(path);
        if (!file.exists()) return null;

        if (isImageFile(path)) {
            long lastModified = file.lastModified();
            return new PhotoBean(
                    path, file.getName(), formatDate(lastModified),
                    formatSize(context, file.length()), lastModified
            );
        }
        return null;
    }

    public List<PhotoBean> getCachedPhotos() {
        return cachedPhotos;
    }

    private void sortPhotos(List<PhotoBean> photos) {
        Collections.sort(photos, (p1, p2) -> comparePhotos(p1, p2));
    }

    private boolean isImageFile(String path) {
        String lowerPath = path.toLowerCase();
        // Extension check only, case-insensitive: "IMG.JPG" passes, "a.webp" does not.
        return lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg") ||
                lowerPath.endsWith(".png") || lowerPath.endsWith(".gif");
    }

    /**
     * Newer first, ties broken by name: a lastTime of 200 against 100 returns -1, so the newer
     * entry comes first. The result comes from comparisons, not subtraction, so large longs cannot
     * overflow.
     */
    private static int comparePhotos(PhotoBean p1, PhotoBean p2) {
        if (p1.getLastTime() == p2.getLastTime()) {
            return p1.getName().compareTo(p2.getName());
        }
        return p1.getLastTime() < p2.getLastTime() ? 1 : -1;
    }

    public List<VideoBean> loadVideos(Context context) {
        List<VideoBean> videos = new ArrayList<>();
        try (Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Video.Media.TITLE)) {
            if (cursor == null) return videos;

            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                if (!new File(path).exists()) continue;

                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                // DATE_MODIFIED is in seconds; the raw seconds become the sort key, and the 1000L
                // multiplier forces long arithmetic for the displayed date.
                long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
                VideoBean bean = new VideoBean(title, path, formatSize(context, size), id,
                        duration, formatDuration(duration),
                        lastModified, formatDate(lastModified * 1000L));
                videos.add(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sortVideos(videos);
        return videos;
    }

    private void sortVideos(List<VideoBean> videos) {
        Collections.sort(videos, (p1, p2) -> compareVideos(p1, p2));
    }

    /**
     * Same ordering as comparePhotos: newest first, then by name.
     */
    private static int compareVideos(VideoBean p1, VideoBean p2) {
        if (p1.getLastTime() == p2.getLastTime()) {
            return p1.getName().compareTo(p2.getName());
        }
        return p1.getLastTime() < p2.getLastTime() ? 1 : -1;
    }

    /**
     * Returns at once; the callback runs later on a pool thread, not on the caller's thread.
     */
    public void loadFolders(final FolderCallback callback) {
        FolderLoadTask task = new FolderLoadTask() {
            // All folder-loading tasks are equal, so a pending one is removed before a new one runs
            @Override
            public boolean equals(Object obj) {
                return obj instanceof FolderLoadTask;
            }

            @Override
            public void run() {
                List<FolderBean<PhotoBean>> folderList = new ArrayList<>();
                List<PhotoBean> allPhotos = new ArrayList<>();

                String name = context.getResources().getString(StringIds.allPhotos);
                // The all-photos folder wraps the allPhotos list itself, so each photo added to
                // that list later also appears in this folder.
                FolderBean<PhotoBean> folderAll = new FolderBean<>("/" + name, name, allPhotos);
                folderList.add(folderAll);
                // Newest-first query order carries into every folder's list and into the
                // all-photos list.
                try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        imageProjection, null, null,
                        MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            File file = new File(path);
                            if (!file.exists()) continue;

                            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                            long lastTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
                            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                            // lastTime is long seconds, so lastTime * 1000 is long milliseconds
                            // for display, while the bean keeps the seconds.
                            PhotoBean photo = new PhotoBean(path, displayName,
                                    formatDate(lastTime * 1000), formatSize(context, size), lastTime);

                            File parentFile = file.getParentFile();
                            if (parentFile != null) {
                                FolderBean<PhotoBean> folder = new FolderBean<>(parentFile.getAbsolutePath(), parentFile.getName());
                                // indexOf compares through FolderBean.equals against the probe
                                // built from the parent's path and name, scanning the folder list
                                // for each photo.
                                int index = folderList.indexOf(folder);
                                if (index != -1) {
                                    folder = folderList.get(index);
                                } else {
                                    // A new folder gets its own list before being added, so later
                                    // photos from the same parent land in it.
                                    folder.setResourceList(new ArrayList<>());
                                    folderList.add(folder);
                                }

                                if (folder != null) {
                                    List<PhotoBean> photoBeans = folder.getResourceList();
                                    if (photoBeans != null) {
                                        photoBeans.add(photo);
                                    }
                                }
                            }


                            // Every existing photo goes into all-photos, including one whose
                            // parent is null.
                            allPhotos.add(photo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so the callback fires even after an exception, with the folders
                    // collected up to that point.
                    if (callback != null) {
                        callback.onFoldersLoaded(folderList);
                    }
                }
            }
        };

        // Removing first lets the equals override replace a pending folder task with this one,
        // rather than queueing both.
        taskRunner.remove(task);
        taskRunner.execute(task);
    }

    /**
     * Marker type that the anonymous task's equals uses to recognise other folder tasks.
     */
    interface FolderLoadTask extends Runnable {}
}
