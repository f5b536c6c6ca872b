/*
 * Drives ContactDialogueActivity end to end with Robolectric against the stub backend. Each test
 * opens the screen for an order, waits until the first page of messages is shown, and then acts
 * through real views: clicks, touch events, activity results and permission answers. Rows are read
 * by binding fresh view holders, so any position can be inspected whether or not it is on screen.
 * The message loop service is bound as set up in setUp, and timing-dependent steps advance the
 * main looper's clock instead of waiting in real time.
 */
package com.dorronor.waimai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorronor.common.utils.HttpUtils;
import com.dorronor.common.utils.OnRequestSuccessCallback;
import com.dorronor.waimai.R;
import com.dorronor.waimai.TestBackend;
import com.dorronor.waimai.service.MyMsgLooperService;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kotlin.Unit;
@RunWith(RobolectricTestRunner.class)
public class ContactDialogueActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestBackend backend = new TestBackend();
    /**
     * Kept so that a test can drive later lifecycle steps, such as destroy.
     */
    private ActivityController<ContactDialogueActivity> controller;
    private ContactDialogueActivity activity;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        // Robolectric runs no service on bindService: it hands over the binder registered here.
        MyMsgLooperService service = Robolectric.setupService(MyMsgLooperService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyMsgLooperService.class), service.onBind(null));
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then covers the first
     * message load.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(ContactDialogueActivity.class, intent).setup();
        activity = controller.get();
        rv = activity.findViewById(R.id.rv_msg);
        TestBackend.await(() -> rv.getAdapter().getItemCount() > 0);
    }

    private void open() {
        open(ContactDialogueActivity.getIntent(app, "10001"));
    }

    @SuppressWarnings("unchecked")
    private View row(int i) {
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
        a.bindViewHolder(h, i);
        return h.itemView;
    }

    private View last() {
        return row(rv.getAdapter().getItemCount() - 1);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View click(int id) {
        View v = activity.findViewById(id);
        v.performClick();
        idle();
        return v;
    }

    private static String png(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getAbsolutePath();
    }

    /**
     * Counts image messages by binding every row and checking whether its image view is visible.
     */
    private int images() {
        int n = 0;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            n += row(i).findViewById(R.id.iv_msg_image).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return n;
    }

    /** A message that the server gains from elsewhere. */
    private void serverGains(String content) {
        // Sends through HttpUtils directly, so the page knows nothing of the new message until
        // something reloads. done is set only on success, so a failed request makes the await time
        // out.
        boolean[] done = {false};
        HttpUtils.postUrl(app, "client/waimai/msg/sendtextmsg", "{\"order_id\":\"10001\",\"content\":\"" + content + "\"}",
                false, new OnRequestSuccessCallback() {
                    public void onSuccess(String url, String result) { done[0] = true; }
                    public void onErrorAnimate() { }
                    public void onBeforeAnimate() { }
                });
        TestBackend.await(() -> done[0]);
    }

    @Test
    public void messagesLoadByPageAndTheServiceLoopBringsNewOnes() {
        open();
        // The first page holds ten messages, numbered 3 to 12 from oldest to newest, which shows
        // the order holds twelve.
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("第3条消息", text(row(0), R.id.tv_msg_content));
        assertEquals("第12条消息", text(last(), R.id.tv_msg_content));
        ((SmartRefreshLayout) activity.findViewById(R.id.srl_msg)).autoRefresh();
        TestBackend.await(() -> rv.getAdapter().getItemCount() == 12);
        assertEquals("第1条消息", text(row(0), R.id.tv_msg_content));

        serverGains("新消息");
        // Nothing reloads by itself when the server gains a message.
        assertEquals(12, rv.getAdapter().getItemCount());
        // Advancing the clock by one loop interval lets the service poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyMsgLooperService.LOOP_INTERVAL));
        TestBackend.await(() -> text(last(), R.id.tv_msg_content).equals("新消息"));
        // The poll brings back page 1, which replaces the twelve rows with the newest ten.
        assertEquals(10, rv.getAdapter().getItemCount());
    }

    @Test
    public void participantsNameTheSendersAndTheTitle() {
        // Order 10002 has no staff: getmsgdetail overrules the StaffIsReceiver extra.
        open(ContactDialogueActivity.getIntent(app, "10002").putExtra("ShopIsReceiver", "1")
                .putExtra("StaffIsReceiver", "1").putExtra("kefu_phone", "1"));
        TextView title = activity.findViewById(R.id.tv_chat_title);
        // The title waits for the participants' data to arrive after the first page.
        TestBackend.await(() -> title.getText().toString().equals("川味小厨"));
        assertEquals("我", text(row(0), R.id.tv_msg_name));
        assertEquals("川味小厨", text(row(1), R.id.tv_msg_name));
    }

    @Test
    public void sentTextShowsAndClearsTheInput() {
        open();
        EditText input = activity.findViewById(R.id.et_chat_input);
        input.setText("你好");
        click(R.id.tv_chat_send);
        // After the send, page 1 is reloaded and the new text comes last, under the customer's own
        // name.
        TestBackend.await(() -> text(last(), R.id.tv_msg_content).equals("你好"));
        assertEquals("我", text(last(), R.id.tv_msg_name));
        assertEquals("", input.getText().toString());
    }

    /**
     * Clicks the last row of the phrase panel, which is always the add row, then fills in and
     * confirms the dialog found by its tag.
     */
    private DialogFragment addQuickDialog(LinearLayout quick, String text) {
        quick.getChildAt(quick.getChildCount() - 1).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("add_quick_dialog");
        ((EditText) dialog.requireView().findViewById(R.id.et_quick_text)).setText(text);
        dialog.requireView().findViewById(R.id.tv_quick_confirm).performClick();
        idle();
        return dialog;
    }

    @Test
    public void quickPhrasesSendAndAddOne() {
        open();
        LinearLayout quick = activity.findViewById(R.id.ll_quick);
        // Three phrases plus the add row.
        TestBackend.await(() -> quick.getChildCount() == 4);
        click(R.id.tv_chat_quick);
        // Index 1 is the second phrase. Its click sends that phrase as a message.
        quick.getChildAt(1).performClick();
        TestBackend.await(() -> text(last(), R.id.tv_msg_content).equals("麻烦快一点，谢谢"));

        DialogFragment dialog = addQuickDialog(quick, "到了请打电话");
        TestBackend.await(() -> quick.getChildCount() == 5);
        // The new phrase comes just before the add row, which stays last.
        assertEquals("到了请打电话", ((TextView) quick.getChildAt(3)).getText().toString());
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // A null dialog means the fragment has dismissed it.
        assertNull(dialog.getDialog());
    }

    @Test
    public void pickedAndTakenPhotosAreSentAndOpenFullScreen() throws Exception {
        open();
        click(R.id.tv_chat_album);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker returns its chosen file paths in the select_result extra, and each one
        // becomes an image message.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "select_result", new ArrayList<>(Arrays.asList(png("a.png"), png("b.png")))));
        TestBackend.await(() -> images() == 2);

        // Granted ahead of time, so the click opens the camera without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.tv_chat_camera);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the file that the Uri names.
        Files.copy(new File(png("c.png")).toPath(), new File(
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // No data is passed. The result is read from the file that the EXTRA_OUTPUT Uri names.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        TestBackend.await(() -> images() == 3);

        last().findViewById(R.id.iv_msg_image).performClick();
        idle();
        // Clicking an image shows the see_photo dialog. Clicking the photo inside it removes the
        // fragment.
        DialogFragment photo = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("see_photo");
        assertTrue(photo.requireDialog().isShowing());
        photo.requireView().findViewById(R.id.iv_photo).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("see_photo"));
    }

    @Test
    public void heldVoiceIsSentWithItsLengthAndPlaysToTheEnd() throws Exception {
        open();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = activity.findViewById(R.id.tv_chat_record);
        // With the permission already granted, the down event starts recording into a voice file
        // in the cache directory.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Robolectric's recorder writes nothing: the test fills the file it records to.
        File[] recorded = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("voice"));
        Files.write(recorded[0].toPath(), new byte[]{1, 2, 3});
        // Advancing 2500 ms also moves SystemClock, so the recording lasts 2500 ms, which the
        // label shows as 2s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestBackend.await(() -> text(last(), R.id.tv_msg_content).equals("语音 2s"));

        // Makes every shadow player's media 1000 ms long with no preparation delay, so playback
        // ends after exactly one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        last().findViewById(R.id.tv_msg_content).performClick();
        idle();
        assertEquals("播放中 2s", text(last(), R.id.tv_msg_content));
        // Completion runs the PlayState callback, which clears the playing mark and returns the
        // label to its idle form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("语音 2s", text(last(), R.id.tv_msg_content));
        // Closing the screen releases its player.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mMediaPlayer");
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void customerServiceDialsTheOrdersNumber() {
        open();
        // Waits until row 8 carries the customer's name, which shows the participants' data has
        // loaded before customer service is tapped.
        TestBackend.await(() -> text(row(8), R.id.tv_msg_name).equals("我"));
        click(R.id.tv_chat_kefu);
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "联系客服", View.FIND_VIEWS_WITH_TEXT);
        // Climbs from the matched text to its parents until one accepts the click.
        for (View v = found.get(0); !v.performClick(); v = (View) v.getParent()) { }
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400810001", dial.getDataString());
    }

    @Test
    public void backClosesAndAlertButtonsTakeTheirColoursAndActions() {
        open();
        boolean[] cancelled = {false};
        // Arguments in order: message, negative and positive texts, negative and positive colours,
        // the negative action (a Kotlin lambda, hence Unit) and no positive action.
        activity.showAlterDialog(R.string.camera_permission, R.string.cancel, R.string.确定, 0xFF00AA00, 0xFFAA0000,
                () -> { cancelled[0] = true; return Unit.INSTANCE; }, null);
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0xFF00AA00, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());
        assertEquals(0xFFAA0000, alert.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(cancelled[0]);
        assertFalse(alert.isShowing());
        click(R.id.tv_chat_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recDurationBoundaries() {
        // The activity is only built, not created. The duration formatting needs no lifecycle.
        ContactDialogueActivity a = Robolectric.buildActivity(ContactDialogueActivity.class).get();
        // Each entry pairs with the millisecond value below it. 0 and 1999 both give 1s, so
        // seconds are floored with a minimum of one. 60000 switches to minutes, and 3600000 and
        // over read 1h+.
        String[] expected = {"1s", "1s", "59s", "1m0s", "2m5s", "59m59s", "1h+"};
        long[] ms = {0, 1999, 59999, 60000, 125000, 3599999, 3600000};
        for (int i = 0; i < ms.length; i++) {
            assertEquals(expected[i], a.calculateRecDuration(ms[i]));
        }
    }

    @Test
    public void emptyPhraseAndRefusedCameraAreRejected() {
        open();
        LinearLayout quick = activity.findViewById(R.id.ll_quick);
        TestBackend.await(() -> quick.getChildCount() == 4);
        // Confirming an empty phrase shows a failure toast and keeps the dialog open.
        DialogFragment dialog = addQuickDialog(quick, "");
        assertEquals("添加失败", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.requireDialog().isShowing());
        dialog.dismiss();

        click(R.id.tv_chat_camera);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Answers the camera request with a refusal. The alert then shows camera_permission with
        // its negative button hidden.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.camera_permission),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
