/*
 * Shows text rows, each with a title and a badge that is visible only while the row is unread.
 * Taps are passed to the registered listener with the row's current adapter position, and
 * allIsReaded clears every unread flag and redraws the rows it changed. The adapter works on the
 * list handed to its constructor.
 */
package com.dalvevio.LovePics.PagerAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevio.LovePics.R;

import java.util.ArrayList;

public class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.TextHolder> {
    /**
     * Shared by reference with the caller; the adapter never replaces it.
     */
    private final ArrayList<ListItem> items;
    private OnTextItemClickListener listener;

    public PostListAdapter(ArrayList<ListItem> items) {
        this.items = items;
    }

    /**
     * Returns the objectId of the row at this position.
     */
    public String getItemObjId(int possion) {
        return items.get(possion).objectId;
    }

    /**
     * Every row has the same layout, so viewtype is not consulted.
     */
    @Override
    public TextHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
        return new TextHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_1, parent, false));
    }

    /**
     * Must be set before the first tap, because onClick calls it without a null check.
     */
    public void SetOnItemClickListener(OnTextItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only unread == 1 shows the badge; INVISIBLE keeps its space so titles stay aligned.
     */
    @Override
    public void onBindViewHolder(TextHolder holder, int position) {
        holder.title.setText(items.get(position).title);
        if (items.get(position).unread != 1) {
            holder.newBadge.setVisibility(View.INVISIBLE);
        } else {
            holder.newBadge.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public interface OnTextItemClickListener {

        void onItemClick(View view, int position);
    }

    public class TextHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView title;
        final ImageView newBadge;


        public TextHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.text1);
            newBadge = (ImageView) itemView.findViewById(R.id.imageNew);
            itemView.setOnClickListener(this);

        }


        @Override
        public void onClick(View view) {
            // NO_POSITION means the row is no longer bound to an adapter position, so the click is
            // dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Sets each unread row to 0 and rebinds just that row; indexOf finds the row again by
     * equality.
     */
    public void allIsReaded() {
        for (ListItem listItem : items) {
            if (listItem.unread == 1) {
                listItem.unread = 0;
                notifyItemChanged(items.indexOf(listItem));
            }
        }
    }
}
