/*
 * Shows server-supplied images one per page in a ViewPager2 and loads more as the user reaches the
 * end. onCreate restores the saved page counter, creates an empty adapter and starts a background
 * HttpFetchTask for that page, giving it messageHandler, which parses a JSON array and appends
 * urls and info texts to the adapter. The page-change callback advances AppState.currentPage and,
 * on the last item, posts handleFetchContent to ask for the next page. The counter is written to
 * SharedPreferences on pause, stop and destroy, and the back key needs a double press to open
 * MainActivity.
 */
package com.example.magictools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.example.magictools.image_adapter.ImageAdapter;

import java.util.ArrayList;
import java.util.List;

import network.HttpFetchTask;

import org.json.JSONArray;

import app.stat.ActivityTracker;
import state.AppState;

public class ContentActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this instance; messageHandler appends to its mImageUrls and
     * mImageUrlsInfo lists, which must stay the same length because entry i of one describes entry
     * i of the other.
     */
    public static ImageAdapter imageAdapter;
    public ViewPager2 viewPager;
    /**
     * Posts to the main looper; used only to defer the next-batch fetch until onPageSelected has
     * returned.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public long lastBackPressTime; // 记录上次按下返回键的时间
    /**
     * Editor opened once in onCreate and reused by every saveHistoryOffset call.
     */
    public SharedPreferences.Editor prefsEditor;

    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public final void handleMessage(Message msg) {
            // A MSG_CONTENT_RESULT bundle carries the reply body under "result", expected to be a
            // JSON array of objects, each with a "url" key and an optional "info" key.
            if (AppState.MSG_CONTENT_RESULT == msg.what) {
                try {
                    Log.d("全局的偏移", Integer.toString(AppState.currentPage));
                    List<String> decodedImages = new ArrayList<>();
                    List<String> decodedImagesInfo = new ArrayList<>();
                    String result = msg.getData().getString("result");
                    JSONArray properties = new JSONArray(result);
                    // Walks the array from its end, so a batch is appended in reverse server
                    // order: [A, B, C] becomes pages C, B, A. Both lists are filled first and
                    // added only after the loop, so a parse error partway through leaves the
                    // adapter unchanged.
                    for (int i = properties.length() - 1; i >= 0; i--) {
                        Log.d("content", properties.getJSONObject(i).toString());
                        String decodedUrl = properties.getJSONObject(i).get("url").toString();
                        decodedImages.add(decodedUrl);

                        // Objects without "info" get an empty string, so the info list keeps one
                        // entry per url.
                        String decodedInfo = (properties.getJSONObject(i).has("info")) ? properties.getJSONObject(i).get("info").toString() : "";
                        decodedImagesInfo.add(decodedInfo);
                    }
                    imageAdapter.mImageUrls.addAll(imageAdapter.mImageUrls.size(), decodedImages);
                    imageAdapter.mImageUrlsInfo.addAll(imageAdapter.mImageUrlsInfo.size(), decodedImagesInfo);
                    imageAdapter.notifyItemInserted(imageAdapter.mImageUrls.size()); // 通知适配器新项目已添加
                    imageAdapter.notifyDataSetChanged();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (AppState.MSG_DOWNLOAD_DONE == msg.what) {
                msg.obj.toString();
            } else {
                Log.d("@@@名言: 消息类型错误", Integer.toString(msg.what));
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content);
        // 启用向上导航功能
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 获取SharedPreferences对象
        SharedPreferences prefs = getSharedPreferences("is", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Restores the counter saved by saveHistoryOffset from the "is" preferences file; with no
        // saved value, AppState.currentPage keeps its current value.
        AppState.currentPage = prefs.getInt("historyViewOffset", AppState.currentPage);

        List<String> imageUrls = new ArrayList<>();
        List<String> imageInfos = new ArrayList<>();
        viewPager = findViewById(R.id.vp_content);
        imageAdapter = new ImageAdapter(getApplicationContext(), imageUrls, imageInfos);
        viewPager.setAdapter(imageAdapter);
        // The first batch URL uses the restored page, e.g. page 5 gives BASE_URL/contents3/5; the
        // request runs on its own thread and the adapter stays empty until the reply arrives.
        String content_url = String.format("%s/contents3/%s", AppState.BASE_URL, AppState.currentPage);
        Thread contentThread = new Thread(new HttpFetchTask(content_url, messageHandler));
        contentThread.start();
        // 注册一个页面回调，以便监听页面变化
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // 成员变量来记录上一次的位置
            public int lastPosition;
            // The item count when the next batch was last requested, so a batch is asked for once.
            public int requestedAtCount;

            @Override
            public final void onPageSelected(int position) {
                // 每次页面被选择时调用
                super.onPageSelected(position);
                // Only a move past the furthest position seen raises the counter, and by one each
                // time: 0→1→2 adds 2, going back to 1 and then forward to 2 adds nothing, and a
                // jump from 0 to 3 adds only 1.
                if (lastPosition <= position) {
                    if (lastPosition < position) {
                        AppState.currentPage++;
                        lastPosition = position;
                    }
                }
                // Landing on the last item requests the next batch, once per batch: coming back to
                // it before the batch has arrived asks for nothing. The post runs the fetch after
                // this callback returns, using the page number just incremented above.
                if (position == imageAdapter.getItemCount() - 1 && requestedAtCount != imageAdapter.getItemCount()) {
                    requestedAtCount = imageAdapter.getItemCount();
                    Log.d("最后一张了", "请求服务器获取新的数据");
                    mainHandler.post(ContentActivity.this::handleFetchContent);
                }
            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 这个回调在页面滚动时被频繁调用
            }
        });
    }

    /**
     * apply writes asynchronously; because this runs from onPause, onStop and onDestroy, the value
     * is stored from the first of these onward and later calls rewrite the same key.
     */
    public final void saveHistoryOffset() {
        // 保存偏移量
        prefsEditor.putInt("historyViewOffset", AppState.currentPage);
        prefsEditor.apply();
        Log.d("after更新偏移", Integer.toString(AppState.currentPage));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        saveHistoryOffset();
    }

    @Override
    public final void onStop() {
        super.onStop();
        saveHistoryOffset();
    }

    @Override
    public final void onPause() {
        // The tracker is told before super.onPause, and onResume likewise reports before
        // super.onResume.
        ActivityTracker.onActivityPause(this);
        super.onPause();
        saveHistoryOffset();
    }

    @Override
    public final void onResume() {
        ActivityTracker.onActivityResume(this);
        super.onResume();
    }

    // 请求下一批内容
    private void handleFetchContent()
    {
        // Same URL shape as the first request in onCreate; each call starts a new thread, and its
        // reply goes through messageHandler like the first batch.
        String content_url = String.format("%s/contents3/%s", AppState.BASE_URL, AppState.currentPage);
        Thread contentThread = new Thread(new HttpFetchTask(content_url, messageHandler));
        contentThread.start();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // lastBackPressTime starts at 0, so the first press always lands in the toast branch.
        // Example: presses at t and t+1500 ms differ by 1500 ≤ 2000, so the second opens
        // MainActivity and consumes the key; a gap of 2500 ms only shows the toast again and
        // restarts the window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - lastBackPressTime <= 2000) { // 2秒内按下两次返回键
                Intent intent = new Intent(ContentActivity.this, MainActivity.class);
                startActivity(intent);
                return true;
            } else {
                // 如果不是第二次按返回键，记录本次按键的时间，显示提示信息
                Toast.makeText(getApplicationContext(), "再按一次退出浏览", Toast.LENGTH_LONG).show();
                lastBackPressTime = currentTimeMillis;
            }
        }
        // Other keys and a first back press return false, leaving the event unconsumed.
        return false;
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow enabled in onCreate opens MainActivity; the item is still passed to super,
        // whose return value is used.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(ContentActivity.this, MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
