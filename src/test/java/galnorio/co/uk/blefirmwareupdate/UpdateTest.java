/*
 * Checks updates from MainActivity on three devices: one goes from 1.05 to 1.06, one has a model
 * the file does not support, and one fails with a CRC error. For the first, the test steps the
 * main looper one task at a time, idling live background loopers before each step. It records
 * every distinct message, phase and progress level of row 1, so the order of phases can be
 * compared with an expected list. Later updates go through tap, and their failures show both in
 * the row and in a dialog.
 */
package galnorio.co.uk.blefirmwareupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Test
    public void updateInstallsFileVersionOrReportsFailure() {
        // The model=TPX-9 and faulty options give devices 2 and 3 the two failures asserted at the
        // end.
        Phone phone = Phone.start("thermo=1234_Thermapen thermo=2000_Thermapen,model=TPX-9 thermo=3000_Thermapen,faulty");
        phone.tap("check=1");
        phone.tap("check=2");
        // checked holds the rows after all three checks, so cancelling the battery dialog can be
        // shown to leave them unchanged.
        String checked = rows(phone.tap("check=3"));
        assertTrue(checked, checked.startsWith("row 1:\n  identification: 1234\n  firmwareVersion: 1.05\n  warningSymbol: (shown)\n  commandButton: [update]\n"));
        String screen = phone.tap("update=1");
        assertTrue(screen, screen.contains("dialog: Battery Check | Please check that your instrument's battery is at least half full"
                + " before proceeding with the update. | [Cancel] | [Continue with update]\n"));
        screen = phone.tap("dialog=Cancel");
        assertEquals(checked, rows(screen));
        assertFalse(screen, screen.contains("dialog:"));

        // The positive button is pressed directly, leaving the loop below to run the app's tasks
        // itself.
        phone.tap("update=1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // run the app one task at a time and note what row 1 shows
        ListView list = phone.activity().findViewById(R.id.deviceList);
        List<String> shown = new ArrayList<>();
        // Ends when the completing phase at full level is seen, or after 5000 steps; repeated
        // states are skipped.
        for (int i = 0; i < 5000 && !shown.contains("updating to 1.06 | completing... 10000"); i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
            shadowOf(Looper.getMainLooper()).runOneTask();
            View row = list.getChildAt(0);
            // The level comes from the clip layer of globalProgress's layered background; Drawable
            // levels run from 0 to 10000, so 5000 is half.
            String now = ((TextView) row.findViewById(R.id.updateMessage)).getText() + " | " + ((TextView) row.findViewById(R.id.updatePhase)).getText()
                    + " " + ((LayerDrawable) row.findViewById(R.id.globalProgress).getBackground()).findDrawableByLayerId(R.id.clip).getLevel();
            if (!shown.contains(now)) shown.add(now);
        }
        List<String> expected = new ArrayList<>(List.of("updating to 1.06 | preparing... 5000"));
        // Installing rises in steps of 500 from 5500 to 10000, which makes ten entries.
        for (int level = 5500; level <= 10000; level += 500) expected.add("updating to 1.06 | installing... " + level);
        expected.addAll(List.of("updating to 1.06 | restarting... 10000", "updating to 1.06 | completing... 10000"));
        // Compared from the first preparing at 5000 onwards, since the earlier empty phase and
        // preparing at 0 are only checked to be present.
        assertEquals(expected, shown.subList(shown.indexOf(expected.get(0)), shown.size()));
        assertTrue(shown.toString(), shown.containsAll(List.of("updating to 1.06 |  0", "updating to 1.06 | preparing... 0")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));  // the device reboots before the re-check
        // updateInfo is still visible after the wait for the reboot.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.updateInfo).getVisibility());
        screen = phone.tap("wait");
        assertTrue(screen, rows(screen).startsWith("row 1:\n  identification: 1234\n  firmwareVersion: 1.06\n  firmwareStatusIndicator: up-to-date\n"));
        assertTrue(screen, screen.contains("analytics: st_chg fw_dtyp=pbl fw_st=upok\n"));

        phone.tap("update=2");
        screen = phone.tap("dialog=Continue_with_update");
        assertTrue(screen, screen.contains("row 2:\n  identification: 2000\n  firmwareStatusIndicator: update failed\n"));
        assertTrue(screen, screen.contains("dialog: Failed to update 2000: The DFU file is not supported with this device | [OK]\n"));
        phone.tap("dialog=OK");
        phone.tap("update=3");
        screen = phone.tap("dialog=Continue_with_update");
        assertTrue(screen, screen.contains("row 3:\n  identification: 3000\n  firmwareStatusIndicator: update failed\n"));
        assertTrue(screen, screen.contains("dialog: Failed to update 3000: DFU CRC Error | [OK]\n"));
    }

    private static String rows(String screen) {
        // Keeps the text from row 1 onwards and drops dialog, analytics and toast lines; multiline
        // mode lets ^ match each line start. A screen without row 1 gives indexOf -1, and
        // substring then throws.
        return screen.substring(screen.indexOf("row 1:")).replaceAll("(?m)^(dialog|analytics|toast): .*\n", "");
    }
}
