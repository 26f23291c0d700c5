/*
 * Drives MainActivity the way a user does once a device is online, and checks the list menus, the
 * path bar, variable editing and a multi-dialog method. `online()` reaches the device root and
 * stores nothing, so each test assigns its result to `main` before any private helper reads that
 * field. The static helpers read rows straight from the list adapter, tap by label and press
 * dialog buttons, idling after each action so posted UI work has run before the next check. Edits
 * pick a value that differs from the current one, so a successful write always changes what the
 * row shows.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine's jobs as the user sees them in MainActivity_, with the device online through the
 * USB tile: menus and the path bar, editing variables through MyWidget's dialogs, a method.
 */
public class EngineMenuTest extends AppTest {

    /**
     * Assigned by each test from `online()`; `enter`, `confirmSend` and `assertShown` read it, so
     * they may only run after that assignment.
     */
    private MainActivity main;

    /** Home, then the USB tile with a CP210x attached, until the device root shows. */
    static MainActivity online() throws Exception {
        Activity home = AppDriver.launchToHome();
        // The adapter is attached before the tile is tapped, so the tap finds a connected device.
        UsbDevices.attachCp210x(UsbDevices.stateReply(0));
        final MainActivity m = UsbAdapterTest.tapUsbTile(home);
        // Waits up to 10 s for "Device setup" to appear, which is taken as the sign that the
        // device root menu is shown; a timeout fails the test here rather than in a later lookup.
        assertTrue(AppDriver.waitFor(() -> labels(m).contains("Device setup"), 10000));
        return m;
    }

    static ListView list(MainActivity m) {
        return (ListView) m.findViewById(R.id.listView);
    }

    /** The row the list shows at pos. */
    static View row(MainActivity m, int pos) {
        // Passing no view to reuse makes the adapter build a fresh row from its current data, so
        // text read from it reflects the adapter rather than whatever is on screen.
        return list(m).getAdapter().getView(pos, null, list(m));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static List<String> labels(MainActivity m) {
        List<String> out = new ArrayList<String>();
        // Walks every adapter position, so rows scrolled out of view are listed too.
        for (int i = 0; i < list(m).getAdapter().getCount(); i++) {
            out.add(text(row(m, i), R.id.label));
        }
        return out;
    }

    static View rowOf(MainActivity m, String label) {
        // The label must be listed; `indexOf` gives -1 otherwise.
        return row(m, labels(m).indexOf(label));
    }

    static void tap(MainActivity m, String label) {
        int pos = labels(m).indexOf(label);
        // The position is passed as both position and row id.
        list(m).performItemClick(row(m, pos), pos, pos);
        // Idling lets the menu change or dialog that the click posts take effect before the caller
        // checks it.
        AppDriver.idle(100);
    }

    /** Back from the device root, confirmed: the main menu shows again. */
    static void exitDeviceMenu(MainActivity m) {
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.idle(100);
        // Back at the device root does not leave at once; it raises a confirmation with this exit
        // message, and only OK returns to the main menu.
        assertEquals(m.getString(R.string.main_alert_exit_device_menu), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Titles of the option items the action bar offers. */
    static List<String> optionItems(MainActivity m) {
        Menu menu = shadowOf(m).getOptionsMenu();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so the result is what the action bar can actually offer.
            if (menu.getItem(i).isVisible()) out.add(menu.getItem(i).getTitle().toString());
        }
        return out;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        // `String.valueOf` turns a missing message into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    static void press(DialogInterface d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        AppDriver.idle(100);
    }

    /** OK on the input box showing, then OK on "send to transmitter". */
    private void enter(String value) {
        ((EditText) dialog().findViewById(R.id.edit_input_var)).setText(value);
        // OK on the input box does not write yet; it opens the send-to-transmitter confirmation
        // that `confirmSend` answers.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        confirmSend();
    }

    private void confirmSend() {
        // Checks the prompt is the send confirmation before accepting it, so an error dialog shown
        // instead is caught here.
        assertEquals(main.getString(R.string.my_widget_send_to_xmtr), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void assertShown(String label, String value) {
        View r = rowOf(main, label);
        // Values are trimmed because the row text may carry padding; the row's background must
        // also be the holo orange light colour, not just show the value.
        assertEquals(value, text(r, R.id.value).trim());
        assertEquals(main.getResources().getColor(android.R.color.holo_orange_light),
                ((ColorDrawable) r.getBackground()).getColor());
    }

    @Test
    public void deviceComesOnlineAndMenusMoveThePathBar() throws Exception {
        // The unit is set to kPa before going online, so the PV status regex below can require
        // "kPa".
        HhcNative.setVar(HhcNative.getIdByString("VAR_PV_UNIT"), "kPa");
        main = online();
        String tag = HhcNative.getVarValue(HhcNative.getIdByString("VAR_TAG"));
        // Matches status texts such as "PV: 12.5kPa" and "AO: 4.000mA"; both must hold within 10
        // s.
        assertTrue(AppDriver.waitFor(() -> main.mStatusTextPV.getText().toString().matches("PV: [-0-9.]+kPa")
                && main.mStatusTextAO.getText().toString().matches("AO: [-0-9.]+mA"), 10000));
        TextView dir = (TextView) main.findViewById(R.id.textDir);
        // At the device root, the path bar holds only the device tag, read from the engine's
        // VAR_TAG.
        assertEquals("/" + tag, dir.getText().toString());
        assertEquals(Arrays.asList("Process variables", "Device setup", "Loop test", "Quick setup", "Select unit"),
                labels(main));

        tap(main, "Device setup");
        assertEquals("/" + tag + "/Device setup", dir.getText().toString());
        assertTrue(labels(main).contains("Damping"));

        // Back inside a submenu goes up one level with no dialog; only the second back, at the
        // root, asks for confirmation.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.idle(100);
        assertEquals("/" + tag, dir.getText().toString());
        exitDeviceMenu(main);
        // Leaving the device shows the main menu, hides the path bar and offers these two action
        // bar items.
        assertEquals(Arrays.asList("Online", "Device list", "Offline"), labels(main));
        assertEquals(View.GONE, main.findViewById(R.id.dirBar).getVisibility());
        assertEquals(Arrays.asList("Connect", "Start remote"), optionItems(main));
    }

    @Test
    public void numbersAreWrittenAndReadOnlyOnesRefused() throws Exception {
        main = online();
        tap(main, "Device setup");
        // Picks whichever value the row does not already show: a row reading "2.500 s" gets 3.25,
        // anything else gets 2.5.
        String damping = text(rowOf(main, "Damping"), R.id.value).startsWith("2.500") ? "3.25" : "2.5";
        tap(main, "Damping");
        assertEquals("Damping", shadowOf(dialog()).getTitle().toString());
        enter(damping);
        // Numbers come back formatted to three decimals with the unit, so 3.25 is shown as "3.250
        // s".
        assertShown("Damping", damping.equals("2.5") ? "2.500 s" : "3.250 s");

        // Back returns to the device root, where "Process variables" is listed.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.idle(100);
        tap(main, "Process variables");
        tap(main, "Percent range");
        // A read-only variable opens no input dialog; tapping it only shows this toast.
        assertEquals(main.getString(R.string.read_only_var), ShadowToast.getTextOfLatestToast());
        tap(main, "PV");
        // Tapping PV starts the trend screen instead of an editor, passing the variable id as the
        // "varId" extra.
        Intent trend = shadowOf(main).getNextStartedActivity();
        assertEquals(VarTrendActivity.class.getName(), trend.getComponent().getClassName());
        assertEquals(HhcNative.getIdByString("VAR_PV"), trend.getIntExtra("varId", -1));
    }

    @Test
    public void valueOutOfRangeGivesTheErrorToast() throws Exception {
        main = online();
        tap(main, "Device setup");
        String before = text(rowOf(main, "Damping"), R.id.value);
        tap(main, "Damping");
        // 99 is refused after the send confirmation: the error toast appears and the row keeps its
        // earlier text.
        enter("99");
        assertEquals(main.getString(R.string.my_widget_var_error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, text(rowOf(main, "Damping"), R.id.value));
    }

    @Test
    public void enumDateAndTagOpenTheirDialogs() throws Exception {
        main = online();
        tap(main, "Device setup");
        List<String> units = Arrays.asList("kPa", "bar", "psi");
        // Cycles to the next unit. For example, "psi" at index 2 gives (2 + 1) % 3 = 0, which is
        // "kPa"; an unlisted unit gives (-1 + 1) = 0, which is also "kPa".
        String unit = units.get((units.indexOf(text(rowOf(main, "PV unit"), R.id.value).trim()) + 1) % 3);
        tap(main, "PV unit");
        // The list item is chosen by its index in the same three-unit order the dialog uses.
        shadowOf(dialog()).clickOnItem(units.indexOf(unit));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        confirmSend();
        assertShown("PV unit", unit);

        // Alternates between two dates so the write always changes the row.
        String date = text(rowOf(main, "Date"), R.id.value).equals("2019-03-04") ? "2020-11-25" : "2019-03-04";
        tap(main, "Date");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = date.split("-");
        // The picker's months count from zero, so "2019-03-04" becomes `updateDate(2019, 2, 4)`.
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        press(picker, DialogInterface.BUTTON_POSITIVE);
        confirmSend();
        assertShown("Date", date);

        // Alternates between two tags so the text write is always visible.
        String tag = text(rowOf(main, "Tag"), R.id.value).equals("TT-7") ? "TT-8" : "TT-7";
        tap(main, "Tag");
        enter(tag);
        assertShown("Tag", tag);
    }

    @Test
    public void loopTestRunsItsDialogsInTurn() throws Exception {
        main = online();
        int unitId = HhcNative.getIdByString("VAR_PV_UNIT");
        // Works from the engine's enum index rather than the row text: index 2 wraps to 0.
        int unit = (HhcNative.getVarEnumIndex(unitId) + 1) % 3;
        // Damping becomes 6 if the engine already holds "5.000", otherwise 5.
        String damping = HhcNative.getVarValue(HhcNative.getIdByString("VAR_DAMPING")).equals("5.000") ? "6" : "5";
        tap(main, "Loop test");
        assertTrue(message(dialog()).startsWith("Loop test"));
        // OK on the method's opening message moves it on to its first choice.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("Choose the loop current", shadowOf(dialog()).getTitle().toString());
        // Item 2 of the loop-current list drives the output to 20 mA, which the status bar must
        // show at once.
        shadowOf(dialog()).clickOnItem(2);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("AO: 20.000mA", main.mStatusTextAO.getText().toString());

        assertEquals("Damping", shadowOf(dialog()).getTitle().toString());
        ((EditText) dialog().findViewById(R.id.edit_input_var)).setText(damping);
        // Inside the method, OK on the input box goes straight to the next dialog, with no send
        // confirmation.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("PV unit", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(unit);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // the date picker that Lua opens reports its OK back to the method
        assertTrue(dialog() instanceof DatePickerDialog);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The method closes with this message once the date picker's OK has been reported.
        assertEquals("Loop test finished", message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        tap(main, "Device setup");
        // The method's writes must appear in Device setup, with the integer damping formatted as,
        // for example, "6.000 s".
        assertShown("Damping", damping + ".000 s");
        assertShown("PV unit", HhcNative.getVarEnumStrings(unitId)[unit]);
    }
}
