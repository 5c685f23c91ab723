/*
 * Stand-in for the buoy UI toolkit's Widget (not served by any registry here): a small
 * replacement over Swing. addEventLink calls the named method of the target, private ones
 * too, with the event or without it.
 */
package buoy.widget;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Widget {
  protected Component component;
  protected ArrayList links = new ArrayList();

  public Component getComponent() { return component; }

  public void setVisible(boolean visible) { component.setVisible(visible); }

  public void setEnabled(boolean enabled) { component.setEnabled(enabled); }

  public boolean isEnabled() { return component.isEnabled(); }

  public void repaint() { component.repaint(); }

  public void addEventLink(Class eventType, Object target, String method) {
    links.add(new Object[] {eventType, target, method});
  }

  /** Calls every linked method whose event type this event is. */
  public void dispatchEvent(Object event) {
    for (int i = 0; i < links.size(); i++) {
      Object[] link = (Object[]) links.get(i);
      if (((Class) link[0]).isInstance(event)) invoke(link[1], (String) link[2], event);
    }
  }

  private static void invoke(Object target, String name, Object event) {
    for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
      Method[] methods = c.getDeclaredMethods();
      for (int i = 0; i < methods.length; i++) {
        Class[] params = methods[i].getParameterTypes();
        if (!methods[i].getName().equals(name) || params.length > 1
            || params.length == 1 && !params[0].isInstance(event)) continue;
        try {
          methods[i].setAccessible(true);
          methods[i].invoke(target, params.length == 0 ? new Object[0] : new Object[] {event});
        } catch (InvocationTargetException e) {
          Throwable cause = e.getCause();
          if (cause instanceof RuntimeException) throw (RuntimeException) cause;
          if (cause instanceof Error) throw (Error) cause;
          throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
        return;
      }
    }
    throw new IllegalArgumentException("no method " + name + " in " + target.getClass());
  }
}
