/* Stand-in for the host program's RenderListener: what a renderer tells about its progress. */
package evravan;

import evravan.image.ComplexImage;

import java.awt.Image;

public interface RenderListener {
  public void imageUpdated(Image image);

  public void statusChanged(String status);

  public void imageComplete(ComplexImage image);

  public void renderingCanceled();
}
