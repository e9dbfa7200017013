import ij.ImagePlus;
import ij.io.FileInfo;
import ij.plugin.FileInfoVirtualStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

/**
 * Virtual stack of Cine(R) frames, read from the file when shown. The constructor opens and shows
 * the stack, as FileInfoVirtualStack does.
 */
class CINEVirtualStack extends FileInfoVirtualStack {

  // 48-bit frames come as 16-bit rows three samples a pixel (blue, green, red) and are shown as RGB.
  private boolean rgb48;

  public CINEVirtualStack(FileInfo fi, boolean rgb48) {
    // The superclass reads a frame before this constructor sets rgb48, so a 48-bit stack is shown
    // here instead.
    super(fi, !rgb48);
    this.rgb48 = rgb48;
    if (rgb48) {
      setBitDepth(24);
      new ImagePlus(fi.fileName, this).show();
    }
  }

  public int getWidth() {
    return rgb48 ? super.getWidth() / 3 : super.getWidth();
  }

  /**
   * Rows are stored bottom-up, so each frame is flipped to match the in-memory import. 48-bit
   * samples keep their high byte, as they do there.
   */
  public ImageProcessor getProcessor(int n) {
    ImageProcessor ip = super.getProcessor(n);
    if (rgb48 && ip instanceof ShortProcessor) {
      ImageProcessor rgb = new ColorProcessor(getWidth(), ip.getHeight());
      int[] c = new int[3];
      for (int y = 0; y < ip.getHeight(); y++)
        for (int x = 0; x < rgb.getWidth(); x++) {
          c[0] = ip.get(3 * x + 2, y) >> 8;
          c[1] = ip.get(3 * x + 1, y) >> 8;
          c[2] = ip.get(3 * x, y) >> 8;
          rgb.putPixel(x, y, c);
        }
      ip = rgb;
    }
    if (ip != null)
      ip.flipVertical();
    return ip;
  }
}
