package org.welmetra.android.market;

import java.util.ArrayList;

final class AppItem extends NoticeItem {
    String icon;
    String category3;
    String provider;
    String title3;
    // version code
    int version;
    
    boolean selected;
    
    boolean installed;
    boolean updatable;
    
    // sub items
    ArrayList subItems = new ArrayList();
    
    int total;
    int position;
    
    AppDetail detail;
    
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
