/*
 * Tests the settings screen opened from the meter's menu. Each test starts the meter and builds
 * SetPreference from the intent the menu sent. It then taps preferences or picks list entries, and
 * hands RESULT_OK back to the meter to check that it applies the choices. Stored values are read
 * from the prefPriviviaSave preferences. Export tests write a track CSV under privivia and send it
 * through FilePickerActivity.
 */
package com.privivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SetPreferenceTest extends PriviviaTeste {

	MainActivity a;
	Intent pedido;

	SetPreference abre() {
		a = arrancar();
		pedido = abrePreferencias(a);
		// SetPreference is built from the very intent the menu started, so it sees the same extras
		// as in the app.
		return Robolectric.buildActivity(SetPreference.class, pedido).setup().get();
	}

	void volta() {
		shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, null);
	}

	/** Taps a preference in the settings list. */
	static void clica(SetPreference s, String chave) {
		Preference p = s.findPreference(chave);
		ListAdapter lista = s.getListView().getAdapter();
		for (int i = 0; i < lista.getCount(); i++) {
			// The match is by identity against the adapter's items, and the click goes to that
			// position.
			if (lista.getItem(i) == p) {
				s.getListView().performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** Taps a list preference and picks the entry at that place. */
	static void escolhe(SetPreference s, String chave, int item) {
		clica(s, chave);
		ListView opcoes = ShadowAlertDialog.getLatestAlertDialog().getListView();
		opcoes.performItemClick(null, item, item);
		idle();
	}

	/** The trip after starting and driving 0.001 degrees of latitude north (0.1115 km). */
	double umTrecho() throws Exception {
		fix(a, 38.0, -9.0, 100, 0);
		toque(a);
		fix(a, 38.001, -9.0, 100, 0);
		return campo("numContador");
	}

	SharedPreferences guardadas() {
		return a.getSharedPreferences("prefPriviviaSave", 0);
	}

	@Test
	public void settingsShowChoicesAsSummaryAndTheMeterUsesThemOnReturn() throws Exception {
		SetPreference s = abre();
		assertEquals("km", s.findPreference("pref_KM").getSummary());
		assertEquals("Max speed", s.findPreference("listExtra1").getSummary());
		escolhe(s, "pref_KM", 1);
		assertEquals("miles", s.findPreference("pref_KM").getSummary());
		escolhe(s, "colorBack", 5);
		assertEquals("Blue", s.findPreference("colorBack").getSummary());
		clica(s, "toogle_key");
		volta();
		// After tapping toogle_key, the blue picked for colorBack ends up on the counter text, and
		// the background paint is black.
		assertEquals(Color.BLUE, a.PaintTvContador.getColor());
		assertEquals(Color.BLACK, a.PaintFundo.getColor());

		// In miles, 0.1115 km times 0.621371192237 gives about 0.0693.
		assertEquals(0.1115 * 0.621371192237, umTrecho(), 0.0005);
	}

	@Test
	public void customUnitAsksForTheFactorAndMultipliesDistances() throws Exception {
		SetPreference s = abre();
		String[] entradas = { "x", "", "1,5" };
		String[] guardado = { null, "1.0", "1.5" };
		for (int i = 0; i < entradas.length; i++) {
			// Switching to entry 0 first lets the custom entry open its factor dialog each round.
			// x is rejected, an empty field stores 1.0, and 1,5 stores 1.5.
			escolhe(s, "pref_KM", 0);
			escolhe(s, "pref_KM", 2);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(d).getView()).setText(entradas[i]);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			if (guardado[i] == null) {
				assertEquals(s.getString(R.string.stWrongNumber),
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			} else {
				assertEquals(guardado[i], guardadas().getString("unidade1", null));
			}
		}
		volta();
		assertEquals(0.1115 * 1.5, umTrecho(), 0.001);
	}

	@Test
	public void startChronometerWrapsStoresAndOffsetsTheTotalChronometer() throws Exception {
		pref("listExtra1", "11");
		SetPreference s = abre();
		clica(s, "StartChronometer");
		Dialog d = ShadowDialog.getLatestDialog();
		// Starting from 00:00:00, down on the first field wraps the hours to 23, up on the second
		// makes one minute, and down on the third wraps the seconds to 59.
		d.findViewById(R.id.downButton1).performClick();
		d.findViewById(R.id.upButton2).performClick();
		d.findViewById(R.id.downButton3).performClick();
		d.findViewById(R.id.dialogButtonOk).performClick();
		assertEquals("23:01:59", s.findPreference("StartChronometer").getSummary());
		assertEquals("23:01:59", guardadas().getString("cronometroStart", null));
		volta();
		toque(a);
		// With listExtra1 set to 11, the meter shows a chronometer that begins at the stored
		// 23:01:59.
		assertTrue(desenhado(a).contains("|23:01:59|"));

		clica(s, "StartChronometer");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonCancel).performClick();
		assertEquals("00:00:00", s.findPreference("StartChronometer").getSummary());
		// Cancel stores an empty string and puts the summary back to 00:00:00.
		assertEquals("", guardadas().getString("cronometroStart", null));
	}

	@Test
	public void speedColoursKeepTwoApartAndColourTheBoxes() throws Exception {
		SetPreference s = abre();
		clica(s, "ColorSpeed");
		Dialog d = ShadowDialog.getLatestDialog();
		// Thirty-nine presses bring red down to 51 and push yellow down to 49, so yellow stays two
		// below red.
		for (int i = 0; i < 39; i++) {
			d.findViewById(R.id.downButton1).performClick();
		}
		assertEquals("51", ((EditText) d.findViewById(R.id.numberEditText1)).getText().toString());
		assertEquals("49", ((EditText) d.findViewById(R.id.numberEditText2)).getText().toString());
		d.findViewById(R.id.dialogButtonOk).performClick();
		assertEquals(51, guardadas().getInt("ColorSpeedRed", -1));
		assertEquals(49, guardadas().getInt("ColorSpeedYellow", -1));
		volta();
		desenhado(a);
		fix(a, 38.0, -9.0, 100, 14); // 50.4 km/h
		// 50.4 km/h lies between yellow 49 and red 51, so the box is filled yellow.
		assertTrue(pintou(a, Color.YELLOW));

		clica(s, "ColorSpeed");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonCancel).performClick();
		// Cancel stores 0 for both speeds.
		assertEquals(0, guardadas().getInt("ColorSpeedRed", -1));
		assertEquals(0, guardadas().getInt("ColorSpeedYellow", -1));
	}

	/** Writes a track of that many rows and a note file, then exports the track through the picker. */
	String exporta(String chave, String extensao, int linhas) throws Exception {
		pasta().mkdirs();
		try (FileWriter f = new FileWriter(new File(pasta(), "T202601020304.csv"))) {
			for (int i = 1; i <= linhas; i++) {
				// Row i has latitude 38.0000000i, altitude 10i.0 and second 0i, so the single
				// digit keeps the pattern for up to 9 rows.
				f.write("38.0000000" + i + ";-9.00000000;10" + i + ".0;2026-01-02T03:04:0" + i + "Z\n");
			}
		}
		new File(pasta(), "N202601020304.gpx").createNewFile();
		SetPreference s = abre();
		clica(s, chave);
		IntentForResult escolha = shadowOf(s).getNextStartedActivityForResult();
		FilePickerActivity p = Robolectric.buildActivity(FilePickerActivity.class, escolha.intent)
				.setup().get();
		ListView lista = p.getListView();
		// Only the CSV passes the picker's extension filter; the N note file and any earlier
		// export are left out.
		assertEquals(1, lista.getAdapter().getCount());
		lista.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		shadowOf(s).receiveResult(escolha.intent, shadowOf(p).getResultCode(),
				shadowOf(p).getResultIntent());
		return ler("/privivia/T202601020304" + extensao);
	}

	@Test
	public void exportGpxWritesATrackPointForEveryRow() throws Exception {
		String gpx = exporta("ExportGpx", ".gpx", 3);
		assertEquals(3, conta(gpx, "<trkpt "));
		assertTrue(gpx.contains("<trkpt lat=\"38.00000003\" lon=\"-9.00000000\">\n    <ele>103.0</ele>\n"
				+ "    <time>2026-01-02T03:04:03Z</time>"));
		assertTrue(gpx.endsWith("</trkseg>\n </trk>\n</gpx>\n"));
		// A track with no rows gives an empty GPX file.
		assertEquals("", exporta("ExportGpx", ".gpx", 0));
	}

	@Test
	public void exportKmlWritesALineStringOfEveryRow() throws Exception {
		String kml = exporta("ExportKml", ".kml", 3);
		// Each coordinate line is indented and starts with longitude, so this counts one line per
		// CSV row.
		assertEquals(3, conta(kml, "                    -9.00000000,38.0000000"));
		assertTrue(kml.contains("-9.00000000,38.00000001,101.0\n                    -9.00000000,38.00000002"));
		assertTrue(kml.endsWith("</LineString>\n            <altitudeMode>relativeToGround</altitudeMode>\n"
				+ "        </Placemark>\n    </Folder>\n</Document>\n</kml>\n"));
	}

	@Test
	public void filePickerBackReturnsNothing() {
		Intent i = new Intent().putStringArrayListExtra("accepted_file_extensions",
				new java.util.ArrayList<String>(java.util.Arrays.asList(".csv")));
		FilePickerActivity p = Robolectric.buildActivity(FilePickerActivity.class, i).setup().get();
		p.onBackPressed();
		assertTrue(p.isFinishing());
		// Leaving by back without a pick returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
	}
}
