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
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The order chat: title, messages (oldest at the top, older pages on a pull at the top), input,
 * quick phrases, photo buttons and hold-to-talk. Every user action goes to the listener.
 */
public class ContactDialoguePage extends LinearLayout {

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

    private OnContactDialogActionListener listener;
    private ContactPersonsInfoBean.DataBean.ItemsBean persons;
    private boolean shopIsReceiver;
    private boolean staffIsReceiver;
    /** The oldest page shown. */
    private int page = 1;
    private String playingUrl;
    private MediaRecorder recorder;
    private String recPath;
    private long recStart;
    private boolean recPressed;
    private TextView tvTitle;
    private EditText etInput;
    private SmartRefreshLayout srlMsg;
    private RecyclerView rvMsg;
    private View svQuick;
    private LinearLayout llQuick;
    private MsgAdapter adapter;

    public ContactDialoguePage(Context context) {
        this(context, null);
    }

    public ContactDialoguePage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.contact_dialogue_page, this, true);
        tvTitle = findViewById(R.id.tv_chat_title);
        etInput = findViewById(R.id.et_chat_input);
        srlMsg = findViewById(R.id.srl_msg);
        rvMsg = findViewById(R.id.rv_msg);
        svQuick = findViewById(R.id.sv_quick);
        llQuick = findViewById(R.id.ll_quick);
        adapter = new MsgAdapter(context);
        rvMsg.setLayoutManager(new LinearLayoutManager(context));
        rvMsg.setAdapter(adapter);
        srlMsg.setOnRefreshListener(refreshLayout -> {
            if (listener != null) {
                listener.onLoadHistory(page + 1);
            }
        });
        onClick(R.id.tv_chat_back, () -> listener.onClickBack());
        onClick(R.id.tv_chat_kefu, () -> listener.onClickCallKefu());
        onClick(R.id.tv_chat_send, () -> listener.sendTextMsg(etInput.getText().toString()));
        onClick(R.id.tv_chat_album, () -> listener.onClickAlBum());
        onClick(R.id.tv_chat_camera, () -> listener.onClickTakePhoto());
        findViewById(R.id.tv_chat_quick).setOnClickListener(
                v -> svQuick.setVisibility(svQuick.getVisibility() == VISIBLE ? GONE : VISIBLE));
        findViewById(R.id.tv_chat_record).setOnTouchListener(this::onRecordTouch);
    }

    private void onClick(int id, Runnable action) {
        findViewById(id).setOnClickListener(v -> {
            if (listener != null) {
                action.run();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean onRecordTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            recPressed = true;
            v.setPressed(true);
            // Asked the way the screen asks for the camera; recording starts only while still held.
            new RxPermissions((FragmentActivity) getContext()).request(Manifest.permission.RECORD_AUDIO)
                    .subscribe(granted -> {
                        if (granted && recPressed) {
                            startRecord();
                        }
                    });
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            recPressed = false;
            v.setPressed(false);
            stopRecord();
        }
        return true;
    }

    private void startRecord() {
        try {
            recPath = File.createTempFile("voice", ".amr", getContext().getCacheDir()).getAbsolutePath();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recPath);
            recorder.prepare();
            recorder.start();
            recStart = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    private void stopRecord() {
        if (recorder == null) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - recStart;
        boolean recorded = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Released too soon: nothing was recorded.
            recorded = false;
        }
        recorder.release();
        recorder = null;
        if (recorded && listener != null) {
            listener.onRecFinished(recPath, duration);
        }
    }

    public void setOnContactDialogActionListener(OnContactDialogActionListener listener) {
        this.listener = listener;
    }

    /** Page 1, newest first, replaces the list. */
    public void setMessages(List<MessageBean> messages) {
        srlMsg.finishRefresh();
        page = 1;
        adapter.put(messages == null ? new ArrayList<>() : messages, false);
        rvMsg.scrollToPosition(adapter.getItemCount() - 1);
    }

    /** An older page, newest first, joins above. */
    public void addMessages(List<MessageBean> messages) {
        srlMsg.finishRefresh();
        if (messages != null && !messages.isEmpty()) {
            page++;
            adapter.put(messages, true);
        }
    }

    public void setPersonsData(ContactPersonsInfoBean.DataBean.ItemsBean persons) {
        this.persons = persons;
        showTitle();
        adapter.notifyDataSetChanged();
    }

    public void setShopAndStaffStatus(boolean shopIsReceiver, boolean staffIsReceiver) {
        this.shopIsReceiver = shopIsReceiver;
        this.staffIsReceiver = staffIsReceiver;
        showTitle();
    }

    /** The title names who receives the messages. */
    private void showTitle() {
        List<String> names = new ArrayList<>();
        if (shopIsReceiver) {
            names.add(persons != null && persons.shop != null ? persons.shop.title : getContext().getString(R.string.chat_shop));
        }
        if (staffIsReceiver) {
            names.add(persons != null && persons.staff != null ? persons.staff.name : getContext().getString(R.string.chat_staff));
        }
        tvTitle.setText(names.isEmpty() ? getContext().getString(R.string.chat_title) : String.join("、", names));
    }

    public void setQuickTextData(List<ContactResponseBean.DataBean.ItemsBean> phrases) {
        llQuick.removeAllViews();
        for (ContactResponseBean.DataBean.ItemsBean phrase : phrases) {
            addQuickRow(phrase.content, v -> {
                svQuick.setVisibility(GONE);
                listener.sendTextMsg(phrase.content);
            });
        }
        addQuickRow(getContext().getString(R.string.chat_add_quick), v -> listener.onAddQuickClicked());
    }

    private void addQuickRow(String text, OnClickListener click) {
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.contact_quick_item, llQuick, false);
        row.setText(text);
        row.setOnClickListener(v -> {
            if (listener != null) {
                click.onClick(v);
            }
        });
        llQuick.addView(row);
    }

    /** After a send: clears the input and reloads page 1, where the sent message shows. */
    public void resetInput() {
        etInput.setText("");
        if (listener != null) {
            listener.onMessageRefresh(1);
        }
    }

    private class MsgAdapter extends BaseRvAdapter<MessageBean> {

        MsgAdapter(Context context) {
            super(context);
        }

        /** Shows a page, newest first, oldest at the top: above the rows, or instead of them. */
        void put(List<MessageBean> page, boolean older) {
            List<MessageBean> list = new ArrayList<>(page);
            Collections.reverse(list);
            if (!older) {
                data.clear();
            }
            data.addAll(older ? 0 : data.size(), list);
            notifyDataSetChanged();
        }

        @Override
        public int getLayoutResourceId(int viewType) {
            return R.layout.contact_msg_item;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            MessageBean msg = data.get(position);
            String name = msg.shop_title;
            String face = msg.shop_logo;
            if (persons != null && "member".equals(msg.from_type) && persons.member != null) {
                name = persons.member.nickname;
                face = persons.member.face;
            } else if (persons != null && "staff".equals(msg.from_type) && persons.staff != null) {
                name = persons.staff.name;
                face = persons.staff.face;
            } else if (persons != null && "shop".equals(msg.from_type) && persons.shop != null) {
                name = persons.shop.title;
                face = persons.shop.logo;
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
            tvContent.setOnClickListener(null);
            if (image) {
                Utils.LoadUrlImage(context, msg.content, ivImage);
                ivImage.setOnClickListener(v -> {
                    if (ContactDialoguePage.this.listener != null) {
                        ContactDialoguePage.this.listener.onClickPicture(msg.content);
                    }
                });
            } else if ("voice".equals(msg.msg_type)) {
                boolean playing = msg.content != null && msg.content.equals(playingUrl);
                tvContent.setText(context.getString(playing ? R.string.chat_voice_playing : R.string.chat_voice, msg.voice_length));
                tvContent.setOnClickListener(v -> {
                    if (ContactDialoguePage.this.listener != null) {
                        ContactDialoguePage.this.listener.onStartSound(msg.content, new PlayState(msg.content));
                    }
                });
            } else {
                tvContent.setText(msg.content);
            }
        }
    }

    /** Shows a voice message as playing from its start until its end. */
    private class PlayState implements ContactDialogueActivity.PlayCallBack {
        private final String url;

        PlayState(String url) {
            this.url = url;
        }

        @Override
        public void onStartPlay() {
            playingUrl = url;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onPlayComplete() {
            if (url.equals(playingUrl)) {
                playingUrl = null;
                adapter.notifyDataSetChanged();
            }
        }
    }
}
