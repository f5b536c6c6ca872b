/*
 * Builds the web page title bar by inflating webview_menu_title into itself and binding its views
 * and click handler with ButterKnife. Only the back area has a handler, and it closes the host
 * activity through MyTitle.finishHost.
 */
package com.dorronor.waimai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorronor.common.widget.GridRecyclerView;
import com.dorronor.waimai.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * Title bar for web pages: back, a left title, a close icon and a grid menu below. The views are
 * bound by WebViewMenuTitle_ViewBinding through ButterKnife; back closes the host activity.
 */
public class WebViewMenuTitle extends LinearLayout {

    @BindView(R.id.ivIcon)
    ImageView ivIcon;
    @BindView(R.id.tv_leftTitle)
    TextView tvLeftTitle;
    @BindView(R.id.ivClose)
    ImageView ivClose;
    @BindView(R.id.ll_title)
    LinearLayout llTitle;
    @BindView(R.id.ll_back)
    LinearLayout llBack;
    @BindView(R.id.ll_content_menu)
    LinearLayout llContentMenu;
    @BindView(R.id.rv_menu)
    GridRecyclerView rvMenu;

    public WebViewMenuTitle(@NonNull Context context) {
        super(context);
        init(context);
    }

    public WebViewMenuTitle(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebViewMenuTitle(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors end here, so every instance is vertical and has the same bound
     * children.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.webview_menu_title, this, true);
        // Binding must follow the inflate, because it looks the annotated ids up among the
        // children the inflate just added.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.ll_back)
    public void onClick(View view) {
        // @OnClick wires only ll_back, so any other view passed in is ignored.
        if (view.getId() == R.id.ll_back) {
            MyTitle.finishHost(getContext());
        }
    }
}
