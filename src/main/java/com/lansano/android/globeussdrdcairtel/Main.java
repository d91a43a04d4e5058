/*
 * Reads the SIM operator code, loads that operator's USSD codes from a local database into a grid,
 * and dials a tapped code. Each "N" placeholder in a code is first filled in through a chain of
 * dialogs. It also watches call state: when a call ends, it reads the call log and, if the
 * duration it last read is positive, dials the operator's balance code. The shared field command
 * carries the dial string from the grid click through the dialogs, and editTextNumber lets the
 * contact picker result reach the open dialog.
 */
package com.lansano.android.globeussdrdcairtel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansano.android.globeussdrdcairtel.adapters.CustomGridViewAdapter;
import com.lansano.android.globeussdrdcairtel.androidcalls.CallDetectService;
import com.lansano.android.globeussdrdcairtel.entities.Item;
import com.lansano.android.globeussdrdcairtel.entities.UssdCode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class Main extends ActionBarActivity {
	/**
	 * Codes loaded for netOperatorInt. populateGridView wraps each one in an Item appended to
	 * gridArray, and a grid click position indexes gridArray, not this list.
	 */
	List<UssdCode> listUssd;
	GridView gridView;
	EditText editTextNumber;
	DataBaseHelper db;
	int counter = 0;
	/**
	 * Set true just before a number dialog is shown and false when either of its buttons is
	 * pressed.
	 */
	Boolean isDialogOpen = false;
	/**
	 * The "tel:" URI being built. Grid clicks set it, getNumbers replaces its "N" placeholders one
	 * at a time, and getCallDetails overwrites it from a background thread with the balance code.
	 */
	private String command = "";
	/**
	 * SIM operator code as an int, used as the database key and passed to AddUSSD; it is 0 when
	 * the operator string does not parse.
	 */
	private int netOperatorInt = 0;
	private String simOperatorName = "";
	TelephonyManager tManager;
	AdView adView;
	CustomGridViewAdapter customGridAdapter;
	ArrayList<Item> gridArray = new ArrayList<Item>();
	/**
	 * True when no codes exist for this operator; the add-USSD menu item is then refused with a
	 * toast.
	 */
	boolean empty_list = false;
	/**
	 * Package versionCode as a float so it can be stored with putFloat; it stays null if the
	 * package lookup fails.
	 */
	Float curVersion;
//////////////////////////
	private boolean detectEnabled;
	/**
	 * Armed by an off-hook state and cleared on the next idle state, so only the end of a call
	 * triggers the call log read.
	 */
	Boolean callOffHook = false;
	private Intent callIntent;
	ListenToPhoneState listener;
	private Boolean exit = false;
	public static final String MyPREFERENCES = "MyPrefs" ;
	SharedPreferences sharedpreferences;
	public static final String appVersion = "appVersionKey";
	/**
	 * Request code for the contact picker, matched in onActivityResult.
	 */
	private static final int RESULT_CONTACTS = 1;
	/**
	 * Only the phone number column is requested, so onActivityResult reads it at index 0.
	 */
	private static final String[] phoneProjection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
///////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_home);
		///////
		final TelephonyManager mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final String netOperator = mTeleManager.getNetworkOperator();
		final String simOperator = mTeleManager.getSimOperator();
		simOperatorName = mTeleManager.getSimOperatorName();
		final String netCountIso = mTeleManager.getNetworkCountryIso();

		Log.i("test", "netoperator = " + netOperator);
		Log.i("test", "simOperator = " + simOperator);
		Log.i("test", "netCountIso = " + netCountIso);

		// An operator string such as "60503" parses to 60503, the same form as the fixed key in
		// the diagnostic logs below.
		try {
			netOperatorInt = Integer.parseInt(simOperator);
		} catch (Exception e) {
			netOperatorInt = 0;
		}

		TextView tvOperatorName = (TextView) findViewById(R.id.operator_name);
		tvOperatorName.setText(simOperatorName);

		sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		try {
			curVersion = (float) getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
			Log.e("", "packName: " + this.getPackageName()
					+ " current version: " + curVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		db = new DataBaseHelper(getApplicationContext());
		listUssd = new ArrayList<UssdCode>();

		try {

			// On first run there is no stored version, so nothing is reset. Afterwards the
			// database is reset only when the stored version code is lower than the running one,
			// e.g. stored 2 and running 3.
			if(sharedpreferences.contains(appVersion)) {
				float v = sharedpreferences.getFloat(appVersion, 0);
				if (v < curVersion) {
					db.ResetDataBase();
					Log.e("", "Yes!!!");
				}

			}
			// The current version is written on every launch, so the next launch compares against
			// it and resets only after an upgrade.
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putFloat(appVersion, curVersion);
			editor.commit();

			// Runs after any reset so the code list below is read from a freshly created database
			// when needed.
			db.createDataBase();
			listUssd.addAll(db.getAllUssdByOperatorCode(netOperatorInt));
			// Diagnostic only: logs balance data for the fixed operator key 60503, whatever the
			// SIM reports.
			Log.i("test", "balance code " + db.getBalanceCodeByOperator(60503));
			Log.i("test", "balance count " + db.getBalanceCountByOperator(60503));
			Log.i("test", listUssd.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		
		
		gridView = (GridView) findViewById(R.id.gridView1);
		// Fills gridArray before the adapter is built at the adapter line below, so the adapter
		// starts with every item.
		populateGridView(gridView, listUssd);
		registerForContextMenu(gridView);

		if (listUssd.size() == 0) {
			empty_list = true;
			TextView tv_empty = (TextView) findViewById(R.id.tv_empty_grid);
			tv_empty.setVisibility(View.VISIBLE);

		}

		customGridAdapter = new CustomGridViewAdapter(getApplicationContext(),
				R.layout.row_grid, gridArray);
		gridView.setAdapter(customGridAdapter);
		Log.i("test", "size adapt = " + gridView.getChildCount());

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// '#' is encoded as %23 because a raw '#' starts a URI fragment and would cut the
				// dial string. For example "*123#" becomes "tel:*123%23".
				command = "tel:" + gridArray.get(position).getUssdCode().getCode()
						.replace("#", Uri.encode("#"));
				// A code with no "N" is dialed at once. Otherwise getNumbers starts the dialog
				// chain at placeholder 0 and dials only when every "N" is filled.
				if (command.indexOf("N") == -1) {
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse(command));
					startActivity(intent);
				} else {
					getNumbers(gridArray.get(position).getUssdCode(), 0);// command will
																// be changed

				}
				// The dialogs are asynchronous, so the logged and toasted command may still
				// contain its "N" placeholders.
				Log.i("test", command);

				Toast.makeText(getApplicationContext(), command,
						Toast.LENGTH_SHORT).show();

			}
		});

		/**
		 * Create CallDetectService intent
		 */
		setDetectEnabled(true);
		// Look up the AdView as a resource and load a request.
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}

	@Override
	protected void onPause() {
		// The ad view is paused, resumed and destroyed in step with the activity lifecycle.
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case (RESULT_CONTACTS):

			// editTextNumber is the field getNumbers set when it inflated the contacts dialog.
			// Spaces are stripped, so "12 34" becomes "1234", and if the cursor has several rows
			// the last number wins.
			if (Activity.RESULT_OK == resultCode) {
				Uri contactData = data.getData();
				if (contactData != null) {
					Cursor c = getContentResolver().query(contactData,
							phoneProjection, null, null, null);
					if (c != null) {
						try {
							while (c.moveToNext()) {
								String number = c.getString(0);
								Log.e("number", number);
								editTextNumber.setText(number.replace(" ", ""));
							}

						} finally {
							c.close();
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    int id = item.getItemId();
	    // AddUSSD receives the operator code as the "operator" extra.
	    if (id == R.id.action_mail) {
	    	if(empty_list==true){
				
				Toast.makeText( getApplicationContext(), "Vous n'êtes pas autorisé à ajouter des USSD pour cet opérateur", Toast.LENGTH_LONG).show();
			}else{
	        Intent i = new Intent(this, AddUSSD.class); 
	        i.putExtra("operator", netOperatorInt);
	        startActivity(i); 
			}
	    } else if (id == R.id.action_about) {
	        Intent iAbout = new Intent(this, About.class);
	        startActivity(iAbout);
	    }
	    return super.onOptionsItemSelected(item);
	}

	///////////////////////////////////////Call Detection /////////////////////////////////////////////////////////


	public void setDetectEnabled(boolean enable) {
		// Enabling registers a new call-state listener and starts CallDetectService. Disabling
		// only stops the service; the listener registered here is not removed.
		this.detectEnabled = enable;

		Intent intent = new Intent(this, CallDetectService.class);
		if (enable) {
			tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			listener = new ListenToPhoneState();
			tManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			startService(intent);
			Log.i("test", "start service");
		} else {
			stopService(intent);
			Log.i("test", "stop service");
		}
	}
	/**
	 * An off-hook state arms the flag. The next idle state disarms it and reads the call
	 * log one second later on a separate thread. Ringing alone never arms it.
	 */
	private class ListenToPhoneState extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			// An idle state matters only if off-hook was seen before it; otherwise it is ignored.
			if(state==TelephonyManager.CALL_STATE_IDLE){

				if(callOffHook) { // Check if call is ended
					callOffHook =false;
					// If so wait 1 sec and read the call details
					Thread thread = new Thread() {
						@Override public void run() {
							try {
								// wait(1000) on the thread's own monitor serves as a one-second
								// delay before reading the log. An interrupt cuts the delay short,
								// and the log is still read.
								synchronized(this) {
									wait(1000);
									Log.i("test", "wait");

								}
							}
							catch(InterruptedException ex) {                    
							}
							getCallDetails();

						}
					};

					thread.start();
				}
			}
			/* Check state and set the boolean callOffHook to true */
			else if (state==TelephonyManager.CALL_STATE_OFFHOOK){
				callOffHook=true;
			}
		}

	}
	
	/**
	 * Runs on the listener's background thread. It queries the whole call log with no selection or
	 * sort order and logs every row. After the loop, callDuration holds the duration of the last
	 * row the cursor returned, and only that value decides whether the balance code is dialed.
	 */
	private void getCallDetails() {
		StringBuffer sb = new StringBuffer();

		/** Get calls details in a cursor */
		Uri contacts = CallLog.Calls.CONTENT_URI;
		Cursor managedCursor = getApplicationContext().getContentResolver().query(contacts, null, null, null, null);

		// Column indexes are resolved once and reused for every row.
		int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
		int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
		int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
		Log.i("test", "date : "+date);
		int duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION);

		sb.append("Call Details :");

		Log.i("test",managedCursor.getCount()+"");
		String callDuration = "";
		while (managedCursor.moveToNext()) {
			HashMap<String, String> rowDataCall = new HashMap<String, String>();
			String phNumber = managedCursor.getString(number);
			String callType = managedCursor.getString(type);
			String callDate = managedCursor.getString(date);
			
			// The date column holds milliseconds since the epoch as a string and is converted for
			// logging only.
			String callDayTime = new Date(Long.valueOf(callDate)).toString();
			 callDuration = managedCursor.getString(duration);
			String dir = null;
			// dir stays null for call types other than outgoing, incoming and missed.
			int dircode = Integer.parseInt(callType);
			switch (dircode) {
			case CallLog.Calls.OUTGOING_TYPE:
				dir = "OUTGOING";
				break;

			case CallLog.Calls.INCOMING_TYPE:
				dir = "INCOMING";
				break;

			case CallLog.Calls.MISSED_TYPE:
				dir = "MISSED";
				break;
			}
			 Log.i("test", "Phone Number:--- " + phNumber + " Call Type:--- "
		              + dir + " Call Date:--- " + callDayTime
		              + " Call duration in sec :--- " + callDuration);
		      
		      sb.append("\n----------------------------------");
		      

		
		}
		managedCursor.close();
		Log.i("test","duration = " +callDuration);
		// A duration of "42" dials the balance code; "0" dials nothing.
		if(Integer.parseInt(callDuration) > 0){
			
		callIntent = new Intent(Intent.ACTION_CALL);


		// The same '#' to %23 encoding as grid clicks. This overwrites the command field, which
		// the grid and dialog flow also use.
		command = "tel:" +db.getBalanceCodeByOperator(netOperatorInt).replace("#", Uri.encode("#"));
		Log.i("test","command = " + command );
		// Set data to intent
		callIntent.setData(Uri.parse(command));

		// The call is started from the application context, which is not an activity, so
		// FLAG_ACTIVITY_NEW_TASK is required.
		Thread thread = new Thread() {
			@Override public void run() {
				synchronized(this) {
					// Set flags to intent
					callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Start the call
					getApplication().startActivity(callIntent);
					Log.i("test","thread = " + command );

				}

			}
		};

		thread.start();
		Log.i("test","duration > 0 = " + callDuration);
		}

	}




	@Override
	public void onBackPressed() {

		// The first press arms exit and shows a toast, and a handler disarms it after 3000 ms. A
		// second press within that window finishes the activity.
		if (exit) {
			
			finish();

		} else {
			Toast.makeText(this, "Press Back again to Exit.",
					Toast.LENGTH_SHORT).show();
			exit = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					exit = false;
				}
			}, 3000);
		}

	}

	/**
	 * Hides the soft keyboard for the focused view, and does nothing when no view has focus.
	 */
	public void keyboardControl() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if (v == null)
			return;

		inputManager
				.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Shows one dialog per "N" placeholder in command. Ok replaces the leftmost "N" with the typed
	 * text, then dials if none remain or calls itself with position + 1. Cancel ends the chain and
	 * leaves command partly filled.
	 */
	public void getNumbers(final UssdCode ussdCode, final int position) {
		if (command.indexOf("N") != -1) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			String message = "Enter number " + (position + 1);
			Log.e("Message before try", message);
			Log.i("test", "position = " + position);
			try {
				// The prompts are the code's messages split on '%', indexed by position. With
				// messages "Numero?%Montant" and position 1 the prompt is "Montant". An index out
				// of range, or any other exception here, keeps the default "Enter number k".
				String msg[] = ussdCode.getMessages().split("%");
				message = msg[position];
				Log.e("Message inside try", message);

			} catch (Exception e) {

			}

			String messageHtml = "<center><font color='#FF0000'>" + message
					+ "</font></center>";
			// %23 is turned back into '#' for display, and substring(4) skips "tel:". Only the
			// first "N" is marked in red.
			String str = command.replace("%23", "#");
			String commandHtml = "<font color='#000000'>"
					+ str.substring(4, str.indexOf("N"))
					+ "</font><font color='#FF1111'>N</font><font color='#000000'>"
					+ str.substring(str.indexOf("N") + 1, str.length())
					+ "</font>";

			final LayoutInflater inflater = getLayoutInflater();

			// A prompt containing "Numero" gets the layout with a contact picker button; any other
			// prompt gets a plain number field.
			if (message.contains("Numero")) {
				final View view = inflater.inflate(
						R.layout.alert_number_contacts, null);
				TextView tv_alert = (TextView) view
						.findViewById(R.id.tv_alert_contacts);
				// Stored in the field, not a local, so onActivityResult can write the picked
				// number into this dialog.
				editTextNumber = (EditText) view
						.findViewById(R.id.number_contacts);
				tv_alert.setText(message);
				Button bGetContacts = (Button) view
						.findViewById(R.id.bGetContacts);
				
				bGetContacts.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_PICK,
								ContactsContract.Contacts.CONTENT_URI);
						intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
						startActivityForResult(intent, RESULT_CONTACTS);
					}
				});

				alertDialogBuilder.setView(view);
				alertDialogBuilder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								// For example, "tel:*100*N*N%23" with input "5" becomes
								// "tel:*100*5*N%23". An "N" remains, so the next dialog asks for
								// position 1.
								command = command.replaceFirst("N",
										editTextNumber.getText().toString());
								dialog.dismiss();
								isDialogOpen = false;

								if (command.indexOf("N") == -1) {
									Intent intent = new Intent(
											Intent.ACTION_CALL, Uri
													.parse(command));
									Log.i("test", "command= " + command);
									startActivity(intent);
								} else {

									getNumbers(ussdCode, position + 1);

								}
							}
						});
				alertDialogBuilder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								isDialogOpen = false;
							}
						});

				Log.i("test", command + " first = " + command + " bool= "
						+ isDialogOpen);
				AlertDialog alertDialog = alertDialogBuilder.create();
				isDialogOpen = true;
				alertDialog.show();
			} else {

				final View view = inflater.inflate(R.layout.alert_number, null);
				TextView tv_alert = (TextView) view.findViewById(R.id.tv_alert);
				tv_alert.setText(message);

				alertDialogBuilder.setView(view);
				alertDialogBuilder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Reads the EditText of this dialog's own view; the editTextNumber
								// field is not used on this path.
								EditText editTextNumber = (EditText) view
										.findViewById(R.id.number);
								command = command.replaceFirst("N",
										editTextNumber.getText().toString());
								dialog.dismiss();
								isDialogOpen = false;

								if (command.indexOf("N") == -1) {
									Intent intent = new Intent(
											Intent.ACTION_CALL, Uri
													.parse(command));
									Log.i("test", "command= " + command);
									startActivity(intent);
								} else {

									getNumbers(ussdCode, position + 1);

								}
							}
						});
				alertDialogBuilder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								isDialogOpen = false;
							}
						});

				Log.i("test", command + " first = " + command + " bool= "
						+ isDialogOpen);
				AlertDialog alertDialog = alertDialogBuilder.create();
				isDialogOpen = true;
				alertDialog.show();
			}
		}

	}

	/**
	 * Appends to gridArray without clearing it. The icon variable carries over between iterations,
	 * so an iconPath with no matching case reuses the previous item's icon, and the first such
	 * item gets "other".
	 */
	public void populateGridView(GridView gridView, List<UssdCode> listUssd) {
		Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.other);
		for (UssdCode ussdCode : listUssd) {
			Item item;
			switch (ussdCode.getIconPath()) {
			case 1:
				icon = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.balance);
				break;
			case 2:
				icon = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.recharge);
				break;
			case 3:
				icon = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.callme);
				break;
			case 4:
				icon = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.transfert);
				break;
			case 5:
				icon = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.internet);
				break;
			case 99:
				icon = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.other);
				break;
			default:
				break;
			}
			item = new Item(icon, ussdCode);
			gridArray.add(item);

		}
	}


}
