/*
 * Base for the Robolectric tests. Before each test it resets MainActivity's static fields; the
 * helpers then start the activity with both permissions granted, feed GPS fixes, send taps, holds
 * and swipes, and open the menu and preferences. Other helpers read back static fields, drawn
 * texts, filled rectangles and files on external storage. Fix times come from the per-instance
 * tempoFix, so each test's fixes are 2 s apart. desenhado clears the canvas history it reads, and
 * pintou looks at the same history without clearing it.
 */
package com.privivia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Helpers shared by the tests: the app started as Android starts it, GPS fixes and touches. */
@RunWith(RobolectricTestRunner.class)
public abstract class PriviviaTeste {

	static final String[] PERMISSOES = { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * This is the base fix time in ms; each fix adds 2000 before use, so the first fix is stamped
	 * 3000.
	 */
	long tempoFix = 1000;

	/** The app's static fields outlive an activity: each test starts from the values of a new process. */
	@Before
	public void limpaEstado() throws Exception {
		for (Field f : MainActivity.class.getDeclaredFields()) {
			int m = f.getModifiers();
			String n = f.getName();
			// Static fields of types not handled below keep whatever value the previous test left.
			if (!Modifier.isStatic(m) || Modifier.isFinal(m) || n.equals("EARTH_RADIUS_KM")
					|| n.equals("gridSize")) {
				continue;
			}
			f.setAccessible(true);
			if (f.getType() == double.class) {
				// Doubles whose names start with B get 200; every other double gets 0.
				f.setDouble(null, n.startsWith("B") ? 200 : 0);
			} else if (f.getType() == int.class) {
				f.setInt(null, 0);
			} else if (f.getType() == long.class) {
				f.setLong(null, 0);
			} else if (f.getType() == boolean.class) {
				f.setBoolean(null, false);
			} else if (f.getType() == String.class) {
				f.set(null, "");
			}
		}
	}

	static void pref(String chave, String valor) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(chave, valor).commit();
	}

	/** Starts MainActivity and grants both permissions, as a user answering the request would. */
	static MainActivity arrancar() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The grant is stored on the shadow application before the result arrives, so later
		// permission checks by the activity also succeed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSOES);
		a.onRequestPermissionsResult(0, PERMISSOES, new int[] {
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// This drops the activities started during setup, so a test's next-started checks see only
		// what it triggers.
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	static LocationManager gps(MainActivity a) {
		return (LocationManager) a.getSystemService(LocationManager.class);
	}

	void fix(MainActivity a, double lat, double lon, double alt, float velocidade) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(velocidade);
		// Each fix is 2 s after the previous one, on both the wall time and the elapsed-realtime
		// clock in nanoseconds.
		l.setTime(tempoFix += 2000);
		l.setElapsedRealtimeNanos(tempoFix * 1000000);
		shadowOf(gps(a)).simulateLocation(l);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void toque(MainActivity a, float x, float y, long segura) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The main looper clock advances by the hold time between down and up, so delayed
		// long-press work can run. The tests use 1000 ms as a long press and 50 ms as a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(segura));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + segura, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static void toque(MainActivity a) {
		toque(a, 100, 100, 50);
	}

	static void arrasta(MainActivity a, float x1, float x2, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		// The move comes 200 ms after down, and the up 50 ms later.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x2, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x2, y, 0));
		idle();
	}

	/** The texts drawn on the meter since the last call. */
	static String desenhado(MainActivity a) {
		ShadowLegacyCanvas c = (ShadowLegacyCanvas) Shadow.extract(a.canvas);
		StringBuilder sb = new StringBuilder("|");
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			sb.append(c.getDrawnTextEvent(i).text).append('|');
		}
		// The history is cleared after reading, so each call returns only what was drawn since the
		// previous one.
		c.resetCanvasHistory();
		return sb.toString();
	}

	/** Whether a box was filled with that colour since the last call of desenhado. */
	static boolean pintou(MainActivity a, int cor) {
		ShadowLegacyCanvas c = (ShadowLegacyCanvas) Shadow.extract(a.canvas);
		for (int i = 0; i < c.getRectPaintHistoryCount(); i++) {
			if (c.getDrawnRect(i).paint.getColor() == cor) {
				return true;
			}
		}
		return false;
	}

	static Dialog menu(MainActivity a) {
		a.btMenu.performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** The intent that the menu's Preferences button starts. */
	static Intent abrePreferencias(MainActivity a) {
		menu(a).findViewById(R.id.btpreferencias).performClick();
		// Preferences are opened for a result, so the intent is taken from the started-for-result
		// list.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** Menu, Preferences, then back to the meter as from the settings screen. */
	static Intent voltaDasPreferencias(MainActivity a) {
		Intent pedido = abrePreferencias(a);
		// The meter gets RESULT_OK with no data for that same request, as when leaving the
		// settings screen.
		shadowOf(a).receiveResult(pedido, android.app.Activity.RESULT_OK, null);
		return pedido;
	}

	static double campo(String nome) throws Exception {
		Field f = MainActivity.class.getDeclaredField(nome);
		f.setAccessible(true);
		// get(null) works only for static fields. Any numeric type is widened to double.
		return ((Number) f.get(null)).doubleValue();
	}

	static String campoTexto(String nome) throws Exception {
		Field f = MainActivity.class.getDeclaredField(nome);
		f.setAccessible(true);
		return (String) f.get(null);
	}

	static File pasta() {
		return new File(Environment.getExternalStorageDirectory(), "privivia");
	}

	static String ler(String nome) throws Exception {
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), nome).toPath()));
	}

	static int conta(String texto, String parte) {
		// The limit of -1 keeps trailing empty strings, so a part at the very end still counts.
		// The quoted pattern matches the part literally.
		return texto.split(java.util.regex.Pattern.quote(parte), -1).length - 1;
	}
}
