package com.bramedor.tvwrapper;

/**
 * One thing that happened to the video, as the page receives it in JSON. Only the fields of its
 * kind are set: state and times for STATE_CHANGE, errorKind for STREAM_ERROR.
 */
public class VideoAdapterEvent {
    public enum EventKind {
        STATE_CHANGE,
        LOADING_COMPLETE,
        STREAM_COMPLETE,
        STREAM_ERROR
    }

    public enum State {
        WAITING,
        LOADING,
        PLAYING,
        PAUSED
    }

    public enum StreamErrorKind {
        DRM_FAIL,
        NOT_FOUND,
        OTHER
    }

    public final EventKind kind;
    public State state;
    public int currentMS;
    public int endMS;
    public StreamErrorKind errorKind;

    public VideoAdapterEvent(EventKind kind) {
        this.kind = kind;
    }

    public static VideoAdapterEvent genStateChangeEvent(State state, int currentMS, int endMS) {
        VideoAdapterEvent event = new VideoAdapterEvent(EventKind.STATE_CHANGE);
        event.state = state;
        event.currentMS = currentMS;
        event.endMS = endMS;
        return event;
    }

    public static VideoAdapterEvent genStreamErrorEvent(StreamErrorKind errorKind) {
        VideoAdapterEvent event = new VideoAdapterEvent(EventKind.STREAM_ERROR);
        event.errorKind = errorKind;
        return event;
    }
}
