/*
 * Shows a list of GuideStep entries as cards, each with a name, a widget image and a background
 * image, and reports a tap on any card to a single listener. getItemCount reads the list's current
 * size. The inner, non-static ViewHolder reads entries, context, listener and loadImage from the
 * enclosing adapter at bind time. onBindViewHolder only forwards the position, and the holder's
 * setPosition does the binding.
 */
package com.mibetec.live.weather.forecast.weather.radar.widget_guide;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.base.BaseViewHolder;
import com.utility.DebugLog;

import java.util.List;

public class AppWidgetPreviewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private Context context;
    /**
     * The caller's own list object, not a copy, so changes the caller makes show up in later
     * counts and binds.
     */
    private List<GuideStep> widgets;
    private WidgetClickListener listener;

    public AppWidgetPreviewAdapter(Context context, List<GuideStep> widgets, WidgetClickListener listener) {
        this.context = context;
        this.widgets = widgets;
        this.listener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public BaseViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout params without adding
        // it, because RecyclerView attaches rows itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_app_widgets, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.setPosition(position);
    }

    @Override
    public int getItemCount() {
        return widgets.size();
    }

    /**
     * The same drawable also serves as the placeholder shown while Glide resolves the load; an
     * exception thrown while starting the load is logged and leaves the view as it was.
     */
    public void loadImage(Context context, int resId, ImageView imageView) {
        try {
            Glide.with(context)
                    .load(Integer.valueOf(resId))
                    .dontAnimate()
                    .placeholder(resId)
                    .priority(Priority.IMMEDIATE)
                    .into(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public interface WidgetClickListener {
        void onWidgetClick();
    }

    public class ViewHolder extends BaseViewHolder {
        @BindView(R.id.card_view)
        CardView cardView;
        @BindView(R.id.iv_background_preview)
        AppCompatImageView ivBackgroundPreview;
        @BindView(R.id.iv_widget_preview)
        AppCompatImageView ivWidgetPreview;
        @BindView(R.id.tv_widget_name)
        TextView tvWidgetName;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void setPosition(int positionItem) {
            super.setPosition(positionItem);

            // positionItem has no bounds check here; it is valid because RecyclerView binds only
            // positions below getItemCount().
            GuideStep info = widgets.get(positionItem);
            tvWidgetName.setText(info.text);
            loadImage(context, info.iconRes, ivWidgetPreview);
            // info.backgroundRes carries the background drawable resource for this preview.
            loadImage(context, info.backgroundRes, ivBackgroundPreview);

            // The listener is replaced on every bind and carries no position, so every card
            // triggers the same onWidgetClick, and a null listener makes taps do nothing.
            cardView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onWidgetClick();
                }
            });
        }

        @Override
        protected void onPositionChanged() {
        }
    }
}
