/* Stand-in for the host program's ModellingTool: an entry of the host's Tools menu. */
package evravan;

public interface ModellingTool {
  public String getName();

  public void commandSelected(LayoutWindow window);
}
