/* Stand-in for the host program's Translate: this host has no translations, so a key stands for its own text. */
package evravan.ui;

import buoy.event.CommandEvent;
import buoy.widget.BButton;

public class Translate {
  public static String text(String key) { return key; }

  public static String text(String key, Object arg) { return text(key) + " " + arg; }

  /** A button labelled with the text of name whose press calls method on target. */
  public static BButton button(String name, Object target, String method) {
    BButton button = new BButton(text(name));
    button.addEventLink(CommandEvent.class, target, method);
    return button;
  }
}
