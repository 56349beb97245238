package com.privivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends PriviviaTeste {

	@Test
	public void startAsksPermissionsAndRegistersGpsOnGrant() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		String[] pedidas = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		assertEquals(2, pedidas.length);
		assertTrue(desenhado(a).contains("|ready|"));
		assertTrue(shadowOf(gps(a)).getLocationUpdateListeners().isEmpty());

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
	}
}
