package org.gearman;

/**
 * STAND-IN (stubs/) for the Gearman Java API: what a client hears of its job.
 */
public enum GearmanJobEventType {
    GEARMAN_SUBMIT_FAIL, GEARMAN_JOB_SUCCESS, GEARMAN_JOB_FAIL
}
