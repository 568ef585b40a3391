package com.velnemex.velnemex.jobs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velnemex.velnemex.AppTestSupport;
import com.velnemex.velnemex.MainActivity;
import com.velnemex.velnemex.R;
import com.velnemex.velnemex.SSActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** What the job tests share: drawer rows, views found by text, MoreDialog rows, the stand-in server's data. */
final class JobSupport {
    private JobSupport() {
    }

    /** Taps the first drawer row whose name starts with the given text, once the drawer lists it. */
    static void drawer(MainActivity activity, String name) {
        drawer(activity, name, item -> String.valueOf(item.get("name")).startsWith(name));
    }

    /** Taps the drawer's MY TEAMS row of the team (PersistentNavAdapter's CELL_SUBD_TEAM, 6). */
    static void drawerTeam(MainActivity activity, int teamId) {
        drawer(activity, "team " + teamId, item -> Integer.valueOf(6).equals(item.get("type")) && Integer.valueOf(teamId).equals(item.get("id")));
    }

    private static void drawer(MainActivity activity, String what, Predicate<Map> row) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        AppTestSupport.waitFor("drawer row " + what, () -> drawerRow(drawer, row) > 0);
        drawer.performItemClick(null, drawerRow(drawer, row), 0);
    }

    private static int drawerRow(ListView drawer, Predicate<Map> row) {
        for (int p = 1; p < drawer.getAdapter().getCount(); p++) {
            Object item = drawer.getItemAtPosition(p);
            if (item instanceof Map && row.test((Map) item)) return p;
        }
        return -1;
    }

    /** The first view under root showing exactly this text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view under root whose text contains the part, or null. */
    static TextView showing(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = showing(((ViewGroup) root).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text under root, for failure messages. */
    static String texts(View root) {
        if (root instanceof TextView) return ((TextView) root).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) sb.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Taps the text's nearest clickable view, as a finger on the text does. */
    static void tapText(View root, String text) {
        View v = text(root, text);
        if (v == null) fail("no view shows " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** The chat row showing the post's text, scrolled into view; null if no row shows it. */
    static View chatRow(RecyclerView list, String userText) {
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView t = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.user_text);
            if (t != null && t.getText().toString().endsWith(userText)) return holder.itemView;
        }
        return null;
    }

    /** The first child fragment of the given type. */
    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Row titles of the MoreDialog now showing. */
    static List<String> moreTitles(SSActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = moreList(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(moreRow(activity, list, i).first);
        return titles;
    }

    /** Taps the MoreDialog row with this title. */
    static void tapMore(SSActivity activity, String title) {
        RecyclerView list = moreList(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Pair row = moreRow(activity, list, i);
            if (row.first.equals(title)) {
                Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("more_dialog");
                row.view.performClick();
                AppTestSupport.waitFor("the dialog closed", () -> !dialog.isAdded());
                return;
            }
        }
        fail("no row " + title + " in " + moreTitles(activity));
    }

    private static RecyclerView moreList(SSActivity activity) {
        AppTestSupport.waitFor("the more dialog", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("more_dialog");
            return f instanceof DialogFragment && f.isAdded() && f.getView() != null;
        });
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("more_dialog").getView().findViewById(R.id.action_list);
    }

    private static final class Pair {
        final String first;
        final View view;

        Pair(String first, View view) {
            this.first = first;
            this.view = view;
        }
    }

    @SuppressWarnings("unchecked")
    private static Pair moreRow(SSActivity activity, RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        return new Pair(((TextView) row.itemView.findViewById(R.id.more_action_title)).getText().toString(), row.itemView);
    }

    /** A table of the stand-in server's data (Backend's field of that name), read in this JVM. */
    @SuppressWarnings("unchecked")
    static Map<Integer, Map<String, Object>> table(String name) {
        try {
            Object backend = backend();
            Field f = backend.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (Map<Integer, Map<String, Object>>) f.get(backend);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a row of the table has all the given key/value pairs. */
    static boolean hasRow(String table, Object... kv) {
        List<Map<String, Object>> rows;
        try {
            Object backend = backend();
            synchronized (backend) { // the server's calls hold it
                rows = new ArrayList<>(table(table).values());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Map<String, Object> row : rows) {
            boolean all = true;
            for (int i = 0; i < kv.length; i += 2) all &= kv[i + 1] == null ? row.get(kv[i]) == null : kv[i + 1].equals(row.get(kv[i]));
            if (all) return true;
        }
        return false;
    }

    /** The server runs in this JVM, started by the class rule outside the test's sandbox. */
    private static Object backend() throws ReflectiveOperationException {
        for (ClassLoader loader : new ClassLoader[]{JobSupport.class.getClassLoader(), ClassLoader.getSystemClassLoader()}) {
            Class<?> c = Class.forName("com.velnemex.standin.server.StandInServer", true, loader);
            Field running = c.getDeclaredField("running");
            running.setAccessible(true);
            Object server = running.get(null);
            if (server != null) {
                Field backend = c.getDeclaredField("backend");
                backend.setAccessible(true);
                return backend.get(server);
            }
        }
        throw new IllegalStateException("the stand-in server is not running");
    }
}
