import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.process.ImageProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CINEFileReaderTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  // Two 3x2 8-bit frames, each stored bottom-up: the bottom row first.
  static final byte[] FRAME1 = {4, 5, 6, 1, 2, 3};
  static final byte[] FRAME2 = {40, 50, 60, 10, 20, 30};

  /**
   * Builds a Cine file: both headers, 16 bytes of padding, the offset table, then each frame with
   * an 8-byte annotation. biClrImportant is 1 << bits, capped at 4096.
   */
  static byte[] cine(int bits, int width, int height, byte[]... frames) {
    int offTable = 100;
    int size = offTable + 8 * frames.length;
    for (byte[] f : frames)
      size += 8 + f.length;
    ByteBuffer bb = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    bb.put((byte) 'C').put((byte) 'I').putShort((short) 44).putShort((short) 0).putShort((short) 1);
    bb.putInt(0).putInt(frames.length).putInt(0).putInt(frames.length);
    bb.putInt(44).putInt(84).putInt(offTable).putInt(0).putInt(0);
    bb.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) bits);
    bb.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(Math.min(1 << bits, 4096));
    bb.position(offTable + 8 * frames.length);
    for (byte[] f : frames)
      bb.putInt(8).putInt(0).put(f);
    return bb.array();
  }

  File write(byte[] data) throws Exception {
    File f = dir.newFile("clip.cine");
    Files.write(f.toPath(), data);
    return f;
  }

  /** Runs the plug-in as ImageJ runs a macro command and returns the image it shows. */
  static ImagePlus run(String options) throws Exception {
    Throwable[] error = new Throwable[1];
    Thread t = new Thread(() -> {
      Macro.setOptions(options);
      try {
        IJ.runPlugIn("CINE_File_Reader", "");
      } catch (Throwable e) {
        error[0] = e;
      }
    }, "Run$_test");
    t.start();
    t.join();
    if (error[0] != null)
      throw new AssertionError(error[0]);
    return WindowManager.getCurrentImage();
  }

  /** Checks that the stack holds the two frames the right way up. */
  static void assertFrames(ImagePlus imp) {
    assertEquals(2, imp.getStackSize());
    for (int s = 1; s <= 2; s++) {
      ImageProcessor ip = imp.getStack().getProcessor(s);
      int k = s == 1 ? 1 : 10;
      assertEquals(1 * k, ip.getPixel(0, 0));
      assertEquals(3 * k, ip.getPixel(2, 0));
      assertEquals(4 * k, ip.getPixel(0, 1));
    }
  }

  @After
  public void closeImages() {
    WindowManager.closeAllWindows();
  }

  @Test
  public void importsIntoMemory() throws Exception {
    File f = write(cine(8, 3, 2, FRAME1, FRAME2));
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    ImagePlus imp;
    try {
      imp = run("path=" + f.getAbsolutePath());
    } finally {
      System.setOut(out);
    }
    assertEquals("clip.cine", imp.getTitle());
    assertFrames(imp);
    assertEquals(255, imp.getDisplayRangeMax(), 0);
    assertTrue(printed.toString("UTF-8").contains("Cine\u00ae File Import Completed."));
  }

  @Test
  public void importsAsVirtualStack() throws Exception {
    File f = write(cine(8, 3, 2, FRAME1, FRAME2));
    ImagePlus imp = run("path=" + f.getAbsolutePath() + " use");
    assertTrue(imp.getStack() instanceof CINEVirtualStack);
    assertFrames(imp);
    WindowManager.closeAllWindows();

    // 48-bit frames of two pixels: RGB48 first in the first frame, second in the second.
    byte[] frame2 = new byte[12];
    System.arraycopy(RGB48, 0, frame2, 6, 6);
    byte[] two = new byte[12];
    System.arraycopy(RGB48, 0, two, 0, 6);
    f.delete();
    f = write(cine(48, 2, 1, two, frame2));
    imp = run("path=" + f.getAbsolutePath() + " use");
    assertEquals(2, imp.getWidth());
    assertEquals(0xf00201, imp.getStack().getProcessor(1).getPixel(0, 0) & 0xffffff);
    assertEquals(0, imp.getStack().getProcessor(1).getPixel(1, 0) & 0xffffff);
    assertEquals(0xf00201, imp.getStack().getProcessor(2).getPixel(1, 0) & 0xffffff);

    // In memory, the first frame looks the same.
    imp = run("path=" + f.getAbsolutePath());
    assertEquals(0xf00201, imp.getProcessor().getPixel(0, 0) & 0xffffff);
  }

  /** Widens 8-bit samples to little-endian 16-bit ones. */
  static byte[] wide(byte[] frame) {
    byte[] w = new byte[2 * frame.length];
    for (int i = 0; i < frame.length; i++)
      w[2 * i] = frame[i];
    return w;
  }

  @Test
  public void importsFromUrl() throws Exception {
    // 16 bit, sent in two parts that split the second sample, as a network may deliver it.
    byte[] data = cine(16, 3, 2, wide(FRAME1), wide(FRAME2));
    int cut = 100 + 16 + 8 + 3;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/clip.cine", ex -> {
      ex.sendResponseHeaders(200, data.length);
      try (OutputStream os = ex.getResponseBody()) {
        os.write(data, 0, cut);
        os.flush();
        Thread.sleep(300);
        os.write(data, cut, data.length - cut);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    });
    server.start();
    try {
      assertFrames(run("path=http://127.0.0.1:" + server.getAddress().getPort() + "/clip.cine"));
    } finally {
      server.stop(0);
    }
  }

  // One 48-bit pixel: blue 0x0100, green 0x02ff, red 0xf000.
  static final byte[] RGB48 = {0, 1, (byte) 0xff, 2, 0, (byte) 0xf0};

  /** Decodes a one-row, one-frame file and returns the frame. */
  ImageProcessor decode(int bits, int width, byte[] pixels) throws Exception {
    File f = dir.newFile();
    Files.write(f.toPath(), cine(bits, width, 1, pixels));
    CINEFileDecoder d = new CINEFileDecoder();
    assertEquals(CINEFileDecoder.STATUS_OK, d.read(f.getPath()));
    return d.getFrame(0);
  }

  @Test
  public void decodesEachDepth() throws Exception {
    // 16 bit: one little-endian sample a pixel.
    ImageProcessor ip = decode(16, 2, new byte[] {(byte) 0xe8, 0x03, (byte) 0xff, 0x0f});
    assertEquals(16, ip.getBitDepth());
    assertEquals(1000, ip.getPixel(0, 0));
    assertEquals(4095, ip.getPixel(1, 0));

    // 24 bit: blue, green, red.
    assertEquals(0x030201, decode(24, 1, new byte[] {1, 2, 3}).getPixel(0, 0) & 0xffffff);

    // 48 bit: three little-endian 16-bit samples, blue, green, red, each down to its high byte.
    ip = decode(48, 1, RGB48);
    assertEquals(24, ip.getBitDepth());
    assertEquals(0xf00201, ip.getPixel(0, 0));

    String log = new String(Files.readAllBytes(new File("cine_header.log").toPath()), "UTF-8");
    assertTrue(log.startsWith("Type: CI\nSize: 44\n"));
    assertTrue(log.contains("ImageCount: 1\n"));
    assertTrue(log.contains("OffImageOffsets: 100\n"));
  }

  /** A 3-frame file whose second annotation size is 2. */
  static byte[] brokenSecondAnnotation() {
    byte[] data = cine(8, 3, 2, FRAME1, FRAME2, FRAME2);
    data[100 + 24 + 8 + 6] = 2;
    return data;
  }

  @Test
  public void showsTheFramesDecodedBeforeABrokenAnnotation() throws Exception {
    File f = write(brokenSecondAnnotation());
    ImagePlus imp = run("path=" + f.getAbsolutePath());
    assertEquals(1, imp.getStackSize());
    assertEquals(1, imp.getProcessor().getPixel(0, 0));
  }

  @Test
  public void decoderErrorPaths() throws Exception {
    CINEFileDecoder d = new CINEFileDecoder();
    assertEquals(CINEFileDecoder.STATUS_OPEN_ERROR, d.read(dir.getRoot() + "/missing.cine"));

    byte[] data = cine(8, 3, 2, FRAME1);
    data[32] = 80;  // offImageOffsets points back into the headers.
    File f = dir.newFile("low.cine");
    Files.write(f.toPath(), data);
    assertEquals(CINEFileDecoder.STATUS_FORMAT_ERROR, d.read(f.getPath()));

    Files.write(f.toPath(), cine(8, 0, 2, FRAME1));
    assertEquals(CINEFileDecoder.STATUS_FORMAT_ERROR, d.read(f.getPath()));
    assertEquals(0, d.frameCount);

    Files.write(f.toPath(), brokenSecondAnnotation());
    assertEquals(CINEFileDecoder.STATUS_FORMAT_ERROR, d.read(f.getPath()));
    assertEquals(1, d.frameCount);
    assertEquals(0, d.getDelay(0));
    assertEquals(-1, d.getDelay(1));

    // A log that cannot be written still lets the file be read.
    File log = new File("cine_header.log");
    log.delete();
    assertTrue(log.mkdir());
    try {
      Files.write(f.toPath(), cine(8, 3, 2, FRAME1));
      assertEquals(CINEFileDecoder.STATUS_OK, new CINEFileDecoder().read(f.getPath()));
    } finally {
      log.delete();
    }
  }

  @Test
  public void showsNoImageForANonCineFile() throws Exception {
    File f = dir.newFile("notes.txt");
    Files.write(f.toPath(), "This is a plain text file, not a Cine file at all.\n".getBytes("UTF-8"));
    assertNull(run("path=" + f.getAbsolutePath()));
  }
}
