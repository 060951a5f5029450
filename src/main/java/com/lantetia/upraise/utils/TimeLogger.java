/*
 * Collects debug-only timing data in a static map keyed by a caller-chosen head name, each head
 * holding a list of entry and exit timestamps. Callers pair logEntry with logExit for the same
 * head, and printLast and printAverage then summarize each head in first-logged order. Every
 * method does nothing unless debug logging is enabled; in that case the print methods return an
 * empty list. All map access is synchronized on the class.
 */
package com.lantetia.upraise.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeLogger {

	private static final Logger LOG = LoggerFactory.getLogger(TimeLogger.class);
	
	/**
	 * LinkedHashMap keeps heads in the order they were first logged; a head's list is created only
	 * together with its first entry, so printLast can read its last element.
	 */
	private static Map<String, ArrayList<LogEntry>> times = new LinkedHashMap<String, ArrayList<LogEntry>>();
	
	public static synchronized void logEntry(String head) {
		if(LOG.isDebugEnabled()) {
			if(times.get(head) == null) {
				times.put(head, new ArrayList<LogEntry>());
			}
			ArrayList<LogEntry> timeLogs = times.get(head);
			timeLogs.add(new LogEntry(System.currentTimeMillis()));
		}
	}
	
	public static void logExit(String head) {
		logExit(head, null);
	}
	
	/**
	 * Closes the most recent entry whose exit is not yet set, scanning from the end, so nested
	 * timings under one head close innermost first: with two open entries, the first logExit
	 * closes the second. An exit with no open entry only logs a warning.
	 */
	public static synchronized void logExit(String head, String info) {
		if(LOG.isDebugEnabled()) {
			if(times.get(head) == null) {
				LOG.debug("Warning entry log time was not logged for head "+head);
			} else {
				ArrayList<LogEntry> timeLogs = times.get(head);
				LogEntry log = null;
				for(int i = timeLogs.size()-1; i >= 0 && log == null; i--) {
					if(timeLogs.get(i).getExit() <= 0) {
						log = timeLogs.get(i);
					}
				}
				if(log != null) {
					log.setExit(System.currentTimeMillis(), info);
				} else {
					LOG.debug("Warning no open entry log time found for head "+head);
				}
			}
		}
	}
	
	public static synchronized List<String> printLast() {
		List<String> logMsgs = new ArrayList<>();
		if(LOG.isDebugEnabled()) {
			LOG.debug("################################################################# Last call timer logs");
			for(String head : times.keySet()) {
				ArrayList<LogEntry> timeLogs = times.get(head);
				if(timeLogs != null) {
					String lmsg = "";
					// Only the newest entry is reported: its duration when closed, otherwise the
					// time elapsed since it started.
					LogEntry logEntry = timeLogs.get(timeLogs.size()-1);
					if(logEntry.getExit() > 0) {
						StringBuilder stmt = new StringBuilder("Time taken for ").append(head)
						.append(" = ").append(logEntry.getExit() - logEntry.getEntry());
						if (null != logEntry.getInfo()) {
							stmt = stmt.append(" with info = " + logEntry.getInfo());
						}
						lmsg = stmt.toString();
					} else {
						StringBuilder stmt = new StringBuilder("Still executing, time taken so for ").append(head)
						.append(" = ").append(System.currentTimeMillis() - logEntry.getEntry());
						lmsg = stmt.toString();
					}
					LOG.debug(lmsg);
					logMsgs.add(lmsg);
				}
			}
			LOG.debug("#################################################################");
		}
		return logMsgs;
	}
	
	public static synchronized List<String> printAverage() {
		List<String> logMsgs = new ArrayList<>();
		if(LOG.isDebugEnabled()) {
			LOG.debug("################################################################# Average timer logs");
			for(String head : times.keySet()) {
				ArrayList<LogEntry> timeLogs = times.get(head);
				if(timeLogs != null) {
					long totalTime = 0;
					int timeLogsSize = 0, inProgress = 0;
					// The average covers closed entries only; e.g. durations 100 and 300 with one
					// open entry give 200.0 and an in-progress count of 1.
					for(LogEntry log : timeLogs) {
						if(log.getExit() > 0) {
							totalTime += log.getExit() - log.getEntry();
							timeLogsSize++;
						} else {
							inProgress++;
						}
					}
					String lmsg = "Avg time taken for "+head+" for last "+timeLogsSize+" calls = " + (timeLogsSize > 0 ? Double.valueOf(totalTime).doubleValue()/timeLogsSize : 0.0);
					if(inProgress > 0) lmsg += ", execution still in progress for " + inProgress;
					LOG.debug(lmsg);
					logMsgs.add(lmsg);
				}
			}
			LOG.debug("#################################################################");
		}
		return logMsgs;
	}
}
