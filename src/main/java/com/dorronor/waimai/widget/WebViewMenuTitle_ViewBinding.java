/*
 * Binds a WebViewMenuTitle's view fields by looking each one up by id in a source view, and sends
 * clicks on the back container to the target's onClick through a debouncing listener. unbind nulls
 * those fields and removes the listener, and works only once per binding.
 */
package com.dorronor.waimai.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorronor.common.widget.GridRecyclerView;
import com.dorronor.waimai.R;

public class WebViewMenuTitle_ViewBinding implements Unbinder {
  private WebViewMenuTitle target;

  /**
   * Kept so unbind can remove the click listener after the target's llBack field has been nulled.
   */
  private View llBackView;

  @UiThread
  public WebViewMenuTitle_ViewBinding(WebViewMenuTitle target) {
    // The target view itself is the tree searched for every id.
    this(target, target);
  }

  @UiThread
  public WebViewMenuTitle_ViewBinding(final WebViewMenuTitle target, View source) {
    this.target = target;

    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.ivIcon, "field 'ivIcon'", ImageView.class);
    target.tvLeftTitle = Utils.findRequiredViewAsType(source, R.id.tv_leftTitle, "field 'tvLeftTitle'", TextView.class);
    target.ivClose = Utils.findRequiredViewAsType(source, R.id.ivClose, "field 'ivClose'", ImageView.class);
    target.llTitle = Utils.findRequiredViewAsType(source, R.id.ll_title, "field 'llTitle'", LinearLayout.class);
    View view;
    // One lookup serves both the field and the click listener, so the error text names both uses
    // if the id is absent.
    view = Utils.findRequiredView(source, R.id.ll_back, "field 'llBack' and method 'onClick'");
    target.llBack = Utils.castView(view, R.id.ll_back, "field 'llBack'", LinearLayout.class);
    llBackView = view;
    // The debouncing base class filters rapid repeat clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    target.llContentMenu = Utils.findRequiredViewAsType(source, R.id.ll_content_menu, "field 'llContentMenu'", LinearLayout.class);
    target.rvMenu = Utils.findRequiredViewAsType(source, R.id.rv_menu, "field 'rvMenu'", GridRecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WebViewMenuTitle target = this.target;
    // A second call throws, since the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivIcon = null;
    target.tvLeftTitle = null;
    target.ivClose = null;
    target.llTitle = null;
    target.llBack = null;
    target.llContentMenu = null;
    target.rvMenu = null;

    // The anonymous listener captures target, so removing it keeps the view from holding the
    // target after unbinding.
    llBackView.setOnClickListener(null);
    llBackView = null;
  }
}
