/*
 * Drives MainActivity the way a user and the system would: permission answers, simulated GPS
 * fixes, taps, long presses, swipes, menu dialogs, the back dialog and GPS provider switches. Each
 * test starts the activity through the base-class helpers. It then checks static fields read by
 * reflection, the texts and coloured boxes drawn on the meter's canvas, and the note and track
 * files written under privivia. Distances follow from fixes 0.001 degrees of latitude apart, which
 * is about 0.1115 km each.
 */
package com.privivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends PriviviaTeste {

	@Test
	public void startAsksPermissionsAndRegistersGpsOnGrant() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		String[] pedidas = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		assertEquals(2, pedidas.length);
		assertTrue(desenhado(a).contains("|ready|"));
		assertTrue(shadowOf(gps(a)).getLocationUpdateListeners().isEmpty());

		// A mixed answer only shows the denial toast and leaves the GPS unregistered. The
		// all-granted answer below is what registers the activity for GPS updates.
		a.onRequestPermissionsResult(0, pedidas, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED });
		assertEquals("Some Permission is Denied", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(gps(a)).getLocationUpdateListeners().isEmpty());

		a.onRequestPermissionsResult(0, pedidas, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED });
		assertTrue(shadowOf(gps(a)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(a));
		// The stored grant makes the next start ask the GPS directly.
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(gps(b)).getLocationUpdateListeners().contains(b));

		// A grant given later in the system settings, after a denial, also starts the GPS.
		b.onRequestPermissionsResult(0, pedidas, new int[] { PackageManager.PERMISSION_DENIED,
				PackageManager.PERMISSION_DENIED });
		// Granting through the shadow application plays the part of the system settings. The
		// activity built next is registered on start without any permission result.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSOES);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity antiga = c.get();
		// The check goes through a's LocationManager. The test relies on that manager also holding
		// the listeners of the activities created later.
		assertTrue(shadowOf(gps(a)).getLocationUpdateListeners().contains(antiga));
		// Recreated by the system, the old screen no longer counts the fixes.
		c.recreate();
		assertFalse(shadowOf(gps(a)).getLocationUpdateListeners().contains(antiga));
		assertTrue(shadowOf(gps(a)).getLocationUpdateListeners().contains(c.get()));
	}

	@Test
	public void fixShowsCoordinatesAndCountsOnlyWhileRecording() throws Exception {
		MainActivity a = arrancar();
		fix(a, 38.0, -9.0, 100, 0);
		assertTrue(desenhado(a).contains("|W 9.00000000|N 38.00000000|"));
		fix(a, 38.001, -9.0, 100, 0);
		// The fix at 38.001 came before the tap that starts recording, so it moves the coordinates
		// shown but adds nothing to the total.
		assertEquals(0, campo("numTotal"), 0);

		toque(a);
		fix(a, 38.002, -9.0, 105, 30); // 108 km/h, over the red speed
		// 30 m/s times 3.6 is 108 km/h. The step counts on both trip and total, and the climb is
		// 105 - 100 = 5 m.
		assertEquals(0.1115, campo("numContador"), 0.0005);
		assertEquals(0.1115, campo("numTotal"), 0.0005);
		assertEquals(5, campo("AlSubida"), 0);
		assertEquals(108, campo("maxSpeed"), 0.01);
		assertTrue(pintou(a, Color.RED));
		assertTrue(desenhado(a).contains("|0.11|"));

		fix(a, 38.003, -9.0, 125, 10); // a 20 m step is a GPS jump
		assertEquals(5, campo("AlSubida"), 0);
		fix(a, 38.004, -9.0, 117, 10);
		// The rejected jump still becomes the reference altitude: 125 to 117 counts 8 m of
		// descent.
		assertEquals(8, campo("AlDescida"), 0);
		// Three steps of 0.1115 km after the tap make 0.3345, so the fix flagged as a jump still
		// adds its distance.
		assertEquals(0.3345, campo("numTotal"), 0.001);
	}

	@Test
	public void tapStartsAddsNoteAndResetsWhenStopped() throws Exception {
		MainActivity a = arrancar();
		fix(a, 38.0, -9.0, 100, 0);
		toque(a);
		String nota = campoTexto("SaveNoteName");
		// The first tap creates a note file named N plus a 12-digit stamp and writes waypoint 001.
		assertTrue(nota.matches("/privivia/N\\d{12}\\.gpx"));
		assertEquals(1, conta(ler(nota), "<name>001</name>"));
		assertTrue(desenhado(a).contains("|recording|"));

		fix(a, 38.001, -9.0, 100, 0);
		toque(a);
		assertEquals(1, conta(ler(nota), "<name>002</name>"));
		assertTrue(ler(nota).trim().endsWith("</wpt>\n</gpx>"));
		assertEquals(0, campo("numContador"), 0);
		// A tap while recording writes note 002 and clears the trip. The total keeps the 0.11 km
		// already driven.
		assertEquals(0.11, campo("numTotal"), 0.01);

		toque(a, 100, 100, 1000); // long press: stopped
		assertEquals(2, campo("start"), 0);
		assertTrue(desenhado(a).contains("|stopped|"));
		// From the stopped state (start 2), a tap does not add a note. It resets start, total and
		// the note count to 0 and shows ready again.
		toque(a);
		assertEquals(0, campo("start"), 0);
		assertEquals(0, campo("numTotal"), 0);
		assertEquals(0, campo("numNota"), 0);
		assertTrue(desenhado(a).contains("|ready|"));
	}

	/** Seeds a fix, starts, drives three fixes 0.11 apart and returns the file stamp. */
	String percurso(MainActivity a) throws Exception {
		fix(a, 38.0, -9.0, 100, 0);
		toque(a);
		for (int i = 1; i <= 3; i++) {
			fix(a, 38.0 + i * 0.001, -9.0, 100 + i, 5);
		}
		// Characters 11 to 23 skip "/privivia/N" and keep the 12-digit stamp that the N, T and NT
		// files share.
		return campoTexto("SaveNoteName").substring(11, 23);
	}

	@Test
	public void trackLogWritesARowEachTrackStep() throws Exception {
		MainActivity a = arrancar();
		String stamp = percurso(a);
		String[] linhas = ler("/privivia/T" + stamp + ".csv").split("\n");
		// The seed fix came before the tap, so only the three recording fixes are rows. Each row
		// is latitude;longitude;altitude;UTC time.
		assertEquals(3, linhas.length);
		assertTrue(linhas[2], linhas[2].matches(
				"38\\.00300000;-9\\.00000000;103\\.0;\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
	}

	@Test
	public void longPressStopsAndMergesTrackIntoGpxNotes() throws Exception {
		MainActivity a = arrancar();
		String stamp = percurso(a);
		toque(a, 100, 100, 1000);
		String nt = ler("/privivia/NT" + stamp + ".gpx");
		// The two waypoints come from the starting tap and from the long press. The waypoints come
		// before the three track points.
		assertEquals(2, conta(nt, "<wpt "));
		assertEquals(3, conta(nt, "<trkpt "));
		assertTrue(nt.indexOf("<name>002</name>") < nt.indexOf("<trk>"));
		assertTrue(nt.trim().endsWith("</gpx>"));
	}

	@Test
	public void longPressStopsAndMergesTrackIntoKmlNotes() throws Exception {
		// listNote set to 2 makes the same stop write a .kml NT file. In that file the track's
		// LineString precedes the notes folder.
		pref("listNote", "2");
		MainActivity a = arrancar();
		String stamp = percurso(a);
		toque(a, 100, 100, 1000);
		String nt = ler("/privivia/NT" + stamp + ".kml");
		assertTrue(nt.indexOf("<LineString>") < nt.indexOf("<name>Note Number's</name>"));
		// KML coordinates run longitude,latitude,altitude, the reverse of the CSV row order.
		assertTrue(nt.contains("-9.00000000,38.00300000,103.0"));
		assertEquals(2, conta(nt, "<Placemark>\n            <name>0"));
		assertTrue(nt.contains("#PriviviaStop"));
	}

	@Test
	public void swipeChangesTripInUpperHalfAndNoteInLowerHalf() throws Exception {
		MainActivity a = arrancar();
		// Swipes cover 80% of the width at one quarter or three quarters of the height. A right
		// swipe adds 0.01 to the trip or 1 to the note number, and a left swipe subtracts. The
		// trip may go negative, while the note number stops at 0.
		float w = (float) campo("ecran_x"), h = (float) campo("ecran_y");
		arrasta(a, w * 0.1f, w * 0.9f, h * 0.25f);
		assertEquals(0.01, campo("numContador"), 1e-9);
		arrasta(a, w * 0.9f, w * 0.1f, h * 0.25f);
		arrasta(a, w * 0.9f, w * 0.1f, h * 0.25f);
		assertEquals(-0.01, campo("numContador"), 1e-9);
		arrasta(a, w * 0.1f, w * 0.9f, h * 0.75f);
		assertEquals(1, campo("numNota"), 0);
		arrasta(a, w * 0.9f, w * 0.1f, h * 0.75f);
		arrasta(a, w * 0.9f, w * 0.1f, h * 0.75f);
		assertEquals(0, campo("numNota"), 0);
		arrasta(a, w * 0.4f, w * 0.6f, h * 0.75f); // too short: a tap
		assertEquals(1, campo("start"), 0);
	}

	@Test
	public void menuOkSetsTotalOnlyForNumbersBetween0And8000() throws Exception {
		MainActivity a = arrancar();
		Dialog d = menu(a);
		((EditText) d.findViewById(R.id.etTotal)).setText("12,5");
		d.findViewById(R.id.buttonOk).performClick();
		assertFalse(d.isShowing());
		// The comma is read as a decimal point.
		assertEquals(12.5, campo("numTotal"), 0);
		assertTrue(desenhado(a).contains("|12.50|"));
		// 9000 is beyond the 8000 limit and abc is not a number. Both leave 12.5 in place, and the
		// wrong-number alert is the last one shown.
		for (String mau : new String[] { "9000", "abc" }) {
			d = menu(a);
			((EditText) d.findViewById(R.id.etTotal)).setText(mau);
			d.findViewById(R.id.buttonOk).performClick();
			assertEquals(12.5, campo("numTotal"), 0);
		}
		assertEquals(a.getString(R.string.stWrongNumber),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		d = menu(a);
		((EditText) d.findViewById(R.id.etTotal)).setText("999.9");
		d.findViewById(R.id.buttonOk).performClick();
		assertTrue(desenhado(a).contains("|999.90|"));
	}

	@Test
	public void menuCancelPreferencesHelpAndReset() throws Exception {
		MainActivity a = arrancar();
		toque(a);
		Dialog d = menu(a);
		d.findViewById(R.id.buttonCancelar).performClick();
		assertFalse(d.isShowing());

		// Clearing the canvas history here means the next check sees only what the return from
		// preferences redraws, which keeps the recording label.
		desenhado(a);
		assertEquals(SetPreference.class.getName(), voltaDasPreferencias(a).getComponent().getClassName());
		assertTrue(desenhado(a).contains("|recording|"));

		menu(a).findViewById(R.id.btajuda).performClick();
		assertTrue(desenhado(a).contains("|Trip|Total|Extra 1|Extra 2|Extra 3|Extra 4|"));

		// Reset returns start and the note number to 0 even while recording.
		menu(a).findViewById(R.id.btReset).performClick();
		assertEquals(0, campo("start"), 0);
		assertEquals(0, campo("numNota"), 0);
	}

	@Test
	public void backCancelStaysAndOkWritesClosingNoteMergesAndEnds() throws Exception {
		MainActivity a = arrancar();
		String stamp = percurso(a);
		a.onBackPressed();
		// The negative button keeps the process alive and the meter still recording.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(1, campo("start"), 0);

		a.onBackPressed();
		// The positive button writes the closing note 002, merges the three track points into NT
		// and kills the process. ShadowProcess records the kill instead of ending the test run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(1, conta(ler("/privivia/N" + stamp + ".gpx"), "<name>002</name>"));
		assertEquals(3, conta(ler("/privivia/NT" + stamp + ".gpx"), "<trkpt "));
	}

	@Test
	public void gpsOffShowsDialogToLocationSettingsAndOnShowsToast() {
		MainActivity a = arrancar();
		// Switching the provider off raises the GPS-down dialog, whose positive button opens the
		// location source settings. Switching it back on shows the enable toast.
		shadowOf(gps(a)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.stGpsDown), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(a).getNextStartedActivity().getAction());

		shadowOf(gps(a)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle();
		assertEquals(a.getString(R.string.stGpsEnable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clockTickRedrawsTheChronometer() throws Exception {
		MainActivity a = arrancar();
		toque(a);
		// The clock moves 65 s. desenhado then clears the history so the final check sees only the
		// redraw after the real 1.5 s wait, which shows 00:01:05.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
		desenhado(a);
		Thread.sleep(1500);
		idle();
		assertTrue(desenhado(a).contains("|00:01:05|"));
	}

	@Test
	public void coordinatesInDegreesMinutesUtmAndMgrs() throws Exception {
		MainActivity a = arrancar();
		fix(a, 40.748440, -73.985664, 10, 0);
		String[] formatos = { "|W 73º59'08.390\"|N 40º44'54.384\"|", "|W 73º59.140'|N 40º44.906'|",
				"|18T 585631 4511327|", "|18TWL8563111326|" };
		for (int i = 0; i < formatos.length; i++) {
			// listLatLon values 1 to 4 give degrees-minutes-seconds, decimal minutes, UTM and MGRS
			// in turn. Each choice is applied when the meter gets the result back from
			// preferences.
			pref("listLatLon", String.valueOf(i + 1));
			voltaDasPreferencias(a);
			String d = desenhado(a);
			assertTrue(d, d.contains(formatos[i]));
		}
	}
}
