/*
 * Captures the phone screen and streams the encoded video over a TcpModule connection to a host
 * typed as host:port. Start asks for screen-capture consent; onActivityResult then builds the
 * ScreenRecorder, saves the address and connects on a new thread, which starts the timer and the
 * encoder. Encoded frames from recorderCallback go to the connected client and, while recording,
 * into an .h264 file; the client id set in messageProcessor gates every frame send. Other buttons
 * send fixed resolution messages, start a local HTTP file share and send its URL, and stopCapture
 * tears the stream down from several paths.
 */
package cn.synenia.jkf.screenshare.phone;

import session.MessageProcessor;

import app.utils.ByteUtils;
import app.utils.JsonUtils;
import app.utils.WeakHandler;

import app.screenrecord.ScreenRecorder;

import http.HttpServer;

import app.share.FileShareHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cn.synenia.jkf.fileshare.FilePlayMessageContent;
import cn.synenia.jkf.socket.TcpModule;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 推流测试界面
 *
 */
@SuppressWarnings("deprecation")
public class PushTestActivity extends AppCompatActivity implements WeakHandler.MessageListener{

    private EditText ipEditText;
    private Button startButton, stopButton;
    private TextView timerText;
    SharedPreferences prefs;
    private MediaProjectionManager projectionManager;
    ScreenRecorder screenEncoder;
    /**
     * Id of the connected client, set in onClientConnected and reset to 0 on disconnect; 0 stops
     * frame sends and skips the disconnect in stopCapture.
     */
    long clientId;
    TcpModule tcpModule = new TcpModule();
    /**
     * Delivers its messages to onMessage, which drives the on-screen timer.
     */
    WeakHandler timerHandler;
    private long startTime;
    /**
     * Non-null while a recording is active; toggleRecording and onDestroy test it.
     */
    private File recordFile;
    /**
     * Stays null if opening the file failed, and then frames are not written.
     */
    private FileOutputStream recordStream;
    private HttpServer httpServer;
    private FileShareHandler httpShare;
    private View smallScaleView, portraitView, hdView, recordView, httpView, shareView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_test);
        initViews(getWindow().getDecorView());
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        requestPermissions();
        // The processor is set before any connect, so connection callbacks reach messageProcessor.
        tcpModule.init();
        tcpModule.setMessageProcessor(messageProcessor);
        timerHandler = new WeakHandler(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 777 is the request code startCapture passes with the capture intent.
        if(requestCode == 777 && resultCode == Activity.RESULT_OK) {
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
            screenEncoder = new ScreenRecorder(this, projection, recorderCallback);
            String ipString = ipEditText.getEditableText().toString();
            String[] ipArray = null;
            // Example: "host:7000" gives that host and port 7000; "host:abc" keeps port 6666 but
            // uses the typed host; text without exactly one colon uses both defaults.
            if(!TextUtils.isEmpty(ipString)) {
                ipArray = ipString.split(":");
            }

            String ip = "192.168.10.117";
            String port = String.valueOf(6666);
            int nPort = 6666;
            if(ipArray != null && ipArray.length == 2) {
                ip = ipArray[0];
                port = ipArray[1];
                try {
                    nPort = Integer.parseInt(port);
                } catch (Exception e) {}
            }
            final String ipPort = ip + ":" + nPort;
            // The normalized host:port is saved under "ipsend" and written back into the field.
            prefs.edit().putString("ipsend", ipPort).apply();
            ipEditText.setText(ipPort);
            final String serverIp = ip;
            final int serverPort = nPort;
            // The connect blocks, so it runs on its own thread rather than the UI thread.
            new Thread(()-> connectServer(serverIp, serverPort)).start();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestPermissions() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.requestEach(
                android.Manifest.permission.CHANGE_WIFI_STATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.SYSTEM_ALERT_WINDOW
        ).subscribe(PushTestActivity::onPermissionResult);
    }

    private static void onPermissionResult(Permission permission) {
        if (permission.granted) {
        }
    }

    private void showStartFailure() {
        //reset buttons
        stopCapture(stopButton);
    }

    private void connectServer(String serverIp, int serverPort) {
        // The returned id is only tested for success (above 0); the field used by later sends is
        // filled in onClientConnected.
        long clientId = tcpModule.connect(serverIp, serverPort);
        if(clientId > 0) {
            Log.i("AAA", "Connect to server successful!");
            startTime = SystemClock.uptimeMillis();
            // First timer tick after 1 ms; onMessage reschedules itself from then on.
            timerHandler.sendEmptyMessageDelayed(1, 1);
            SystemClock.sleep(100);
            screenEncoder.startEncoderNoVirtualDisplay();
        } else {
            // On failure stopCapture resets buttons and state on the UI thread.
            runOnUiThread(this::showStartFailure);
        }
    }

    /**
     * 启动HTTP服务
     *
     * @param view 开启按钮
     */
    private void startHttpServer(View view) {
        // Only the first press that opens the server disables the button; after a failure (port
        // busy) it stays enabled for another try.
        if(httpServer == null) {
            try {
                httpServer = new HttpServer(8881);
                httpShare = FileShareHandler.create(httpServer);
                File dir = new File(Environment.getExternalStorageDirectory(), "wallpaper");
                String path = dir.getAbsolutePath();
                // File.list returns null when the folder is missing or unreadable; then no files
                // are shared but the server stays up.
                String[] names = dir.list();
                if (names != null) {
                    for (String file : names) {
                        // Each file is shared with its plain name as the second argument.
                        httpShare.addFile(new File(path, file).getPath(), file);
                    }
                }
                view.setEnabled(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void shareUrl(View view) {
        // Does nothing until startHttpServer has created the share.
        if(tcpModule == null || httpShare == null) {
            return;
        }
        FilePlayMessageContent playMessage = new FilePlayMessageContent();
        playMessage.setFileId(1);
        // The message carries file id 1 and the share's URL, sent as JSON text with command 8449
        // to the current client.
        playMessage.setUrl(httpShare.getUrl(this));
        String data = JsonUtils.toJson(playMessage);

        tcpModule.sendString(clientId, 8449, data);
    }

    /**
     * 设置HD分辨率
     *
     * @param view 设置按钮
     */
    private void sendHdResolution(View view) {
        // Layout shared with the other size messages: width at offset 0 and height at offset 4,
        // each big-endian; here 1280 by 720.
        byte[] data = new byte[8];
        ByteUtils.writeBigEndianInt(1280, data, 0);
        ByteUtils.writeBigEndianInt(720, data, 4);
        tcpModule.sendData(clientId, 8193, data, 0, 8);
    }

    /**
     * 设置分辨率100x100
     *
     * @param view 设置按钮
     */
    private void sendSmallScale(View view) {
        byte[] data = new byte[8];
        // Same 8-byte layout as the resolution messages but with a different command, here 100 by
        // 100.
        ByteUtils.writeBigEndianInt(100, data, 0);
        ByteUtils.writeBigEndianInt(100, data, 4);
        tcpModule.sendData(clientId, 16387, data, 0, 8);
    }

    /**
     * 开始录屏
     *
     * @param view 录屏按钮
     */
    private void toggleRecording(View view) {
        // No file means no recording yet: create one named from the uptime, open it and start
        // capture.
        if (recordFile == null) {
            recordFile = new File(Environment.getExternalStorageDirectory(),
                    "screenrecorder_" + SystemClock.uptimeMillis() + '.' + "h264");
            try {
                // If this fails recordStream stays null, so capture still starts but frames are
                // not saved.
                recordStream = new FileOutputStream(recordFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            startCapture(startButton);
        } else {
            // Capture stops first; closing and nulling the stream then ends writes, since
            // onEncodedData only writes while recordStream is set.
            stopCapture(stopButton);
            if(recordStream != null) try {
                recordStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            recordStream = null;
            recordFile = null;
        }

    }

    /**
     * 开始推流
     *
     * @param v 推送按钮
     */
    private void startCapture(View v) {
        // Consent is requested only when no encoder exists; the rest of the start happens in
        // onActivityResult.
        if(screenEncoder == null) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 777);
        }
    }

    /**
     * 停止推流
     *
     * @param view 停止按钮
     */
    private void stopCapture(View view) {
        // Also works when nothing runs: a missing encoder is skipped while buttons and timer are
        // reset anyway.
        ScreenRecorder recorder = screenEncoder;
        if(recorder != null) {
            recorder.stopEncoder(true);
            screenEncoder = null;
        }
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        timerHandler.cancelAll();
        long connectId = clientId;
        // 0 means no client, as set by onClientDisconnected.
        if(connectId != 0) {
            tcpModule.disconnect(connectId);
        }
    }

    /**
     * 恢复手机分辨率
     *
     * @param view 恢复按钮
     */
    private void sendPortraitResolution(View view) {
        // Same layout as sendHdResolution with the sides swapped: 720 by 1280.
        byte[] data = new byte[8];
        ByteUtils.writeBigEndianInt(720, data, 0);
        ByteUtils.writeBigEndianInt(1280, data, 4);
        tcpModule.sendData(clientId, 8193, data, 0, 8);
    }

    private void initViews(View view) {
        ipEditText = view.findViewById(R.id.ipEditText);
        startButton = view.findViewById(R.id.startButton);
        stopButton = view.findViewById(R.id.stopButton);
        timerText = view.findViewById(R.id.timerText);
        smallScaleView = view.findViewById(R.id.smallScaleButton);
        portraitView = view.findViewById(R.id.portraitButton);
        hdView = view.findViewById(R.id.hdResButton);
        recordView = view.findViewById(R.id.recordButton);
        httpView = view.findViewById(R.id.httpButton);
        shareView = view.findViewById(R.id.shareButton);
        startButton.setOnClickListener(this::startCapture);
        stopButton.setOnClickListener(this::stopCapture);
        smallScaleView.setOnClickListener(this::sendSmallScale);
        portraitView.setOnClickListener(this::sendPortraitResolution);
        hdView.setOnClickListener(this::sendHdResolution);
        recordView.setOnClickListener(this::toggleRecording);
        httpView.setOnClickListener(this::startHttpServer);
        shareView.setOnClickListener(this::shareUrl);
    }

    private ScreenRecorder.RecorderCallback recorderCallback = new ScreenRecorder.RecorderCallback() {
        @Override
        public void onEncodedData(ByteBuffer data, int size) {
            // Read once so each frame is sent to a single id even if a callback changes the field
            // meanwhile.
            long clientId = PushTestActivity.this.clientId;
            if(clientId != 0) {
                tcpModule.sendVideoData(clientId, data);
            }
            if(recordStream != null) {
                Log.i("AAA", "save to file size=" + size);
                ((Buffer) data).flip();
                try {
                    recordStream.getChannel().write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError() {

        }
    };

    private MessageProcessor messageProcessor = new MessageProcessor() {
        @Override public void onClientConnected(long clientId, String address) {
            PushTestActivity.this.clientId = clientId;
            tcpModule.bindJniBuffer(clientId, true, false);
            Log.i("AAA", "New Clinet "+clientId+" --> IP="+address);
            tcpModule.sendClientInfo(clientId, "TestPush推流测试");
            byte[] data = new byte[8];
            // The encoder's current video size goes out in the 8-byte width and height layout, so
            // screenEncoder must be set before the connection completes.
            ByteUtils.writeBigEndianInt(screenEncoder.getConfig().videoWidth, data, 0);
            ByteUtils.writeBigEndianInt(screenEncoder.getConfig().videoHeight, data, 4);
            tcpModule.sendData(clientId, 8193, data, 0, 8);
        }
        private void resetStop() {
            stopCapture(stopButton);
        }
        @Override
        public void onClientDisconnected(long clientId, boolean remote) {
            // Clearing the id first stops frame sends and keeps stopCapture from disconnecting
            // again.
            PushTestActivity.this.clientId = 0;
            // stopCapture touches the buttons, so it is posted to the UI thread.
            runOnUiThread(this::resetStop);
        }

        @Override
        public void onStringMessage(long clientId, String text) {
        }
    };

    @Override
    public void onMessage(Message message) {
        // Example: 3 725 123 ms gives ms 123, hour 1, min 2, sec 5, shown as "1:2:5.123"; minutes
        // show whenever hours do, and ms always has three digits ("5.007").
        long duration = SystemClock.uptimeMillis() - startTime;
        long ms = duration % 1000;
        duration /= 1000;
        long hour = duration / 3600;
        duration = duration - hour * 3600;
        long min = duration / 60;
        duration = duration - min * 60;
        long sec = duration;
        StringBuilder sb = new StringBuilder();
        if(hour > 0) {
            sb.append(hour).append(":");
        }
        if(hour > 0 || min > 0) {
            sb.append(min).append(":");
        }
        sb.append(sec).append(".");
        sb.append(String.format("%03d", ms));
        timerText.setText(sb.toString());
        // Rescheduling after each update keeps the timer ticking until stopCapture calls
        // cancelAll.
        timerHandler.sendEmptyMessageDelayed(1, 1);
    }

    /**
     * Leaving the screen ends the stream (and the recording) and closes the HTTP server.
     */
    @Override
    protected void onDestroy() {
        // toggleRecording calls stopCapture itself, so either branch stops capture once, and an
        // open recording file is closed too.
        if (recordFile != null) {
            toggleRecording(recordView);
        } else {
            stopCapture(stopButton);
        }
        if (httpServer != null) {
            httpServer.stop();
        }
        // Destroyed last, after any disconnect above.
        tcpModule.destroy();
        super.onDestroy();
    }

    /**
     * 监听屏幕方向变化
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only while an encoder with a config exists; the size is read after setOrientation
        // and sent to the current client.
        if(tcpModule != null && screenEncoder != null && screenEncoder.getConfig() != null) {
            screenEncoder.setOrientation(newConfig.orientation);
            byte[] data = new byte[8];
            ByteUtils.writeBigEndianInt(screenEncoder.getConfig().videoWidth, data, 0);
            ByteUtils.writeBigEndianInt(screenEncoder.getConfig().videoHeight, data, 4);
            tcpModule.sendData(clientId, 8193, data, 0, 8);
        }
    }
}
