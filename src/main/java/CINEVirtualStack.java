import ij.io.FileInfo;
import ij.plugin.FileInfoVirtualStack;
import ij.process.ImageProcessor;

/**
 * Virtual stack of Cine(R) frames, read from the file when shown. The constructor opens and shows
 * the stack, as FileInfoVirtualStack does.
 */
class CINEVirtualStack extends FileInfoVirtualStack {

  public CINEVirtualStack(FileInfo fi) {
    super(fi);
  }

  /**
   * Rows are stored bottom-up, so each frame is flipped to match the in-memory import.
   */
  public ImageProcessor getProcessor(int n) {
    ImageProcessor ip = super.getProcessor(n);
    if (ip != null)
      ip.flipVertical();
    return ip;
  }
}
