package com.privivia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches MainActivity as Android does and writes what the screen shows to
 * target/screen.png. Run only by the README's start command (mvn -B test -Dtest=Launcher).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// setup runs create, start and resume, as a real launch does.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work posted during startup, so the screen is complete before it is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View ecran = activity.getWindow().getDecorView();
		Bitmap imagem = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(),
				Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode is what makes this draw real pixels into the bitmap.
		ecran.draw(new Canvas(imagem));
		// FileOutputStream does not create folders, so target must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			imagem.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
