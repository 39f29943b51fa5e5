/*
 * Opens SettingsActivity from MainActivity's settings button and follows each started activity by
 * hand. next() takes the intent the shadow recorded, checks its target class and builds that
 * activity, because Robolectric does not launch it. The tests cover the screen's text and both
 * back buttons, a language choice that is saved and makes the main screen relaunch, the intro
 * button that clears the intro flag, and how Settings picks between a saved language, the system's
 * and English.
 */
package com.jalrovo.qmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;

/** Jobs 6 to 8: the settings screen opened from the main screen, and Settings' language rule. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> startMain() {
        // Built without an intent; setup() runs it through to resumed.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the activity that the given one asked for, as Android would. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity() removes the oldest recorded start, so each call sees the next
        // one; if none was recorded it returns null, and the next line fails with
        // NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static SettingsActivity openSettings(Activity main) {
        main.findViewById(R.id.settings).performClick();
        return next(main, SettingsActivity.class);
    }

    private static boolean checked(Activity settings, int id) {
        return ((ToggleButton) settings.findViewById(id)).isChecked();
    }

    @Test
    public void settingsShowVersionAndBothBackButtonsClose() {
        new Settings(app).setIntroShown(true);
        MainActivity main = startMain().get();
        SettingsActivity settings = openSettings(main);
        assertEquals("© jalrovo, version 1.0",
                ((TextView) settings.findViewById(R.id.copyright)).getText().toString());
        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());
        settings = openSettings(main);
        settings.findViewById(R.id.backTopLeft).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void choosingALanguageSavesItAndTheMainScreenShowsIt() {
        new Settings(app).setIntroShown(true);
        ActivityController<MainActivity> main = startMain();
        SettingsActivity settings = openSettings(main.get());
        // Main is paused and stopped as it would be under the settings screen, so that
        // restart().start().resume() later replays its return to the foreground.
        main.pause().stop();
        assertTrue(checked(settings, R.id.english));
        // The toggles act as one choice: checking German unchecks English, and Settings holds the
        // choice at once.
        settings.findViewById(R.id.german).performClick();
        assertTrue(checked(settings, R.id.german));
        assertFalse(checked(settings, R.id.english));
        assertEquals(Settings.LANG_DE, new Settings(app).getLanguage());
        settings.finish();

        main.restart().start().resume();
        // On return with a new language, main finishes and starts a new MainActivity, whose Tap
        // label is then German.
        assertTrue(main.get().isFinishing());
        MainActivity german = next(main.get(), MainActivity.class);
        assertEquals("Tippen", ((TextView) german.findViewById(R.id.tap)).getText().toString());
        settings = openSettings(german);
        assertTrue(checked(settings, R.id.german));
        assertFalse(checked(settings, R.id.english));
    }

    @Test
    public void introButtonShowsTheIntroAgain() {
        new Settings(app).setIntroShown(true);
        SettingsActivity settings = openSettings(startMain().get());
        // The button clears the intro flag and starts MainActivity, which locks Tap and shows the
        // first tooltip within 1 s.
        settings.findViewById(R.id.intro).performClick();
        assertFalse(new Settings(app).isIntroShown());
        MainActivity main = next(settings, MainActivity.class);
        assertFalse(main.findViewById(R.id.tap).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertEquals(main.getString(R.string.tt1),
                ((TextView) tip.getContentView().findViewById(R.id.tooltip_text)).getText().toString());
    }

    @Test
    public void languageIsTheSavedOneElseTheSystemsIfSupportedElseEnglish() {
        Settings settings = new Settings(app);
        // Trace with nothing saved: an Italian default gives LANG_IT, and unsupported Spanish
        // falls back to LANG_EN. Once French is saved, a German default no longer matters.
        // Locale.setDefault changes the JVM-wide default.
        Locale.setDefault(Locale.ITALIAN);
        assertEquals(Settings.LANG_IT, settings.getLanguage());
        Locale.setDefault(new Locale("es"));
        assertEquals(Settings.LANG_EN, settings.getLanguage());
        settings.setLanguage(Settings.LANG_FR);
        Locale.setDefault(Locale.GERMAN);
        assertEquals(Settings.LANG_FR, settings.getLanguage());
    }
}
