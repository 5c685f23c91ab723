/*
 * Adds a modelling tool that checks the host's major version, lists the registered "props"
 * resources and then opens a render parameters dialog for the window's scene.
 */
package nik777.aoi.rendering;

import aoi.plugin.PluginRegistry;

import evravan.LayoutWindow;
import evravan.ModellingApp;
import evravan.ModellingTool;
import evravan.ui.Translate;

import buoy.widget.BStandardDialog;

import java.lang.reflect.Field;
import java.util.Iterator;

public class AdvancedRendering implements ModellingTool {

  public AdvancedRendering() {
  }

  public String getName() {
    return "Advanced Rendering";
  }

  public void commandSelected(LayoutWindow window) {
    // The AOI version is looked up by reflection and checked before use.
    try {
      Field vers = ModellingApp.class.getField("MAJOR_VERSION");
      String vname = vers.get(null).toString();
      // The version string is parsed as a float, so "2.10" counts as 2.1 and is refused, while
      // "2.2" becomes 2.2f, slightly above the double 2.2, and passes. A missing field or
      // unparsable value is only logged, and the tool still opens.
      if (Float.parseFloat(vname) < 2.2) {
        new BStandardDialog(Translate.text("AdvancedRendering"),
            "This plugin is not compatible with your version of AOI: " + vname, BStandardDialog.ERROR)
            .showMessageDialog(window);
        return;
      }
    } catch (Exception e) {
      System.out.println("AdvancedRendering: cannot get AOI version");
    }
    Iterator iter = PluginRegistry.getCanonical().getResources("props", null, null);
    while (iter.hasNext()) {
      System.out.println(iter.next().toString());
    }
    RenderParams params = RenderParams.of(window.getScene());
    params.showDialog(window);
  }
}
