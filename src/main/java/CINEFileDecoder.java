/*
 * Reads a Cine movie, from a local path or a URL, either into decoded ImageJ frames or into the
 * layout numbers a virtual stack needs. read(String) opens the stream and hands it to
 * read(BufferedInputStream). That method resets state with init, reads the 44-byte file header and
 * then the 40-byte bitmap header into fields, and skips to the image data. It then either decodes
 * the images with readImages or only notes the first annotation size. All fields are read
 * little-endian through the shared scratch arrays and the buffer bb, so one instance must not be
 * read from two threads at once.
 */
import ij.IJ;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

// Decoder for Cine(R) files
class CINEFileDecoder {  
  /**
   * Status codes returned by both read methods; I/O errors while reading headers or pixels are
   * caught silently and leave the status at OK.
   */
  public static final int STATUS_OK = 0;
  public static final int STATUS_FORMAT_ERROR = 1;
  public static final int STATUS_OPEN_ERROR = 2;
  
  /**
   * Stream shared by every reader method; read(BufferedInputStream) closes it before returning.
   */
  protected BufferedInputStream in;
  protected int status;
  
  /**
   * Processor for the frame being decoded; each frame gets a new one, so frames already stored
   * keep their own pixels.
   */
  protected ImageProcessor image;  
  /**
   * Value copied into each Frame that readImages adds; getDelay overwrites it with its own result.
   */
  protected int delay = 0;             
  /**
   * Grows together with frameCount, one entry per fully decoded image; init empties both.
   */
  protected ArrayList<Frame> frames;  
  protected int frameCount;
  
  // The protected members below depend on the CINE File Format:
  // ---------------------------------------------------------------------------
  protected String type;
  /**
   * Header fields in file order, each little-endian; together with the bitmap fields below they
   * take 84 bytes, which read relies on when skipping.
   */
  protected short headerSize;
  protected short compression;
  protected short version;
  protected int firstMovieImage;
  protected int firstImageNo;
  protected int totalImageCount;
  protected int imageCount;
  protected int offImageHeader;
  protected int offSetup;
  /**
   * Absolute position of the image offset table, which has imageCount entries of 8 bytes each.
   */
  protected int offImageOffsets;
  protected int time64Fractions;  
  protected int time64Seconds;  
  // ---------------------------------------------------------------------------
  // BITMAPINFO
  protected int biSize;
  protected int biWidth;
  protected int biHeight; 
  protected short biPlanes;
  protected short biBitCount;
  protected int biCompression;
  protected int biSizeImage;
  protected int	biXPelsPerMeter;
  protected int biYPelsPerMeter;  
  protected int biClrUsed;
  /**
   * The plugin treats this as the count of gray levels, e.g. 4096 gives a 12-bit depth and a
   * display range of 0..4095.
   */
  protected int biClrImportant;      
  
  /**
   * Size of an image's annotation block, counting its own 4-byte length field; the plugin also
   * uses it as the gap between virtual stack images.
   */
  protected int annotationSize;
  
  /**
   * Scratch arrays reused for every 2- and 4-byte field; bb is rewrapped around one of them for
   * each value.
   */
  protected ByteBuffer bb;
  protected byte[] b2;
  protected byte[] b4;
  protected byte[] b8;

  /**
   * When set before read, only the header fields and the first annotation size are read and no
   * frames are decoded.
   */
  protected boolean virtualStack;
  
  public CINEFileDecoder() {
    b2 = new byte[2];
    b4 = new byte[4];
    b8 = new byte[8];
    virtualStack = false;
  }
  
  /**
   * Returns -1 for an index outside 0..frameCount-1 instead of throwing.
   */
  public int getDelay(int n) {
    
    delay = -1;
    
    if ((n >= 0) && (n < frameCount))
       delay = frames.get(n).delay;
    
    return delay;
  }

  /**
   * Throws IndexOutOfBoundsException for an index with no decoded frame, as ArrayList.get does.
   */
  public ImageProcessor getFrame(int n) {
    return frames.get(n).image;
  } 

  public int getFrameCount() {
    
    return imageCount;
  } 
  
  /**
   * The stream must start at the first byte of the file, because the header readers consume
   * exactly 84 bytes before the checks below.
   */
  public int read(BufferedInputStream is) {
	  
    // init must come first, so frames from an earlier read are dropped and status restarts at OK.
    init();
    
    in = is;
    readCINEFileHeader();
    readBITMAPINFOHeader();
    
    // An offset under 84 would point back into the headers already consumed, and a negative count
    // has no table to skip.
    if (offImageOffsets < 84 || imageCount < 0) {
      status = STATUS_FORMAT_ERROR;
    } else {
      try {
        // Moves from byte 84 to the offset table, e.g. an offset of 84 skips nothing and an offset
        // of 300 skips 216 bytes.
        skipBytes(offImageOffsets - 84);
      } catch (IOException e) { }
      
      try {
        // Steps over the 8-byte entries; the long cast keeps large counts from wrapping. For
        // example, 1000 images skip 8000 bytes and leave the stream at the first image's
        // annotation length.
        skipBytes((long) imageCount * 8);
      } catch (IOException e) { }

      if (virtualStack) {  // read the size of the first annotation 
        try {
          // Only the first image's annotation length is read here; the plugin uses that one size
          // for every image.
          readBytes(b4);
          bb = ByteBuffer.wrap(b4);
          bb.order(ByteOrder.LITTLE_ENDIAN);
          annotationSize = bb.getInt();        
        } catch (IOException e) { }      
      } else readImages();
    }
    
    try {
      // The stream is closed on every path, so no further reads are possible after read returns.
      is.close();
    } catch (IOException e) { }
    
    return status;
  }

  /**
   * skip may return 0 without reaching the end, so reading one byte tells a stall from end of
   * stream. At the end the loop stops with bytes still unskipped, and no error is raised.
   */
  private void skipBytes(long n) throws IOException {
    while (n > 0) {
      long s = in.skip(n);
      if (s <= 0) {
        if (in.read() < 0)
          break;
        s = 1;
      }
      n -= s;
    }
  }

  /**
   * read may return fewer bytes than asked when a network stream has not delivered the rest yet, so
   * it loops until the array is full or the stream ends.
   */
  private void readBytes(byte[] b) throws IOException {
    // At end of stream the loop stops early, and the array keeps its earlier contents beyond the
    // bytes that were read.
    int n = 0;
    while (n < b.length) {
      int r = in.read(b, n, b.length - n);
      if (r < 0)
        break;
      n += r;
    }
  }
 
  /**
   * A name with :// after its first character is opened as a URL and anything else as a file path;
   * a failure to open gives STATUS_OPEN_ERROR.
   */
  public int read(String name) {  
    status = STATUS_OK;
    try {
      name = name.trim();
      if (name.indexOf("://") > 0) {
        URL url = new URL(name);
        in = new BufferedInputStream(url.openStream());
      } else {
        in = new BufferedInputStream(new FileInputStream(name));
      }
      // The stream opened here is passed on, and read(BufferedInputStream) closes it.
      status = read(in);
    } catch (IOException e) {
      status = STATUS_OPEN_ERROR;
    }
    return status;
  }

  protected void init() {
    status = STATUS_OK;
    frameCount = 0;
    frames = new ArrayList<Frame>();
  }

  /**
   * Consumes 44 bytes, four 2-byte fields followed by nine 4-byte fields, decoding each
   * little-endian and writing it to cine_header.log.
   */
  protected void readCINEFileHeader() {
	  
    try {      
      
      PrintWriter fw = openLog("cine_header.log");
      
      readBytes(b2);
      // Decoded with the platform default charset.
      type = new String(b2);
      fw.print("Type: " + type + "\n");
      
      readBytes(b2);
      bb = ByteBuffer.wrap(b2);
      bb.order(ByteOrder.LITTLE_ENDIAN);      
      headerSize = bb.getShort();
      fw.print("Size: " + headerSize + "\n");
      
      readBytes(b2);
      bb = ByteBuffer.wrap(b2);
      bb = bb.order(ByteOrder.LITTLE_ENDIAN);
      compression = bb.getShort();  
      fw.print("Compression: " + compression + "\n"); 
      
      readBytes(b2);            
      bb = ByteBuffer.wrap(b2);
      bb.order(ByteOrder.LITTLE_ENDIAN);      
      version = bb.getShort();
      fw.print("Version: " + version + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      firstMovieImage = bb.getInt();
      fw.print("FirstMovieImage: " + firstMovieImage + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      totalImageCount = bb.getInt();
      fw.print("TotalImageCount: " + totalImageCount + "\n");  
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      firstImageNo = bb.getInt();
      fw.print("FirstImageNo: " + firstImageNo + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      imageCount = bb.getInt();      
      fw.print("ImageCount: " + imageCount + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      offImageHeader = bb.getInt();      
      fw.print("OffImageHeader: " + offImageHeader + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      offSetup = bb.getInt();
      fw.print("OffSetup: " + offSetup + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      offImageOffsets = bb.getInt();            
      fw.print("OffImageOffsets: " + offImageOffsets + "\n"); 
      
      readBytes(b4);      
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      time64Fractions = bb.getInt();
      fw.print("TriggerTime(f): " + time64Fractions + "\n");
      
      readBytes(b4);     
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      time64Seconds = bb.getInt();      
      fw.print("TriggerTime(s): " + time64Seconds + "\n");
             
      fw.close();           
    } catch (IOException e) { }
        
  }

  /**
   * Opens a log in the working directory. When it cannot be created, the lines go nowhere, so the
   * headers are still read.
   */
  private static PrintWriter openLog(String name) {
    try {
      return new PrintWriter(name);
    } catch (FileNotFoundException e) {
      return new PrintWriter(new StringWriter());
    }
  }

  // BITMAP INFO HEADER
  // -------------------------------------------------
  //	
  protected void readBITMAPINFOHeader() {
	  
    // Consumes the 40 bytes right after the file header: three 4-byte fields, two 2-byte fields
    // and six 4-byte fields, each written to bitmap_info.log.
    try {
      
      PrintWriter fw = openLog("bitmap_info.log");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biSize = bb.getInt();
      fw.print("biSize: " + biSize + "\n");
      
      readBytes(b4);      
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biWidth = bb.getInt();
      fw.print("biWidth: " + biWidth + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biHeight= bb.getInt();
      fw.print("biHeight: " + biHeight + "\n");
            
      readBytes(b2);
      bb = ByteBuffer.wrap(b2);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biPlanes = bb.getShort();
      fw.print("biPlanes: " + biPlanes + "\n");
    
      readBytes(b2);
      bb = ByteBuffer.wrap(b2);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biBitCount = bb.getShort();    
      fw.print("biBitCount: " + biBitCount + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biCompression = bb.getInt();
      fw.print("biCompression: " + biCompression + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biSizeImage = bb.getInt();
      fw.print("biSizeImage: " + biSizeImage + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biXPelsPerMeter = bb.getInt();
      fw.print("biXPelsPerMeter: " + biXPelsPerMeter + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biYPelsPerMeter = bb.getInt();
      fw.print("biYPelsPerMeter: " + biYPelsPerMeter + "\n");
                    
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biClrUsed = bb.getInt();
      fw.print("biClrUsed: " + biClrUsed + "\n");
      
      readBytes(b4);
      bb = ByteBuffer.wrap(b4);
      bb.order(ByteOrder.LITTLE_ENDIAN);
      biClrImportant = bb.getInt();
      fw.print("biClrImportant: " + biClrImportant + "\n");
   
      fw.close();
      
    } catch (IOException e) { }        
  }
  
  /**
   * Decodes imageCount frames in sequence, each an annotation block followed by rows of pixels, so
   * the stream must already sit at the first annotation length.
   */
  protected void readImages() {
	  
	  int pixel;	  
	  int[] rgb = new int[3];
	  
	  // The long product catches sizes that would overflow a processor's pixel array, e.g. 50000
	  // by 50000 is 2.5e9 pixels and is refused.
	  if (imageCount > 0 && (biWidth <= 0 || biHeight <= 0
	      || (long) biWidth * biHeight > Integer.MAX_VALUE)) {
	    status = STATUS_FORMAT_ERROR;
	    return;
	  }
	  
  	try {
      
      for (int i = 0; i < imageCount; i++) {
    	  
      	// Status text and progress are updated once per frame through ImageJ.
      	IJ.showStatus("Frame: " + i);
      	IJ.showProgress(i, imageCount);
      	
  		  // 24- and 48-bit pixels both become 8-bit RGB, 16-bit stays 16-bit gray, and any other
  		  // depth gets an 8-bit processor.
  		  if (biBitCount == 24 || biBitCount == 48)
          image = new ColorProcessor(biWidth, biHeight);      
        else if (biBitCount == 16)
      	  image = new ShortProcessor(biWidth, biHeight);
      	else  
          image = new ByteProcessor(biWidth, biHeight);
    		   		    		
    		// Read annotations
    		// ------------------
        readBytes(b4);
        bb = ByteBuffer.wrap(b4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        annotationSize = bb.getInt();        
        // The length counts its own 4 bytes, so 8 means 4 more bytes to skip. A value below 4
        // would make the skip negative; instead decoding ends here, and the frames already read
        // are kept.
        if (annotationSize < 4) {
          status = STATUS_FORMAT_ERROR;
          return;
        }
        skipBytes(annotationSize - 4);
            	
        // rows are stored bottom-up
        for (int j = biHeight - 1; j >= 0; j--) {
      	
          for (int k = 0; k < biWidth; k++) {
          
          	// For 24 bit color BMP, the color bytes are in the order of Blue Green Red
          	// --------------------------------------------------------------------------
            if (biBitCount == 24) {                        	                
              rgb[2] = in.read();
              rgb[1] = in.read();
              rgb[0] = in.read();
              image.putPixel(k, j, rgb);              
            }
            else if (biBitCount == 8) {                      	    	  
              // One byte per pixel, used as the gray value 0..255.
              pixel = in.read();
              image.putPixel(k, j, pixel); 
            } else if (biBitCount == 16) {
                readBytes(b2);
                bb = ByteBuffer.wrap(b2);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Masking makes the sample unsigned, e.g. bytes read as -1 become 65535.
                pixel = bb.getShort() & 0xffff;
                image.putPixel(k, j, pixel);
                
            } else if (biBitCount == 48) {
              
              // 48-bit pixels are three little-endian 16-bit samples in blue, green, red order,
              // filled into rgb from the back. Each keeps its high byte, as RGB holds 8 bits a
              // channel.
              readBytes(b2);  
              bb = ByteBuffer.wrap(b2);
              bb.order(ByteOrder.LITTLE_ENDIAN);
              // For example, a sample of 0x1234 keeps 0x12.
              rgb[2] = (bb.getShort() & 0xffff) >> 8;              
              
              readBytes(b2);              
              bb = ByteBuffer.wrap(b2);
              bb.order(ByteOrder.LITTLE_ENDIAN);              
              rgb[1] = (bb.getShort() & 0xffff) >> 8; 
              
              readBytes(b2);
              bb = ByteBuffer.wrap(b2);
              bb.order(ByteOrder.LITTLE_ENDIAN);              
              rgb[0] = (bb.getShort() & 0xffff) >> 8;
              
              image.putPixel(k, j, rgb);
            }           	
          } // for k
   
        } // for j 
        
        // A frame is added only after all its rows are read; an I/O error partway through drops
        // that frame and ends the loop.
        frames.add(new Frame(image, delay));
        frameCount++;
        
      } // for i    	
    	
    } catch (IOException e) { }	   
  } 
}	// end CINEFileDecoder class
