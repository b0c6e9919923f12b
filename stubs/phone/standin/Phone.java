// The phone host: runs the real MainActivity under Robolectric as a phone would (Bluetooth LE on,
// a battery, a user who allows permissions) with stand-in thermometers advertising, performs the
// taps given in -Dphone, and after each one prints what the screen shows and saves target/phone-<step>.png.
// Not a test (surefire's default includes skip it); started by
//   mvn -B -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false -Dphone="..."
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import galnorio.co.uk.blefirmwareupdate.MainActivity;
import galnorio.co.uk.blefirmwareupdate.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {
    static final String USAGE = "usage: -Dphone=\"[battery=PCT] [bluetooth=off] [pace=SECONDS] [thermo=NAME[,address=MAC][,fw=1.05][,hw=1.1.1]"
            + "[,model=TPB-1][,battery=PCT][,silent][,drops][,faulty]]... [permissions=deny] [TAP]...\"  TAP: refresh | overlay | wait | check=N | update=N"
            + " | allow=N | dialog=LABEL | drop=N | type=N (device type spinner) | version=N (firmware version spinner)  (N = row or thermometer from 1; '_' in NAME/LABEL = space;"
            + " no thermo: one default Thermapen; pace: each tap lets the app run that long, not until it settles)";
    private static final List<String> TAPS = List.of("refresh", "overlay", "wait", "check", "update", "allow", "dialog", "drop", "type", "version");
    private long settleLimitMs = 10 * 60 * 1000;

    private Activity activity;
    private BluetoothAdapter adapter;
    private ShadowActivity.PermissionsRequest answered;
    private Toast lastToast;
    private int logged, step;

    private final List<String[]> taps = new ArrayList<>();
    private boolean screenshots;
    private boolean allow = true;  // the user's answer to the permission request

    @Test
    public void run() throws Exception {
        System.out.println(USAGE);
        screenshots = true;
        boot(System.getProperty("phone", ""));
        System.out.print(show("start"));
        for (String[] tap : taps) {
            System.out.println("\n>>> tap " + String.join("=", tap));
            System.out.print(tap(tap));
        }
    }

    /** The phone set up as the settings say (taps in them are ignored), with the app started and settled. */
    public static Phone start(String settings) {
        Phone phone = new Phone();
        phone.boot(settings);
        return phone;
    }

    /** Performs a tap such as "check=1", lets the app settle, and returns what the screen shows. */
    public String tap(String tap) {
        return tap(tap.replace('_', ' ').split("=", 2));
    }

    public MainActivity activity() {
        return (MainActivity) activity;
    }

    private void boot(String settings) {
        Application app = RuntimeEnvironment.getApplication();
        int battery = 100;  // percent
        boolean bluetooth = true;
        StandInThermometer.clear();
        for (String token : settings.trim().split("\\s+")) {
            String[] kv = token.replace('_', ' ').split("=", 2);
            if (kv[0].equals("battery")) battery = Integer.parseInt(kv[1]);
            else if (kv[0].equals("bluetooth")) bluetooth = !kv[1].equals("off");
            else if (kv[0].equals("pace")) settleLimitMs = Integer.parseInt(kv[1]) * 1000L;
            else if (kv[0].equals("permissions")) allow = !kv[1].equals("deny");
            else if (kv[0].equals("thermo")) addThermometer(kv[1].split(","));
            else if (TAPS.contains(kv[0])) taps.add(kv);
            else if (!token.isEmpty()) throw new IllegalArgumentException("unknown setting or tap " + token + "\n" + USAGE);
        }
        if (StandInThermometer.all().isEmpty()) StandInThermometer.add("1234 Thermapen", "00:11:22:33:44:55");

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(bluetooth);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    private void addThermometer(String[] fields) {
        int n = StandInThermometer.all().size();
        StandInThermometer t = StandInThermometer.add(fields[0].isEmpty() ? (1234 + n) + " Thermapen" : fields[0],
                String.format("00:11:22:33:44:%02X", 0x55 + n));
        for (int i = 1; i < fields.length; i++) {
            String[] kv = fields[i].split("=", 2);
            String v = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
            case "address": t.address = v; break;
            case "fw": t.firmwareRevision = v; break;
            case "hw": t.hardwareRevision = v; break;
            case "model": t.modelNumber = v; break;
            case "battery": t.batteryLevel = Integer.parseInt(v); break;
            case "silent": t.silent = true; break;
            case "drops": t.dropsLink = true; break;
            case "faulty": t.faultyFlash = true; break;
            default: throw new IllegalArgumentException("unknown thermometer setting " + fields[i] + "\n" + USAGE);
            }
        }
    }

    private String tap(String[] tap) {
        String key = tap[0], value = tap.length > 1 ? tap[1] : "";
        String refused = press(key, value);
        settle();
        return (refused == null ? "" : refused + "\n") + show(String.join("=", tap));
    }

    /** Null, or why the tap could not be done. */
    private String press(String key, String value) {
        if (!key.equals("dialog") && !key.equals("drop") && !key.equals("wait") && !showingDialogs().isEmpty()) {
            return "(not tappable: a dialog covers the screen)";
        }
        switch (key) {
        case "refresh": return click(activity.findViewById(R.id.scanButton));
        case "overlay": return click(activity.findViewById(R.id.scanningOverlay));
        case "check": case "update": case "allow":
            if (visible(activity.findViewById(R.id.scanningOverlay))) {
                return "(not tappable: the scanning overlay covers the list)";
            }
            ListView list = activity.findViewById(R.id.deviceList);
            int row = Integer.parseInt(value) - 1;
            // Only rows laid out on screen can be tapped, and the list is never scrolled. A row
            // beyond the visible ones gives "(no row N)", where a user would scroll to it.
            View rowView = list.getChildAt(row - list.getFirstVisiblePosition());  // the row on screen
            return rowView != null ? click(rowView.findViewById(R.id.commandButton)) : "(no row " + value + ")";
        case "dialog":
            List<Dialog> dialogs = showingDialogs();
            for (int i = dialogs.size() - 1; i >= 0; i--) {  // the top one first
                for (View v : views(dialogs.get(i).getWindow().getDecorView())) {
                    if (v instanceof Button && visible(v) && ((Button) v).getText().toString().equalsIgnoreCase(value)) {
                        return click(v);
                    }
                }
            }
            return "(no dialog button '" + value + "')";
        case "drop": StandInThermometer.all().get(Integer.parseInt(value) - 1).dropLink(); break;
        case "type": ((Spinner) activity.findViewById(R.id.deviceTypeSpinner)).setSelection(Integer.parseInt(value) - 1); break;
        case "version": ((Spinner) activity.findViewById(R.id.firmwareVersionSpinner)).setSelection(Integer.parseInt(value) - 1); break;
        }
        return null;
    }

    private static String click(View v) {
        if (!visible(v) || !v.isEnabled()) return "(not tappable: " + (visible(v) ? "disabled" : "not shown") + ")";
        v.performClick();
        return null;
    }

    /** Runs the app until nothing is pending: main looper, background loopers (DFU parsing) and timers. */
    private void settle() {
        long limit = SystemClock.uptimeMillis() + settleLimitMs;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            do {
                idleBackground();  // waits for the DFU parser's HandlerThread
                main.idle();
                idleBackground();
            } while (!main.isIdle() || answerSystem());
            long next = main.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > limit) break;
            main.runToNextTask();
        }
    }

    private static void idleBackground() {
        for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
    }

    /** The system's part: the permission dialog answered "Allow", the Bluetooth enable request accepted. */
    private boolean answerSystem() {
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = sa.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            // When the user allows, all three of these permissions are granted whatever the app
            // asked for, whereas Android grants only the permissions in the request.
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
            System.out.println("(phone: user " + (allow ? "allows " : "denies ") + String.join(", ", request.requestedPermissions) + ")");
            int[] results = new int[request.requestedPermissions.length];  // PERMISSION_GRANTED is 0
            if (!allow) Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        if (started != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction())) {
            shadowOf(adapter).setEnabled(true);
            System.out.println("(phone: Bluetooth turned on, RESULT_OK)");
            sa.receiveResult(started.intent, Activity.RESULT_OK, null);
            return true;
        }
        return false;
    }

    /** What the screen shows, as text (and, for the start command, a PNG). */
    private String show(String what) {
        StringBuilder out = new StringBuilder("=== screen " + step++ + " after " + what + "\ntitle: " + activity.getTitle() + "\n");
        for (int id : new int[] {R.id.deviceTypeSpinner, R.id.firmwareVersionSpinner, R.id.noFirmwareAvailable,
                R.id.scanButton, R.id.scanningOverlay, R.id.parsing, R.id.latestVersion}) {
            print(out, activity.findViewById(id));
        }
        ListView list = activity.findViewById(R.id.deviceList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh through the adapter instead of being read from the screen,
            // so rows that a phone would show only after scrolling are listed too.
            View row = list.getAdapter().getView(i, null, list);
            out.append("row ").append(i + 1).append(":\n");
            for (int id : new int[] {R.id.identification, R.id.firmwareVersion, R.id.warningSymbol, R.id.firmwareStatusIndicator,
                    R.id.deviceStatus, R.id.updateMessage, R.id.updatePhase, R.id.commandButton}) {
                print(out, row.findViewById(id));
            }
        }
        for (Dialog d : showingDialogs()) {
            out.append("dialog:");
            String separator = " ";
            for (View v : views(d.getWindow().getDecorView())) {
                if (text(v) != null) {
                    out.append(separator).append(text(v));
                    separator = " | ";
                }
            }
            out.append("\n");
        }
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        for (; logged < events.size(); logged++) out.append("analytics: ").append(events.get(logged).msg).append("\n");
        if (screenshots) out.append("screenshot: ").append(screenshot()).append("\n");
        return out.toString();
    }

    private void print(StringBuilder out, View v) {
        if (text(v) != null) out.append("  ").append(activity.getResources().getResourceEntryName(v.getId())).append(": ").append(text(v)).append("\n");
    }

    /** What a shown text says ("[label]" for a button, "(shown)" for the warning symbol), null for none. */
    private static String text(View v) {
        if (v.getId() == R.id.warningSymbol && visible(v)) return "(shown)";
        if (v instanceof Spinner && visible(v)) {
            View selected = ((Spinner) v).getSelectedView();
            return "<" + (selected instanceof TextView ? ((TextView) selected).getText() : "") + ">";
        }
        if (!(v instanceof TextView) || !visible(v)) return null;
        CharSequence t = ((TextView) v).getText();
        if (v instanceof Button) return "[" + t + "]" + (v.isEnabled() ? "" : " (disabled)");
        return t.length() > 0 ? t.toString() : null;
    }

    /** The activity's window, dimmed under each showing dialog drawn in the middle, as the phone shows them. */
    private String screenshot() {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        decor.draw(canvas);
        for (Dialog d : showingDialogs()) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/phone-" + (step - 1) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getPath();
    }

    private static List<Dialog> showingDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    private static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all.addAll(views(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    private static boolean visible(View v) {
        return v == null || v.getVisibility() == View.VISIBLE && visible(v.getParent() instanceof View ? (View) v.getParent() : null);
    }
}
