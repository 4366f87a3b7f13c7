/*
 * Checks the web dialogs, the video player and the mail and share choosers opened by engine
 * messages. webPage reads the title and the last loaded URL of the web dialog on top. player finds
 * the WJMoviePlayer as the last child of sdk_frame, or null once it is gone. frame reads a view's
 * FrameLayout margins and size. The story page answers 76 when it is closed, and the video answers
 * 90 when it ends or is skipped.
 */
package com.fenvabex.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenvabex.R;
import com.fenvabex.media.WJMoviePlayer;

import org.OpenUDID.OpenUDID_manager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebVideoShareTest extends EngineScreens {

    /** The web dialog on top as "title url". */
    private static String webPage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.web_dialog_title)).getText() + " "
                + shadowOf((WebView) dialog.findViewById(R.id.web_dialog_web_view)).getLastLoadedUrl();
    }

    @Test
    public void webPagesOpenOnTheBuiltUrlsAndClosing75Sends76() {
        String site = "https://www.gamestudio.example/";
        send(1, site + "news");
        // Type 1 opens the URL outside the app, as a started activity.
        assertEquals(site + "news", shadowOf(activity).getNextStartedActivity().getDataString());
        send(29, site + "privacy");
        // Type 29 with a bare URL shows it unchanged in a web dialog titled Show.
        assertEquals("Show " + site + "privacy", webPage());
        send(29, "app7|" + site + "like");
        // With an appId before the bar, the URL gains appId, platform, the OpenUDID, a fixed MAC
        // and the device language as query parameters.
        assertEquals("Show " + site + "like?appId=app7&platform=googleplay&likeInfo.udid="
                + OpenUDID_manager.getOpenUDID() + "&likeInfo.mac=02:00:00:00:00:00&lang=en", webPage());
        send(63, "app7|" + site + "parents?x=1");
        // Type 63 joins with & because the URL already has a query, and it uses devicetype and
        // os_lang instead.
        assertEquals("For Parents " + site + "parents?x=1&appId=app7&devicetype=googleplay&os_lang=en", webPage());
        // Without the appId part, type 63 reads a second field that is not there and throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> send(63, site + "parents"));

        send(75, site + "story");
        Dialog story = ShadowDialog.getLatestDialog();
        assertEquals("Story " + site + "story", webPage());
        // Showing the story page sends nothing; only its close button answers 76.
        assertEquals("[]", engine());
        story.findViewById(R.id.web_dialog_close).performClick();
        assertEquals("[76 0 ]", engine());
        assertFalse(story.isShowing());
    }

    private WJMoviePlayer player() {
        ViewGroup frame = activity.findViewById(R.id.sdk_frame);
        // The player is added to sdk_frame last, so only the last child is checked.
        View last = frame.getChildAt(frame.getChildCount() - 1);
        return last instanceof WJMoviePlayer ? (WJMoviePlayer) last : null;
    }

    private static int[] frame(View view) {
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The order matches the rect fields in the message: left, top, width and height.
        return new int[]{at.leftMargin, at.topMargin, at.width, at.height};
    }

    @Test
    public void videoSkipButtonEndsItAsIfItCompleted() {
        // Fields are the path, the skip text, the skip button's rect and the video's rect; an
        // all-zero video rect makes the video fill its parent.
        send(90, "/data/intro.mp4|Skip|10,20,100,50|0,0,0,0");
        VideoView video = (VideoView) player().getChildAt(0);
        assertEquals("/data/intro.mp4", shadowOf(video).getVideoPath());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().width);
        TextView skip = (TextView) player().getChildAt(1);
        assertEquals("Skip", skip.getText().toString());
        assertArrayEquals(new int[]{10, 20, 100, 50}, frame(skip));

        skip.performClick();
        // Skipping answers 90, as a completion would, and removes the player.
        assertEquals("[90 0 ]", engine());
        assertNull(player());
        game.pause().resume(); // a finished video stays finished
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        // A click on the detached button sends nothing again.
        skip.performClick();
        assertEquals("[]", engine());
    }

    @Test
    public void videoRectsPlaceItAndBadOnesThrow() {
        // Empty skip text gives no button, so the video is the only child and is placed by the
        // second rect.
        send(90, "/data/intro.mp4||10,20,100,50|5,6,320,180");
        VideoView video = (VideoView) player().getChildAt(0);
        assertEquals(1, player().getChildCount()); // no text: no button
        assertArrayEquals(new int[]{5, 6, 320, 180}, frame(video));
        // A completion from the player answers the same 90 as a skip.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("[90 0 ]", engine());

        // Fewer than four fields throw on the missing rects; a rect field that is not a number
        // throws NumberFormatException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> send(90, "/data/intro.mp4|Skip"));
        assertThrows(NumberFormatException.class, () -> send(90, "/data/intro.mp4|Skip|1,2,a,4|0,0,0,0"));
    }

    @Test
    public void mailAndShareOpenAChooserWithTheFieldsGiven() throws Exception {
        File shot = new File(activity.getExternalFilesDir("game"), "shot.png");
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        // Type 2 fields are the recipient, the subject, the body and the attachment path.
        send(2, "care@gamestudio.example|Help|It broke|" + shot.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser titled Send wraps the mail intent, which is read out of EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("care@gamestudio.example Help It broke image/*", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " "
                + mail.getStringExtra(Intent.EXTRA_TEXT) + " " + mail.getType());
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The attachment goes as a FileProvider content URI, and it reads back all three bytes.
        assertEquals("content://com.fenvabex.game.files.provider/external_files/game/shot.png", stream.toString());
        assertEquals(3, activity.getContentResolver().openInputStream(stream).readAllBytes().length);

        send(2, "care@gamestudio.example|Help"); // missing fields: sent with what was read
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // Without an attachment the type falls back to text/plain.
        assertEquals("Help text/plain", mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getType());

        send(8, "x|" + shot.getPath() + "|Look");
        // Type 8 is started for a result; its third field becomes the shared text.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("Look", share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
    }
}
