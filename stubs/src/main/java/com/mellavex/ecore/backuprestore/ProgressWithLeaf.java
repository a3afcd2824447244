// Stand-in for the platform's progress and log of a backup or restore.
package com.mellavex.ecore.backuprestore;

import com.mellavex.util.CancelException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the log lines and the progress position; lines also go to slf4j. */
public class ProgressWithLeaf {
	private static final Logger log = LoggerFactory.getLogger(ProgressWithLeaf.class);
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private final List<String> logs = new ArrayList<>();
	private volatile boolean cancelled;
	private int position;

	public void setMessage(String msg) {
		log.info(msg);
	}

	/** Throws CancelException once cancel() was called. */
	public void checkCancel() {
		if (cancelled)
			throw new CancelException();
	}

	public void cancel() {
		cancelled = true;
	}

	public synchronized void addLogWithTime(String line) {
		logs.add(LocalDateTime.now().format(TIME) + " " + line);
		log.info(line);
	}

	/** Advances the position by weight. */
	public synchronized void step(int weight) {
		position += weight;
	}

	public synchronized int getPosition() {
		return position;
	}

	public synchronized List<String> getLogs() {
		return new ArrayList<>(logs);
	}
}
