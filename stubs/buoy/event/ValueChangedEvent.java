/* Stand-in for the buoy toolkit's ValueChangedEvent: a choice changed its selection. */
package buoy.event;

public class ValueChangedEvent {
}
