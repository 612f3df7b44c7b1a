package org.welmetra.android.market;

import java.util.ArrayList;

interface LoadListener2 {

	void onLoaded(NoticeItem notice, ArrayList[] lists);

	void onError(int errCode);

}
