/*
 * Attaches the four views of one widget-preview row to the ViewHolder fields that setPosition
 * fills with data, and nulls them again on unbind.
 */
package com.mibetec.live.weather.forecast.weather.radar.widget_guide;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mibetec.live.weather.forecast.weather.radar.R;

public class AppWidgetPreviewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AppWidgetPreviewAdapter.ViewHolder target;

  public AppWidgetPreviewAdapter$ViewHolder_ViewBinding(AppWidgetPreviewAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an exception quoting the given description if the row layout lacks the id
    // or holds a view of another type, so a layout change fails here rather than as a later null.
    target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
    target.ivBackgroundPreview = Utils.findRequiredViewAsType(source, R.id.iv_background_preview, "field 'ivBackgroundPreview'", AppCompatImageView.class);
    target.ivWidgetPreview = Utils.findRequiredViewAsType(source, R.id.iv_widget_preview, "field 'ivWidgetPreview'", AppCompatImageView.class);
    target.tvWidgetName = Utils.findRequiredViewAsType(source, R.id.tv_widget_name, "field 'tvWidgetName'", TextView.class);
  }

  @Override
  public void unbind() {
    AppWidgetPreviewAdapter.ViewHolder target = this.target;
    // The field is copied to a local and nulled before anything else, so a second unbind call
    // throws instead of quietly running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cardView = null;
    target.ivBackgroundPreview = null;
    target.ivWidgetPreview = null;
    target.tvWidgetName = null;
  }
}
