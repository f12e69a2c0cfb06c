/*
 * Carries one sync progress update as four plain int fields that the producer fills and the
 * receiver reads.
 */
package com.netease.ca.contact;

/**
 * One progress report of a sync: phase (3 read, 4 write, 6 process, 14 done), subPhase (the merge
 * step 7..13), count (the running total) and delta (the change in this step).
 */
public final class SyncProgress {
    public int phase;
    public int subPhase;
    public int count;
    public int delta;
}
