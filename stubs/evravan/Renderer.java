/* Stand-in for the host program's Renderer: a named renderer with a settings panel. */
package evravan;

import buoy.widget.Widget;

import java.util.Map;

public interface Renderer {
  public String getName();

  public Widget getConfigPanel();

  /** Takes the values shown in the panel of getConfigPanel; false when they are not valid. */
  public boolean recordConfiguration();

  public Map getConfiguration();

  public void setConfiguration(String property, Object value);

  public void cancelRendering(Scene scene);
}
