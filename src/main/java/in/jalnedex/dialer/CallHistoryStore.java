/*
 * Persists finished calls as one JSON array string under a single SharedPreferences key. add
 * encodes the new entry first, copies the stored entries after it and writes the whole array back,
 * so index 0 is always the most recently added call. load turns each JSON object back into an
 * Item. Every public method is synchronized on the class, so the read-then-write in add cannot
 * interleave with another add or a clear.
 */
package in.jalnedex.dialer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finished calls, kept as a JSON list in SharedPreferences, newest first.
 */
public final class CallHistoryStore {
    private static final String PREFS = "jalnedex_history";
    private static final String KEY_CALLS = "calls";

    private CallHistoryStore() {}

    public static final class Item {
        public final String remote;
        public final boolean incoming;
        public final String outcome;
        public final long startedAt;
        public final long durationSec;

        public Item(String remote, boolean incoming, String outcome, long startedAt, long durationSec) {
            this.remote = remote;
            this.incoming = incoming;
            this.outcome = outcome;
            this.startedAt = startedAt;
            this.durationSec = durationSec;
        }
    }

    /**
     * Array slots that are not JSON objects are skipped. Missing fields come back as an empty
     * string, false or 0 through the opt getters.
     */
    public static synchronized List<Item> load(Context context) {
        List<Item> items = new ArrayList<>();
        JSONArray calls = read(context);
        for (int i = 0; i < calls.length(); i++) {
            JSONObject o = calls.optJSONObject(i);
            if (o != null) items.add(new Item(o.optString("remote"), o.optBoolean("incoming"), o.optString("outcome"), o.optLong("startedAt"), o.optLong("durationSec")));
        }
        return items;
    }

    public static synchronized void add(Context context, Item item) {
        JSONArray calls = new JSONArray();
        try {
            calls.put(new JSONObject().put("remote", item.remote).put("incoming", item.incoming).put("outcome", item.outcome)
                    .put("startedAt", item.startedAt).put("durationSec", item.durationSec));
        } catch (JSONException e) {
            // An entry that cannot be encoded is dropped, and the stored history is left as it
            // was.
            return;
        }
        JSONArray old = read(context);
        for (int i = 0; i < old.length(); i++) calls.put(old.opt(i));
        prefs(context).edit().putString(KEY_CALLS, calls.toString()).apply();
    }

    public static synchronized void clear(Context context) {
        prefs(context).edit().remove(KEY_CALLS).apply();
    }

    private static JSONArray read(Context context) {
        try {
            // A missing key reads as an empty array. Stored text that fails to parse also gives an
            // empty array, so the next add replaces it.
            return new JSONArray(prefs(context).getString(KEY_CALLS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
