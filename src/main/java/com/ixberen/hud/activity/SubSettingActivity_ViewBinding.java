/*
 * Connects SubSettingActivity's bound view fields and its onClick method to the views of its
 * layout. The constructor looks up each id under the given root and fails on a missing view. It
 * keeps the five clickable views and gives each one a debouncing listener that forwards to
 * target.onClick. unbind clears the fields and listeners together and can run only once.
 */
package com.ixberen.hud.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixberen.hud.R;

public class SubSettingActivity_ViewBinding implements Unbinder {
  private SubSettingActivity target;

  private View btnCommitView;

  private View rlCheckView;

  private View rlSpeedView;

  private View rlDisplacementView;

  private View rlGasolineView;

  /**
   * Uses the window's decor view as the root, so it must run after setContentView, as onCreate
   * does through ButterKnife.bind.
   */
  public SubSettingActivity_ViewBinding(SubSettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SubSettingActivity_ViewBinding(final SubSettingActivity target, View source) {
    this.target = target;

    View view;
    target.tvScanStatus = Utils.findRequiredViewAsType(source, R.id.tv_scan_status, "field 'tvScanStatus'", TextView.class);
    target.tvScanTips = Utils.findRequiredViewAsType(source, R.id.tv_scan_tips, "field 'tvScanTips'", TextView.class);
    target.swPriority = Utils.findRequiredViewAsType(source, R.id.sw_priority, "field 'swPriority'", Switch.class);
    target.tvSpeedValue = Utils.findRequiredViewAsType(source, R.id.tv_speed_value, "field 'tvSpeedValue'", TextView.class);
    target.llSpeed = Utils.findRequiredViewAsType(source, R.id.ll_speed, "field 'llSpeed'", LinearLayout.class);
    target.tvDisplacementValue = Utils.findRequiredViewAsType(source, R.id.tv_displacement_value, "field 'tvDisplacementValue'", TextView.class);
    target.tvGasolineValue = Utils.findRequiredViewAsType(source, R.id.tv_gasoline_value, "field 'tvGasolineValue'", TextView.class);
    target.llContent = Utils.findRequiredViewAsType(source, R.id.ll_content, "field 'llContent'", LinearLayout.class);
    // btn_commit is both a field and a click target, so it is found once as a View, cast to Button
    // and kept for unbind.
    view = Utils.findRequiredView(source, R.id.btn_commit, "field 'btnCommit' and method 'onClick'");
    target.btnCommit = Utils.castView(view, R.id.btn_commit, "field 'btnCommit'", Button.class);
    btnCommitView = view;
    // ButterKnife's debouncing listener drops rapid repeat clicks before forwarding them to the
    // activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_check, "field 'rlCheck' and method 'onClick'");
    target.rlCheck = Utils.castView(view, R.id.rl_check, "field 'rlCheck'", RelativeLayout.class);
    rlCheckView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tvCheck = Utils.findRequiredViewAsType(source, R.id.tv_check, "field 'tvCheck'", TextView.class);
    // rl_speed, rl_displacement and rl_gasoline have no field in the activity, so only the
    // listener and the reference needed by unbind are kept.
    view = Utils.findRequiredView(source, R.id.rl_speed, "method 'onClick'");
    rlSpeedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_displacement, "method 'onClick'");
    rlDisplacementView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_gasoline, "method 'onClick'");
    rlGasolineView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SubSettingActivity target = this.target;
    // A null target means unbind already ran, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvScanStatus = null;
    target.tvScanTips = null;
    target.swPriority = null;
    target.tvSpeedValue = null;
    target.llSpeed = null;
    target.tvDisplacementValue = null;
    target.tvGasolineValue = null;
    target.llContent = null;
    target.btnCommit = null;
    target.rlCheck = null;
    target.tvCheck = null;

    // Listeners are removed before the references are dropped, so these views stop calling into
    // the activity.
    btnCommitView.setOnClickListener(null);
    btnCommitView = null;
    rlCheckView.setOnClickListener(null);
    rlCheckView = null;
    rlSpeedView.setOnClickListener(null);
    rlSpeedView = null;
    rlDisplacementView.setOnClickListener(null);
    rlDisplacementView = null;
    rlGasolineView.setOnClickListener(null);
    rlGasolineView = null;
  }
}
