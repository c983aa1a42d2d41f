/*
 * Reads a 128-byte header laid out as a magic int, a version int, a 32-byte name, a 64-byte title,
 * and six little-endian ints: timescale, duration, frame count, width, height and bit rate.
 */
package mediaparser;

public class VideoHeader extends BinaryReader {
  private int version;
  private String name;
  private String title;
  private int timescale;
  private int duration;
  private int frameCount;
  private int width;
  private int height;
  private int bitRate;

  public VideoHeader() {
    super(128);
    duration = 0;
    frameCount = 0;
    // Until parse runs, the size reads 1920x1080 and the duration and frame count read zero.
    width = 1920;
    height = 1080;
  }

  @Override
  protected void parseFields() {
      magic = readInt();
      version = readInt();
      name = readString(32);
      title = readString(64);
      timescale = readInt();
      duration = readInt();
      frameCount = readInt();
      width = readInt();
      height = readInt();
      bitRate = readInt();
    }

  public int getTimescale() {
    return timescale;
  }

  public int getBitRate() {
    return bitRate;
  }

  public int getVersion() {
    return version;
  }
}
