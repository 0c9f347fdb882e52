/*
 * Drives the app under Robolectric for tests and command-line runs. The constructor resets cached
 * app statics and the click timestamp, routes AsyncTask work onto a paused executor, sizes
 * external storage, starts an AroServer on a folder, and fills the snapshot folder, the
 * preferences and the database from the device folder. launch() pushes the first activity onto a
 * stack of screens, and step() performs one user action. After launch and each step, settle()
 * alternates background tasks and the main looper, and follow() turns started and finishing
 * activities into pushes and pops logged to out. screen() renders the top activity and any showing
 * dialog as text, and stop() ends the server.
 */
package com.dorderio.sktar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorderio.sktar.dao.AroDao;
import com.dorderio.sktar.dao.DBHelper;
import com.dorderio.sktar.dao.SnapshotDao;
import com.dorderio.sktar.entity.PushInfo;
import com.dorderio.sktar.global.AppConstants;
import com.dorderio.sktar.history.HistoryFragmentActivity;
import com.dorderio.sktar.util.ClickUtil;
import com.dorderio.sktar.util.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import server.AroServer;

/**
 * The app's host under Robolectric: a device whose storage, database and server come from a
 * folder, the app's screens as a stack, and the user's steps on them.
 */
public class AppHost {

    /** One screen of the stack: an activity of the app, or an outside app (controller null) */
    private static class Screen {
        /**
         * Built with setup(), so the activity is already created, started and resumed when the
         * screen is pushed; null marks a screen that no activity of the app backs, and top()
         * reports it as null.
         */
        ActivityController<? extends Activity> controller;
        /**
         * Null only for the screen pushed by launch(), which close() then logs as "the app".
         */
        Intent intent;
        /**
         * Non-negative only when the screen was started for a result; close() hands a result back
         * to the screen below only in that case, so launch() uses -1.
         */
        int requestCode;
    }

    public final AroServer server;
    /**
     * The device's server/ folder when it exists, otherwise a fresh temporary folder, so tests can
     * add server files such as aro.json either way.
     */
    public final File serverFolder;
    public final Context app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks queue here and run only when runAll() is called in settle() or
     * runTasksAndRedrawList(), which lets a test choose when background work happens relative to
     * the main thread.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Index 0 is the launched activity and the last index is the screen on top.
     */
    private final List<Screen> stack = new ArrayList<Screen>();
    /**
     * Receives the "> step", "-> opened" and "<- closed" lines that tests search through
     * assertLogged.
     */
    private final PrintStream out;

    /**
     * Sets up the device from the folder (or an empty device for null): free storage, the server
     * stand-in on the port (0 for a free one) with the folder's server/ data, the snapshot/ images
     * the seed.sql rows, where "${base}" stands for the server's base URL, and the stored settings
     * of settings.properties ("FILE.KEY=VALUE", such as push.history_filter=history_remain).
     */
    public AppHost(File device, int port, PrintStream out) throws IOException {
        this.out = out;
        // The app's statics would keep an earlier test's database and clock.
        DBHelper helper = ReflectionHelpers.getStaticField(DBHelper.class, "instance");
        // The instance left by an earlier run is closed before the field is cleared, so its
        // database is released rather than dropped while open.
        if (helper != null) {
            helper.close();
        }
        // Clears each cached instance field so the next use in this run does not pick up one built
        // against an earlier run's application.
        for (Class<?> type : new Class<?>[] { DBHelper.class, SnapshotDao.class, AroDao.class }) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        // Half of Long.MIN_VALUE lies far in the past, yet a current time minus it still fits in a
        // long, which Long.MIN_VALUE itself would overflow.
        ReflectionHelpers.setStaticField(ClickUtil.class, "lastClickTime", Long.MIN_VALUE / 2);
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // 1 << 20 is 1,048,576 total blocks and 1 << 19 is 524,288 free and available blocks, so a
        // free-space check on external storage finds half of it free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);

        File serverData = device == null ? null : new File(device, "server");
        serverFolder = serverData != null && serverData.isDirectory() ? serverData
                : Files.createTempDirectory("server").toFile();
        server = new AroServer(serverFolder, port);
        // Written before settings.properties is read, so an entry for this same file and key there
        // replaces the server URL.
        app.getSharedPreferences(PushInfo.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PushInfo.KEY_PUSH_HOME_URL, server.getBaseUrl()).commit();

        File snapshotDir = new File(AppConstants.SNAPSHOT_DIR);
        // The snapshot folder's parent is passed to FileUtil.deleteFold, and the snapshot folder
        // is then made again with mkdirs, so the copies below have a folder to land in.
        FileUtil.deleteFold(snapshotDir.getParent());
        snapshotDir.mkdirs();
        // listFiles() gives null when the device is null or has no snapshot/ folder, and then
        // nothing is copied.
        File[] snapshots = device == null ? null : new File(device, "snapshot").listFiles();
        if (snapshots != null) {
            for (File snapshot : snapshots) {
                Files.copy(snapshot.toPath(), new File(snapshotDir, snapshot.getName()).toPath());
            }
        }
        File settings = device == null ? null : new File(device, "settings.properties");
        if (settings != null && settings.isFile()) {
            Properties properties = new Properties();
            properties.load(Files.newBufferedReader(settings.toPath(), StandardCharsets.UTF_8));
            for (String key : properties.stringPropertyNames()) {
                // The key splits at its first dot: "push.history_filter" writes key
                // "history_filter" in preferences file "push". A key with no dot gives -1 here and
                // substring throws. Every value is stored as a string.
                int dot = key.indexOf('.');
                app.getSharedPreferences(key.substring(0, dot), Context.MODE_PRIVATE).edit()
                        .putString(key.substring(dot + 1), properties.getProperty(key)).commit();
            }
        }
        // The seed runs last because sql() swaps "${base}" for the URL of the server started
        // above.
        File seed = device == null ? null : new File(device, "seed.sql");
        if (seed != null && seed.isFile()) {
            sql(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs the statements, one a line or more, each ended with ";" at a line's end.
     */
    public void sql(String statements) {
        // The regex splits only at ";" followed by optional whitespace and then a newline or the
        // end, so "A;\nB;" gives "A" and "B", while a ";" in the middle of a line stays inside its
        // statement. Blank pieces are skipped by the check below.
        for (String statement : statements.replace("${base}", server.getBaseUrl()).split(";\\s*(\n|$)")) {
            if (!statement.trim().isEmpty()) {
                DBHelper.getInstance(app).getWritableDatabase().execSQL(statement);
            }
        }
    }

    /**
     * Starts the manifest's launcher activity and lets its tasks finish.
     */
    public HistoryFragmentActivity launch() {
        Screen screen = new Screen();
        // setup() takes the activity through create, start and resume, so any AsyncTasks it starts
        // wait on the paused executor until the settle() below.
        screen.controller = Robolectric.buildActivity(HistoryFragmentActivity.class).setup();
        screen.requestCode = -1;
        stack.add(screen);
        settle();
        return (HistoryFragmentActivity) top();
    }

    /**
     * @return the activity on top, or null when an outside app is or none
     */
    public Activity top() {
        // The stack is empty once back has closed the last screen.
        if (stack.isEmpty()) {
            return null;
        }
        Screen screen = stack.get(stack.size() - 1);
        return screen.controller == null ? null : screen.controller.get();
    }

    /**
     * Runs the background tasks and the main thread until both are idle, a second at a time, and
     * follows the activities that were started or finished.
     */
    public void settle() {
        // Idling the main looper for a second also advances the clock, so delayed messages due
        // within that second run. The loop repeats while tasks have posted to the main thread or
        // the main thread has queued tasks, so a step ends only when both are quiet.
        do {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            follow();
        } while (executor.hasQueuedTasks() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Lets the main thread finish, then runs the queued background tasks alone, leaving what they
     * post to the main thread queued, and meanwhile lays out the shown list again, as a redraw does.
     */
    public void runTasksAndRedrawList() {
        // The main thread is idled first so that tasks its pending messages would queue are queued
        // before runAll(). The tasks' posted results are then left waiting, which shows the list
        // as it is drawn mid-sync.
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        ListView list = shownList();
        // Measuring EXACTLY at the list's current width and height and laying it out at its
        // current bounds rebuilds its rows from the adapter without changing its size.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /**
     * Turns activities that were started or are finishing into stack changes. It loops because one
     * change can cause another, for example a result that makes the screen below start a new
     * activity, and it stops after a pass with no change or when the stack is empty.
     */
    private void follow() {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            // Started intents are read from the nearest real activity. If only screens without an
            // activity remain, anyActivity() throws.
            ShadowActivity shadow = shadowOf(anyActivity());
            Intent started = shadow.getNextStartedActivity();
            ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
            int requestCode = -1;
            // The for-result entry counts only when it holds this very intent object; it is then
            // consumed and its request code kept, and a plain start keeps -1.
            if (started != null && forResult != null && forResult.intent == started) {
                requestCode = shadow.getNextStartedActivityForResult().requestCode;
            }
            // Closing runs before opening, so an activity that finished and started another in the
            // same pass is removed first and the new screen goes on top of the one below it. The
            // other order would pop the new screen.
            if (top() != null && top().isFinishing()) {
                close();
                changed = true;
            }
            if (started != null) {
                open(started, requestCode);
                changed = true;
            }
        }
    }

    /**
     * Searches from the top down and skips screens without an activity, so an outside app on top
     * still lets the activity under it be asked about starts.
     */
    private Activity anyActivity() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller != null) {
                return stack.get(i).controller.get();
            }
        }
        throw new IllegalStateException("no activity");
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        Screen screen = new Screen();
        screen.intent = intent;
        screen.requestCode = requestCode;
        // Only a real activity on top is paused and stopped; a screen without an activity has
        // nothing to stop.
        if (top() != null) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        ComponentName component = intent.getComponent();
        // Only intents naming a class of this package become activities, built from that class
        // with the intent. Implicit actions, choosers and other packages become screens without a
        // controller.
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
                screen.controller = Robolectric.buildActivity(type, intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        stack.add(screen);
        out.println("-> opened " + describe(intent));
    }

    /**
     * Closes the top screen, hands its result to the activity below and resumes that one.
     */
    private void close() {
        // An outside app returns RESULT_CANCELED with no data. A real activity gives what it set
        // with setResult and is then taken through pause, stop and destroy.
        Screen screen = stack.remove(stack.size() - 1);
        int resultCode = Activity.RESULT_CANCELED;
        Intent data = null;
        if (screen.controller != null) {
            resultCode = shadowOf(screen.controller.get()).getResultCode();
            data = shadowOf(screen.controller.get()).getResultIntent();
            screen.controller.pause().stop().destroy();
        }
        // For example "<- closed .history.detail.GifHistoryDetailActivity {aro_info=a3}". The
        // result and its extras are added only for screens started with a request code.
        out.println("<- closed " + (screen.intent == null ? "the app" : describe(screen.intent))
                + (screen.requestCode >= 0 ? ", result " + resultCode + extras(data) : ""));
        if (top() != null) {
            // The result is delivered before the screen below restarts and resumes, the order in
            // which Android calls onActivityResult before onResume.
            if (screen.requestCode >= 0) {
                shadowOf(top()).callOnActivityResult(screen.requestCode, resultCode, data);
            }
            // top() being non-null means the screen below has a controller; when an outside app is
            // below, nothing is resumed.
            stack.get(stack.size() - 1).controller.restart().resume();
        }
    }

    private static String describe(Intent intent) {
        // A chooser is logged as the intent it wraps, so a share reads as the SEND action rather
        // than as the chooser.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // An explicit intent gives its short class name, such as
        // ".history.detail.ImageHistoryDetailActivity"; otherwise the action is followed by the
        // data URI and " in " plus the package, each only when set.
        String what = intent.getComponent() != null ? intent.getComponent().getShortClassName()
                : intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
                + (intent.getPackage() != null ? " in " + intent.getPackage() : "");
        return what + extras(intent);
    }

    /**
     * Gives "" for a null intent or one without extras, otherwise " {key=value, ...}". AroInfo
     * values are shown by their aroId, as in "aro_info=a1".
     */
    private static String extras(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent != null && intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                sb.append(sb.length() == 0 ? " {" : ", ").append(key).append("=")
                        .append(value instanceof com.dorderio.sktar.entity.AroInfo
                                ? ((com.dorderio.sktar.entity.AroInfo) value).aroId : value);
            }
        }
        return sb.length() == 0 ? "" : sb.append("}").toString();
    }

    /**
     * Does one step of the user: "row N" taps a row of the shown list, "back" presses back,
     * "rm NAME" deletes the screenshot file NAME outside the app,
     * "id NAME" taps the view of that id, "landscape" or "portrait" turns the device, and any
     * other text taps the shown view with that text ("TEXT@N" the N-th such view, from 0;
     * "TEXT*2" taps it twice in a row, before the app moves on).
     */
    public void step(String step) {
        out.println("> " + step);
        // The dialog is looked up once before the step, so a dialog the step itself opens does not
        // change where this step acts.
        Dialog dialog = dialog();
        if (step.startsWith("row ")) {
            int position = Integer.parseInt(step.substring(4));
            ListView list = shownList();
            // Selecting the position and settling lays out its row first, so the row can be found
            // among the children by its offset from the first visible position.
            list.setSelection(position);
            settle();
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else if (step.startsWith("rm ")) {
            // The file is deleted without telling the app, which notices only when it next looks.
            new File(AppConstants.SNAPSHOT_DIR, step.substring(3)).delete();
        } else if (step.equals("back")) {
            if (dialog != null) {
                // Both down and up are sent, since Dialog reacts to back when the key comes up
                // after being pressed.
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (top() == null) {
                // An outside app on top is closed directly and returns RESULT_CANCELED to the
                // screen below.
                close();
            } else {
                // A finish this causes is picked up by follow() during the settle() at the end.
                top().onBackPressed();
            }
        } else if (step.equals("landscape") || step.equals("portrait")) {
            // "+land" and "+port" change only the orientation of the current qualifiers; the top
            // screen must be a real activity, since its controller applies the change.
            RuntimeEnvironment.setQualifiers(step.equals("landscape") ? "+land" : "+port");
            Configuration configuration = app.getResources().getConfiguration();
            stack.get(stack.size() - 1).controller.configurationChange(configuration);
        } else {
            // "Share@1*2" gives two taps on "Share@1" with no settling between them, so the second
            // tap lands before any task or message from the first has run.
            int times = step.endsWith("*2") ? 2 : 1;
            step = step.endsWith("*2") ? step.substring(0, step.length() - 2) : step;
            // The dialog, when one shows, takes the taps, and otherwise the top activity's window
            // does.
            View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
            View view;
            if (step.startsWith("id ")) {
                view = root.findViewById(app.getResources().getIdentifier(step.substring(3), "id", app.getPackageName()));
            } else {
                // The index counts only when "@" is after the first character, so text starting
                // with "@" is matched whole. Text with an "@" but no number after it, such as
                // "a@b", makes parseInt throw.
                int at = step.lastIndexOf('@');
                List<View> found = new ArrayList<View>();
                find(root, at > 0 ? step.substring(0, at) : step, found);
                int index = at > 0 ? Integer.parseInt(step.substring(at + 1)) : 0;
                // Matches are in depth-first order, so "OK@1" needs at least two shown views
                // reading "OK".
                if (found.size() <= index) {
                    throw new IllegalArgumentException("nothing shown reads \"" + step + "\"");
                }
                view = found.get(index);
            }
            // Climbs from a text to its nearest clickable ancestor, for example a label inside a
            // clickable row. At the root it clicks what it reached.
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            for (int i = 0; i < times; i++) {
                view.performClick();
            }
        }
        // Every step ends settled, so screen() right after reads the finished result.
        settle();
    }

    /**
     * Hidden views and their whole subtrees are skipped, and only the full text matches, with no
     * trimming or partial match.
     */
    private static void find(View view, String text, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /**
     * Takes the first shown ListView in depth-first order under the top activity; with none,
     * get(0) throws.
     */
    private ListView shownList() {
        List<View> lists = new ArrayList<View>();
        collect(top().getWindow().getDecorView(), ListView.class, lists);
        return (ListView) lists.get(0);
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        // A match is collected without its children, so a list inside a list is not collected
        // again.
        if (view.isShown() && type.isInstance(view)) {
            found.add(view);
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * @return the dialog that shows, or null
     */
    public Dialog dialog() {
        // A dismissed dialog reads as none, so back with no dialog showing goes to the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * @return what the screen shows: its visible texts, buttons, images and list rows, and the
     *         dialog over it
     */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        if (stack.isEmpty()) {
            return "(the app has closed)\n";
        }
        if (top() == null) {
            return "(an outside app shows: back returns)\n";
        }
        sb.append("== ").append(top().getClass().getSimpleName()).append(" ==\n");
        print(top().getWindow().getDecorView(), sb, false);
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("-- dialog --\n");
            print(dialog.getWindow().getDecorView(), sb, false);
        }
        return sb.toString();
    }

    /**
     * Prints the view; in a list row the selection that a non-touch ListView shows is left out.
     */
    private void print(View view, StringBuilder sb, boolean inRow) {
        // A hidden view prints nothing, and neither do its children. ListView and WebView are
        // themselves ViewGroups, so they are tested before the general ViewGroup branch.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                int position = list.getFirstVisiblePosition() + i;
                // Footer rows are left out because the adapter count includes them. With 3 items
                // and 1 footer the count is 4, so positions 0 to 2 print.
                if (position < list.getAdapter().getCount() - list.getFooterViewsCount()) {
                    StringBuilder row = new StringBuilder();
                    print(list.getChildAt(i), row, true);
                    // A row's lines are trimmed and joined with " | ", as in "row 0: <image
                    // 120x90> | Dancer | ...".
                    sb.append("row ").append(position).append(": ").append(row.toString().trim().replace("\n", " | "))
                            .append("\n");
                }
            }
        } else if (view instanceof WebView) {
            // Shows the base URL of the last loadDataWithBaseURL and the layout width and height;
            // nothing comes after "<web: " when no data was loaded.
            sb.append("<web: ").append(shadowOf((WebView) view).getLastLoadDataWithBaseURL() == null ? ""
                    : shadowOf((WebView) view).getLastLoadDataWithBaseURL().baseUrl + " " + view.getLayoutParams().width
                    + "x" + view.getLayoutParams().height).append(">\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), sb, inRow);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons are bracketed; "(disabled)" is added for disabled views, and "(selected)" is
            // dropped inside rows as the method comment explains.
            boolean isButton = view instanceof android.widget.Button;
            sb.append(isButton ? "[" : "").append(((TextView) view).getText()).append(isButton ? "]" : "")
                    .append(view.isEnabled() ? "" : " (disabled)").append(view.isSelected() && !inRow ? " (selected)" : "")
                    .append("\n");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            sb.append("<").append(image(((ImageView) view).getDrawable())).append(">\n");
        } else if (view instanceof ProgressBar) {
            sb.append("(loading)\n");
        }
    }

    private String image(Drawable drawable) {
        // A drawable made from a resource prints its entry name, such as "thumb_noimage".
        // Otherwise a bitmap prints its size with a "recycled" mark when recycled, and anything
        // else prints its class name.
        int resId = shadowOf(drawable).getCreatedFromResId();
        if (resId > 0) {
            return app.getResources().getResourceEntryName(resId);
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return (((BitmapDrawable) drawable).getBitmap().isRecycled() ? "recycled image " : "image ")
                    + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
        }
        return drawable.getClass().getSimpleName();
    }

    /**
     * Stops the server; HostTest calls this after each test and Start calls it in a finally block.
     */
    public void stop() {
        server.stop();
    }
}
