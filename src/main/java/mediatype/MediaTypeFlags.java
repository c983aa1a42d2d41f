package mediatype;

import android.provider.MediaStore;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/** Android 媒体类型标志位工具，将整型位标记映射为可读描述。 */
public final class MediaTypeFlags {

  public static final MediaTypeFlags INSTANCE = new MediaTypeFlags();

  private MediaTypeFlags() {
  }

  private boolean hasFlag(int mediaType, int flag) {
    // Requires every bit of flag to be set; for the single-bit flags used here, this is the same
    // as any bit.
    return (mediaType & flag) == flag;
  }

  public final boolean includesAudio(int mediaType) {
    return hasFlag(mediaType, 4);
  }

  public final boolean includesImages(int mediaType) {
    return hasFlag(mediaType, 1);
  }

  public final boolean includesVideo(int mediaType) {
    return hasFlag(mediaType, 2);
  }

  /**
   * Bit 1 adds images, bit 4 audio, bit 2 video, and the order of the checks sets the list order.
   * Each value is rendered as "media_type = n" and joined with " OR ".
   */
  public final String describeMediaTypes(int mediaType) {
    ArrayList<Integer> mediaTypes = new ArrayList<>();
    if (includesImages(mediaType)) {
      mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
    }
    if (includesAudio(mediaType)) {
      mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
    }
    if (includesVideo(mediaType)) {
      mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
    }
    String label =
        CollectionsKt.joinToString(
            mediaTypes,
            " OR ",
            "",
            "",
            -1,
            "...",
            type -> MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + type);
    return "( " + label + " )";
  }
}
