/*
 * Shows a collage-template screen: thirteen templates appear as clickable thumbnails, the chosen
 * one is highlighted and its preview drawn, and picked images are loaded into a CollageLayout
 * built for that template. onCreateView fills the templates list and the thumbnail strip in the
 * same order, so thumbnail child i stands for templates.get(i), and then selects index 0.
 * selectTemplate and onActivityResult share selectedImages, collageTemplateId and collageLayout. A
 * template change rebuilds the collage only once images exist, and a pick with request code 101
 * replaces the images and rebuilds the collage if its template is stale. Both read views found in
 * onCreateView, so they rely on it having run first.
 */
package com.example.magictools.ui.notifications;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.listeners.DispatchClickListener;
import app.stat.ActivityTracker;
import image.ImageLoader;
import listeners.CollageImageTarget;
import listeners.PickClickListener;
import listeners.TemplateClickListener;

import com.example.magictools.R;
import com.example.magictools.collagelayout.CollageLayout;

import java.util.ArrayList;

/**
 * @描述：模版拼图
 */
public class NotificationsFragment extends Fragment {
    /**
     * Starts as the view from the layout and is swapped for a fresh CollageLayout whenever a
     * collage is rebuilt; onActivityResult compares its templateId with collageTemplateId to
     * decide whether to rebuild.
     */
    public CollageLayout collageLayout;
    /**
     * Id of the last selected template; starts at 0 and is set again by selectTemplate, which runs
     * for index 0 during onCreateView.
     */
    public int collageTemplateId = 0;
    public LinearLayout thumbnailContainer;
    public ImageView previewImage;
    public Button pickButton, saveButton;
    public View rootView;

    /**
     * Raw list of Template objects whose positions match the thumbnail child views, so a thumbnail
     * index picks the template at that position.
     */
    public ArrayList templates;
    public static final int DEFAULT_INDEX = 0;
    /**
     * Uris from the latest successful pick; each result clears it before adding, so a new pick
     * replaces the selection rather than extending it.
     */
    public final ArrayList selectedImages = new ArrayList();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        NotificationsViewModel notificationsViewModel =
                new ViewModelProvider(this).get(NotificationsViewModel.class);
        rootView = inflater.inflate(R.layout.fragment_collage_template, container, false);
        collageLayout = rootView.findViewById(R.id.collageLayout);
        previewImage = rootView.findViewById(R.id.previewImage);
        thumbnailContainer = rootView.findViewById(R.id.thumbnailContainer);
        pickButton = rootView.findViewById(R.id.pickButton);
        saveButton = rootView.findViewById(R.id.saveButton);

        // === 模版列表 ===
        templates = new ArrayList();
        // The second argument becomes thumbnailRes, shown in the strip, and the third becomes
        // previewRes, shown in previewImage; each id equals its list position, 0 to 12.
        templates.add(new Template(0, R.drawable.temp_1, R.drawable.ic_template_1));
        templates.add(new Template(1, R.drawable.temp_2, R.drawable.ic_template_2));
        templates.add(new Template(2, R.drawable.temp_3, R.drawable.ic_template_3));
        templates.add(new Template(3, R.drawable.temp_4, R.drawable.ic_template_4));
        templates.add(new Template(4, R.drawable.temp_5, R.drawable.ic_template_5));
        templates.add(new Template(5, R.drawable.temp_6, R.drawable.ic_template_6));
        templates.add(new Template(6, R.drawable.temp_7, R.drawable.ic_template_7));
        templates.add(new Template(7, R.drawable.temp_8, R.drawable.ic_template_8));
        templates.add(new Template(8, R.drawable.temp_9, R.drawable.ic_template_9));
        templates.add(new Template(9, R.drawable.temp_10, R.drawable.ic_template_10));
        templates.add(new Template(10, R.drawable.temp_11, R.drawable.ic_template_11));
        templates.add(new Template(11, R.drawable.temp_12, R.drawable.ic_template_12));
        templates.add(new Template(12, R.drawable.temp_13, R.drawable.ic_template_13));

        // === 填充缩略图 ===
        LayoutInflater inflaterX = LayoutInflater.from(getContext());
        // Thumbnails are added in list order and each listener carries position i, which keeps
        // child i of thumbnailContainer paired with templates.get(i).
        for (int i = 0; i < templates.size(); i++) {

            View item = inflaterX.inflate(R.layout.item_thumbnail, thumbnailContainer, false);
            Template t = (Template) templates.get(i);
            ImageView img = item.findViewById(R.id.thumbnailImageView);
            img.setImageResource(t.thumbnailRes);

            item.setOnClickListener(new TemplateClickListener(this, i));
            thumbnailContainer.addView(item);
        }
        // === 默认选中第一张 ===
        if (!templates.isEmpty()) selectTemplate(DEFAULT_INDEX);
        // === 按钮 ===
        pickButton.setOnClickListener(new PickClickListener(this, 0));
        saveButton.setOnClickListener(new DispatchClickListener(1, this));

        return rootView;
    }

    /**
     * Highlights thumbnail index, shows that template's preview and records its id; when images
     * are already picked it also rebuilds the collage for the new template and reloads them.
     */
    public void selectTemplate(int index) {
        // Indexes outside 0 to size-1, such as -1 or 13 with thirteen templates, leave everything
        // unchanged.
        if (index < 0 || index >= templates.size()) return;
        Template t = (Template) templates.get(index);

        // 更新选中背景
        for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
            View child = thumbnailContainer.getChildAt(i);
            if (i == index) {
                child.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.thumbnail_selected_bg));
            } else {
                child.setBackground(null);
            }

        }

        // 更新预览图
        previewImage.setImageResource(t.previewRes);

        // 重新选择模版
        Log.e("@@@@选择模版id：",  Integer.toString(index));
        collageTemplateId = t.id ;
        // Skipped while nothing is picked, which leaves collageLayout on its old template.
        if (!selectedImages.isEmpty()) {
            FrameLayout layout = rootView.findViewById(R.id.collageContainer);
            // Everything in collageContainer is removed here, whereas onActivityResult removes
            // only the collage view.
            layout.removeAllViews();
            collageLayout = new CollageLayout(getContext(), collageTemplateId);
            layout.addView(collageLayout);

            for (int i = 0; i < selectedImages.size(); i++) {
                // Images beyond the collage's child count are dropped: five picked images with a
                // template of three children load only the first three.
                if (i >= collageLayout.getChildCount()) break;
                Uri uri = (Uri) selectedImages.get(i);
                // Each image gets its own target, holding this fragment and the image's position
                // i.
                CollageImageTarget cllgTarget = new CollageImageTarget(this, i);
                FragmentActivity activity = getActivity();
                ImageLoader.INSTANCE.with(activity).load(uri).asBitmap().into(cllgTarget);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 101 with RESULT_OK is handled; canceled picks and other codes leave
        // selectedImages and the collage as they were.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // A multi-select result arrives as ClipData; either kind replaces the earlier selection.
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                selectedImages.clear();
                for (int i = 0; i < count; i++) {
                    selectedImages.add(data.getClipData().getItemAt(i).getUri());
                }

            } else if (data.getData() != null) {
                selectedImages.clear();
                selectedImages.add(data.getData());
            }

            // A template chosen before any pick has only changed the preview: its collage is
            // laid out now.
            if (collageLayout.templateId != collageTemplateId) {
                FrameLayout layout = rootView.findViewById(R.id.collageContainer);
                // Only the old collage is removed, and the new one is inserted at index 0 so it
                // sits first in the container's child order, drawn beneath any other children.
                layout.removeView(collageLayout);
                collageLayout = new CollageLayout(getContext(), collageTemplateId);
                layout.addView(collageLayout, 0);
            }
            for (int i = 0; i < selectedImages.size(); i++) {

                // Images load into the current collageLayout, which follows the chosen template.
                if (i >= collageLayout.getChildCount()) break;

                Uri uri = (Uri) selectedImages.get(i);
                CollageImageTarget cllgTarget = new CollageImageTarget(this, i);
                FragmentActivity activity = getActivity();
                ImageLoader.INSTANCE.with(activity).load(uri).asBitmap().into(cllgTarget);
            }
            // 隐藏预览图
            previewImage.setVisibility(View.GONE);
        }
    }

    // 缩略图数据类
    public static final class Template {
        public final int id;
        public final int thumbnailRes;
        public final int previewRes;

        public Template(int id, int thumbnailRes, int previewRes) {
            this.id = id;
            this.thumbnailRes = thumbnailRes;
            this.previewRes = previewRes;
        }
    }

    @Override
    public void onPause() {
        // Uses the same tag as onResume, so each pageStart is matched by a pageEnd with the same
        // name.
        ActivityTracker.pageEnd(getActivity(), "TemplateFragment");
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityTracker.pageStart(getActivity(), "TemplateFragment");
        super.onResume();
    }


}
