package com.lantetia.upraise.utils;

/**
 * One timed call recorded by TimeLogger: the entry time, and once the call ends, the exit time
 * with optional info. The exit time stays 0 while the call is still running.
 */
public class LogEntry {

	private long entry;
	private long exit;
	private String info;

	public LogEntry(long entry) {
		this.entry = entry;
	}

	public long getEntry() {
		return entry;
	}

	public long getExit() {
		return exit;
	}

	public String getInfo() {
		return info;
	}

	public void setExit(long exit, String info) {
		this.exit = exit;
		this.info = info;
	}
}
