/*
 * Opens Main through Start.open with a chosen SIM operator, then checks what the app shows, dials
 * and launches, using Robolectric shadows for toasts, dialogs, the telephony state and the content
 * resolver. Rows feeds made-up call-log and contact rows to the resolver. answer fills in and
 * confirms the latest prompt. started pops the next intent the app launched, so each call consumes
 * one intent, and a null result means nothing new was started.
 */
package com.lansano.android.globeussdrdcairtel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/** Rows handed to the content resolver, as the call log or the contacts give them. */
	static class Rows extends BaseCursor {
		final MatrixCursor rows;

		/**
		 * Each values array becomes one row, its entries in the order of columns.
		 */
		Rows(String[] columns, Object[]... values) {
			rows = new MatrixCursor(columns);
			for (Object[] row : values) {
				rows.addRow(row);
			}
		}

		/**
		 * Only these five calls are forwarded to the matrix; any other cursor call falls through
		 * to BaseCursor.
		 */
		@Override public int getCount() { return rows.getCount(); }
		@Override public boolean moveToNext() { return rows.moveToNext(); }
		@Override public int getColumnIndex(String column) { return rows.getColumnIndex(column); }
		@Override public String getString(int column) { return rows.getString(column); }
		@Override public void close() { rows.close(); }
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static GridView grid(Main main) {
		return (GridView) main.findViewById(R.id.gridView1);
	}

	static String cell(GridView grid, int position) {
		// The cell is built through the adapter directly, so no layout pass is needed; passing
		// null forces a fresh inflate.
		View row = grid.getAdapter().getView(position, null, grid);
		return ((TextView) row.findViewById(R.id.item_text)).getText().toString();
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Answers the open prompt: types the value and presses the button; gives the prompt's text. */
	static String answer(int promptId, int fieldId, String value, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String prompt = ((TextView) dialog.findViewById(promptId)).getText().toString();
		((EditText) dialog.findViewById(fieldId)).setText(value);
		dialog.getButton(button).performClick();
		// Idling the main looper runs what the click posted, such as the next prompt or the dial,
		// before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
		return prompt;
	}

	@Test
	public void showsTheOperatorsCodesOrTheEmptyMessage() {
		Main main = Start.open("63002");
		assertEquals("Airtel RDC", text(main, R.id.operator_name));
		// Operator 63002 has six codes, Solde first and Service client last.
		assertEquals(6, grid(main).getCount());
		assertEquals("Solde", cell(grid(main), 0));
		assertEquals("Service client", cell(grid(main), 5));
		assertEquals(View.GONE, main.findViewById(R.id.tv_empty_grid).getVisibility());

		// An operator with no rows gets an empty grid, and the empty message is shown instead.
		Main none = Start.open("62001");
		assertEquals(0, grid(none).getCount());
		assertEquals(View.VISIBLE, none.findViewById(R.id.tv_empty_grid).getVisibility());
	}

	@Test
	public void anUpgradeRecreatesTheDatabaseFromTheDataFile() {
		Start.open("63002");
		// A row added straight into the database survives reopening because the file already
		// exists, so the grid grows to 7.
		new DataBaseHelper(RuntimeEnvironment.getApplication()).addUssd(63002, "Ajout", "*9#");
		assertEquals(7, grid(Start.open("63002")).getCount());
		// An older app version stored in the preferences makes the next Main rebuild the database,
		// so the added row is gone and the count is back to 6.
		RuntimeEnvironment.getApplication().getSharedPreferences(Main.MyPREFERENCES, 0).edit()
				.putFloat(Main.appVersion, 0.9f).commit();
		assertEquals(6, grid(Start.open("63002")).getCount());
		// A version name with two dots; the higher version code alone orders the upgrade.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// The row is added before the version changes, so a count of 6 below shows that the
		// rebuild ran again.
		new DataBaseHelper(RuntimeEnvironment.getApplication()).addUssd(63002, "Ajout", "*9#");
		info.versionName = "1.10.1";
		info.versionCode = 2;
		assertEquals(6, grid(Start.open("63002")).getCount());
	}

	@Test
	public void aPlainCodeIsDialled() {
		// Cell 0 is Solde; its code has no placeholder, so it is dialled at once.
		grid(Start.open("63002")).performItemClick(null, 0, 0);
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The # is encoded as %23 in the tel URI, and the same text is shown in a toast.
		assertEquals("tel:*123%23", call.getDataString());
		assertEquals("tel:*123%23", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachNIsAskedForThenTheCodeIsDialled() {
		Main main = Start.open("63002");
		// Each answer fills the next placeholder in order: 0991234567 and then 500 give
		// *124*0991234567*500#.
		grid(main).performItemClick(null, 3, 3);
		assertEquals("Numero du beneficiaire", answer(R.id.tv_alert_contacts, R.id.number_contacts,
				"0991234567", DialogInterface.BUTTON_POSITIVE));
		// Nothing is dialled until the last prompt has been answered.
		assertNull(started());
		assertEquals("Montant a transferer",
				answer(R.id.tv_alert, R.id.number, "500", DialogInterface.BUTTON_POSITIVE));
		assertEquals("tel:*124*0991234567*500%23", started().getDataString());

		grid(main).performItemClick(null, 1, 1);
		// Cancelling a prompt drops the code, so nothing is dialled.
		answer(R.id.tv_alert, R.id.number, "1234", DialogInterface.BUTTON_NEGATIVE);
		assertNull(started());
	}

	@Test
	public void aNumeroPromptTakesANumberFromTheContacts() {
		Main main = Start.open("63002");
		grid(main).performItemClick(null, 2, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The contacts button starts a phone-number picker for a result.
		dialog.findViewById(R.id.bGetContacts).performClick();
		Intent pick = started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());

		Uri picked = Uri.parse("content://com.android.contacts/data/7");
		// The picked URI is answered with a single row whose number contains spaces.
		shadowOf(main.getContentResolver()).setCursor(picked,
				new Rows(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
						new Object[] { "099 123 45 67" }));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The spaces are removed before the number fills the prompt's field.
		assertEquals("0991234567", ((EditText) dialog.findViewById(R.id.number_contacts)).getText().toString());
	}

	@Test
	public void anAddedCodeShowsInANewMainAndEmptyFieldsAreRefused() {
		Main main = Start.open("63002");
		// The action_mail item starts AddUSSD, which is built below from that same intent.
		shadowOf(main).clickMenuItem(R.id.action_mail);
		AddUSSD add = Robolectric.buildActivity(AddUSSD.class, started()).setup().get();
		((EditText) add.findViewById(R.id.ussd_name)).setText("Mon code");
		// Only the name is filled in, so the add is refused with a toast and nothing is started.
		add.findViewById(R.id.bAdd).performClick();
		assertEquals(add.getString(R.string.fields_empty), ShadowToast.getTextOfLatestToast());
		assertNull(started());

		((EditText) add.findViewById(R.id.ussd_code)).setText("*555*N#");
		add.findViewById(R.id.bAdd).performClick();
		assertTrue(add.isFinishing());
		// The intent AddUSSD started opens Main, built here as a fresh screen that reads the grown
		// list.
		Main again = Robolectric.buildActivity(Main.class, started()).setup().get();
		assertEquals(7, grid(again).getCount());
		assertEquals("Mon code", cell(grid(again), 6));
		grid(again).performItemClick(null, 6, 6);
		// The added code *555*N# has one placeholder, and its prompt reads "Enter number 1".
		assertEquals("Enter number 1",
				answer(R.id.tv_alert, R.id.number, "", DialogInterface.BUTTON_NEGATIVE));

		Main none = Start.open("62001");
		shadowOf(none).clickMenuItem(R.id.action_mail);
		assertNull(started());
		// For an operator with no codes, adding is refused with a toast and nothing is started.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("pas autorisé"));
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		Main main = Start.open("63002");
		shadowOf(main).clickMenuItem(R.id.action_about);
		About about = Robolectric.buildActivity(About.class, started()).setup().get();
		assertEquals("Version 1.0", text(about, R.id.about_version));
	}

	static Rows callLog(String lastDuration) {
		// Two rows, types 1 and 2 (incoming and outgoing in CallLog.Calls); the later, outgoing
		// call gets the duration the test passes.
		return new Rows(new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
				CallLog.Calls.DURATION }, new Object[] { "0990000001", "1", "1700000000000", "30" },
				new Object[] { "0990000002", "2", "1700000100000", lastDuration });
	}

	static Intent afterCall(String lastDuration, int firstState) throws InterruptedException {
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.setCursor(CallLog.Calls.CONTENT_URI, callLog(lastDuration));
		// A call state followed by IDLE acts out the end of a call for Main's listener.
		Start.phone().setCallState(firstState);
		Start.phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
		Intent call = null;
		// Polls every 100 ms for up to 3 s, so a dial made some time after the state change is
		// still caught; null means nothing was dialled.
		for (int waited = 0; call == null && waited < 3000; waited += 100) {
			Thread.sleep(100);
			call = started();
		}
		return call;
	}

	@Test
	public void theBalanceCodeIsDialledAfterACall() throws InterruptedException {
		Start.open("63002");
		// OFFHOOK then IDLE, with the last call lasting 12 s, dials *123#, the balance code read
		// from the icon 1 row.
		Intent call = afterCall("12", TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:*123%23", call.getDataString());
	}

	@Test
	public void nothingIsDialledAfterANullCallOrARingAlone() throws InterruptedException {
		Start.open("63002");
		// A last call that lasted 0 s dials nothing.
		assertNull(afterCall("0", TelephonyManager.CALL_STATE_OFFHOOK));
		// RINGING then IDLE means the call was never answered, so nothing is dialled even with 12
		// s in the log.
		assertNull(afterCall("12", TelephonyManager.CALL_STATE_RINGING));
	}

	@Test
	public void backTwiceWithinThreeSecondsLeaves() {
		Main main = Start.open("63002");
		// The first Back only shows the toast.
		main.onBackPressed();
		assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
		// After 3 s the first press has expired, so the next Back counts as a first press again
		// and only the one after it leaves.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
