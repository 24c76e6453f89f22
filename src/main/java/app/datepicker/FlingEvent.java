/*
 * Event that carries a horizontal fling velocity posted on the event bus.
 */
package app.datepicker;

public class FlingEvent {
    public final float velocity;
   public FlingEvent(float velocity) {
       this.velocity = velocity;
   }

}
