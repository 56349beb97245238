/*
 * Runs a full-screen trip odometer. Location updates add great-circle distance to a resettable
 * trip counter and a running total, and every figure is painted onto one bitmap-backed canvas
 * instead of separate widgets. Touch drives the trip state held in start (0 ready, 1 running, 2
 * stopped). The first tap starts the clocks and writes the first note, later taps add a note and
 * zero the trip, a long press stops, and a tap after stopping clears everything. Notes go into a
 * GPX or KML file under /privivia, evenly spaced positions go into a semicolon CSV track, and
 * stopping or exiting joins the two into one NT file when both exist. Counters, positions and file
 * names are static fields shared by the drawing, touch, location and file methods, checkPref
 * reloads settings, and a one-second timer redraws the extra slots.
 */
package com.privivia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements GestureDetector.OnGestureListener, LocationListener {

	private Timer myTimer;
	/**
	 * Multiplied by the central angle in calculateDistanceMeters, so every distance, counter and
	 * trackStep value is in this radius's units scaled by unidade.
	 */
	private static double EARTH_RADIUS_KM = 6386.0; // earth-radius in km
	/**
	 * ALat and ALon hold the latest location, Speed is that reading's speed converted to km/h and
	 * multiplied by unidade, and Elevacao is its altitude.
	 */
	private static double ALat, ALon, Speed, Elevacao;
	/**
	 * 200 lies outside every valid latitude and longitude, so it marks that no previous point is
	 * held yet; onLocationChanged tests BLon == 200 to take the first reading as a starting point
	 * without adding distance.
	 */
	private static double BLat = 200, BLon = 200;
	/**
	 * unidade is the factor applied to speeds and distances (1, the mile factor, or a stored
	 * custom value), numNota is the current note number, numContador is the trip counter zeroed at
	 * each note, and numTotal is the running total.
	 */
	private static double unidade = 1, numNota, numContador = 0, numTotal = 0;
	/**
	 * AlSubida and AlDescida sum climb and descent, AlUltima is the altitude the next change is
	 * measured from, and ParcialMedSpeed is the average since the last note.
	 */
	private static double ParcialMedSpeed, AlDescida, AlSubida, AlUltima;
	private static double medSpeed, maxSpeed;
	/**
	 * Distance that must build up in DISTANCIA_ENTRE_PONTOS before gravacsv writes a track line; 0
	 * turns track logging off, and checkPref replaces this starting value for preference codes 0
	 * to 3.
	 */
	private static double trackStep = 0.1;
	/**
	 * Speeds at or above ColorSpeedRed paint the counter and total cells red, and speeds from
	 * ColorSpeedYellow up to red paint them yellow; checkPref loads both from prefPriviviaSave.
	 */
	private static double ColorSpeedRed = 90;
	private static double ColorSpeedYellow = 50;
	private static long timehelp;
	/**
	 * Graus picks the coordinate format 0 to 4 in MeteCoordenadas, and GravaNote picks the note
	 * file format, 1 for GPX and 2 for KML; with any other value no note is written.
	 */
	private static int Graus = 0, GravaNote = 1, CorFundo = Color.WHITE;
	/**
	 * start is the trip state read by toque, MeteExtra, SaveNoteKML and onLongPress, and
	 * ContaTrackLog counts CSV lines written to the current track file.
	 */
	private static int CorLetra = Color.BLACK, ContaTrackLog = 0, start = 0;
	private int SWIPE_MIN_DISTANCE;
	/**
	 * Each extraN holds a code 0 to 13 that MeteExtra maps to the value shown in that slot; these
	 * defaults are replaced by checkPref.
	 */
	private static int extra1 = 1, extra2 = 9, extra3 = 5, extra4 = 12;
	/**
	 * GravaNoteFlag stores the GravaNote value whose file header has been written in this trip, or
	 * 0 when none has, so a header is written once per trip and format.
	 */
	private static int rumo = 0, GravaNoteFlag = 0;
	/**
	 * Distance travelled since the last CSV track line, compared against trackStep.
	 */
	private static double DISTANCIA_ENTRE_PONTOS = 0.0;
	/**
	 * While info is true MeteExtra shows slot labels instead of values, until 5000 ms after
	 * timehelp.
	 */
	private static boolean info = false;
	/**
	 * Both paths are relative to the external storage root, and an empty name means no file has
	 * been started.
	 */
	private static String SaveNoteName = "", SaveTrackName = "";
	private static int gridSize = 2, CorGrid = Color.MAGENTA;
	private static boolean screenVeltical = true;
	/**
	 * Colours per status index, loaded from resources; AlerarCor overwrites index 3 with the
	 * background colour.
	 */
	private static int[] StatusCor;
	private final int MY_PERMISSION_LOCATION = 0;

	/**
	 * Full text sizes for the counter and total set by texto_vertical or texto_horizontal; a value
	 * longer than 5 characters is drawn at half of these.
	 */
	private float ContadorTextSize, TotalTextSize;
	/**
	 * Window size in pixels from Get_X_Y; every drawing position and text size is a fraction of
	 * these two values.
	 */
	private static int ecran_x, ecran_y;

	/**
	 * Draws into the bitmap that drawingImageView displays, so each drawing routine calls
	 * invalidate on the view for the change to appear.
	 */
	Canvas canvas;
	ImageView drawingImageView;
	Paint PaintFundo, PaintRetangulo, PaintTvContador, PaintTvTotal,
			PaintTvLatLon, PaintTvExtra, PaintTvStatus, PaintBussola,
			PaintSpeedRed, PaintSpeedYellow;

	/**
	 * dedoX1 and dedoY1 are where the finger went down, dedoX2 is its latest x, and dedoTempo is
	 * the earliest event time at which the next swipe step may apply.
	 */
	private float dedoX1 = 0, dedoX2 = 0, dedoY1 = 0;
	/**
	 * Set by a swipe or by a long press that stops the trip, so lifting the finger afterwards does
	 * not also run toque.
	 */
	private boolean pressdown = false;
	/**
	 * Step applied per swipe tick: -0.01 for a leftward swipe, 0.01 for a rightward one.
	 */
	private double sentido = 0.0f;
	private float dedoTempo = 0;

	GestureDetector gestureScanner;

	public static String[] stStatus;
	LinearLayout layoutBotoes, layoutTerraTrip;
	RelativeLayout layoutTodo;
	ImageButton btMenu;
	Bitmap bussola;
	private LocationManager lm;

	private Chronometer mChronometer1;
	private Chronometer mChronometerPartial;

	private DecimalFormat f00 = new DecimalFormat("00");
	private DecimalFormat f000 = new DecimalFormat("000");
	private DateFormat HHmmss = new SimpleDateFormat("HH:mm:ss",
			Locale.getDefault());
	/**
	 * Wall-clock time the trip started, used only for the chronometer value written into KML
	 * notes.
	 */
	private static long TimeInicio;
	/**
	 * Offset in ms added to the first clock display, parsed by checkPref from an HH:mm:ss string.
	 */
	private static long cronometroStart = 0;
	/**
	 * Copy of SystemClock.elapsedRealtime taken on each refresh while running; once stopped it
	 * keeps its last value, so every clock difference freezes.
	 */
	private static long timeWhenStopped = 0;
	private static boolean cronometroRUN = false;

	/**
	 * Builds the screen and starts input. It clears the stored clock offset, loads status
	 * resources, measures the window, fixes the orientation, starts GPS when allowed, creates the
	 * drawing bitmap, loads preferences and paints, draws every cell, then starts the refresh
	 * timer and the gesture detector.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before checkPref reads "cronometroStart", so the blanked value makes
		// cronometroStart 0 on each creation.
		SavePrefCronometro();

		// Both arrays are indexed by start and by the colour codes passed to MeteStatus, so they
		// must be loaded before any drawing.
		stStatus = getResources().getStringArray(R.array.arStatus);
		StatusCor = getResources().getIntArray(R.array.arStatusCor);

		// A window feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mChronometer1 = new Chronometer(this);
		mChronometerPartial = new Chronometer(this);

		// The screen size decides the orientation, the swipe distance and the size of the drawing
		// bitmap, so it is read before all three.
		Get_X_Y();

		// MARSHMALLOW
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Only asks; the answer arrives later in onRequestPermissionsResult, which starts
			// location updates itself.
			marshmallowPremissionCheck();
		}

		// A window taller than wide locks portrait, otherwise landscape, so the layout chosen here
		// never changes while the activity lives.
		if (ecran_x < ecran_y) {
			screenVeltical = true;
			// Swipe de 30% da largura do ecran
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Example: a 1080-pixel-wide window needs a horizontal move of more than 324 pixels
			// before onTouchEvent treats it as a swipe.
			SWIPE_MIN_DISTANCE = (int) (ecran_x * 0.3);
		} else {
			screenVeltical = false;
			// Swipe de 20% da largura do ecran
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			SWIPE_MIN_DISTANCE = (int) (ecran_x * 0.2);
		}

		// Before Marshmallow the permissions are granted at install, so updates are requested at
		// once; a SecurityException only shows a toast.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// Updates arrive no more often than every 1000 ms and only after at least 1 m of
				// movement.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,
						1, this);
			} catch (SecurityException e1) {
				Toast.makeText(getApplicationContext(), R.string.stGpsDisable,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// On Marshmallow and later GPS starts here only when an earlier grant was saved; on a
			// first run it starts from onRequestPermissionsResult instead.
			if (chekPermissioon()) {
				try {
					lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							1000, 1, this);
				} catch (SecurityException e1) {
					Toast.makeText(getApplicationContext(),
							R.string.stGpsDisable, Toast.LENGTH_SHORT).show();
				}
			}
		}

		layoutTodo = new RelativeLayout(this);
		layoutTodo.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		layoutBotoes = new LinearLayout(this);
		layoutBotoes.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		layoutBotoes.setGravity(Gravity.BOTTOM | Gravity.START);

		layoutTerraTrip = new LinearLayout(this);
		layoutTerraTrip.setOrientation(LinearLayout.VERTICAL);
		layoutTerraTrip.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// One ARGB bitmap the size of the window holds the whole display; every text and rectangle
		// routine draws into it through canvas.
		Bitmap bitmap = Bitmap.createBitmap(ecran_x, ecran_y,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		drawingImageView = new ImageView(this);
		drawingImageView.setImageBitmap(bitmap);
		layoutTerraTrip.addView(drawingImageView);

		// checkPref creates the paints through ecran and loads all preference fields, which every
		// drawing call below depends on.
		checkPref();
		addListenerOnButton();
		// btMenu only exists after addListenerOnButton has run, so that call must come first.
		layoutBotoes.addView(btMenu);

		layoutTodo.addView(layoutTerraTrip);
		layoutTodo.addView(layoutBotoes);
		setContentView(layoutTodo);

		ecran();
		AlerarCor();

		if (screenVeltical) {
			texto_vertical();
		} else {
			texto_horizontal();
		}
		// While running, the status bar uses colour index 3, the background colour set by
		// AlerarCor; in other states it uses the state's own colour.
		if (start == 1) {
			MeteStatus(3, stStatus[start]);
		} else {
			MeteStatus(start, stStatus[start]);
		}

		MeteExtra();
		MeteCoordenadas();

		myTimer = new Timer();
		// The task runs on the Timer's own thread, first at once and then every 1000 ms, and hands
		// the drawing to the UI thread through TimerMethod.
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				TimerMethod();
			}

		}, 0, 1000);

		// The detector supplies onDown and onLongPress; all three double-tap callbacks return
		// false, so taps stay with the ACTION_UP branch of onTouchEvent.
		gestureScanner = new GestureDetector(getBaseContext(), this);
		gestureScanner
				.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return false;
					}

					public boolean onDoubleTap(MotionEvent e) {
						return false;
					}

					public boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}
				});
	}

	/**
	 * Asks for fine location and external storage writing in one request when either is missing;
	 * when both are already granted it saves the grant flag so onCreate can start GPS directly.
	 */
	@SuppressLint("NewApi")
	private void marshmallowPremissionCheck() {
		// Marshmallow permissons
		List<String> permissionsNeeded = new ArrayList<String>();
		final List<String> permissionsList = new ArrayList<String>();
		// addPermission puts an ungranted permission into permissionsList whatever it returns, so
		// only the list size decides whether a request is made.
		if (!addPermission(permissionsList,
				Manifest.permission.ACCESS_FINE_LOCATION))
			permissionsNeeded.add("GPS");
		if (!addPermission(permissionsList,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add("Write Files");

		// The request code MY_PERMISSION_LOCATION routes the answer to the matching case in
		// onRequestPermissionsResult.
		if (permissionsList.size() > 0) {
			requestPermissions(
					permissionsList.toArray(new String[permissionsList.size()]),
					MY_PERMISSION_LOCATION);
		} else {
			// Both are granted already, perhaps in the system settings: the grant is stored.
			savePermissioon(true);
		}

	}

	/**
	 * Adds the permission to the list when it is not granted, and returns false only when it is
	 * not granted and no rationale should be shown.
	 */
	@SuppressLint("NewApi")
	private boolean addPermission(List<String> permissionsList,
			String permission) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (!shouldShowRequestPermissionRationale(permission))
				return false;
		}
		return true;
	}

	/**
	 * Handles the answer to the combined request: when both permissions end up granted it saves
	 * the flag and starts GPS updates, otherwise it saves false and shows a toast.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSION_LOCATION:
			// Both permissions start as granted, so one that was already granted and left out of
			// the request still passes the check. Example: if only storage was asked for, location
			// keeps its granted default.
			Map<String, Integer> perms = new HashMap<String, Integer>();
			// Initial
			perms.put(Manifest.permission.ACCESS_FINE_LOCATION,
					PackageManager.PERMISSION_GRANTED);
			perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
					PackageManager.PERMISSION_GRANTED);
			// Fill with results
			for (int i = 0; i < permissions.length; i++)
				perms.put(permissions[i], grantResults[i]);
			// Check for ACCESS_FINE_LOCATION and WRITE_EXTERNAL_STORAGE
			if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				// Saving the flag lets the next onCreate start GPS without asking again.
				savePermissioon(true);
				// All Permissions Granted
				try {
					lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							1000, 1, this);
				} catch (SecurityException e1) {
					Toast.makeText(getApplicationContext(),
							R.string.stGpsDisable, Toast.LENGTH_SHORT).show();
				}
			} else {
				// status Denied some or all the permissions
				Toast.makeText(this, "Some Permission is Denied",
						Toast.LENGTH_SHORT).show();
				savePermissioon(false);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	// Funcao toque no ecra
	private void toque() {
		// Tap handler keyed on start: state 0 starts a trip, state 1 records a note and begins a
		// new trip leg, and state 2 clears all counters.
		switch (start) {
		case 0: // Start
			// The start note is written once below, in the new note file.
			numNota++; // Je em seguida da +nota
			numContador = 0;

			// Apontar a hora inicial
			TimeInicio = System.currentTimeMillis();
			// Both chronometers are rebased to now, so the elapsed and partial times shown by
			// MeteExtra start from zero.
			mChronometer1.setBase(SystemClock.elapsedRealtime());
			mChronometer1.start();

			mChronometerPartial.setBase(SystemClock.elapsedRealtime());
			mChronometerPartial.start();
			// Tells MeteExtra to keep advancing timeWhenStopped on each refresh.
			cronometroRUN = true;

			// A header is written only when none exists for the chosen format in this trip, which
			// also makes new file names for that trip.
			if (GravaNoteFlag != GravaNote) {
				if (GravaNote == 1) {
					Gravar_cabecalhoNoteGPX(); // cabecalho para ficheiro
												// gpx
				}
				if (GravaNote == 2) {
					Gravar_cabecalhoNoteKML(); // cabecalho para ficheiro
												// kml
				}
				GravaNoteFlag = GravaNote;
			}
			// The first climb or descent is measured from the altitude at the start instead of a
			// value left from an earlier trip.
			AlUltima = Elevacao;
			if (GravaNote == 1) {
				SaveNoteGPX(ALat, ALon, f000.format(numNota));
			}
			if (GravaNote == 2) {
				SaveNoteKML(ALat, ALon, f000.format(numNota));
			}
			// SaveNote
			start = 1;
			// start is set to 1 before the redraw, so the status bar shows the running text;
			// SaveNoteKML above still sees 0 and gives the first note the start style.
			MeteExtra();
			MeteStatus(start, stStatus[start]);
			break;

		case 1: // Resume
			// adicionanota writes the note, zeroes the trip counter and restarts the partial
			// clock, so each leg is measured separately.
			adicionanota();
			MeteExtra();
			MeteStatus(start, stStatus[start]);
			break;

		case 2: // Apagar
			ApagaTudo();
			break;
		}

	}

	/**
	 * Posted to the UI thread once a second; only the extra slots and counters are redrawn, which
	 * keeps the clocks moving between location updates.
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			MeteExtra();
		}
	};

	private void TimerMethod() {
		// This method is called directly by the timer
		// and runs in the same thread as the timer.

		// We call the method that will work with the UI
		// through the runOnUiThread method.
		this.runOnUiThread(Timer_Tick);
	}

	/**
	 * Shows the menu dialog: OK sets the running total from the text field, and the other buttons
	 * open settings, show the slot labels for a few seconds, reset everything, or cancel.
	 */
	private void defenicoes() {
		final Dialog dialog = new Dialog(this);

		// Include config_menu layout
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.config_menu);

		final Button buttonOK = (Button) dialog.findViewById(R.id.buttonOk);
		final Button buttonCancelar = (Button) dialog
				.findViewById(R.id.buttonCancelar);
		Button buttonSetup = (Button) dialog.findViewById(R.id.btpreferencias);
		Button buttonAjuda = (Button) dialog.findViewById(R.id.btajuda);
		Button buttonReset = (Button) dialog.findViewById(R.id.btReset);

		final EditText editText2 = (EditText) dialog.findViewById(R.id.etTotal);

		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				double temp = 0;
				String value = editText2.getText().toString();
				// A comma is accepted as decimal separator. Example: "12,5" becomes "12.5" and
				// parses to 12.5.
				String entrada = value.replace(",", ".");
				if (!entrada.equals("")) {
					try {
						// When parsing fails the alert is shown and temp stays 0, which the range
						// test below rejects, so the total is left unchanged.
						temp = Double.parseDouble(entrada);
					} catch (NumberFormatException e) {
						new AlertDialog.Builder(MainActivity.this)
								.setTitle(value)
								.setMessage(R.string.stWrongNumber)
								.setPositiveButton(R.string.stOk, null).show();
					}
					// Only values strictly between 0 and 8000 replace the total; 0, negatives and
					// 8000 or more are ignored.
					if (temp > 0 && temp < 8000) {
						numTotal = temp;
						MeteExtra(); // Atualiza a rotina grafico
					}
				}
				dialog.dismiss();
			}
		});
		buttonCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		buttonSetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						SetPreference.class);
				// Whatever request code comes back, onActivityResult reruns checkPref, so the
				// edited settings apply on return.
				startActivityForResult(intent, 1);
				dialog.dismiss();
			}
		});
		buttonAjuda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MeteExtra shows labels while info is true and clears it 5000 ms after timehelp;
				// the one-second timer then restores the values.
				info = true;
				timehelp = System.currentTimeMillis();
				MeteExtra();
				dialog.dismiss();
			}
		});
		buttonReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApagaTudo();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Creates the menu button and wires its click to the settings dialog; onCreate adds it to the
	 * bottom layout afterwards.
	 */
	private void addListenerOnButton() {
		btMenu = new ImageButton(this);
		btMenu.setImageResource(R.drawable.bt_menu);

		btMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				defenicoes();
			}
		});
	}

	/**
	 * Confirms exit. On OK it writes a final note and builds the joined NT file, but only when a
	 * header was written in this trip, then ends the process.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.stExit);
		alert.setMessage(R.string.stExitYes);
		alert.setPositiveButton(R.string.stOk,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The closing note gets a number of its own, one past the last note
						// written.
						numNota++;
						if (GravaNote == 1 && GravaNoteFlag != 0) {
							SaveNoteGPX(ALat, ALon,
									f000.format(numNota));
							UnirFilesGPX();
						}
						if (GravaNote == 2 && GravaNoteFlag != 0) {
							SaveNoteKML(ALat, ALon,
									f000.format(numNota));
							UnirFilesKML();
						}
						android.os.Process
								.killProcess(android.os.Process.myPid());
					}
				});

		alert.setNegativeButton(R.string.stCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		alert.show();
	}

	/**
	 * Stores the default display size in ecran_x and ecran_y, using getSize where available and
	 * the older width and height getters otherwise.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void Get_X_Y() {
		Point size = new Point();
		WindowManager w = getWindowManager();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			ecran_x = size.x;
			ecran_y = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			ecran_x = d.getWidth();
			ecran_y = d.getHeight();
		}
	}

	/**
	 * Stores an empty "cronometroStart" in prefPriviviaSave, the same file checkPref reads, so the
	 * first clock starts without an offset.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void SavePrefCronometro() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			SharedPreferences prefPrivivia = getSharedPreferences(
					"prefPriviviaSave", 0);
			SharedPreferences.Editor editor = prefPrivivia.edit();
			editor.putString("cronometroStart", "");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}

	/**
	 * Takes each GPS reading: it stores position, altitude, bearing and speed, redraws the
	 * coordinates, and while running adds the distance from the previous point to the counters,
	 * updates maximum speed and climb totals, and logs track lines every trackStep.
	 */
	@Override
	public void onLocationChanged(Location location) {
		ALat = location.getLatitude();
		ALon = location.getLongitude();
		Elevacao = location.getAltitude();
		rumo = (int) location.getBearing();
		// getSpeed is in m/s and 3.6 turns it into km/h before unidade scales it. Example: 10 m/s
		// gives 36, and with the mile factor about 22.4.
		Speed = location.getSpeed() * 3.6;
		Speed = Speed * unidade;
		MeteCoordenadas();
		// The first reading only becomes the reference point, so no distance is added from the 200
		// placeholder.
		if (BLon == 200) {
			BLon = ALon;
			BLat = ALat;
			MeteExtra();
		} else {
			// Distance counts only while running; in the other states the reading just moves the
			// reference point further down.
			if (start == 1) {
				// Arguments are passed as longitude then latitude, matching the parameter order of
				// calculateDistanceMeters.
				double Dis = calculateDistanceMeters(ALon, ALat, BLon, BLat);
				numTotal += Dis;
				numContador += Dis;
				if (maxSpeed < Speed) {
					maxSpeed = Speed;
				}
				double AlTmp = Elevacao - AlUltima;
				// A change of more than 10 either way is treated as noise and adds nothing, while
				// AlUltima still moves to the new height. Example: a 12 m jump adds 0, and the
				// next change is measured from the new altitude.
				if (AlTmp > 10 || AlTmp < -10) {
					AlTmp = 0;
				}
				// A change of exactly 0 goes to the descent branch and adds 0.
				if (AlTmp > 0) {
					AlSubida += AlTmp;
				} else {
					AlDescida += (-1) * AlTmp;
				}
				AlUltima = Elevacao;
				MeteExtra();

				// Contador por distancia
				if (trackStep != 0.0) {
					// Example: with trackStep 0.01 and points 0.004 apart the sum runs 0.004,
					// 0.008, 0.012; the third passes 0.01, a line is written and the sum restarts
					// at 0 without keeping the remainder.
					DISTANCIA_ENTRE_PONTOS += Dis;
					if (DISTANCIA_ENTRE_PONTOS > trackStep) {
						DISTANCIA_ENTRE_PONTOS = 0;
						gravacsv();
						ContaTrackLog++;
						// After 5000 lines the name is cleared, so the next gravacsv call starts a
						// fresh CSV file with the current time stamp.
						if (ContaTrackLog >= 5000) {
							ContaTrackLog = 0;
							SaveTrackName = "";
						}
					}
				}
			}
			// The reference point always moves to the latest reading, whether or not distance was
			// added.
			BLon = ALon;
			BLat = ALat;
		}
	}

	/**
	 * When GPS is turned off, a dialog that cannot be dismissed by touching outside offers the
	 * system location settings or cancel.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.stGpsDown).setCancelable(false)
				.setPositiveButton(R.string.stGpsEnabled,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
								final Intent gpsOptionsIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsOptionsIntent);
							}
						});
		builder.setNegativeButton(R.string.stCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(getApplicationContext(), R.string.stGpsEnable,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Haversine formula on the radius constant. Example: two points 0.001 degree of latitude apart
	 * give dLat of about 1.745e-5 rad, c of the same size, and 6386 × 1.745e-5 ≈ 0.111 before
	 * unidade.
	 */
	private double calculateDistanceMeters(double aLong, double aLat,
			double bLong, double bLat) {
		double d2r = Math.PI / 180;
		double dLat = (bLat - aLat) * d2r;
		double dLon = (bLong - aLong) * d2r;

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(aLat * d2r) * Math.cos(bLat * d2r)
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// Scaling by unidade keeps the result in the same units as the counters and trackStep.
		return EARTH_RADIUS_KM * c * unidade;
	}

	/**
	 * Appends one line with the current latitude, longitude, altitude and UTC time to the CSV
	 * track, making a new time-stamped name and showing it in a toast when none is set.
	 */
	private void gravacsv() {
		if (SaveTrackName == "") {
			SaveTrackName = "/privivia/T" + filedata() + ".csv";
			Toast.makeText(getApplicationContext(), SaveTrackName,
					Toast.LENGTH_SHORT).show();
		}
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			// When external storage is not writable nothing is written and no message is shown.
			if (sdcard.canWrite()) {
				File f = new File(sdcard + "/privivia");
				if (!f.isDirectory()) {
					f.mkdirs();
				}
				File teste = new File(sdcard + SaveTrackName);
				// The file is opened in append mode and closed after every line, so each line is
				// on disk once this call returns.
				FileWriter testeWriter = new FileWriter(teste, true);
				BufferedWriter out = new BufferedWriter(testeWriter, 8192);
				// Each line is lat;lon;ele;time with 8, 8 and 1 decimals and dots as separators;
				// UnirFilesKML and UnirFilesGPX split on the semicolons in this order.
				out.write(digital8(ALat) + ";" + digital8(ALon) + ";"
						+ digital1(Elevacao) + ";" + getGpsTime() + "\n");
				out.close();
			}
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), R.string.stFileError,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the current time as UTC in the yyyy-MM-ddTHH:mm:ssZ form used in GPX, KML and CSV
	 * output.
	 */
	private String getGpsTime() {
		DateFormat DateGpsTime = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
		Calendar c = Calendar.getInstance();
		int zoneOffset = c.get(Calendar.ZONE_OFFSET);
		int dstOffset = c.get(Calendar.DST_OFFSET);
		// Subtracting the zone and daylight offsets turns local time into UTC before the literal Z
		// is added. Example: with +1 h zone and +1 h daylight saving, 14:00 local is written as
		// 12:00.
		c.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
		return DateGpsTime.format(c.getTime());
	}

	/**
	 * Gives a 12-digit yyyyMMddHHmm stamp; trips started in the same minute get the same file
	 * names, and the header writers then keep the existing file.
	 */
	private String filedata() {
		DateFormat dyMdHm = new SimpleDateFormat("yyyyMMddHHmm",
				Locale.getDefault());
		return dyMdHm.format(new Date());
	}

	// Permissões Marshmallow

	public boolean chekPermissioon() {
		// Returns the grant flag saved by savePermissioon, false until one has been saved.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"permission_key", false);
	}

	/**
	 * Saves the grant flag with commit, which writes it before returning.
	 */
	public void savePermissioon(boolean permission) {
		SharedPreferences myPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = myPref.edit();
		editor.putBoolean("permission_key", permission);
		editor.commit();
	}

	/**
	 * Loads every setting into the static fields, rebuilds the paints and text sizes, redraws all
	 * cells, and sets cronometroStart from its stored HH:mm:ss value; onCreate and
	 * onActivityResult both call it.
	 */
	private void checkPref() {
		SharedPreferences prefPrivivia = getSharedPreferences("prefPriviviaSave",
				0);
		SharedPreferences myPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// pref_KM selects the unit. 2 means a custom factor stored in prefPriviviaSave, 1 means
		// miles (0.621371192237 per km), and 0 or less means km.
		double tmpUnidade = Double.parseDouble(myPref
				.getString("pref_KM", "0")); // saber se e ou nao MILHA
		// A custom factor is read as text and parsed, so "1" gives the same scale as km.
		if (tmpUnidade == 2) {
			String teste = prefPrivivia.getString("unidade1", "1");
			unidade = Double.parseDouble(teste);
		}
		if (tmpUnidade == 1) {
			unidade = 0.621371192237;
		}
		if (tmpUnidade <= 0) {
			unidade = 1;
		}
		// List preferences store their choices as strings, so each code is parsed to an int here.
		Graus = Integer.parseInt(myPref.getString("listLatLon", "0"));

		extra1 = Integer.parseInt(myPref.getString("listExtra1", "1"));
		extra2 = Integer.parseInt(myPref.getString("listExtra2", "9"));
		extra3 = Integer.parseInt(myPref.getString("listExtra3", "5"));
		extra4 = Integer.parseInt(myPref.getString("listExtra4", "12"));

		// Codes 0 to 3 map to 0, 0.01, 0.02 and 0.05; any other code keeps the current trackStep,
		// initially 0.1.
		int tmp = Integer.parseInt(myPref.getString("listTrackStep", "1"));
		if (tmp == 0) {
			trackStep = 0;
		}
		if (tmp == 1) {
			trackStep = 0.01;
		}
		if (tmp == 2) {
			trackStep = 0.02;
		}
		if (tmp == 3) {
			trackStep = 0.05;
		}

		GravaNote = Integer.parseInt(myPref.getString("listNote", "1"));

		// With the toggle on, the stored letter colour becomes the background and the stored
		// background colour becomes the letters.
		boolean corinversa = myPref.getBoolean("toogle_key", false);
		if (corinversa == false) {
			CorLetra = myPref.getInt("colorLetter", Color.BLACK);
			CorFundo = myPref.getInt("colorBack", Color.WHITE);
		} else {
			CorFundo = myPref.getInt("colorLetter", Color.BLACK);
			CorLetra = myPref.getInt("colorBack", Color.WHITE);
		}

		CorGrid = myPref.getInt("colorGrid", Color.MAGENTA);

		// The speed thresholds are read as ints from prefPriviviaSave, not from the default
		// preferences.
		ColorSpeedRed = prefPrivivia.getInt("ColorSpeedRed", 90);
		ColorSpeedYellow = prefPrivivia.getInt("ColorSpeedYellow", 50);

		// The paints depend on the colours just loaded, so they are rebuilt before the full redraw
		// below.
		ecran();
		AlerarCor();

		if (screenVeltical) {
			texto_vertical();
		} else {
			texto_horizontal();
		}

		MeteExtra();
		if (start == 1) {
			MeteStatus(3, stStatus[start]);
		} else {
			MeteStatus(start, stStatus[start]);
		}

		textoLatLon(getString(R.string.stLat), getString(R.string.stLon));

		// Cronometro Start
		String cronome = prefPrivivia.getString("cronometroStart", "");
		// Anything but an 8-character value, including the blank written by SavePrefCronometro,
		// counts as no offset.
		if (cronome.length() != 8) {
			cronome = "00:00:00";
		}
		String[] items = cronome.split(":");
		// Example: "01:30:15" gives 3 600 000 + 1 800 000 + 15 000 = 5 415 000 ms.
		cronometroStart = (Integer.parseInt(items[0]) * 3600000)
				+ (Integer.parseInt(items[1]) * 60000)
				+ (Integer.parseInt(items[2]) * 1000);
	}

	/**
	 * Creates all paints from the current colours and gridSize. Value paints align right, so each
	 * drawText x is the right edge of the number, while status and compass paints align to the
	 * centre.
	 */
	private void ecran() {
		PaintFundo = new Paint();
		PaintFundo.setColor(CorFundo);
		PaintFundo.setStyle(Paint.Style.FILL);

		PaintRetangulo = new Paint();
		PaintRetangulo.setColor(CorGrid);
		PaintRetangulo.setStrokeWidth(gridSize);
		PaintRetangulo.setStyle(Paint.Style.STROKE);

		PaintTvContador = new Paint();
		PaintTvContador.setTextAlign(Paint.Align.RIGHT);
		PaintTvContador.setTypeface(Typeface.DEFAULT_BOLD);

		PaintTvTotal = new Paint();
		PaintTvTotal.setTextAlign(Paint.Align.RIGHT);
		PaintTvTotal.setTypeface(Typeface.DEFAULT_BOLD);

		PaintTvLatLon = new Paint();
		PaintTvLatLon.setTextAlign(Paint.Align.RIGHT);
		PaintTvLatLon.setTypeface(Typeface.DEFAULT_BOLD);

		PaintTvExtra = new Paint();
		PaintTvExtra.setTextAlign(Paint.Align.RIGHT);
		PaintTvExtra.setTypeface(Typeface.DEFAULT_BOLD);

		PaintTvStatus = new Paint();
		PaintTvStatus.setTextAlign(Paint.Align.CENTER);
		PaintTvStatus.setTypeface(Typeface.DEFAULT_BOLD);

		PaintBussola = new Paint();
		PaintBussola.setTextAlign(Paint.Align.CENTER);
		// The compass pointer lines are twice as thick as the grid lines.
		PaintBussola.setStrokeWidth(gridSize * 2);
		PaintBussola.setColor(CorGrid);

		PaintSpeedRed = new Paint();
		PaintSpeedRed.setColor(Color.RED);
		PaintSpeedRed.setStyle(Paint.Style.FILL);

		PaintSpeedYellow = new Paint();
		PaintSpeedYellow.setColor(Color.YELLOW);
		PaintSpeedYellow.setStyle(Paint.Style.FILL);
	}

	/**
	 * Draws the status bar in the layout of the current orientation; cor indexes StatusCor and
	 * tmpStatus is the text.
	 */
	private void MeteStatus(int cor, String tmpStatus) {
		if (screenVeltical) {
			MeteStatusVertical(cor, tmpStatus);
		} else {
			MeteStatusHorizontal(cor, tmpStatus);
		}
	}

	/**
	 * Fills the bottom band from 78% to 99% of the height with the state colour, outlines it, and
	 * centres the text.
	 */
	private void MeteStatusVertical(int cor, String tmpStatus) {
		PaintTvStatus.setColor(StatusCor[cor]);
		canvas.drawRect(1, (float) (ecran_y * 0.78), ecran_x - gridSize,
				(float) (ecran_y * 0.99), PaintTvStatus);
		canvas.drawRect(1, (float) (ecran_y * 0.78), ecran_x - gridSize,
				(float) (ecran_y * 0.99), PaintRetangulo);
		// PaintTvStatus serves both as fill and as text paint, so its colour goes back to the
		// letter colour before the text is drawn.
		PaintTvStatus.setColor(CorLetra);
		canvas.drawText(tmpStatus, (float) (ecran_x * 0.5),
				(float) (ecran_y * 0.91), PaintTvStatus);
		drawingImageView.invalidate();
	}

	/**
	 * Same drawing as the portrait form, in the left column between 64% and 80% of the height.
	 */
	private void MeteStatusHorizontal(int cor, String tmpStatus) {
		PaintTvStatus.setColor(StatusCor[cor]);
		canvas.drawRect(1, (float) (ecran_y * 0.64), (float) (ecran_x * 0.3),
				(float) (ecran_y * 0.8), PaintTvStatus);
		canvas.drawRect(1, (float) (ecran_y * 0.64), (float) (ecran_x * 0.3),
				(float) (ecran_y * 0.8), PaintRetangulo);
		PaintTvStatus.setColor(CorLetra);
		canvas.drawText(tmpStatus, (float) (ecran_x * 0.15),
				(float) (ecran_y * 0.76), PaintTvStatus);
		drawingImageView.invalidate();
	}

	/**
	 * Redraws the four extra slots, the trip counter and the total, or their labels while info is
	 * set. Elapsed times come from the two chronometer bases and timeWhenStopped, and the averages
	 * are recomputed here on each refresh.
	 */
	private void MeteExtra() {
		// Cronometrar
		long TimeStart;
		// Every clock string defaults to 00:00:00, which is what state 0 shows.
		long TimeParcial;
		String EntradaTime;
		String EntradaCrono1 = "00:00:00";
		String EntradaCrono2 = "00:00:00";
		String EntradaCronoPartial = "00:00:00";

		// Help mode draws the label strings in every slot, so a user can see which value sits
		// where.
		if (info) {
			textoContador(getString(R.string.stTrip));
			textoTotal(getString(R.string.stTotal));
			textoExtra1(getString(R.string.stExtra1));
			textoExtra2(getString(R.string.stExtra2));
			textoExtra3(getString(R.string.stExtra3));
			textoExtra4(getString(R.string.stExtra4));
			long timeTMP = System.currentTimeMillis();
			if ((timehelp + 5000) < timeTMP) {
				info = false;
			}
			drawingImageView.invalidate();
		} else {
			switch (start) {
			// Before a trip starts both averages are held at 0.
			case 0:
				medSpeed = 0;
				ParcialMedSpeed = 0;
				break;
			case 1:
				// Only while running does timeWhenStopped follow the clock; after a stop it keeps
				// its last value, so the times below stop advancing.
				if (cronometroRUN) {
					timeWhenStopped = SystemClock.elapsedRealtime();
				}
				TimeStart = timeWhenStopped - mChronometer1.getBase();
				TimeParcial = timeWhenStopped - mChronometerPartial.getBase();
				// EntradaCrono1 adds the stored offset cronometroStart, while EntradaCrono2 is the
				// plain time since the trip began.
				EntradaCrono1 = time2string(timeWhenStopped
						- mChronometer1.getBase() + cronometroStart);
				EntradaCrono2 = time2string(TimeStart);
				EntradaCronoPartial = time2string(TimeParcial);
				// The trip average needs more than 0.2 of distance; until then the current speed
				// is shown. Example: 1.5 in a TimeParcial of 599 800 ms gives 1.5 × 3 600 000 /
				// 600 000 = 9.0 per hour.
				if (numContador > 0.2) {
					ParcialMedSpeed = ((numContador * 3600000) / (TimeParcial + 200));
				} else {
					ParcialMedSpeed = Speed;
				}
				// Example: a total of 10 in a TimeStart of 1 800 000 ms gives 10 × 3 600 000 / 1
				// 800 000 = 20 per hour.
				if (numTotal > 0.1) {
					medSpeed = ((numTotal * 3600000) / TimeStart);
				} else {
					medSpeed = Speed;
				}
				break;
			// After a stop the clocks are still shown, frozen by timeWhenStopped, and the averages
			// keep their last values.
			case 2:
				if (cronometroRUN) {
					timeWhenStopped = SystemClock.elapsedRealtime();
				}
				TimeStart = timeWhenStopped - mChronometer1.getBase();
				TimeParcial = timeWhenStopped - mChronometerPartial.getBase();
				EntradaCrono1 = time2string(timeWhenStopped
						- mChronometer1.getBase() + cronometroStart);
				EntradaCrono2 = time2string(TimeStart);
				EntradaCronoPartial = time2string(TimeParcial);
				break;
			}

			Date date = new Date();
			EntradaTime = HHmmss.format(date);

			// Slot codes: 0 speed, 1 maximum, 2 total average, 3 trip average, 4 altitude, 5
			// compass strip, 6 bearing in degrees, 7 climb, 8 descent, 9 note number, 10 time of
			// day, 11 offset clock, 12 trip clock, 13 partial clock. Codes outside 0 to 13 leave
			// the slot as last drawn.
			switch (extra1) {
			case 0:
				textoExtra1(digital1(Speed));
				break;
			case 1:
				textoExtra1(digital1(maxSpeed)); // MAX Speed
				break;
			case 2:
				textoExtra1(digital1(medSpeed)); // Total AVG Speed
				break;
			case 3:
				textoExtra1(digital1(ParcialMedSpeed)); // Trip AVG Speed
				break;
			case 4:
				textoExtra1(digital1(Elevacao));
				break;
			case 5:
				MeteBussola(0, rumo);
				break;
			case 6:
				textoExtra1(String.valueOf(rumo));
				break;
			case 7:
				textoExtra1(digital1(AlSubida));
				break;
			case 8:
				textoExtra1(digital1(AlDescida));
				break;
			case 9:
				textoExtra1(f000.format(numNota));
				break;
			case 10:
				textoExtra1(EntradaTime);
				break;
			case 11:
				textoExtra1(EntradaCrono1);
				break;
			case 12:
				textoExtra1(EntradaCrono2);
				break;
			case 13:
				textoExtra1(EntradaCronoPartial);
				break;
			}

			// Same codes as the first slot, drawn in the second cell; code 5 passes slot index 1
			// to MeteBussola.
			switch (extra2) {
			case 0:
				textoExtra2(digital1(Speed));
				break;
			case 1:
				textoExtra2(digital1(maxSpeed)); // MAX Speed
				break;
			case 2:
				textoExtra2(digital1(medSpeed)); // Total AVG Speed
				break;
			case 3:
				textoExtra2(digital1(ParcialMedSpeed)); // Trip AVG Speed
				break;
			case 4:
				textoExtra2(digital1(Elevacao));
				break;
			case 5:
				MeteBussola(1, rumo);
				break;
			case 6:
				textoExtra2(String.valueOf(rumo));
				break;
			case 7:
				textoExtra2(digital1(AlSubida));
				break;
			case 8:
				textoExtra2(digital1(AlDescida));
				break;
			case 9:
				textoExtra2(f000.format(numNota));
				break;
			case 10:
				textoExtra2(EntradaTime);
				break;
			case 11:
				textoExtra2(EntradaCrono1);
				break;
			case 12:
				textoExtra2(EntradaCrono2);
				break;
			case 13:
				textoExtra2(EntradaCronoPartial);
				break;
			}

			// Same codes for the third cell, with compass slot index 2.
			switch (extra3) {
			case 0:
				textoExtra3(digital1(Speed));
				break;
			case 1:
				textoExtra3(digital1(maxSpeed)); // MAX Speed
				break;
			case 2:
				textoExtra3(digital1(medSpeed)); // Total AVG Speed
				break;
			case 3:
				textoExtra3(digital1(ParcialMedSpeed)); // Trip AVG Speed
				break;
			case 4:
				textoExtra3(digital1(Elevacao));
				break;
			case 5:
				MeteBussola(2, rumo);
				break;
			case 6:
				textoExtra3(String.valueOf(rumo));
				break;
			case 7:
				textoExtra3(digital1(AlSubida));
				break;
			case 8:
				textoExtra3(digital1(AlDescida));
				break;
			case 9:
				textoExtra3(f000.format(numNota));
				break;
			case 10:
				textoExtra3(EntradaTime);
				break;
			case 11:
				textoExtra3(EntradaCrono1);
				break;
			case 12:
				textoExtra3(EntradaCrono2);
				break;
			case 13:
				textoExtra3(EntradaCronoPartial);
				break;
			}

			// Same codes for the fourth cell, with compass slot index 3.
			switch (extra4) {
			case 0:
				textoExtra4(digital1(Speed));
				break;
			case 1:
				textoExtra4(digital1(maxSpeed)); // MAX Speed
				break;
			case 2:
				textoExtra4(digital1(medSpeed)); // Total AVG Speed
				break;
			case 3:
				textoExtra4(digital1(ParcialMedSpeed)); // Trip AVG Speed
				break;
			case 4:
				textoExtra4(digital1(Elevacao));
				break;
			case 5:
				MeteBussola(3, rumo);
				break;
			case 6:
				textoExtra4(String.valueOf(rumo));
				break;
			case 7:
				textoExtra4(digital1(AlSubida));
				break;
			case 8:
				textoExtra4(digital1(AlDescida));
				break;
			case 9:
				textoExtra4(f000.format(numNota));
				break;
			case 10:
				textoExtra4(EntradaTime);
				break;
			case 11:
				textoExtra4(EntradaCrono1);
				break;
			case 12:
				textoExtra4(EntradaCrono2);
				break;
			case 13:
				textoExtra4(EntradaCronoPartial);
				break;
			}
			// Up to 99.9 the trip shows two decimals; above it the first 5 characters of the
			// double are shown. Example: 123.456 becomes "123.4".
			if (numContador <= 99.9) {
				textoContador(digital2(numContador));
			} else {
				textoContador(String.valueOf(numContador).substring(0, 5));
			}
			// The total uses the same rule with a 999.9 limit and 6 characters. Example: 1234.567
			// becomes "1234.5".
			if (numTotal <= 999.9) {
				textoTotal(digital2(numTotal));
			} else {
				textoTotal(String.valueOf(numTotal).substring(0, 6));
			}

			drawingImageView.invalidate();
		}
	}

	/**
	 * DecimalFormat follows the default locale, so any comma is turned into a dot and the screen
	 * and files use dots everywhere. Example: 3.14159 gives "3.1".
	 */
	private String digital1(double value) {
		DecimalFormat df1 = new DecimalFormat("0.0");
		return df1.format(value).replace(",", ".");
	}

	private String digital2(double value) {
		DecimalFormat df2 = new DecimalFormat("0.00");
		return df2.format(value).replace(",", ".");
	}

	/**
	 * Pads to two integer digits and three decimals. Example: 5.5 gives "05.500".
	 */
	private String digital3(double value) {
		DecimalFormat df3 = new DecimalFormat("00.000");
		return df3.format(value).replace(",", ".");
	}

	/**
	 * Eight decimals for coordinates in files and decimal-degree display. Example: 38.7 gives
	 * "38.70000000".
	 */
	private String digital8(double value) {
		DecimalFormat df8 = new DecimalFormat("0.00000000");
		return df8.format(value).replace(",", ".");
	}

	/**
	 * Draws the total cell, coloured by the speed band, with the value right-aligned in the
	 * counter font.
	 */
	private void textoTotal(String st_A) {
		if (screenVeltical) { // modo vertical
			// A value longer than 5 characters is drawn at half size; otherwise texto_vertical
			// resets every text size, which undoes an earlier halving.
			if (st_A.length() > 5) {
				PaintTvTotal.setTextSize(TotalTextSize / 2);
			} else {
				texto_vertical();
			}

			// Example with red 90 and yellow 50: speed 95 paints red, 60 paints yellow, 40 paints
			// the background.
			if (Speed >= ColorSpeedRed) {
				canvas.drawRect(1, (float) (ecran_y * 0.30),
						ecran_x - gridSize, (float) (ecran_y * 0.50),
						PaintSpeedRed);
			}
			if (Speed < ColorSpeedRed && Speed >= ColorSpeedYellow) {
				canvas.drawRect(1, (float) (ecran_y * 0.30),
						ecran_x - gridSize, (float) (ecran_y * 0.50),
						PaintSpeedYellow);
			}
			// When either threshold is 0 the background is painted last, covering any red or
			// yellow drawn above.
			if (Speed < ColorSpeedYellow || ColorSpeedYellow == 0
					|| ColorSpeedRed == 0) {
				canvas.drawRect(1, (float) (ecran_y * 0.30),
						ecran_x - gridSize, (float) (ecran_y * 0.50),
						PaintFundo);
			}
			// The outline is drawn after the fill so the grid line stays visible.
			canvas.drawRect(1, (float) (ecran_y * 0.30), ecran_x - gridSize,
					(float) (ecran_y * 0.50), PaintRetangulo);
			canvas.drawText(st_A, (ecran_x - gridSize * 2),
					(float) (ecran_y * 0.48), PaintTvTotal);
		} else { // modo horizontal
			if (st_A.length() > 5) {
				PaintTvTotal.setTextSize(TotalTextSize / 2);
			} else {
				texto_horizontal();
			}

			if (Speed >= ColorSpeedRed) {
				canvas.drawRect((float) (ecran_x * 0.3),
						(float) (ecran_y * 0.40), ecran_x - gridSize,
						(float) (ecran_y * 0.80), PaintSpeedRed);
			}
			if (Speed < ColorSpeedRed && Speed >= ColorSpeedYellow) {
				canvas.drawRect((float) (ecran_x * 0.3),
						(float) (ecran_y * 0.40), ecran_x - gridSize,
						(float) (ecran_y * 0.80), PaintSpeedYellow);
			}
			if (Speed < ColorSpeedYellow || ColorSpeedYellow == 0
					|| ColorSpeedRed == 0) {
				canvas.drawRect((float) (ecran_x * 0.3),
						(float) (ecran_y * 0.40), ecran_x - gridSize,
						(float) (ecran_y * 0.80), PaintFundo);
			}
			canvas.drawRect((float) (ecran_x * 0.3), (float) (ecran_y * 0.40),
					ecran_x - gridSize, (float) (ecran_y * 0.80), PaintRetangulo);

			canvas.drawText(st_A, (ecran_x - gridSize * 2),
					(float) (ecran_y * 0.75), PaintTvTotal);
		}
	}

	/**
	 * Draws the first extra slot: in portrait the left half between 50% and 60% of the height, in
	 * landscape the top row of the left column.
	 */
	private void textoExtra1(String st_A) {
		if (screenVeltical) { // modo vertical
			canvas.drawRect(1, (float) (ecran_y * 0.50),
					(float) (ecran_x * 0.50), (float) (ecran_y * 0.60),
					PaintFundo);
			canvas.drawRect(1, (float) (ecran_y * 0.50),
					(float) (ecran_x * 0.50), (float) (ecran_y * 0.60),
					PaintRetangulo);
			canvas.drawText(st_A, (float) ((ecran_x * 0.50) - (gridSize * 2)),
					(float) (ecran_y * 0.57), PaintTvExtra);
		} else { // modo horizontal
			canvas.drawRect(1, 1, (float) (ecran_x * 0.30),
					(float) (ecran_y * 0.16), PaintFundo);
			canvas.drawRect(1, 1, (float) (ecran_x * 0.30),
					(float) (ecran_y * 0.16), PaintRetangulo);
			canvas.drawText(st_A, (float) ((ecran_x * 0.30) - (gridSize * 2)),
					(float) (ecran_y * 0.113), PaintTvExtra);
		}

	}

	/**
	 * Second slot: the right half of the 50% to 60% band in portrait, the second row of the left
	 * column in landscape.
	 */
	private void textoExtra2(String st_A) {
		if (screenVeltical) { // modo vertical
			canvas.drawRect((float) (ecran_x * 0.50), (float) (ecran_y * 0.50),
					ecran_x - gridSize, (float) (ecran_y * 0.60), PaintFundo);
			canvas.drawRect((float) (ecran_x * 0.50), (float) (ecran_y * 0.50),
					ecran_x - gridSize, (float) (ecran_y * 0.60), PaintRetangulo);
			canvas.drawText(st_A, (ecran_x - gridSize * 2),
					(float) (ecran_y * 0.57), PaintTvExtra);
		} else { // modo horizontal
			canvas.drawRect(1, (float) (ecran_y * 0.16),
					(float) (ecran_x * 0.30), (float) (ecran_y * 0.32),
					PaintFundo);
			canvas.drawRect(1, (float) (ecran_y * 0.16),
					(float) (ecran_x * 0.30), (float) (ecran_y * 0.32),
					PaintRetangulo);
			canvas.drawText(st_A, (float) ((ecran_x * 0.30) - (gridSize * 2)),
					(float) (ecran_y * 0.29), PaintTvExtra);
		}
	}

	/**
	 * Third slot: the left half of the 60% to 70% band in portrait, the third row of the left
	 * column in landscape.
	 */
	private void textoExtra3(String st_A) {
		if (screenVeltical) { // modo vertical
			canvas.drawRect(1, (float) (ecran_y * 0.60),
					(float) (ecran_x * 0.50), (float) (ecran_y * 0.70),
					PaintFundo);
			canvas.drawRect(1, (float) (ecran_y * 0.60),
					(float) (ecran_x * 0.50), (float) (ecran_y * 0.70),
					PaintRetangulo);
			canvas.drawText(st_A, (float) ((ecran_x * 0.50) - (gridSize * 2)),
					(float) (ecran_y * 0.67), PaintTvExtra);
		} else { // modo horizontal
			canvas.drawRect(1, (float) (ecran_y * 0.32),
					(float) (ecran_x * 0.30), (float) (ecran_y * 0.48),
					PaintFundo);
			canvas.drawRect(1, (float) (ecran_y * 0.32),
					(float) (ecran_x * 0.30), (float) (ecran_y * 0.48),
					PaintRetangulo);
			canvas.drawText(st_A, (float) ((ecran_x * 0.30) - (gridSize * 2)),
					(float) (ecran_y * 0.45), PaintTvExtra);
		}
	}

	/**
	 * Fourth slot: the right half of the 60% to 70% band in portrait, the fourth row of the left
	 * column in landscape.
	 */
	private void textoExtra4(String st_A) {
		if (screenVeltical) { // modo vertical
			canvas.drawRect((float) (ecran_x * 0.50), (float) (ecran_y * 0.60),
					ecran_x - gridSize, (float) (ecran_y * 0.70), PaintFundo);
			canvas.drawRect((float) (ecran_x * 0.50), (float) (ecran_y * 0.60),
					ecran_x - gridSize, (float) (ecran_y * 0.70), PaintRetangulo);
			canvas.drawText(st_A, (ecran_x - gridSize * 2),
					(float) (ecran_y * 0.67), PaintTvExtra);
		} else { // modo horizontal
			canvas.drawRect(1, (float) (ecran_y * 0.48),
					(float) (ecran_x * 0.30), (float) (ecran_y * 0.64),
					PaintFundo);
			canvas.drawRect(1, (float) (ecran_y * 0.48),
					(float) (ecran_x * 0.30), (float) (ecran_y * 0.64),
					PaintRetangulo);
			canvas.drawText(st_A, (float) ((ecran_x * 0.30) - (gridSize * 2)),
					(float) (ecran_y * 0.61), PaintTvExtra);
		}
	}

	/**
	 * Draws the trip counter in the top cell, with the same size rule and speed colouring as
	 * textoTotal.
	 */
	private void textoContador(String st_A) {
		if (screenVeltical) { // modo vertical
			if (st_A.length() > 5) {
				PaintTvContador.setTextSize(ContadorTextSize / 2);
			} else {
				texto_vertical();
			}

			if (Speed >= ColorSpeedRed) {
				canvas.drawRect(1, 1, ecran_x - gridSize,
						(float) (ecran_y * 0.30), PaintSpeedRed);
			}
			if (Speed < ColorSpeedRed && Speed >= ColorSpeedYellow) {
				canvas.drawRect(1, 1, ecran_x - gridSize,
						(float) (ecran_y * 0.30), PaintSpeedYellow);
			}
			if (Speed < ColorSpeedYellow || ColorSpeedYellow == 0
					|| ColorSpeedRed == 0) {
				canvas.drawRect(1, 1, ecran_x - gridSize,
						(float) (ecran_y * 0.30), PaintFundo);
			}

			canvas.drawRect(1, 1, ecran_x - gridSize, (float) (ecran_y * 0.30),
					PaintRetangulo);
			canvas.drawText(st_A, (ecran_x - gridSize * 2),
					(float) (ecran_y * 0.23), PaintTvContador);
		} else { // modo horizontal
			if (st_A.length() > 5) {
				PaintTvContador.setTextSize(ContadorTextSize / 2);
			} else {
				texto_horizontal();
			}

			if (Speed >= ColorSpeedRed) {
				// In landscape the cell takes the right 70% of the width and the top 40% of the
				// height, starting at gridSize from the top.
				canvas.drawRect((float) (ecran_x * 0.3), gridSize, ecran_x
						- gridSize, (float) (ecran_y * 0.40), PaintSpeedRed);
			}
			if (Speed < ColorSpeedRed && Speed >= ColorSpeedYellow) {
				canvas.drawRect((float) (ecran_x * 0.3), gridSize, ecran_x
						- gridSize, (float) (ecran_y * 0.40), PaintSpeedYellow);
			}
			if (Speed < ColorSpeedYellow || ColorSpeedYellow == 0
					|| ColorSpeedRed == 0) {
				canvas.drawRect((float) (ecran_x * 0.3), gridSize, ecran_x
						- gridSize, (float) (ecran_y * 0.40), PaintFundo);
			}

			canvas.drawRect((float) (ecran_x * 0.3), gridSize, ecran_x
					- gridSize, (float) (ecran_y * 0.40), PaintRetangulo);
			canvas.drawText(st_A, (ecran_x - gridSize * 2),
					(float) (ecran_y * 0.36), PaintTvContador);

		}
	}

	/**
	 * Clears a slot cell and draws the compass strip into it; Extra is the slot index 0 to 3 that
	 * MeteExtra passes for code 5.
	 */
	private void MeteBussola(int Extra, int bearing) {
		if (screenVeltical) { // modo vertical
			switch (Extra) {
			case 0: // Modo Extra 1
				canvas.drawRect(1, (float) (ecran_y * 0.50),
						(float) (ecran_x * 0.50), (float) (ecran_y * 0.60),
						PaintFundo);
				canvas.drawRect(1, (float) (ecran_y * 0.50),
						(float) (ecran_x * 0.50), (float) (ecran_y * 0.60),
						PaintRetangulo);
				bussolaVertical(1, (float) (ecran_y * 0.50), bearing);
			case 1: // Modo Extra 2
				canvas.drawRect((float) (ecran_x * 0.50),
						(float) (ecran_y * 0.50), ecran_x - gridSize,
						(float) (ecran_y * 0.60), PaintFundo);
				canvas.drawRect((float) (ecran_x * 0.50),
						(float) (ecran_y * 0.50), ecran_x - gridSize,
						(float) (ecran_y * 0.60), PaintRetangulo);
				bussolaVertical((float) (ecran_x * 0.50),
						(float) (ecran_y * 0.50), bearing);
			case 2: // Modo Extra 3
				canvas.drawRect(1, (float) (ecran_y * 0.60),
						(float) (ecran_x * 0.50), (float) (ecran_y * 0.70),
						PaintFundo);
				canvas.drawRect(1, (float) (ecran_y * 0.60),
						(float) (ecran_x * 0.50), (float) (ecran_y * 0.70),
						PaintRetangulo);
				bussolaVertical(1, (float) (ecran_y * 0.60), bearing);
			case 3: // Modo Extra 4
				canvas.drawRect((float) (ecran_x * 0.50),
						(float) (ecran_y * 0.60), ecran_x - gridSize,
						(float) (ecran_y * 0.70), PaintFundo);
				canvas.drawRect((float) (ecran_x * 0.50),
						(float) (ecran_y * 0.60), ecran_x - gridSize,
						(float) (ecran_y * 0.70), PaintRetangulo);
				bussolaVertical((float) (ecran_x * 0.50),
						(float) (ecran_y * 0.60), bearing);
				break;
			default:
			}
		} else { // modo horizontal
			switch (Extra) {
			case 0: // Modo Extra 1
				canvas.drawRect(1, 1, (float) (ecran_x * 0.30),
						(float) (ecran_y * 0.16), PaintFundo);
				canvas.drawRect(1, 1, (float) (ecran_x * 0.30),
						(float) (ecran_y * 0.16), PaintRetangulo);
				bussolaHorizontal(1, 1, bearing);
			case 1: // Modo Extra 2
				canvas.drawRect(1, (float) (ecran_y * 0.16),
						(float) (ecran_x * 0.30), (float) (ecran_y * 0.32),
						PaintFundo);
				canvas.drawRect(1, (float) (ecran_y * 0.16),
						(float) (ecran_x * 0.30), (float) (ecran_y * 0.32),
						PaintRetangulo);
				bussolaHorizontal(1, (float) (ecran_y * 0.16), bearing);
			case 2: // Modo Extra 3
				canvas.drawRect(1, (float) (ecran_y * 0.32),
						(float) (ecran_x * 0.30), (float) (ecran_y * 0.48),
						PaintFundo);
				canvas.drawRect(1, (float) (ecran_y * 0.32),
						(float) (ecran_x * 0.30), (float) (ecran_y * 0.48),
						PaintRetangulo);
				bussolaHorizontal(1, (float) (ecran_y * 0.32), bearing);
			case 3: // Modo Extra 4
				canvas.drawRect(1, (float) (ecran_y * 0.48), ecran_x
						- gridSize, (float) (ecran_y * 0.64), PaintFundo);
				canvas.drawRect(1, (float) (ecran_y * 0.48), ecran_x
						- gridSize, (float) (ecran_y * 0.64), PaintRetangulo);
				bussolaHorizontal(1, (float) (ecran_y * 0.48), bearing);
				break;
			default:
			}
		}
	}

	/**
	 * Cuts a window of the compass bitmap centred on the bearing, stretches it to the slot height,
	 * and draws a V-shaped pointer at the slot's centre.
	 */
	private void bussolaVertical(float pos_x, float pos_y, int bearing) {
		if (pos_x < 1) {
			pos_x = 1;
		}
		if (pos_y < 1) {
			pos_y = 1;
		}
		Matrix matrix = new Matrix();
		float height = bussola.getHeight();
		int width = (int) (ecran_x * 0.5);
		int meio = (int) (ecran_x * 0.5);
		// The strip carries 400 pixels per full turn, about 1.1111 per degree, and the letter N
		// sits near x 615. Example: a 1080 wide screen gives width 540 and janela 616 − 270 = 346
		// at bearing 0, so N is centred; at 90 janela is 445 and E is centred.
		int janela = 616 - (int) (meio * 0.5) + (int) (bearing * 1.1111);
		if (janela < 1) {
			janela = 1;
		}
		// Only the height is scaled, so the 80-pixel strip fills 9% of the screen height while
		// keeping one bitmap pixel per screen pixel across.
		float scaleHeight = (float) ((ecran_y * 0.09) / height);
		matrix.postScale(1, scaleHeight);
		Bitmap newBitmap = Bitmap.createBitmap(bussola, janela, 0, width,
				(int) height, matrix, false);
		canvas.drawBitmap(newBitmap, (pos_x), (2 + pos_y), null);
		// The pointer apex sits at a quarter of the screen width, the centre of a half-width slot,
		// with its two legs spreading down toward the strip.
		canvas.drawLine((float) (pos_x + (ecran_x * 0.25)),
				(float) (pos_y + (ecran_y * 0.04)),
				(float) (pos_x + (ecran_x * 0.29)),
				(float) (pos_y + (ecran_y * 0.099)), PaintBussola);
		canvas.drawLine((float) (pos_x + (ecran_x * 0.25)),
				(float) (pos_y + (ecran_y * 0.04)),
				(float) (pos_x + (ecran_x * 0.21)),
				(float) (pos_y + (ecran_y * 0.099)), PaintBussola);
	}

	/**
	 * Landscape form of bussolaVertical: the window is 30% of the screen width, scaled to 14% of
	 * the height, with the pointer centred at 15% of the width.
	 */
	private void bussolaHorizontal(float pos_x, float pos_y, int bearing) {
		if (pos_x < 1) {
			pos_x = 1;
		}
		if (pos_y < 1) {
			pos_y = 1;
		}
		Matrix matrix = new Matrix();
		float height = bussola.getHeight();
		int width = (int) (ecran_x * 0.3);
		int meio = (int) (ecran_x * 0.3);
		int janela = 616 - (int) (meio * 0.5) + (int) (bearing * 1.1111);
		if (janela < 1) {
			janela = 1;
		}
		float scaleHeight = (float) ((ecran_y * 0.14) / height);
		matrix.postScale(1, scaleHeight);
		Bitmap newBitmap = Bitmap.createBitmap(bussola, janela, 0, width,
				(int) height, matrix, false);
		canvas.drawBitmap(newBitmap, (pos_x), (2 + pos_y), null);
		canvas.drawLine((float) (pos_x + (ecran_x * 0.15)),
				(float) (pos_y + (ecran_y * 0.06)),
				(float) (pos_x + (ecran_x * 0.18)),
				(float) (pos_y + (ecran_y * 0.16)), PaintBussola);
		canvas.drawLine((float) (pos_x + (ecran_x * 0.15)),
				(float) (pos_y + (ecran_y * 0.06)),
				(float) (pos_x + (ecran_x * 0.12)),
				(float) (pos_y + (ecran_y * 0.16)), PaintBussola);
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds without wrapping the hours. Example: 5
	 * 415 000 gives "01:30:15", and 90 000 000 gives "25:00:00".
	 */
	private String time2string(long timeTMP) {
		int h = (int) (timeTMP / 1000 / 3600);
		int m = (int) ((timeTMP / 1000 / 60) % 60);
		int s = (int) ((timeTMP / 1000) % 60);
		return f00.format(h) + ":" + f00.format(m) + ":" + f00.format(s);

	}

	private void texto_vertical() {
		// Tamamho dos textos
		ContadorTextSize = (float) (ecran_y * 0.24);
		// Sizes are fractions of the window height, so text keeps its proportion on any screen;
		// the counter is largest at 24%.
		TotalTextSize = (float) (ecran_y * 0.20);

		PaintTvContador.setTextSize(ContadorTextSize);
		PaintTvTotal.setTextSize(TotalTextSize);
		PaintTvLatLon.setTextSize((float) (ecran_y * 0.04));
		PaintTvExtra.setTextSize((float) (ecran_y * 0.07));
		PaintTvStatus.setTextSize((float) (ecran_y * 0.11));
	}

	/**
	 * Landscape cells are shorter relative to the height, so every size is a larger fraction than
	 * in portrait.
	 */
	private void texto_horizontal() {
		// Tamamho dos textos
		ContadorTextSize = (float) (ecran_y * 0.37);
		TotalTextSize = (float) (ecran_y * 0.32);

		PaintTvContador.setTextSize(ContadorTextSize);
		PaintTvTotal.setTextSize(TotalTextSize);
		PaintTvLatLon.setTextSize((float) (ecran_y * 0.07));
		PaintTvExtra.setTextSize((float) (ecran_y * 0.09));
		PaintTvStatus.setTextSize((float) (ecran_y * 0.09));
	}

	/**
	 * Applies the colour fields to every paint and rebuilds the compass strip in the letter
	 * colour. Setting StatusCor index 3 to the background makes the running status bar blend into
	 * the screen.
	 */
	private void AlerarCor() {
		StatusCor[3] = CorFundo;
		// Paint's
		PaintTvExtra.setColor(CorLetra);
		PaintTvContador.setColor(CorLetra);
		PaintTvTotal.setColor(CorLetra);
		PaintTvLatLon.setColor(CorLetra);
		PaintTvExtra.setColor(CorLetra);
		PaintTvStatus.setColor(CorLetra);
		PaintBussola.setColor(CorGrid);
		// Fundos
		PaintFundo.setColor(CorFundo);
		PaintRetangulo.setColor(CorGrid);

		bussola = CriaBussola(CorLetra);

		MeteCoordenadas();
	}

	/**
	 * Builds the 1537 × 80 compass strip used by both compass methods. Major ticks and the S, W,
	 * N, E letters repeat every 100 pixels, so one full turn spans 400 pixels and the cut window
	 * can slide over any bearing.
	 */
	private Bitmap CriaBussola(int cor) {
		String pontosCardiais = "SWNESWNESWNESWNESWNE";
		String pontosCardiaisIntermedios = "SWNWNESESWNWNESESWNWNESESWNWNESSWNWNESSWNWNES";
		int w = 1537; // 1537 para evitar linha direita
		int h = 80;

		Paint PaintLinha = new Paint();
		PaintLinha.setColor(cor);
		PaintLinha.setStrokeWidth(1);
		PaintLinha.setStyle(Paint.Style.STROKE);

		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap bmp = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE
														// bitmap

		Canvas canvas = new Canvas(bmp);
		float risco;
		int risco1;
		// Short ticks every 10 pixels, which is 9 degrees each.
		for (risco = 5; risco < 1536; risco += 10) {
			canvas.drawLine(risco, 80, risco, 52, PaintLinha);
		}
		// Medium ticks at 65 plus multiples of 100, halfway between the letters.
		for (risco = 65; risco < 1536; risco += 100) {
			canvas.drawLine(risco, 80, risco, 39, PaintLinha);
		}
		PaintLinha.setStrokeWidth(3);
		// Tall, thicker ticks at 15 plus multiples of 100, under each letter.
		for (risco = 15; risco < 1536; risco += 100) {
			canvas.drawLine(risco, 80, risco, 30, PaintLinha);
		}
		PaintLinha.setTextSize(32);
		PaintLinha.setTextAlign(Paint.Align.CENTER);
		PaintLinha.setStyle(Paint.Style.FILL);
		// Letters are centred at 15 plus multiples of 100, on the tall ticks.
		for (risco1 = 0; risco1 < 19; risco1++) {
			String st = pontosCardiais.substring(risco1, risco1 + 1);
			canvas.drawText(st, (risco1 * 100) + 15, 27, PaintLinha);
		}
		PaintLinha.setTextSize(20);
		// Two-letter labels are read in steps of 2 and centred at 65 plus multiples of 100, over
		// the medium ticks.
		for (risco1 = 0; risco1 < 31; risco1 += 2) {
			String st = pontosCardiaisIntermedios.substring(risco1, risco1 + 2);
			canvas.drawText(st, (risco1 * 50) + 65, 36, PaintLinha);
		}
		return bmp;
	}

	/**
	 * Draws the current position in the format chosen by Graus; modes 3 and 4 pass it to
	 * UtmCoordinateConversion and draw the single string it returns across the whole row.
	 */
	private void MeteCoordenadas() {
		String tmp;
		// A longitude of 200, or a position of exactly 0 and 0, counts as no position yet and
		// shows the placeholder text in both cells.
		if (ALon == 200 || (ALon == 0 && ALat == 0)) {
			tmp = getString(R.string.stLat);
			textoLatLon(tmp, tmp);
		} else {
			switch (Graus) {
			case 0:
				textoLatLon(Longitude(ALon), Latitude(ALat));
				break;
			case 1:
				textoLatLon(Lon2GraMS(ALon), Lat2GraMS(ALat));
				break;
			case 2:
				textoLatLon(Lon2GraM(ALon), Lat2GraM(ALat));
				break;
			case 3:
				UtmCoordinateConversion utm = new UtmCoordinateConversion();
				tmp = utm.latLon2UTM(ALat, ALon);
				textoLatLonUtm(tmp);
				break;
			case 4:
				utm = new UtmCoordinateConversion();
				tmp = utm.latLon2MGRUTM(ALat, ALon);
				textoLatLonUtm(tmp);
				break;
			}
		}
	}

	/**
	 * Formats a longitude as degrees, minutes and seconds. Example: 8.5125 gives 8°, 0.5125 × 60 =
	 * 30.75 so 30', and 0.75 × 60 = 45 so "E 08º30'45.000\""; 0 is written with W.
	 */
	private String Lon2GraMS(double lon2dec) {
		String s = "";
		if (lon2dec > 0) {
			s = "E ";
		} else {
			s = "W ";
		}
		if (lon2dec < 0) {
			lon2dec = lon2dec * (-1);
		}
		int thora = (int) lon2dec;
		int tminuto = (int) ((lon2dec - thora) * 60);
		double tsegundo = (((lon2dec - thora) * 60) - tminuto) * 60;

		String LonGra = s + f00.format(thora) + "º";
		LonGra += f00.format(tminuto) + "'";
		LonGra += digital3(tsegundo) + "\"";
		return LonGra;
	}

	/**
	 * Latitude form of Lon2GraMS with N or S; 0 is written with S.
	 */
	private String Lat2GraMS(double lat2dec) {
		String s;
		if (lat2dec > 0) {
			s = "N ";
		} else {
			s = "S ";
		}
		if (lat2dec < 0) {
			lat2dec = lat2dec * -1;
		}
		int thora = (int) Math.abs(lat2dec);
		int tminuto = (int) ((lat2dec - thora) * 60);
		double tsegundo = (((lat2dec - thora) * 60) - tminuto) * 60;

		String LatGra = s + f00.format(thora) + "º";
		LatGra += f00.format(tminuto) + "'";
		LatGra += digital3(tsegundo) + "\"";
		return LatGra;
	}

	/**
	 * Formats degrees and decimal minutes. Example: 8.5125 gives "E 08º30.750'".
	 */
	private String Lon2GraM(double lon2dec) {
		String s = "";
		if (lon2dec > 0) {
			s = "E ";
		} else {
			s = "W ";
		}
		if (lon2dec < 0) {
			lon2dec = lon2dec * (-1);
		}
		int thora = (int) lon2dec;
		double tminuto = ((lon2dec - thora) * 60);

		String LonGra = s + f00.format(thora) + "º";
		LonGra += digital3(tminuto) + "'";
		return LonGra;
	}

	/**
	 * Latitude form of Lon2GraM with N or S.
	 */
	private String Lat2GraM(double lat2dec) {
		String s;
		if (lat2dec > 0) {
			s = "N ";
		} else {
			s = "S ";
		}
		if (lat2dec < 0) {
			lat2dec = lat2dec * -1;
		}
		int thora = (int) Math.abs(lat2dec);
		double tminuto = ((lat2dec - thora) * 60);

		String LatGra = s + f00.format(thora) + "º";
		LatGra += digital3(tminuto) + "'";
		return LatGra;
	}

	/**
	 * Hemisphere letter and absolute decimal degrees with 8 decimals; 0 is written with S.
	 */
	private String Latitude(double lat2dec) {
		String s;
		if (lat2dec > 0) {
			s = "N ";
		} else {
			s = "S ";
		}
		if (lat2dec < 0) {
			lat2dec = lat2dec * -1;
		}
		return s + digital8(lat2dec);
	}

	/**
	 * Hemisphere letter and absolute decimal degrees with 8 decimals; 0 is written with W.
	 */
	private String Longitude(double lon2dec) {
		String s = "";
		if (lon2dec > 0) {
			s = "E ";
		} else {
			s = "W ";
		}
		if (lon2dec < 0) {
			lon2dec = lon2dec * (-1);
		}
		return s + digital8(lon2dec);
	}

	/**
	 * Draws two half-width cells, st_A right-aligned in the left one and st_B in the right;
	 * callers pass the longitude first.
	 */
	private void textoLatLon(String st_A, String st_B) {

		if (screenVeltical) { // modo vertical
			canvas.drawRect(1, (float) (ecran_y * 0.70),
					(float) (ecran_x * 0.50), (float) (ecran_y * 0.78),
					PaintFundo);
			canvas.drawRect(1, (float) (ecran_y * 0.70),
					(float) (ecran_x * 0.50), (float) (ecran_y * 0.78),
					PaintRetangulo);
			canvas.drawRect((float) (ecran_x * 0.50), (float) (ecran_y * 0.70),
					ecran_x - gridSize, (float) (ecran_y * 0.78), PaintFundo);
			canvas.drawRect((float) (ecran_x * 0.50), (float) (ecran_y * 0.70),
					ecran_x - gridSize, (float) (ecran_y * 0.78), PaintRetangulo);
			canvas.drawText(st_A, (float) ((ecran_x * 0.50) - (gridSize * 2)),
					(float) (ecran_y * 0.75), PaintTvLatLon);
			canvas.drawText(st_B, (ecran_x - gridSize * 2),
					(float) (ecran_y * 0.75), PaintTvLatLon);
		} else { // modo horizontal
			canvas.drawRect(1, (float) (ecran_y * 0.80),
					(float) (ecran_x * 0.50), ecran_y - gridSize, PaintFundo);
			canvas.drawRect(1, (float) (ecran_y * 0.80),
					(float) (ecran_x * 0.50), ecran_y - gridSize, PaintRetangulo);
			canvas.drawRect((float) (ecran_x * 0.50), (float) (ecran_y * 0.80),
					ecran_x - gridSize, ecran_y - gridSize, PaintFundo);
			canvas.drawRect((float) (ecran_x * 0.50), (float) (ecran_y * 0.80),
					ecran_x - gridSize, ecran_y - gridSize, PaintRetangulo);

			canvas.drawText(st_A, (float) ((ecran_x * 0.50) - (gridSize * 2)),
					(float) (ecran_y * 0.95), PaintTvLatLon);
			canvas.drawText(st_B, (ecran_x - gridSize * 2),
					(float) (ecran_y * 0.95), PaintTvLatLon);
		}
	}

	/**
	 * Draws one full-width cell for a single coordinate string.
	 */
	private void textoLatLonUtm(String st_A) {
		if (screenVeltical) { // modo vertical
			canvas.drawRect(1, (float) (ecran_y * 0.70), ecran_x - gridSize,
					(float) (ecran_y * 0.78), PaintFundo);
			canvas.drawRect(1, (float) (ecran_y * 0.70), ecran_x - gridSize,
					(float) (ecran_y * 0.78), PaintRetangulo);
			canvas.drawText(st_A, (ecran_x - gridSize * 2),
					(float) (ecran_y * 0.75), PaintTvLatLon);
		} else { // modo horizontal
			canvas.drawRect(1, (float) (ecran_y * 0.80), ecran_x - gridSize,
					ecran_y - gridSize, PaintFundo);
			canvas.drawRect(1, (float) (ecran_y * 0.80), ecran_x - gridSize,
					ecran_y - gridSize, PaintRetangulo);
			canvas.drawText(st_A, (ecran_x - gridSize * 2),
					(float) (ecran_y * 0.95), PaintTvLatLon);
		}

	}

	/**
	 * Starts a GPX note file and gives the note and track names the same stamp, which UnirFilesGPX
	 * needs to pair them.
	 */
	private void Gravar_cabecalhoNoteGPX() {
		String entrada;
		entrada = filedata();
		SaveNoteName = "/privivia/N" + entrada + ".gpx";
		SaveTrackName = "/privivia/T" + entrada + ".csv";

		Toast toast = Toast.makeText(getApplicationContext(), SaveNoteName,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();

		try {
			File sdcard = Environment.getExternalStorageDirectory();
			if (sdcard.canWrite()) {
				File fd = new File(sdcard + "/privivia");
				if (!fd.isDirectory()) {
					fd.mkdirs();
				}
				File teste = new File(sdcard, SaveNoteName);
				// An existing file keeps its content; only a new file gets the header.
				if (!teste.exists()) {
					FileWriter testeWriter = new FileWriter(teste, true);
					BufferedWriter out = new BufferedWriter(testeWriter, 8192);
					// The header ends with "</gpx>" on its own line, which SaveNoteGPX removes
					// before appending each waypoint.
					out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
							+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"\n"
							+ "     version=\"1.1\"\n"
							+ "     creator=\"Privivia 2.0\">\n"
							+ "  <metadata>\n"
							+ "     <link href=\"http://www.odometer.example/app\">\n"
							+ "        <text>Privivia</text>\n"
							+ "     </link>\n"
							+ "     <time>"
							+ getGpsTime()
							+ "</time>\n"
							+ "  </metadata>\n  </gpx>\n");
					out.close();
				}
			}
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), R.string.stFileError,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts a KML note file with styles and an empty folder, giving the note and track names the
	 * same stamp for UnirFilesKML.
	 */
	private void Gravar_cabecalhoNoteKML() {
		String entrada;

		entrada = filedata();
		SaveNoteName = "/privivia/N" + entrada + ".kml";
		SaveTrackName = "/privivia/T" + entrada + ".csv";
		String DocumentName = entrada;

		Toast toast = Toast.makeText(getApplicationContext(), SaveNoteName,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();

		try {
			File sdcard = Environment.getExternalStorageDirectory();
			if (sdcard.canWrite()) {
				File fd = new File(sdcard + "/privivia");
				if (!fd.isDirectory()) {
					fd.mkdirs();
				}
				File teste = new File(sdcard, SaveNoteName);
				if (!teste.exists()) {
					FileWriter testeWriter = new FileWriter(teste, true);
					BufferedWriter out = new BufferedWriter(testeWriter, 8192);
					out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
							+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"\n"
							+ "     xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n"
							+ "<Document>\n" + "\t<name>" + DocumentName
							+ "</name>\n");
					// The three style maps are what SaveNoteKML picks by trip state: start,
					// running and stopped.
					out.write("\t<StyleMap id=\"PriviviaStart\">\n"
							+ "\t\t<Pair>\n"
							+ "\t\t\t<key>normal</key>\n"
							+ "\t\t\t<styleUrl>#privivia1</styleUrl>\n"
							+ "\t\t</Pair>\n"
							+ "\t\t<Pair>\n"
							+ "\t\t\t<key>highlight</key>\n"
							+ "\t\t\t<styleUrl>#privivia1</styleUrl>\n"
							+ "\t\t</Pair>\n" + "\t</StyleMap>\n"
							+ "\t<StyleMap id=\"PriviviaPlay\">\n"
							+ "\t\t<Pair>\n"
							+ "\t\t\t<key>normal</key>\n"
							+ "\t\t\t<styleUrl>#privivia2</styleUrl>\n"
							+ "\t\t</Pair>\n"
							+ "\t\t<Pair>\n"
							+ "\t\t\t<key>highlight</key>\n"
							+ "\t\t\t<styleUrl>#privivia2</styleUrl>\n"
							+ "\t\t</Pair>\n" + "\t</StyleMap>\n"
							+ "\t<StyleMap id=\"PriviviaStop\">\n"
							+ "\t\t<Pair>\n"
							+ "\t\t\t<key>normal</key>\n"
							+ "\t\t\t<styleUrl>#privivia3</styleUrl>\n"
							+ "\t\t</Pair>\n"
							+ "\t\t<Pair>\n"
							+ "\t\t\t<key>highlight</key>\n"
							+ "\t\t\t<styleUrl>#privivia3</styleUrl>\n"
							+ "\t\t</Pair>\n" + "\t</StyleMap>\n");
					// The last style, PriviviaStyle, is the line style that UnirFilesKML applies
					// to the joined track.
					out.write("\t<Style id=\"privivia1\">\n"
							+ "\t\t<IconStyle>\n"
							+ "\t\t\t<color>ff00ffff</color>\n"
							+ "\t\t\t<scale>1.1</scale>\n"
							+ "\t\t\t<Icon>\n"
							+ "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/paddle/ylw-square.png</href>\n"
							+ "\t\t\t</Icon>\n"
							+ "\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\n"
							+ "\t\t</IconStyle>\n" + "\t\t<LabelStyle>\n"
							+ "\t\t\t<color>ff00ffff</color>\n"
							+ "\t\t</LabelStyle>\n" + "\t</Style>\n"
							+ "\t<Style id=\"privivia2\">\n"
							+ "\t\t<IconStyle>\n"
							+ "\t\t\t<color>ff00ff00</color>\n"
							+ "\t\t\t<scale>1.1</scale>\n"
							+ "\t\t\t<Icon>\n"
							+ "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/paddle/go.png</href>\n"
							+ "\t\t\t</Icon>\n"
							+ "\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\n"
							+ "\t\t</IconStyle>\n" + "\t\t<LabelStyle>\n"
							+ "\t\t\t<color>ff00ff00</color>\n"
							+ "\t\t</LabelStyle>\n" + "\t</Style>\n"
							+ "\t<Style id=\"privivia3\">\n"
							+ "\t\t<IconStyle>\n"
							+ "\t\t\t<color>ff0000ff</color>\n"
							+ "\t\t\t<scale>1.1</scale>\n"
							+ "\t\t\t<Icon>\n"
							+ "\t\t\t\t<href>http://maps.google.com/mapfiles/kml/paddle/stop.png</href>\n"
							+ "\t\t\t</Icon>\n"
							+ "\t\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/>\n"
							+ "\t\t</IconStyle>\n" + "\t\t<LabelStyle>\n"
							+ "\t\t\t<color>ff0000ff</color>\n"
							+ "\t\t</LabelStyle>\n" + "\t</Style>\n"
							+ "\t<Style id=\"PriviviaStyle\">\n"
							+ "\t\t<LineStyle>\n"
							+ "\t\t\t<color>ff00ffff</color>\n"
							+ "\t\t\t<width>5</width>\n"
							+ "\t\t</LineStyle>\n" + "\t</Style>\n"
							+ "\t<Folder>\n"
							+ "\t\t<name>Note Number's</name>\n"
							+ "\t\t<open>1</open>\n"
							+ "\t\t<styleUrl>#PriviviaStyle</styleUrl>\n"
							+ "\t</Folder>\n" + "</Document>\n" + "</kml>");
					out.close();
				}
			}
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), R.string.stFileError,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends one waypoint to the GPX note file, writing the header first when no name exists yet,
	 * and keeps the file closed by a trailing "</gpx>".
	 */
	private void SaveNoteGPX(double tempLat, double tempLon, String note) {
		if (SaveNoteName.equals("")) {
			Gravar_cabecalhoNoteGPX();
		}
		// A position of 0 and 0 or a latitude of 200 writes nothing, though the caller has already
		// advanced the note number.
		if ((tempLon == 0 && tempLat == 0) || tempLat == 200) {
		} else {
			// Cuts the file at the closing tag; the waypoint written next ends with a new one, so
			// the file is complete after every note.
			removeLineFromFile(SaveNoteName, "</gpx>");
			try {
				File sdcard = Environment.getExternalStorageDirectory();
				if (sdcard.canWrite()) {
					File f = new File(sdcard + "/privivia");
					if (!f.isDirectory()) {
						f.mkdirs();
					}
					File teste = new File(sdcard, SaveNoteName);
					FileWriter testeWriter = new FileWriter(teste, true);
					BufferedWriter out = new BufferedWriter(testeWriter, 8192);
					// Trip and total distances are stored in the address fields of the waypoint
					// extension so they travel with each note.
					out.write("  <wpt lat=\"" + digital8(tempLat) + "\" lon=\""
							+ digital8(tempLon) + "\">\n" + "    <ele>"
							+ digital1(Elevacao) + "</ele>\n" + "    <time>"
							+ getGpsTime() + "</time>\n" + "    <name>" + note
							+ "</name>\n" + "    <sym>Flag, Green</sym>\n"
							+ "    <extensions>\n"
							+ "      <gpxx:WaypointExtension xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\">\n"
							+ "        <gpxx:DisplayMode>SymbolAndName</gpxx:DisplayMode>\n"
							+ "        <gpxx:Address>\n"
							+ "          <gpxx:StreetAddress>"
							+ digital2(numContador)
							+ "</gpxx:StreetAddress>\n"
							+ "          <gpxx:City>"
							+ digital2(numTotal)
							+ "</gpxx:City>\n"
							+ "        </gpxx:Address>\n"
							+ "      </gpxx:WaypointExtension>\n"
							+ "    </extensions>\n" + "  </wpt>\n" + "</gpx>\n");
					out.close();
				}
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), R.string.stFileError,
						Toast.LENGTH_SHORT).show();

			}
		}
	}

	/**
	 * Appends one placemark to the KML note file inside the note folder, with date, time, clocks,
	 * distances and climb as extended data.
	 */
	private void SaveNoteKML(double tempLat, double tempLon, String note) {
		if (SaveNoteName.equals("")) {
			Gravar_cabecalhoNoteKML();
		}
		if ((tempLon == 0 && tempLat == 0) || tempLat == 200) {
		} else {
			// Cuts the file at the folder's closing line; the placemark below then closes folder,
			// document and kml again.
			removeLineFromFile(SaveNoteName, "</Folder>");
			try {
				File sdcard = Environment.getExternalStorageDirectory();
				if (sdcard.canWrite()) {
					File f = new File(sdcard + "/privivia");
					if (!f.isDirectory()) {
						f.mkdirs();
					}
					File teste = new File(sdcard, SaveNoteName);
					FileWriter testeWriter = new FileWriter(teste, true);
					BufferedWriter out = new BufferedWriter(testeWriter, 8192);
					out.write("        <Placemark>\n" + "            <name>"
							+ note + "</name>\n");
					// The style follows the state at the moment of writing, so the first note of a
					// trip gets the start style and the note written by onLongPress gets the stop
					// style.
					if (start == 0) {
						out.write("            <styleUrl>#PriviviaStart</styleUrl>\n");
					}
					if (start == 1) {
						out.write("            <styleUrl>#PriviviaPlay</styleUrl>\n");
					}
					if (start == 2) {
						out.write("            <styleUrl>#PriviviaStop</styleUrl>\n");
					}
					out.write("            <ExtendedData>\n");
					// Dados variaveis
					String[] items = getGpsTime().split("T");
					// The UTC stamp is split at T into date and time, and the trailing Z is
					// removed from the time.
					out.write("                <Data name=\""
							+ getString(R.string.stData)
							+ "\">\n"
							+ "                    <value>" + items[0]
							+ "</value>\n" + "                </Data>\n");
					String entrada = items[1];
					String entrada1 = entrada.replace("Z", "");
					out.write("                <Data name=\""
							+ getString(R.string.stTime)
							+ "\">\n"
							+ "                    <value>" + entrada1
							+ "</value>\n" + "                </Data>\n");
					long timenow = System.currentTimeMillis();
					// Elapsed time uses the wall clock from TimeInicio rather than the
					// chronometers; the first note always shows 00:00:00.
					long timeTMP = timenow - TimeInicio;
					if (start == 0) {
						entrada = "00:00:00";
					} else {
						entrada = time2string(timeTMP);
					}
					out.write("                <Data name=\""
							+ getString(R.string.stCronometro)
							+ "\">\n"
							+ "                    <value>"
							+ entrada
							+ "</value>\n"
							+ "                </Data>\n"
							+ "                <Data name=\""
							+ getString(R.string.stTrip)
							+ "\">\n"
							+ "                    <value>"
							+ digital2(numContador)
							+ "</value>\n"
							+ "                </Data>\n"
							+ "                <Data name=\""
							+ getString(R.string.stTotal)
							+ "\">\n"
							+ "                    <value>"
							+ digital2(numTotal)
							+ "</value>\n"
							+ "                </Data>\n"
							+ "                <Data name=\""
							+ getString(R.string.stTulip)
							+ "\">\n"
							+ "                    <value></value>\n"
							+ "                </Data>\n"
							+ "                <Data name=\""
							+ getString(R.string.stDescida)
							+ "\">\n"
							+ "                    <value>"
							+ digital1(AlDescida)
							+ "</value>\n"
							+ "                </Data>\n"
							+ "                <Data name=\""
							+ getString(R.string.stSubida)
							+ "\">\n"
							+ "                    <value>"
							+ digital1(AlSubida)
							+ "</value>\n"
							+ "                </Data>\n"
							+ "            </ExtendedData>\n"
							+ "            <Point>\n"
							+ "                <coordinates>"
							+ digital8(tempLon)
							+ ","
							+ digital8(tempLat)
							+ ","
							+ digital1(Elevacao)
							+ "</coordinates>\n"
							+ "            </Point>\n"
							+ "        </Placemark>\n"
							+ "    </Folder>\n" + "</Document>\n" + "</kml>\n");
					out.close();
				}
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), R.string.stFileError,
						Toast.LENGTH_SHORT).show();

			}
		}
	}

	/**
	 * Copies the file line by line into a temporary file up to the first line whose trimmed text
	 * equals lineToRemove, then replaces the original with it. That line and everything after it
	 * are dropped.
	 */
	private void removeLineFromFile(String Savein, String lineToRemove) {

		String tempFileSave = "/privivia/temp.tmp";

		try {
			File sdcard = Environment.getExternalStorageDirectory();
			if (sdcard.canWrite()) {

				File inFile = new File(sdcard, Savein);
				File tempFile = new File(sdcard, tempFileSave);

				BufferedReader br = new BufferedReader(
						new FileReader(inFile), 8192);
				PrintWriter pw = new PrintWriter(new FileWriter(tempFile));

				String line = null;

				// Read from the original file and write to the new
				// until content matches data to be removed.
				while ((line = br.readLine()) != null) {

					// Trimming lets the match ignore indentation, so "\t</Folder>" matches
					// "</Folder>".
					if (!line.trim().equals(lineToRemove)) {
						pw.println(line);
						pw.flush();
					} else
						break;
				}

				pw.close();
				br.close();

				// Delete the original file
				if (!inFile.delete()) {
					// When the original cannot be deleted the method stops and the temporary file
					// is left in place.
					Toast.makeText(getApplicationContext(),
							"2131427372 " + inFile,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Rename the new file to the filename the original file had.
				if (!tempFile.renameTo(inFile))
					Toast.makeText(getApplicationContext(),
							"2131427373 " + tempFile,
							Toast.LENGTH_SHORT).show();
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds an NT .kml file from the note file and the CSV track: the note header is copied, a
	 * track folder with one line string is inserted, then the rest of the note file follows.
	 */
	private void UnirFilesKML() {
		// The note name starts with "/privivia/N", which is 11 characters, so characters 11 to 22
		// are the 12-digit yyyyMMddHHmm stamp. The track name "/privivia/T..." has the same layout.
		// The merge runs only when both files come from the same header call, which gives them the
		// same stamp.
		String teste1 = SaveNoteName.substring(11, 23);
		String teste2 = SaveTrackName.substring(11, 23);
		if (teste1.equals(teste2)) {
			String SaveFileNT = "/privivia/NT" + teste1 + ".kml";
			try {
				File sdcard = Environment.getExternalStorageDirectory();
				if (sdcard.canWrite()) {
					File FileNT = new File(sdcard, SaveFileNT);
					File FileN = new File(sdcard, SaveNoteName);
					File FileCSV = new File(sdcard, SaveTrackName);
					// Nothing is written unless both the note file and the track file exist.
					if (FileN.exists() && FileCSV.exists()) {
						String line;
						Toast.makeText(getApplicationContext(),
								"save new file NT" + teste2 + ".kml",
								Toast.LENGTH_SHORT).show();
						BufferedReader brN = new BufferedReader(new FileReader(
								FileN), 8192);
						BufferedReader brCSV = new BufferedReader(
								new FileReader(FileCSV), 8192);
						PrintWriter pwNT = new PrintWriter(
								new FileWriter(FileNT));

						// Copiar o inicio do ficheiro de notas
						while ((line = brN.readLine()) != null) {
							// The copy stops at the note file's "<Folder>" line, so the track
							// folder is placed before the note folder.
							if (line.trim().equals("<Folder>")) {
								break;
							}
							pwNT.println(line);
							pwNT.flush();
						}
						// Inserir CSV
						pwNT.println("    <Folder>\n"
								+ "        <name>Track</name>\n"
								+ "        <open>1</open>\n"
								+ "        <Placemark>\n"
								+ "            <name>T" + teste2
								+ ".csv</name>\n"
								+ "            <open>1</open>\n"
								+ "            <Snippet maxLines=\"0\"></Snippet>\n"
								+ "            <description>Generated by Privivia</description>\n"
								+ "            <styleUrl>#PriviviaStyle</styleUrl>\n"
								+ "            <LineString>\n"
								+ "                <extrude>1</extrude>\n"
								+ "                <tessellate>1</tessellate>\n"
								+ "                <coordinates>");
						String[] items;
						// Each CSV line lat;lon;ele becomes lon,lat,ele, the order KML coordinates
						// use.
						while ((line = brCSV.readLine()) != null) {
							items = line.split(";");
							if (items[0] == "" || items[1] == "") {
								break; // Se houver erro na leitura do CSV
										// cancela
							}
							pwNT.println("                    " + items[1] + ","
									+ items[0] + "," + items[2]);
							pwNT.flush();
						}
						// The copied remainder starts just after the note file's "<Folder>" line,
						// so a new "<Folder>" is opened here to hold it.
						pwNT.println("                </coordinates>\n"
								+ "            </LineString>\n"
								+ "            <altitudeMode>relativeToGround</altitudeMode>\n"
								+ "        </Placemark>\n" + "    </Folder>\n"
								+ "    <Folder>");
						// Escrever o resto
						while ((line = brN.readLine()) != null) {
							pwNT.println(line);
							pwNT.flush();
						}
						pwNT.flush();
						pwNT.close();
						brN.close();
						brCSV.close();
					}
				}
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), R.string.stFileError,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds an NT .gpx file: the waypoints from the note file, then one track made of the CSV
	 * lines, then the closing tag.
	 */
	private void UnirFilesGPX() {
		// Same stamp check as in the KML merge: characters 11 to 22 of "/privivia/N" and
		// "/privivia/T" names are the 12-digit time stamp. The two files are joined only when those
		// stamps match.
		String teste1 = SaveNoteName.substring(11, 23);
		String teste2 = SaveTrackName.substring(11, 23);
		if (teste1.equals(teste2)) {
			String SaveFileNT = "/privivia/NT" + teste1 + ".gpx";
			try {
				File sdcard = Environment.getExternalStorageDirectory();
				if (sdcard.canWrite()) {
					File FileNT = new File(sdcard, SaveFileNT);
					File FileN = new File(sdcard, SaveNoteName);
					File FileCSV = new File(sdcard, SaveTrackName);
					if (FileN.exists() && FileCSV.exists()) {
						String line;
						Toast.makeText(getApplicationContext(),
								"save new file NT" + teste2 + ".gpx",
								Toast.LENGTH_SHORT).show();
						BufferedReader brN = new BufferedReader(new FileReader(
								FileN), 8192);
						BufferedReader brCSV = new BufferedReader(
								new FileReader(FileCSV), 8192);
						PrintWriter pwNT = new PrintWriter(
								new FileWriter(FileNT));

						// Copiar o ficheiro de notas ate ao fim do gpx
						while ((line = brN.readLine()) != null) {
							// Copying stops at "</gpx>", so the track is added after every
							// waypoint and the root is closed again below.
							if (line.trim().equals("</gpx>")) {
								break;
							}
							pwNT.println(line);
							pwNT.flush();
						}
						// Inserir CSV
						String entrada = getString(R.string.stTRKname);
						pwNT.println("  <trk>\n" + "      <name>" + entrada
								+ "</name>\n" + "      <trkseg>");
						String[] items;
						while ((line = brCSV.readLine()) != null) {
							items = line.split(";");
							if (items[0] == "" || items[1] == "") {
								break; // Se houver erro na leitura do CSV
										// cancela
							}
							// The CSV fields map in order to lat, lon, ele and time of each track
							// point.
							pwNT.println("      <trkpt lat=\"" + items[0]
									+ "\" lon=\"" + items[1] + "\">\n"
									+ "          <ele>" + items[2] + "</ele>\n"
									+ "          <time>" + items[3] + "</time>\n"
									+ "      </trkpt>");
							pwNT.flush();
						}
						pwNT.println("    </trkseg>\n" + "  </trk>\n"
								+ "</gpx>\n");
						pwNT.flush();
						pwNT.close();
						brN.close();
						brCSV.close();
					}
				}
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), R.string.stFileError,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns to state 0 and zeroes the counters and totals. SaveNoteName is kept, but
	 * GravaNoteFlag 0 makes the next start write a new header with new names.
	 */
	private void ApagaTudo() {
		start = 0;
		numContador = 0;
		Speed = 0;
		numTotal = 0;
		numNota = 0;
		ContaTrackLog = 0;
		maxSpeed = 0;
		Elevacao = 0;
		rumo = 0;
		AlSubida = 0;
		AlDescida = 0;
		GravaNoteFlag = 0;
		SaveTrackName = "";
		MeteExtra();
		MeteStatus(start, stStatus[start]);
	}

	/**
	 * Writes the next numbered note at the current position, then zeroes the trip counter and
	 * restarts the partial clock.
	 */
	private void adicionanota() {
		numNota++;
		if (GravaNote == 1) {
			SaveNoteGPX(ALat, ALon, f000.format(numNota));
		}
		if (GravaNote == 2) {
			SaveNoteKML(ALat, ALon, f000.format(numNota));
		}
		numContador = 0;
		mChronometerPartial.setBase(SystemClock.elapsedRealtime());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A screen that the system recreates must not keep its timer and GPS listener running.
		myTimer.cancel();
		if (lm != null) {
			lm.removeUpdates(this);
		}
		super.onDestroy();
	}

	// Touhc Screen========================================================
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Handles taps and swipes by hand; every event is also passed to gestureScanner at the
		// end.
		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN: // Detetar Toque no Ecran
			dedoX1 = me.getX();
			dedoY1 = me.getY();
			// The first swipe step may apply 100 ms after touch down.
			dedoTempo = me.getDownTime() + 100;
			break;
		case MotionEvent.ACTION_UP: // Largar
			// A swipe or a stopping long press sets pressdown, so lifting the finger after it does
			// not also count as a tap.
			if (!pressdown) {
				toque();
			}
			dedoX1 = 0;
			dedoX2 = 0;
			sentido = 0;
			dedoTempo = 0;
			pressdown = false;
			// Redraws the status bar in the state colour, replacing the background-coloured bar
			// drawn by onDown.
			MeteStatus(start, stStatus[start]);
			break;
		case MotionEvent.ACTION_MOVE:
			dedoX2 = me.getX();
			try {
				// Only horizontal movement counts, and only beyond SWIPE_MIN_DISTANCE from the
				// touch-down point.
				if (Math.abs(dedoX1 - dedoX2) > SWIPE_MIN_DISTANCE) {
					pressdown = true;
					if (dedoX1 > dedoX2) {
						sentido = (-0.01);
					}
					if (dedoX1 < dedoX2) {
						sentido = (0.01);
					}
					// Steps apply at most once per 100 ms while the finger stays beyond the
					// distance. Example: holding a rightward swipe for 1 s gives about 10 steps,
					// 0.10 on the trip counter or 10 on the note number.
					if (dedoTempo < me.getEventTime()) {
						// A touch that started in the lower half changes the note number by 1 per
						// step, and one in the upper half changes the trip counter by 0.01.
						if (dedoY1 > (ecran_y * 0.50)) {
							MeteStatus(2, getString(R.string.stNote)); // "Note"
							numNota += ((int) (sentido * 100));
						}
						if (dedoY1 < (ecran_y * 0.50)) {
							MeteStatus(2, getString(R.string.stTrip)); // "Trip"
							numContador += sentido;
						}
						dedoTempo = me.getEventTime() + 100;
					}
					// The note number is kept at 0 or above; the trip counter has no such limit.
					if (numNota < 0)
						numNota = 0;
					MeteExtra();
				}
			} catch (Exception e) {
			}
			break;
		}
		return gestureScanner.onTouchEvent(me);
	}

	/**
	 * On each touch down the status bar is redrawn in the background colour as press feedback,
	 * until ACTION_UP redraws it in the state colour.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		MeteStatus(3, stStatus[start]);
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * Stops a running trip: it freezes the clocks, writes a final note and builds the joined NT
	 * file; in other states it only redraws. pressdown stops the following finger lift from
	 * counting as a tap.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		if (start == 1) {
			start = 2;
			pressdown = true;
			numNota++;
			cronometroRUN = false;
			mChronometer1.stop();
			mChronometerPartial.stop();
			if (GravaNote == 1) {
				SaveNoteGPX(ALat, ALon, f000.format(numNota));
				UnirFilesGPX();
				GravaNoteFlag = 0;
			}
			if (GravaNote == 2) {
				SaveNoteKML(ALat, ALon, f000.format(numNota));
				UnirFilesKML();
				GravaNoteFlag = 0;
			}
		}
		MeteStatus(start, stStatus[start]);
		MeteExtra();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reruns checkPref after any returning activity. With request code 9 it first sets the note
	 * number from "numNota" in the prefMapSave file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9) {
			// Ler prefferencia numNota
			SharedPreferences prefGpsMapLr = getSharedPreferences(
					"prefMapSave", 0);
			String stTmp = prefGpsMapLr.getString("numNota", "0");
			// Mudar numNota
			numNota = Integer.parseInt(stTmp);
		}

		checkPref();

	}
}
