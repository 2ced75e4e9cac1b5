/*
 * Waiting screen that checks connectivity every three seconds. Once a connected network is active,
 * it starts VideoViewActivity and finishes itself.
 */
package com.ralmevik.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;

public class TelaSemConexao extends Activity {

    // Canal que o player tocava quando perdeu a conexao
    public static class ErroConexaoVideoView {
        /**
         * Static fields hold one value for the whole process, not one per activity instance.
         */
        public static boolean erroConexao;
        public static String VideoUrl, NomeCanal;
    }

    Handler mHandler = new Handler();

    private Runnable VerificaRede = new Runnable() {
        @Override
        public void run() {
            ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isConnected()) {
                // A rede voltou: o player retoma o mesmo canal
                startActivity(new Intent(TelaSemConexao.this, VideoViewActivity.class));
                finish();
            } else {
                // Re-posts itself, so the check repeats until the network returns or onDestroy
                // removes it.
                mHandler.postDelayed(this, 3000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tela_sem_conexao);
        mHandler.postDelayed(VerificaRede, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the pending check would still run after the screen is gone, and it
        // could start the player from a destroyed activity.
        mHandler.removeCallbacks(VerificaRede);
    }
}
