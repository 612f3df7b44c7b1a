package org.welmetra.android.market;

import java.util.ArrayList;

final class AppItem extends NoticeItem {
    String icon;
    ApkDownloader downloader;
    String folder, os, fileSize, videoUrl, packageId;
    String title3;
    // version code
    int version;
    
    boolean selected;
    
    boolean installed;
    boolean updatable;
    
    // sub items
    ArrayList subItems = new ArrayList();
    
    // download progress in percent, and the apk size in bytes that the progress is counted against
    int total;
    int position;
    
    AppItem detail;
    
    private AppItemListener listener;
    
    void notifyReady() {
        if (listener != null) {
            listener.onReady();
        }
    }
    
    void notifyError(int code) {
        if (listener != null) {
            listener.onError(code);
        }
    }
    
    void setListener(AppItemListener l) {
        listener = l;
    }
}
