/*
 * Reads a name and a code from the two fields and refuses the pair with a toast if either is
 * blank. Otherwise it stores the pair through DataBaseHelper under the operator taken from the
 * intent, then starts Main and finishes itself.
 */
package com.lansano.android.globeussdrdcairtel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/** Adds a USSD code for the SIM operator that Main hands over, then returns to a new Main. */
public class AddUSSD extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_ussd);
		findViewById(R.id.bAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = ((EditText) findViewById(R.id.ussd_name)).getText().toString().trim();
				String code = ((EditText) findViewById(R.id.ussd_code)).getText().toString().trim();
				// Both values are trimmed first, so fields holding only spaces count as empty too.
				if (name.length() == 0 || code.length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.fields_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				DataBaseHelper db = new DataBaseHelper(getApplicationContext());
				// Without the "operator" extra the code is stored under operator 0.
				db.addUssd(getIntent().getIntExtra("operator", 0), name, code);
				db.close();
				Intent main = new Intent(AddUSSD.this, Main.class);
				// CLEAR_TOP closes any screens above an existing Main in the task rather than
				// stacking a second Main over it.
				main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(main);
				finish();
			}
		});
	}
}
