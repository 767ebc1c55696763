/*
 * Connects a BleManager link to decoded device replies and fans them out to listeners. Bytes from
 * BleManager's data callback go to the codec, which hands each decoded reply to rawListener.
 * rawListener derives a case value from the codec's current command byte and forwards the result
 * flag and body to commandCallback and/or one of many public callback fields. Case 98 parses a
 * typed frame into one of the frame fields and records frameType, which getFrame reads back. The
 * methods that send a request store their callback before writing, and most state sits in public
 * fields the caller can read or assign directly.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.command;

import android.content.Context;

import cn.zaltalor.sdk.wiiauth.util.dkble.BleManager.BleManager;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.AuthFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.ChallengeFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.DataFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.card.Iso14443bCard;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.ResultFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.SignFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.StatusFrame;
import cn.zaltalor.sdk.wiiauth.util.dkble.frame.TimeFrame;

public class BleCommandDispatcher {
    /**
     * General listener told alongside many specific callbacks; while it is null, only the specific
     * fields are notified. Assigned only through setCommandCallback.
     */
    private BleCommandCallback commandCallback = null;

    /**
     * Maps frameType back to the matching frame field. Type 0x06 returns resultFrame, never
     * statusFrame, and the initial 0 or an unknown type gives null. Every case 98 reply clears all
     * frame fields first, so a reply that fails parsing also makes this return null while
     * frameType still holds the older type.
     */
    public Object getFrame(){
        switch (frameType){
            case 0x01:
                return authFrame;
            case 0x02:
                return keyFrame;
            case 0x03:
                return timeFrame;
            case 0x04:
                return dataFrame;
            case 0x05:
                return challengeFrame;
            case 0x06:
                return resultFrame;
            case 0x07:
                return signFrame;
        }
        return null;
    }

    public BleManager bleManager;

    /**
     * Set only when a case 98 reply passes the validity and length checks. The type byte is
     * sign-extended into this int, so a type byte of 0x80 or above is stored as a negative number.
     */
    public int frameType;//最近一次收到的帧类型

    public AuthFrame authFrame;
    public DataFrame dataFrame;
    public ChallengeFrame challengeFrame;


    /**
     * Built from type 0x02 frames, whose payload array is left as four zero bytes.
     */
    public Iso14443bCard keyFrame;
    public TimeFrame timeFrame;
    public ResultFrame resultFrame;
    /**
     * Built from the same payload and policy arrays as resultFrame for type 0x06; getFrame never
     * returns it.
     */
    public StatusFrame statusFrame;
    public SignFrame signFrame;

    /**
     * Cleared on disconnect and overwritten by each case 99 reply; connect() does not touch it.
     */
    public boolean connected = false;
    /**
     * Field initializers have already created rawListener and codec when this body runs, so the
     * data callback registered here always has a codec to feed.
     */
    public BleCommandDispatcher(Context context) {
        bleManager = new BleManager(context);
        bleManager.setDataCallback(new BleManager.BleDataCallback() {
            @Override
            public void onData(byte[] value) {
                codec.receive(value);
            }
        });
        // A disconnect clears connected and reports true to both commandCallback.onStatus and
        // disconnectCallback.
        bleManager.setDisconnectCallback(new BleManager.BleDisconnectCallback() {
            @Override
            public void onDisconnected() {
                BleCommandDispatcher.this.connected = false;
                if (BleCommandDispatcher.this.commandCallback != null){
                    BleCommandDispatcher.this.commandCallback.onStatus(true);
                }
                if (BleCommandDispatcher.this.disconnectCallback != null){
                    BleCommandDispatcher.this.disconnectCallback.onDisconnect(true);
                }

            }
        });
    }

    /**
     * Only stores the listener; unlike the request methods, it writes nothing to the device.
     * Passing null stops the general notifications.
     */
    public void setCommandCallback(final BleCommandCallback commandCallback) {
        this.commandCallback = commandCallback;
    }

    /**
     * A null id returns silently with no callback. When BleManager refuses the connect call
     * outright, onFlag(false) is sent here; otherwise the outcome arrives later through
     * onConnectResult as onFlag(result).
     */
    public void connect(String deviceId) {
        if (deviceId ==null){
            return;
        }
        if (!bleManager.connect(deviceId, new BleManager.BleScanCallback() {
            @Override
            public void onConnectResult(boolean result) {
                // Without a commandCallback the connect outcome is dropped.
                if (BleCommandDispatcher.this.commandCallback != null) {
                    if (result) {
                        BleCommandDispatcher.this.commandCallback.onFlag(true);
                    } else {
                        BleCommandDispatcher.this.commandCallback.onFlag(false);
                    }
                }
            }
        })) {
            if (this.commandCallback != null) {
                this.commandCallback.onFlag(false);
            }
        }
    }

    /**
     * Runs for each reply the codec decodes, with its success flag and body. The reply kind is not
     * passed in but read from codec.getCommand() at call time.
     */
    private BleRawListener rawListener = new BleRawListener() {
        @Override
        public void onReceive(boolean result, byte[] data) {
            super.onReceive(result, data);
            // Subtracts one from the unsigned command byte and narrows the result back to a signed
            // byte, which is why the cases mix positive and negative values. Command 0x63 gives
            // 98, command 0xF1 gives 240, stored as -16, and command 0x00 gives -1, which no case
            // handles.
            final byte frame = (byte) ((codec.getCommand() & 0xff) - 1);
            switch (frame) {
                // Command 0x63, a typed frame. All frame fields are cleared before parsing, so
                // afterwards only the fields built from this reply are set.
                case 98:
                    authFrame = null;
                    dataFrame = null;
                    challengeFrame = null;
                    keyFrame = null;
                    timeFrame = null;
                    resultFrame = null;
                    statusFrame = null;
                    signFrame = null;
                    // Parsing needs a valid reply from the codec and a body at least as long as
                    // minFrameLength for its type byte; for example, a type 0x06 body must hold 8
                    // bytes. Failing any check reports false with type 0 and null arrays.
                    if (codec.isValid() && data != null && data.length > 0
                            && data.length >= minFrameLength(data[0])) {
                        frameType = data[0];
                        byte[] payload = null;
                        byte[] policy = null;

                        if (frameType== 0x01) {
                            //验证帧
                            payload = new byte[4];
                            System.arraycopy(data, 1, payload, 0, payload.length);
                            // Everything after the 4-byte payload goes into policy. For
                            // example, 9 bytes of data give a 4-byte payload and 4 policy bytes.
                            policy = new byte[data.length-1-4];
                            System.arraycopy(data, 1+payload.length, policy, 0, policy.length);
                            authFrame = new AuthFrame(BleCommandDispatcher.this, payload,policy);
                        }else if (frameType== 0x04){
                            payload = new byte[4];
                            System.arraycopy(data, 1, payload, 0, payload.length);
                            policy = new byte[data.length-1-4];
                            System.arraycopy(data, 1+payload.length, policy, 0, policy.length);
                            dataFrame = new DataFrame(BleCommandDispatcher.this, payload,policy);
                        }else if (frameType== 0x05){
                            payload = new byte[8];
                            // Only 8 payload bytes are copied. policy stays a single zero
                            // byte whatever follows in data.
                            policy = new byte[1];
                            System.arraycopy(data, 1, payload, 0, payload.length);
                            challengeFrame = new ChallengeFrame(BleCommandDispatcher.this, payload,policy);
                        }else if (frameType== 0x06){
                            //返回状态和结果
                            payload = new byte[7];
                            System.arraycopy(data, 1, payload, 0, payload.length);
                            // Policy takes whatever follows the 7 payload bytes; a body of exactly
                            // 8 bytes leaves it empty.
                            policy = new byte[data.length-1-payload.length];
                            System.arraycopy(data, 1+payload.length, policy, 0, policy.length);

                            // Type 0x06 fills two frame fields from the same two arrays.
                            statusFrame = new StatusFrame(BleCommandDispatcher.this, payload,policy);
                            resultFrame = new ResultFrame(BleCommandDispatcher.this, payload,policy);

                        }else if (frameType==0x07){
                            // Type 0x07 uses the same 7-byte payload layout as 0x06.
                            payload = new byte[7];
                            System.arraycopy(data, 1, payload, 0, payload.length);
                            policy = new byte[data.length-1-payload.length];
                            System.arraycopy(data, 1+payload.length, policy, 0, policy.length);
                            signFrame = new SignFrame(BleCommandDispatcher.this, payload,policy);
                        }else if (frameType==0x02){
                            // For types 0x02 and 0x03 the payload stays an unfilled 4-byte array.
                            // All bytes after the type byte go into policy.
                            payload = new byte[4];
                            policy = new byte[data.length-1];
                            System.arraycopy(data, 1, policy, 0, policy.length);
                            keyFrame = new Iso14443bCard(BleCommandDispatcher.this, payload,policy);
                        }else if (frameType==0x03){
                            payload = new byte[4];
                            policy = new byte[data.length-1];
                            System.arraycopy(data, 1, policy, 0, policy.length);
                            timeFrame = new TimeFrame(BleCommandDispatcher.this, payload,policy);
                        }else {
                            if (BleCommandDispatcher.this.commandCallback != null) {
                                BleCommandDispatcher.this.commandCallback.onFrame(false, frameType, null, null);
                            }
                            if (BleCommandDispatcher.this.errorCallback != null) {
                                BleCommandDispatcher.this.errorCallback.onError(false, frameType, null,null);
                            }
                            break;
                        }
                        // Success goes to both listeners with result true and the same payload and
                        // policy arrays given to the frame constructor, so errorCallback receives
                        // successes as well as failures.
                        if (BleCommandDispatcher.this.commandCallback != null) {
                            BleCommandDispatcher.this.commandCallback.onFrame(true, frameType, payload,policy);
                        }
                        if (BleCommandDispatcher.this.errorCallback != null) {
                            BleCommandDispatcher.this.errorCallback.onError(true, frameType, payload,policy);
                        }
                    }else {
                        // Reached for an invalid reply, a null or empty body, or a body too short
                        // for its type.
                        if (BleCommandDispatcher.this.commandCallback != null) {
                            BleCommandDispatcher.this.commandCallback.onFrame(false,0,null,null);
                        }
                        if (BleCommandDispatcher.this.errorCallback != null) {
                            BleCommandDispatcher.this.errorCallback.onError(false,0,null,null);
                        }
                    }
                    break;
                // Command 0x64: the result flag becomes the connected state before timerCallback
                // is told.
                case 99:
                    connected = result;
                    if (BleCommandDispatcher.this.timerCallback != null) {
                        BleCommandDispatcher.this.timerCallback.onTimer(result);
                    }
                    break;
                // Command 0x6F: both listeners always get true, and the reply's own result and
                // body are ignored.
                case 110:
                    if (BleCommandDispatcher.this.commandCallback != null){
                        commandCallback.onStatus(true);
                    }
                    if (BleCommandDispatcher.this.linkCallback != null){
                        BleCommandDispatcher.this.linkCallback.onLink(true);
                    }
                    break;
                // Command 0x70: commandCallback gets the body only, while alarmCallback also gets
                // the result flag.
                case 111:
                    if (BleCommandDispatcher.this.commandCallback != null){
                        BleCommandDispatcher.this.commandCallback.onBytes(data);
                    }
                    if (BleCommandDispatcher.this.alarmCallback != null) {
                        BleCommandDispatcher.this.alarmCallback.onAlarm(result,data);
                    }
                    break;

                case 112:

                    if (BleCommandDispatcher.this.doubleCallback != null) {

                        // Only a body of exactly two bytes is decoded; null or any other length
                        // reports 0.
                        if ((data != null) && (data.length == 2)) {

                            // Big-endian unsigned 16-bit value, later divided by 100: bytes 0x01
                            // 0x2C give 300, which is reported as 3.0.
                            double val = (((data[0] & 255) << 8) | (data[1] & 255));
                            BleCommandDispatcher.this.doubleCallback.onDouble(val/100);
                        }else{
                            BleCommandDispatcher.this.doubleCallback.onDouble(0);
                        }
                    }
                    break;
                // Command 0x72: a single-byte body is passed on as is, and anything else is passed
                // on as 0.
                case 113:
                    if (BleCommandDispatcher.this.byteValueCallback != null){
                        if ((data != null) && (data.length == 1)){
                            BleCommandDispatcher.this.byteValueCallback.onByteValue(data[0]);
                        }
                        else{
                            BleCommandDispatcher.this.byteValueCallback.onByteValue((byte) 0);
                        }
                    }
                    break;
                // Command 0x73: only the result flag is passed on.
                case 114:
                    if (BleCommandDispatcher.this.powerCallback != null) {
                        BleCommandDispatcher.this.powerCallback.onPower(result);
                    }
                    break;

                // Command 0x76: a null or empty body skips both listeners; otherwise only the
                // first byte is sent.
                case 117:
                    if (data == null || data.length < 1) {
                        break;
                    }
                    if (BleCommandDispatcher.this.commandCallback != null){
                        BleCommandDispatcher.this.commandCallback.onByte(data[0]);
                    }
                    if (BleCommandDispatcher.this.byteCallback != null) {
                        BleCommandDispatcher.this.byteCallback.onByte(data[0]);
                    }
                    break;
                // Command 0x77.
                case 118:
                    if (BleCommandDispatcher.this.scanCallback != null){
                        BleCommandDispatcher.this.scanCallback.onScan(result);
                    }
                    break;
                // Command 0x79.
                case 120:
                    if (BleCommandDispatcher.this.resultCallback != null){
                        BleCommandDispatcher.this.resultCallback.onResult(result);
                    }
                    break;
                // Command 0xD3: 211 minus one is 210, which as a byte is -46.
                case -46:
                    if (BleCommandDispatcher.this.progressCallback != null){
                        BleCommandDispatcher.this.progressCallback.onProgress(result);
                    }
                    break;
                // Command 0xF2, reported to commandCallback.onResponse and screenCallback.
                case -15:
                    if (BleCommandDispatcher.this.commandCallback != null){
                        BleCommandDispatcher.this.commandCallback.onResponse(result,data);
                    }
                    if (BleCommandDispatcher.this.screenCallback != null){
                        BleCommandDispatcher.this.screenCallback.onScreen(result,data);
                    }
                    break;


                // Command 0xD1, reported to commandCallback.onOutput and notifyCallback.
                case -48:
                    if (BleCommandDispatcher.this.commandCallback != null){
                        BleCommandDispatcher.this.commandCallback.onOutput(data);
                    }
                    if (BleCommandDispatcher.this.notifyCallback != null) {
                        BleCommandDispatcher.this.notifyCallback.onNotify(result, data);
                    }
                    break;


                // Command 0xF1, reported to commandCallback.onData and keyCallback.
                case -16:
                    if (BleCommandDispatcher.this.commandCallback!= null){
                        BleCommandDispatcher.this.commandCallback.onData(result,data);
                    }
                    if (BleCommandDispatcher.this.keyCallback != null) {
                        BleCommandDispatcher.this.keyCallback.onKey(result, data);
                    }
                    break;

                // Command 0x80: 128 minus one is 127, the largest positive case.
                case 127:
                    if (commandCallback != null){
                        commandCallback.onRawBytes(data);
                    }
                    if (signalCallback != null) {
                        signalCallback.onSignal(result, data);
                    }
                    break;

                // Command 0x84.
                case -125:
                    if (BleCommandDispatcher.this.confirmCallback != null) {
                        BleCommandDispatcher.this.confirmCallback.onConfirm(result);
                    }
                    break;

                // Command 0x85.
                case -124:
                    if (BleCommandDispatcher.this.recordCallback != null) {
                        BleCommandDispatcher.this.recordCallback.onRecord(result, data);
                    }
                    break;

                // (byte) 0x90 is -112, so this case matches command 0x91.
                case (byte) 0x90:
                    if (BleCommandDispatcher.this.blobCallback != null) {
                        BleCommandDispatcher.this.blobCallback.onBlob(result,data);
                    }
                    break;

                // Command 0x92.
                case -111:
                    if (BleCommandDispatcher.this.flagCallback != null){
                        BleCommandDispatcher.this.flagCallback.onFlag(result);
                    }
                    break;

                // Command 0x93.
                case -110:
                    if (BleCommandDispatcher.this.packetCallback != null){
                        BleCommandDispatcher.this.packetCallback.onPacket(result,data);
                    }
                    break;

                // Command 0x7A.
                case 121:
                    if (BleCommandDispatcher.this.stateCallback != null){
                        BleCommandDispatcher.this.stateCallback.onState(result);
                    }
                    break;

                // Command 0x01: only the body reaches rawCallback, and the result flag is dropped.
                case 0:
                    if (BleCommandDispatcher.this.rawCallback != null){
                        BleCommandDispatcher.this.rawCallback.onRaw(data);
                    }
                    break;


                // Command 0xA1: bytesCallback has no setter in this class and is assigned through
                // its public field.
                case -96:
                    if (BleCommandDispatcher.this.bytesCallback != null) {
                        BleCommandDispatcher.this.bytesCallback.onBytes(result, data);
                    }
                    break;

                // Command 0xA2.
                case -95:
                    if (BleCommandDispatcher.this.switchCallback != null) {
                        BleCommandDispatcher.this.switchCallback.onSwitch(result);
                    }
                    break;

                // Command 0xA3: a null body, or one that is not exactly 4 bytes long, is ignored
                // without any callback.
                case -94:
                    if (data != null) {
                        if (data.length == 4) {
                            if (BleCommandDispatcher.this.intPairCallback != null) {
                                // Each word is big-endian with its high byte sign-extended: bytes
                                // 0x00 0x01 give 1, but 0xFF 0xFF give -1, not 65535.
                                int highWord = ((data[0] << 8) | (data[1] & 0xff));
                                int lowWord = ((data[2] << 8) | (data[3] & 0xff));
                                // IntPair takes (second, first), so highWord ends up in pair.first
                                // and lowWord in pair.second.
                                IntPair pair = new IntPair(lowWord, highWord);
                                BleCommandDispatcher.this.intPairCallback.onIntPair(result, pair);
                            }
                        }
                    }

                    break;

                // Command 0xA4: the body is decoded with the platform default charset.
                case -93:
                    if (BleCommandDispatcher.this.stringCallback != null) {
                        String s = new String(data);
                        BleCommandDispatcher.this.stringCallback.onString(result, s);
                    }
                    break;

                // Command 0x33, delivered to the callback stored by setReplyCallback.
                case 50:
                    if (BleCommandDispatcher.this.replyCallback != null) {
                        BleCommandDispatcher.this.replyCallback.onReply(result, data);
                    }
                    break;

                // Command 0x34, delivered to the callback stored by sendWithCallback.
                case 51:
                    if (BleCommandDispatcher.this.payloadCallback != null) {
                        BleCommandDispatcher.this.payloadCallback.onPayload(result, data);
                    }
                    break;

                // Command 0x37.
                case 54:
                    if (BleCommandDispatcher.this.extraCallback != null) {
                        BleCommandDispatcher.this.extraCallback.onExtra(result, data);
                    }
                    break;


                // Command 0x41; 0x40 here is the already shifted value.
                case 0x40:
                    if (BleCommandDispatcher.this.batteryCallback != null) {
                        BleCommandDispatcher.this.batteryCallback.onBattery(result);
                    }
                    break;

                // Command 0x42.
                case 0x41:
                    if (BleCommandDispatcher.this.versionCallback != null) {
                        BleCommandDispatcher.this.versionCallback.onVersion(result, data);
                    }
                    break;

                // Command 0xF3.
                case -14:
                    if (BleCommandDispatcher.this.cardCallback != null){
                        BleCommandDispatcher.this.cardCallback.onCard(result,data);
                    }
                    break;

                // Command 0xE4.
                case -29:
                    if (BleCommandDispatcher.this.toggleCallback != null) {
                        BleCommandDispatcher.this.toggleCallback.onToggle(result);
                    }
                    break;

                // Command 0xD2.
                case -47:
                    if (BleCommandDispatcher.this.chunkCallback != null) {
                        BleCommandDispatcher.this.chunkCallback.onChunk(result, data);
                    }
                    break;

                // Command 0xE3.
                case -30:
                    if (BleCommandDispatcher.this.connectCallback != null) {
                        BleCommandDispatcher.this.connectCallback.onConnect(result);
                    }
                    break;

                // (byte) 0xE1 is -31, so this case matches command 0xE2; the case -32 below is
                // command 0xE1.
                case (byte) 0xE1:
                    if (BleCommandDispatcher.this.settingsCallback != null) {
                        BleCommandDispatcher.this.settingsCallback.onSettings(result, data);
                    }
                    break;

                case -32:
                    if (BleCommandDispatcher.this.infoCallback != null) {
                        BleCommandDispatcher.this.infoCallback.onInfo(result,data);
                    }
                    break;
                // Command 0xE6.
                case -27:
                    if (BleCommandDispatcher.this.readCallback != null) {
                        BleCommandDispatcher.this.readCallback.onRead(result, data);
                    }
                    break;

                // Command 0xE7.
                case -26:
                    if (BleCommandDispatcher.this.writeCallback != null) {
                        BleCommandDispatcher.this.writeCallback.onWrite(result, data);
                    }
                    break;
            }

        }
    };

    /**
     * Declared after rawListener, so field initialization order hands the codec an already built
     * listener; placed above it, the codec would receive null.
     */
    private BleCommandCodec codec = new BleCommandCodec(rawListener);

    /**
     * Smallest body length per type byte: the type itself plus its fixed payload, for example 1 +
     * 7 = 8 for types 0x06 and 0x07. Types 0x02, 0x03 and unknown types need only the type byte,
     * so their policy may be empty.
     */
    private static int minFrameLength(byte type) {
        switch (type) {
            case 0x01:
            case 0x04:
                return 1 + 4;
            case 0x05:
                return 1 + 8;
            case 0x06:
            case 0x07:
                return 1 + 7;
            default:
                return 1;
        }
    }

    /**
     * Per-event listeners, each invoked only from its own rawListener case (disconnectCallback
     * from the disconnect handler) and skipped while null.
     */
    public SettingsCallback settingsCallback;
    public ConnectCallback connectCallback;
    public DisconnectCallback disconnectCallback;
    public PowerCallback powerCallback;
    public AlarmCallback alarmCallback;
    public DoubleCallback doubleCallback;
    public ByteCallback byteCallback;
    public ScanCallback scanCallback;
    public TimerCallback timerCallback;
    public LinkCallback linkCallback;
    public ChunkCallback chunkCallback;
    public ResultCallback resultCallback;
    public ProgressCallback progressCallback;
    public KeyCallback keyCallback;
    public ScreenCallback screenCallback;
    public NotifyCallback notifyCallback;
    public SignalCallback signalCallback;
    public ConfirmCallback confirmCallback;
    public RecordCallback recordCallback;
    public ToggleCallback toggleCallback;
    public SwitchCallback switchCallback;
    public StringCallback stringCallback;
    public InfoCallback infoCallback;
    public BatteryCallback batteryCallback;
    public VersionCallback versionCallback;
    public ReadCallback readCallback;
    public WriteCallback writeCallback;
    public CardCallback cardCallback;
    public ByteValueCallback byteValueCallback;
    public FlagCallback flagCallback;
    public PacketCallback packetCallback;
    public BlobCallback blobCallback;
    public StateCallback stateCallback;
    public RawCallback rawCallback;




    public interface SettingsCallback {
        void onSettings(boolean result, byte[] data);
    }

    public interface ConnectCallback {

        void onConnect(boolean result);
    }
    public interface BlobCallback {
        void onBlob(boolean result,byte[] blob);
    }
    public interface StateCallback {
        void onState(boolean result);
    }
    public interface ReplyCallback {
        void onReply(boolean result,byte[] reply);
    }
    public interface PayloadCallback {
        void onPayload(boolean result,byte[] payload);
    }

    public interface DisconnectCallback {

        void onDisconnect(boolean result);
    }

    public interface PowerCallback {

        void onPower(boolean result);
    }

    public interface AlarmCallback {

        void onAlarm(boolean result,byte[] data);
    }

    /**
     * Receives the command 0x71 value already divided by 100, or 0 when the body was not two
     * bytes.
     */
    public interface DoubleCallback {

        void onDouble(double voltage);
    }

    public interface ByteCallback {

        void onByte(byte result);
    }
    public interface RawCallback {

        void onRaw(byte[] result);
    }

    /**
     * Receives a single-byte command 0x72 body, or 0 for any other body.
     */
    public interface ByteValueCallback {

        void onByteValue(byte result);
    }

    public interface ReadCallback {

        void onRead(boolean result,byte[] data);
    }
    public interface WriteCallback {
        void onWrite(boolean result,byte[] response);
    }

    public interface CardCallback {

        void onCard(boolean result,byte[] data);
    }

    public interface InfoCallback {

        void onInfo(boolean result,byte[] data);
    }

    public interface ScanCallback {

        void onScan(boolean result);

    }

    public interface TimerCallback {

        void onTimer(boolean result);
    }

    public interface LinkCallback {
        void onLink(boolean result);
    }

    public interface ChunkCallback {

        void onChunk(boolean result, byte[] data);
    }

    public interface ResultCallback {

        void onResult(boolean result);
    }

    public interface FlagCallback {

        void onFlag(boolean result);
    }

    public interface PacketCallback {

        void onPacket(boolean result,byte[] data);
    }

    public interface ProgressCallback {

        void onProgress(boolean result);
    }

    public interface KeyCallback {

        void onKey(boolean result, byte[] key);
    }

    public interface ScreenCallback {

        void onScreen(boolean result, byte[] data);
    }

    public interface NotifyCallback {

        void onNotify(boolean result, byte[] message);
    }

    public interface SignalCallback {

        void onSignal(boolean result, byte[] message);
    }

    public interface ConfirmCallback {

        void onConfirm(boolean result);
    }

    public interface RecordCallback {

        void onRecord(boolean result, byte[] record);
    }

    public interface ToggleCallback {

        void onToggle(boolean result);
    }

    public interface SwitchCallback {

        void onSwitch(boolean result);
    }

    public interface StringCallback {

        void onString(boolean result, String s);
    }

    /**
     * Fed only for command 0xA3 bodies of exactly 4 bytes.
     */
    public interface IntPairCallback {

        void onIntPair(boolean result, IntPair pair);
    }

    public interface ByteArrayCallback {

        void onBytes(boolean result, byte[] data);
    }

    public interface ExtraDataCallback {

        void onExtra(boolean result, byte[] data);
    }

    public interface BatteryCallback {

        void onBattery(boolean result);
    }

    public interface VersionCallback {

        void onVersion(boolean result, byte[] version);
    }

    /**
     * Receives every case 98 outcome, successes included: true with the parsed payload and policy,
     * or false with null arrays and either type 0 or the unknown type.
     */
    public interface ErrorCallback {

        void onError(boolean result, int frameType,byte[] payload,byte[] policy);
    }

    /**
     * Stores the callback before writing the codec's request, so a reply decoded after the write
     * already finds it. Each call replaces the previous callback and sends another request.
     */
    public void setByteValueCallback(ByteValueCallback callback) {
        byteValueCallback = callback;

        byte[] bytes = codec.buildByteValueRequest();

        bleManager.write(bytes);
    }

    /**
     * Reads BleManager's mtu field on each call.
     */
    public int getMtu() {
        return bleManager.mtu;
    }

    /**
     * Wraps a single command byte through the codec and writes it without registering any
     * callback; replies still reach rawListener.
     */
    public void send(byte value) {
        byte[] bytes = codec.buildCommand(value);
        bleManager.write(bytes);
    }

    /**
     * Uses the same store-then-write order as setByteValueCallback; replyCallback is invoked for
     * command 0x33.
     */
    public void setReplyCallback(ReplyCallback callback) {
        replyCallback = callback;
        byte[] bytes = codec.buildReplyRequest();

        bleManager.write(bytes);
    }

    /**
     * The given payload is passed to the codec's request builder; the callback, stored before the
     * write, is invoked for command 0x34.
     */
    public void sendWithCallback(byte[] payload, PayloadCallback callback) {
        payloadCallback = callback;
        byte[] bytes = codec.buildPayloadRequest(payload);


        bleManager.write(bytes);
    }

    /**
     * Stores an ExtraDataCallback that is invoked under case 54.
     */
    public void setExtraCallback(ExtraDataCallback callback) {
        extraCallback = callback;
        byte[] bytes = codec.buildExtraRequest();

        bleManager.write(bytes);
    }




    /**
     * replyCallback, payloadCallback and extraCallback are set by the request methods above; the
     * other three have no setter here and are assigned directly.
     */
    public ReplyCallback replyCallback;
    public PayloadCallback payloadCallback;
    public ExtraDataCallback extraCallback;
    public ByteArrayCallback bytesCallback;
    public IntPairCallback intPairCallback;
    public ErrorCallback errorCallback;


}
