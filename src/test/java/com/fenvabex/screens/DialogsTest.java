/*
 * Drives the game's dialogs through the bridge that EngineScreens provides. Each test sends an
 * engine message with send, inspects the dialog Robolectric reports as latest, taps a button with
 * tap, and reads back what the engine received, written as [type tag text]. The message, choice
 * and custom-button dialogs answer with type -1 and the tag of the message that opened them. The
 * exit, out-of-memory and gift dialogs answer with a type of their own. The gift-code test serves
 * answers from its TemporaryFolder through StandInAnswers, and stopServer stops MakerServer after
 * each test.
 */
package com.fenvabex.screens;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Process;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenvabex.R;
import com.fenvabex.network.StandInAnswers;
import com.fenvabex.standin.MakerServer;
import com.fenvabex.utils.SPUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends EngineScreens {

    /**
     * Path under which the gift test serves the redeem answers, served again with new bodies as
     * the test goes on.
     */
    private static final String REDEEM = "redeem.gamestudio.example/redeem.json";

    @Test
    public void messageDialogOkAnswersOWithTheMessagesTag() {
        // Tag 5 comes back in the answer, and "Note|Hello" splits at the bar into the title and
        // then the message.
        send(7, 5, "Note|Hello");
        assertEquals("Note", shadowOf(latest()).getTitle());
        assertEquals("Hello", shadowOf(latest()).getMessage());
        // OK answers type -1 with the message's own tag 5 and the text O.
        assertEquals("[-1 5 O]", tap(BUTTON_POSITIVE));
        send(7, "Just this"); // no "|": the message alone
        // isEmpty covers both a null and an empty title, so either way is accepted when no bar is
        // given.
        assertTrue(TextUtils.isEmpty(shadowOf(latest()).getTitle()));
        assertEquals("Just this", shadowOf(latest()).getMessage());
    }

    @Test
    public void choiceDialogAnswersYOrN() {
        // Sent without a tag, so the answers carry tag 0: Y for the positive button, N for the
        // negative one.
        send(3, "Q|Sure?");
        assertEquals("[-1 0 Y]", tap(BUTTON_POSITIVE));
        send(3, "Q|Sure?");
        assertEquals("[-1 0 N]", tap(BUTTON_NEGATIVE));
    }

    @Test
    public void customButtonsDialogHasOnlyTheButtonsGiven() {
        // Title, message and three button texts; the neutral button answers 2 and, below, the
        // positive button answers 1.
        send(27, "T|M|Buy|Later|Never");
        assertEquals("[-1 0 2]", tap(BUTTON_NEUTRAL));
        send(27, "T|M|Buy");
        // With a single button text the unused buttons are hidden (GONE), not just left without
        // text.
        assertEquals(View.GONE, latest().getButton(BUTTON_NEUTRAL).getVisibility());
        assertEquals(View.GONE, latest().getButton(BUTTON_NEGATIVE).getVisibility());
        assertEquals("[-1 0 1]", tap(BUTTON_POSITIVE));
    }

    @Test
    public void progressShownBy9IsClosedBy10() {
        send(9, "Wait|Loading");
        // The dialog is kept by reference because message 10 opens no dialog of its own, so the
        // close can be checked on this same object.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        send(10, "");
        assertFalse(progress.isShowing());
    }

    @Test
    public void exitDialogShowsOnceYesTellsTheEngineAndEndsTheApp() {
        send(16, "");
        Dialog exit = ShadowDialog.getLatestDialog();
        // The count of shown dialogs is taken before the second exit message, so an equal count
        // afterwards proves no second dialog was opened.
        int shown = ShadowDialog.getShownDialogs().size();
        send(16, "");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(exit.isShowing());
        // Yes answers type 16 with empty text, then finishes the activity and kills the process,
        // which ShadowProcess records instead of doing.
        assertEquals("[16 0 ]", tap(BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void rateDialogComesFor23EvenOnGooglePlayButNeverFor22() {
        // Four comma fields; the third is the store link that the positive button opens.
        String rate = "a,b,market://details?id=com.fenvabex,1";
        send(22, rate);
        send(23, "a,b,market://details?id=com.fenvabex"); // fewer than four fields: dropped
        // Type 22 shows nothing and the three-field 23 was dropped, so no dialog exists yet.
        assertNull(ShadowDialog.getLatestDialog());
        send(23, rate);
        // The positive button both records the rating in SPUtils and starts a view of the store
        // link.
        tap(BUTTON_POSITIVE);
        assertEquals("1.0.0", SPUtils.getInstance().getString("is_rated", null));
        assertEquals("market://details?id=com.fenvabex", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void outOfMemoryDialogNeedsAllThreeFields() {
        send(10011, "{\"title\":\"Memory\",\"message\":\"Low\"}");
        // Without yesBtnText no dialog opens at all.
        assertNull(ShadowDialog.getLatestDialog());
        send(10011, "{\"title\":\"Memory\",\"message\":\"Low\",\"yesBtnText\":\"Go on\"}");
        // yesBtnText becomes the positive button's text; tapping it answers type 10011 with tag 0
        // and empty text.
        assertEquals("Go on", latest().getButton(BUTTON_POSITIVE).getText().toString());
        assertEquals("[10011 0 ]", tap(BUTTON_POSITIVE));
    }

    @Test
    public void vibrationTakesDurationAndStyleOrAStyleAlone() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        send(117, "");
        // Type 117 takes no text and vibrates for 500 ms.
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        // A single field is read as a style alone; style 2 gives 40 ms.
        send(133, "2");
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        // Two fields are the duration and then the style, so the 250 ms is used as given.
        send(133, "250|1");
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        // A duration that is not a number is not caught, so NumberFormatException reaches the
        // caller of send.
        assertThrows(NumberFormatException.class, () -> send(133, "long|1"));
    }

    /**
     * Gives each test a fresh directory, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopServer() {
        MakerServer.stop();
    }

    /** Types code in the gift dialog, confirms it, waits for any answer. */
    private static void confirm(Dialog gift, String code) throws InterruptedException {
        ((EditText) gift.findViewById(R.id.gift_code_input)).setText(code);
        // Confirming either refuses at once with a toast, leaving the gift dialog on top, or opens
        // a progress dialog while the request runs.
        gift.findViewById(R.id.gift_code_confirm).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Only a new dialog on top means a request went out; when none opened there is nothing to
        // wait for.
        if (progress != gift) {
            // Polls until the progress dialog closes, which marks the redeem answer as handled.
            StandInAnswers.await("the redeem answer", () -> !progress.isShowing());
        }
    }

    @Test
    public void giftCodeEmptyIsRefusedActOneRedeemsElseAToast() throws Exception {
        // The served answers are kept under this test's temporary folder.
        StandInAnswers answers = new StandInAnswers(folder.getRoot());
        // Type 108 with tag 3 opens the gift dialog; a success later answers 109 with that same
        // tag.
        send(108, 3, "");
        Dialog gift = ShadowDialog.getLatestDialog();
        // Two spaces count as an empty code: a toast is shown, and the gift dialog staying latest
        // shows no request was made.
        confirm(gift, "  ");
        assertEquals("Please enter a gift code.", ShadowToast.getTextOfLatestToast());
        assertSame(gift, ShadowDialog.getLatestDialog()); // not sent

        // Even with act 1 in its body, an answer served under this name ends in the
        // could-not-be-checked toast.
        answers.serve("redeem.gamestudio.example/redeem.500.json", "{\"act\":1}");
        confirm(gift, "GIFT-1");
        assertEquals("The gift code could not be checked. Please try again.", ShadowToast.getTextOfLatestToast());
        answers.serve(REDEEM, "{\"act\":0,\"msg\":\"This code was used.\",\"data\":null}");
        confirm(gift, "USED-1");
        // With act 0 the server's msg becomes the toast, the engine gets nothing and the dialog
        // stays open for another try.
        assertEquals("This code was used.", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", engine());
        assertTrue(gift.isShowing());

        answers.serve(REDEEM, "{\"act\":1,\"msg\":\"ok\",\"data\":{}}");
        confirm(gift, "GIFT-2");
        // act 1 from the normal path is a success: 109 with tag 3 reaches the engine and the
        // dialog closes.
        assertEquals("[109 3 ]", engine());
        assertFalse(gift.isShowing());
        List<MakerServer.Request> asked = MakerServer.requests();
        // Requests to other hosts are dropped, so what is left is GIFT-1, USED-1 and GIFT-2; the
        // blank code sent none, and index 2 is GIFT-2.
        asked.removeIf(r -> !r.host.startsWith("redeem"));
        JSONObject body = new JSONObject(asked.get(2).body);
        // The body carries the package name as appId, the GOOGLE_PLAY channel, the code as typed
        // and a udid field.
        assertEquals("3 POST com.fenvabex GOOGLE_PLAY GIFT-2 true", asked.size() + " " + asked.get(2).method + " "
                + body.get("appId") + " " + body.get("channel") + " " + body.get("code") + " " + body.has("udid"));
    }
}
