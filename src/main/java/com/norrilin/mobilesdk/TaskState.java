package com.norrilin.mobilesdk;

/**
 * State of a task run by the SDK: validation, activation, cropping or card processing.
 */
public enum TaskState {
    /**
     * CANCELED is separate from FINISHED; ExampleRun waits only while a task is RUNNING.
     */
    NEVER_STARTED, RUNNING, FINISHED, CANCELED
}
