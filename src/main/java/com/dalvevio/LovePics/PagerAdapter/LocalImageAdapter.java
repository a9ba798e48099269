/*
 * Shows a list of image URIs as small thumbnails, each row with a delete button that removes its
 * URI. Image options are built once in the constructor and reused for every row. getView loads
 * each thumbnail through Universal Image Loader and stores the row position in the delete button's
 * view id so onClick can find the URI to remove. The adapter works on the list object handed in,
 * so deletions, addListe and getList all act on the same list the caller holds.
 */
package com.dalvevio.LovePics.PagerAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvevio.LovePics.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;

public class LocalImageAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Held by reference, not copied, so removals and additions here change the caller's list as
     * well.
     */
    private final ArrayList<Uri> uris;
    private final DisplayImageOptions imageOptions;
    private final LayoutInflater inflater;

    public LocalImageAdapter(ArrayList<Uri> list, Context context) {
        uris = list;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 6 makes the decoder build a reduced bitmap, which cuts memory before
        // the post-processor scales it again.
        options.inSampleSize = 6;
        options.inScaled = true;

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher)
                .showImageForEmptyUri(R.drawable.transbarent_drwable)
                .showImageOnFail(R.drawable.transbarent_drwable)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .decodingOptions(options)
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {

                        // Every bitmap ends up exactly 150x150 whatever its aspect ratio, so a
                        // non-square photo is stretched or squeezed to a square.
                        return Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                    }
                })
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    /**
     * Returns the position itself, not the Uri; the Uri is reached through getList().
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Only a new row is inflated and wired; a recycled row reuses the holder kept in its tag,
        // so the delete icon is set once per row view.
        if (convertView == null) {
            ItemHolder holder = new ItemHolder();
            convertView = inflater.inflate(R.layout.simple_list_item_2, viewGroup, false);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.LovePic);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.imageNew);
            holder.deleteButton.setImageResource(android.R.drawable.ic_delete);
            convertView.setTag(holder);
        }

        ItemHolder holder = (ItemHolder) convertView.getTag();
        String url = uris.get(position).toString();
        ImageLoader.getInstance().displayImage(url.startsWith("file:/") ? Uri.decode(url) : url, holder.thumbnail, imageOptions);
        // The delete button's id carries the item position for onClick
        holder.deleteButton.setId(position);
        // The adapter itself is the click listener for every delete button.
        holder.deleteButton.setOnClickListener(this);
        return convertView;
    }

    /**
     * Reads back the position that getView stored as the button id. The removal shifts later URIs
     * down by one, and notifyDataSetChanged rebinds every row so each button id again matches its
     * new position.
     */
    @Override
    public void onClick(View view) {
        int position = view.getId();
        uris.remove(position);
        notifyDataSetChanged();
    }


    /**
     * Appends after the current entries and redraws the list.
     */
    public void addListe(ArrayList<Uri> elements) {
        uris.addAll(elements);
        notifyDataSetChanged();
    }

    public ArrayList<Uri> getList() {
        return uris;
    }

    /**
     * Cached in each row's tag so getView skips findViewById on recycled rows.
     */
    public static class ItemHolder {
        private ImageView thumbnail;
        private ImageView deleteButton;
    }
}
