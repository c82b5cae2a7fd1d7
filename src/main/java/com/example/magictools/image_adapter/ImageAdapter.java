/*
 * RecyclerView adapter that inflates one page layout per item, loads the item's image URL into it
 * with Glide and sets the matching text. Both lists are read at the same position and the item
 * count comes from the URL list, so the info list needs at least as many entries.
 */
package com.example.magictools.image_adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.magictools.R;

import java.util.List;

/**
 * The feed's pages: an image from its URL with its text below.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.PageHolder> {
    public final Context context;
    public final List<String> mImageUrls;
    public final List<String> mImageUrlsInfo;

    static final class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView info;

        PageHolder(View view) {
            super(view);
            image = view.findViewById(R.id.page_image);
            info = view.findViewById(R.id.page_info);
        }
    }

    public ImageAdapter(Context context, List<String> imageUrls, List<String> imageInfos) {
        this.context = context;
        this.mImageUrls = imageUrls;
        this.mImageUrlsInfo = imageInfos;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated without attaching it to the parent, because RecyclerView attaches
        // item views itself.
        return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_page, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        // Glide loads asynchronously into the recycled ImageView and replaces any earlier request
        // on that view.
        Glide.with(context).load(mImageUrls.get(position)).into(holder.image);
        holder.info.setText(mImageUrlsInfo.get(position));
    }

    @Override
    public int getItemCount() {
        return mImageUrls.size();
    }
}
