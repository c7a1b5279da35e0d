// 替身：Android-SpinKit 在本机可用的仓库中没有，这里用一个普通的不确定进度条代替，只含布局加载要用的构造方法。
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context, AttributeSet attrs) {
        // Only passes the attributes to ProgressBar, whereas the real SpinKitView also reads its
        // spinner style and color attributes.
        super(context, attrs);
    }
}
