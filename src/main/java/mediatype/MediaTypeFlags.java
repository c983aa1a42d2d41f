package mediatype;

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

  public final boolean isFlag4Set(int mediaType) {
    return hasFlag(mediaType, 4);
  }

  public final boolean isFlag1Set(int mediaType) {
    return hasFlag(mediaType, 1);
  }

  public final boolean isFlag2Set(int mediaType) {
    return hasFlag(mediaType, 2);
  }

  /**
   * Bit 1 adds 1, bit 4 adds 2, bit 2 adds 3, and the order of the checks sets the list order.
   * Each value is rendered through the lambda as "media_type = n" and joined with " OR ".
   */
  public final String describeMediaTypes(int mediaType) {
    ArrayList<Integer> flags = new ArrayList<>();
    if (isFlag1Set(mediaType)) {
      flags.add(1);
    }
    if (isFlag4Set(mediaType)) {
      flags.add(2);
    }
    if (isFlag2Set(mediaType)) {
      flags.add(3);
    }
    String label =
        CollectionsKt.joinToString(
            flags,
            " OR ",
            "",
            "",
            -1,
            "...",
            mediaType1 -> "media_type = " + mediaType1);
    return "( " + label + " )";
  }
}
