/*
 * Works out the recording width, height and frame rate from a quality level, the Wi-Fi band,
 * caller caps, the screen's real size and the orientation. configure stores the caps and
 * recomputes at once, so setLandscape must be called before configure to take effect;
 * setDisplaySize overwrites the size directly and leaves fps alone. Later stages override earlier
 * ones: level, then the Wi-Fi fallback, caps, screen scaling, the MT8788 table, the even
 * adjustment, and last the 1026 landscape case.
 */
package app.screenrecord;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import app.utils.AppConfig;
import app.utils.AppUtils;

public class VideoConfig {
    public int videoWidth = AppUtils.roundUpTo16(1080);
    public int videoHeight = AppUtils.roundUpTo16(1920);
    private Context context;
    /**
     * Values of zero or less leave fps uncapped.
     */
    public int maxFps;//限制的最大帧率
    /**
     * Zero or less on either side disables the size cap.
     */
    public int maxWidth, maxHeight;
    public int fps=15;
    private int orientation=Configuration.ORIENTATION_PORTRAIT;
    public int level=5;
    /**
     * Set through setLandscape and read only in computeVideoSize.
     */
    private boolean landscape=false;

    public VideoConfig(Context context) {
        this.context = context;
    }

    private void computeVideoSize() {
        int baseWidth = 1280, baseHeight = 720;//默认720p

        if (level == 0 || level == 1 || level == 2) {
            //720p 15帧
            fps = 15;
        } else if (level == 3) {
            //1366*768
            baseWidth=1366;
            baseHeight=768;
            fps = 15;
        } else if (level == 4) {
            //1366*768
            baseWidth=1366;
            baseHeight=768;
            fps = 15;
        } else {
            //其他档位使用1080p 30帧
            baseWidth=1920;
            baseHeight=1080;
            fps = 30;
        }

        if(!AppUtils.is5GhzWifi(context)){
            //不满足条件时回退到720p 15帧
            fps = 15;
            baseWidth = 1280;
            baseHeight = 720;
        }

        //最大宽高
        if (maxWidth > 0 && maxHeight > 0) {
            // Caps are matched by long and short side, so 1080x2400 and 2400x1080 both give a 2400
            // long cap and a 1080 short cap; with level 5 that keeps 1920x1080.
            if (maxHeight > maxWidth) {//较大的一边限制宽，较小的一边限制高
                baseWidth = Math.min(baseWidth, maxHeight);
                baseHeight = Math.min(baseHeight, maxWidth);
            } else {
                baseWidth = Math.min(baseWidth, maxWidth);
                baseHeight = Math.min(baseHeight, maxHeight);
            }
        }

        if (maxFps > 0) {
            fps = Math.min(fps, maxFps);//控制帧率
        }

        // getRealMetrics gives the full display size, including areas taken by system bars.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        int realWidth = displayMetrics.widthPixels;//屏幕真实分辨率
        int realHeight = displayMetrics.heightPixels;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (landscape) {
                videoWidth = 1280;
                videoHeight = realHeight * 1280 / realWidth;
            } else {
                videoWidth = baseWidth;
                videoHeight = realHeight * baseWidth / realWidth;
            }
        }else {
            if (landscape) {
                videoWidth = 720;
                videoHeight = realHeight * 720 / realWidth;
            } else {//宽按屏幕比例缩放，高取基准宽
                // With level 5 on 5 GHz Wi-Fi, no caps and a 1080x2400 screen: 1080*1920/2400 =
                // 864, giving 864x1920; baseHeight does not feed this result, and integer division
                // truncates.
                videoWidth = realWidth * baseWidth / realHeight;
                videoHeight = baseWidth;
            }
        }

        //MT8788设备按level固定分辨率和帧率
        if(AppConfig.isMt8788Cpu() ){
            // This replaces size and fps outright, so maxFps, the caps and the Wi-Fi fallback do
            // not apply on such devices.
            if(level==0 || level==1 || level==2 || level==3 || level==4 ){
                fps = 15;
                videoWidth=1280;
                videoHeight=720;
            }else{
                fps = 30;
                videoWidth=1920;
                videoHeight=1080;
            }
        }

        //视频不支持奇数块
        if (videoWidth % 2 == 1) videoWidth--;
        if (videoHeight % 2 == 1) videoHeight--;
        // Runs after the even adjustment, so these values are not made even.
        if(AppConfig.isProduct1026() && orientation == Configuration.ORIENTATION_LANDSCAPE){
            //1026产品横屏时直接使用基准宽高
            videoHeight=baseHeight;
            videoWidth=baseWidth;
        }
        Log.d("VideoConfig", "videoW: " + videoWidth + ", videoH: " + videoHeight);
    }

    public int getOrientation(){
        return orientation;
    }

    public void configure(int maxWidth, int maxHeight,int level,int maxFps,int orientation) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.level=level;
        this.maxFps=maxFps;
        this.orientation=orientation;

        computeVideoSize();
    }

    public void setLandscape(boolean land){
        this.landscape=land;
    }



    /**
     * 宽高转换成能被16整除
     */
    public void setDisplaySize(int width, int height) {
        videoHeight = AppUtils.roundUpTo16(height);
        videoWidth = AppUtils.roundUpTo16(width);
    }




}
