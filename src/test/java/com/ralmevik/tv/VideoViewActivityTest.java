/*
 * Player tests. Each one logs in with password 4321, builds the VideoViewActivity that login
 * starts, and checks the player against the local panel, whose recorded request paths show which
 * stream or service it reached. They cover the guide overlay, zapping by key, touch and number,
 * the channel menu with logos and a locked channel, scheduling from the guide grid, losing and
 * regaining the network, prepaid validity in the title, access pulses and the volume keys. The
 * helpers send keys to the player's window, read its views and private files, and dispatch touch
 * events that share one down time.
 */
package com.ralmevik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest extends TesteComPainel {

    /**
     * Set by abrirPlayer; the helpers below read it, so each test opens the player first.
     */
    private VideoViewActivity player;

    private VideoViewActivity abrirPlayer() {
        // Logs in without saving, waits for the login screen to start the player, then builds it.
        return player = abrir(entrar("4321", false), VideoViewActivity.class);
    }

    private void tecla(int codigo) {
        tecla(player.getWindow().getDecorView(), codigo);
    }

    private void teclaNoDialogo(AlertDialog dialogo, int codigo) {
        tecla(dialogo.getWindow().getDecorView(), codigo);
    }

    /** The colour of the guide's channel logo. */
    private int corDoLogo() {
        // Reads pixel (1,1) of the logo's bitmap; a logo that is not a BitmapDrawable makes the
        // cast throw.
        return ((BitmapDrawable) ((ImageView) player.findViewById(R.id.imglogoepg)).getDrawable()).getBitmap().getPixel(1, 1);
    }

    private String texto(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private String arquivo(String nome) throws IOException {
        // Reads the first line of the private file named by the prefix plus the file_config
        // string.
        return new BufferedReader(new InputStreamReader(player.openFileInput(nome + player.getString(R.string.file_config)))).readLine();
    }

    private void tocar(int acao, long downTime, long depois, float x) {
        // Event time is downTime plus depois, at y 300.
        player.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + depois, acao, x, 300, 0));
    }

    @Test
    public void tocaOPrimeiroCanalComOGuiaQueSomeEmCincoSegundos() {
        // Programmes of channel um are added out of time order, so the expected prog1 and prog2
        // come from their times, not from insertion.
        painel.guia.clear();
        painel.guia.add(new String[] {"um", "23:59:59", "Depois", "Sinopse depois"});
        painel.guia.add(new String[] {"um", "00:00:00", "Agora", "Fale com tv@um.com"});
        abrirPlayer();
        assertTrue(painel.pedidos.contains("/live/4321/4321/um.ts"));
        esperarAte(() -> texto(R.id.prog1).equals("Agora"), 5);
        assertEquals("101 - Canal Um", texto(R.id.nr_nome_canal));
        assertEquals("Depois", texto(R.id.prog2));
        assertEquals("Fale com tv@um.com", texto(R.id.sinopse1));
        assertEquals("Sinopse depois", texto(R.id.sinopse2));
        assertTrue(player.findViewById(R.id.imglogoepg).isShown());
        assertEquals(0xFF388E3C, corDoLogo());
        // The overlay must hide within 6 s.
        esperarAte(() -> player.findViewById(R.id.imgepg).getVisibility() == View.GONE, 6);
        assertFalse(player.findViewById(R.id.prog1).isShown());
    }

    @Test
    public void zapeiaNosDoisSentidosDandoAVoltaESalvaOCanalQueDeixouERetomaOStreamUmaVez() throws Exception {
        abrirPlayer();
        // Down from the first channel wraps to the last one, 104.
        tecla(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("104 - Filmes", player.nome_Canal);
        // Zapping saves the channel left behind as name|url.
        assertEquals("101 - Canal Um|http://127.0.0.1:8555/live/4321/4321/um.ts", arquivo("config_ultimo_canal_"));
        // Channel up from the last channel wraps to the first.
        tecla(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("101 - Canal Um", player.nome_Canal);
        tecla(KeyEvent.KEYCODE_DPAD_UP);
        tecla(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("101 - Canal Um", player.nome_Canal);
        // After up then channel down, the channel left behind is 102.
        assertEquals("102 - Canal Dois|http://127.0.0.1:8555/live/4321/4321/dois.ts", arquivo("config_ultimo_canal_"));
        long toque = SystemClock.uptimeMillis();
        // A rightward swipe, 100 → 450 → 800 over 100 ms, moves back from 101 to 104.
        tocar(MotionEvent.ACTION_DOWN, toque, 0, 100);
        tocar(MotionEvent.ACTION_MOVE, toque, 50, 450);
        tocar(MotionEvent.ACTION_UP, toque, 100, 800);
        assertEquals("104 - Filmes", player.nome_Canal);
        esperarAte(() -> painel.pedidos.contains("/live/4321/4321/filmes.ts"), 3);

        passar(0.5);
        String assinados = painel.clientes.get(0)[2];
        // With the client's channels emptied, the next stream fails. Restoring them before the
        // error is handled lets one retry succeed, so um.ts is requested twice: the first try and
        // the retry.
        painel.clientes.get(0)[2] = "";
        painel.pedidos.clear();
        player.AvancaCanal();
        Thread.sleep(500); // the stream fails; its error waits on the main looper
        painel.clientes.get(0)[2] = assinados;
        passar(1);
        assertEquals(2, painel.pedidos.stream().filter("/live/4321/4321/um.ts"::equals).count());
    }

    @Test
    public void sintonizaPeloNumeroOuAvisaQueOCanalNaoExiste() {
        abrirPlayer();
        // Digits collect in labelCanal; once the keys stop, the player tunes 103.
        tecla(KeyEvent.KEYCODE_1);
        tecla(KeyEvent.KEYCODE_0);
        tecla(KeyEvent.KEYCODE_3);
        assertEquals("103", texto(R.id.labelCanal));
        assertTrue(player.findViewById(R.id.labelCanal).isShown());
        esperarAte(() -> player.nome_Canal.equals("103 - Noticias"), 4);
        assertFalse(player.findViewById(R.id.labelCanal).isShown());
        esperarAte(() -> texto(R.id.nr_nome_canal).equals("103 - Noticias"), 3);
        // Channel 103 has no guide entries, so the placeholder text shows.
        assertEquals("Programação Indisponível", texto(R.id.prog1));
        assertEquals(0xFF1976D2, corDoLogo());
        // A lone 9 matches no channel, so a toast warns and the channel stays.
        tecla(KeyEvent.KEYCODE_9);
        esperarAte(() -> "O canal 9 não existe!".equals(ShadowToast.getTextOfLatestToast()), 4);
        assertEquals("103 - Noticias", player.nome_Canal);
    }

    @Test
    public void oMenuListaOsCanaisComLogosTrocaDeCanalEPedeASenhaDoBloqueado() {
        // A fifth channel, added to both panel and client, for which the player asks a password.
        painel.canais.add(new String[] {"bloqueado", "SEX PRIVE HD", ""});
        painel.clientes.get(0)[2] += ",bloqueado";
        abrirPlayer();
        // Waits for all five logos, so the menu's adapter has a drawable for each row.
        esperarAte(() -> player.imgidList.size() == 5, 5);
        tecla(KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.getListView().getAdapter() instanceof CustomListAdapter);
        assertEquals("102 - Canal Dois", menu.getListView().getAdapter().getItem(1));
        shadowOf(menu.getListView()).performItemClick(1);
        assertEquals("102 - Canal Dois", player.nome_Canal);
        esperarAte(() -> painel.pedidos.contains("/live/4321/4321/dois.ts"), 3);

        long toque = SystemClock.uptimeMillis();
        // A touch held down for one second without lifting opens the menu again.
        tocar(MotionEvent.ACTION_DOWN, toque, 0, 400);
        passar(1);
        AlertDialog outroMenu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(outroMenu != menu && outroMenu.isShowing());
        // Tries a wrong and then the right password; only 6969 reaches bloqueado.ts, and after
        // both tries the latest toast still reads the wrong try's warning.
        for (String senha : new String[] {"1234", "6969"}) {
            shadowOf(outroMenu.getListView()).performItemClick(4);
            AlertDialog bloqueado = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Canal Bloqueado", shadowOf(bloqueado).getTitle().toString());
            ((EditText) shadowOf(bloqueado).getView()).setText(senha);
            bloqueado.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            passar(1);
            assertEquals(senha.equals("6969"), painel.pedidos.contains("/live/4321/4321/bloqueado.ts"));
        }
        assertEquals("Senha Inválida!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGradeAgendaEDesmarcaProgramasEOLembreteTocaOCanal() throws IOException {
        abrirPlayer();
        painel.lento = "get_grade_epg";
        // A programme on channel dois 8 s from now, in the guide's HH:mm:ss form.
        String hora = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 8000));
        painel.guia.add(new String[] {"dois", hora, "Lembrete", "Programa agendado"});
        tecla(KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        teclaNoDialogo(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        teclaNoDialogo(menu, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down twice reaches row 2, channel 103, whose guide is empty; right asks for its grid and
        // gets the toast.
        teclaNoDialogo(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
        passar(0.1);
        assertEquals("Programação indisponível para este canal!", ShadowToast.getTextOfLatestToast());
        teclaNoDialogo(menu, KeyEvent.KEYCODE_DPAD_UP);
        // Back up to row 1, channel 102, where right opens its grid dialog.
        teclaNoDialogo(menu, KeyEvent.KEYCODE_DPAD_RIGHT);
        AlertDialog grade = ShadowAlertDialog.getLatestAlertDialog();
        int linha = 0;
        // Grid rows end in "time - title", so the scheduled row is found by both.
        while (!grade.getListView().getAdapter().getItem(linha).toString().endsWith(hora + " - Lembrete")) {
            linha++;
        }
        shadowOf(grade.getListView()).performItemClick(linha);
        // The first click schedules, writing time, |name|, title and url@ to config_agendamento_.
        assertTrue(arquivo("config_agendamento_").endsWith(hora + " |102-CanalDois| Lembrete|http://127.0.0.1:8555/live/4321/4321/dois.ts@"));
        // A second click unschedules; a third schedules again before left closes the grid.
        shadowOf(grade.getListView()).performItemClick(linha);
        assertFalse(arquivo("config_agendamento_").contains("Lembrete"));
        shadowOf(grade.getListView()).performItemClick(linha);
        teclaNoDialogo(grade, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(grade.isShowing());

        // Waits up to 15 s for the reminder popup to follow the grid as the latest dialog.
        esperarAte(() -> ShadowAlertDialog.getLatestAlertDialog() != grade, 15);
        AlertDialog lembrete = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(lembrete).getMessage().toString().startsWith("O Programa  Lembrete esta agendado"));
        lembrete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        passar(0.1);
        // Accepting tunes the scheduled channel under its name as stored in the schedule, without
        // spaces.
        assertEquals("102-CanalDois", player.nome_Canal);
        assertEquals("http://127.0.0.1:8555/live/4321/4321/dois.ts", player.VideoURL);
    }

    @Test
    public void semRedeOStreamQueFalhaLevaATelaSemConexaoQueVoltaAoMesmoCanal() {
        abrirPlayer();
        ConnectivityManager conectividade = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = conectividade.getActiveNetworkInfo();
        // Takes the network away and stops the panel, then zaps so that the new stream fails.
        shadowOf(conectividade).setActiveNetworkInfo(null);
        painel.parar();
        tecla(KeyEvent.KEYCODE_DPAD_UP);
        TelaSemConexao semConexao = abrir(player, TelaSemConexao.class);
        assertTrue(player.isFinishing());
        // Past its first three-second check, the screen still starts nothing while offline.
        passar(3.5);
        assertNull(shadowOf(semConexao).getNextStartedActivity());

        painel.pedidos.clear();
        shadowOf(conectividade).setActiveNetworkInfo(rede);
        try {
            painel.iniciar();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // With network and panel back, the screen restarts the player on the channel it lost, 102.
        player = abrir(semConexao, VideoViewActivity.class);
        assertTrue(semConexao.isFinishing());
        assertEquals("102 - Canal Dois", player.nome_Canal);
        esperarAte(() -> painel.pedidos.contains("/live/4321/4321/dois.ts"), 3);
    }

    @Test
    public void aAssinaturaPreMostraAValidadeNoTitulo() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        try (OutputStream arquivo = app.openFileOutput("config_" + app.getString(R.string.file_config), Context.MODE_PRIVATE)) {
            // The config file holds code|pre; the player must then show the code's validity as its
            // title.
            arquivo.write("777|pre".getBytes());
        }
        abrirPlayer();
        esperarAte(() -> player.getTitle().toString().equals("Válido até 15/01/2028"), 3);
    }

    @Test
    public void registraAConexaoEPulsaACadaSegundo() {
        abrirPlayer();
        String id = VideoViewActivity.UsuarioPlayer.id_usuario;
        assertTrue(painel.pulsos.containsKey(id));
        passar(3.5);
        // At least 3 pulses in 3.5 s, about one a second.
        assertTrue(painel.pulsos.get(id) >= 3);
        assertTrue(painel.pedidos.contains("/webtv/novo/controle_acesso/drm.php?id_s=" + id + "&email=4321&senha=4321"));
        // controles holds the player first. Once it is destroyed, the count read after 0.1 s must
        // stay the same 2 s later.
        controles.get(0).pause().stop().destroy();
        passar(0.1);
        int pulsos = painel.pulsos.get(id);
        passar(2);
        assertEquals(pulsos, (int) painel.pulsos.get(id));
    }

    @Test
    public void asTeclasDeVolumeSobemEBaixamAMusica() {
        abrirPlayer();
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 makes each one-step change visible: up gives 6, two downs give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        tecla(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tecla(KeyEvent.KEYCODE_VOLUME_DOWN);
        tecla(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
