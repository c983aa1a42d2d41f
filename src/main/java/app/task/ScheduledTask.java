/*
 * Abstract TimerTask base adding no members; subclasses supply run().
 */
package app.task;

import java.util.TimerTask;

public abstract class ScheduledTask extends TimerTask {
}
