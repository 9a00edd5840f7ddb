/*
 * Tracks frame rate and CPU percentage between successive compute calls, plus smoothed means that
 * keep 90% of the previous mean each call.
 */
package com.torrarix.utils;

public class StatDebug {

    static final float MEAN_FACTOR = 0.90f;

    private long    mCycle;
    public  long    mFps;
    public  float   mMeanFps;
    private long    mCpuTime;
    public  long    mCpu;
    public  float   mMeanCpu;
    private long    mTime = 0;

    public StatDebug() {

    }

    public void compute(long cycle) {
        long    now = System.currentTimeMillis();
        long    cpuTime = android.os.Process.getElapsedCpuTime();

        // The first call only records the baseline time, CPU time and cycle count.
        if (mTime != 0) {
            // Integer math: 30 cycles over 500 ms give 60 fps, and 250 ms of CPU time gives 50;
            // two calls in the same millisecond divide a long by zero and throw.
            mFps = (cycle - mCycle) * 1000 / (now - mTime);
            mCpu = (cpuTime - mCpuTime) * 100 / (now - mTime);
            mMeanFps = mMeanFps * MEAN_FACTOR + mFps * (1 - MEAN_FACTOR);
            mMeanCpu = mMeanCpu * MEAN_FACTOR + mCpu * (1 - MEAN_FACTOR);
        }

        mTime = now;
        mCpuTime = cpuTime;
        mCycle = cycle;
    }
}
