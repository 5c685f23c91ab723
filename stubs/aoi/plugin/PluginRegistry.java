/*
 * Stand-in for the host program's plug-in registry. On first use it creates, once each, the
 * classes named in every "plugins" descriptor on the class path (one class a line).
 */
package aoi.plugin;

import evravan.LayoutWindow;

import buoy.widget.Widget;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class PluginRegistry {
  protected static PluginRegistry canonical;
  protected ArrayList plugins = new ArrayList();

  public static synchronized PluginRegistry getCanonical() {
    if (canonical == null) {
      canonical = new PluginRegistry();
      canonical.load("plugins");
    }
    return canonical;
  }

  protected void load(String descriptor) {
    try {
      Enumeration urls = PluginRegistry.class.getClassLoader().getResources(descriptor);
      while (urls.hasMoreElements()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(((URL) urls.nextElement()).openStream()));
        for (String line; (line = in.readLine()) != null; ) {
          if (line.trim().length() > 0) plugins.add(Class.forName(line.trim()).getDeclaredConstructor().newInstance());
        }
        in.close();
      }
    } catch (Exception e) {
      throw new RuntimeException("PluginRegistry: cannot load " + descriptor, e);
    }
  }

  /** The registered plug-in objects of that type, in the order they were registered. */
  public Iterator get(Class type) {
    ArrayList result = new ArrayList();
    for (int i = 0; i < plugins.size(); i++)
      if (type.isInstance(plugins.get(i))) result.add(plugins.get(i));
    return result.iterator();
  }

  /** The resources registered under that type: this stand-in host registers none. */
  public Iterator getResources(String type, Object id, Object locale) {
    return Collections.EMPTY_LIST.iterator();
  }

  /** "PreviewPlugin.PREVIEW" puts the widget into the window's side panel; null empties it. */
  public void sendMessage(String message, Object window, Object widget) {
    if ("PreviewPlugin.PREVIEW".equals(message)) ((LayoutWindow) window).setSidePanel((Widget) widget);
  }
}
