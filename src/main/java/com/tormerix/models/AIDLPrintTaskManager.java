package com.tormerix.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements of the JSON receipt being printed, in order.
 */
public class AIDLPrintTaskManager {

	/**
	 * One static list for the process; call clearTask before loading the next receipt or old
	 * elements stay.
	 */
	private static final List<AIDLPrintModel> tasks = new ArrayList<AIDLPrintModel>();

	public static void addTask(AIDLPrintModel model) {
		tasks.add(model);
	}

	public static int getTaskSize() {
		return tasks.size();
	}

	public static AIDLPrintModel getTask(int index) {
		return tasks.get(index);
	}

	public static void clearTask() {
		tasks.clear();
	}
}
