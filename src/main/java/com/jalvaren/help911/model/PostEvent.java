/*
 * Records one post with its timestamp, contact count and test flag, converting it to and from
 * short-keyed JSON. Events are stamped with the current time when they are created, and
 * getRecentEvents keeps only those inside a window of the given number of hours. The no-argument
 * constructor exists for fromJson, which fills every field from the JSON.
 */
package com.jalvaren.help911.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostEvent implements TimeEvent {


	private static final String EVENT_TIME = "time";
	/**
	 * These are the short JSON keys. Data that was already stored depends on them keeping the same
	 * values.
	 */
	private static final String CONTACTS_COUNT = "c_c";
	private static final String TEST = "test";

	private long time;

	private int contactsCount;

	private boolean test;

    public PostEvent() {
    }

    public PostEvent(int contactsCount, boolean test) {
		this.contactsCount = contactsCount;
		this.test = test;
		this.time = System.currentTimeMillis();
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getContactsCount() {
		return contactsCount;
	}

	public void setContactsCount(int contactsCount) {
		this.contactsCount = contactsCount;
	}

	public boolean isTest() {
		return test;
	}

	public void setTest(boolean test) {
		this.test = test;
	}

	/**
	 * All three keys are required. A missing or mistyped key wraps the JSONException in a
	 * RuntimeException instead of returning a partial event.
	 */
	public static PostEvent fromJson(JSONObject json) {
        try {
            final PostEvent postEvent = new PostEvent();
            postEvent.time = json.getLong(EVENT_TIME);
            postEvent.contactsCount = json.getInt(CONTACTS_COUNT);
            postEvent.test = json.getBoolean(TEST);
			return postEvent;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<PostEvent> getRecentEvents(List<PostEvent> postEvents, int hours) {
		final List<PostEvent> recentEvents = new ArrayList<>(postEvents.size());
		// The long literal makes the multiplication 64-bit. For example, hours = 24 gives a cutoff
		// 86,400,000 ms before now.
		final long cutoff = System.currentTimeMillis() - (hours * 3600000L);
		for (PostEvent postEvent : postEvents) {
			// The comparison is strict, so an event exactly at the cutoff is dropped. An empty
			// input list gives an empty list.
			if (postEvent.getTime() > cutoff) {
				recentEvents.add(postEvent);
			}
		}
		return recentEvents;
	}

	public static JSONArray toJson(Iterable<PostEvent> postEvents) {
		final JSONArray jsonArray = new JSONArray();
		for (PostEvent postEvent : postEvents) {
			jsonArray.put(postEvent.toJson());
		}
		return jsonArray;
	}

	public JSONObject toJson() {
        try {
            final JSONObject postEvent = new JSONObject();
            postEvent.put(EVENT_TIME, time);
            postEvent.put(CONTACTS_COUNT, contactsCount);
            postEvent.put(TEST, test);
            return postEvent;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
