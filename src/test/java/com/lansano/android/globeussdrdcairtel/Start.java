/*
 * Sets the shadow telephony's SIM operator and name, then opens Main the way the launcher would;
 * MainTest opens every screen through these helpers. Run on its own, start prints the operator
 * name and each code in the grid, or the empty message. It then draws the whole window into
 * target/main.png.
 */
package com.lansano.android.globeussdrdcairtel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lansano.android.globeussdrdcairtel.entities.UssdCode;
import com.lansano.android.globeussdrdcairtel.entities.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.FileOutputStream;

/** The app's start under Robolectric: mvn -q test -Dtest=Start -Dsim=63002 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static ShadowTelephonyManager phone() {
		return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** Opens Main as the launcher does, with a SIM of the given operator. */
	static Main open(String sim) {
		phone().setSimOperator(sim);
		// Only 63002 gets a real name; any other code is named "Opérateur" followed by the code
		// itself.
		phone().setSimOperatorName(sim.equals("63002") ? "Airtel RDC" : "Opérateur " + sim);
		// setup runs create, start, post-create, resume and visible, so the grid is already filled
		// when this returns.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void start() throws Exception {
		// The sim system property picks the operator, 63002 by default.
		Main main = open(System.getProperty("sim", "63002"));
		System.out.println(((TextView) main.findViewById(R.id.operator_name)).getText());
		GridView grid = (GridView) main.findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getCount(); i++) {
			UssdCode code = ((Item) grid.getItemAtPosition(i)).getUssdCode();
			System.out.println("  " + code.getName() + "  " + code.getCode());
		}
		TextView empty = (TextView) main.findViewById(R.id.tv_empty_grid);
		if (empty.getVisibility() == View.VISIBLE) {
			System.out.println("  " + empty.getText());
		}
		View root = main.getWindow().getDecorView();
		// The class's NATIVE graphics mode makes draw produce real pixels; the bitmap takes the
		// decor view's laid-out size.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The target directory must already exist, or the stream can't be opened.
		FileOutputStream out = new FileOutputStream("target/main.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: target/main.png");
	}
}
