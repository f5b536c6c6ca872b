/*
 * Shows one order's chat and does no loading itself. Each tap, pull, phrase, photo button and
 * voice gesture becomes a call on OnContactDialogActionListener. The host answers through
 * setMessages, addMessages, setPersonsData, setShopAndStaffStatus, setQuickTextData and
 * resetInput. Pages arrive newest first, and MsgAdapter reverses each one so the oldest row sits
 * on top. mPage counts the pages held, so that a pull asks for the next older one. Hold-to-talk
 * records AMR audio into the cache directory from finger down to finger up, and PlayState marks
 * which voice row reads as playing.
 */
package com.dorronor.waimai.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorronor.common.adapter.BaseRvAdapter;
import com.dorronor.common.adapter.BaseViewHolder;
import com.dorronor.common.utils.Utils;
import com.dorronor.waimai.R;
import com.dorronor.waimai.activity.ContactDialogueActivity;
import com.dorronor.waimai.model.ContactPersonsInfoBean;
import com.dorronor.waimai.model.ContactResponseBean;
import com.dorronor.waimai.model.MessageBean;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tbruyelle.rxpermissions2.RxPermissions;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The order chat: title, messages (oldest at the top, older pages on a pull at the top), input,
 * quick phrases, photo buttons and hold-to-talk. Every user action goes to the listener.
 */
public class ContactDialoguePage extends LinearLayout {

    /**
     * Each method reports one user action and returns nothing. Only onStartSound hands back a
     * callback, which the host calls when playback starts and ends so the row's label can follow
     * it.
     */
    public interface OnContactDialogActionListener {
        void onClickBack();
        void onClickCallKefu();
        void sendTextMsg(String content);
        void onAddQuickClicked();
        void onClickAlBum();
        void onClickTakePhoto();
        void onClickPicture(String imageUrl);
        void onStartSound(String recUrl, ContactDialogueActivity.PlayCallBack callBack);
        void onRecFinished(String absolutePath, long duration);
        void onLoadHistory(int page);
        void onMessageRefresh(int page);
    }

    /**
     * May be null. Every call site checks it, either directly or through the wrapper in
     * addQuickRow.
     */
    private OnContactDialogActionListener mListener;
    /**
     * Null until setPersonsData. Until then, rows fall back to each message's own shop title and
     * logo, and the title falls back to string resources.
     */
    private ContactPersonsInfoBean.DataBean.ItemsBean mPersons;
    /**
     * Together with mStaffIsReceiver, this only decides which names showTitle joins into the
     * title.
     */
    private boolean mShopIsReceiver;
    private boolean mStaffIsReceiver;
    /** The oldest page shown. */
    private int mPage = 1;
    /**
     * Content of the voice message now playing, or null. Rows whose content equals it show the
     * playing label.
     */
    private String mPlayingUrl;
    /**
     * Non-null only from a successful start until stopRecord. stopRecord reads a null here as "no
     * recording ran".
     */
    private MediaRecorder mRecorder;
    private String mRecPath;
    /**
     * Taken from elapsedRealtime, which is monotonic, so a change of the wall clock during a
     * recording cannot distort its length.
     */
    private long mRecStart;
    /**
     * True from finger down to finger up. The permission answer can arrive after the finger has
     * lifted, and this flag keeps that late answer from starting a recorder nobody will stop.
     */
    private boolean mRecPressed;
    private TextView mTvTitle;
    private EditText mEtInput;
    private SmartRefreshLayout mSrlMsg;
    private RecyclerView mRvMsg;
    private View mSvQuick;
    private LinearLayout mLlQuick;
    private MsgAdapter mAdapter;

    public ContactDialoguePage(Context context) {
        super(context);
        init(context, null);
    }

    public ContactDialoguePage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.contact_dialogue_page, this, true);
        mTvTitle = findViewById(R.id.tv_chat_title);
        mEtInput = findViewById(R.id.et_chat_input);
        mSrlMsg = findViewById(R.id.srl_msg);
        mRvMsg = findViewById(R.id.rv_msg);
        mSvQuick = findViewById(R.id.sv_quick);
        mLlQuick = findViewById(R.id.ll_quick);
        mAdapter = new MsgAdapter(context);
        mRvMsg.setLayoutManager(new LinearLayoutManager(context));
        mRvMsg.setAdapter(mAdapter);
        // Asks for the page after the oldest one held. mPage only grows when addMessages gets a
        // non-empty page, so after an empty or failed load the next pull asks for the same page
        // again.
        mSrlMsg.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(SmartRefreshLayout refreshLayout) {
                if (mListener != null) {
                    mListener.onLoadHistory(mPage + 1);
                }
            }
        });
        findViewById(R.id.tv_chat_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickBack();
                }
            }
        });
        findViewById(R.id.tv_chat_kefu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickCallKefu();
                }
            }
        });
        findViewById(R.id.tv_chat_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.sendTextMsg(mEtInput.getText().toString());
                }
            }
        });
        findViewById(R.id.tv_chat_album).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickAlBum();
                }
            }
        });
        findViewById(R.id.tv_chat_camera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickTakePhoto();
                }
            }
        });
        // Only toggles the phrase panel locally; the listener is not told.
        findViewById(R.id.tv_chat_quick).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSvQuick.setVisibility(mSvQuick.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        // A touch listener rather than a click, because recording needs both the down and the up
        // of the gesture.
        findViewById(R.id.tv_chat_record).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onRecordTouch(v, event);
            }
        });
    }

    /**
     * Returns true for every event so that the view keeps receiving the rest of the gesture after
     * ACTION_DOWN. ACTION_CANCEL is handled like ACTION_UP, so a gesture taken over by a parent
     * still stops the recorder. The cast requires the page's context to be a FragmentActivity
     * itself; any other context throws ClassCastException.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onRecordTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mRecPressed = true;
            v.setPressed(true);
            // Asked the way the screen asks for the camera; recording starts only while still held.
            new RxPermissions((FragmentActivity) getContext()).request(Manifest.permission.RECORD_AUDIO)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted && mRecPressed) {
                                startRecord();
                            }
                        }
                    });
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mRecPressed = false;
            v.setPressed(false);
            stopRecord();
        }
        return true;
    }

    /**
     * The setters run in the order MediaRecorder demands: source, format, encoder, file, then
     * prepare and start. On any failure the recorder is released and left null, so the following
     * stopRecord does nothing and no voice message is reported.
     */
    private void startRecord() {
        try {
            mRecPath = File.createTempFile("voice", ".amr", getContext().getCacheDir()).getAbsolutePath();
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mRecPath);
            mRecorder.prepare();
            mRecorder.start();
            // Set only after start succeeded, so the duration always measures a running recorder.
            mRecStart = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    /**
     * Returns early when nothing was recording: permission refused or still pending, or start
     * failed. Example: start at elapsedRealtime 1000 and finger up at 3500 gives a duration of
     * 2500 ms, passed with the file path.
     */
    private void stopRecord() {
        if (mRecorder == null) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - mRecStart;
        boolean recorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Released too soon: nothing was recorded.
            recorded = false;
        }
        // Released whether or not stop succeeded. Nulling the field makes a second up or cancel a
        // no-op.
        mRecorder.release();
        mRecorder = null;
        if (recorded && mListener != null) {
            mListener.onRecFinished(mRecPath, duration);
        }
    }

    public void setOnContactDialogActionListener(OnContactDialogActionListener listener) {
        mListener = listener;
    }

    /** Page 1, newest first, replaces the list. */
    public void setMessages(List<MessageBean> messages) {
        // Stops any running pull indicator before the list changes.
        mSrlMsg.finishRefresh();
        // Replacing the list drops any older pages shown, so the count restarts and the next pull
        // asks for page 2 again.
        mPage = 1;
        mAdapter.put(messages == null ? new ArrayList<>() : messages, false);
        // Scrolls to the last row, where the newest message sits.
        mRvMsg.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /** An older page, newest first, joins above. */
    public void addMessages(List<MessageBean> messages) {
        mSrlMsg.finishRefresh();
        // A null or empty page only ends the pull; the list and mPage stay as they were.
        if (messages != null && !messages.isEmpty()) {
            mPage++;
            mAdapter.put(messages, true);
        }
    }

    public void setPersonsData(ContactPersonsInfoBean.DataBean.ItemsBean persons) {
        mPersons = persons;
        showTitle();
        // Rebinds every row so that senders pick up the participants' names and faces.
        mAdapter.notifyDataSetChanged();
    }

    public void setShopAndStaffStatus(boolean shopIsReceiver, boolean staffIsReceiver) {
        mShopIsReceiver = shopIsReceiver;
        mStaffIsReceiver = staffIsReceiver;
        showTitle();
    }

    /** The title names who receives the messages. */
    private void showTitle() {
        List<String> names = new ArrayList<>();
        if (mShopIsReceiver) {
            names.add(mPersons != null && mPersons.shop != null ? mPersons.shop.title : getContext().getString(R.string.chat_shop));
        }
        if (mStaffIsReceiver) {
            names.add(mPersons != null && mPersons.staff != null ? mPersons.staff.name : getContext().getString(R.string.chat_staff));
        }
        mTvTitle.setText(names.isEmpty() ? getContext().getString(R.string.chat_title) : String.join("、", names));
    }

    public void setQuickTextData(List<ContactResponseBean.DataBean.ItemsBean> phrases) {
        // Each call rebuilds the panel. n phrases give n + 1 rows, with the add row always last.
        mLlQuick.removeAllViews();
        for (final ContactResponseBean.DataBean.ItemsBean phrase : phrases) {
            addQuickRow(phrase.content, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the panel and then sends the phrase as an ordinary text message.
                    // mListener is not checked here because the addQuickRow wrapper already did
                    // it.
                    mSvQuick.setVisibility(GONE);
                    mListener.sendTextMsg(phrase.content);
                }
            });
        }
        addQuickRow(getContext().getString(R.string.chat_add_quick), new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAddQuickClicked();
            }
        });
    }

    /**
     * Inflates with attachToRoot false and then adds the row, so rows keep the order of the calls.
     * The wrapping listener drops clicks while no listener is set.
     */
    private void addQuickRow(String text, final OnClickListener click) {
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.contact_quick_item, mLlQuick, false);
        row.setText(text);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    click.onClick(v);
                }
            }
        });
        mLlQuick.addView(row);
    }

    /** After a send: clears the input and reloads page 1, where the sent message shows. */
    public void resetInput() {
        // Clears the field first, so that the text just sent is not left in the input while page 1
        // reloads.
        mEtInput.setText("");
        if (mListener != null) {
            mListener.onMessageRefresh(1);
        }
    }

    private class MsgAdapter extends BaseRvAdapter<MessageBean> {

        MsgAdapter(Context context) {
            super(context);
        }

        /** Shows a page, newest first, oldest at the top: above the rows, or instead of them. */
        void put(List<MessageBean> page, boolean older) {
            // Reverses a copy, so the caller's list keeps its order.
            List<MessageBean> list = new ArrayList<>(page);
            Collections.reverse(list);
            if (!older) {
                data.clear();
            }
            // Older rows go in at index 0. For a replace the list was just cleared, so data.size()
            // is 0 there as well.
            data.addAll(older ? 0 : data.size(), list);
            notifyDataSetChanged();
        }

        @Override
        public int getLayoutResourceId(int viewType) {
            return R.layout.contact_msg_item;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            final MessageBean msg = data.get(position);
            // Defaults to the message's own shop title and logo. These are replaced only when
            // mPersons holds the participant that matches from_type.
            String name = msg.shop_title;
            String face = msg.shop_logo;
            if (mPersons != null && "member".equals(msg.from_type) && mPersons.member != null) {
                name = mPersons.member.nickname;
                face = mPersons.member.face;
            } else if (mPersons != null && "staff".equals(msg.from_type) && mPersons.staff != null) {
                name = mPersons.staff.name;
                face = mPersons.staff.face;
            } else if (mPersons != null && "shop".equals(msg.from_type) && mPersons.shop != null) {
                name = mPersons.shop.title;
                face = mPersons.shop.logo;
            }
            // The customer's own messages stand on the right.
            holder.itemView.setLayoutDirection("member".equals(msg.from_type) ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
            holder.<TextView>getView(R.id.tv_msg_name).setText(name);
            holder.<TextView>getView(R.id.tv_msg_time).setText(msg.dateline_label);
            Utils.LoadUrlImage(context, face, holder.<ImageView>getView(R.id.iv_msg_face));
            TextView tvContent = holder.getView(R.id.tv_msg_content);
            ImageView ivImage = holder.getView(R.id.iv_msg_image);
            boolean image = "image".equals(msg.msg_type);
            tvContent.setVisibility(image ? GONE : VISIBLE);
            ivImage.setVisibility(image ? VISIBLE : GONE);
            // Holders are reused. Without this reset, a text row bound into a holder that last
            // showed a voice message would still start playback on click. The image's listener is
            // left in place, but the view is hidden on non-image rows.
            tvContent.setOnClickListener(null);
            if (image) {
                Utils.LoadUrlImage(context, msg.content, ivImage);
                ivImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onClickPicture(msg.content);
                        }
                    }
                });
            } else if ("voice".equals(msg.msg_type)) {
                // A null content never counts as playing.
                boolean playing = msg.content != null && msg.content.equals(mPlayingUrl);
                // voice_length fills the string resource's format argument in both the idle and
                // the playing label.
                tvContent.setText(context.getString(playing ? R.string.chat_voice_playing : R.string.chat_voice, msg.voice_length));
                tvContent.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // Each click builds a PlayState bound to this message's content, so
                            // its callbacks affect only this message.
                            mListener.onStartSound(msg.content, new PlayState(msg.content));
                        }
                    }
                });
            } else {
                tvContent.setText(msg.content);
            }
        }
    }

    /** Shows a voice message as playing from its start until its end. */
    private class PlayState implements ContactDialogueActivity.PlayCallBack {
        /**
         * Content of the voice message this callback belongs to.
         */
        private final String mUrl;

        PlayState(String url) {
            mUrl = url;
        }

        @Override
        public void onStartPlay() {
            // Setting the URL and rebinding every row also turns back any row that showed playing
            // before.
            mPlayingUrl = mUrl;
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPlayComplete() {
            // Clears only while this message is still the one playing. The completion of an
            // earlier clip, arriving after another clip started, then leaves the newer clip's
            // label alone.
            if (mUrl.equals(mPlayingUrl)) {
                mPlayingUrl = null;
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
