// Stand-in for the CloudWalk liveness SDK (cannot be had here): its detection callback, with the
// members LiveActivity implements.
package cn.cloudwalk.callback;

public interface LivessCallBack {

    /**
     * An action ended: 600-605 mean the requested action was done.
     */
    void detectLivess(int state, byte[] bytes);

    /**
     * Face tips during the prepare stage (0 not in the frame, 2 too far, 3 too close ...).
     */
    void detectInfo(int info);

    /**
     * A usable face is in the frame: the actions may start.
     */
    void detectReady();

    void detectFinished();

    void OnActionNotStandard(int action);
}
