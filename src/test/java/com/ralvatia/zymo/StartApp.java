package com.ralvatia.zymo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part: starts the GateKeeper stand-in and the app's launcher, prints the text on the
 * screen and writes a picture of it to target/screen.png. With -Dlogin=user:password it signs in
 * and shows the start screen instead. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends App {

    @Test
    public void start() throws Exception {
        gatekeeper.GateKeeper gk = gateKeeper();
        System.out.println("GateKeeper stand-in at " + gk.url());
        String credentials = System.getProperty("login", "");
        Activity screen;
        if (credentials.contains(":")) {
            Login login = signIn(credentials.split(":", 2)[0], credentials.split(":", 2)[1]);
            TextView error = login.findViewById(R.id.error);
            screen = error.length() > 0 ? login : downloadAndStart(login);
        } else {
            screen = Robolectric.buildActivity(Login.class).setup().get();
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The screen settles first: the own page reveals its status buttons and calendar when the
        // profile picture's animation ends, which is drawn frame by frame on the wall clock; the
        // looper runs after each frame's pause, so the reveal that a frame set off is shown.
        long settled = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < settled) {
            root.draw(new Canvas(bitmap));
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        gk.stop();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0)
                System.out.println("  " + text);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
