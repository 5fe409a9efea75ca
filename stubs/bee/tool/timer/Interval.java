package bee.tool.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the framework's bee.tool.timer.Interval: calls go() every time milliseconds, first
 * after one interval, on a daemon thread; a run that is still going delays the next.
 */
public abstract class Interval {

	public Interval(int time) {
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				go();
			}
		}, time, time);
	}

	protected abstract void go();
}
