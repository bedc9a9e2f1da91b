/*
 * Loads call records from CallHistoryStore into a list, or shows an empty-state label when there
 * are none. Tapping a record returns its remote user part to the caller as RESULT_OK with
 * EXTRA_NUMBER. onCreate lays the screen out edge to edge and pads it for the system bars, then
 * reload fills the list. The adapter reads the items field directly, so reload reassigns items and
 * installs a new adapter together; Clear wipes the store and then calls reload.
 */
package in.jalnedex.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity {
    /**
     * Key of the result extra that carries the cleaned remote number.
     */
    public static final String EXTRA_NUMBER = "number";

    private ListView list;
    private TextView empty;
    private List<CallHistoryStore.Item> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the decor no longer fitting system windows, content draws behind the bars. The
        // inset listener below pads the root by the bar sizes so nothing sits under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_history);

        View root = findViewById(R.id.historyRoot);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for an inset pass so the padding is applied on the first layout.
        ViewCompat.requestApplyInsets(root);

        list = findViewById(R.id.historyList);
        empty = findViewById(R.id.historyEmpty);
        findViewById(R.id.historyBack).setOnClickListener(v -> finish());
        findViewById(R.id.historyClear).setOnClickListener(v -> clearHistory());

        reload();

        list.setOnItemClickListener((parent, view, position, id) -> {
            // Position indexes items directly, because the adapter is backed by this same list.
            String remote = cleanRemote(items.get(position).remote);
            Intent data = new Intent().putExtra(EXTRA_NUMBER, remote);
            setResult(RESULT_OK, data);
            finish();
        });
    }

    private void reload() {
        items = CallHistoryStore.load(this);
        boolean isEmpty = items.isEmpty();
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        list.setAdapter(new HistoryAdapter());
    }

    private void clearHistory() {
        // With nothing stored, no confirmation dialog is shown.
        if (items == null || items.isEmpty()) return;
        new AlertDialog.Builder(this)
                .setTitle("Clear call history?")
                .setMessage("This removes the locally stored JalneDex call list from this phone.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (d, w) -> {
                    CallHistoryStore.clear(this);
                    reload();
                })
                .show();
    }

    // Reduces a SIP URI to its user part (drops "sip:" and the "@host" suffix).
    private String cleanRemote(String remote) {
        if (remote == null) return "";
        String out = remote;
        if (out.startsWith("sip:")) out = out.substring(4);
        int at = out.indexOf('@');
        // at > 0 keeps a string that starts with '@' whole. "sip:1001@h" becomes "1001"; "1001"
        // stays "1001".
        if (at > 0) out = out.substring(0, at);
        return out;
    }

    private final class HistoryAdapter extends BaseAdapter {
        /**
         * One formatter per adapter, in the device locale: day, short month and 12-hour time with
         * AM/PM.
         */
        private final SimpleDateFormat fmt = new SimpleDateFormat("dd MMM, h:mm a", Locale.getDefault());

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a layout is inflated only when none is supplied.
            if (convertView == null) convertView = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.item_history, parent, false);
            CallHistoryStore.Item item = items.get(position);
            TextView dir = convertView.findViewById(R.id.historyDirection);
            TextView remote = convertView.findViewById(R.id.historyRemote);
            TextView meta = convertView.findViewById(R.id.historyMeta);

            dir.setText(item.incoming ? "↙" : "↗");
            remote.setText(cleanRemote(item.remote));
            // 125 seconds gives m=2 and s=5, shown as "02:05". Minutes are not capped, so 3725
            // seconds shows "62:05".
            long m = item.durationSec / 60;
            long s = item.durationSec % 60;
            meta.setText((item.incoming ? "Incoming" : "Outgoing") + " · " + item.outcome + " · "
                    + fmt.format(new Date(item.startedAt)) + " · " + String.format(Locale.getDefault(), "%02d:%02d", m, s));
            return convertView;
        }
    }
}
