/*
 * Holds one application event for a takeover: its name, its params as JSON cargo and the activity,
 * all fixed at construction, plus a list of TakeoverExceptions that grows through addException.
 */
package galnofen.android.takeover;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.takeover.exception.TakeoverException;

import org.json.JSONObject;

/**
 * The application event a takeover answers: its name, its params and the activity it came from.
 */
public class TakeoverEvent {
	private final String event;
	private final JSONObject cargo;
	private final Activity activity;
	/**
	 * Starts empty and only grows; entries are never removed.
	 */
	private final List<TakeoverException> exceptions = new ArrayList<TakeoverException>();

	public TakeoverEvent(String event, JSONObject cargo, Activity activity) {
		this.event = event;
		this.cargo = cargo;
		this.activity = activity;
	}

	public String getEvent() {
		return event;
	}

	public JSONObject getCargo() {
		return cargo;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Exceptions are appended in call order, and duplicates are kept.
	 */
	public void addException(TakeoverException exception) {
		exceptions.add(exception);
	}
}
