package es.privotix.david.cardtute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Start, Help, Options and Rate, each from the launcher as a phone starts the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** Starts the manifest's launcher activity and returns it. */
    static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("es.privotix.david.cardtute");
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launcher).setup().get();
    }

    /** Starts the activity that the given one asked for last. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static Welcome welcome() throws Exception {
        Activity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(splash.isFinishing());
        return follow(splash, Welcome.class);
    }

    @Test
    public void startShowsSplashThenWelcomeWithAd() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof PortadaLogo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(!splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(splash.isFinishing());
        Welcome welcome = follow(splash, Welcome.class);
        AutoPubli ad = follow(welcome, AutoPubli.class);

        int shown = 0;
        for (int id : new int[] {R.id.txtPubli1, R.id.txtPubli2, R.id.txtPubli3, R.id.txtPubli4,
                R.id.txtPubli5, R.id.txtPubli6, R.id.txtPubli7, R.id.txtPubli8}) {
            if (ad.findViewById(id).getVisibility() == View.VISIBLE) shown++;
        }
        assertEquals(1, shown);
        assertNotNull(ad.findViewById(R.id.layoutPubli).getBackground());
        screenshot(welcome, ad);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void tappingTheXClosesTheAd() throws Exception {
        AutoPubli ad = follow(welcome(), AutoPubli.class);
        View field = ((ViewGroup) ad.findViewById(R.id.layoutPubli)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, field.getWidth() - 20, 25, 0));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void helpShowsTheRules() throws Exception {
        Welcome welcome = welcome();
        shadowOf(welcome).getNextStartedActivity();
        welcome.findViewById(R.id.btnHelp).performClick();
        Help help = follow(welcome, Help.class);
        assertTrue(((ViewGroup) help.findViewById(android.R.id.content)).getChildCount() > 0);
        assertTrue(help.getString(R.string.rules9).length() > 0);
    }

    @Test
    public void optionsSavesAndShowsSettings() throws Exception {
        Welcome welcome = welcome();
        shadowOf(welcome).getNextStartedActivity();
        welcome.findViewById(R.id.btnOptions).performClick();
        Config config = follow(welcome, Config.class);
        assertEquals(R.id.rbCardDesign1, ((RadioGroup) config.findViewById(R.id.rdgCardDesign)).getCheckedRadioButtonId());
        assertEquals(R.id.rbSoundOn, ((RadioGroup) config.findViewById(R.id.rdgSound)).getCheckedRadioButtonId());

        ((RadioGroup) config.findViewById(R.id.rdgCardDesign)).check(R.id.rbCardDesign2);
        ((RadioGroup) config.findViewById(R.id.rdgDeckDesign)).check(R.id.rbDeckDesign3);
        ((RadioGroup) config.findViewById(R.id.rdgAnimationSpeed)).check(R.id.rbSpeed2);
        ((RadioGroup) config.findViewById(R.id.rdgSound)).check(R.id.rbSoundOff);
        ((RadioGroup) config.findViewById(R.id.rdgVibration)).check(R.id.rbVibrationOff);
        config.findViewById(R.id.btnAccept).performClick();
        assertTrue(config.isFinishing());

        SharedPreferences settings = config.getSharedPreferences("settings", 0);
        assertEquals(2, settings.getInt("cardDesign", 0));
        assertEquals(3, settings.getInt("deckDesign", 0));
        assertEquals(2, settings.getInt("animationSpeed", 0));
        assertEquals(false, settings.getBoolean("sound", true));
        assertEquals(false, settings.getBoolean("vibration", true));

        welcome.findViewById(R.id.btnOptions).performClick();
        Config again = follow(welcome, Config.class);
        assertEquals(R.id.rbDeckDesign3, ((RadioGroup) again.findViewById(R.id.rdgDeckDesign)).getCheckedRadioButtonId());
        assertEquals(R.id.rbVibrationOff, ((RadioGroup) again.findViewById(R.id.rdgVibration)).getCheckedRadioButtonId());
    }

    @Test
    public void rateFollowsTheStoreLink() throws Exception {
        Welcome welcome = welcome();
        shadowOf(welcome).getNextStartedActivity();
        Button rate = (Button) welcome.findViewById(R.id.btnRate);
        URLSpan[] links = ((Spanned) rate.getText()).getSpans(0, rate.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(rate);
        Intent view = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().contains("es.privotix.david.cardtute"));
    }

    /** Draws Welcome with the ad over it into target/screenshot.png. */
    static void screenshot(Activity... layers) throws Exception {
        View base = layers[0].getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Activity layer : layers) layer.getWindow().getDecorView().draw(canvas);
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
