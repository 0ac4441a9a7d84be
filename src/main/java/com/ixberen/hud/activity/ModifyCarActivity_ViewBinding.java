/*
 * Connects ModifyCarActivity's annotated view fields to views looked up by id in a given root
 * view. It also routes clicks on the plate row, the type row, the commit button and the delete
 * view to the activity's onClick. The four clickable views are kept in fields so that unbind() can
 * detach their listeners. unbind() also nulls every injected field on the activity, and can run
 * only once.
 */
package com.ixberen.hud.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.parkingwang.keyboard.view.InputView;
import com.ixberen.hud.R;

/**
 * Holds the bound activity until unbind() clears it; a null target marks the binding as already
 * released.
 */
public class ModifyCarActivity_ViewBinding implements Unbinder {
  private ModifyCarActivity target;

  private View rlCarnumView;

  private View rlCartypeView;

  private View btnCommitView;

  private View tvDeleteView;

  /**
   * Uses the window's decor view as the lookup root, so setContentView must already have run.
   */
  public ModifyCarActivity_ViewBinding(ModifyCarActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup names the field it fills; the Utils find helpers throw with that description if
   * the id is missing or has the wrong type.
   */
  public ModifyCarActivity_ViewBinding(final ModifyCarActivity target, View source) {
    this.target = target;

    View view;
    target.inputView = Utils.findRequiredViewAsType(source, R.id.input_view, "field 'inputView'", InputView.class);
    target.tvCarnumTitle = Utils.findRequiredViewAsType(source, R.id.tv_carnum_title, "field 'tvCarnumTitle'", TextView.class);
    target.ivArrow = Utils.findRequiredViewAsType(source, R.id.iv_arrow, "field 'ivArrow'", ImageView.class);
    target.tvCarnum = Utils.findRequiredViewAsType(source, R.id.tv_carnum, "field 'tvCarnum'", TextView.class);
    // A view that is both an injected field and a click target is found once, then cast for the
    // field.
    view = Utils.findRequiredView(source, R.id.rl_carnum, "field 'rlCarnum' and method 'onClick'");
    target.rlCarnum = Utils.castView(view, R.id.rl_carnum, "field 'rlCarnum'", RelativeLayout.class);
    // Kept so unbind() can remove the listener later.
    rlCarnumView = view;
    // The debouncing listener drops rapid repeat taps before forwarding to onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.ivLine1 = Utils.findRequiredViewAsType(source, R.id.iv_line1, "field 'ivLine1'", ImageView.class);
    target.tvCartypeTitle = Utils.findRequiredViewAsType(source, R.id.tv_cartype_title, "field 'tvCartypeTitle'", TextView.class);
    target.ivArrow2 = Utils.findRequiredViewAsType(source, R.id.iv_arrow2, "field 'ivArrow2'", ImageView.class);
    target.tvCartype = Utils.findRequiredViewAsType(source, R.id.tv_cartype, "field 'tvCartype'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_cartype, "field 'rlCartype' and method 'onClick'");
    target.rlCartype = Utils.castView(view, R.id.rl_cartype, "field 'rlCartype'", RelativeLayout.class);
    rlCartypeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.ivLine2 = Utils.findRequiredViewAsType(source, R.id.iv_line2, "field 'ivLine2'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_commit, "field 'btnCommit' and method 'onClick'");
    target.btnCommit = Utils.castView(view, R.id.btn_commit, "field 'btnCommit'", Button.class);
    btnCommitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The delete view has no field on the activity; it is bound only for its click handler.
    view = Utils.findRequiredView(source, R.id.tv_delete, "method 'onClick'");
    tvDeleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ModifyCarActivity target = this.target;
    // A second unbind() fails here instead of touching fields that were already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so the binding no longer refers to the activity.
    this.target = null;

    target.inputView = null;
    target.tvCarnumTitle = null;
    target.ivArrow = null;
    target.tvCarnum = null;
    target.rlCarnum = null;
    target.ivLine1 = null;
    target.tvCartypeTitle = null;
    target.ivArrow2 = null;
    target.tvCartype = null;
    target.rlCartype = null;
    target.ivLine2 = null;
    target.btnCommit = null;

    // Listeners are removed before the references are dropped, so the detached views no longer
    // call back into the activity.
    rlCarnumView.setOnClickListener(null);
    rlCarnumView = null;
    rlCartypeView.setOnClickListener(null);
    rlCartypeView = null;
    btnCommitView.setOnClickListener(null);
    btnCommitView = null;
    tvDeleteView.setOnClickListener(null);
    tvDeleteView = null;
  }
}
