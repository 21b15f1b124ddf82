package com.madv360.android.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class PlatformUtils {

    /**
     * True when no video decoder of the device takes 3840x2160, so 4K videos can only be played
     * at 1080p.
     */
    public static boolean isVideoDecodeLimitedTo1080() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.startsWith("video/")) {
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps != null && caps.isSizeSupported(3840, 2160)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
