/*
 * Measures elapsed time that can be paused, resumed and set directly. Elapsed time is the pause
 * instant (while paused) or the current time (while running) minus baseTime. start moves baseTime
 * forward past the paused gap, so counting resumes where it stopped, and reset returns to zero and
 * paused.
 */
package com.service.reports;

import com.service.common.DateUtils.TimeSpan;

public class Stopwatch {
	public enum TimerState {
		PAUSED,
		RUNNING
	}

	private TimerState state;
	private long baseTime;
	private long pauseTime;

	public Stopwatch() {
		this.state = TimerState.PAUSED;
		reset();
	}

	/**
	 * After reset both fields are 0, so a fresh, paused stopwatch reports 0.
	 */
	private long elapsedMillis() {
		long base;
		if (this.state == TimerState.PAUSED) {
			base = this.pauseTime;
		} else {
			base = currentTime();
		}
		return base - this.baseTime;
	}

	private long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Breaks milliseconds into hours, minutes, seconds and tenths, and drops the remainder. For
	 * example, 3723456 ms gives 1 h, 2 min, 3 s and 400 ms, and 750 ms gives 700 ms.
	 */
	public static TimeSpan toDuration(long interval) {
		int hours;
		int minutes;
		int seconds;
		// décimos de segundo
		int millis;

		if (interval < 1000) {
			// Se menos de 1 segundo
			hours = 0;
			minutes = 0;
			seconds = 0;
			millis = (int) (interval / 100);
		} else if (interval < 60000) {
			// Se menos de 1 minuto
			hours = 0;
			minutes = 0;

			seconds = (int) (interval / 1000);
			millis = (int) ((interval - 1000 * (long) seconds) / 100);
		} else {
			hours = (int) (interval / 3600000);
			interval -= (long) hours * 3600000;
			minutes = (int) (interval / 60000);
			interval -= (long) minutes * 60000;
			seconds = (int) (interval / 1000);
			millis = (int) ((interval - 1000 * (long) seconds) / 100);
		}

		return new TimeSpan(hours, minutes, seconds, millis * 100);
	}

	public long getBaseTime() {
		return this.baseTime;
	}

	public TimeSpan getDuration() {
		return toDuration(elapsedMillis());
	}

	public boolean isRunning() {
		return this.state == TimerState.RUNNING;
	}

	public void pause() {
		// Pausing twice keeps the first pause instant.
		if (this.state != TimerState.PAUSED) {
			this.pauseTime = currentTime();
			this.state = TimerState.PAUSED;
		}
	}

	public void reset() {
		this.state = TimerState.PAUSED;
		this.baseTime = 0;
		this.pauseTime = 0;
	}

	public void setHoursMinutes(int hours, int minutes) {
		// Keeps the current seconds value while replacing the hours and minutes.
		setHoursMinutesSeconds(hours, minutes, getDuration().seconds);
	}

	public void setHoursMinutesSeconds(int hours, int minutes, int seconds) {
		TimeSpan interval = new TimeSpan(hours, minutes, seconds);

		this.baseTime = currentTime() - interval.toMillis();

		long base;
		// When paused, the value is measured against the pause instant, so the set value holds
		// steady until start.
		if (this.state == TimerState.PAUSED) {
			base = this.pauseTime;
		} else {
			base = currentTime();
		}
		this.baseTime = base - interval.toMillis();
	}

	public void start() {
		if (this.state != TimerState.RUNNING) {
			// Subtracting the elapsed value keeps the count continuous. If it was paused at 5000
			// ms elapsed, a later start sets baseTime to now minus 5000.
			this.baseTime = currentTime() - elapsedMillis();
			this.state = TimerState.RUNNING;
		}
	}
}
