/*
 * Tests the consent gate in front of MainActivity. A first launch shows a consent dialog; agreeing
 * stores privacy_consent_v1 in kt_app_prefs and forwards the launch intent's data and extras to
 * MainActivity, while declining leads through a confirm dialog to either reading again or
 * finishing. The helpers drive dialogs through the main looper: latestDialog idles before reading
 * the newest dialog, and click idles after pressing, so a dialog or activity start posted by one
 * step is in place for the next. deepLink builds a VIEW intent carrying a data URI and an extra,
 * which assertMainStartedWithTheLink checks arrive unchanged on MainActivity.
 */
package cn.drasano.karting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.client.PrivacyLinkSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacyConsentActivityTest {
    /**
     * Data string and the "from" extra are what assertMainStartedWithTheLink expects to find on
     * the forwarded intent.
     */
    private static Intent deepLink() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("cn.drasano.karting://session/42"))
                .setClass(RuntimeEnvironment.getApplication(), PrivacyConsentActivity.class)
                .putExtra("from", "link");
    }

    /**
     * Idles first so a dialog posted by the last step is shown; the cast assumes the appcompat
     * dialog type.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Used with appcompat's alertTitle id for titles and android.R.id.message for the body.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click because button handlers may post the next dialog or activity start.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each started activity can be
     * checked only once.
     */
    private static void assertMainStartedWithTheLink(PrivacyConsentActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cn.drasano.karting://session/42", next.getDataString());
        assertEquals("link", next.getStringExtra("from"));
        // The consent screen finishes itself after forwarding.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeSavesConsentAndOpensMainWithTheLaunchData() throws Exception {
        PrivacyConsentActivity activity = Robolectric.buildActivity(PrivacyConsentActivity.class, deepLink()).setup().get();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // English title under Robolectric's default locale.
        assertEquals("Welcome to Race Log", text(dialog, androidx.appcompat.R.id.alertTitle));
        Screens.save(activity, dialog, "consent_dialog");

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button stores consent before MainActivity is started.
        assertTrue(activity.getSharedPreferences("kt_app_prefs", Context.MODE_PRIVATE).getBoolean("privacy_consent_v1", false));
        assertMainStartedWithTheLink(activity);
    }

    @Test
    public void linksOpenThePrivacyPolicyAndTerms() {
        PrivacyConsentActivity activity = Robolectric.buildActivity(PrivacyConsentActivity.class).setup().get();
        TextView message = latestDialog().findViewById(android.R.id.message);
        // The message carries exactly two clickable policy spans, in text order privacy first,
        // then terms.
        PrivacyLinkSpan[] links = ((Spanned) message.getText()).getSpans(0, message.getText().length(), PrivacyLinkSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(message);
        // Each span's onClick starts a VIEW intent for its page; the second getNextStartedActivity
        // sees the terms intent because the first call removed the privacy one.
        assertEquals("https://app.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        links[1].onClick(message);
        assertEquals("https://app.example/terms", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "zh")
    public void declineAsksAgainThenRereadsOrExits() throws Exception {
        PrivacyConsentActivity activity = Robolectric.buildActivity(PrivacyConsentActivity.class).setup().get();
        AlertDialog consent = latestDialog();
        assertEquals("欢迎使用圈速本", text(consent, androidx.appcompat.R.id.alertTitle));
        // In the consent dialog the neutral button declines and opens the confirm dialog.
        click(consent, AlertDialog.BUTTON_NEUTRAL);

        AlertDialog confirm = latestDialog();
        assertEquals("确认不同意？", text(confirm, androidx.appcompat.R.id.alertTitle));
        Screens.save(activity, confirm, "consent_decline_confirm");
        // Positive on the confirm dialog reads again: a new consent dialog is shown.
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = latestDialog();
        // The reread dialog is a fresh instance, not either earlier dialog reshown.
        assertTrue(again != confirm && again != consent && again.isShowing());

        // Declining a second time, then negative on the new confirm dialog, exits.
        click(again, AlertDialog.BUTTON_NEUTRAL);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Exiting finishes the activity without starting MainActivity and without storing consent.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.getSharedPreferences("kt_app_prefs", Context.MODE_PRIVATE).getBoolean("privacy_consent_v1", false));
    }

    @Test
    public void consentGivenBeforeGoesStraightToMain() {
        // Committed before the activity is built so its first read already sees consent.
        RuntimeEnvironment.getApplication().getSharedPreferences("kt_app_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_consent_v1", true).commit();
        PrivacyConsentActivity activity = Robolectric.buildActivity(PrivacyConsentActivity.class, deepLink()).setup().get();
        // With consent present no dialog is shown at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertMainStartedWithTheLink(activity);
    }
}
