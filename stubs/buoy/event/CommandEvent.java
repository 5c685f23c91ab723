/* Stand-in for the buoy toolkit's CommandEvent: a button was pressed. */
package buoy.event;

public class CommandEvent {
}
