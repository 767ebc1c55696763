package cn.zaltalor.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 动作活体的配置与结果，由启动 LiveActivity 的一方设置并接收回调.
 */
public class LiveConfig {
    /**
     * 每次检测的动作个数；2 到 4 个时会混合转头与眨眼/张嘴动作. Must not exceed totalLiveList's size.
     */
    public static int liveCount = 3;
    /**
     * 每个动作的倒计时秒数.
     */
    public static int timerCount = 8;
    /**
     * 可选动作：1000 向左转头，1001 向右转头，1004 眨眼，1005 张嘴. LiveActivity shuffles it in place.
     */
    public static List<Integer> totalLiveList = new ArrayList<>(Arrays.asList(1000, 1001, 1004, 1005));
    /**
     * 最佳人脸原图与裁剪图，由最后一步写入，每次重新检测时清空.
     */
    public static byte[] bestFaceData;
    public static byte[] clipBestFaceData;
    /**
     * 检测结束(通过、失败、超时、返回)时回调.
     */
    public static FrontLiveCallback mFrontLiveCallback;

    public interface FrontLiveCallback {
        void onFrontLivenessFinished(byte[] bestFaceData, byte[] clipBestFaceData, boolean isLivePass);
    }
}
