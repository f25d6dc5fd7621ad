/*
 * Binds a list of AppDetails to rows, setting only the icon and label. Each holder gets one click
 * listener when it is created. That listener reads the holder's position at click time, so a
 * recycled or moved row still reports the item it currently shows. The list is owned by the caller
 * and changed by it, and refreshItems tells the view to rebind.
 */
package com.pelvavex.photosuit.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.objects.AppDetails;
import com.pelvavex.fashion.designer.suits.shalwar.kameez.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of apps that can receive a shared image: icon and name (layout row_share_app). A row click
 * hands that row's AppDetails to the listener.
 */
public class ShareAppsAdapter extends RecyclerView.Adapter<ShareAppsAdapter.ViewHolder> {

    /**
     * Receives the tapped row's AppDetails.
     */
    public interface OnItemClickListener {
        void onItemClick(AppDetails item);
    }

    /**
     * Starts empty so getItemCount works before setItems is called.
     */
    private List<AppDetails> items = new ArrayList<>();
    /**
     * May stay null, in which case clicks are ignored.
     */
    private OnItemClickListener listener;

    /**
     * Keeps the caller's list itself, so clearing it and calling refreshItems empties the rows.
     */
    public void setItems(List<AppDetails> items) {
        // Null becomes an empty list, so items is never null.
        this.items = items != null ? items : new ArrayList<>();
        // Rebinds every row, with no per-item change events.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * For callers that changed the shared list in place.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_share_app, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            // Read on each click rather than captured at creation, because the holder is reused
            // for other positions.
            int position = holder.getBindingAdapterPosition();
            // NO_POSITION appears while a row is being removed. The size check covers a list
            // changed in place before refreshItems: a click on row 2 after the caller cleared the
            // list finds size 0 and does nothing.
            if (listener != null && position != RecyclerView.NO_POSITION && position < items.size()) {
                listener.onItemClick(items.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppDetails item = items.get(position);
        // A null drawable clears the icon rather than showing a stale one.
        holder.icon.setImageDrawable(item.drawable);
        holder.name.setText(item.app_name);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks the two views up once per holder instead of on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            name = itemView.findViewById(R.id.app_name);
        }
    }
}
