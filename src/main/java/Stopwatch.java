/**
 * Stores a timer's duration, optional count and repeat flag, and stamps the start time in
 * milliseconds on construction.
 */
public class Stopwatch {
	long startTime;
	int duration;
	int count;
	
	boolean repeating;
	
	Stopwatch(int duration, boolean repeating){
		this.duration = duration;
		this.repeating = repeating;
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * The other constructor leaves count at 0.
	 */
	Stopwatch(int duration, int count, boolean repeating){
		this.duration = duration;
		this.count = count;
		this.repeating = repeating;
		startTime = System.currentTimeMillis();
	}
}
