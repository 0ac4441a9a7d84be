/*
 * Fills MyActivity's six view fields from the given root. It also gives nine clickable views a
 * debouncing listener that forwards to onClick, and keeps those views so unbind can clear both the
 * fields and the listeners. Every lookup is required, so a layout missing any id fails at
 * construction rather than later.
 */
package com.ixberen.hud.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixberen.hud.R;

/**
 * Binds MyActivity's views and routes the eight rows and the logout text to MyActivity.onClick.
 * unbind reverses this and may run only once.
 */
public class MyActivity_ViewBinding implements Unbinder {
  /**
   * The order here is only the order of lookup and of unbind. The clicked view itself is passed
   * on, so the order has no effect on clicks.
   */
  private static final int[] CLICK_IDS = {R.id.rl_3, R.id.rl_4, R.id.rl_5, R.id.rl_6, R.id.rl_7,
      R.id.rl_8, R.id.rl_1, R.id.rl_2, R.id.tv_logout};

  private MyActivity target;

  /**
   * Has the same length as CLICK_IDS; slot i holds the view found for CLICK_IDS[i].
   */
  private View[] clickViews = new View[CLICK_IDS.length];

  public MyActivity_ViewBinding(MyActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public MyActivity_ViewBinding(final MyActivity target, View source) {
    this.target = target;

    target.ivHeader = Utils.findRequiredViewAsType(source, R.id.iv_header, "field 'ivHeader'", ImageView.class);
    target.tvNick = Utils.findRequiredViewAsType(source, R.id.tv_nick, "field 'tvNick'", TextView.class);
    target.tvPhone = Utils.findRequiredViewAsType(source, R.id.tv_phone, "field 'tvPhone'", TextView.class);
    target.tvWx = Utils.findRequiredViewAsType(source, R.id.tv_wx, "field 'tvWx'", TextView.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
    target.tvVersionNew = Utils.findRequiredViewAsType(source, R.id.tv_version_new, "field 'tvVersionNew'", TextView.class);
    // The click targets have no field. Each view is kept so unbind can detach its listener.
    for (int i = 0; i < CLICK_IDS.length; i++) {
      View view = Utils.findRequiredView(source, CLICK_IDS[i], "method 'onClick'");
      clickViews[i] = view;
      // The debouncing listener ignores rapid repeat clicks before handing the view to
      // MyActivity.onClick.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
  }

  @Override
  public void unbind() {
    MyActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivHeader = null;
    target.tvNick = null;
    target.tvPhone = null;
    target.tvWx = null;
    target.tvVersion = null;
    target.tvVersionNew = null;

    // The listeners are removed so these views no longer hold the activity.
    for (int i = 0; i < clickViews.length; i++) {
      clickViews[i].setOnClickListener(null);
      clickViews[i] = null;
    }
  }
}
