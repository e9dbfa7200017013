/*
 * ImageJ plugin that asks for a Cine file and whether to use a virtual stack, then runs the
 * decoder and shows the movie. With a virtual stack it turns the decoder's header fields into a
 * raw FileInfo layout and builds a CINEVirtualStack from it. Otherwise it copies the decoded
 * frames into an ImageStack and sets a display range from the header's level count. The decoder's
 * virtualStack flag must be set before read, since it decides whether pixels are decoded.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

public class CINE_File_Reader implements PlugIn {

    public void run(String arg) {
    	
        // Cancelling the file dialog returns before any decoding.
        OpenDialog od = new OpenDialog("Cine\u00ae File Importer", null);
        String name = od.getFileName();
        
        if (name == null)
            return;

        String dir = od.getDirectory();        
        
        CINEFileDecoder d = new CINEFileDecoder();
        
        GenericDialog gd = new GenericDialog("Options");
        gd.addCheckbox("Use virtual stack", d.virtualStack);
        gd.showDialog();
        // Cancelling the options dialog keeps the default of a fully decoded stack.
        if (gd.wasOKed())
          d.virtualStack = gd.getNextBoolean();
        
        IJ.showStatus("Importing Cine\u00ae File");
        d.read(dir + name);
        ImageStack stack = null;
        
        if (d.virtualStack) {           
          FileInfo fi = new FileInfo();
          fi.fileFormat = FileInfo.RAW;
          fi.fileName = name;
          fi.directory = dir;
          fi.width = d.biWidth;
          fi.height = d.biHeight;          
          // Data starts after the offset table and the first annotation, e.g. 84 + 10*8 + 8 = 172;
          // each later image is preceded by a gap of the same annotation size.
          fi.offset = d.offImageOffsets + d.imageCount*8 + d.annotationSize;
          fi.nImages = d.imageCount;
          fi.gapBetweenImages = d.annotationSize;
          fi.intelByteOrder = true;        
          fi.whiteIsZero = false;
          
          // Cases we can deal with for now....
          // ---------------------------------------------------------
          if (d.biBitCount == 8)        
            fi.fileType = FileInfo.GRAY8;
          else if (d.biBitCount == 16) {
            fi.fileType = FileInfo.GRAY16_UNSIGNED;
            // For example, 4096 levels gives a depth of 12 bits.
            fi.pixelDepth = Math.log(d.biClrImportant) / Math.log(2);
          }
          else if (d.biBitCount == 24) 
            fi.fileType = FileInfo.BGR;
          else if (d.biBitCount == 48) {
            // Three 16-bit samples a pixel, read as rows three times as wide; the stack joins
            // them into RGB.
            fi.fileType = FileInfo.GRAY16_UNSIGNED;
            fi.width *= 3;
          }
          else 
            fi.fileType = FileInfo.GRAY8;
          // ---------------------------------------------------------
                   
          stack = new CINEVirtualStack(fi, d.biBitCount == 48);     
          
        } else {        
                	        	
	      for (int i = 0; i < d.frameCount; i++) {
	    	  
	        ImageProcessor frame = d.getFrame(i);
	        
	        // The stack takes its size from the first frame; with no decoded frames it stays null
	        // and nothing is shown.
	        if (i == 0)
	          stack = new ImageStack(frame.getWidth(), frame.getHeight());
	        
	        stack.addSlice(null, frame);
	      }
	
	      if (stack != null) {
	      	ImagePlus imp = new ImagePlus(name, stack);
	      	// The display range spans those levels, e.g. 0..4095 for 4096. RGB frames hold 8 bits a
	      	// channel, and a range set on them would rewrite the first frame's pixels.
	      	if (imp.getBitDepth() != 24)
	      	  imp.setDisplayRange(0, d.biClrImportant - 1);
	      	imp.show();
	      }
        } // if not virtual stack
	      
	      // Shown on every path past the file dialog, even when nothing was decoded.
	      IJ.showMessage("Cine\u00ae File Import Completed.");	  
    }

  } // class CINE_File_Reader
