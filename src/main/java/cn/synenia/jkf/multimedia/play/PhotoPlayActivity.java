/*
 * Shows the cached photo list in a ViewPager starting at the intent's position, lets the user page
 * through it and turn each photo in 90-degree steps, and mirrors these actions to a session peer.
 * Page changes and angles are sent as 4-byte big-endian payloads from the thread pool, and the
 * peer can switch pages or close the screen through the registered MultimediaProcessor. Angles are
 * kept per page in rotationMap, keyed by the selected position, and restored when that page is
 * selected again unless isProduct1041 is true. A rotate click sends the angle first, then reloads
 * the current primary page view through Glide with a RotateTransform.
 */
package cn.synenia.jkf.multimedia.play;

import session.MultimediaProcessor;
import session.SessionManager;

import app.share.FileShareService;
import app.utils.AppConfig;
import app.utils.AppUtils;
import app.utils.ByteUtils;
import app.utils.ThreadPoolManager;
import app.utils.ToastUtils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.synenia.jkf.multimedia.bean.PhotoBean;
import cn.synenia.jkf.screenshare.phone.R;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.MediaRepository;

/**
 * 照片播放界面
 */
public class PhotoPlayActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;
    private FrameLayout loadingView;
    private View backButton, previousButton, nextButton, rotateLeftButton, rotateRightButton;
    /**
     * currentIndex drives the previous and next buttons; rotation is the angle of the selected
     * page, which the click handler keeps at 0, 90, 180 or 270.
     */
    private int currentIndex, rotation;
    /**
     * selectedIndex is the last selected position (rotation is stored under it); primaryIndex is
     * the position last passed to setPrimaryItem, which can lag behind during a page change.
     */
    private int selectedIndex,primaryIndex;
    /**
     * Shared list from the repository cache; every index used here, including the intent position,
     * must fall inside it.
     */
    private List<PhotoBean> photos;

    /**
     * View of the current primary page, set by setPrimaryItem; rotations and the product-specific
     * reload draw into this view rather than looking a page up by index.
     */
    private ImageView imageView;
    /**
     * Angle per page position; an entry is dropped when the adapter destroys that page, so a page
     * that leaves the pager's kept range comes back at 0.
     */
    private Map<Integer, Integer> rotationMap = new HashMap<>();
    /**
     * Cleared only while a peer-requested page switch runs, so that selection is not sent back to
     * the peer.
     */
    private boolean notifyPage = true;
    private ThreadPoolManager threadPoolManager;
    private FileShareService fileShareService;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_play);
        initViews(getWindow().getDecorView());
        AppUtils.setTransparentStatusBar(this, R.color.bg_3);
        // Defaults to 0 when the extra is missing; photos.get below needs a non-empty list and an
        // index inside it.
        currentIndex = getIntent().getIntExtra("intent_position", 0);
        selectedIndex = currentIndex;
        photos = MediaRepository.getInstance(this).getCachedPhotos();
        fileShareService = FileShareService.getInstance();
        fileShareService.shareFileAsync(this, currentIndex, photos.get(currentIndex).getName(), 3002);
        threadPoolManager = ThreadPoolManager.getInstance();
        sessionManager = SessionManager.getInstance();
        // Registered before the pager is built so peer page changes and close requests reach this
        // screen; onDestroy detaches it again.
        sessionManager.getServer().setMultimediaProcessor(processorListener);
        setupViewPager();
    }

    @Override
    protected void onDestroy() {
        // Queued on the pool with no payload (length 0) before the processor is detached.
        sendCommand(8450, null, 0);
        sessionManager.getServer().setMultimediaProcessor(null);
        super.onDestroy();
    }

    /**
     * 初始化视图
     *
     * @param view 根视图
     */
    private void initViews(View view) {
        viewPager = view.findViewById(R.id.viewPager);
        loadingView = view.findViewById(R.id.loadingView);
        backButton = view.findViewById(R.id.backButton);
        previousButton = view.findViewById(R.id.previousButton);
        nextButton = view.findViewById(R.id.nextButton);
        rotateLeftButton = view.findViewById(R.id.rotateLeftButton);
        rotateRightButton = view.findViewById(R.id.rotateRightButton);
        backButton.setOnClickListener(this::onControlClick);
        previousButton.setOnClickListener(this::onControlClick);
        nextButton.setOnClickListener(this::onControlClick);
        rotateLeftButton.setOnClickListener(this::onControlClick);
        rotateRightButton.setOnClickListener(this::onControlClick);
    }

    /**
     * 创建Glide请求选项
     *
     * @return RequestOptions对象
     */
    private RequestOptions createRequestOptions() {
        // Both caches are off, so every load decodes the file again and runs any transform; no
        // earlier result is reused for a different angle.
        return new RequestOptions()
                .placeholder(R.drawable.transparent)
                .error(R.drawable.picture_error)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate();
    }

    /**
     * 设置ViewPager
     */
    private void setupViewPager() {
        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Set before the listener is added, so the opening position is not reported through
        // onPageSelected.
        viewPager.setCurrentItem(currentIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("hjyyy", "onPageSelected: " + position);
                // Restores the page's saved angle; pages without one, and every page when
                // isProduct1041 is true, start at 0.
                Integer savedRotation = rotationMap.get(position);
                if (savedRotation != null && !AppConfig.isProduct1041()) {
                    rotation = savedRotation;
                } else {
                    rotation = 0;
                }

                selectedIndex = position;
                currentIndex = position;
                // Example: selecting page 5 sends the payload bytes 00 00 00 05.
                if (notifyPage) {
                    byte[] data = new byte[4];
                    ByteUtils.writeBigEndianInt(position, data, 0);
                    sendCommand(8451, data, 0);
                }
                // setPrimaryItem may not have caught up with the new selection, so imageView still
                // holds the page at primaryIndex; rotation is always 0 in this branch, so 0 is
                // sent and that page is reloaded unrotated.
                if (AppConfig.isProduct1041() && selectedIndex!=primaryIndex) {
                    threadPoolManager.execute(this::sendRotation);
                    PhotoBean photoBean = photos.get(primaryIndex);
                    // CENTER_INSIDE while loading, FIT_CENTER once the bitmap is ready; a failed
                    // load keeps CENTER_INSIDE with the error drawable.
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    Glide.with(PhotoPlayActivity.this)
                            .load(photoBean.getPath())
                            .apply(createRequestOptions())
                            .apply(RequestOptions.bitmapTransform(new RotateTransform(rotation))) // 指定旋转角度
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(imageView);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            // Reads the field rotation when the pool runs the task, not when it was queued.
            private void sendRotation() {
                byte[] data = new byte[4];
                ByteUtils.writeBigEndianInt(rotation, data, 0);
                sendCommand(8456, data, 0);
            }
        });
    }

    /**
     * 加载图片到ImageView
     *
     * @param photoBean     PhotoBean对象
     */
    private void loadImage(PhotoBean photoBean) {
        // Hides the spinner that rotateImage showed; sendCurrentRotation posts this call to the UI
        // thread.
        loadingView.setVisibility(View.GONE);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Glide.with(PhotoPlayActivity.this)
                .load(photoBean.getPath())
                .apply(createRequestOptions())
                .apply(RequestOptions.bitmapTransform(new RotateTransform(rotation))) // 指定旋转角度
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * PagerAdapter
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own ImageView, which instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d("hjyyy", "instantiateItem: " + position);
            // A new view per page; it becomes the field imageView only once setPrimaryItem reports
            // it.
            ImageView imageView = new ImageView(PhotoPlayActivity.this);
            PhotoBean photoBean = photos.get(position);
            File imageFile = new File(photoBean.getPath());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Pages are first drawn unrotated; a saved angle is applied only through loadImage
            // after a rotate click.
            Glide.with(PhotoPlayActivity.this)
                    .load(imageFile)
                    .apply(createRequestOptions())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Forgetting the angle here means a page rebuilt later is shown unrotated, and the map
            // only holds pages the pager still keeps.
            rotationMap.remove(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            Log.d("hjyyy", "setPrimaryItem: " + position);
            // The cast holds because instantiateItem always returns an ImageView.
            imageView = (ImageView) object;
            primaryIndex = position;
        }
    }

    /**
     * 控件点击事件
     *
     * @param view 控件
     */
    private void onControlClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.backButton) {
            finish();
        } else if (viewId == R.id.previousButton) {
            // currentIndex follows these buttons and each swipe (onPageSelected), within 0..size-1.
            if (currentIndex == 0) {
                // At either end a toast is shown and the index stays unchanged.
                ToastUtils.showShortToast(this, getString(R.string.first_hint_text));
            } else {
                --currentIndex;
                viewPager.setCurrentItem(currentIndex);
            }
        } else if (viewId == R.id.nextButton) {
            if (currentIndex == photos.size() - 1) {
                ToastUtils.showShortToast(this, getString(R.string.last_hint_text));
            } else {
                ++currentIndex;
                viewPager.setCurrentItem(currentIndex);
            }
        } else if (viewId == R.id.rotateLeftButton) {
            // Example: 0 turned left gives -90, wrapped to 270.
            rotation -= 90;
            if (rotation < 0) {
                rotation += 360;
            }
            rotateImage();
        } else if (viewId == R.id.rotateRightButton) {
            rotation += 90;
            // Example: 270 turned right gives 360, wrapped to 0, so angles stay within 0..270.
            if (rotation > 270) {
                rotation -= 360;
            }
            rotateImage();
        }
    }

    /**
     * 旋转图片
     */
    private void rotateImage() {
        loadingView.setVisibility(View.VISIBLE);
        // Stored under selectedIndex so onPageSelected can restore it when this page is selected
        // again.
        rotationMap.put(selectedIndex, rotation);
        // The pool task gets this click's angle and page, not fields the UI thread may change meanwhile.
        final int angle = rotation, index = selectedIndex;
        threadPoolManager.execute(() -> sendCurrentRotation(angle, index));
    }

    private void sendCommand(final int command, final byte[] data, final int length) {
        // Every outgoing command is sent from the pool, not from the calling thread.
        threadPoolManager.execute(()-> sendMessage(data, command, length));
    }

    private void sendMessage(byte[] data, int cmd, int length) {
        // Without data the fourth argument is 0; otherwise it is the whole array length.
        if(data == null) {
            sessionManager.sendMessage(cmd, null, length, 0);
        } else {
            sessionManager.sendMessage(cmd, data, length, data.length);
        }
    }

    /**
     * 自定义Transform
     */
    public static class RotateTransform extends BitmapTransformation {
        private float degrees;

        public RotateTransform(float degrees) {
            this.degrees = degrees;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toRotate, int outWidth, int outHeight) {
            Matrix matrix = new Matrix();
            // Rotates the whole source and ignores outWidth and outHeight; at 90 or 270 the sides
            // swap, so 400x300 becomes 300x400.
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(toRotate, 0, 0, toRotate.getWidth(), toRotate.getHeight(), matrix, true);
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
        }
    }

    /**
     * Callbacks from the session server; onPageChange moves to the UI thread before touching the
     * pager.
     */
    private MultimediaProcessor processorListener = new MultimediaProcessor() {
        @Override
        public void onPageChange(final int page) {
            runOnUiThread(()-> switchPage(page));
        }

        private void switchPage(int page) {
            // setCurrentItem reports the selection to onPageSelected before it returns, so the
            // flag is off exactly while the peer's own change is handled.
            notifyPage = false;
            viewPager.setCurrentItem(page);
            notifyPage = true;
        }

        @Override
        public void onClose() {
            finish();
        }
    };

    /**
     * Runs on the pool: queues the angle command, then posts loadImage for the page at index back
     * to the UI thread.
     */
    private void sendCurrentRotation(int angle, int index) {
        byte[] data = new byte[4];
        ByteUtils.writeBigEndianInt(angle, data, 0);
        sendCommand(8456, data, 0);
        PhotoBean photoBean = photos.get(index);
        runOnUiThread(()-> loadImage(photoBean));
    }
}
