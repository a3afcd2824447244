// Stand-in for the platform's progress and log of a backup or restore.
package com.mellavex.ecore.backuprestore;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the log lines, which also go to slf4j; nothing here cancels a run or shows its position. */
public class ProgressWithLeaf {
	private static final Logger log = LoggerFactory.getLogger(ProgressWithLeaf.class);
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private final List<String> logs = new ArrayList<>();

	public void setMessage(String msg) {
		log.info(msg);
	}

	public void checkCancel() {
	}

	public synchronized void addLogWithTime(String line) {
		logs.add(LocalDateTime.now().format(TIME) + " " + line);
		log.info(line);
	}

	public void step(int weight) {
	}

	public synchronized List<String> getLogs() {
		return new ArrayList<>(logs);
	}
}
