/*
 * Pairs one decoded frame image with its delay for the decoder's frame list.
 */
import ij.process.ImageProcessor;

class Frame {  
  public ImageProcessor image;    // frame image
  public int delay;               // frame delay

  public Frame (ImageProcessor im, int del) {           
	image = im;
    delay = del;
  }
  
}
