/*
 * Plain data holder for one recorded video, with a getter and setter per field that store values
 * unchecked. Fields left unset keep Java defaults: null for text and 0 for numbers. GameActivity
 * prints, through toString, the Video objects that RecPlay.Sharer.getVideoList returns.
 */
package com.ZaldaTo.common;

public class Video {

    private String videoId;
    private String videoName;
    /** Path of the video file. */
    private String videoUrl;
    private String videoIconUrl;
    private long videoSize;
    /** Milliseconds. */
    private long videoDuration;
    /** Milliseconds since the epoch. */
    private long videoCreateTime;
    /** Upload state, one of the ShareManager.SHARE_* values. */
    private int shareType;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoIconUrl() {
        return videoIconUrl;
    }

    public void setVideoIconUrl(String videoIconUrl) {
        this.videoIconUrl = videoIconUrl;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(long videoSize) {
        this.videoSize = videoSize;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public long getVideoCreateTime() {
        return videoCreateTime;
    }

    public void setVideoCreateTime(long videoCreateTime) {
        this.videoCreateTime = videoCreateTime;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    /**
     * Prints every field in declaration order; unset text fields show as null, so a Video with
     * only an id reads Video{videoId=abc, videoName=null, ...}.
     */
    @Override
    public String toString() {
        return "Video{videoId=" + videoId + ", videoName=" + videoName + ", videoUrl=" + videoUrl
                + ", videoIconUrl=" + videoIconUrl + ", videoSize=" + videoSize
                + ", videoDuration=" + videoDuration + ", videoCreateTime=" + videoCreateTime
                + ", shareType=" + shareType + "}";
    }
}
