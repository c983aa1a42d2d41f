package cn.synenia.jkf.socket;

import session.BaseMultimediaProcessor;
import core.BufferManager;
import session.SpeakerControlProcessor;
import session.ControllerCallback;
import session.FileShareProcessor;
import session.MessageProcessor;
import session.MultimediaProcessor;
import session.RemoteInputCallback;
import session.ScreenCallback;
import session.ScreenshotProcessor;
import session.SessionManager;
import session.TalkProcessor;

import app.utils.ByteUtils;

import mediaparser.VideoHeader;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.attrs.BaseApplication;

/**
 *
 * This class wraps tcp native interface
 */
public class TcpModule {

    static {
        System.loadLibrary("socket-lib");
    }

    private BufferManager bufferManager = new BufferManager();

    /**
     * This is the native module handle from nativeInit. It is 0 before init() and after destroy().
     */
    private long ptr;
    /**
     * This is the last non-empty name given to sendClientInfo, and it is reused when 0x200F asks
     * for client info.
     */
    private String clientName;

    // Message processors
    private MessageProcessor messageProcessor;
    private MultimediaProcessor multimediaProcessor;
    private ScreenshotProcessor screenshotProcessor;
    private TalkProcessor wirelessTalkProcessor;
    private RemoteInputCallback remoteInputProcessor;
    private ControllerCallback controllerProcessor;
    private BaseMultimediaProcessor baseMultimediaProcessor;
    private SpeakerControlProcessor speakerControlProcessor;
    private FileShareProcessor fileShareProcessor;
    private ScreenCallback tvScreenProcessor;

    /**
     * Binds direct buffers for the client's video and/or audio data to the socket layer.
     * @param address The client address
     * @param isVideo true if we need a video buffer.
     * @param isAudio true if we need a audio buffer.
     * @return the result of binding the buffers in the socket layer.
     */
    public boolean bindJniBuffer(long address, boolean isVideo, boolean isAudio) {
        ByteBuffer videoBuffer = null;
        ByteBuffer audioBuffer = null;
        if (isVideo) {
           videoBuffer = bufferManager.getVideoBuffer(address, true);
        }
        if (isAudio) {
           audioBuffer = bufferManager.getAudioBuffer(address, true);
        }
        // Each length is passed as 0 when its buffer was not requested, so the native side
        // receives a zero-length slot instead of a size for a missing buffer. The sizes are
        // 2097152 bytes (2 × 1024 × 1024) for video and 32768 bytes (32 × 1024) for audio, and
        // must match the capacity BufferManager gives these buffers.
        return nativeBindMediaBuffer(ptr, address,
                videoBuffer, videoBuffer != null ? 2097152 : 0,
                audioBuffer, audioBuffer != null ? 32768 : 0);
    }

    public long connect(String remoteDeviceName, int remotePort) {
        return nativeConnect(ptr, remoteDeviceName, remotePort);
    }

    /**
     * The native layer is torn down before the Java buffers bound to it are cleared. ptr is then
     * zeroed so it no longer holds the destroyed handle.
     */
    public void destroy() {
        nativeDestroy(ptr);
        bufferManager.clear();
        ptr = 0;
    }

    public boolean disconnect(long address) {
        return nativeDisconnect(ptr, address);
    }

    /**
     * This must run before any other call. Every native call takes ptr, which stays 0 until then.
     */
    public void init() {
        ptr = nativeInit();
    }

    /**
     * Notifies the message, multimedia and wireless talk processors of an interruption.
     */
    public void notifyInterrupt() {
        // The message processor is called without a null check, so it must be set before an
        // interrupt arrives.
        messageProcessor.onStopMirror();
        if (multimediaProcessor != null) {
            multimediaProcessor.onClose();
        }
        if (wirelessTalkProcessor!=null){
            wirelessTalkProcessor.onPausePreview();
        }
    }

    /**
     * The method to receive jni events.
     * @param address Client address
     * @param messageType Message type
     * @param attachment Message attach. It may be a string, it may be a buffer
     * @param offset Message offset
     * @param length Message length
     * @return Always zero.
     */
    @SuppressWarnings("unused")
    public long onJniMessageReceived(long address, int messageType, Object attachment,
                                     long offset, int length) {
        // Until a message processor is set, every event is ignored, including disconnects, so no
        // per-client buffers are released on that path.
        if (messageProcessor == null) {
            return 0;
        }
        Log.d("xzc_debug","onJniMessageReceived->type: "+Integer.toHexString(messageType));
        switch (messageType) {
            // new client
            case 1:
                // Every new client starts out marked as "kshare_Starter". A later 0x9000 message
                // replaces this with the reported version.
                messageProcessor.onVersionReceived(address, "kshare_Starter");
                Log.d("xzc","MSG_NEW_CLIENT: kshare_Starter");
                messageProcessor.onClientConnected(address, (String) attachment);
                BaseApplication.videoHeader = null;
                break;
            // remote closed
            case 2:
                // The boolean passed is just whether the event came with an attachment.
                messageProcessor.onClientDisconnected(address, attachment != null);
                ///重置变量
                bufferManager.releaseVideoBuffer(address);
                bufferManager.releaseAudioBuffer(address);
                if (tvScreenProcessor != null) {
                    tvScreenProcessor.onDisconnected();
                }
                if (multimediaProcessor!=null){
                    multimediaProcessor.onClose();
                }
                if(screenshotProcessor!=null){
                    screenshotProcessor.onSessionClosed();
                }
                if(wirelessTalkProcessor!=null){
                    wirelessTalkProcessor.onDisconnected();
                }
                if(remoteInputProcessor!=null){
                    remoteInputProcessor.onExit();
                }
                if(controllerProcessor!=null){
                    controllerProcessor.onExit();
                }
                if(baseMultimediaProcessor!=null){
                    baseMultimediaProcessor.onCloseRequested();
                }
                BaseApplication.videoHeader=null;
                break;
            case 3:
                messageProcessor.onStringMessage(address, (String) attachment);
                break;
            case 4:
                messageProcessor.onScreenCodeChanged(new String((byte[]) attachment));
                break;
            case 5:
                if (hasBytes(attachment, 4)) {
                    messageProcessor.onFunctionController(ByteUtils.readBigEndianIntAt((byte[]) attachment, 0));
                }
                break;
            case 6:
                if (hasBytes(attachment, 4)) {
                    messageProcessor.onModeChanged(ByteUtils.readBigEndianIntAt((byte[]) attachment, 0));
                }
                break;
            // kshare version
            case 0x9000:
                if (!hasBytes(attachment, 4)) {
                    break;
                }
                // The whole attachment is read as one big-endian int. Any value not listed,
                // including 0x05, falls to the default name.
                int version = ByteUtils.readBigEndianInt((byte[]) attachment);
                String clientVersion;
                switch (version) {
                    case 0x02:
                        clientVersion = "kshare_TL";
                        break;

                    case 0x03:
                        clientVersion = "kshare_TB";
                        break;
                    case 0x04:
                        clientVersion = "kshare_TP";
                        break;
                    case 0x06:
                        clientVersion = "kshareTrialMode";
                        break;
                    case 0x07:
                        clientVersion = "kshare_Starter";
                        break;
                    case 0x08:
                        clientVersion = "display_1";
                        break;
                    default:
                        clientVersion = "kshare_co_screeener";
                }
                Log.d("xzc","MSG_KSHARE_VERSION: "+clientVersion);
                messageProcessor.onVersionReceived(address, clientVersion);
                break;
            // video header
            case 0x11:
                VideoHeader header = new VideoHeader();
                // No length or type check is done here; the attachment must be a byte[] holding at
                // least `length` bytes.
                header.parse((byte[]) attachment, length);
                Log.d("hjy", "min: " + header.getBitRate());
                // The header is stored in videoHeader even when the bitrate is 66 or lower. Only
                // the acceptance callback depends on the threshold.
                if (header.getBitRate() > 66) {
                    if (null != messageProcessor) {
                        messageProcessor.onShowTip();
                    }
                }
                BaseApplication.videoHeader = header;
                break;
            case 0x2001:
                if (!hasBytes(attachment, 8)) {
                    break;
                }
                byte[] data = (byte[]) attachment;
                // The two big-endian ints at offsets 0 and 4 go unchanged to both the pointer
                // event and the screen-size callback.
                messageProcessor.onPointerEvent(address,
                        ByteUtils.readBigEndianIntAt(data, 0),
                        ByteUtils.readBigEndianIntAt(data, 4));
                if (tvScreenProcessor != null) {
                    tvScreenProcessor.onVideoSizeChanged(address,
                            ByteUtils.readBigEndianIntAt(data, 0),
                            ByteUtils.readBigEndianIntAt(data, 4));
                }
                break;
            // video data
            case 0x2002:
                ByteBuffer videoBuffer = bufferManager.getVideoBuffer(address, false);
                // The native layer has already written this frame into the buffer bound for this
                // client. The length must fit the buffer's capacity, or limit() would throw;
                // frames that don't fit, or arrive with no bound buffer, are dropped silently.
                if (videoBuffer != null && length >= 0 && length <= videoBuffer.capacity()) {
                    // The position is reset to 0 and the limit set to the frame length so
                    // consumers read exactly this frame, not leftovers from a longer earlier one.
                    // The same buffer is reused for every frame, so consumers must finish with it
                    // before the next event.
                    videoBuffer.position(0);
                    videoBuffer.limit(length);
                    messageProcessor.onVideoData(address, videoBuffer, length);
                    if (tvScreenProcessor != null) {
                        tvScreenProcessor.onVideoData(address, videoBuffer, length);
                    }
                }
                break;
            // audio data
            case 0x2003:
                ByteBuffer audioBuffer = bufferManager.getAudioBuffer(address, false);
                if (audioBuffer != null && length >= 0 && length <= audioBuffer.capacity()) {
                    audioBuffer.position(0);
                    audioBuffer.limit(length);
                    messageProcessor.onAudioData(address, audioBuffer, length);
                    if (tvScreenProcessor != null) {
                        tvScreenProcessor.onAudioData(address, audioBuffer, length);
                    }
                }
                break;
            case 0x2008:
                // The base processor is stopped and talk started before the session callback runs,
                // so those two see the new session first.
                if(baseMultimediaProcessor!=null){
                    baseMultimediaProcessor.onExitRequested();
                }
                if(wirelessTalkProcessor!=null){
                    wirelessTalkProcessor.onStartRequested();
                }
                // Up to five ints are decoded from the attachment. If decoding fails, or the first
                // int is below 0x10, all four session values become 0. For example, a first int of
                // 0x0F sends onRequestMirror(0, 0, 0, 0).
                int[] requestParams = ByteUtils.toIntArray(attachment, length, 5);
                if (requestParams == null || requestParams[0] < 0x10) {
                    requestParams = new int[]{0, 0, 0, 0, 0};
                }
                messageProcessor.onRequestMirror(requestParams[1], requestParams[2], requestParams[3], requestParams[4]);
                break;
            case 0x2009:
                notifyInterrupt();
                break;
            case 0x200E:
                // We update the param.
                int[] params = ByteUtils.toIntArray(attachment, length, 5);
                // This uses the same rule as 0x2008: a missing or short payload, or a first int
                // below 0x10, gives four zeros.
                if (params == null || params[0] < 0x10) {
                    params = new int[]{0, 0, 0, 0, 0};
                }
                messageProcessor.onRequestQuality(params[1], params[2], params[3], params[4]);
                // Talk resumes only after the session update has been delivered.
                if(wirelessTalkProcessor!=null){
                    wirelessTalkProcessor.onTalkResume();
                }
                break;
            case 0x200F:
                // A null name makes sendClientInfo reuse the last non-empty name it was given.
                sendClientInfo(address, null);
                break;
            case 0x7028:
                // The client name is decoded with the platform default charset, not an explicit
                // one. onDeviceNameChanged is called only after the name is stored.
                SessionManager.getInstance().getCurrentDevice().setName(new String((byte[]) attachment));
                messageProcessor.onDeviceNameChanged();
                break;

            // screenshot
            case 0x5001:
                if (screenshotProcessor != null) {
                    screenshotProcessor.onScreenshotData(address, attachment);
                }
                break;
            case 0x5002:
                if (screenshotProcessor != null) {
                    screenshotProcessor.onScreenshotFailed();
                }
                break;

            // media
            case 0x2102:
                if (multimediaProcessor != null) {
                    multimediaProcessor.onClose();
                }
                break;
            case 0x2103:
                if (multimediaProcessor != null && hasBytes(attachment, 4)) {
                    multimediaProcessor.onPageChange(ByteUtils.readBigEndianIntAt((byte[]) attachment, 0));
                }
                break;
            case 0x2104:
                if (multimediaProcessor != null && hasBytes(attachment, 4)) {
                    multimediaProcessor.onProgressChanged(ByteUtils.readBigEndianIntAt((byte[]) attachment, 0));
                }
                break;
            case 0x2105:
                if (multimediaProcessor != null && hasBytes(attachment, 4)) {
                    multimediaProcessor.onPlayStateChanged(ByteUtils.readBigEndianIntAt((byte[]) attachment, 0));
                }
                break;
            case 0x2107:
                if (multimediaProcessor != null) {
                    multimediaProcessor.onFinish();
                }
                break;

            // file share
            case 0x2109:
                Log.d("xzc", "onJniMessageReceived: MSG_FILE_SHARE_SUCCESS_PLAYFILE");
                if (fileShareProcessor != null) {
                    fileShareProcessor.onShareStarted();
                }
                break;
            case 0x210A:
                Log.d("xzc", "onJniMessageReceived: MSG_FILE_SHARE_FAIL_PLAYFILE");
                if (fileShareProcessor != null) {
                    fileShareProcessor.onShareFailed();
                }
                break;

            // screen
            case 10:
                if (tvScreenProcessor != null) {
                    byte[] errorData = (byte[]) attachment;
                    // A payload shorter than 4 bytes is reported as 0, not ignored. A null
                    // attachment would throw here.
                    if (errorData.length < 4) {
                        tvScreenProcessor.onError(0);
                    } else {
                        tvScreenProcessor.onError(ByteUtils.readBigEndianIntAt(errorData, 0));
                    }
                }
                break;
            case 9:
                if (tvScreenProcessor != null) {
                    tvScreenProcessor.onDisconnected();
                }
                break;
            case 13:
                if (tvScreenProcessor != null) {
                    // Only a payload of at least 4 bytes whose first int is non-zero starts the
                    // screen. Anything else, including null, stops it. In both cases every other
                    // processor is reset afterwards.
                    if (attachment != null) {
                        byte[] dataScreenState = (byte[]) attachment;
                        if (dataScreenState.length >= 4 && ByteUtils.readBigEndianIntAt(dataScreenState, 0) != 0) {
                            tvScreenProcessor.onSpeakerChanged(false);
                        } else {
                            tvScreenProcessor.onDisconnected();
                        }
                    } else {
                        tvScreenProcessor.onDisconnected();
                    }
                }
                if (remoteInputProcessor != null) {
                    remoteInputProcessor.onExit();
                }
                if (controllerProcessor != null) {
                    controllerProcessor.onExit();
                }
                if (speakerControlProcessor != null) {
                    speakerControlProcessor.onRestartRequest();
                }
                if (wirelessTalkProcessor != null) {
                    wirelessTalkProcessor.onCloseRequested();
                }
                if (screenshotProcessor != null) {
                    screenshotProcessor.onSessionEnded();
                }
                break;

            // Controller
            case 0x400E:
                if (controllerProcessor != null) {
                    controllerProcessor.onAppsChanged(new String((byte[]) attachment));
                }
                break;
            case 0x400C:
                if (controllerProcessor != null && hasBytes(attachment, 4)) {
                    controllerProcessor.onProgress(ByteUtils.readBigEndianIntAt((byte[]) attachment, 0));
                }
                break;

            // Speakers
            case 0x1005:
                if (speakerControlProcessor != null) {
                    speakerControlProcessor.onStartRequest();
                }

                // A speaker start also starts the screen, passing true where the 13 message passes
                // false.
                if (tvScreenProcessor != null) {
                    tvScreenProcessor.onSpeakerChanged(true);
                }
                break;
            case 0x1007:
                if (speakerControlProcessor != null && hasBytes(attachment, 4)) {
                    speakerControlProcessor.onCameraStateChanged(ByteUtils.readBigEndianInt((byte[]) attachment));
                }
                break;
            case 0x1009:
                if (speakerControlProcessor != null && hasBytes(attachment, 4)) {
                    speakerControlProcessor.onSpeakerStateChanged(ByteUtils.readBigEndianInt((byte[]) attachment));
                }
                break;
            case 0x1006:
                if (speakerControlProcessor != null) {
                    speakerControlProcessor.onUserListReceived(new String((byte[]) attachment));
                }
                break;

            // wireless talk change
            case 0x1008:
                Log.d("xzc", "onJniMessageReceived: MSG_WIRELESS_TALK_CHANGE ");
                if (speakerControlProcessor != null && hasBytes(attachment, 4)) {
                    speakerControlProcessor.onMicStateChanged(ByteUtils.readBigEndianInt((byte[]) attachment));
                }
                break;
            // wireless talk not supported
            case 0x6003:
                Log.d("xzc", "onJniMessageReceived: MSG_WIRELESS_TALK_NOT_SUPPORT");
                if(wirelessTalkProcessor!=null){
                    wirelessTalkProcessor.onTalkStopped();
                }
                break;
            case 12:
                if (hasBytes(attachment, 4)) {
                    messageProcessor.onFunctionResult(ByteUtils.readBigEndianIntAt((byte[]) attachment, 0));
                }
                break;

            case 14:
                messageProcessor.onRequestDeviceName();
                break;
            case 15:
                messageProcessor.onConnectionLost();
                break;
        }
        // Every message type, handled or not, returns 0.
        return 0;
    }

    /**
     * This returns false for null and for any attachment that is not a byte[], so callers can cast
     * only after it passes.
     */
    private static boolean hasBytes(Object attachment, int minLength) {
        return attachment instanceof byte[] && ((byte[]) attachment).length >= minLength;
    }

    public int sendAudioData(long address, ByteBuffer data) {
        // The data is copied into the bound audio buffer, and the native side reads from there.
        // That is why the send passes a null array and only a length.
        ByteBuffer audioBuffer = bufferManager.getAudioBuffer(address, true);
        try {
            audioBuffer.clear();
            audioBuffer.put(data);
        } catch (Exception e) {
            e.printStackTrace();
            // A chunk larger than the bound buffer is not sent.
            return -1;
        }
        // The length sent is the number of bytes copied.
        return nativeSend(ptr, address, 0x2003,
                null, 0, audioBuffer.position());
    }

    public void sendClientInfo(long address, String clientName) {
        // A null or empty name keeps the previously stored name, which stays null until a
        // non-empty one is given.
        if (!TextUtils.isEmpty(clientName)) {
            this.clientName = clientName;
        }
        // 0x42 is passed as the capability value on every call.
        nativeSendClientInfo(ptr, address, Build.VERSION.BASE_OS, 0x42, this.clientName);
    }

    public int sendData(long address, int type, byte[] data, int offset, int length) {
        return nativeSend(ptr, address, type, data, offset, length);
    }

    public int sendString(long address, int type, String info) {
        // A null or empty string is sent as a message with no payload.
        if (TextUtils.isEmpty(info)) {
            return sendData(address, type, null, 0, 0);
        }
        // Strings are always sent as UTF-8 bytes.
        byte[] infoBytes = info.getBytes(StandardCharsets.UTF_8);
        return sendData(address, type, infoBytes, 0, infoBytes.length);
    }

    public int sendVideoData(long address, ByteBuffer data) {
        // The data is copied into the bound video buffer, and the native side sends from it. The
        // length sent is the number of bytes copied.
        ByteBuffer videoBuffer = bufferManager.getVideoBuffer(address, true);
        try {
            videoBuffer.clear();
            videoBuffer.put(data);
        } catch (Exception e) {
            e.printStackTrace();
            // A frame larger than the bound buffer is not sent.
            return -1;
        }
        return nativeSend(ptr, address, 0x2002,
                null, 0, videoBuffer.position());
    }

    public void setBaseMultimediaProcessor(BaseMultimediaProcessor baseMultimediaProcessor) {
        this.baseMultimediaProcessor = baseMultimediaProcessor;
    }

    public void setControllerProcessor(ControllerCallback controllerProcessor) {
        this.controllerProcessor = controllerProcessor;
    }

    public void setFileShareProcessor(FileShareProcessor fileShareProcessor) {
        this.fileShareProcessor = fileShareProcessor;
    }

    /**
     * Tells the socket layer whether the media decoder for a client is ready.
     * @param address The client address.
     * @param isReady If video/audio decoder is ready
     */
    public void setMediaPlayerReady(long address, boolean isReady) {
        setMediaDecoderReady(ptr, address, isReady);
    }

    public void setMessageProcessor(MessageProcessor messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    public void setMultimediaProcessor(MultimediaProcessor multimediaProcessor) {
        this.multimediaProcessor = multimediaProcessor;
    }

    public void setRemoteInputProcessor(RemoteInputCallback remoteInputProcessor) {
        this.remoteInputProcessor = remoteInputProcessor;
    }

    public void setScreenshotProcessor(ScreenshotProcessor screenshotProcessor) {
        this.screenshotProcessor = screenshotProcessor;
    }

    public void setSpeakerControlProcessor(SpeakerControlProcessor speakerControlProcessor) {
        this.speakerControlProcessor = speakerControlProcessor;
    }

    public void setTvScreenProcessor(ScreenCallback tvScreenProcessor) {
        this.tvScreenProcessor = tvScreenProcessor;
    }

    public void setUdpSupport(long address, boolean video, boolean audio, boolean modefromUdp) {
        nativeSetUdpSupport(ptr, address, video, audio, modefromUdp);
    }

    public void setWirelessTalkProcessor(TalkProcessor wirelessTalkProcessor) {
        this.wirelessTalkProcessor = wirelessTalkProcessor;
    }

    public boolean startServer(int port) {
        return nativeStartServer(ptr, port);
    }

    public boolean stopServer() {
        return nativeStopServer(ptr);
    }

    /// JNI part

    /**
     * Initialize the socket layer.
     * @return the global module pointer which should be kept by the caller,
     * and should pass in as the first parameter to every function call.
     */
    private native long nativeInit();

    /**
     * Destroy socket layer.
     * @param ptr The global module pointer.
     */
    private native void nativeDestroy(long ptr);

    /**
     * Start service for devices to connect.
     * @param ptr The global module pointer.
     * @param port Which port to listen to.
     * @return true if start success, otherwise false.
     */
    private native boolean nativeStartServer(long ptr, int port);

    /**
     * Stop the started service.
     * @param ptr The global module pointer
     * @return true if stop success, otherwise false
     */
    private native boolean nativeStopServer(long ptr);

    /**
     * Try to connect an device
     * @param ptr The global module pointer.
     * @param address Remote host.
     * @param port Remote server port.
     */
    private native long nativeConnect(long ptr, String address, int port);

    /**
     * Disconnect a remote device.
     * @param ptr The global module pointer.
     * @param address Remote client address.
     */
    private native boolean nativeDisconnect(long ptr, long address);

    /**
     * Send a normal tlv message to a client device.
     * @param ptr The gloal module pointer.
     * @param address Remote client address.
     * @param type Message type.
     * @param data Message data.
     * @param offset The data offset.
     * @param length Data length.
     * @return The native result code.
     */
    private native int nativeSend(long ptr, long address, int type, byte[] data, int offset, int length);

    /**
     * Send a client info message to the remote device.
     * @param ptr The global module pointer.
     * @param address Remote client address.
     * @param os Client os name.
     * @param urlSupport Client capability value.
     * @param deviceName Device name.
     */
    private native void nativeSendClientInfo(long ptr, long address, String os, int urlSupport, String deviceName);

    /**
     * Bind an video or audio direct buffer created from java context.
     * @param ptr The global module pointer.
     * @param address Remote client address.
     * @param videoBuffer A java direct buffer which is used to receive video data.
     * @param videoBufferLength The video buffer length
     * @param audioBuffer A java direct buffer which is used to receive audio data.
     * @param audioBufferLength The audio buffer length
     * @return If bind buffer success, otherwise false
     */
    private native boolean nativeBindMediaBuffer(long ptr, long address, Object videoBuffer,
                                                 int videoBufferLength, Object audioBuffer,
                                                 int audioBufferLength);

    /**
     * Set decoder status.
     * @param ptr The global module pointer.
     * @param address Remote client address.
     * @param setReady If the decoder is ready.
     */
    private native void setMediaDecoderReady(long ptr, long address, boolean setReady);

    /**
     * Set UDP support for a client.
     * @param ptr The global module pointer.
     * @param address Remote client address.
     */
    private native int nativeSetUdpSupport(long ptr, long address, boolean video, boolean audio, boolean modefromUdp);

}
