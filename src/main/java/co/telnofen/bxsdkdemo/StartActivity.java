/*
 * Launch entry that at once opens MainActivity with Contants.url as its "url" extra, then closes
 * itself.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartActivity extends Activity {

    /**
     * 启动入口：带上首页地址打开MainActivity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class).putExtra("url", Contants.url));
        // Finishing keeps this screen out of the back stack.
        finish();
    }
}
